/*
 * Keeps byte payloads as files in a subfolder of the app cache directory, one file per key,
 * through a single process-wide instance. save writes the bytes, stamps the modification time and
 * then trims the folder. load returns a file only if it is younger than the age limit, and
 * refreshes its timestamp so it counts as recently used. remove deletes the file. Trimming first
 * drops expired files, then deletes the oldest-modified files until the total size fits the limit.
 */
package alpha.sticker.maker.providers

import android.content.Context
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.io.File
import java.security.MessageDigest

@Suppress("ASSIGNED_BUT_NEVER_ACCESSED_VARIABLE")
class NotificationFileCache private constructor(
	context: Context,
	directoryName: String = "Notifications",
	private val maxSizeBytes: Long = 25 * 1024 * 1024, // 25 MB
	private val maxAgeMillis: Long = 7 * 24 * 60 * 60 * 1000 // 7 days
) {
	companion object {
		@Volatile
		private var INSTANCE: NotificationFileCache? = null
		
		fun getInstance(context: Context): NotificationFileCache {
			// The first read needs no lock because INSTANCE is volatile; the second check inside
			// synchronized stops two racing threads from building two instances.
			return INSTANCE ?: synchronized(this) {
				// Storing applicationContext keeps the singleton from holding a short-lived
				// context such as an Activity.
				INSTANCE ?: NotificationFileCache(context.applicationContext).also { INSTANCE = it }
			}
		}
	}
	
	private val directory = File(context.cacheDir, directoryName)
	
	init {
		if (!directory.exists()) {
			directory.mkdirs()
		}
	}
	
	// Trims cache when needed
	private fun trimCache() {
		synchronized(this) {
			val files = directory.listFiles() ?: return
			val now = System.currentTimeMillis()
			
			// Remove expired files
			val validFiles = files.filter {
				val expired = now - it.lastModified() > maxAgeMillis
				if (expired) it.delete()
				!expired
			}.toMutableList()
			
			var totalSize = validFiles.sumOf { it.length() }
			// For example, with the 25 MB limit, 30 MB of unexpired files goes on to eviction,
			// while 20 MB returns here.
			if (totalSize <= maxSizeBytes) return
			
			// Sort oldest first if more than one file
			if (validFiles.size > 1) {
				validFiles.sortWith(compareBy { it.lastModified() })
			}
			
			val it = validFiles.iterator()
			// Deleting 30 MB worth of files with the oldest at 4 MB and 3 MB removes both and
			// stops at 23 MB. A file that fails to delete is skipped, but its size still counts
			// toward the total.
			while (it.hasNext() && totalSize > maxSizeBytes) {
				val file = it.next()
				val size = file.length()
				if (file.delete()) {
					totalSize -= size
					it.remove()
				}
			}
		}
	}

	
	private fun hashKey(key: String): String {
		// The file name is the lowercase hex SHA-256 digest of the key.
		val digest = MessageDigest.getInstance("SHA-256").digest(key.toByteArray(Charsets.UTF_8))
		return digest.joinToString("") { "%02x".format(it) }
	}
	
	suspend fun load(key: String): File? = withContext(Dispatchers.IO) {
		val file = File(directory, hashKey(key))
		if (!file.exists()) return@withContext null
		
		val age = System.currentTimeMillis() - file.lastModified()
		// An expired entry is deleted on read, so a stale file is never returned even if no trim
		// has run yet.
		if (age > maxAgeMillis) {
			file.delete()
			return@withContext null
		}
		
		// Update last access
		return@withContext try {
			file.setLastModified(System.currentTimeMillis())
			file
		} catch (e: Exception) {
			null
		}
	}
	
	suspend fun save(key: String, bytes: ByteArray) = withContext(Dispatchers.IO) {
		try {
			// The folder is recreated here in case the system cleared the cache directory after
			// init.
			if (!directory.exists()) directory.mkdirs()
			val file = File(directory, hashKey(key))
			file.writeBytes(bytes)
			file.setLastModified(System.currentTimeMillis())
			// Trimming after the write counts the new file, which has the newest timestamp and so
			// is evicted last.
			trimCache()
		} catch (e: Exception) {
			e.printStackTrace()
		}
	}
	
	suspend fun remove(key: String): Boolean = withContext(Dispatchers.IO) {
		val file = File(directory, hashKey(key))
		// Returns false both when no file exists and when the delete fails.
		return@withContext if (file.exists()) file.delete() else false
	}
}
