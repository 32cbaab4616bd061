/*
 * Holds the what's-new key/value settings as a process-wide singleton that observers can watch. It
 * reads the bundled raw resource at construction. Any getInstance or getInstanceObserved call
 * starts a background remote fetch once more than 10 minutes of uptime have passed since the last
 * one. When that thread ends, after falling back to the bundled file if both remote tries failed,
 * it marks the instance changed and notifies observers on that thread. All map access goes through
 * mapLock, and getMaxVersion derives the highest version number encoded in the keys.
 */
package alpha.sticker.pixel;

import alpha.sticker.maker.R;

import android.content.Context;
import android.os.SystemClock;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Observable;
import java.util.Observer;
import java.util.Random;
import java.util.Set;
import java.util.regex.PatternSyntaxException;

public class WhatsNewConfig extends Observable {

    private static WhatsNewConfig instance;
    private static final Object initLock = new Object();
    /**
     * Guards every read and write of settings, a plain HashMap shared by the fetch thread and
     * callers.
     */
    private static final Object mapLock = new Object();

    private Context context;
    /**
     * Uptime in milliseconds when the last refresh started; 0 means no refresh has started yet.
     */
    private long lastRefreshTime = 0;
    private Map settings;

    private static Random random = new Random();

    private WhatsNewConfig(Context context) {
        this.context = context;
        this.settings = new HashMap();

        loadLocal();
    }

    /**
     * Static bridges that the background Runnable uses to reach the private load and fetch
     * methods.
     */
    static void reloadLocal(WhatsNewConfig whatsNewConfig) {
        whatsNewConfig.loadLocal();
    }

    static void fetchRemoteForced(WhatsNewConfig whatsNewConfig) throws IOException {
        whatsNewConfig.fetchRemote();
    }

    public static WhatsNewConfig getInstance(Context context) {
        return getInstanceInternal(context, false, null);
    }

    /**
     * Adds observer on every call. java.util.Observable skips an observer that is already
     * registered and throws NullPointerException for null.
     */
    public static WhatsNewConfig getInstanceObserved(Context context, Observer observer) {
        return getInstanceInternal(context, true, observer);
    }

    /**
     * The context is kept only from the call that builds the instance. The staleness check runs on
     * every call.
     */
    private static WhatsNewConfig getInstanceInternal(Context context, boolean observed, Observer observer) {
        if (instance == null) {
            synchronized (initLock) {
                if (instance == null) {
                    instance = new WhatsNewConfig(context);
                }
            }
        }

        if (observed) {
            instance.countObservers();
            instance.addObserver(observer);
        }

        if (instance.isStale()) {
            instance.refreshAsync();
        }

        return instance;
    }

    /**
     * Returns elements from startIncl up to stopExcl. For example, {"a","b","c"} with 2 and 3
     * gives {"c"}.
     */
    private static String[] copyRange(String[] arr, int startIncl, int stopExcl) {
        String[] newArr = new String[stopExcl - startIncl];
        System.arraycopy(arr, startIncl, newArr, 0, newArr.length);

        return newArr;
    }

    private void fetchFrom(String url) throws IOException {
        InputStream input=null;
        try {
            String urlStr = url;
            // Appends "?_sec=N" to an address with no query, or "&_sec=N" to one that has a query.
            if (urlStr.contains("?")) {
                urlStr += "&";
            }
            else {
                urlStr += "?";
            }

            // Random query parameter so that caches are bypassed
            urlStr += "_sec=" + random.nextInt();


            URL url1 = new URL(urlStr);
            input = url1.openConnection().getInputStream();

            if (input != null) {
                InputStreamReader isr = new InputStreamReader(input);
                BufferedReader br = new BufferedReader(isr);
                String line = null;
                do {
                    line = br.readLine();
                    if (line != null) {
                        // Trailing empty parts are dropped by split. "k=x=y" stores x=y under k,
                        // while "k=" has one part and is skipped.
                        String[] entry = line.split("=");
                        if (entry.length >= 2) {
                            String key = entry[0];

                            StringBuilder valueBuilder = new StringBuilder();
                            valueBuilder.append(entry[1]);
                            if (entry.length > 2) {
                                for(String more : WhatsNewConfig.copyRange(entry, 2, entry.length)) {
                                    valueBuilder.append("=");
                                    valueBuilder.append(more);
                                }
                            }
                            String value = new String(valueBuilder.toString());

                            // synchronize
                            synchronized (mapLock) {
                                settings.put(key, value);
                            }
                        }
                    }
                } while(line != null);
            }

        } catch (IOException ex) {
            throw ex;
        } finally {
            if (input != null) {
                try {
                    input.close();
                }
                catch (IOException ex) {
                    ex.printStackTrace();
                }
            }
        }
    }


    private boolean isStale() {
        // 10 * 60 * 1000 = 600,000 ms of uptime, which excludes deep sleep.
        long elapsed = SystemClock.uptimeMillis() - lastRefreshTime;

        // A lastRefreshTime of 0 means never been updated
        return lastRefreshTime == 0 || elapsed > 10 * 60 * 1000;
    }

    private void loadLocal() {
        InputStream input = null;
        // Every exception is swallowed, so entries read before a failure stay in the map.
        try {
            input = context.getResources().openRawResource(R.raw.whatsnew_settings);

            if (input != null) {
                InputStreamReader isr = new InputStreamReader(input);
                BufferedReader br = new BufferedReader(isr);
                String line = null;
                do {
                    line = br.readLine();
                    if (line != null) {
                        String[] entry = line.split("=");
                        if (entry.length >= 2) {
                            String key = new String(entry[0]);

                            StringBuilder valueBuilder = new StringBuilder();
                            valueBuilder.append(entry[1]);
                            if (entry.length > 2) {
                                for(String more : WhatsNewConfig.copyRange(entry, 2, entry.length)) {
                                    valueBuilder.append("=");
                                    valueBuilder.append(more);
                                }
                            }
                            String value = valueBuilder.toString();


                            // synchronize
                            synchronized (mapLock) {
                                settings.put(key, value);
                            }
                        }
                    }
                } while(line != null);
            }
        } catch (Exception ex) {
        } finally {
            if (input != null) {
                try {
                    input.close();
                }
                catch (IOException ex) {
                    ex.printStackTrace();
                }
            }
        }
    }

    private void fetchRemote() throws IOException {
        try {
            // A failed first attempt is retried once with the same resource string. A second
            // IOException propagates to the caller.
            fetchFrom(context.getString(R.string.remote_whatsnew_settings_url1));
        } catch (IOException ex) {
            // try again
            fetchFrom(context.getString(R.string.remote_whatsnew_settings_url1));
        }
    }

    private void refreshAsync() {
        // Stamped before the thread starts, so calls made while the fetch runs start no second
        // refresh.
        lastRefreshTime = SystemClock.uptimeMillis();

        final WhatsNewConfig self = this;
        (new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    WhatsNewConfig.fetchRemoteForced(self);
                } catch (Exception ignore) {
                    WhatsNewConfig.reloadLocal(self);
                }

                // notifyObservers does nothing unless setChanged ran first. Observers are called
                // here on the background thread, after both a successful fetch and a local
                // fallback.
                setChanged();
                notifyObservers();
            }
        })).start();
    }

    // We'll assume default for all exceptions
    public int getMaxVersion() {
        // Keys are copied under the lock so that parsing runs without holding it.
        List<String> rawKeys = new ArrayList<>();

        synchronized (mapLock) {
            for (String rawKey : (Set<String>) settings.keySet()) {
                rawKeys.add(rawKey);
            }
        }

        int maxVersion = 0;
        for(String rawKey : rawKeys) {
            int code = 0;

            // "v.12_title" splits on '_' to "v.12", then on '.' to "v" and "12", giving 12. A key
            // like "title", with no '.' before its first '_', throws
            // ArrayIndexOutOfBoundsException and counts as 0.
            try {
                // Version number sits between the first '.' and the first '_' of the key
                code = Integer.valueOf(rawKey.split("_")[0].split("\\.")[1]);
            } catch (ClassCastException ignore) {}
            catch (NumberFormatException ignore) {}
            catch (NullPointerException ignore) {}
            catch (PatternSyntaxException ignore) {}
            catch (ArrayIndexOutOfBoundsException ignore) {}

            // Starting from 0, negative codes never lower the result, and a map with no parsable
            // key returns 0.
            maxVersion = (code > maxVersion) ? code : maxVersion;
        }

        return maxVersion;
    }

    public String getString(String key, String fallback) {
        String value = fallback;

        synchronized (mapLock) {
            if (settings.containsKey(key)) {
                value = (String)settings.get(key);
            }
        }

        return value;
    }

}
