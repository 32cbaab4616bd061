/*
 * Runs sticker backup, Drive upload, export and restore jobs as a started Android service,
 * choosing the job from the integer ARG_BACKUP_SERVICE_ACTION extra in onStartCommand. Actions 1
 * to 4 go through doGenericAction, which wraps one worker (local backup, Drive upload, URI export
 * or restore) in a wake lock and a BackupListener. Actions 5 and 6 first fetch a backup file from
 * Drive or from a content URI, then chain into the same restore worker. Workers run on
 * AppExecutors background threads, while separate polling threads read shared progress holders
 * every 200 ms and forward them to the listener. Each finished job sends a LocalBroadcastManager
 * ACTION_SYNC broadcast, records its outcome in shared preferences through the companion object,
 * releases its wake lock and calls stopSelf for its start id. startForegroundNotification must run
 * before any handler, because it creates the notification builder that every progress update
 * writes to.
 */
package alpha.sticker.maker.services

import alpha.sticker.maker.BackupActivity
import alpha.sticker.maker.R
import alpha.sticker.maker.StickerTools2
import alpha.sticker.model.Sticker
import alpha.sticker.model.StickerPack
import android.app.ForegroundServiceStartNotAllowedException
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.BroadcastReceiver
import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.ServiceInfo
import android.net.Uri
import android.os.Build
import android.os.IBinder
import android.os.PowerManager
import android.provider.OpenableColumns
import android.util.Log
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.app.ServiceCompat
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.google.api.client.googleapis.auth.oauth2.GoogleCredential
import com.google.api.client.googleapis.media.MediaHttpDownloader
import com.google.api.client.googleapis.media.MediaHttpDownloaderProgressListener
import com.google.api.client.googleapis.media.MediaHttpUploader
import com.google.api.client.googleapis.media.MediaHttpUploaderProgressListener
import com.google.common.util.concurrent.AtomicDouble
import com.google.gson.Gson
import app.drive.DriveFileInfo
import app.drive.DriveServiceHelper
import com.facebook.drawee.backends.pipeline.Fresco
import java.io.File
import java.io.FileInputStream
import java.io.FileNotFoundException
import java.io.FileOutputStream
import java.io.IOException
import java.util.concurrent.atomic.AtomicBoolean
import alpha.draw.store.AppExecutors
import alpha.draw.store.FileStickerDatabase
import alpha.draw.store.ShortcutHelper
import alpha.draw.store.StickerDatabase
import alpha.draw.store.StickerPackLoader

/**
 * A started, unbound service: onBind returns null, so callers reach it only through start intents,
 * and it answers through local broadcasts and the status saved in shared preferences.
 */
class BackupService : Service() {

    /**
     * Assigned in onCreate. Every notify call and the channel creation go through it, so it must
     * exist before onStartCommand runs.
     */
    private lateinit var notificationManager: NotificationManagerCompat
    /**
     * A single builder, assigned in startForegroundNotification and then changed in place by
     * updateNotificationProgress. Reading it before that assignment throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var notificationBuilder: NotificationCompat.Builder
    /**
     * Registered in onCreate and unregistered in onDestroy, so it answers pings only while the
     * service instance exists.
     */
    private val pingReceiver = PingReceiver()

    /**
     * Every notify call checks this first, so nothing is posted while the user has notifications
     * turned off for the app.
     */
    private fun areNotificationsEnabled(): Boolean {
        return notificationManager.areNotificationsEnabled()
    }

    /**
     * Regenerates one sticker's image through AppExecutors.rebuildStickersDefault. A
     * StickerException is only printed, so one failed sticker does not stop refreshPackAfterImport
     * from handling the rest of the pack.
     */
    private fun buildStickerWebp(sticker: Sticker, pack: StickerPack) {
        try {
            AppExecutors.getInstance().rebuildStickersDefault(this, pack.identifier, sticker.imageFileName, null)
        } catch (e: AppExecutors.StickerException) {
            e.printStackTrace()
        }
    }

    /**
     * Works in two phases. First it copies the live database file into
     * cache/FreeStickerMaker/backup.db under the database lock (progress step 4, failure code 2).
     * Then it packs that copy into "<target>.tmp" with StickerTools2.createBackup (step 2, failure
     * code 3). Finally it moves the result over the target path. The method returns as soon as the
     * work is queued.
     */
    private fun backupToLocalFile(intent: Intent, callback: BackupListener?) {
        // A missing extra throws synchronously. doGenericAction catches that and reports it as a
        // failure of the whole action.
        val externalBackupFilePath = intent.getStringExtra("ARG_LOCAL_FILE_PATH")
            ?: throw IllegalStateException("ARG_BACKUP_FILE_PATH required")

        // Written inside the locked copy and read after runLocked returns. It is the only signal
        // that the compression phase may start.
        val backupCopied = AtomicBoolean(false)
        // A local var captured and changed inside the lambda. It becomes true only when
        // createBackup returns without an IOException, and only then is the target file replaced.
        var primaryBackupCreationComplete = false

        val db = StickerDatabase(this)

        // The source of the copy, and also the denominator of the copy-progress percentage.
        val localDatabaseFile = this.getDatabasePath(db.databaseName)
        val primaryBackupFile = File(externalBackupFilePath)
        // Writing to a sibling ".tmp" file means an existing backup at the target path is replaced
        // only after a complete archive exists. A leftover tmp file from an earlier run is removed
        // first.
        val primaryTempBackupFile = File(externalBackupFilePath + ".tmp")
        if (primaryTempBackupFile.exists()) {
            primaryTempBackupFile.delete()
        }

        // handleRestoreAction uses this same cache directory and the same backup.db name for its
        // decompressed database.
        val dirExternalBackupTmp =
            File(this.cacheDir.absolutePath, "FreeStickerMaker")
        if (!dirExternalBackupTmp.exists()) {
            dirExternalBackupTmp.mkdirs()
        }
        val externalBackupTmpFile = File(dirExternalBackupTmp, "backup.db")

        // Tells the copy poller to keep running. It is cleared in the copy's finally block whether
        // the copy succeeded or not.
        val isLocalBackupActive = AtomicBoolean()
        isLocalBackupActive.set(true)

        // The copy poller runs only when there is a listener. It reports how much of the database
        // has been copied so far and holds at 99 until the copy ends, then sends 100.
        if (callback != null) {
            AppExecutors.BackgroundExecutor.getInstance().execute(Runnable {
                while (isLocalBackupActive.get()) {
                    if (externalBackupTmpFile.exists()) {
                        var tmpSize = externalBackupTmpFile.length()
                        val realSize = localDatabaseFile.length()
                        // Long arithmetic before narrowing to Int. For example, 3,000,000 bytes
                        // copied of 4,000,000 gives 3,000,000*100/4,000,000 = 75. A size of
                        // 4,000,000 of 4,000,000 would give 100, which the next check caps at 99.
                        var step = (tmpSize * 100 / realSize).toInt()
                        if (step > 99) {
                            step = 99
                        }
                        callback.onProgress(4, step.toDouble())
                    }
                    try {
                        Thread.sleep(200)
                    } catch (e: InterruptedException) {
                        e.printStackTrace()
                    }
                }
                // Sent once after the flag is cleared, so the final value for step 4 is always
                // 100, even when the copy failed.
                callback.onProgress(4, 100.0)
            })
        }

        AppExecutors.BackgroundExecutor.getInstance().execute(Runnable {
            // copy the live database while nobody else writes to it
            db.runLocked(Runnable {
                try {
                    // createNewFile does nothing if the file already exists. copyFile then writes
                    // the contents either way.
                    externalBackupTmpFile.createNewFile()
                    StickerTools2.copyFile(localDatabaseFile, externalBackupTmpFile)
                    backupCopied.set(true)
                } catch (e: IOException) {
                    // A partial copy is removed so it is never compressed or restored later. The
                    // listener gets code 2.
                    if (externalBackupTmpFile.exists()) {
                        externalBackupTmpFile.delete()
                    }
                    callback?.onFailure(e, 2)
                } finally {
                    isLocalBackupActive.set(false)
                }
            })
            // The compression phase runs only after a successful copy. On a copy failure the
            // listener has already received onFailure.
            if (backupCopied.get()) {

                // A one-element array used as a shared mutable cell. It is handed to createBackup,
                // and the poller forwards whatever index 0 holds every 200 ms.
                val compressProgress = IntArray(1)
                val isCompressActive = AtomicBoolean()
                isCompressActive.set(true)
                if (callback != null) {
                    AppExecutors.BackgroundExecutor.getInstance().execute(Runnable {
                        while (isCompressActive.get()) {
                            callback.onProgress(2, compressProgress[0].toDouble())
                            try {
                                Thread.sleep(200)
                            } catch (e: InterruptedException) {
                                e.printStackTrace()
                            }
                        }
                        callback.onProgress(2, 100.0)
                    })
                }

                try {
                    // Creates the tmp target before createBackup writes into it.
                    primaryTempBackupFile.createNewFile()
                    StickerTools2.createBackup(
                        externalBackupTmpFile,
                        primaryTempBackupFile,
                        "BACKUP_ENCRYPTION_KEY_PLACEHOLDER",
                        compressProgress
                    )

                    primaryBackupCreationComplete = true
                } catch (e: IOException) {
                    // A half-written archive is deleted so it can never be renamed into place. The
                    // listener gets code 3.
                    if (primaryTempBackupFile.exists()) {
                        primaryTempBackupFile.delete()
                    }
                    callback?.onFailure(e, 3)
                } finally {
                    // Stops the compression poller and always deletes the intermediate database
                    // copy, whether packing succeeded or failed.
                    isCompressActive.set(false)
                    if (externalBackupTmpFile.exists()) {
                        externalBackupTmpFile.delete()
                    }
                }

                // The old backup is deleted first and the finished tmp file is renamed onto the
                // target path. onSuccess follows, so it fires only on this path.
                if (primaryBackupCreationComplete) {
                    if (primaryBackupFile.exists()) {
                        primaryBackupFile.delete()
                    }
                    primaryTempBackupFile.renameTo(primaryBackupFile)

                    callback?.onSuccess()
                }
            }
        })
    }

    /**
     * Creates a local backup (action 1). It delegates to doGenericAction, which reads the action
     * from the intent again.
     */
    private fun handleCreateBackup(intent: Intent, startId: Int) {
        doGenericAction(intent, startId)
    }

    /**
     * Exports a backup (action 3) through the shared generic path.
     */
    private fun handleExportBackup(intent: Intent, startId: Int) {
        doGenericAction(intent, startId)
    }

    // Runs actions 1 to 4; actions 5 and 6 have their own handlers.
    private fun doGenericAction(intent: Intent, startId: Int) {

        // onStartCommand routes only actions 1 to 4 here, so the when blocks below never reach
        // their throwing branches in practice.
        val action = intent.getIntExtra("ARG_BACKUP_SERVICE_ACTION", -1)
        val powerManager = applicationContext.getSystemService(Context.POWER_SERVICE) as PowerManager
        // The tag includes the action number, for example "<package>:BackupService:actionType_2"
        // for an upload.
        val wakeLock = powerManager.newWakeLock(
            PowerManager.PARTIAL_WAKE_LOCK,
            applicationContext.packageName + ":BackupService:actionType_" + action
        )
        // This is the SYNC_ACTION_TYPE sent when the worker's listener reports a failure: action 1
        // sends 4, 2 sends 16, 3 sends 13 and 4 sends 10.
        val broadcastErrorCode = when (action) {
            1 -> 4
            2 -> 16
            3 -> 13
            4 -> 10
            5, 6 -> throw IllegalStateException("This action $action can't be run with doGenericAction()")
            else -> throw IllegalStateException("ARG_BACKUP_SERVICE_ACTION is required and must be valid")
        }
        // Both ids are declared outside the try block so the listener object created inside it can
        // capture them.
        var completeActionId = 0
        var syncActionId = 0
        // This is the error code saved and broadcast when setting up the action throws before the
        // worker takes over: action 1 uses 1, 2 uses 13, 3 uses 11 and 4 uses 7.
        val errorCode = when (action) {
            1 -> 1
            2 -> 13
            3 -> 11
            4 -> 7
            else -> throw IllegalStateException("ARG_BACKUP_SERVICE_ACTION is required and must be valid")
        }
        try {
            // The lock is acquired without a timeout. Every terminal path (listener success,
            // listener failure and the catch below) releases it when it is held.
            wakeLock.acquire()
            // Broadcast as a status before the worker starts: action 1 sends 2, 2 sends 14, 3
            // sends 11 and 4 sends 8.
            completeActionId = when (action) {
                1 -> 2
                2 -> 14
                3 -> 11
                4 -> 8
                else -> throw IllegalStateException("ARG_BACKUP_SERVICE_ACTION is required and must be valid")
            }

            // Broadcast as the SYNC_ACTION_TYPE on success: action 1 sends 3, 2 sends 15, 3 sends
            // 12 and 4 sends 9.
            syncActionId = when (action) {
                1 -> 3
                2 -> 15
                3 -> 12
                4 -> 9
                else -> throw IllegalStateException("ARG_BACKUP_SERVICE_ACTION is required and must be valid")
            }

            val callback = object : BackupListener {
                // Set by both onSuccess and onFailure. After that, late values from pollers that
                // are still running are still broadcast but no longer re-post the progress
                // notification.
                private var errorOccured = false

                override fun onProgress(step: Int, progress: Double) {
                    if (!errorOccured) {
                        updateNotificationProgress(action, step, progress, true)
                    }
                    broadcastProgress(action, step, progress)
                }

                // Order on success: result notification, sync broadcast, status saved with result
                // 0, wake lock released, and finally stopSelf.
                override fun onSuccess() {
                    errorOccured = true
                    showResultNotification(action)
                    broadcastSync(syncActionId, action)
                    writeStatus(applicationContext, action, 0)
                    if (wakeLock.isHeld) {
                        wakeLock.release()
                    }
                    // stopSelf(startId) stops the service only if no newer start command has
                    // arrived since, so a later job keeps it alive.
                    stopSelf(startId)
                }

                // Forwards the worker's own error code. The broadcast type comes from
                // broadcastErrorCode, and the saved status uses result 1.
                override fun onFailure(e: Exception, errorCode: Int) {
                    errorOccured = true
                    broadcastError(broadcastErrorCode, action, e.message, errorCode)
                    writeStatus(applicationContext, action, 1, errorCode, e.message)
                    if (wakeLock.isHeld) {
                        wakeLock.release()
                    }
                    stopSelf(startId)
                }
            }
            // Sent before dispatch so receivers see the start before any progress broadcast.
            broadcastStatus(completeActionId)
            // Each worker validates its extras and queues background work, then returns. Only a
            // synchronous throw, such as a missing extra, reaches the catch below.
            when (action) {
                1 -> backupToLocalFile(intent, callback)
                2 -> uploadToDrive(intent, callback)
                3 -> exportToUri(intent, callback)
                4 -> handleRestoreAction(intent, callback)
                else -> throw IllegalStateException("ARG_BACKUP_SERVICE_ACTION is required and must be valid")
            }
        } catch (e: Exception) {
            e.printStackTrace()
            // This path broadcasts type 4 for every action, unlike the listener path, which uses
            // broadcastErrorCode. The saved code is errorCode.
            broadcastError(4, action, e.message, errorCode)
            writeStatus(applicationContext, action, 1, errorCode, e.message)
            if (wakeLock.isHeld) {
                wakeLock.release()
            }
            stopSelf(startId)
        }
    }

    /**
     * Action 5: downloads a Drive file to ARG_LOCAL_FILE_PATH, then restores from it. The
     * broadcasts are status 5 at the start, sync 6 after the download, status 8 before the restore
     * and sync 9 on success. Download errors use type 7 and restore errors use type 10.
     */
    private fun runDriveBackup(intent: Intent, startId: Int) {
        val powerManager = applicationContext.getSystemService(Context.POWER_SERVICE) as PowerManager
        val wakeLock = powerManager.newWakeLock(
            PowerManager.PARTIAL_WAKE_LOCK,
            applicationContext.packageName + ":BackupService"
        )
        // Read again from the intent. onStartCommand sends only action 5 here, and that value
        // labels all notifications and broadcasts.
        val initAction = intent.getIntExtra("ARG_BACKUP_SERVICE_ACTION", -1)
        try {
            wakeLock.acquire()
            broadcastStatus(5)
            downloadFromDrive(intent, object : BackupListener {
                // The nested restore listener reads this same field, so an outcome at either stage
                // silences progress notifications for both.
                private var errorOccured = false

                override fun onProgress(step: Int, progress: Double) {
                    if (!errorOccured) {
                        updateNotificationProgress(initAction, step, progress, true)
                    }
                    broadcastProgress(initAction, step, progress)
                }

                override fun onSuccess() {
                    try {
                        broadcastSync(6, initAction)
                        broadcastStatus(8)

                        // handleRestoreAction throws synchronously on missing extras, which lands
                        // in the catch below with code 7.
                        handleRestoreAction(intent, object : BackupListener {
                            override fun onProgress(step: Int, progress: Double) {
                                if (!errorOccured) {
                                    updateNotificationProgress(initAction, step, progress, true)
                                }
                                broadcastProgress(initAction, step, progress)
                            }

                            override fun onSuccess() {
                                errorOccured = true
                                showResultNotification(initAction)
                                broadcastSync(9, initAction)
                                writeStatus(applicationContext, initAction, 0)
                                if (wakeLock.isHeld) {
                                    wakeLock.release()
                                }
                                stopSelf(startId)
                            }

                            override fun onFailure(e: Exception, errorCode: Int) {
                                errorOccured = true
                                broadcastError(10, initAction, e.message, errorCode)
                                writeStatus(applicationContext, initAction, 1, errorCode, e.message)
                                if (wakeLock.isHeld) {
                                    wakeLock.release()
                                }
                                stopSelf(startId)
                            }
                        })
                    } catch (e: Exception) {
                        // Covers throws from the sync broadcast, the status broadcast and restore
                        // setup. It reports type 10 with code 7 and ends the job.
                        errorOccured = true
                        e.printStackTrace()
                        broadcastError(10, initAction, e.message, 7)
                        writeStatus(applicationContext, initAction, 1, 7, e.message)
                        if (wakeLock.isHeld) {
                            wakeLock.release()
                        }
                        stopSelf(startId)
                    }
                }

                override fun onFailure(e: Exception, errorCode: Int) {
                    errorOccured = true
                    // The download failed, so no restore is attempted. Type 7 is broadcast with
                    // the downloader's code, which is 4.
                    broadcastError(7, initAction, e.message, errorCode)
                    writeStatus(applicationContext, initAction, 1, errorCode, e.message)
                    if (wakeLock.isHeld) {
                        wakeLock.release()
                    }
                    stopSelf(startId)
                }
            })
        } catch (e: Exception) {
            // Reached when downloadFromDrive throws before the download starts, for example on a
            // missing token, path or file id. It saves code 4.
            e.printStackTrace()
            broadcastError(7, initAction, e.message, 4)
            writeStatus(applicationContext, initAction, 1, 4, e.message)
            if (wakeLock.isHeld) {
                wakeLock.release()
            }
            stopSelf(startId)
        }
    }

    /**
     * Action 6: mirrors runDriveBackup step by step with the same status, sync and error numbers.
     * The only difference is that the file comes from the content URI in
     * ARG_EXTERNAL_BACKUP_FILE_URI through copyFromUri.
     */
    private fun runExternalImport(intent: Intent, startId: Int) {
        val powerManager = applicationContext.getSystemService(Context.POWER_SERVICE) as PowerManager
        val wakeLock = powerManager.newWakeLock(
            PowerManager.PARTIAL_WAKE_LOCK,
            applicationContext.packageName + ":BackupService"
        )
        // Only action 6 reaches this method, so this value labels the notifications and broadcasts
        // as an external import.
        val initAction = intent.getIntExtra("ARG_BACKUP_SERVICE_ACTION", -1)
        try {
            wakeLock.acquire()
            broadcastStatus(5)
            copyFromUri(intent, object : BackupListener {
                private var errorOccured = false

                override fun onProgress(step: Int, progress: Double) {
                    if (!errorOccured) {
                        updateNotificationProgress(initAction, step, progress, true)
                    }
                    broadcastProgress(initAction, step, progress)
                }

                override fun onSuccess() {
                    try {
                        broadcastSync(6, initAction)
                        broadcastStatus(8)

                        // Restores from the file just copied to ARG_LOCAL_FILE_PATH. Its outcome
                        // ends the job exactly as in runDriveBackup.
                        handleRestoreAction(intent, object : BackupListener {
                            override fun onProgress(step: Int, progress: Double) {
                                if (!errorOccured) {
                                    updateNotificationProgress(initAction, step, progress, true)
                                }
                                broadcastProgress(initAction, step, progress)
                            }

                            override fun onSuccess() {
                                errorOccured = true
                                showResultNotification(initAction)
                                broadcastSync(9, initAction)
                                writeStatus(applicationContext, initAction, 0)
                                if (wakeLock.isHeld) {
                                    wakeLock.release()
                                }
                                stopSelf(startId)
                            }

                            override fun onFailure(e: Exception, errorCode: Int) {
                                errorOccured = true
                                broadcastError(10, initAction, e.message, errorCode)
                                writeStatus(applicationContext, initAction, 1, errorCode, e.message)
                                if (wakeLock.isHeld) {
                                    wakeLock.release()
                                }
                                stopSelf(startId)
                            }
                        })
                    } catch (e: Exception) {
                        errorOccured = true
                        e.printStackTrace()
                        broadcastError(10, initAction, e.message, 7)
                        writeStatus(applicationContext, initAction, 1, 7, e.message)
                        if (wakeLock.isHeld) {
                            wakeLock.release()
                        }
                        stopSelf(startId)
                    }
                }

                override fun onFailure(e: Exception, errorCode: Int) {
                    errorOccured = true
                    // The copy failed, so the restore is skipped. The code comes from copyFromUri:
                    // 5 when the URI cannot be opened, 6 for other I/O errors.
                    broadcastError(7, initAction, e.message, errorCode)
                    writeStatus(applicationContext, initAction, 1, errorCode, e.message)
                    if (wakeLock.isHeld) {
                        wakeLock.release()
                    }
                    stopSelf(startId)
                }
            })
        } catch (e: Exception) {
            e.printStackTrace()
            // A synchronous throw from copyFromUri, such as a missing URI or path extra, is saved
            // with code 4.
            broadcastError(7, initAction, e.message, 4)
            writeStatus(applicationContext, initAction, 1, 4, e.message)
            if (wakeLock.isHeld) {
                wakeLock.release()
            }
            stopSelf(startId)
        }
    }

    /**
     * Restores from a local file (action 4) through the shared generic path.
     */
    private fun handleRestoreBackup(intent: Intent, startId: Int) {
        doGenericAction(intent, startId)
    }

    /**
     * Uploads to Drive (action 2) through the shared generic path.
     */
    private fun handleUploadAction(intent: Intent, startId: Int) {
        doGenericAction(intent, startId)
    }

    /**
     * Needs three extras and throws if any of them is missing. It builds a Drive client from a
     * bare access token and downloads the file with the given id to the local path. Progress is
     * reported as step 100, and a failure reports code 4.
     */
    private fun downloadFromDrive(intent: Intent, callback: BackupListener?) {
        val accessToken = intent.getStringExtra("ARG_DRIVE_ACCESS_TOKEN")
            ?: throw IllegalStateException("ARG_DRIVE_ACCESS_TOKEN required")

        val externalBackupTmpFilePath = intent.getStringExtra("ARG_LOCAL_FILE_PATH")
                ?: throw IllegalStateException("ARG_BACKUP_FILE_PATH required")

        val driveFileId = intent.getStringExtra("ARG_DRIVE_FILE_ID")
            ?: throw IllegalStateException("ARG_DRIVE_BACKUP_FILE_ID required")

        val credential = GoogleCredential().setAccessToken(accessToken)
        val driveHelper = DriveServiceHelper(DriveServiceHelper.createDriveWithTimeout(credential, "FreeStickerMaker", 180000))

        val tmpBackupFile = File(externalBackupTmpFilePath)
        // MediaHttpDownloader.getProgress is a fraction from 0 to 1, so 0.25 is reported as 25.0.
        driveHelper.downloadFile(tmpBackupFile, driveFileId, object : MediaHttpDownloaderProgressListener {
            override fun progressChanged(downloader: MediaHttpDownloader) {
                val progress = downloader.progress * 100
                callback?.onProgress(100, progress)
            }
        })
            .addOnSuccessListener { _ ->
                Log.d("BackupService", "onSuccess Download")
                if (callback != null) {
                    callback.onSuccess()
                }
            }
            .addOnFailureListener { e ->
                e.printStackTrace()
                // A partial download is deleted so the restore step can never read a truncated
                // file.
                if (tmpBackupFile.exists()) {
                    tmpBackupFile.delete()
                }
                callback?.onFailure(e, 4)
            }
    }

    /**
     * Copies the document behind a content URI into the local path in 1024-byte chunks. Progress
     * is reported as step 100. FileNotFoundException maps to code 5 and any other IOException to
     * code 6.
     */
    private fun copyFromUri(intent: Intent, callback: BackupListener?) {
        val externalBackupFileUri =
            (if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) intent.getParcelableExtra(
                "ARG_EXTERNAL_BACKUP_FILE_URI",
                Uri::class.java
            )
            else intent.getParcelableExtra<Uri>("ARG_EXTERNAL_BACKUP_FILE_URI"))
                ?: throw IllegalStateException("ARG_EXTERNAL_BACKUP_FILE_URI required")

        val externalBackupTmpFilePath = intent.getStringExtra("ARG_LOCAL_FILE_PATH")
            ?: throw IllegalStateException("ARG_BACKUP_FILE_PATH required")

        // Asks the provider for OpenableColumns.SIZE. A null cursor or an empty result yields -1.
        val length = contentResolver.query(externalBackupFileUri, null, null, null, null, null)?.use {
            if (it.moveToFirst()) {
                it.getLong(it.getColumnIndex(OpenableColumns.SIZE))
            } else -1L
        } ?: -1L
        // An unknown or zero size turns off the percentage tracking and the progress poller. Only
        // the final success or failure is reported then.
        val hasValidLength = length > 0L

        val isActive = AtomicBoolean(true)
        val copyProgress = AtomicDouble(0.0)
        if (hasValidLength && callback != null) {
            AppExecutors.BackgroundExecutor.getInstance().execute(Runnable {
                while (isActive.get()) {
                    callback.onProgress(100, copyProgress.get())
                    try {
                        Thread.sleep(200)
                    } catch (e: InterruptedException) {
                        e.printStackTrace()
                    }
                }
                callback.onProgress(100, 100.0)
            })
        }

        val tmpBackupFile = File(externalBackupTmpFilePath)
        AppExecutors.BackgroundExecutor.getInstance().execute(Runnable {
            try {
                // If the resolver returns null, nothing is copied and onSuccess is still called.
                val inputStream = contentResolver.openInputStream(externalBackupFileUri)
                if (inputStream != null) {
                    inputStream.use {
                        FileOutputStream(tmpBackupFile).use { outputStream ->
                            // create a buffer
                            val buf = ByteArray(1024)
                            var len: Int
                            var acc = 0.0
                            // For example, with a reported size of 2048 bytes, the first 1024-byte
                            // chunk sets the progress to 50.0 and the second to 100.0.
                            while ((inputStream.read(buf).also { len = it }) != -1) {
                                outputStream.write(buf, 0, len)
                                if (hasValidLength) {
                                    acc += len.toDouble()
                                    val progress = acc * 100 / length
                                    // The cap keeps the percentage at 100 when the provider
                                    // reported fewer bytes than the stream actually delivers.
                                    copyProgress.set(progress.coerceAtMost(100.0))
                                }
                            }
                        }
                    }
                }
                if (callback != null) {
                    callback.onSuccess()
                }
            } catch (e: FileNotFoundException) {
                e.printStackTrace()
                if (callback != null) {
                    callback.onFailure(e, 5)
                }
            } catch (e: IOException) {
                e.printStackTrace()
                if (tmpBackupFile.exists()) {
                    tmpBackupFile.delete()
                }
                if (callback != null) {
                    callback.onFailure(e, 6)
                }
            } finally {
                // Stops the poller on every outcome. The poller then sends its final 100.
                isActive.set(false)
            }
        })
    }

    /**
     * The reverse of copyFromUri: it streams the local backup at ARG_LOCAL_FILE_PATH into the
     * given content URI. Progress is reported as step 4, and any IOException, including a missing
     * local file, maps to code 12.
     */
    private fun exportToUri(intent: Intent, callback: BackupListener?) {

        val externalBackupFileUri =
            (if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) intent.getParcelableExtra(
                "ARG_EXTERNAL_BACKUP_FILE_URI",
                Uri::class.java
            )
            else intent.getParcelableExtra<Uri>("ARG_EXTERNAL_BACKUP_FILE_URI"))
                ?: throw IllegalStateException("ARG_EXTERNAL_BACKUP_FILE_URI required")

        val externalBackupTmpFilePath = intent.getStringExtra("ARG_LOCAL_FILE_PATH")
                ?: throw IllegalStateException("ARG_BACKUP_FILE_PATH required")

        val isActive = AtomicBoolean(true)
        val copyProgress = AtomicDouble( 0.0)
        if (callback != null) {
            AppExecutors.BackgroundExecutor.getInstance().execute(Runnable {
                while (isActive.get()) {
                    callback.onProgress(4, copyProgress.get())
                    try {
                        Thread.sleep(200)
                    } catch (e: InterruptedException) {
                        e.printStackTrace()
                    }
                }
                callback.onProgress(4, 100.0)
            })
        }

        val tmpBackupFile = File(externalBackupTmpFilePath)
        AppExecutors.BackgroundExecutor.getInstance().execute(Runnable {
            try {
                // A null stream skips the copy, and onSuccess is still called.
                val outputStream = contentResolver.openOutputStream(externalBackupFileUri)
                if (outputStream != null) {
                    outputStream.use {
                        FileInputStream(tmpBackupFile).use { input ->
                            // create a buffer
                            val buf = ByteArray(1024)
                            var len: Int
                            var acc = 0.0
                            while ((input.read(buf).also { len = it }) != -1) {
                                outputStream.write(buf, 0, len)
                                acc += len.toDouble()
                                // The denominator is the local file's length, read again for each
                                // chunk. For a 10,240-byte file, 3 chunks give 3072*100/10240 =
                                // 30.0. An empty file never enters the loop.
                                val progress = acc * 100 / tmpBackupFile.length()
                                copyProgress.set(progress.coerceAtMost(100.0))
                            }
                        }
                    }
                }
                if (callback != null) {
                    callback.onSuccess()
                }
            } catch (e: IOException) {
                e.printStackTrace()
                callback?.onFailure(e, 12)
            } finally {
                isActive.set(false)
            }
        })
    }

    /**
     * Each call returns a fresh builder whose tap opens BackupActivity. The fixed request code 101
     * together with FLAG_UPDATE_CURRENT means every call reuses and updates the same
     * PendingIntent. It starts as ongoing, and showResultNotification turns that off.
     */
    private fun createNotificationBuilder(): NotificationCompat.Builder {
        val resultIntent = Intent(applicationContext, BackupActivity::class.java)
        resultIntent.addFlags(Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED)
        val resultPendingIntent: PendingIntent =
            PendingIntent.getActivity(
                applicationContext,
                101,
                resultIntent,
                PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
            )
        return NotificationCompat.Builder(this, "backup-channel-id")
            .setSmallIcon(R.mipmap.ic_launcher)
            .setPriority(3)
            .setCategory(NotificationCompat.CATEGORY_SERVICE)
            .setOnlyAlertOnce(true)
            .setContentIntent(resultPendingIntent)
            .setOngoing(true)
            .setAutoCancel(true)
    }

    /**
     * Requires the archive path and an explicit ARG_REMOVE_BACKUP_AFTER_DECOMPRESS. The hasExtra
     * check stops the false default from being used silently. It unpacks the archive into
     * cache/FreeStickerMaker (step 101), then merges the resulting backup.db into the app database
     * (step 102).
     */
    private fun handleRestoreAction(intent: Intent, callback: BackupListener?) {
        val externalBackupFilePath = intent.getStringExtra("ARG_LOCAL_FILE_PATH")
            ?: throw IllegalStateException("ARG_BACKUP_FILE_PATH required")

        if (!intent.hasExtra("ARG_REMOVE_BACKUP_AFTER_DECOMPRESS")) {
            throw IllegalStateException("ARG_REMOVE_BACKUP_AFTER_DECOMPRESS required")
        }

        val removeAfterDecompress = intent.getBooleanExtra("ARG_REMOVE_BACKUP_AFTER_DECOMPRESS", false)

        AppExecutors.BackgroundExecutor.getInstance().execute(Runnable {
            val outputDir = File(cacheDir.absolutePath, "FreeStickerMaker")
            if (!outputDir.exists()) {
                outputDir.mkdirs()
            }
            val backupFile = File(outputDir, "backup.db")
            // Clears a leftover backup.db so a stale database from an earlier run cannot be
            // imported if restoreBackup writes nothing.
            if (backupFile.exists()) {
                backupFile.delete()
            }
            val backupTmpFile = File(externalBackupFilePath)

            val isActive = AtomicBoolean()
            isActive.set(true)
            // Handed to restoreBackup as its progress cell. The poller forwards index 0 every 200
            // ms.
            val uncompressProgress = IntArray(1)
            if (callback != null) {
                AppExecutors.BackgroundExecutor.getInstance().execute(Runnable {
                    while (isActive.get()) {
                        callback.onProgress(101, uncompressProgress[0].toDouble())
                        try {
                            Thread.sleep(200)
                        } catch (e: InterruptedException) {
                            e.printStackTrace()
                        }
                    }
                    callback.onProgress(101, 100.0)
                })
            }
            try {

                StickerTools2.restoreBackup(
                    backupTmpFile,
                    outputDir,
                    "BACKUP_ENCRYPTION_KEY_PLACEHOLDER",
                    uncompressProgress
                )

            } catch (e: StickerTools2.BackupVersionException) {

                // Checked before the general Exception catch, so a backup-version error gets code
                // 9 instead of 10.
                e.printStackTrace()
                if (backupFile.exists()) {
                    backupFile.delete()
                }
                callback?.onFailure(e, 9)
                // Skips the import phase. The finally block below still runs first, stopping the
                // poller and possibly deleting the archive.
                return@Runnable

            } catch (e: Exception) {

                e.printStackTrace()
                if (backupFile.exists()) {
                    backupFile.delete()
                }
                callback?.onFailure(e, 10)
                return@Runnable

            } finally {
                isActive.set(false)
                // When requested, the source archive is deleted whether unpacking succeeded or
                // failed, so a failed restore from a downloaded file does not leave it behind.
                if (removeAfterDecompress) {
                    if (backupTmpFile.exists()) {
                        backupTmpFile.delete()
                    }
                }
            }

            val isActiveImport = AtomicBoolean()
            isActiveImport.set(true)
            // importDatabase writes this cell, and the step-102 poller forwards it.
            val importProgress = IntArray(1)
            if (callback != null) {
                AppExecutors.BackgroundExecutor.getInstance().execute(Runnable {
                    while (isActiveImport.get()) {
                        callback.onProgress(102, importProgress[0].toDouble())
                        try {
                            Thread.sleep(200)
                        } catch (e: InterruptedException) {
                            e.printStackTrace()
                        }
                    }
                    callback.onProgress(102, 100.0)
                })
            }
            try {
                // Runs synchronously on this worker thread. Its listener outcomes go straight to
                // the caller's listener with their own codes (7, 8 or 9).
                importDatabase(backupFile, importProgress, object : CompletionListener {
                    override fun onFailure(e: Exception, errorCode: Int) {
                        callback?.onFailure(e, errorCode)
                    }

                    override fun onSuccess() {
                        callback?.onSuccess()
                    }
                })
            } catch (e: Exception) {
                e.printStackTrace()
                // Covers throws that escape importDatabase, such as errors opening either
                // database. They are reported with code 7.
                callback?.onFailure(e, 7)
            } finally {
                isActiveImport.set(false)
                // The decompressed database is deleted after every import attempt.
                if (backupFile.exists()) {
                    backupFile.delete()
                }
            }
        })
    }

    /**
     * Merges the sticker packs from a backup database into the app database. A backup with a newer
     * schema version is refused with code 9. An older one is first upgraded inside a transaction,
     * and an upgrade failure gives code 8. The merge itself is one transaction, followed by
     * content-provider notifications, cache eviction, pack refresh and shortcut publishing.
     */
    private fun importDatabase(inputFile: File, progress: IntArray, listener: CompletionListener?) {
        var useProgress = true
        // Passing an empty array turns off all progress writes.
        if (progress.size == 0) {
            useProgress = false
        }
        if (useProgress) {
            progress[0] = 0
        }

        val importDatabase = FileStickerDatabase(this, inputFile)
        val internalDatabase = StickerDatabase(this)
        importDatabase.openWritableDatabase()
        internalDatabase.openWritableDatabase()

        // A backup made by a newer schema cannot be read safely, so it is rejected with the
        // message "NEWER_BACKUP" before anything is copied.
        if (importDatabase.databaseVersion > internalDatabase.databaseVersion) {
            importDatabase.closeDatabase()
            listener?.onFailure(RuntimeException("NEWER_BACKUP"), 9)
            return
        }
        if (importDatabase.databaseVersion < internalDatabase.databaseVersion) {
            if (useProgress) {
                // 5 marks that a schema upgrade of the backup is under way.
                progress[0] = 5
            }
            importDatabase.beginTransaction()
            var upgradeFailed = false
            try {
                importDatabase.upgradeDatabase(internalDatabase.databaseVersion)
                importDatabase.markTransactionSuccessful()
            } catch (e: Exception) {
                upgradeFailed = true
                listener?.onFailure(e, 8)
                return
            } finally {
                importDatabase.endTransaction()
                // The backup database is closed here only on failure, because that early return
                // happens before the outer try/finally that normally closes it.
                if (upgradeFailed) {
                    importDatabase.closeDatabase()
                }
            }
        }

        try {
            val packs = StickerPackLoader.readStickerPacks(importDatabase) as List<StickerPack>

            // Collects only the packs that replaced an existing pack. Only those get
            // refreshPackAfterImport later.
            val packsImported = ArrayList<StickerPack>()

            internalDatabase.beginTransaction()
            try {
                var i = 0
                for (pack in packs) {

                    // Pack already exists, lets remove it
                    if (internalDatabase.hasPackRow(pack.identifier)) {

                        // Retain original state
                        pack.version = internalDatabase.getImageDataVersion(pack.identifier)
                        // Deleting first and then calling addPack below replaces an existing pack
                        // completely instead of merging it. Packs that do not exist yet skip this
                        // branch.
                        internalDatabase.deletePack(pack.identifier)
                        packsImported.add(pack)
                    }

                    internalDatabase.addPack(pack)

                    val packData = importDatabase.getPackData(pack.identifier)
                    if (packData != null) {
                        internalDatabase.addPackData(packData)
                    }

                    // The tray icon's row is copied the same way as a sticker image. A missing row
                    // is skipped.
                    val trayFileData = importDatabase.getStickerFileData(pack.trayImageFile, pack.identifier)
                    if (trayFileData != null) {
                        internalDatabase.addStickerFileData(trayFileData)
                    }

                    for (sticker in pack.stickers) {


                        // A sticker without a file-data row in the backup has none of its data
                        // copied: no image row, no frames and no auto tags.
                        val stickerFileData = importDatabase.getStickerFileData(sticker.imageFileName, pack.identifier)
                        if (stickerFileData != null) {
                            internalDatabase.addStickerFileData(stickerFileData)

                            // Frames are copied separately only for animated stickers whose image
                            // row has dirtyFrames set. The cursor is closed even if the insert
                            // throws.
                            if (sticker.animated && stickerFileData.dirtyFrames) {
                                val framesCursor = importDatabase.queryFrames(sticker.imageFileName, pack.identifier)
                                try {
                                    internalDatabase.addFramesFromCursor(framesCursor)
                                } finally {
                                    framesCursor.close()
                                }
                            }

                            // Auto tags are copied for every sticker that has file data. The
                            // cursor is closed in finally even if the insert throws.
                            val autoTagsCursor = importDatabase.queryAutoTags(
                                pack.identifier,
                                sticker.imageFileName,
                                null
                            )
                            try {
                                internalDatabase.addAutoTagsFromCursor(
                                    pack.identifier,
                                    sticker.imageFileName,
                                    autoTagsCursor
                                )
                            } finally {
                                autoTagsCursor.close()
                            }
                        }
                    }

                    if (useProgress) {
                        // The progress is per pack and capped at 99 until everything is done. With
                        // 3 packs it goes 33, 66, then 3*100/3 = 100, which is capped to 99. An
                        // empty list never divides.
                        i++
                        progress[0] = (i * 100 / packs.size).coerceAtMost(99)
                    }

                }

                // The transaction is committed before any URI notification, so observers that
                // re-query see the imported rows.
                internalDatabase.markTransactionSuccessful()
                internalDatabase.endTransaction()

                // Each pack's icon and sticker URIs are inserted into the content resolver with
                // isIcon and isSticker flags, then evicted from Fresco's image cache so stale
                // images are not shown.
                val imagePipeline = Fresco.getImagePipeline()
                // register URIs changed
                for (pack in packs) {

                    val iconUri = StickerPackLoader.buildStickerUri(pack.identifier, pack.trayImageFile)
                    val iconValues = ContentValues()
                    iconValues.put("isIcon", true)
                    iconValues.put("isSticker", false)
                    this.contentResolver.insert(iconUri, iconValues)
                    imagePipeline.evictFromCache(iconUri)

                    for (sticker in pack.stickers) {
                        val uri = StickerPackLoader.buildStickerUri(pack.identifier, sticker.imageFileName)
                        val values = ContentValues()
                        values.put("isIcon", false)
                        values.put("isSticker", true)
                        this.contentResolver.insert(uri, values)
                        imagePipeline.evictFromCache(uri)
                    }
                }

                for (pack in packsImported) {
                    // Runs only for packs that replaced an existing pack.
                    refreshPackAfterImport(pack)
                }

                for (pack in packs) {
                    // A shortcut is published for every imported pack, whether it is new or
                    // replaced it is.
                    ShortcutHelper.publishShortcut(this, pack)
                }

                if (useProgress) {
                    // Set to 100 just before onSuccess, so the poller's last value matches the
                    // final value it sends itself.
                    progress[0] = 100
                }
                listener?.onSuccess()
            } catch (e: Exception) {
                // The transaction is ended without marking it successful, and the failure is
                // reported with code 7.
                internalDatabase.endTransaction()
                listener?.onFailure(e, 7)
            }
        } finally {
            // Closes the backup database on every path after the version checks.
            importDatabase.closeDatabase()
        }
    }


    /**
     * Posts a separate, non-ongoing notification under id action + 10000, for example 10002 for an
     * upload. That keeps the result apart from the progress notification, which uses the plain
     * action number.
     */
    private fun showResultNotification(action: Int) {
        val pluralActionText = when (action) {
            1 -> getString(R.string.create_backup)
            2 -> getString(R.string.upload_backup)
            3 -> getString(R.string.export_backup)
            4, 5, 6 -> getString(R.string.restore_backup)

            else -> throw IllegalStateException("ARG_BACKUP_SERVICE_ACTION is required and must be valid ")
        }
        val builder = createNotificationBuilder()
        // The else branch is never reached, because the title lookup above has already thrown for
        // any action outside 1 to 6.
        val success = when (action) {
            1 -> getString(R.string.backup_successful)
            2 -> getString(R.string.upload_backup_successful)
            3 -> getString(R.string.export_backup_successful)
            4, 5, 6 -> getString(R.string.restore_backup_successful)

            else -> null
        }
        builder.setContentTitle(pluralActionText)
        builder.setContentText(success)
        builder.setOngoing(false)
        if (areNotificationsEnabled()) notificationManager.notify(
            encodeNotificationId(
                action,
                true
            ), builder.build()
        )
    }

    /**
     * Re-checks each animated sticker. One whose animated image has fewer than 2 frames is marked
     * static. If the pack has any animated sticker and at least one static one, each static
     * sticker's image is rebuilt. Example: A animated with 5 frames, B animated with 1 frame and C
     * static. B is demoted, the all-animated flag becomes false, and both B and C are rebuilt.
     */
    private fun refreshPackAfterImport(pack: StickerPack) {
        var isAnimated = false
        var allStaticAnimated = true
        for (sticker in pack.stickers) {
            if (sticker.animated) {
                isAnimated = true
                val webP = AppExecutors.getInstance().getAnimatedSticker(this, pack.identifier, sticker.imageFileName)
                // When the animated image cannot be loaded, the sticker keeps its animated flag.
                if (webP != null) {
                    if (webP.frameCount < 2) {
                        sticker.animated = false // a single frame is not an animation
                        allStaticAnimated = false
                    }
                    webP.dispose()
                }
            } else {
                allStaticAnimated = false
            }
        }
        if (isAnimated) {
            if (!allStaticAnimated) {
                for (sticker in pack.stickers) {
                    if (!sticker.animated) {
                        buildStickerWebp(sticker, pack)
                    }
                }
            }
        }
        // True whenever any sticker started out marked animated, even if all of them were demoted
        // above.
        pack.licensed = isAnimated

        AppExecutors.getInstance().updatePackData(this, pack)
        // The version is bumped between updatePackData and savePack, so the saved pack carries the
        // new number.
        pack.version++
        AppExecutors.getInstance().savePack(this, pack)
    }

    /**
     * All service broadcasts share ACTION_SYNC. Receivers tell them apart by SYNC_ACTION_TYPE, and
     * SYNC_INIT_ACTION carries the action the job was started with.
     */
    private fun broadcastSync(action: Int, initialAction: Int) {
        val intent = Intent()
        intent.action = Intent.ACTION_SYNC
        intent.putExtra("SYNC_ACTION_TYPE", action)
        intent.putExtra("SYNC_INIT_ACTION", initialAction)
        LocalBroadcastManager.getInstance(applicationContext).sendBroadcast(intent)
    }

    /**
     * Adds the message, which may be null, and the numeric error code to a sync broadcast, so
     * receivers can tell which step failed.
     */
    private fun broadcastError(
        actionType: Int,
        initialAction: Int,
        message: String?,
        errorCode: Int
    ) {
        val intent = Intent()
        intent.action = Intent.ACTION_SYNC
        intent.putExtra("SYNC_ACTION_TYPE", actionType)
        intent.putExtra("SYNC_INIT_ACTION", initialAction)
        intent.putExtra("SYNC_MESSAGE", message)
        intent.putExtra("SYNC_ERROR_CODE", errorCode)
        LocalBroadcastManager.getInstance(applicationContext).sendBroadcast(intent)
    }

    /**
     * Carries only the status type, with no initial action.
     */
    private fun broadcastStatus(actionType: Int) {
        val intent = Intent()
        intent.action = Intent.ACTION_SYNC
        intent.putExtra("SYNC_ACTION_TYPE", actionType)
        LocalBroadcastManager.getInstance(applicationContext).sendBroadcast(intent)
    }

    /**
     * Progress always uses SYNC_ACTION_TYPE 1. The step (2, 4, 6, 100, 101 or 102) says which
     * phase the percentage belongs to.
     */
    private fun broadcastProgress(action: Int, step: Int, progress: Double) {
        val intent = Intent()
        intent.action = Intent.ACTION_SYNC
        intent.putExtra("SYNC_ACTION_TYPE", 1)
        intent.putExtra("SYNC_INIT_ACTION", action)
        intent.putExtra("SYNC_BACKUP_STEP", step)
        intent.putExtra("SYNC_PROGRESS", progress)
        LocalBroadcastManager.getInstance(applicationContext).sendBroadcast(intent)
    }

    /**
     * Called before the work is handed off. If starting in the foreground fails, for example
     * with ForegroundServiceStartNotAllowedException on Android 12 and later, error type 10 with
     * code 0 is broadcast and the work is still dispatched.
     */
    private fun startForegroundNotification(action: Int) {
        try {
            // A channel must exist before posting on Android 8 and later. Creating a channel that
            // already exists with the same id does not make a duplicate.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // Create the notification channel object
                val channel = NotificationChannel(
                    "backup-channel-id",
                    "BackupService",
                    NotificationManager.IMPORTANCE_DEFAULT
                )
                channel.setDescription("Channel for foreground service notification")
                channel.setShowBadge(false)
                channel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC)
                notificationManager.createNotificationChannel(channel)
            }
            // Progress updates from all handlers edit this builder, which is why it is built
            // before any dispatch.
            notificationBuilder = createNotificationBuilder()
            // notify is false here because startForeground posts the notification itself.
            updateNotificationProgress(action, null, 0.0, false)
            // The id equals the action number, the same id updateNotificationProgress posts under,
            // so progress updates replace the foreground notification.
            val notificationId = BackupService.encodeNotificationId(action)
            // From Android 11 the data-sync foreground type is passed, and older versions pass 0.
            // ServiceCompat handles the differences between API levels.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                ServiceCompat.startForeground(
                    this@BackupService,
                    notificationId,
                    notificationBuilder.build(),
                    ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC
                )
            } else ServiceCompat.startForeground(
                this@BackupService,
                notificationId,
                notificationBuilder.build(),
                0
            )
        } catch (e: Exception) {
            // The stack trace is printed only for ForegroundServiceStartNotAllowedException. Every
            // exception type takes the broadcast below.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && e is ForegroundServiceStartNotAllowedException) {
                e.printStackTrace()
            }
            broadcastError(10, action, e.message, 0)
        }
    }

    /**
     * Sets the title from the action and the text from the step, then re-posts under the action's
     * id. A null step falls back to the first step of each action: 4 for actions 1 and 3, 6 for 2,
     * 101 for 4, and 100 for 5 and 6.
     */
    internal fun updateNotificationProgress(
        initAction: Int,
        step: Int?,
        progress: Double,
        notify: Boolean = true
    ) {
        val pluralActionText = when (initAction) {
            1 -> getString(R.string.create_backup)
            2 -> getString(R.string.upload_backup)
            3 -> getString(R.string.export_backup)
            4, 5, 6 -> getString(R.string.restore_backup)
            else -> throw IllegalStateException("ARG_BACKUP_SERVICE_ACTION is required and must be valid ")
        }
        val currentStep = step ?: when (initAction) {
            1, 3 -> 4
            2 -> 6
            4 -> 101
            5, 6 -> 100
            else -> 7
        }
        // Steps without a label leave the text null.
        val stepLabel = when (currentStep) {
            2 -> (getString(R.string.compressing))
            4 -> (getString(R.string.saving))
            6 -> (getString(R.string.uploading))
            100 -> (getString(R.string.downloading))
            101 -> (getString(R.string.uncompressing))
            102 -> (getString(R.string.importing))
            else -> null
        }
        // Any colon in the step label is removed before it is shown.
        val message = stepLabel?.replace(":", "")
        notificationBuilder.setContentTitle(pluralActionText)
        // A progress of exactly 0.0 shows an indeterminate bar. Other values are truncated, so
        // 42.7 shows as 42.
        notificationBuilder.setProgress(100, progress.toInt(), progress == 0.0)
        notificationBuilder.setContentText(message)
        if (notify && areNotificationsEnabled()) {
            notificationManager.notify(
                initAction,
                notificationBuilder.build()
            )
        }
    }

    /**
     * Makes sure a Drive folder named "FreeStickerMaker" exists, then uploads the local backup
     * into it with the zip MIME type (step 6). Upload failure is code 14, a missing local file is
     * code 15 and a folder failure is code 16.
     */
    private fun uploadToDrive(intent: Intent, callback: BackupListener?) {
        val accessToken = intent.getStringExtra("ARG_DRIVE_ACCESS_TOKEN")
            ?: throw IllegalStateException("ARG_DRIVE_ACCESS_TOKEN required")
        val externalBackupFilePath = intent.getStringExtra("ARG_LOCAL_FILE_PATH")
            ?: throw IllegalStateException("ARG_BACKUP_FILE_PATH required")
        // Optional. When present, that Drive file is deleted only after the new upload succeeds,
        // so a failed upload leaves the old copy in place.
        val driveBackupFileId = intent.getStringExtra("ARG_DRIVE_FILE_ID")
        val credential = GoogleCredential().setAccessToken(accessToken)
        val driveHelper = DriveServiceHelper(DriveServiceHelper.createDriveWithTimeout(credential, "FreeStickerMaker", 180000))
        val externalBackupFile = File(externalBackupFilePath)
        driveHelper.createFolderIfNotExist("FreeStickerMaker", null)
            .addOnSuccessListener { result: DriveFileInfo ->
                if (externalBackupFile.exists()) {
                    driveHelper.uploadFile(
                        externalBackupFile,
                        DriveServiceHelper.zipMimeType,
                        result.id,
                        object : MediaHttpUploaderProgressListener {
                            override fun progressChanged(uploader: MediaHttpUploader?) {
                                if (uploader != null) {
                                    // Like the downloader, the uploader reports a fraction from 0
                                    // to 1, so 0.5 is reported as 50.0.
                                    val progress = uploader.progress * 100
                                    callback?.onProgress(6, progress)
                                }
                            }
                        }
                    )
                        .addOnSuccessListener { uploadedFile: DriveFileInfo ->
                            Log.d("BackupService", "onSuccess: " + Gson().toJson(uploadedFile))
                            if (driveBackupFileId != null) {
                                // The result of the delete is not awaited. onSuccess follows
                                // straight away.
                                driveHelper.deleteFile(driveBackupFileId)
                            }
                            if (callback != null) {
                                callback.onSuccess()
                            }
                        }
                        .addOnFailureListener { e ->
                            e.printStackTrace()
                            if (callback != null) {
                                callback.onFailure(e, 14)
                            }
                        }
                } else {
                    if (callback != null) {
                        callback.onFailure(
                            RuntimeException("Local backup does not exists"), 15
                        )
                    }
                }
            }
            .addOnFailureListener { e ->
                e.printStackTrace()
                if (callback != null) {
                    callback.onFailure(e, 16)
                }
            }
    }

    /**
     * The two outcomes of importDatabase. handleRestoreAction passes both on to its BackupListener
     * unchanged.
     */
    interface CompletionListener {
        fun onFailure(e: Exception, errorCode: Int)
        fun onSuccess()
    }

    /**
     * Steps and progress values flow from the workers through here to the notification and
     * broadcasts. progress is a percentage from 0 to 100, and a step is one of 2, 4, 6, 100, 101
     * or 102.
     */
    private interface BackupListener {
        fun onFailure(e: Exception, errorCode: Int)
        fun onProgress(step: Int, progress: Double)
        fun onSuccess()
    }

    override fun onBind(intent: Intent): IBinder? {
        return null
    }

    /**
     * notificationManager has to be assigned here, before onStartCommand creates the channel and
     * the foreground notification.
     */
    override fun onCreate() {
        super.onCreate()
        notificationManager = NotificationManagerCompat.from(this)
        LocalBroadcastManager.getInstance(this).registerReceiver(pingReceiver, IntentFilter("BackupService.PING"))
    }

    override fun onDestroy() {
        Log.d("BackupService", "service done")
        // Balances the registration made in onCreate.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(pingReceiver)
        super.onDestroy()
    }

    /**
     * intent is non-null because START_NOT_STICKY means the system does not restart the service
     * with a null intent.
     */
    override fun onStartCommand(intent: Intent, flags: Int, startId: Int): Int {
        Log.d("BackupService", "service starting")

        // Clearing the status at the start means the getLast* readers return their defaults until
        // this job saves an outcome.
        clearStatus(applicationContext)

        // The action goes into foreground startup before it is checked. An unknown value then
        // throws from the when below.
        val action = intent.getIntExtra("ARG_BACKUP_SERVICE_ACTION", -1)
        // The notification builder is made here, before any handler's progress can use it.
        startForegroundNotification(action)
        when (action) {
            1 -> handleCreateBackup(intent, startId)
            2 -> handleUploadAction(intent, startId)
            3 -> handleExportBackup(intent, startId)
            4 -> handleRestoreBackup(intent, startId)
            5 -> runDriveBackup(intent, startId)
            6 -> runExternalImport(intent, startId)
            else -> throw IllegalStateException("ARG_BACKUP_SERVICE_ACTION is required and must be valid ")
        }
        // After the process is killed, an interrupted job is not restarted. Callers find out
        // through the cleared or saved status.
        return START_NOT_STICKY
    }

    /**
     * Answers a BackupService.PING local broadcast with BackupService.PONG. sendBroadcastSync
     * delivers to the registered receivers before it returns.
     */
    private class PingReceiver : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            if (intent != null && intent.action == "BackupService.PING" && context != null) {
                LocalBroadcastManager.getInstance(context).sendBroadcastSync(Intent("BackupService.PONG"))
            }
        }
    }

    /**
     * Keeps the outcome of the last job in the "alpha.sticker.maker" preferences. Result is 0 for
     * success and 1 for failure, and the Int readers return -1 when nothing is stored.
     */
    companion object BackupPrefs {

        private fun clearStatus(context: Context) {
            val prefs = context.getSharedPreferences("alpha.sticker.maker", Context.MODE_PRIVATE)
            val editor = prefs.edit()
            editor.remove("PREF_BACKUP_SERVICE_LAST_ACTION")
            editor.remove("PREF_BACKUP_SERVICE_LAST_RESULT")
            editor.remove("PREF_BACKUP_SERVICE_LAST_ERROR_CODE")
            editor.remove("PREF_BACKUP_SERVICE_LAST_ERROR_MESSAGE")
            // apply writes in the background, so the removal is visible to readers in this process
            // at once but reaches disk later.
            editor.apply()
        }

        fun getLastAction(context: Context): Int {
            val prefs = context.getSharedPreferences("alpha.sticker.maker", Context.MODE_PRIVATE)
            return prefs.getInt("PREF_BACKUP_SERVICE_LAST_ACTION", -1)
        }

        /**
         * The error code and message are written only on failure and removed at every start, so
         * after a success they read as their defaults.
         */
        fun getLastErrorCode(context: Context): Int {
            val prefs = context.getSharedPreferences("alpha.sticker.maker", Context.MODE_PRIVATE)
            return prefs.getInt("PREF_BACKUP_SERVICE_LAST_ERROR_CODE", -1)
        }

        fun getLastErrorMessage(context: Context): String? {
            val prefs = context.getSharedPreferences("alpha.sticker.maker", Context.MODE_PRIVATE)
            return prefs.getString("PREF_BACKUP_SERVICE_LAST_ERROR_MESSAGE", "")
        }

        fun getLastResult(context: Context): Int {
            val prefs = context.getSharedPreferences("alpha.sticker.maker", Context.MODE_PRIVATE)
            return prefs.getInt("PREF_BACKUP_SERVICE_LAST_RESULT", -1)
        }

        /**
         * The progress notification uses the action itself and the result notification adds 10000.
         * For action 3 these are 3 and 10003.
         */
        fun encodeNotificationId(action: Int, result: Boolean = false): Int {
            return action + if (result) 10000 else 0
        }

        /**
         * A null errorCode or errorMessage leaves that key untouched. Since clearStatus runs at
         * each start, a success leaves no error fields behind.
         */
        private fun writeStatus(context: Context, action: Int, result: Int, errorCode: Int? = null, errorMessage: String? = null) {
            val prefs = context.getSharedPreferences("alpha.sticker.maker", Context.MODE_PRIVATE)
            val editor = prefs.edit()
            editor.putInt("PREF_BACKUP_SERVICE_LAST_ACTION", action)
            editor.putInt("PREF_BACKUP_SERVICE_LAST_RESULT", result)
            if (errorCode != null) {
                editor.putInt("PREF_BACKUP_SERVICE_LAST_ERROR_CODE", errorCode)
            }
            if (errorMessage != null) {
                editor.putString("PREF_BACKUP_SERVICE_LAST_ERROR_MESSAGE", errorMessage)
            }
            editor.apply()
        }
    }
}
