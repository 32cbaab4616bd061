/*
 * Builds lowercase search tags for sticker packs and also loads images into Fresco views, signs in
 * anonymously, records searches and reports inaccessible stickers through a cloud function.
 * Tagging runs from getStickerTags through getFirestoreSharedLink and getFirestorePack to
 * getVisionTagsForPack and parseVisionTags. Tags come from the local sticker store, from a pack's
 * approved Firestore shared link and from the vision JSON stored on that link's pack.
 * getStickerTags fills a missing StickerPack.metadata before anything else reads it. It also
 * blocks its caller while the Firestore reads finish.
 */
package alpha.sticker.maker

import alpha.sticker.firestore.FirestoreSharedLink
import alpha.sticker.firestore.FirestoreSharedStickerPack
import alpha.sticker.model.StickerPack

import android.content.Context
import android.graphics.drawable.Animatable
import android.net.Uri
import android.util.Log

import alpha.sticker.pixel.ZeroValueProvider

import com.facebook.drawee.backends.pipeline.Fresco

import com.facebook.drawee.view.SimpleDraweeView
import com.google.android.gms.tasks.Task
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.auth.FirebaseUser
import com.google.firebase.firestore.Blob
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.DocumentSnapshot
import com.google.firebase.firestore.FirebaseFirestoreException
import com.google.firebase.functions.FirebaseFunctions
import com.google.firebase.functions.HttpsCallableResult

import alpha.draw.store.StickerEntities.StickerPackData
import community.SearchEntry

import com.facebook.drawee.controller.ControllerListener
import com.facebook.fresco.animation.drawable.AnimatedDrawable2
import com.facebook.imagepipeline.image.ImageInfo
import com.facebook.imagepipeline.request.ImageRequestBuilder

import java.util.Date
import java.util.HashSet
import java.util.concurrent.atomic.AtomicBoolean

import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.tasks.await

import org.json.JSONObject

import alpha.draw.store.CommunityDao
import alpha.draw.store.AppExecutors

/**
 * Holds no mutable state; genericTerms is its only field and is never modified.
 */
object StickerTools {

    /**
     * Lowercase descriptions that both vision parsers drop as too generic to be tags, so "GIF" or
     * "Stickers" never becomes a tag.
     */
    private val genericTerms = listOf(
            "gif",
            "giphy",
            "tenor",
            "animated gif",
            "animation",
            "sticker",
            "stickers",
            "animated sticker",
            "animated stickers",
            "image",
            "images",
            "decal"
    )


    private suspend fun getFirestorePack(shareLink: FirestoreSharedLink) = try {
        val ref = shareLink.approvedSharedStickerPackRef
        // Only an approved link with a pack reference is fetched. Otherwise the result is null,
        // and it is also null when a FirebaseFirestoreException is caught and logged.
        if (shareLink.hasApproved && ref != null) {
            // Suspends until the referenced pack document has been read.
            val snapshot: DocumentSnapshot = ref.get().await()
            (snapshot.toObject(FirestoreSharedStickerPack::class.java)
                    ?.withId(snapshot.id)
                    ?.withDocumentReference(snapshot.reference) as FirestoreSharedStickerPack?)
                    ?.apply {
                        // The vision columns are copied from the raw snapshot onto the mapped
                        // pack, so visionEntities and visionWeb are filled when getStickerTags
                        // reads them.
                        setVisionEntitiesData(snapshot.getString(FirestoreSharedStickerPack.COLUMN_VISION_ENTITIES_JSON))
                        setVisionWebsData(snapshot.get(FirestoreSharedStickerPack.COLUMN_VISION_WEB_JSON) as List<Blob>?)
                    }
        } else null
    } catch (e: FirebaseFirestoreException) {
        Log.e("ToolsKt", "In getFirestorePack() -> ${e.message}")
        null
    }


    private suspend fun getFirestoreSharedLink(linkId: String) = try {
        // linkId is used as a full document path, not as an id inside a collection; the result is
        // null when the document maps to no FirestoreSharedLink or a FirebaseFirestoreException is
        // caught.
        FirebaseFirestore.getInstance().document(linkId).get().await()
                .let {
                    it.toObject(FirestoreSharedLink::class.java)
                            ?.withId(it.id)
                            ?.withDocumentReference(it.reference) as FirestoreSharedLink?
                }
    } catch (e: FirebaseFirestoreException) {
        Log.e("ToolsKt", "In getFirestoreSharedLink() -> ${e.message}")
        null
    }


    private fun extractResultString(task: Task<*>): String {
        // The callable's data is returned as a String for reportInaccessibleSticker's
        // continuation.
        val result = task.result as HttpsCallableResult?
        return result?.data as String
    }


    /**
     * Sign in anonymously to firebase authentication
     *
     * @param listener returns on completing the request
     */
    fun signInAnonymously(listener: AuthCallback) {
        // An existing signed-in user is handed to the listener at once; only when there is none is
        // an anonymous sign-in started, and its result arrives later through onSignInComplete.
        val auth = FirebaseAuth.getInstance()
        val currentUser = auth.currentUser
        if (currentUser == null) {
            auth.signInAnonymously()
                    .addOnCompleteListener { task -> onSignInComplete(auth, listener, task) }
        } else {
            listener.onSignedIn(currentUser)
        }
    }

    fun setImage(imageView: SimpleDraweeView, uri: Uri, setImageViewListener: ImageLoadListener) {
        // Delegates with the default AtomicBoolean(false), so animations start as soon as they are
        // set.
        setImageWithPause(imageView, uri, setImageViewListener)
    }


    /**
     * Set an image to [SimpleDraweeView]
     */
    fun setImageWithPause(imageView: SimpleDraweeView, uri: Uri, setImageViewListener: ImageLoadListener, isAnimationPaused: AtomicBoolean = AtomicBoolean(false)) {
        // The listener only acts on onFailure and onFinalImageSet; the other callbacks are
        // deliberately empty.
        val controllerBuilder = Fresco.newDraweeControllerBuilder()
                .setUri(uri)
                .setAutoPlayAnimations(true)
                .setControllerListener(object : ControllerListener<ImageInfo> {
                    override fun onSubmit(id: String?, callerContext: Any?) {

                    }

                    override fun onIntermediateImageSet(id: String?, imageInfo: ImageInfo?) {

                    }

                    override fun onFailure(id: String?, throwable: Throwable?) {
                        val message = throwable?.message ?: "Can't load image id: ${id ?: "-"}"
                        Log.e("ToolsKt", message)
                        setImageViewListener.onImageFailed(id, throwable)
                    }

                    override fun onIntermediateImageFailed(id: String?, throwable: Throwable?) {

                    }

                    override fun onRelease(id: String?) {

                    }

                    override fun onFinalImageSet(id: String?, imageInfo: ImageInfo?, animatable: Animatable?) {
                        // The caller's listener is told before the animation is touched.
                        setImageViewListener.onImageLoaded(id, imageInfo, animatable)
                        if (animatable != null) {
                            val anim = animatable as AnimatedDrawable2
                            if (!anim.isInfiniteAnimation) {
                                // Only finite animations get their backend wrapped in
                                // ZeroValueProvider; infinite ones keep their backend.
                                anim.animationBackend = ZeroValueProvider(anim.animationBackend)
                            }
                            // The flag is read when the final image is set: a not-running
                            // animation starts if the flag is false, a running one stops if it is
                            // true, and otherwise the animation is left as it is.
                            if (!isAnimationPaused.get() && !anim.isRunning) anim.start() else if (isAnimationPaused.get() && anim.isRunning) anim.stop()
                        }
                    }
                })
        // Progressive rendering is enabled on the request built for the same uri already given to
        // setUri.
        controllerBuilder.setImageRequest(
                ImageRequestBuilder.newBuilderWithSource(uri)
                        .setProgressiveRenderingEnabled(true)
                        .build()
        )

        imageView.controller = controllerBuilder.build()
    }

    private fun onSignInComplete(auth: FirebaseAuth, listener: AuthCallback, task: Task<*>) {
        if (task.isSuccessful) {
            // Sign in success
            Log.d("ToolsKt", "signInAnonymously:success")
            val user = auth.currentUser
            // A successful task with no current user produces no callback at all.
            if (user != null) {
                listener.onSignedIn(user)
            }

        } else {
            // If sign in fails, pass the error to the listener.
            Log.e("ToolsKt", "signInAnonymously:error")
            // Likewise, a failed task without an exception reaches neither listener method.
            task.exception?.let {
                listener.onError(it)
            }
        }
    }

    private fun saveSearchHistory(context: Context, text: String, type: Int) {
        val dao = CommunityDao(context)
        // endTransaction runs in finally even if addSearchHistory throws, and
        // markTransactionSuccessful is reached only after the entry was added.
        dao.openWritableDatabase()
        try {
            dao.beginTransaction()
            dao.addSearchHistory(SearchEntry(text, type, Date()), true)
            dao.markTransactionSuccessful()
        } finally {
            dao.endTransaction()
        }
    }

    interface ImageLoadListener {
        fun onImageLoaded(id: String?, imageInfo: ImageInfo?, animatable: Animatable?)
        fun onImageFailed(id: String?, throwable: Throwable?)
    }

    abstract class AuthCallback {
        abstract fun onError(e: Exception)
        abstract fun onSignedIn(user: FirebaseUser)
    }

    fun recordSearch(context: Context, text: String, type: Int) {

        // Blank text such as "   " is never stored; other text is saved on the background
        // executor, so this returns before the write happens.
        if (text.isNotBlank()) {
            AppExecutors.BackgroundExecutor.getInstance().execute {
                saveSearchHistory(context, text, type)
            }
        }
    }

    fun getStickerTags(context: Context, stickerPack: StickerPack): Set<String> {
        val tags = HashSet<String>()
        // Missing metadata is looked up by identifier; if nothing is found, a fresh
        // StickerPackData(identifier) is stored, so metadata is non-null from here on.
        if (stickerPack.metadata == null) {
            AppExecutors.getInstance().findSticker(context, stickerPack.identifier)?.let {
                stickerPack.metadata = it
            } ?: also { stickerPack.metadata = StickerPackData(stickerPack.identifier) }
        }

        stickerPack.stickers.forEach {
            // Locally stored tags are gathered per sticker by its image file name.
            tags.addAll(AppExecutors.getInstance().getStickerTags(context, stickerPack.identifier, it.imageFileName))
        }

        // Firestore is only queried for packs whose metadata holds a non-empty shared-link
        // reference.
        if (stickerPack.metadata?.firestoreSharedLinkReference?.isNotEmpty() == true) {
            var shareLink: FirestoreSharedLink? = null
            // runBlocking blocks the calling thread until the launched read completes, so
            // shareLink is set before it is read below.
            runBlocking {
                launch {
                    shareLink = getFirestoreSharedLink(stickerPack.metadata?.firestoreSharedLinkReference!!)
                }
            }

            shareLink?.let { link ->
                tags.addAll(link.customTags)
                var sharedPack: FirestoreSharedStickerPack? = null
                // A second blocking read fetches the link's pack, which stays null unless the link
                // is approved and has a pack reference.
                runBlocking {
                    launch {
                        sharedPack = getFirestorePack(link)
                    }
                }
                sharedPack?.let {
                    tags.addAll(getVisionTagsForPack(stickerPack, it.visionWeb, it.visionEntities))
                }
            }
        }
        // Lowercasing before building the set merges case variants, so "Cat" and "cat" give one
        // tag.
        return tags.map { it.lowercase() }
                .toSet()
    }

    fun getVisionTagsForPack(
        stickerPack: StickerPack,
        visionWebJson: JSONObject,
        entitiesJson: JSONObject
    ): Set<String> {
        // Duplicate file names collapse, so each file is matched only once.
        val stickerFileNames = mutableSetOf<String>()
        stickerPack.stickers.forEach {
            stickerFileNames.add(it.imageFileName)
        }
        return parseVisionTags(stickerFileNames, visionWebJson, entitiesJson)
    }

    fun parseVisionTags(
        stickerFileNames: Set<String>,
        visionWebJson: JSONObject,
        entitiesJson: JSONObject
    ): Set<String> {
        val tags = HashSet<String>()
        if (visionWebJson.has("responses")) {
            val webResponses = visionWebJson.getJSONArray("responses")
            if (webResponses.length() > 0) {
                // For each file, the first response whose context uri maps to that file name is
                // used; responses that match no file are ignored.
                for (fileName in stickerFileNames) {
                    var webResponse: JSONObject? = null
                    for (i in 0 until webResponses.length()) {
                        val web = webResponses.getJSONObject(i)
                        if (web.has("context")) {
                            val webContext = web.getJSONObject("context")
                            val webImageUri = webContext.getString("uri")
                            // Map the analysed image name back to the sticker's file name
                            val webImageName = webImageUri.split('/').last().replace("tmp_.*_png_sticker_".toRegex(), "sticker_").replace(".png", ".webp")
                            // For example, a uri ending in "folder/tmp_x_png_sticker_3.png" keeps
                            // "tmp_x_png_sticker_3.png", becomes "sticker_3.png" and then
                            // "sticker_3.webp", which matches a file named "sticker_3.webp".
                            if (webImageName == fileName) {
                                webResponse = web
                                break
                            }
                        }
                    }
                    // A file with no matching response, no webDetection or an empty webEntities
                    // array adds no tags.
                    if (webResponse != null && webResponse.has("webDetection") && webResponse.getJSONObject("webDetection").has("webEntities") && webResponse.getJSONObject("webDetection").getJSONArray("webEntities").length() > 0) {
                        val webEntities = webResponse.getJSONObject("webDetection").getJSONArray("webEntities")
                        for (i in 0 until webEntities.length()) {
                            val webEntity = webEntities.getJSONObject(i)
                            // The score must be strictly above 0.5, so an entity scored 0.5 is
                            // skipped and one scored 0.51 is kept if it also has an entityId and a
                            // description.
                            if (webEntity.has("score") && webEntity.getDouble("score") > 0.5 && webEntity.has("entityId") && webEntity.has("description")) {
                                val entityDescription = webEntity.getString("description")
                                if (!genericTerms.contains(entityDescription.lowercase())) {
                                    // When entitiesJson has data for the entityId, each nested
                                    // object adds its "name", or the web description if it lacks
                                    // one; otherwise the description itself is the tag.
                                    if (entitiesJson.has(webEntity.getString("entityId"))) {
                                        val entities = entitiesJson.getJSONObject(webEntity.getString("entityId"))
                                        val entityIds = entities.keys()
                                        while (entityIds.hasNext()) {
                                            val entityData: JSONObject = entities.getJSONObject(entityIds.next())
                                            tags.add(if (entityData.has("name")) entityData.getString("name") else entityDescription)
                                        }
                                    } else {
                                        tags.add(entityDescription)
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
        return tags
    }

    /**
     * Applies the same score, generic-term and entity rules as parseVisionTags to every response
     * that has a context, without matching responses to sticker files.
     */
    fun parseVisionTagsAll(visionWebJson: JSONObject, entitiesJson: JSONObject): Set<String> {
        val tags: MutableSet<String> = HashSet<String>()
        if (visionWebJson.has("responses")) {
            val webResponses = visionWebJson.getJSONArray("responses")
            if (webResponses.length() > 0) {
                for (i in 0 until webResponses.length()) {
                    val webResponse = webResponses.getJSONObject(i)
                    if (webResponse.has("context") && webResponse.has("webDetection") && webResponse.getJSONObject("webDetection").has("webEntities") && webResponse.getJSONObject("webDetection").getJSONArray("webEntities").length() > 0) {
                        val webEntities = webResponse.getJSONObject("webDetection").getJSONArray("webEntities")
                        for (j in 0 until webEntities.length()) {
                            val webEntity = webEntities.getJSONObject(j)
                            if (webEntity.has("score") && webEntity.getDouble("score") > 0.5 && webEntity.has("entityId") && webEntity.has("description")) {
                                val entityDescription = webEntity.getString("description")
                                if (!genericTerms.contains(entityDescription.lowercase())) {
                                    if (entitiesJson.has(webEntity.getString("entityId"))) {
                                        val entities = entitiesJson.getJSONObject(webEntity.getString("entityId"))
                                        val entityIds = entities.keys()
                                        while (entityIds.hasNext()) {
                                            val entityData = entities.getJSONObject(entityIds.next())
                                            tags.add(if (entityData.has("name")) entityData.getString("name") else entityDescription)
                                        }
                                    } else {
                                        tags.add(entityDescription)
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
        return tags
    }

    fun reportInaccessibleSticker(sharedLinkId: String, stickerId: String): Task<String> {
        val mFunctions = FirebaseFunctions.getInstance()
        val data: Map<String, String> = hashMapOf(
            "sharedLinkId" to sharedLinkId,
            "stickerId" to stickerId
        )

        // Calls the "sharedLinks-reportInaccessibleSticker" function with the link and sticker
        // ids, and the returned task completes with the function's result as a String.
        return mFunctions
            .getHttpsCallable("sharedLinks-reportInaccessibleSticker")
            .call(data)
            .continueWith { task -> extractResultString(task) }
    }
}
