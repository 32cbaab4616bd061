/*
 * Posts one recommendation notification from a background WorkManager job. The notification shows
 * a community sticker pack, a single community sticker or a Giphy GIF, of the kind returned by
 * ForYouFeedbackTracker.chooseFeedbackType. doWork first checks the attempt budget and recent app
 * use, and postpones through ForYouPeriodicWorker when the user is active. Otherwise it fetches
 * the content inside runBlocking and downloads the images into Icons. It then builds
 * PendingIntents into MainActivity and NotificationDismissReceiver, lays the notification out with
 * custom RemoteViews or MessagingStyle, posts it and records the time. State is shared with the
 * rest of the app through the "alpha.sticker.maker" preferences file: "last_app_access",
 * "child-friendly" and "foryou-worker-last-run-ms".
 */
package alpha.sticker.maker.workers

import alpha.sticker.firestore.FirestoreSharedLink
import alpha.sticker.firestore.FirestoreSharedSticker
import alpha.sticker.firestore.FirestoreSharedStickerPack
import alpha.sticker.firestore.FirestoreSticker
import alpha.sticker.maker.ForYouFeedbackTracker
import alpha.sticker.maker.ForYouTools
import alpha.sticker.maker.MainActivity
import alpha.sticker.maker.NotificationDismissReceiver
import alpha.sticker.maker.R
import alpha.sticker.maker.SettingsActivity
import alpha.sticker.maker.giphy.GiphyKeyFetcher
import alpha.sticker.maker.giphy.GiphyKeyFetcher.GifItem
import alpha.sticker.maker.giphy.GiphyKeyFetcher.Rating
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationChannelGroup
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.drawable.Icon
import android.net.Uri
import android.os.Build
import android.util.Log
import android.view.View
import android.widget.RemoteViews
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.app.Person
import androidx.core.graphics.drawable.IconCompat
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.ProcessLifecycleOwner
import androidx.work.ExistingWorkPolicy
import androidx.work.Worker
import androidx.work.WorkerParameters
import com.facebook.animated.webp.WebPImage
import com.facebook.imagepipeline.common.ImageDecodeOptions
import com.google.firebase.firestore.DocumentSnapshot
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.tasks.await
import kotlinx.coroutines.withContext
import java.net.URL
import kotlin.random.Random
import kotlin.time.Clock
import kotlin.time.Duration.Companion.minutes
import kotlin.time.ExperimentalTime
import kotlin.time.Instant
import alpha.draw.store.ChildFriendlyPrefs
import alpha.draw.store.WebPUtils

/**
 * A synchronous Worker, so doWork runs on a background thread and may block on network and
 * Firestore calls through runBlocking. Its Result decides whether WorkManager retries: retry
 * increments runAttemptCount, which feeds the attempt budget in doWork.
 */
class ForYouWorker(
    val context: Context,
    workerParams: WorkerParameters
) : Worker(context, workerParams) {

    /**
     * Used both to register the channels in init and to post the finished notification in doWork.
     */
    private val notificationManager = NotificationManagerCompat.from(context)

    /**
     * Registers the "foryou-group-id" group and its two channels each time a worker is
     * constructed. Registering an existing channel ID again updates its name and description but
     * keeps the user's importance choice. Channels only exist from API 26, so older devices skip
     * this and rely on setPriority later. The channel IDs here must match the channelId strings
     * chosen in doWork, or the notification is posted to a channel that does not exist.
     */
    init {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

            val name =
                context.getString(R.string.for_you)

            // The user-visible name of the group.

            notificationManager.createNotificationChannelGroup(
                NotificationChannelGroup(
                    "foryou-group-id",
                    name
                )
            )

            // Builds the notification channel
            NotificationChannel(
                "foryou-community-ch-id",
                context.getString(R.string.community),
                NotificationManager.IMPORTANCE_DEFAULT
            ).apply {
                // The community channel carries pack and sticker notifications, kinds 0 to 3.
                description = context.getString(R.string.for_you_community_channel_description)
                group = "foryou-group-id"
                notificationManager.createNotificationChannel(this)
            }

            // Builds the notification channel
            NotificationChannel(
                "foryou-giphy-ch-id",
                context.getString(R.string.giphy),
                NotificationManager.IMPORTANCE_DEFAULT
            ).apply {
                // The Giphy channel carries only SUGGESTED_GIPHY and TRENDING_GIPHY notifications.
                description = context.getString(R.string.for_you_giphy_channel_description)
                group = "foryou-group-id"
                notificationManager.createNotificationChannel(this)
            }
        }
    }


    /**
     * Every early exit returns either failure, which ends this request, or retry, which lets
     * WorkManager run it again with a higher runAttemptCount. Any exception not caught by a branch
     * ends up in the outer catch and becomes a retry.
     */
    @OptIn(ExperimentalTime::class)
    override fun doWork(): Result {

        Log.d("ForYouWorker", "start ForYouWorker ")

        // Upper bound on combined attempts; the check below allows values up to and including 10.
        val maxAttempts = 10

        // Adds WorkManager's own retry count for this request to the count carried in through
        // input data by postponed re-enqueues. Example: a request enqueued with key_attempt_count
        // 3 that has been retried twice gives 3 + 2 = 5.
        var nbAttempts =
            runAttemptCount + inputData.getInt(
                "key_attempt_count",
                0
            )
        // Stops the chain for good. Example: with no carried count, the run whose runAttemptCount
        // is 11 returns failure here, so eleven retries are allowed.
        if (nbAttempts > maxAttempts) {


            Log.d("ForYouWorker", "ForYouWorker failure: $nbAttempts Attempts")

            return Result.failure()
        }

        // Same preferences file as the rest of the app, so last_app_access written elsewhere is
        // visible here.
        val sharedPreferences = context.getSharedPreferences(
            "alpha.sticker.maker",
            Context.MODE_PRIVATE
        )

        try {

            // STARTED or later means at least one activity of the process is visible, so a
            // notification now would interrupt active use.
            val appInForegroundNow =
                ProcessLifecycleOwner.get().lifecycle.currentState.isAtLeast(Lifecycle.State.STARTED)

            val now = Clock.System.now()
            // When the key was never written, the default is the current time, so an unknown last
            // access counts as just now and the run is postponed.
            val lastAccessMs = sharedPreferences.getLong(
                "last_app_access",
                now.toEpochMilliseconds()
            )


            // Quiet period after the last app access, also used as the delay of the postponed run.
            val forYouSuspensionDuration = 15.minutes


            // Example: last access 10 minutes ago gives lastAccess + 15 min = 5 minutes in the
            // future, which is later than now, so the run is postponed.
            if (appInForegroundNow ||
                Instant.fromEpochMilliseconds(lastAccessMs) + forYouSuspensionDuration > now
            ) {
                Log.d(
                    "ForYouWorker",
                    "interrupted ForYouWorker: app in foreground or accessed recently"
                )
                // A new delayed run is enqueued with the incremented attempt count. This keeps
                // repeated postponements bounded by maxAttempts. It replaces this running request
                // of the same unique name, which KEEP would keep instead of the new one.
                ForYouPeriodicWorker.enqueueDelayed(
                    context,
                    forYouSuspensionDuration.inWholeMinutes,
                    ++nbAttempts,
                    ExistingWorkPolicy.REPLACE
                )

                // Failure only ends this request; the delayed request enqueued above continues the
                // schedule.
                return Result.failure()
            }


            // Get a random resource (notification type)
            val notificationKind = ForYouFeedbackTracker.chooseFeedbackType(context, ForYouTools.getConfidence(context))

            // nextInt excludes its upper bound, so IDs fall in 1 to Int.MAX_VALUE - 1. A random ID
            // keeps this notification from replacing an earlier For You notification still on
            // screen.
            val notificationId = Random.Default.nextInt(1, Integer.MAX_VALUE)
            // The range stops at Int.MAX_VALUE - 2 so that the preview request code, this value +
            // 1, cannot overflow. Example: 2147483645 + 1 = 2147483646.
            val pendingIntentRequestCode = Random.Default.nextInt(0, Integer.MAX_VALUE - 1)

            var notificationTitle = ""
            var notificationSubBody = ""
            var isAnimated = false
            var icon: Icon? = null
            val fiveIcons = ArrayList<Icon?>()

            // From API 27 the icons are built straight from the downloaded encoded bytes; on API
            // 26 and below they are built from a decoded first-frame Bitmap.
            val useMessagingStyle = Build.VERSION.SDK_INT > Build.VERSION_CODES.O
            // From API 31 the sticker and GIF bytes are stored through the notification content
            // provider and shown with MessagingStyle instead of custom views.
            val wantsToUseSharedUri = Build.VERSION.SDK_INT > Build.VERSION_CODES.R

            var uri: Uri? = null

            // Import and preview intents share component and action and differ only in extras.
            // Extras do not take part in PendingIntent matching, so the two are told apart by the
            // distinct request codes given to them later.
            val importIntent = Intent(context, MainActivity::class.java).apply {
                flags = Intent.FLAG_ACTIVITY_NEW_TASK
                action = "alpha.sticker.maker.ACTION_FORYOU_NOTIFICATION"
                putExtra(NotificationCompat.EXTRA_NOTIFICATION_ID, notificationId)
                // The kind travels as an enum extra so MainActivity can report which
                // recommendation type was acted on.
                putExtra("EXTRA_WORKER_TYPE", notificationKind)
                putExtra("EXTRA_ACTION", NotificationAction.IMPORT)
            }

            val previewIntent = Intent(context, MainActivity::class.java).apply {
                flags = Intent.FLAG_ACTIVITY_NEW_TASK
                action = "alpha.sticker.maker.ACTION_FORYOU_NOTIFICATION"
                putExtra(NotificationCompat.EXTRA_NOTIFICATION_ID, notificationId)
                putExtra("EXTRA_WORKER_TYPE", notificationKind)
                putExtra("EXTRA_ACTION", NotificationAction.PREVIEW)
            }

            // Delivered to NotificationDismissReceiver when the user swipes the notification away;
            // it carries the same ID and kind for feedback.
            val dismissIntent =
                Intent(context, NotificationDismissReceiver::class.java).apply {
                    action = "alpha.sticker.maker.ACTION_FORYOU_NOTIFICATION"
                    putExtra(NotificationCompat.EXTRA_NOTIFICATION_ID, notificationId)
                    putExtra(
                        "EXTRA_WORKER_TYPE",
                        notificationKind
                    )
                }

            // Uses the random notification ID as request code, so dismiss intents of different
            // notifications do not overwrite each other's extras under FLAG_UPDATE_CURRENT.
            val dismissPendingIntent = PendingIntent.getBroadcast(
                context,
                notificationId,
                dismissIntent,
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
            )


            // Declared without values; every branch of the when below either assigns all four or
            // returns, which the compiler checks.
            val importPendingIntent: PendingIntent
            val previewPendingIntent: PendingIntent
            val notificationLayout: NotificationLayout
            val channelId: String

            // Stays -1 for community content; the Giphy branch sets it to 1, which adds the Giphy
            // attribution text to the layouts.
            var typeFlag = -1

            // The when covers all six NotificationKind values, so no else branch is needed.
            when (notificationKind) {
                NotificationKind.NEW_PACK, // 0
                NotificationKind.SUGGESTED_PACK // 2
                -> {
                    // Both pack kinds follow the same steps and differ only in the title and in
                    // which ForYouTools query supplies the candidates.
                    val isNewPack = notificationKind == NotificationKind.NEW_PACK

                    // Written inside the coroutine and read after runBlocking returns. runBlocking
                    // waits for its launched child, so the value is set by then unless an
                    // exception escaped.
                    var sharedLinkId: String? = null
                    // An exception thrown inside launch cancels runBlocking and is rethrown here.
                    // Only NoSuchElementException, raised by first() or random() on an empty
                    // result, is turned into a retry at this level; others reach the outer catch.
                    try {
                        runBlocking {
                            launch {
                                val packDt: DocumentSnapshot
                                val pack: FirestoreSharedLink
                                val sharedPackRef: DocumentSnapshot
                                if (isNewPack) {
                                    notificationTitle = context.getString(R.string.new_pack_for_you)
                                    // Sorts by the "rank" field, highest first, and keeps at most
                                    // five. getLong returns null for a missing field, and nulls
                                    // compare lowest, so unranked links end up last.
                                    val pq =
                                        ForYouTools.getSharedLinks(
                                            context,
                                            2,
                                            FirestoreSharedLink.Quality.HIGH.toInt(),
                                            20
                                        )
                                            .sortedByDescending { it.getLong("rank") }
                                            .take(5)
                                    // Shuffling and taking the first picks one of the top five at
                                    // random. An empty list throws NoSuchElementException and
                                    // leads to a retry.
                                    packDt = pq.shuffled().first()
                                    // The !! throws NullPointerException when the snapshot has no
                                    // data; that is not caught here and becomes a retry through
                                    // the outer catch.
                                    pack = packDt.toObject(FirestoreSharedLink::class.java)!!
                                        .withId(packDt.id)
                                        .withDocumentReference(packDt.reference) as FirestoreSharedLink
                                    // get icon
                                    sharedPackRef =
                                        pack.approvedSharedStickerPackRef.get()
                                            .await()
                                    notificationSubBody =
                                        pack.approvedName + " - " + pack.approvedPublisher
                                    sharedLinkId =
                                        pack.firebaseId
                                } else {
                                    notificationTitle = context.getString(R.string.suggested_pack_for_you)
                                    // Suggested packs come from getSuggestedSharedLinks and are
                                    // not ranked or trimmed; random() picks from the full list.
                                    val pq =
                                        ForYouTools.getSuggestedSharedLinks(
                                            context,
                                            FirestoreSharedLink.Quality.HIGH.toInt()
                                        )
                                    packDt = pq.random()
                                    pack = packDt.toObject(FirestoreSharedLink::class.java)!!
                                        .withId(packDt.id)
                                        .withDocumentReference(packDt.reference) as FirestoreSharedLink
                                    // get icon
                                    sharedPackRef =
                                        pack.approvedSharedStickerPackRef.get()
                                            .await()
                                    notificationSubBody =
                                        pack.approvedName + " - " + pack.approvedPublisher
                                    sharedLinkId =
                                        pack.firebaseId
                                }

                                // The pack icon is optional: without a thumbnail URL, icon stays
                                // null and the collapsed view leaves its icon container as the
                                // layout defines it.
                                val thumbnailUrl = sharedPackRef.getString(FirestoreSharedStickerPack.COLUMN_ICON_THUMBNAIL_URL)
                                if (thumbnailUrl != null) {
                                    // On API 27 and up the thumbnail bytes are kept encoded; below
                                    // that the first frame is decoded to a Bitmap. A failed
                                    // download yields a null icon.
                                    icon = if (useMessagingStyle) {
                                        createIconFromBytes(downloadBytes(thumbnailUrl))
                                    } else {
                                        createIconFromBitmap(loadAnimatedSticker(thumbnailUrl))
                                    }
                                }

                                // Downloads every listed thumbnail in sequence and keeps only
                                // those that succeed. The list is not capped here; the expanded
                                // layout uses the first five.
                                for (stickerThumbnailUrl in pack.stickersThumbnailUrls) {
                                    val stickerIcon = if (useMessagingStyle) {
                                        createIconFromBytes(downloadBytes(stickerThumbnailUrl))
                                    } else {
                                        createIconFromBitmap(loadAnimatedSticker(stickerThumbnailUrl))
                                    }
                                    if (stickerIcon != null) {
                                        fiveIcons.add(stickerIcon)
                                    }
                                }
                            }
                        }
                    } catch (e: NoSuchElementException) {
                        return Result.retry()
                    }

                    // A pack notification needs at least one sticker preview, so zero successful
                    // downloads means retry.
                    if (fiveIcons.isEmpty()) {
                        return Result.retry()
                    }

                    importIntent.putExtra("EXTRA_ID", sharedLinkId)
                    previewIntent.putExtra("EXTRA_ID", sharedLinkId)

                    // Request codes differ by one between import and preview, so the two
                    // PendingIntents stay distinct and neither overwrites the other's extras.
                    importPendingIntent = PendingIntent.getActivity(
                        context,
                        pendingIntentRequestCode,
                        importIntent,
                        PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
                    )

                    previewPendingIntent = PendingIntent.getActivity(
                        context,
                        pendingIntentRequestCode + 1,
                        previewIntent,
                        PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
                    )

                    notificationLayout =
                        NotificationLayout.PACK
                    channelId =
                        "foryou-community-ch-id"

                }
                NotificationKind.NEW_STICKER, // 1
                NotificationKind.SUGGESTED_STICKER // 3
                -> {

                    // These vars carry results out of the coroutine, because values assigned
                    // inside launch cannot be vals read from outside.
                    var sharedLinkId: String? = null
                    var sharedStickerId: String? = null
                    var stickerId: String? = null
                    var stickerUrl: String? = null
                    var imageBytesStore: ByteArray? = null
                    var mIconStore: Icon? = null

                    try {
                        runBlocking {
                            launch {
                                val isNewSticker = notificationKind == NotificationKind.NEW_STICKER

                                val stickerEntry: DocumentSnapshot
                                val sticker: FirestoreSharedSticker

                                if (isNewSticker) {
                                    notificationTitle =
                                        context.getString(R.string.new_sticker_for_you)
                                    // Keeps at most the first five results, in the order
                                    // getTopSharedStickers returned them, and picks one at random.
                                    val pq =
                                        ForYouTools.getTopSharedStickers(
                                            context,
                                            2,
                                            15
                                        )
                                            .take(5)
                                    // random() on an empty list throws NoSuchElementException,
                                    // which leads to a retry.
                                    stickerEntry = pq.random()
                                    sticker =
                                        stickerEntry.toObject(FirestoreSharedSticker::class.java)!!
                                            .withId(stickerEntry.id)
                                            .withDocumentReference(stickerEntry.reference) as FirestoreSharedSticker
                                } else {
                                    notificationTitle =
                                        context.getString(R.string.suggested_sticker_for_you)

                                    val pq = ForYouTools.getSuggestedStickers(context, 10)
                                    stickerEntry = pq.random()
                                    sticker =
                                        stickerEntry.toObject(FirestoreSharedSticker::class.java)!!
                                            .withId(stickerEntry.id)
                                            .withDocumentReference(stickerEntry.reference) as FirestoreSharedSticker
                                }

                                // A second Firestore read follows the shared sticker's reference
                                // to the sticker document, which supplies the ID and the animation
                                // flags.
                                val stickerDocument = sticker.stickerRef.get().await()
                                val firestoreSticker =
                                    stickerDocument.toObject(FirestoreSticker::class.java)!!
                                        .withId(stickerDocument.id)
                                        .withDocumentReference(stickerDocument.reference) as FirestoreSticker

                                notificationSubBody = sticker.publisher.toString()

                                val url = sticker.fileUrl

                                // Without a file URL no icon is made, and the null check after
                                // runBlocking turns that into a retry.
                                if (url != null) {
                                    val imageBytes: ByteArray?
                                    val mIcon: Icon?

                                    when {
                                        // Order matters: useMessagingStyle is tested first, so on
                                        // API 27 and up the raw bytes serve both as icon data and
                                        // as the content stored for the provider.
                                        useMessagingStyle -> {
                                            imageBytes = downloadBytes(url)
                                            mIcon = createIconFromBytes(imageBytes)
                                        }
                                        wantsToUseSharedUri -> {
                                            imageBytes = downloadBytes(url)
                                            mIcon = createIconFromBitmap(loadAnimatedSticker(url))
                                        }
                                        else -> {
                                            // Nothing is kept for the content provider in this
                                            // case; only the decoded first-frame Bitmap is used.
                                            imageBytes = null
                                            mIcon = createIconFromBitmap(loadAnimatedSticker(url))
                                        }
                                    }

                                    mIconStore = mIcon
                                    imageBytesStore = imageBytes
                                }

                                stickerId = firestoreSticker.firebaseId
                                sharedLinkId = sticker.sharedLinkId
                                sharedStickerId = sticker.firebaseId
                                stickerUrl = sticker.imageFileName
                                // Animated here means animated and not flagged as fake animated;
                                // it only controls the play overlay in the expanded custom view.
                                isAnimated = firestoreSticker.isAnimated && firestoreSticker.isFakeAnimated.not()
                            }
                        }
                    } catch (e: NoSuchElementException) {
                        return Result.retry()
                    }

                    icon = mIconStore

                    // Covers both a missing file URL and a failed download or decode.
                    if (icon == null) {
                        return Result.retry()
                    }

                    if (Build.VERSION.SDK_INT > Build.VERSION_CODES.R) {
                        uri = (Uri.Builder()).scheme("content")
                            .authority("alpha.sticker.maker.notificationprovider")
                            .appendPath("webp").appendPath(stickerId).build()
                        context.contentResolver.insert(uri, ContentValues().apply {
                            put("data", imageBytesStore)
                        })
                    }

                    // Both intents get the same three extras; the shared link ID lets MainActivity
                    // locate the pack the sticker belongs to.
                    importIntent.putExtra("EXTRA_ID", sharedLinkId)
                    importIntent.putExtra("EXTRA_SHARED_STICKER_ID", sharedStickerId)
                    importIntent.putExtra("EXTRA_FILE_NAME", stickerUrl)

                    previewIntent.putExtra("EXTRA_ID", sharedLinkId)
                    previewIntent.putExtra("EXTRA_SHARED_STICKER_ID", sharedStickerId)
                    previewIntent.putExtra("EXTRA_FILE_NAME", stickerUrl)

                    importPendingIntent = PendingIntent.getActivity(
                        context,
                        pendingIntentRequestCode,
                        importIntent,
                        PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
                    )
                    previewPendingIntent = PendingIntent.getActivity(
                        context,
                        pendingIntentRequestCode + 1,
                        previewIntent,
                        PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
                    )

                    notificationLayout = NotificationLayout.STICKER
                    channelId = "foryou-community-ch-id"

                }
                NotificationKind.SUGGESTED_GIPHY, // 4
                NotificationKind.TRENDING_GIPHY // 5
                -> {

                    // SUGGESTED_GIPHY tries the user's search history first; TRENDING_GIPHY goes
                    // straight to trending GIFs.
                    val isSuggestedGiphy = notificationKind == NotificationKind.SUGGESTED_GIPHY
                    // The child-friendly switch is read from the same preferences file, with
                    // SettingsActivity.isChildFriendlyByDefault as the default.
                    val isChildFriendly =
                        (context.getSharedPreferences(
                            "alpha.sticker.maker",
                            Context.MODE_PRIVATE
                        )).getBoolean(
                            "child-friendly",
                            SettingsActivity.isChildFriendlyByDefault
                        )

                    var gifId: String? = null
                    var imageBytes: ByteArray? = null

                    // Both Giphy kinds use the same title text, and every Giphy item counts as
                    // animated.
                    notificationTitle = context.getString(R.string.suggested_sticker_for_you)
                    typeFlag = 1
                    isAnimated = true
                    try {
                        runBlocking {
                            launch {

                                val resultEntries: List<GifItem>

                                // Child-friendly mode forces the g rating. Otherwise the content
                                // level maps 0 to g, 1 to pg, 2 to pg13, 3 and 4 to r, and any
                                // other value to unrated. Example: level 2 searches with pg13.
                                val rating = when {
                                    isChildFriendly -> {
                                        Rating.g
                                    }
                                    else -> {
                                        when (ChildFriendlyPrefs.getContentLevel(context)) {
                                            0 -> Rating.g
                                            1 -> Rating.pg
                                            2 -> Rating.pg13
                                            3 -> Rating.r
                                            4 -> Rating.r
                                            else -> Rating.unrated
                                        }

                                    }
                                }

                                if (isSuggestedGiphy) {
                                    // The arguments 1 and 10 go to
                                    // getSearchHistoryKeywordsByTimestamp unchanged; one keyword
                                    // is then picked at random from what it returns.
                                    val queries =
                                        ForYouTools.getSearchHistoryKeywordsByTimestamp(
                                            context,
                                            1,
                                            10
                                        )

                                    resultEntries = if (queries.isNotEmpty()) {
                                        GiphyKeyFetcher.searchGifs(
                                            context,
                                            queries.random(),
                                            rating
                                        )
                                    } else {
                                        emptyList()
                                    }
                                } else {
                                    resultEntries = emptyList()
                                }

                                // Any empty list, whether from no history, no search hits or the
                                // trending kind, falls back to trending GIFs. If trending is empty
                                // too, random() throws NoSuchElementException and the worker
                                // retries.
                                val giphyResultEntry =
                                    resultEntries.ifEmpty {
                                        GiphyKeyFetcher.trendingGifs(
                                            context,
                                            rating
                                        )
                                    }
                                        .random()

                                gifId = giphyResultEntry.id

                                notificationSubBody = giphyResultEntry.title

                                imageBytes = downloadBytes(giphyResultEntry.url)
                                // Giphy icons are always built from the raw downloaded bytes,
                                // whatever the API level; a failed download gives a null icon and
                                // a retry below.
                                icon = createIconFromBytes(imageBytes)

                            }
                        }
                    } catch (e: NoSuchElementException) {
                        return Result.retry()
                    }

                    if (icon == null) {
                        return Result.retry()
                    }

                    // Same provider as the sticker case, under the "gif" path segment and keyed by
                    // the Giphy ID.
                    if (Build.VERSION.SDK_INT > Build.VERSION_CODES.R) {
                        uri = (Uri.Builder()).scheme("content")
                            .authority("alpha.sticker.maker.notificationprovider")
                            .appendPath("gif").appendPath(gifId).build()
                        context.contentResolver.insert(uri, ContentValues().apply {
                            put("data", imageBytes)
                        })
                    }

                    importIntent.putExtra("EXTRA_ID", gifId)
                    // On API 30 and below uri is still null here, so the intents carry no data
                    // URI.
                    importIntent.data = uri
                    previewIntent.putExtra("EXTRA_ID", gifId)
                    previewIntent.data = uri

                    importPendingIntent = PendingIntent.getActivity(
                        context,
                        pendingIntentRequestCode,
                        importIntent,
                        PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
                    )
                    previewPendingIntent = PendingIntent.getActivity(
                        context,
                        pendingIntentRequestCode + 1,
                        previewIntent,
                        PendingIntent.FLAG_IMMUTABLE
                    )

                    notificationLayout = NotificationLayout.STICKER
                    channelId = "foryou-giphy-ch-id"
                }
            }


            // The channel chosen by the branch decides where the notification appears on API 26
            // and up; title and text are also set for surfaces that ignore custom views.
            val builder = NotificationCompat.Builder(
                context,
                channelId
            ).apply {

                setSmallIcon(R.mipmap.ic_launcher)
                setContentTitle(notificationTitle)
                setContentText(notificationSubBody)

                when (notificationLayout) {
                    // Packs always use custom views: a small layout with the pack icon and a large
                    // layout with up to five sticker previews.
                    NotificationLayout.PACK ->
                    {
                        setShowWhen(false)

                        setStyle(NotificationCompat.DecoratedCustomViewStyle())

                        // Collapsed view: title, body and, when available, the pack icon with its
                        // container made visible.
                        val collapsedView = RemoteViews(
                            context.packageName,
                            R.layout.notification_sticker_small
                        ).apply {
                            setTextViewText(R.id.notification_title, notificationTitle)
                            setTextViewText(R.id.notification_body, notificationSubBody)
                            if (icon != null) {
                                setImageViewIcon(R.id.notification_large_icon, icon)
                                setViewVisibility(
                                    R.id.notification_large_icon_container,
                                    View.VISIBLE
                                )
                            }

                        }

                        setCustomContentView(collapsedView)

                        val expandedView = RemoteViews(
                            context.packageName,
                            R.layout.notification_pack_large
                        ).apply {
                            setTextViewText(R.id.notification_title, notificationTitle)
                            setTextViewText(R.id.notification_body, notificationSubBody)

                            val stickerImageIds = arrayOf(
                                R.id.sticker_image_1,
                                R.id.sticker_image_2,
                                R.id.sticker_image_3,
                                R.id.sticker_image_4,
                                R.id.sticker_image_5,
                            )

                            // Fills the slots in list order and stops after five. Example: seven
                            // successful thumbnails fill slots 1 to 5, and the last two are not
                            // shown.
                            for ((i, bitmap) in fiveIcons.withIndex()) {
                                if (i >= stickerImageIds.size) {
                                    break
                                }
                                setImageViewIcon(stickerImageIds[i], bitmap)
                                this.setViewVisibility(stickerImageIds[i], View.VISIBLE)
                            }
                        }

                        setCustomBigContentView(expandedView)
                    }
                    NotificationLayout.STICKER -> {
                        // On API 31 and up a single sticker or GIF is shown as a MessagingStyle
                        // conversation whose message carries the image by content URI.
                        if (wantsToUseSharedUri) {


                            setShowWhen(true)

                            // The sender's name holds both the title and the subtitle on separate
                            // lines, and the app launcher icon serves as the avatar.
                            val sender =
                                Person.Builder().setName(
                                    "$notificationTitle\n" +
                                            "$notificationSubBody\n"
                                )
                                    .setIcon(
                                        IconCompat
                                            .createFromIcon(
                                                context,
                                                Icon
                                                    .createWithResource(
                                                        context,
                                                        R.mipmap.ic_launcher
                                                    )
                                            )
                                    )
                                    .setImportant(true)
                                    .build()

                            val messagingStyle =
                                NotificationCompat.MessagingStyle(sender)
                                    .setGroupConversation(true)

                            // Empty text, timestamp 0 and no person; the message only carries the
                            // image data set below.
                            val message = NotificationCompat.MessagingStyle.Message(
                                "",
                                0,
                                null as Person?
                            )

                            if (uri != null) {
                                // The MIME type is taken from the notification provider for this
                                // URI, so the provider must already hold the inserted entry at
                                // this point.
                                message.setData(
                                    context.contentResolver.getType(uri),
                                    uri
                                )
                            }

                            messagingStyle.addMessage(message)

                            // For Giphy content a second message adds the powered-by-Giphy
                            // attribution.
                            if (typeFlag != -1) {
                                messagingStyle.addMessage(
                                    NotificationCompat.MessagingStyle.Message(
                                        context.getString(R.string.powered_by_giphy),
                                        0,
                                        null as Person?
                                    )
                                )
                            }

                            setStyle(messagingStyle)

                        } else {
                            // Below API 31 single items use custom views like packs do, but with
                            // the single-sticker large layout.
                            setShowWhen(false)
                            setStyle(NotificationCompat.DecoratedCustomViewStyle())

                            val collapsedView = RemoteViews(
                                context.packageName,
                                R.layout.notification_sticker_small
                            ).apply {
                                setTextViewText(R.id.notification_title, notificationTitle)
                                setTextViewText(R.id.notification_body, notificationSubBody)
                                if (icon != null) {
                                    setImageViewIcon(R.id.notification_large_icon, icon)
                                    setViewVisibility(
                                        R.id.notification_large_icon_container,
                                        View.VISIBLE
                                    )
                                }

                            }

                            setCustomContentView(collapsedView)

                            val expandedView = RemoteViews(
                                context.packageName,
                                R.layout.notification_sticker_large
                            ).apply {
                                setTextViewText(R.id.notification_title, notificationTitle)
                                setTextViewText(R.id.notification_body, notificationSubBody)
                                // Attribution line shown only for Giphy content.
                                if (typeFlag != -1) {
                                    setTextViewText(
                                        R.id.notification_sub_body,
                                        context.getString(R.string.powered_by_giphy)
                                    )
                                    setViewVisibility(
                                        R.id.notification_sub_body,
                                        View.VISIBLE
                                    )
                                }
                                if (icon != null) {
                                    setImageViewIcon(R.id.sticker_image_1, icon)
                                }
                                // The play overlay marks animated content, since the icon shows
                                // only a still image or first frame.
                                if (isAnimated) {
                                    setViewVisibility(
                                        R.id.playContainer,
                                        View.VISIBLE
                                    )
                                }
                            }

                            setCustomBigContentView(expandedView)
                        }
                    }
                }

                // Priority matters only below API 26; from 26 on, the channel importance applies
                // instead.
                setPriority(NotificationCompat.PRIORITY_DEFAULT)
                setCategory(NotificationCompat.CATEGORY_RECOMMENDATION)
                // Auto-cancel removes the notification when its body is tapped, which opens the
                // import intent.
                setAutoCancel(true)

                setContentIntent(importPendingIntent)
                setDeleteIntent(dismissPendingIntent)

                // The action button, labeled with the add_to_whatsapp string, fires the preview
                // intent rather than the import one.
                addAction(R.drawable.ic_whatsapp_icon_tab_outline, context.getString(R.string.add_to_whatsapp), previewPendingIntent)
            }

            val notification: Notification = builder.build()
            // Posting under the random ID shows this notification alongside earlier ones instead
            // of replacing them.
            notificationManager.notify(notificationId, notification)

            // Notification has been shown, update status
            sharedPreferences.edit().apply {
                // Stores the time of this successful post; it is written only after notify.
                putLong(
                    "foryou-worker-last-run-ms",
                    Clock.System.now().toEpochMilliseconds()
                )
                apply()
            }

            Log.d("ForYouWorker", "end ForYouWorker")

            return Result.success()

        } catch (e: Exception) {

            e.printStackTrace()

            // Any other failure, including null-data NullPointerExceptions, Firestore errors and
            // decode errors, asks WorkManager to retry; the attempt budget at the top ends
            // repeated retries.
            return Result.retry()
        }

    }

    /**
     * Downloads the image and decodes it with forceStaticImage, then passes it to
     * WebPUtils.renderFirstFrame at the image's own width and height. Returns null when the
     * download fails, while a decode error is thrown to the caller.
     */
    suspend fun loadAnimatedSticker(url: String): Bitmap? {
        return (
             downloadBytes(url)?.let { byteArray ->
                WebPImage
                    .createFromByteArray(
                        byteArray,
                        ImageDecodeOptions.newBuilder().setForceStaticImage(true).build()
                    )
                    .let { WebPUtils.renderFirstFrame(it, it.width, it.height) }
            }
        )
    }

    /**
     * Runs the blocking connection on the IO dispatcher and reads the whole body into memory. Any
     * exception, such as a malformed URL or a network error, is printed and turned into null, so
     * callers treat a null result as a failed download.
     */
    private suspend fun downloadBytes(url: String): ByteArray? {

        return withContext(Dispatchers.IO) {
            try {
                val inputStream = URL(url).openConnection().let {
                    it.doInput = true
                    it.connect()
                    it.getInputStream()
                }
                inputStream.use {
                    it.readBytes()
                }
            } catch (e: Exception) {
                e.printStackTrace()
                null
            }
        }
    }

    /**
     * Null in gives null out, so a failed download or decode flows through as a missing icon.
     */
    private fun createIconFromBitmap(bitmap: Bitmap?) =
        bitmap?.let { Icon.createWithBitmap(bitmap) }

    /**
     * Wraps the encoded bytes without decoding them; decoding is left to whatever displays the
     * Icon. Null in gives null out.
     */
    private fun createIconFromBytes(bytes: ByteArray?) =
        bytes?.let { Icon.createWithData(it, 0, it.size) }

    companion object {
        /**
         * Sent as EXTRA_ACTION to tell MainActivity whether the body tap (IMPORT) or the action
         * button (PREVIEW) opened it.
         */
        enum class NotificationAction {
            IMPORT,
            PREVIEW
        }

        /**
         * Ordinals 0 to 5 match the numbers noted beside the cases in doWork. The value returned
         * by ForYouFeedbackTracker.chooseFeedbackType selects the branch and is passed to
         * MainActivity and NotificationDismissReceiver as EXTRA_WORKER_TYPE.
         */
        enum class NotificationKind {
            NEW_PACK,
            NEW_STICKER,
            SUGGESTED_PACK,
            SUGGESTED_STICKER,
            SUGGESTED_GIPHY,
            TRENDING_GIPHY
        }

        /**
         * Only the shape of the notification: PACK for the five-preview layout, STICKER for a
         * single image shown as custom view or messaging style.
         */
        private enum class NotificationLayout {
            PACK,
            STICKER
        }

    }
}
