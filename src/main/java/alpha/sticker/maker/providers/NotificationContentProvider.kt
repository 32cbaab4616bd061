/*
 * Exposes files kept by NotificationFileCache through content URIs of the form authority/type/key.
 * The two path segments are joined into a cache key "key.type". insert and update store the byte
 * array passed under "data", openAssetFile hands a stored file back as a read-only descriptor,
 * delete removes it, and getType builds a MIME type from the first segment. Cache calls run inside
 * runBlocking, so the caller's thread waits until they finish, and observers of the URI are
 * notified after writes and successful removals.
 */
package alpha.sticker.maker.providers

import android.content.ContentProvider
import android.content.ContentValues
import android.content.UriMatcher
import android.content.res.AssetFileDescriptor
import android.database.Cursor
import android.net.Uri
import android.os.ParcelFileDescriptor
import android.text.TextUtils
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import java.io.File
import java.io.FileNotFoundException
import java.util.Locale

class NotificationContentProvider : ContentProvider() {

    @Throws(FileNotFoundException::class)
    override fun openAssetFile(uri: Uri, mode: String): AssetFileDescriptor? {
        // URIs with another authority or shape are not errors here; they simply yield null.
        if (uriMatcher.match(uri) != MATCHER_NOTIFICATION_CODE) {
            return null
        }
        val pathSegments = uri.pathSegments
        require(pathSegments.size == 2) { "path segments should be 2, uri is: $uri" }
        val type = pathSegments[0]
        val key = pathSegments[1]

        require(!TextUtils.isEmpty(type)) { "type is empty, uri: $uri" }
        require(!TextUtils.isEmpty(key)) { "key is empty, uri: $uri" }

        var imageFile: File? = null
        // runBlocking returns only after its launched child finishes, so imageFile is already
        // assigned when it is checked below.
        runBlocking {
            launch {
                val fileCache = NotificationFileCache.getInstance(context!!)
                imageFile = fileCache.load("$key.$type")
            }
        }
        return if(imageFile != null) {
            val file = imageFile as File
            // The descriptor spans the whole file, from offset 0 to its current length; a cache
            // miss returns null instead of throwing.
            AssetFileDescriptor(ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY), 0, file.length())
        } else {
            null
        }
    }

    override fun update(uri: Uri, values: ContentValues?, select: String?, selectArgs: Array<String?>?): Int {
        if (uriMatcher.match(uri) != MATCHER_NOTIFICATION_CODE) {
            return 0
        }
        val pathSegments = uri.pathSegments
        require(pathSegments.size == 2) { "path segments should be 2, uri is: $uri" }
        val type = pathSegments[0]
        val key = pathSegments[1]

        require(!TextUtils.isEmpty(type)) { "type is empty, uri: $uri" }
        require(!TextUtils.isEmpty(key)) { "key is empty, uri: $uri" }

        // The bytes must be stored under the "data" key; if they are absent, requireNotNull throws
        // IllegalArgumentException.
        val data = values?.getAsByteArray("data")
        requireNotNull(data) { "data is null, uri: $uri" }
        runBlocking {
            launch {
                // The existing entry for this key is removed first, then the new bytes are saved
                // under the same key.
                NotificationFileCache.getInstance(context!!).remove("$key.$type")
                NotificationFileCache.getInstance(context!!).save("$key.$type", bytes = data)
            }
        }

        // The count is 1 whatever the cache calls did; apply only runs the change notification and
        // leaves the value unchanged.
        return 1.apply {
            context?.contentResolver?.notifyChange(uri, null)
        }
    }

    override fun query(uri: Uri, projection: Array<String?>?, selection: String?, selectionArgs: Array<String?>?, sortOrder: String?): Cursor? {
        return null
    }

    override fun insert(uri: Uri, cv: ContentValues?): Uri? {
        if (uriMatcher.match(uri) != MATCHER_NOTIFICATION_CODE) {
            return null
        }
        val pathSegments = uri.pathSegments
        require(pathSegments.size == 2) { "path segments should be 2, uri is: $uri" }
        val type = pathSegments[0]
        val key = pathSegments[1]
        require(!TextUtils.isEmpty(type)) { "type is empty, uri: $uri" }
        require(!TextUtils.isEmpty(key)) { "key is empty, uri: $uri" }

        val data = cv?.getAsByteArray("data")
        requireNotNull(data) { "data is null, uri: $uri" }
        runBlocking {
            launch {
                NotificationFileCache.getInstance(context!!).save(key = "$key.$type", bytes = data)
            }
        }

        // The returned URI is the request URI itself, since the key and type already identify the
        // stored entry.
        return uri.apply {
            context?.contentResolver?.notifyChange(uri, null)
        }
    }

    override fun delete(uri: Uri, p0: String?, p1: Array<String?>?): Int {
        if (uriMatcher.match(uri) != MATCHER_NOTIFICATION_CODE) {
            return 0
        }
        val pathSegments = uri.pathSegments
        require(pathSegments.size == 2) { "path segments should be 2, uri is: $uri" }
        val type = pathSegments[0]
        val key = pathSegments[1]
        require(!TextUtils.isEmpty(type)) { "type is empty, uri: $uri" }
        require(!TextUtils.isEmpty(key)) { "ket is empty, uri: $uri" }

        var success = false
        runBlocking {
            launch {
                // The cache's boolean result decides the outcome: listeners are notified and 1 is
                // returned only when it is true.
                success = NotificationFileCache.getInstance(context!!).remove("$key.$type")
            }
        }

        return if(success) {
            context?.contentResolver?.notifyChange(uri, null)
            1
        } else {
            0
        }
    }

    override fun getType(uri: Uri): String? {
        if (uriMatcher.match(uri) != MATCHER_NOTIFICATION_CODE) {
            return null
        }
        val pathSegments = uri.pathSegments
        require(pathSegments.size == 2) { "path segments should be 2, uri is: $uri" }
        val type = pathSegments[0]
        val key = pathSegments[1]

        require(!TextUtils.isEmpty(type)) { "type is empty, uri: $uri" }
        require(!TextUtils.isEmpty(key)) { "key is empty, uri: $uri" }

        // For example, type "PNG" gives "image/png"; Locale.ROOT keeps the lowercasing the same on
        // every device locale.
        return "image/${type.lowercase(Locale.ROOT)}"
    }

    override fun onCreate(): Boolean {
        // Nothing is set up here; each call obtains the cache through getInstance with the
        // provider's context.
        return true
    }

    companion object {
        private const val MATCHER_NOTIFICATION_CODE = 1
        /**
         * The matcher is shared by all instances and is filled once when the companion object is
         * initialized.
         */
        private val uriMatcher = UriMatcher(UriMatcher.NO_MATCH)
        init {
            // Each "*" matches exactly one segment of any text, so only two-segment paths under
            // this authority return the code.
            uriMatcher.addURI("alpha.sticker.maker.notificationprovider", "*/*", MATCHER_NOTIFICATION_CODE)
        }
    }
}
