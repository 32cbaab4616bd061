/*
 * Serves sticker pack metadata as cursors and sticker and tray images as file descriptors through
 * content URIs, which a static UriMatcher sorts into five request codes. onCreate fixes the
 * metadata and sticker-list patterns, restores the subscription plan, then starts a thread that
 * registers one exact asset path per sticker and tray image of the loaded packs; insert adds
 * further asset paths for files the database holds. Queries go to StickerDatabase, and pack
 * listings are filtered by whether the current subscription allows sharing. Asset requests copy
 * stored bytes into a MemoryFile and hand out a duplicated descriptor, falling back to bundled
 * placeholder resources.
 */
package alpha.sticker.factory;

import app.ads.Subscription;

import alpha.draw.store.AppExecutors;
import alpha.draw.store.ImageBytesChecker;
import alpha.draw.store.ImageResources;
import alpha.draw.store.MemoryFileAccess;
import alpha.draw.store.StickerDatabase;
import alpha.draw.store.StickerPackLoader;
import alpha.draw.store.WebPUtils;
import alpha.sticker.model.Sticker;
import alpha.sticker.model.StickerPack;

import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.UriMatcher;
import android.content.res.AssetFileDescriptor;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.MemoryFile;
import android.os.ParcelFileDescriptor;
import android.text.TextUtils;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.List;
import java.util.Objects;

public class StickerContentProvider extends ContentProvider {

    /**
     * Authority of this provider
     */
    private static final String CONTENT_PROVIDER_AUTHORITY = "alpha.sticker.maker.stickercontentprovider";

    /**
     * Content uri for the metadata of this provider
     */
    public static Uri metadataUri = new Uri.Builder().scheme(ContentResolver.SCHEME_CONTENT)
            .authority(CONTENT_PROVIDER_AUTHORITY)
            .appendPath("metadata")
            .build();

    /**
     * Path for the metadata of all sticker packs and stickers contained in the app
     */
    private static final String METADATA = "metadata";

    //path matcher used to verify if URI is correct
    protected final static UriMatcher uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);

    //constants used to identify the requested operation
    private static final int METADATA_CODE = 1;
    /**
     * Codes 1 to 3 come from patterns with a wildcard identifier, added in onCreate.
     */
    private static final int METADATA_CODE_FOR_SINGLE_STICKER_PACK = 2;
    private static final int STICKERS_CODE = 3;
    /**
     * Codes 4 and 5 are only ever bound to exact paths added at runtime, so an asset URI matches
     * nothing until registerStickerUris or insert has added its path.
     */
    private static final int STICKERS_ASSET_CODE = 4;
    private static final int STICKER_PACK_TRAY_ICON_CODE = 5;

    /**
     * Cached pack list, left as a raw List; loadStickerPacks decides when it is replaced.
     */
    private List stickerPacks;
    /**
     * Read only in onCreate, to recover the last subscription plan id.
     */
    private SharedPreferences preferences;

    /**
     * Opens the database, then matches the URI again: tray icon paths take the PNG route and every
     * other code, including no match, takes the sticker route.
     */
    private AssetFileDescriptor getAssetFileDescriptor(final Uri uri, String fileName, String identifier) {
        StickerDatabase database = new StickerDatabase(getContext());
        database.openReadableDatabase();

        int uriCode;
        synchronized (uriMatcher) {
            uriCode = uriMatcher.match(uri);
        }

        switch (uriCode) {
            case STICKER_PACK_TRAY_ICON_CODE:
                return getTrayImageAssetFileDescriptor(database, uri, identifier, fileName);
            case STICKERS_ASSET_CODE:
                return getAssetSticker(database, uri, identifier, fileName);
            default:
                return getAssetSticker(database, uri, identifier, fileName);
        }
    }

    /**
     * Returns the stored bytes only when they pass the WebP check; any other bytes or an IO
     * failure fall through to a placeholder, the animated one when the sticker is known and marked
     * animated.
     */
    private AssetFileDescriptor getAssetSticker(final StickerDatabase database, final Uri uri,
                                                final String identifier, final String fileName) {
        try {
            byte[] imageBytes = database.getStickerImageBytes(identifier, fileName, false);
            if (WebPUtils.isValidWebP(imageBytes)) {
                // Sized to the exact byte count, so memoryFile.length() gives the descriptor
                // length that readers rely on.
                MemoryFile memoryFile = new MemoryFile(fileName, imageBytes.length);
                try {
                    memoryFile.writeBytes(imageBytes, 0, 0, imageBytes.length);
                    // The descriptor is duplicated before the finally block closes the MemoryFile,
                    // so the caller's copy stays open after the provider's own handle is released.
                    return new AssetFileDescriptor(ParcelFileDescriptor.dup(MemoryFileAccess.getFileDescriptor(memoryFile)),
                            0, memoryFile.length());
                } finally {
                    memoryFile.close();
                }
            }
        } catch (FileNotFoundException e) {
            Log.e("StickerContentProvider", "FileNotFoundException when getting asset file, uri:" + uri, e);
        } catch (IOException e) {
            Log.e("StickerContentProvider", "IOException when getting asset file, uri:" + uri, e);
        }

        Sticker sticker = AppExecutors.getInstance().getSticker(getContext(), identifier, fileName);
        if (sticker != null && sticker.animated) {
            return getContext().getResources().openRawResourceFd(ImageResources.ANIMATED_PLACEHOLDER);
        }

        return getContext().getResources().openRawResourceFd(ImageResources.PLACEHOLDER);
    }

    /**
     * Tray icons are always served as PNG: PNG bytes are copied unchanged, WebP bytes are decoded
     * and re-encoded, and null or any other format leaves memoryFile null so the bundled ICON is
     * returned.
     */
    private AssetFileDescriptor getTrayImageAssetFileDescriptor(final StickerDatabase database, final Uri uri,
                                                                final String identifier, final String fileName) {
        try {
            byte[] imageBytes = database.getStickerImageBytes(identifier, fileName, false);
            MemoryFile memoryFile = null;
            if (imageBytes != null) {
                // PNG is checked first, so bytes that are already PNG skip the decode and
                // re-encode.
                if (ImageBytesChecker.isPng(imageBytes)) {
                    memoryFile = new MemoryFile(fileName, imageBytes.length);
                    memoryFile.writeBytes(imageBytes, 0, 0, imageBytes.length);
                } else if (WebPUtils.isValidWebP(imageBytes)) {
                    // the tray icon is served as PNG, so WebP data gets converted
                    Bitmap bitmap = BitmapFactory.decodeByteArray(imageBytes, 0, imageBytes.length);

                    try (ByteArrayOutputStream outputStream = new ByteArrayOutputStream()) {
                        // PNG is lossless, so the quality value of 100 does not change the output.
                        bitmap.compress(Bitmap.CompressFormat.PNG, 100, outputStream);
                        imageBytes = outputStream.toByteArray();
                        memoryFile = new MemoryFile(fileName, imageBytes.length);
                        memoryFile.writeBytes(imageBytes, 0, 0, imageBytes.length);
                    } finally {
                        // Recycling in finally frees the decoded pixels even when writing the
                        // MemoryFile throws.
                        bitmap.recycle();
                    }
                }
            }

            if (memoryFile != null) {
                try {
                    return new AssetFileDescriptor(ParcelFileDescriptor.dup(MemoryFileAccess.getFileDescriptor(memoryFile)),
                            0, memoryFile.length());
                } finally {
                    memoryFile.close();
                }
            }
        } catch (FileNotFoundException e) {
            Log.e("StickerContentProvider", "FileNotFoundException when getting asset file, uri:" + uri, e);
        } catch (IOException e) {
            Log.e("StickerContentProvider", "IOException when getting asset file, uri:" + uri, e);
        } catch (NullPointerException e) {
            // decodeByteArray returns null for bytes it cannot decode; the dereference that
            // follows lands here and the default icon is served.
            Log.e("StickerContentProvider", "NullPointerException when getting asset file, uri:" + uri, e);
        }

        return getContext().getResources().openRawResourceFd(ImageResources.ICON);
    }

    /**
     * Expects exactly three path segments, e.g. stickers_asset/pack1/01.webp gives identifier
     * pack1 and fileName 01.webp; a wrong count, or an empty identifier or file name, throws
     * instead of returning a placeholder.
     */
    private AssetFileDescriptor openAssetFromUri(final Uri uri) {
        final List<String> segments = uri.getPathSegments();
        if (segments.size() != 3) {
            throw new IllegalArgumentException("path segments should be " + 3 + ", uri is: " + uri);
        }

        String identifier = segments.get(segments.size() - 2);
        String fileName = segments.get(segments.size() - 1);
        if (TextUtils.isEmpty(identifier)) {
            throw new IllegalArgumentException("identifier is empty, uri: " + uri);
        }
        if (TextUtils.isEmpty(fileName)) {
            throw new IllegalArgumentException("file name is empty, uri: " + uri);
        }

        return getAssetFileDescriptor(uri, fileName, identifier);
    }

    /**
     * When sharing is allowed the packs are reloaded on every call; otherwise the first loaded
     * list is kept for the provider's lifetime.
     */
    private List loadStickerPacks(boolean sharingAllowed) {
        if ((stickerPacks == null) || sharingAllowed) {
            stickerPacks = StickerPackLoader.loadStickerPacks(getContext());
        }
        return stickerPacks;
    }

    /**
     * Runs on the thread started by onCreate and holds the matcher lock for the whole load, so
     * asset opens, queries and inserts wait until registration ends. For pack1 with tray tray.png
     * and sticker 01.webp it adds stickers_asset/pack1/tray.png as code 5 and
     * stickers_asset/pack1/01.webp as code 4.
     */
    private void registerStickerUris() {
        synchronized (uriMatcher) {
            boolean sharingAllowed = Subscription.getCurrent().isSharingAllowed();
            List<StickerPack> stickerPacks = (List<StickerPack>) loadStickerPacks(sharingAllowed);
            for (StickerPack stickerPack : stickerPacks) {
                uriMatcher.addURI(CONTENT_PROVIDER_AUTHORITY,
                        "stickers_asset/" + stickerPack.identifier + "/" + stickerPack.trayImageFile,
                        STICKER_PACK_TRAY_ICON_CODE);

                for (Sticker sticker : stickerPack.getStickers()) {
                    uriMatcher.addURI(CONTENT_PROVIDER_AUTHORITY,
                            "stickers_asset/" + stickerPack.identifier + "/" + sticker.imageFileName,
                            STICKERS_ASSET_CODE);
                }
            }
        }
    }

    /**
     * Removes nothing: observers of the URI are notified and 1 is reported whatever the arguments.
     */
    @Override
    public int delete(final Uri uri, final String selection, final String[] selectionArgs) {
        getContext().getContentResolver().notifyChange(uri, null);
        return 1;
    }

    /**
     * The asset types match what is served: stickers pass only as WebP and tray icons are
     * converted to PNG. Unmatched URIs, including asset paths not yet registered, throw.
     */
    @Override
    public String getType(final Uri uri) {
        synchronized (uriMatcher) {
            switch (uriMatcher.match(uri)) {
                case METADATA_CODE:
                    return "vnd.android.cursor.dir/vnd." + CONTENT_PROVIDER_AUTHORITY + "." + METADATA;
                case METADATA_CODE_FOR_SINGLE_STICKER_PACK:
                    return "vnd.android.cursor.item/vnd." + CONTENT_PROVIDER_AUTHORITY + "." + METADATA;
                case STICKERS_CODE:
                    return "vnd.android.cursor.dir/vnd." + CONTENT_PROVIDER_AUTHORITY + "." + "stickers";
                case STICKERS_ASSET_CODE:
                    return "image/webp";
                case STICKER_PACK_TRAY_ICON_CODE:
                    return "image/png";
                default:
                    throw new IllegalArgumentException("Unknown URI: " + uri);
            }
        }
    }

    /**
     * Stores nothing itself; it registers an asset path for a file the database already holds,
     * using the same three-segment rules as openAssetFromUri, and returns the URI it was given.
     */
    @Override
    public Uri insert(final Uri uri, final ContentValues values) {
        final List<String> segments = uri.getPathSegments();
        if (segments.size() != 3) {
            throw new IllegalArgumentException("path segments should be " + 3 + ", uri is: " + uri);
        }
        String fileName = segments.get(segments.size() - 1);
        String identifier = segments.get(segments.size() - 2);
        if (TextUtils.isEmpty(identifier)) {
            throw new IllegalArgumentException("identifier is empty, uri: " + uri);
        }
        if (TextUtils.isEmpty(fileName)) {
            throw new IllegalArgumentException("file name is empty, uri: " + uri);
        }

        StickerDatabase database = new StickerDatabase(getContext());
        database.openReadableDatabase();

        if (database.hasStickerFile(identifier, fileName)) {
            //register the uri of the stored file as tray icon or sticker asset
            int code = (values.getAsBoolean("isIcon")) ? STICKER_PACK_TRAY_ICON_CODE : STICKERS_ASSET_CODE;
            synchronized (uriMatcher) {
                // The whole path of the inserted URI is registered as an exact match, so only that
                // URI opens the file.
                uriMatcher.addURI(CONTENT_PROVIDER_AUTHORITY,
                        uri.getPath(), code);
            }
        }

        // Observers are notified even when the file was not found and nothing was registered.
        getContext().getContentResolver().notifyChange(uri, null);

        return uri;
    }

    /**
     * Returns true without waiting for asset registration, so openAssetFile returns null for
     * sticker URIs until the background thread has added their paths.
     */
    @Override
    public boolean onCreate() {
        String authority = CONTENT_PROVIDER_AUTHORITY;
        // The authority is a constant, so this fails for any install whose package name is not a
        // prefix of it.
        if (!authority.startsWith(Objects.requireNonNull(getContext()).getPackageName())) {
            throw new IllegalStateException("your authority (" + authority + ") for the content provider should start with your package name: " + getContext().getPackageName());
        }

        preferences = getContext().getSharedPreferences("alpha.sticker.maker", Context.MODE_PRIVATE);
        // Must run before the registration thread starts and before any query, since both read
        // Subscription.getCurrent(); with no saved plan the basic tier's plan id is used.
        Subscription.initialize(preferences.getString("last-subscription", Subscription.forTier(Subscription.Tier.BASIC).getPlanId()));

        //the call to get the metadata for the sticker packs.
        uriMatcher.addURI(authority, METADATA, METADATA_CODE);


        //the call to get the metadata for single sticker pack. * represents the identifier
        uriMatcher.addURI(authority, METADATA + "/*", METADATA_CODE_FOR_SINGLE_STICKER_PACK);

        //gets the list of stickers for a sticker pack, * represents the identifier.
        uriMatcher.addURI(authority, "stickers/*", STICKERS_CODE);

        new Thread(this::registerStickerUris).start();

        return true;
    }

    /**
     * The mode is ignored; only URIs already matched as sticker or tray assets are opened, and
     * every other URI yields null rather than an exception.
     */
    @Override
    public AssetFileDescriptor openAssetFile(final Uri uri, final String mode) {
        int uriCode;
        synchronized (uriMatcher) {
            uriCode = uriMatcher.match(uri);
        }
        if (uriCode == STICKERS_ASSET_CODE || uriCode == STICKER_PACK_TRAY_ICON_CODE) {
            return openAssetFromUri(uri);
        }
        return null;
    }

    /**
     * Projection, selection and sort order are ignored. Each cursor's notification URI is the
     * request URI, so the notifyChange calls in insert, update and delete reach observers of that
     * same URI.
     */
    @Override
    public Cursor query(final Uri uri, final String[] projection, final String selection, final String[] selectionArgs, final String sortOrder) {
        int uriCode;
        synchronized (uriMatcher) {
            uriCode = uriMatcher.match(uri);
        }

        StickerDatabase database = new StickerDatabase(getContext());
        final Cursor cursor;
        if (uriCode == METADATA_CODE) {
            database.openReadableDatabase();
            boolean sharingAllowed = Subscription.getCurrent().isSharingAllowed();
            cursor = database.queryPacks(sharingAllowed);
            cursor.setNotificationUri(Objects.requireNonNull(getContext()).getContentResolver(), uri);
        } else if (uriCode == METADATA_CODE_FOR_SINGLE_STICKER_PACK) {
            // For metadata/pack1 the last segment pack1 is the pack identifier.
            final String identifier = uri.getLastPathSegment();
            database.openReadableDatabase();
            boolean sharingAllowed = Subscription.getCurrent().isSharingAllowed();
            cursor = database.queryPackFirst(identifier, sharingAllowed);
            cursor.setNotificationUri(Objects.requireNonNull(getContext()).getContentResolver(), uri);
        } else if (uriCode == STICKERS_CODE) {
            final String identifier = uri.getLastPathSegment();
            database.openReadableDatabase();
            // Unlike the two metadata branches, sticker lists are not filtered by the sharing
            // flag.
            cursor = database.queryStickers(identifier);
            cursor.setNotificationUri(Objects.requireNonNull(getContext()).getContentResolver(), uri);
        } else {
            throw new IllegalArgumentException("Unknown URI: " + uri);
        }
        return cursor;
    }

    /**
     * Changes nothing; like delete, it notifies observers and reports one affected row.
     */
    @Override
    public int update(final Uri uri, final ContentValues values, final String selection, final String[] selectionArgs) {
        getContext().getContentResolver().notifyChange(uri, null);
        return 1;
    }
}
