package alpha.sticker.pixel

import alpha.sticker.maker.StickerTools2
import android.media.MediaDrm
import java.security.MessageDigest
import java.util.UUID

/**
 * Device identifier derived from the Widevine MediaDrm "deviceUniqueId" property, hashed with SHA-256.
 * Returns null when the property is unavailable.
 */
object DeviceIdProvider {

    @JvmStatic
    fun deviceId(): String? {
        // Widevine UUID: 0xEDEF8BA979D64ACEL, 0xA3C827DCD51D21EDL
        val uuid = UUID(-1301668207276963122L, -6645017420763422227L)
        var mediaDrm: MediaDrm? = null
        try {
            mediaDrm = MediaDrm(uuid)
            val raw = mediaDrm.getPropertyByteArray("deviceUniqueId")
            val digest = MessageDigest.getInstance("SHA-256")
            digest.update(raw)
            return StickerTools2.bytesToHex(digest.digest())
        } catch (e: Exception) {
            return null
        } finally {
            // Release runs on success and failure alike, and errors while releasing are ignored.
            try {
                mediaDrm?.release()
            } catch (t: Exception) {
            }

        }
    }
}
