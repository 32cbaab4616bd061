/*
 * Turns a count kept under COMMUNITY_CONTENT_LEVEL in the CHILD_FRIENDLY pixel store into a
 * restriction level, then maps each level to a maximum and minimum item count that shrink as the
 * level rises. getContentLevel reads the count. setChildFriendly and refreshSharedLinks write to
 * the same key. refreshSharedLinks writes only after it fetches an approved shared-link document
 * from Firestore. migrateChildFriendlyPref moves the key out of the default shared preferences,
 * and getContentLevel does not see a count kept there until the migration has run.
 */
package alpha.draw.store

import alpha.sticker.firestore.FirestoreSharedLink
import android.content.Context
import android.util.Log
import app.ads.PixelStore2.PixelStoreType
import app.ads.PixelStore2.SharedPrefsPixelStore
import com.google.firebase.firestore.FirebaseFirestore

object ChildFriendlyPrefs {

    const val LEVEL_UNRESTRICTED = 0
    const val LEVEL_FIRST_REPORT = 1
    const val LEVEL_SECOND_REPORT = 2
    const val LEVEL_THIRD_REPORT = 3
    const val LEVEL_ALLOW_NOTHING = 4

    const val COMMUNITY_CONTENT_LEVEL = "pixel-community-content-level"

    @JvmStatic
    fun getContentLevel(context: Context): Int {
        val pixelStore = SharedPrefsPixelStore.provide(context, PixelStoreType.CHILD_FRIENDLY)
        val reportCount: Int = pixelStore.getPixelCount(COMMUNITY_CONTENT_LEVEL)

        // Thresholds are checked from the highest down, so counts map to levels in pairs: 0–1
        // unrestricted, 2–3 first, 4–5 second, 6–7 third, and 8 or more allows nothing. For
        // example, a count of 5 fails the checks for 8 and 6 and returns LEVEL_SECOND_REPORT.
        if (reportCount >= 8) {
            return LEVEL_ALLOW_NOTHING
        }

        if (reportCount >= 6) {
            return LEVEL_THIRD_REPORT
        }

        if (reportCount >= 4) {
            return LEVEL_SECOND_REPORT
        }

        if (reportCount >= 2) {
            return LEVEL_FIRST_REPORT
        }

        return LEVEL_UNRESTRICTED
    }

    /**
     * Child-friendly caps are half or less of the other caps. A count of 5 gives
     * LEVEL_SECOND_REPORT, so the cap is 10 items for child-friendly and 20 otherwise.
     */
    @JvmStatic
    fun getMaxItemsForLevel(contentLevel: Int, childFriendly: Boolean): Int {
        when (contentLevel) {
            LEVEL_FIRST_REPORT -> {
                return if (childFriendly) {
                    15
                } else {
                    30
                }
            }
            LEVEL_SECOND_REPORT -> {
                return if (childFriendly) {
                    10
                } else {
                    20
                }
            }
            LEVEL_THIRD_REPORT -> {
                return if (childFriendly) {
                    3
                } else {
                    8
                }
            }
            LEVEL_ALLOW_NOTHING -> {
                return 0
            }
            LEVEL_UNRESTRICTED -> {
                return if (childFriendly) {
                    20
                } else {
                    40
                }
            }
            else -> {
                // Any level outside the five constants, including a negative one, gets the
                // unrestricted limits.
                return if (childFriendly) {
                    20
                } else {
                    40
                }
            }
        }
    }

    /**
     * Each floor sits below the matching maximum, so LEVEL_SECOND_REPORT gives a child-friendly
     * range of 4 to 10. Both bounds are 0 at LEVEL_ALLOW_NOTHING.
     */
    @JvmStatic
    fun getMinItemsForLevel(contentLevel: Int, childFriendly: Boolean): Int {
        when (contentLevel) {
            LEVEL_FIRST_REPORT -> {
                return if (childFriendly) {
                    8
                } else {
                    20
                }
            }
            LEVEL_SECOND_REPORT -> {
                return if (childFriendly) {
                    4
                } else {
                    10
                }
            }
            LEVEL_THIRD_REPORT -> {
                return if (childFriendly) {
                    2
                } else {
                    5
                }
            }
            LEVEL_ALLOW_NOTHING -> {
                return 0
            }
            LEVEL_UNRESTRICTED -> {
                return if (childFriendly) {
                    12
                } else {
                    30
                }
            }
            else -> {
                return if (childFriendly) {
                    12
                } else {
                    30
                }
            }
        }
    }

    /**
     * Each fetch is asynchronous, so this returns before any link is applied. Failed fetches have
     * no listener, and documents that do not map to FirestoreSharedLink are skipped.
     */
    @JvmStatic
    fun refreshSharedLinks(context: Context) {
        val repository: AppExecutors = AppExecutors.getInstance()
        val sharedLinks = repository.getPackMetadataList(context)
        for (stickerPackShareLink in sharedLinks) {
            Log.d("NotChildFriendly", String.format("shared-link: %s", stickerPackShareLink.firestoreSharedLinkReference))
            FirebaseFirestore.getInstance()
                .document(stickerPackShareLink.firestoreSharedLinkReference)
                .get()
                .addOnSuccessListener { doc ->
                    val link = doc.toObject(FirestoreSharedLink::class.java) ?: return@addOnSuccessListener
                    applySharedLink(
                        context,
                        link
                            .withId(doc.id)
                            .withDocumentReference(doc.reference)
                            as FirestoreSharedLink
                    )
                }
        }
    }

    /**
     * Only approved links are recorded, and the value recorded is the negation of
     * approvedChildFriendly. An approved link not marked child-friendly therefore records true.
     */
    private fun applySharedLink(context: Context, sharedLink: FirestoreSharedLink) {
        if (sharedLink.hasApproved) {
            val pixelStore = SharedPrefsPixelStore.provide(context, PixelStoreType.CHILD_FRIENDLY)
            val childFriendly: Boolean = sharedLink.approvedChildFriendly
            val wasChildFriendly: Boolean = !childFriendly
            pixelStore.record(COMMUNITY_CONTENT_LEVEL, wasChildFriendly)
        }
    }

    @JvmStatic
    fun setChildFriendly(context: Context, childFriendly: Boolean) {
        SharedPrefsPixelStore.provide(context, PixelStoreType.CHILD_FRIENDLY)
            .record(COMMUNITY_CONTENT_LEVEL, childFriendly)
    }

    /**
     * Returns true when the child-friendly store already holds the key, or when the key was just
     * moved there. Returns false when neither store has it.
     */
    @JvmStatic
    fun migrateChildFriendlyPref(context: Context): Boolean {
        val childFriendlyPixelStore = SharedPrefsPixelStore.provide(context, PixelStoreType.CHILD_FRIENDLY)
        val migrated: Boolean

        if (childFriendlyPixelStore.has(COMMUNITY_CONTENT_LEVEL)) {
            migrated = true
        } else {
            migrated = if (SharedPrefsPixelStore.provide(context, PixelStoreType.DEFAULT_SHARED_PREFERENCES).has(
                    COMMUNITY_CONTENT_LEVEL
                )
            ) {
                // The value is copied before it is removed from the default store. Swapping these
                // two calls would lose it.
                SharedPrefsPixelStore.provide(context, PixelStoreType.CHILD_FRIENDLY).migrateFrom(
                    SharedPrefsPixelStore.provide(context, PixelStoreType.DEFAULT_SHARED_PREFERENCES),
                    COMMUNITY_CONTENT_LEVEL
                )
                SharedPrefsPixelStore.provide(context, PixelStoreType.DEFAULT_SHARED_PREFERENCES)
                    .removePixel(COMMUNITY_CONTENT_LEVEL)
                true
            } else {
                false
            }
        }

        return migrated;
    }
}
