/*
 * Keeps bitmaps under string keys in two tiers: an in-memory LruCache whose budget is a share of
 * the heap in KB, backed by a DiskLruCache that DiskOpenTask opens when the instance is built. put
 * only fills memory; when the LRU evicts an entry, the bitmap is parked in the evicted map and a
 * DiskUpdateTask writes it to disk, and the map entry is dropped once the write commits. get looks
 * in memory, then in evicted, and then waits on lock until opening has finished before reading
 * from disk. lock guards diskCache and diskCacheOpening and serialises every disk read, write and
 * removal; evicted is guarded by its own monitor.
 */
package alpha.draw.store;

import app.ads.SuspendTask;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.LruCache;

import com.jakewharton.disklrucache.DiskLruCache;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Locale;

public class BitmapCache {

    /**
     * Monitor for wait/notify between get and DiskOpenTask, also held by DiskUpdateTask for its
     * whole disk operation.
     */
    private final Object lock = new Object();
    // true until the disk cache has been opened
    private boolean diskCacheOpening = true;

    /**
     * Sized in KB: sizeOf returns KB and the constructor's limit is in KB.
     */
    private LruCache<String, Bitmap> memoryCache;
    private DiskLruCache diskCache;
    /**
     * KB size of each bitmap recorded by put, so sizeOf returns the size taken at insertion.
     */
    private HashMap<Bitmap, Integer> sizes;
    /**
     * Bitmaps the LRU evicted whose disk write has not committed yet; get serves them from here in
     * the meantime.
     */
    private HashMap<String, Bitmap> evicted;

    private static BitmapCache instance;

    public static File getCacheDirectory(Context context, String subdir) {
        String cacheRoot = ImageFileUtils.getCacheDirectoryPath(context);
        return new File(cacheRoot + File.separator + subdir);
    }

    /**
     * Lazily creates the shared instance with half the heap; once it exists, later calls return it
     * unchanged.
     */
    public static synchronized BitmapCache getInstance(Context context) {
        if (instance == null) {
            instance = new BitmapCache(context, 0.5f);
        }
        return instance;
    }

    /**
     * percent takes effect only when this call creates the instance; otherwise it is ignored.
     */
    public static synchronized BitmapCache getInstance(Context context, float percent) {
        if (instance == null) {
            instance = new BitmapCache(context, percent);
        }
        return instance;
    }

    /**
     * Writes the bitmap at quality 100 into value index 0 of the entry, WEBP unless
     * ImageFileUtils.isBelowOreo() holds, PNG otherwise. Returns false for a null or recycled
     * bitmap or an IllegalStateException, and the finally block flushes and closes the stream on
     * every path that opened it.
     */
    private boolean compressTo(Bitmap image, DiskLruCache.Editor editor) throws IOException {

        if (image == null) {
            return false;
        }

        if (image.isRecycled()) {
            return false;
        }

        OutputStream stream = null;

        try {
            stream = new BufferedOutputStream(editor.newOutputStream(0), 8192);
            if (!ImageFileUtils.isBelowOreo()) {
                return image.compress(Bitmap.CompressFormat.WEBP, 100, stream);
            } else {
                return image.compress(Bitmap.CompressFormat.PNG, 100, stream);
            }
        } catch (IllegalStateException ignored) {
            // invalid state, return false
            return false;
        } finally {

            if (stream != null) {
                stream.flush();
                stream.close();
            }

        }
    }

    private BitmapCache(Context context, float percent) {

        // The budget is in KB: maxMemory bytes / 1024, scaled by percent. For example, a 256 MB heap
        // at 0.5 gives 131072 KB.
        int heapSize = (int) (Runtime.getRuntime().maxMemory() / 1024);
        heapSize = Math.round(heapSize * percent);

        sizes = new HashMap<>();
        evicted = new HashMap<>();
        memoryCache = new LruCache<String, Bitmap>(heapSize) {

            @Override
            protected void entryRemoved(boolean evicted, String key, Bitmap oldValue, Bitmap newValue) {
                // Runs on eviction, explicit removal and replacement alike, so the size record
                // goes in every case, but only capacity evictions (evicted true) are parked and
                // written to disk.
                super.entryRemoved(evicted, key, oldValue, newValue);
                sizes.remove(oldValue);
                if (evicted) {
                    synchronized (BitmapCache.this.evicted) {
                        BitmapCache.this.evicted.put(key, oldValue);
                    }
                    // write evicted bitmaps to disk right away
                    new DiskUpdateTask().start(new CacheUpdate[]{new CacheUpdate(key, oldValue, true)});
                }
            }

            @Override
            protected int sizeOf(String key, Bitmap value) {
                // A bitmap with no recorded size is measured now: a 512x512 ARGB_8888 bitmap has
                // 1048576 bytes, giving 1024 KB.
                Integer size = sizes.get(value);
                if (size == null) {
                    return value.getByteCount() / 1024;
                }
                return size;
            }
        };

        File bitmapCache = getCacheDirectory(context, "bitmaps");
        File[] paths = new File[]{bitmapCache};
        // Until the open task finishes, diskCacheOpening stays true and every disk lookup in get
        // blocks.
        new DiskOpenTask(context).start(paths);
    }

    /**
     * Caller must hold lock with diskCache non-null; a non-null snapshot means a committed entry,
     * and an IOException counts as absent.
     */
    private boolean existsOnDisk(String key) {
        boolean existsOnDisk = false;
        DiskLruCache.Snapshot snapshot = null;
        try {
            snapshot = diskCache.get(key);
            existsOnDisk = (snapshot != null);
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (snapshot != null)
                snapshot.close();
        }
        return existsOnDisk;
    }

    /**
     * Decodes value index 0 completely before the finally closes the snapshot; a missing entry, an
     * IOException or undecodable data all give null.
     */
    private Bitmap readFromDisk(String key) {
        DiskLruCache.Snapshot snapshot = null;
        try {
            snapshot = diskCache.get(key);
            if (snapshot == null) {
                return null;
            }

            InputStream inputStream = snapshot.getInputStream(0);
            Bitmap decoded = null;
            if (inputStream != null) {
                decoded = BitmapFactory.decodeStream(new BufferedInputStream(inputStream, 8192));
            }

            return decoded;
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        } finally {
            if (snapshot != null)
                snapshot.close();
        }
    }
    /**
     * edit returns null while another edit of the same key is open, and then nothing is written.
     * On success the journal is flushed, the edit committed and the key dropped from evicted,
     * releasing the parked reference; otherwise the edit is aborted.
     */
    private void writeToDisk(String key, Bitmap bitmap) {
        DiskLruCache.Editor editor = null;
        try {
            editor = diskCache.edit(key);

            if (editor == null) {
                return;
            }

            boolean written = compressTo(bitmap, editor);

            if (written) {
                diskCache.flush();
                editor.commit();
                synchronized (evicted) {
                    evicted.remove(key);
                }
            } else {
                editor.abort();
            }

        } catch (IOException e) {
            if (editor != null) {
                try {
                    editor.abort();
                } catch (IOException e2) {
                    // unable to revert edit
                }
            }
        }
    }

    /**
     * Stores under a fresh random 30-character lower-case key and returns it so the caller can
     * fetch the bitmap later.
     */
    public String putNew(Bitmap bitmap) {
        String key = ImageFileUtils.randomAlphanumeric(30).toLowerCase(Locale.US);
        return put(key, bitmap);
    }

    public String put(String key, Bitmap bitmap) {
        // immediately insert into memory
        Integer size = bitmap.getByteCount() / 1024;
        // Must precede the insert, because LruCache calls sizeOf during put. Nothing is written to
        // disk here; only a later eviction does that.
        sizes.put(bitmap, size);
        memoryCache.put(key, bitmap);
        return key;
    }

    /**
     * A disk hit is returned without being put back into memory, so repeated misses decode again
     * each time.
     */
    public Bitmap get(String key) {
        if (key == null)
            return null;

        // check memory first
        Bitmap bitmap = memoryCache.get(key);
        if (bitmap != null)
            return bitmap;

        synchronized (evicted) {
            bitmap = evicted.get(key);
        }
        if (bitmap != null)
            return bitmap;

        // read from disk
        synchronized (lock) {
            // The flag is rechecked after every wake-up, so a spurious notify cannot let a read
            // start before the open has finished.
            while (diskCacheOpening) {
                try {
                    // Interrupts are swallowed, so the wait ends only when the open task clears
                    // diskCacheOpening.
                    lock.wait();
                } catch (InterruptedException e) {
                    // continue waiting
                }
            }
            // Stays null when DiskLruCache.open threw an IOException.
            if (diskCache == null) {
                return null; // disk caching unavailable
            }

            return readFromDisk(key);
        }
    }

    public void remove(String key) {
        removeAndRecycle(key, true);
    }

    /**
     * Memory and evicted are cleared right away; the disk entry is removed later by a
     * DiskUpdateTask that carries a null bitmap and removeFromDisk set.
     */
    public void removeAndRecycle(String key, boolean recycle) {
        removeFromMemory(key, recycle);
        // remove from disk as well
        new DiskUpdateTask().start(new CacheUpdate[]{new CacheUpdate(key, null, false, true)});
    }

    /**
     * memoryCache.remove triggers entryRemoved with evicted false, so no disk write starts. The
     * evicted map is checked too because an evicted bitmap may still be waiting for its write; if
     * it gets recycled, compressTo's isRecycled check makes that write abort.
     */
    public void removeFromMemory(String key, boolean recycle) {
        Bitmap bitmap = memoryCache.get(key);
        if (bitmap != null) {
            memoryCache.remove(key);
            if (recycle && !bitmap.isRecycled()) {
                bitmap.recycle();
            }
        }

        synchronized (evicted) {
            bitmap = evicted.remove(key);
        }
        if (bitmap != null) {
            if (recycle && !bitmap.isRecycled()) {
                bitmap.recycle();
            }
        }
    }

    class DiskOpenTask extends SuspendTask {

        private Context context;

        private DiskOpenTask(Context context) {
            super();
            this.context = context;
        }

        /**
         * Uses only paths[0]. The app's versionCode, or 1 if the lookup fails, is passed as
         * DiskLruCache's appVersion, so a version change discards earlier contents; each entry
         * holds one value, and the cache is capped at 100 MB.
         */
        public Void openDiskCache(File... paths) {
            synchronized (lock) {
                File bitmapCache = paths[0];
                try {
                    PackageManager manager = context.getPackageManager();
                    PackageInfo info;
                    try {
                        info = manager.getPackageInfo(context.getPackageName(), 0);
                    } catch (PackageManager.NameNotFoundException e) {
                        info = null;
                        e.printStackTrace();
                    }
                    int version = info != null ? info.versionCode : 1;
                    diskCache = DiskLruCache.open(bitmapCache, version, 1, 100 * 1024 * 1024);
                } catch (IOException e) {
                    e.printStackTrace();
                }

                // Runs even when open threw, so waiters in get always wake and then see a null
                // diskCache.
                diskCacheOpening = false;
                lock.notifyAll();
            }

            return null;
        }

        @Override
        public Object doInBackground(Object[] args) {
            // The cast works only when start received an actual File[], as the constructor passes.
            return openDiskCache((File[]) args);
        }


    }
    /**
     * One queued disk operation: write the bitmap, replace an existing entry (saveToDisk), or
     * delete it (removeFromDisk).
     */
    public class CacheUpdate {
        String key;
        Bitmap bitmap;
        boolean saveToDisk;
        boolean removeFromDisk;

        /**
         * Used for eviction writes: saveToDisk true, removeFromDisk false.
         */
        CacheUpdate(String key, Bitmap bitmap, boolean saveToDisk) {
            this.key = key;
            this.bitmap = bitmap;
            this.saveToDisk = saveToDisk;
            this.removeFromDisk = false;
        }

        CacheUpdate(String key, Bitmap bitmap, boolean saveToDisk, boolean removeFromDisk) {
            this.key = key;
            this.bitmap = bitmap;
            this.saveToDisk = saveToDisk;
            this.removeFromDisk = removeFromDisk;
        }

    }

    class DiskUpdateTask extends SuspendTask {

        /**
         * Reads only args[0]. A key not yet on disk, or an update with neither flag set, is
         * written if a bitmap is present; an existing key is deleted when removeFromDisk is set,
         * or else rewritten when saveToDisk is set. For example, removing a key that was never
         * written finds no entry and a null bitmap, so nothing happens.
         */
        public Void applyUpdate(CacheUpdate... args) {
            CacheUpdate update = args[0];

            String key = update.key;
            Bitmap bitmap = update.bitmap;
            boolean saveToDisk = update.saveToDisk;
            boolean removeFromDisk = update.removeFromDisk;

            synchronized (lock) {
                // When disk caching is unavailable the update is dropped, so an evicted bitmap
                // stays in the evicted map and get keeps returning it.
                if (diskCache == null) {
                    return null;
                }

                if (!existsOnDisk(key) || (!saveToDisk && !removeFromDisk)) {

                    if (bitmap != null) {
                        writeToDisk(key, bitmap);
                    }

                } else {

                    if (removeFromDisk) {
                        try {
                            diskCache.remove(key);
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    } else if (saveToDisk && bitmap != null) {
                        writeToDisk(key, bitmap);
                    }

                }
            }
            return null;
        }

        @Override
        public Object doInBackground(Object[] args) {
            return applyUpdate((CacheUpdate[]) args);
        }
    }

}
