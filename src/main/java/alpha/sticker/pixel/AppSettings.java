/*
 * Keeps a process-wide map of string settings parsed from key=value lines. The single instance
 * reads the bundled raw resource when it is built. Each getInstance call starts a background fetch
 * from the remote address once the last refresh is over 30 minutes old, or when none has run yet.
 * Fetched lines overwrite matching keys and never remove any, and if both remote tries fail the
 * bundled file is read again. getString reads whatever the map holds at that moment and falls back
 * to the caller's default for absent keys.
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
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;

public class AppSettings {

    private static AppSettings instance;
    private static final Object initLock = new Object();

    /**
     * Context from the first getInstance call; contexts passed on later calls are ignored.
     */
    private Context context;
    /**
     * Uptime in milliseconds when the last refresh started; 0 marks that no refresh has started
     * yet.
     */
    private long lastRefreshTime = 0;
    /**
     * Wrapped as a synchronized map because the background fetch thread writes to it while callers
     * read.
     */
    private Map settings;

    private static Random random = new Random();

    private AppSettings(Context context) {
        this.context = context;
        this.settings = Collections.synchronizedMap(new HashMap());

        // Bundled values are available at once, before any remote fetch finishes.
        loadLocal();
    }

    /**
     * Static bridges that the background Runnables use to reach the private load and fetch
     * methods.
     */
    static void reloadLocal(AppSettings appSettings) {
        appSettings.loadLocal();
    }

    static void fetchRemoteForced(AppSettings appSettings) throws IOException {
        appSettings.fetchRemote();
    }

    /**
     * Double-checked locking builds exactly one instance, but the staleness check runs on every
     * call, so frequent callers are what trigger the periodic refreshes.
     */
    public static AppSettings getInstance(Context context) {
        if (instance == null) {
            synchronized (initLock) {
                if (instance == null) {
                    instance = new AppSettings(context);
                }
            }
        }

        if (instance.isStale()) {
            instance.refreshAsync();
        }

        return instance;
    }

    /**
     * Returns elements from startIncl up to stopExcl. For example, {"a","b","c","d"} with 2 and 4
     * gives {"c","d"}.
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
            // An address without a query gets "?_sec=N" appended, and one that already has a query
            // gets "&_sec=N".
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
                        // String.split drops trailing empty parts. "a=b=c" gives key a and value
                        // b=c, rebuilt by the loop below. "a=b=" gives value b, and "a=" yields
                        // one part and is skipped.
                        String[] entry = line.split("=");
                        if (entry.length >= 2) {
                            String key = entry[0];

                            StringBuilder valueBuilder = new StringBuilder();
                            valueBuilder.append(entry[1]);
                            if (entry.length > 2) {
                                for(String more : AppSettings.copyRange(entry, 2, entry.length)) {
                                    valueBuilder.append("=");
                                    valueBuilder.append(more);
                                }
                            }
                            String value = new String(valueBuilder.toString());

                            settings.put(key, value);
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
        // 30 * 60 * 1000 = 1,800,000 ms. Uptime does not advance during deep sleep, so time spent
        // asleep does not count toward staleness.
        long elapsed = SystemClock.uptimeMillis() - lastRefreshTime;

        // A lastRefreshTime of 0 means never been updated
        return lastRefreshTime == 0 || elapsed > 30 * 60 * 1000;
    }

    private void loadLocal() {
        InputStream input = null;
        // Any exception, including a missing resource, is swallowed, which keeps whatever entries
        // were read before it.
        try {
            input = context.getResources().openRawResource(R.raw.app_settings);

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
                                for(String more : AppSettings.copyRange(entry, 2, entry.length)) {
                                    valueBuilder.append("=");
                                    valueBuilder.append(more);
                                }
                            }
                            String value = valueBuilder.toString();


                            settings.put(key, value);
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
            // IOException reaches the caller.
            fetchFrom(context.getString(R.string.remote_app_settings_url1));
        } catch (IOException ex) {
            // try again
            fetchFrom(context.getString(R.string.remote_app_settings_url1));
        }
    }

    private void refreshAsync() {
        // Stamped before the thread starts, so calls made during the fetch see a fresh instance
        // and start no second thread.
        lastRefreshTime = SystemClock.uptimeMillis();

        final AppSettings self = this;
        (new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    AppSettings.fetchRemoteForced(self);
                } catch (Exception ignore) {
                    // Rereading the bundled file restores its values over any keys a partial fetch
                    // had already overwritten.
                    AppSettings.reloadLocal(self);
                }
            }
        })).start();
    }

    public String getString(String key, String fallback) {
        String value = fallback;

        // Values are stored only as Strings, so the cast holds for every key.
        if (settings.containsKey(key)) {
            value = (String)settings.get(key);
        }

        return value;
    }

    /**
     * Refreshes right away, whatever the staleness, then calls runnable on the background thread
     * rather than the main thread. With ignoreFail true, a failed fetch skips both the local
     * reload and the runnable.
     */
    public void refreshAsyncThen(final boolean ignoreFail, final Runnable runnable) {
        lastRefreshTime = SystemClock.uptimeMillis();

        final AppSettings self = this;
        (new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    AppSettings.fetchRemoteForced(self);
                } catch (Exception ignore) {
                    if (ignoreFail) {
                        return;
                    }

                    AppSettings.reloadLocal(self);
                }

                runnable.run();
            }
        })).start();
    }


}
