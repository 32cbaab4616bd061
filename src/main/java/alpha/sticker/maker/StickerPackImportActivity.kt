/*
 * Imports a shared sticker pack into the local pack store: it looks up a shared-link document in
 * Firestore, resolves it to a pack document, and downloads the pack's icon and sticker images from
 * Firebase Storage. importSharedLink creates the local pack or, after the user confirms an
 * overwrite, reuses the existing one together with a list of undo actions, then saves metadata and
 * fetches the sticker documents. importStickers starts one download per selected sticker, plus one
 * for the icon. Each file ends by calling onNext or onFailed, which share a countdown, and the
 * call that brings it to zero either commits the pack or rolls it back. Progress and refreshes go
 * through activeInstance, so callbacks reach the activity that replaced this one after recreation.
 */
package alpha.sticker.maker

import alpha.sticker.firestore.FirestoreSharedLink
import alpha.sticker.firestore.FirestoreSharedStickerPack
import alpha.sticker.firestore.FirestoreSticker
import alpha.sticker.model.Sticker
import alpha.sticker.model.StickerPack

import android.app.AlertDialog
import android.content.ContentValues
import android.content.Intent
import android.database.sqlite.SQLiteConstraintException
import android.database.sqlite.SQLiteException
import android.os.Bundle
import android.widget.Toast

import com.facebook.animated.webp.WebPImage
import com.google.android.gms.tasks.OnCompleteListener
import com.google.android.gms.tasks.Task
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.FirebaseFirestoreException
import com.google.firebase.firestore.QuerySnapshot
import com.google.firebase.storage.FirebaseStorage
import com.google.firebase.storage.StorageReference
import com.google.firebase.storage.StreamDownloadTask

import java.io.DataInputStream
import java.io.IOException
import java.util.ArrayList
import java.util.Collections
import java.util.HashMap
import java.util.Random
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger

import alpha.draw.store.AppExecutors
import alpha.draw.store.ChildFriendlyPrefs
import alpha.draw.store.StickerEntities
import alpha.draw.store.StickerPackLoader

import tracking.PackImportTracker

/**
 * Subclasses supply refreshAdapter and showProgressMessage. hideProgress only calls
 * refreshAdapter, so each outcome below that ends progress also refreshes the pack list.
 */
abstract class StickerPackImportActivity : InterstitialActivity() {
  /**
   * A random id that survives recreation through the saved instance state and keys
   * activeInstances.
   */
  private lateinit var activityUniqueId: String
  /**
   * Import callbacks keep a reference to the activity that started the import. After recreation,
   * the old and new instances share this id, so the lookup sends progress and refreshes to the
   * live instance. It falls back to this instance when none is registered.
   */
  private val activeInstance
    get() = activeInstances[activityUniqueId] ?: this

  /**
   * Assigned in onCreate, so no import may start before onCreate has run.
   */
  private lateinit var firestore: FirebaseFirestore
  private lateinit var storage: FirebaseStorage

  protected abstract fun refreshAdapter()
  protected abstract fun showProgressMessage(message: String)

  /**
   * Failure paths call onFailed and a completed import calls onFinished. onProgress receives the
   * same text that is passed to showProgressMessage.
   */
  interface ImportProgressListener {
    fun onProgress(message: String)
    fun onFailed()
    /** The import succeeded; by default the listener ends as on a failure. */
    fun onFinished() = onFailed()
  }

  /**
   * Called through runOnUiThread after the last download has finished without error and the pack
   * has been saved.
   */
  interface PackImportListener {
    fun onImported(sp: StickerPack)
  }

  /**
   * approvedOnly is true only when called from retryImport, after the user chose to overwrite; it
   * lets an existing pack be reused instead of stopping at the exists dialog. tags, when
   * non-empty, limits the import to the stickers it matches.
   */
  private fun importSharedLink(urlLink: String, packListener: PackImportListener?, tags: List<String>?, approvedOnly: Boolean, progressListener: ImportProgressListener?) {
    // A null id means the text is not a shared-pack link, so the sticker-link form is tried next.
    val linkId = StickerTools2.parseUsername(this, urlLink)
    if (linkId == null) {
      // Not a shared link: try a single sticker link and import it through its pack's shared link
      val stickerLink = StickerTools2.parseStickerUrl(this, urlLink)
      if (stickerLink == null) {
        Toast.makeText(this,
                R.string.invalid_link,
                Toast.LENGTH_SHORT).show()
        return
      }
      val newLink = StickerTools2.buildProfileUrl(this, stickerLink.name)
      importSharedLink(newLink, packListener, listOf(stickerLink.fileName), approvedOnly, progressListener)
      return
    }
    // Every exit below ends with hideProgress, which refreshes the adapter, so keep that
    // call on any new early return.
    activeInstance.showProgress()
    // Shared by every callback of this import. It goes from 0 to 5 once the pack document is read,
    // to 10 when sticker documents arrive, and then each file adds its share.
    val progress = AtomicInteger(0)
    val progressMessage = String.format("%s %s%%", getString(R.string.downloading), progress.get())
    activeInstance.showProgressMessage(progressMessage)
    progressListener?.onProgress(progressMessage)
    firestore.collection(FirestoreSharedLink.COLLECTION)
            .document(linkId)
            .get()
            .addOnFailureListener { e ->
              if ((e as FirebaseFirestoreException).code == FirebaseFirestoreException.Code.PERMISSION_DENIED) {
                Toast.makeText(this@StickerPackImportActivity,
                        R.string.expired_link,
                        Toast.LENGTH_SHORT).show()
              } else
                Toast.makeText(this@StickerPackImportActivity,
                        e.message,
                        Toast.LENGTH_SHORT).show()
              activeInstance.hideProgress()
              progressListener?.onFailed()
            }
            .addOnSuccessListener { linkDoc ->
              if (!linkDoc.exists()) {
                Toast.makeText(this@StickerPackImportActivity,
                        R.string.expired_link,
                        Toast.LENGTH_SHORT).show()
                activeInstance.hideProgress()
                progressListener?.onFailed()
                return@addOnSuccessListener
              }
              val link = linkDoc.toObject(FirestoreSharedLink::class.java)!!.withId(linkDoc.id).withDocumentReference(linkDoc.reference) as FirestoreSharedLink
              // Links that are listed and whose approval flag is true import the approved copy of
              // the pack; all others use the shared copy.
              val packRef = if (link.listed && link.hasApproved != null && link.hasApproved)
                link.approvedSharedStickerPackRef
              else
                link.sharedStickerPackRef
              if (packRef == null) {
                Toast.makeText(this@StickerPackImportActivity,
                        R.string.expired_link,
                        Toast.LENGTH_SHORT).show()
                activeInstance.hideProgress()
                progressListener?.onFailed()
                return@addOnSuccessListener
              }
              packRef.get()
                      .addOnFailureListener { e ->
                        Toast.makeText(this@StickerPackImportActivity, e.message, Toast.LENGTH_SHORT).show()
                        activeInstance.hideProgress()
                        progressListener?.onFailed()
                      }
                      .addOnSuccessListener { packDoc ->
                        if (!packDoc.exists()) {
                          Toast.makeText(this@StickerPackImportActivity,
                                  R.string.expired_link,
                                  Toast.LENGTH_SHORT).show()
                          activeInstance.hideProgress()
                          progressListener?.onFailed()
                          return@addOnSuccessListener
                        }
                        progress.set(5)
                        val progressText = String.format("%s %s%%", getString(R.string.downloading), progress)
                        activeInstance.showProgressMessage(progressText)
                        progressListener?.onProgress(progressText)
                        val packSnapshot =
                                packDoc.toObject(FirestoreSharedStickerPack::class.java)!!.withId(packDoc.id).withDocumentReference(packDoc.reference) as FirestoreSharedStickerPack
                        // Stays null for a newly created pack. It becomes a list only when an
                        // existing pack is reused, and a non-null list makes later steps record
                        // how to restore whatever they overwrite.
                        var undoActions: MutableList<Runnable>? = null
                        val sp =
                                try {
                                  // A SQLiteConstraintException from this call is treated as
                                  // meaning that a pack with this identifier already exists.
                                  AppExecutors.getInstance().createDefaultPack(this@StickerPackImportActivity, packSnapshot.name, packSnapshot.publisher, packSnapshot.identifier, false, true)
                                } catch (e: SQLiteConstraintException) {
                                  if (!approvedOnly) {
                                    // The pack already exists: ask before overwriting it
                                    val existingPack = AppExecutors.getInstance()
                                            .loadPack(this@StickerPackImportActivity, packSnapshot.identifier)!!
                                    existingPack.metadata = AppExecutors.getInstance().findSticker(this@StickerPackImportActivity, packSnapshot.identifier)
                                    // Packs whose metadata has editable false get an overwrite
                                    // option that restarts through retryImport. Packs without
                                    // metadata, or marked editable, are only reported.
                                    if (existingPack.metadata != null && !existingPack.metadata!!.editable) {
                                      showPackExistsNotEditable(activeInstance, existingPack, Runnable { retryImport(urlLink, packListener, tags, progressListener) })
                                    } else {
                                      showPackExistsEditable(activeInstance, existingPack)
                                    }
                                    activeInstance.hideProgress()
                                    progressListener?.onFailed()
                                    return@addOnSuccessListener
                                  }
                                  // Overwrite path: the user has already confirmed, so the
                                  // existing pack is loaded and takes the shared pack's name and
                                  // publisher.
                                  val existingPack =
                                    try {
                                      AppExecutors.getInstance()
                                        .loadPack(this@StickerPackImportActivity, packSnapshot.identifier)
                                        ?: throw SQLiteException("Can't load existing pack")
                                    } catch (e: SQLiteException) {
                                      Toast.makeText(this@StickerPackImportActivity,
                                              R.string.error_getting_sticker_pack, Toast.LENGTH_SHORT).show()
                                      activeInstance.hideProgress()
                                      progressListener?.onFailed()
                                      return@addOnSuccessListener
                                    }
                                  existingPack.apply { name = packSnapshot.name }
                                          .apply { publisher = packSnapshot.publisher }
                                  // Synchronized because undo actions are added from several
                                  // download callbacks: the icon and every sticker add their own.
                                  undoActions = Collections.synchronizedList(ArrayList())
                                  existingPack
                                }
                        if (sp.name.isEmpty())
                          sp.name = "-"
                        if (sp.publisher.isEmpty())
                          sp.publisher = "-"
                        // editable false marks the pack as imported, so a later import of the same
                        // pack offers the overwrite dialog.
                        val metadata = StickerEntities.StickerPackData(sp.identifier).apply {
                          firestoreReference = packSnapshot.documentReference.path
                          firestoreSharedLinkReference = link.documentReference.path
                          editable = false
                          if (link.customTags.isNotEmpty())
                            customTags = link.customTags
                        }
                        AppExecutors.getInstance()
                                .saveMetadata(this@StickerPackImportActivity, metadata)
                        sp.metadata = metadata
                        // Sticker documents are read from a subcollection of the pack document.
                        packSnapshot.documentReference.collection(FirestoreSticker.COLLECTION)
                                .get()
                                .addOnFailureListener { e ->
                                  if (undoActions == null)
                                    onPackFetchFailure(this@StickerPackImportActivity, sp, progressListener, e)
                                  else {
                                    Toast.makeText(this@StickerPackImportActivity, e.message, Toast.LENGTH_SHORT).show()
                                    activeInstance.hideProgress()
                                    progressListener?.onFailed()
                                  }
                                }
                                .addOnSuccessListener { stickerDocs ->
                                  importStickers(progress,
                                          this@StickerPackImportActivity, progressListener, tags,
                                          packSnapshot, approvedOnly, sp,
                                          link,
                                          undoActions,
                                          packListener, stickerDocs)
                                }
                      }
            }
  }

  /**
   * Called from the overwrite button. Passing approvedOnly as true lets the existing pack be
   * reused on the second attempt.
   */
  private fun retryImport(urlLink: String, packListener: PackImportListener?, tags: List<String>?, progressListener: ImportProgressListener?) {
    importSharedLink(urlLink, packListener, tags, true, progressListener)
  }

  fun importLink(urlLink: String) {
    importLinkAndOpen(urlLink)
  }

  /**
   * Non-empty tags limit the import to matching stickers; see importStickers.
   */
  fun importLinkWithStickers(urlLink: String, tags: List<String>?) {
    importLinkAndOpen(urlLink, tags)
  }

  /**
   * On success, this opens DrareVioActivity read-only with request code 100 and records the
   * import.
   */
  fun importLinkAndOpen(urlLink: String, tags: List<String>? = null, progressListener: ImportProgressListener? = null) {
    importSharedLink(urlLink, object : PackImportListener {
      override fun onImported(sp: StickerPack) {
        val openEditor = Intent(this@StickerPackImportActivity, DrareVioActivity::class.java)
                .putExtra("sticker_pack_identifier", sp.identifier)
                .putExtra("is_editable", false)
                .putExtra("is-recently-imported", true)
        launchForResult(openEditor, 100)
        PackImportTracker.onPackImported(this@StickerPackImportActivity, sp)
      }
    }, tags, false, progressListener)
  }

  /**
   * Ending progress only refreshes the pack list, and showProgress does nothing, so the visible
   * progress is only the text sent through showProgressMessage.
   */
  override fun hideProgress() {
    refreshAdapter()
  }

  override fun showProgress() {

  }

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    // When saved state exists but lacks the key, getString returns a new random id as its default.
    // When there is no saved state, a new id is made as well.
    activityUniqueId =
      savedInstanceState?.getString("activity-unique-id", random.nextLong().toString())
        ?: random.nextLong().toString()
    firestore = FirebaseFirestore.getInstance()
    storage = FirebaseStorage.getInstance()
  }

  override fun onRestoreInstanceState(savedInstanceState: Bundle) {
    // Registers this instance under the restored id before the base class restores state.
    // Callbacks from imports begun by the previous instance then resolve activeInstance to this
    // one.
    activeInstances[activityUniqueId] = this
    super.onRestoreInstanceState(savedInstanceState)
  }

  override fun onSaveInstanceState(outState: Bundle) {
    outState.putString("activity-unique-id", activityUniqueId)
    super.onSaveInstanceState(outState)
  }

  override fun onDestroy() {
    // Removes the entry only when it points to this instance, so destroying an old instance does
    // not unregister its replacement.
    if (activeInstances[activityUniqueId] === this)
      activeInstances.remove(activityUniqueId)
    super.onDestroy()
  }

  companion object {
    private val random = Random()
    /**
     * Holds entries only for instances that were restored from saved state; a freshly created
     * activity is served by the fallback in activeInstance.
     */
    private val activeInstances = HashMap<String, StickerPackImportActivity>()

    /**
     * Runs when the icon bytes have arrived. When overwriting, it first reads the old tray image
     * and queues an undo that writes it back. It then stores the new icon under its remote file
     * name and marks its URI as an icon. Because icon downloads report no streaming progress, it
     * adds the whole progressStep at once, then runs onEnd, which counts the icon in the shared
     * countdown.
     */
    private fun processPackIcon(iconRef: StorageReference, undoActions: MutableList<Runnable>?, activity: StickerPackImportActivity, sp: StickerPack, imageProgress: AtomicInteger, progressStep: Int, onEnd: Runnable, progressListener: ImportProgressListener?, changedIcon: ByteArray) {
      val iconFileName = iconRef.name
      if (undoActions != null) {
        // Keep the previous icon so it can be restored if the import fails
        val previousIcon = sp.trayImageFile
        val origData = AppExecutors.getInstance().readFileBytes(activity, sp.identifier, previousIcon, true)
        undoActions.add(Runnable { saveStickerFile(activity, sp, previousIcon, iconFileName, origData) })
      }
      AppExecutors.getInstance().addStickerImage(activity, sp.identifier, iconFileName, sp.trayImageFile, changedIcon)
      sp.trayImageFile = iconFileName
      activity.contentResolver.insert(StickerPackLoader.buildStickerUri(sp.identifier, sp.trayImageFile), ContentValues().apply {
        put("isIcon", true)
        put("isSticker", false)
      })
      imageProgress.addAndGet(progressStep)
      activity.runOnUiThread { showIconProgress(activity, imageProgress, progressListener) }
      onEnd.run()
    }

    private fun showCompletedProgress(imageProgress: AtomicInteger, activity: StickerPackImportActivity, progressListener: ImportProgressListener?) {
      // Forces the displayed total to 100 just before the success callbacks, because integer
      // division of the shares can leave the running total short.
      imageProgress.set(100)
      val progressString = String.format("%s %s%%", activity.getString(R.string.downloading), imageProgress)
      activity.activeInstance.showProgressMessage(progressString)
      progressListener?.onProgress(progressString)
    }

    /**
     * stickersLeft starts at the number of expected files: the tag count for a partial import,
     * otherwise every sticker document, plus one when the pack has an icon. For example, 3 tags
     * out of 20 documents with an icon give 4. Each file finishes through onNext or onFailed, and
     * both decrement the count. The call that reaches zero commits the import or rolls it back,
     * depending on stickersOk.
     */
    private fun importStickers(totalImageProgress: AtomicInteger, activity: StickerPackImportActivity, progressListener: ImportProgressListener?, onlyTags: List<String>?, packSnapshot: FirestoreSharedStickerPack, approvedOnly: Boolean, sp: StickerPack, link: FirestoreSharedLink, undoActions: MutableList<Runnable>?, packListener: PackImportListener?, stickersSnapshot: QuerySnapshot) {
      totalImageProgress.set(10)
      val progressString = String.format("%s %s%%", activity.getString(R.string.downloading), totalImageProgress)
      activity.activeInstance.showProgressMessage(progressString)
      progressListener?.onProgress(progressString)
      // If the tag count equals the number of documents, hasTags is false, so counting and the
      // download record treat the import as a full one, although the loop below still filters by
      // tag.
      val hasTags = onlyTags != null && onlyTags.isNotEmpty() && onlyTags.size != stickersSnapshot.size()
      val numStickers = (if (hasTags) onlyTags!!.size else stickersSnapshot.size()) +
              if (packSnapshot.iconFile.isNullOrEmpty()) 0 else 1
      val stickersLeft = AtomicInteger(numStickers)
      // Cleared by any file that fails. Only the last finisher reads it, so one failure anywhere
      // makes that finisher roll back the whole import.
      val stickersOk = AtomicBoolean(true)
      // Collects imported file names only for partial imports; it is passed to toMapDownloads,
      // which receives null for a full import.
      val doneStickersPack = if (hasTags) ArrayList<String>() else null
      val foundStickers = ArrayList<String>()
      val onNext = Runnable {
        completeImport(stickersLeft, stickersOk, activity, approvedOnly, sp, link, doneStickersPack,
                undoActions, totalImageProgress, progressListener, stickersSnapshot, packListener)
      }
      val onFailed = Runnable {
        // When approvedOnly is set and an undo list exists, an existing pack was changed, so the
        // undo actions run in the order they were added. Otherwise the pack was created by this
        // import and is deleted.
        if (stickersLeft.decrementAndGet() <= 0) {
          // Undo the changes made to an existing pack, or drop the newly created one
          if (approvedOnly && undoActions != null) {
            for (undo in undoActions)
              undo.run()
          } else {
            AppExecutors.getInstance().deletePack(activity, sp.identifier)
          }
          activity.runOnUiThread {
            activity.activeInstance.hideProgress()
            progressListener?.onFailed()
          }
        }
      }
      // The count is zero when the pack has no sticker documents and no icon. onFailed then takes
      // it to -1, which still passes its <= 0 check and deletes the new pack.
      if (stickersLeft.get() == 0) {
        Toast.makeText(activity,
                R.string.expired_link,
                Toast.LENGTH_SHORT).show()
        stickersOk.set(false)
        onFailed.run()
        return
      }
      // Each file's share of the remaining 90 points, using integer division. For example, 9
      // stickers and an icon give 90 / 10 = 9 points each. With 7 files, 90 / 7 = 12, so the
      // running total stops at 94 until showCompletedProgress sets it to 100.
      val progressStep = (100 - totalImageProgress.get()) / stickersLeft.get()
      if (!packSnapshot.iconFile.isNullOrEmpty()) {
        // The icon download runs alongside the sticker downloads. getBytes fails when the file
        // exceeds the size limit it is given, and that failure reaches onIconDownloadFailure.
        val iconRef: StorageReference = activity.storage.getReference(packSnapshot.iconFile)
        iconRef.getBytes(52200)
                .addOnSuccessListener { changedIcon ->
                  processPackIcon(iconRef, undoActions, activity, sp, totalImageProgress, progressStep, onNext, progressListener, changedIcon)
                }
                .addOnFailureListener { e ->
                  onIconDownloadFailure(activity, stickersOk, onFailed, e)
                }
      }
      val stickers = stickersSnapshot.documents
      stickerLoop@ for (stickerDoc in stickers) {
        if (onlyTags != null && onlyTags.isNotEmpty()) {
          // A tag starting with "sticker_" is compared with the document's file-name field; any
          // other tag is compared with the document id. Stickers that match no tag are skipped and
          // are not counted.
          if (!onlyTags.any { it == (if (it.startsWith("sticker_")) stickerDoc.getString(FirestoreSticker.COLUMN_FILE_NAME) else stickerDoc.id) }) {
            continue@stickerLoop
          }
          foundStickers.add(stickerDoc.id)
        }
        val fsticker = stickerDoc.toObject(FirestoreSticker::class.java)!!.withId(stickerDoc.id).withDocumentReference(stickerDoc.reference) as FirestoreSticker
        val stickerFileName = fsticker.imageFileName
        // A placeholder file name is counted as done through onNext, without any download.
        if (AppExecutors.isDefaultSticker(stickerFileName)) {
          onNext.run()
          continue@stickerLoop
        }
        // The remote order is used when present; otherwise the sort key is derived from the file
        // name.
        val order = if (fsticker.order != null) fsticker.order.toFloat() else AppExecutors.stickerSortKey(stickerFileName).toFloat()
        val sticker = Sticker(stickerFileName, ArrayList<String>(), fsticker.isAnimated, order)
        if (doneStickersPack != null)
          doneStickersPack.add(sticker.imageFileName)
        sticker.flagged = fsticker.isFakeAnimated
        var existingSticker: Sticker? = null
        var oldSticker = ""
        // sp.stickers is shared with download callbacks on other threads, so changes are made
        // under its lock. When overwriting, a sticker with the same file name is replaced;
        // otherwise the first placeholder is taken over. A non-empty oldSticker later selects
        // addSticker (taking over that file) over updateSticker.
        synchronized(sp.stickers) {
          if (approvedOnly) {
            existingSticker = sp.stickers.find { it.imageFileName == sticker.imageFileName }
            if (existingSticker != null)
              oldSticker = existingSticker!!.imageFileName

          }
          if (existingSticker == null) {
            val placeholder = sp.stickers.find { AppExecutors.isDefaultSticker(it.imageFileName) }
            if (placeholder != null) {
              oldSticker = placeholder.imageFileName
              existingSticker = placeholder
            }
          }
          // Before removal, the replaced sticker's flagged value is set from whether its file
          // exists in the pack; updateStickerMetadata later restores that value when the import is
          // undone.
          existingSticker?.apply {
            flagged = AppExecutors.getInstance().hasStickerFileInPack(activity, sp.identifier, imageFileName)
            sp.stickers.remove(this)
          }
          sp.stickers.add(sticker)
        }
        // licensed is set as soon as the remote data marks a sticker as animated. completeImport
        // recomputes it from every sticker once all files are done.
        if (sticker.animated) {
          sp.licensed = true
        }

        // This file's own progress, from 0 to 100. It is used to turn partial download progress
        // into points out of progressStep.
        val imageProgress = AtomicInteger(0)
        activity.storage
                .getReference(fsticker.file)
                .stream
                .addOnProgressListener { snapshot -> updateDownloadProgress(imageProgress, totalImageProgress, progressStep, activity, progressListener, snapshot) }
                .addOnCompleteListener(OnCompleteListener { task ->
                  // A failed download is counted once, by the failure listener below.
                  if (task.isSuccessful)
                    onStickerFileTaskComplete(activity, stickersOk, onFailed, oldSticker, sp, sticker, undoActions, fsticker, imageProgress, totalImageProgress, progressStep, onNext, existingSticker, progressListener, task)
                })
                .addOnFailureListener { e ->
                  onStickerFileFailure(activity, stickersOk, onFailed, e)
                }
      }
      // Runs once every download has been started, when some tags matched no document. If none
      // matched, the count is forced to zero, so onFailed rolls back at once.
      if (onlyTags != null && onlyTags.isNotEmpty() && onlyTags.size != foundStickers.size) {
        if (foundStickers.isEmpty()) {
          Toast.makeText(activity,
                  R.string.expired_link,
                  Toast.LENGTH_SHORT).show()
          stickersOk.set(false)
          stickersLeft.set(0)
          onFailed.run()
        } else {
          // The last missing tag is counted through onNext, which completes the import when
          // every download has already finished.
          for (i in 1 until onlyTags.size - foundStickers.size)
            stickersLeft.decrementAndGet()
          onNext.run()
        }
      }
    }

    /**
     * A failed download is reported, marks the import as failed, and counts as finished through
     * onEnd, which is onFailed.
     */
    private fun onStickerFileFailure(activity: StickerPackImportActivity, stickersOk: AtomicBoolean, onEnd: Runnable, e: Exception) {
      Toast.makeText(activity, e.message, Toast.LENGTH_SHORT).show()
      stickersOk.set(false)
      onEnd.run()
    }

    /**
     * Handles one finished stream download. It reads the bytes, writes them into the pack, records
     * undo steps when overwriting, sets the tags and the sticker URI, adds the rest of this file's
     * progress, and then calls onNext. Each error path instead clears stickersOk and calls onEnd,
     * which is onFailed, and toasts are posted with runOnUiThread.
     */
    private fun onStickerFileTaskComplete(activity: StickerPackImportActivity, stickersOk: AtomicBoolean, onEnd: Runnable, oldSticker: String, sp: StickerPack, sticker: Sticker, undoActions: MutableList<Runnable>?, fsticker: FirestoreSticker, imageProgress: AtomicInteger, totalImageProgress: AtomicInteger, progressStep: Int, onNext: Runnable, existingSticker: Sticker?, progressListener: ImportProgressListener?, task: Task<*>) {
      ActivityAsyncTask.factory.create(activity, false)
              .execute {
                try {
                  // ByteArray sizes are Int, so only files smaller than Integer.MAX_VALUE bytes
                  // are read; larger ones take the file-too-large branch.
                  if ((task.result as StreamDownloadTask.TaskSnapshot).totalByteCount < Integer.MAX_VALUE) {
                    val stickerBytes = ByteArray((task.result as StreamDownloadTask.TaskSnapshot).totalByteCount.toInt())
                    try {
                      (task.result as StreamDownloadTask.TaskSnapshot).stream.use { DataInputStream(it).readFully(stickerBytes) }
                    } catch (e: IOException) {
                      e.printStackTrace()
                      activity.runOnUiThread { showIoError(activity, e) }
                      stickersOk.set(false)
                      onEnd.run()
                      return@execute
                    }
                    // An empty oldSticker means no same-named sticker or placeholder was replaced,
                    // so the file is added as new and its undo step deletes it.
                    if (oldSticker.isEmpty()) {
                      AppExecutors.getInstance()
                              .updateSticker(activity, sp, sticker, stickerBytes)
                      if (undoActions != null) {
                        val fileName = sticker.imageFileName
                        undoActions.add(Runnable { AppExecutors.getInstance().deleteSticker(activity, sp, fileName) })
                      }
                    } else {
                      if (undoActions != null && existingSticker != null) {
                        val importedFileName = sticker.imageFileName
                        // The original bytes must be read before addSticker overwrites them,
                        // or there would be nothing to restore.
                        val origData = AppExecutors.getInstance()
                                .readFileBytes(activity, sp.identifier, existingSticker.imageFileName, true)
                        undoActions.add(Runnable { updateStickerImage(activity, sp, existingSticker, importedFileName, origData) })
                      }
                      // Replaces the file of oldSticker with the downloaded bytes under the new
                      // sticker's name.
                      AppExecutors.getInstance().addSticker(activity, sp, sticker, oldSticker, stickerBytes)
                    }
                    AppExecutors.getInstance()
                            .updatePackStickerFile(activity,
                                    sp.identifier,
                                    sticker.imageFileName,
                                    sticker.flagged)
                    if (undoActions != null && existingSticker != null) {
                      undoActions.add(Runnable { updateStickerMetadata(activity, sp, existingSticker) })
                    }
                    // Whether the sticker is animated is decided from the downloaded image: more
                    // than one frame counts as animated, whatever the remote flag said. The
                    // decoded image is released once the frame count has been read.
                    val imageBuf = WebPImage.createFromByteArray(stickerBytes, null)
                    sticker.animated = imageBuf.frameCount > 1
                    imageBuf.dispose()
                    if (!sticker.animated)
                      try {
                        AppExecutors.getInstance().addSticker(activity, sp, sticker, null)
                        sp.licensed = true
                      } catch (t: AppExecutors.StickerException) {
                        t.printStackTrace()
                        activity.runOnUiThread {
                          Toast.makeText(activity,
                                  t.message,
                                  Toast.LENGTH_SHORT).show()
                        }
                        stickersOk.set(false)
                        onEnd.run()
                        return@execute
                      }
                    AppExecutors.getInstance()
                            .replaceTags(activity,
                                    sp.identifier,
                                    sticker.imageFileName,
                                    fsticker.autoTags.toTypedArray())
                    if (undoActions != null && existingSticker != null) {
                      val existingTags = AppExecutors.getInstance().getStickerTags(activity, sp.identifier, existingSticker.imageFileName)
                      undoActions.add(Runnable { updateStickerTags(activity, sp, existingSticker, existingTags) })
                    }
                    // Notifies through the content resolver that the file is a sticker and not an
                    // icon.
                    val uri = StickerPackLoader.buildStickerUri(sp.identifier, sticker.imageFileName)
                    activity.contentResolver.insert(uri, ContentValues().apply {
                      put("isIcon", false)
                      put("isSticker", true)
                    })
                    // Adds whatever remains of this file's share. For example, with imageProgress
                    // at 75 and progressStep at 9, 25 * 9 / 100 = 2 points are added.
                    val stepProgress = 100 - imageProgress.get()
                    imageProgress.set(100)
                    totalImageProgress.addAndGet(stepProgress * progressStep / 100)
                    activity.runOnUiThread { showStickerProgress(activity, totalImageProgress, progressListener) }
                    onNext.run()
                  } else {
                    activity.runOnUiThread { showFileTooLarge(activity) }
                    stickersOk.set(false)

                    onEnd.run()
                  }
                } catch (e: Exception) {
                  e.printStackTrace()
                  activity.runOnUiThread { showErrorToast(activity, e) }
                  stickersOk.set(false)
                  onEnd.run()
                }
              }
    }

    /**
     * Maps stream events to this file's percentage. The first two events with zero bytes move it
     * from 0 to 25 and then to 75, adding 25% and 50% of the step; later zero-byte events return
     * without any message. Events with bytes set the percentage from bytes / total and add the
     * difference. For example, with a step of 9, 1000 of 2000 bytes and imageProgress at 25: prog
     * is 50, the difference is 25, and 25 * 9 / 100 = 2 points are added.
     */
    private fun updateDownloadProgress(imageProgress: AtomicInteger, totalImageProgress: AtomicInteger, progressStep: Int, activity: StickerPackImportActivity, progressListener: ImportProgressListener?, snapshot: StreamDownloadTask.TaskSnapshot) {
      val bytesTransferred = snapshot.bytesTransferred
      val totalByteCount = snapshot.totalByteCount
      if (bytesTransferred == 0L && imageProgress.get() == 0) {
        imageProgress.set(25)
        totalImageProgress.addAndGet(progressStep * 25 / 100)
      } else if (bytesTransferred == 0L && imageProgress.get() == 25) {
        imageProgress.set(75)
        totalImageProgress.addAndGet(progressStep * 50 / 100)
      } else if (bytesTransferred != 0L) {
        val prog = bytesTransferred * 100 / totalByteCount
        val stepProgress = Math.round(prog.toFloat()) - imageProgress.get()
        imageProgress.set(Math.round(prog.toFloat()))
        totalImageProgress.addAndGet(stepProgress * progressStep / 100)
      } else {
        return
      }
      val progressString = String.format("%s %s%%", activity.getString(R.string.downloading), totalImageProgress.get())
      activity.activeInstance.showProgressMessage(progressString)
      progressListener?.onProgress(progressString)
    }

    /**
     * Each call decrements the countdown, and only the call that reaches zero continues. On
     * success it trims the pack, converts stickers when needed, saves the pack, records the
     * download on the link, and then runs the UI callbacks. On failure it rolls back in the same
     * way as onFailed in importStickers.
     */
    private fun completeImport(stickersLeft: AtomicInteger, success: AtomicBoolean, activity: StickerPackImportActivity, approvedOnly: Boolean, sp: StickerPack, link: FirestoreSharedLink, doneStickers: ArrayList<String>?, undoActions: MutableList<Runnable>?, totalImageProgress: AtomicInteger, progressListener: ImportProgressListener?, stickersSnapshot: QuerySnapshot, packListener: PackImportListener?) {
      if (stickersLeft.decrementAndGet() > 0)
        return
      if (success.get()) {
        activity.runOnUiThread { showCompletedProgress(totalImageProgress, activity, progressListener) }
        if (approvedOnly) {
          // Trim the pack back to 30 stickers, dropping first those not in the shared pack
          while (sp.stickers.size > 30) {
            var sticker = sp.stickers.firstOrNull { st ->
              stickersSnapshot.documents.none { it.getString(FirestoreSticker.COLUMN_FILE_NAME) == st.imageFileName }
            }
            // When every sticker is in the shared pack, the last sticker in the list is dropped
            // instead.
            if (sticker == null)
              sticker = sp.stickers.last()
            sp.stickers.remove(sticker)
            AppExecutors.getInstance().deleteSticker(activity, sp, sticker!!.imageFileName)
          }
        }
        // Once any sticker is animated, the pack is licensed and every static sticker is
        // converted. A conversion error fails the import, which then ends as a failed download.
        val hasAnimated = sp.stickers.any { it.animated }
        sp.licensed = hasAnimated
        if (hasAnimated) {
          for (sticker in sp.stickers) {
            if (!sticker.animated) {
              try {
                AppExecutors.getInstance().addSticker(activity, sp, sticker, null)
              } catch (t: AppExecutors.StickerException) {
                t.printStackTrace()
                success.set(false)
                // Setting the count to 1 and calling again makes the recursive decrement reach
                // zero with success false, so the rollback branch runs.
                stickersLeft.set(1)
                return completeImport(stickersLeft, success, activity, approvedOnly, sp, link, doneStickers, undoActions, totalImageProgress, progressListener, stickersSnapshot, packListener)
              }
              val uri = StickerPackLoader.buildStickerUri(sp.identifier, sticker.imageFileName)
              activity.contentResolver.update(uri, ContentValues().apply {
                put("isIcon", false)
                put("isSticker", true)
              }, null, null)
            }
          }
        }
        AppExecutors.getInstance().updatePack(activity, sp)
        // Writes the map built from approvedOnly and the imported file names to the shared-link
        // document; the resulting task is not waited on.
        link.documentReference.update(FirestoreSharedLink.toMapDownloads(approvedOnly, doneStickers))
        if (!approvedOnly && link.hasApproved == true)
          ChildFriendlyPrefs.setChildFriendly(activity, !link.approvedChildFriendly)
        // The UI callbacks run only after the pack has been saved, so onImported can open the
        // stored pack.
        activity.runOnUiThread {
          activity.activeInstance.hideProgress()
          progressListener?.onFinished()
          packListener?.onImported(sp)
        }
        return
      }
      // approvedOnly without an undo list means the pack was newly created in this run, so it is
      // deleted as in a normal import.
      if (approvedOnly && undoActions != null) {
        for (undo in undoActions)
          undo.run()
      } else {
        AppExecutors.getInstance().deletePack(activity, sp.identifier)
      }
      activity.runOnUiThread {
        activity.activeInstance.hideProgress()
        progressListener?.onFailed()
      }
    }

    private fun showStickerProgress(activity: StickerPackImportActivity, totalImageProgress: AtomicInteger, progressListener: ImportProgressListener?) {
      val progressString = String.format("%s %s%%",
              activity.getString(R.string.downloading),
              totalImageProgress.get())
      activity.activeInstance.showProgressMessage(progressString)
      progressListener?.onProgress(progressString)
    }

    /**
     * Undo step: writes back the tag list that was read for the replaced sticker.
     */
    private fun updateStickerTags(activity: StickerPackImportActivity, sp: StickerPack, sticker: Sticker, existingTags: List<String>?) {
      AppExecutors.getInstance()
              .replaceTags(activity,
                      sp.identifier,
                      sticker.imageFileName,
                      existingTags!!.toTypedArray())
    }

    /**
     * Offers an overwrite. The positive button, labelled "no", only closes the dialog; the neutral
     * button runs onEnd, which restarts the import through retryImport. No dialog is shown while
     * the activity is finishing.
     */
    private fun showPackExistsNotEditable(activity: StickerPackImportActivity, sp: StickerPack, onEnd: Runnable?) {
      if (!activity.isFinishing)
        AlertDialog.Builder(activity)
                .setMessage(activity.getString(R.string.pack_exist_and_is_not_editable,
                        sp.name,
                        sp.publisher))
                .setPositiveButton(android.R.string.no, null)
                .setNeutralButton(R.string.overwrite) { dialog, which ->
                  onEnd?.run()
                  dialog.dismiss()
                }
                .show()
    }

    /**
     * Undo step: writes back the flagged value that the replaced sticker had.
     */
    private fun updateStickerMetadata(activity: StickerPackImportActivity, sp: StickerPack, sticker: Sticker) {
      AppExecutors.getInstance()
              .updatePackStickerFile(activity, sp.identifier, sticker.imageFileName, sticker.flagged)
    }

    /**
     * Undo step: puts the original bytes back under the replaced sticker's name, in place of the
     * file stored as importedFileName.
     */
    private fun updateStickerImage(activity: StickerPackImportActivity, sp: StickerPack, sticker: Sticker, importedFileName: String, origData: ByteArray?) {
      AppExecutors.getInstance().addSticker(activity, sp, sticker, importedFileName, origData)
    }

    private fun showIoError(activity: StickerPackImportActivity, e: IOException) {
      Toast.makeText(activity,
              e.message,
              Toast.LENGTH_SHORT).show()
    }

    private fun showFileTooLarge(activity: StickerPackImportActivity) {
      Toast.makeText(activity,
              "file too large",
              Toast.LENGTH_SHORT).show()
    }

    /**
     * Undo step: writes the previous icon bytes back under their old name, replacing the imported
     * icon file.
     */
    private fun saveStickerFile(activity: StickerPackImportActivity, sp: StickerPack, previousIcon: String, iconFileName: String, origData: ByteArray) {
      AppExecutors.getInstance().addStickerImage(activity, sp.identifier, previousIcon, iconFileName, origData)
    }

    private fun showIconProgress(activity: StickerPackImportActivity, imageProgress: AtomicInteger, progressListener: ImportProgressListener?) {
      val progressString = String.format("%s %s%%", activity.getString(R.string.downloading), imageProgress)
      activity.activeInstance.showProgressMessage(progressString)
      progressListener?.onProgress(progressString)
    }

    /**
     * Only informs the user; this case offers no overwrite.
     */
    private fun showPackExistsEditable(activity: StickerPackImportActivity, sp: StickerPack) {
      if (!activity.isFinishing)
        AlertDialog.Builder(activity)
                .setMessage(activity.getString(R.string.pack_exist_and_is_editable,
                        sp.name,
                        sp.publisher))
                .setPositiveButton(android.R.string.ok) { dialog, which -> dialog.dismiss() }
                .show()
    }

    /**
     * Used only when fetching the sticker documents of a newly created pack fails. No download has
     * started at that point, so deleting the pack removes what this import created.
     */
    private fun onPackFetchFailure(activity: StickerPackImportActivity, sp: StickerPack, progressListener: ImportProgressListener?, e: Exception) {
      AppExecutors.getInstance().deletePack(activity, sp.identifier)
      Toast.makeText(activity,
              e.message,
              Toast.LENGTH_SHORT).show()
      activity.activeInstance.hideProgress()
      progressListener?.onFailed()
    }

    private fun showErrorToast(activity: StickerPackImportActivity, e: Exception) {
      Toast.makeText(activity,
              e.message,
              Toast.LENGTH_SHORT).show()
    }

    /**
     * An icon failure counts like a sticker failure: stickersOk is cleared and onEnd, which is
     * onFailed, decrements the shared countdown.
     */
    private fun onIconDownloadFailure(activity: StickerPackImportActivity, success: AtomicBoolean, onEnd: Runnable, e: Exception) {
      Toast.makeText(activity,
              e.message,
              Toast.LENGTH_SHORT).show()
      success.set(false)
      onEnd.run()
    }
  }

}
