/*
 * Wraps a Google Drive API client so that folder lookup or creation, deletion, download, listing
 * and upload run off the caller's thread. Each public method creates a TaskCompletionSource, hands
 * the matching blocking method to a single-thread executor and returns the Task at once. The
 * blocking method then completes that source with a result or with the IOException it caught.
 * Because the executor has one thread, the requests of one helper run one at a time in the order
 * they were submitted. createDrive and createDriveWithTimeout build the Drive client that the
 * constructor takes.
 */
package app.drive;

import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;
import com.google.api.client.googleapis.auth.oauth2.GoogleCredential;
import com.google.api.client.googleapis.media.MediaHttpDownloaderProgressListener;
import com.google.api.client.googleapis.media.MediaHttpUploaderProgressListener;
import com.google.api.client.http.FileContent;
import com.google.api.client.http.HttpRequest;
import com.google.api.client.http.HttpRequestInitializer;
import com.google.api.client.http.javanet.NetHttpTransport;
import com.google.api.client.json.gson.GsonFactory;
import com.google.api.services.drive.Drive;
import com.google.api.services.drive.model.File;
import com.google.api.services.drive.model.FileList;

import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

public class DriveServiceHelper {
  public static String zipMimeType = "application/zip";

  private final Drive drive;

  /**
   * The one worker thread runs every blocking call, so a slow upload delays every request queued
   * after it.
   */
  private final Executor executor = Executors.newSingleThreadExecutor();

  public DriveServiceHelper(Drive drive) {
    this.drive = drive;
  }

  /**
   * Passes no timeout, so requests keep whatever connect and read timeouts the credential and
   * transport give them.
   */
  public static Drive createDrive(GoogleCredential credentials, String applicationName) {
    return DriveServiceHelper.createDriveWithTimeout(credentials, applicationName, null);
  }

  /**
   * Wraps an initializer so that each request first gets the wrapped setup and then has both its
   * connect and read timeouts set to the same number of milliseconds; for example, 30000 gives 30
   * seconds for each.
   */
  private static HttpRequestInitializer withTimeout(
      HttpRequestInitializer requestInitializer, int timeout) {
    return new HttpRequestInitializer() {
      @Override
      public void initialize(HttpRequest httpRequest) throws IOException {
        // The wrapped initializer runs first so that the credential's setup still applies, and the
        // timeouts set after it take precedence over any it set.
        requestInitializer.initialize(httpRequest);
        httpRequest.setConnectTimeout(timeout);
        httpRequest.setReadTimeout(timeout);
      }
    };
  }

  public static Drive createDriveWithTimeout(
      GoogleCredential credentials, String applicationName, @Nullable Integer timeout) {
    // With a null timeout the credential itself becomes the request initializer, unwrapped.
    HttpRequestInitializer requestInitializer =
        timeout != null ? DriveServiceHelper.withTimeout(credentials, timeout) : credentials;

    // The setting drive.root.url points the client at another Drive server, such as one on this
    // machine; without it the client talks to Google Drive.
    return new Drive.Builder(new NetHttpTransport(), new GsonFactory(), requestInitializer)
        .setApplicationName(applicationName)
        .setRootUrl(System.getProperty("drive.root.url", Drive.DEFAULT_ROOT_URL))
        .build();
  }

  // Escapes a value for use inside a single-quoted Drive query string.
  private static String escapeQueryValue(String value) {
    // A null value stays null, which the callers' string concatenation turns into the text null.
    if (value == null) {
      return null;
    }
    // Backslashes are doubled before quotes are escaped, so the backslash added before a quote is
    // not doubled again; for example, O'Brien becomes O\'Brien and a\b becomes a\\b.
    return value.replace("\\", "\\\\").replace("'", "\\'");
  }

  /**
   * Searches the drive space for a folder out of the trash whose name equals folderName, wherever
   * it sits, and completes the source with the first match; if there is none, creates the folder
   * under parentId, or under root when parentId is null.
   */
  private void createFolderIfNotExistBlocking(
      String folderName,
      @NonNull TaskCompletionSource<DriveFileInfo> fileInfoTaskCompletionSource,
      String parentId) {
    DriveFileInfo driveFileInfo = new DriveFileInfo();
    try {
      FileList result =
          drive
              .files()
              .list()
              .setQ(
                  "mimeType = 'application/vnd.google-apps.folder' and trashed = false and name = '"
                      + escapeQueryValue(folderName)
                      + "' ")
              .setSpaces("drive")
              .execute();
      // A match completes the task with the id and name of the first entry, in the order Drive
      // returned them.
      if (!result.getFiles().isEmpty()) {
        driveFileInfo.setId(result.getFiles().get(0).getId());
        driveFileInfo.setName(result.getFiles().get(0).getName());
        driveFileInfo.setId(result.getFiles().get(0).getId());
        fileInfoTaskCompletionSource.setResult(driveFileInfo);
        return;
      }
      Log.d("DriveServiceHelper", "createFolderIfNotExist: not found");
      // 文件不存在，创建新的。
      List<String> root;
      // "root" is the Drive alias for the top of the user's My Drive.
      if (parentId == null) {
        root = Collections.singletonList("root");
      } else {
        root = Collections.singletonList(parentId);
      }
      File fileMetadata = new File().setParents(root).setMimeType("application/vnd.google-apps.folder").setName(folderName);

      // Creates the folder as metadata only, with no content upload.
      File file = drive.files().create(fileMetadata).execute();

      if (file == null) {
        fileInfoTaskCompletionSource.setException(new IOException("Null result when requesting file creation."));
        return;
      }
      // A newly created folder reports only its id; its name is left null, unlike in the
      // found-folder case.
      driveFileInfo.setId(file.getId());
      fileInfoTaskCompletionSource.setResult(driveFileInfo);
    } catch (IOException e) {
      fileInfoTaskCompletionSource.setException(e);
    }
  }

  @NonNull
  public Task<DriveFileInfo> createFolderIfNotExist(String folderName,String parentId) {
    // Returns immediately; the lookup or creation runs later on the executor thread.
    TaskCompletionSource<DriveFileInfo> tcs = new TaskCompletionSource<>();
    executor.execute(() -> createFolderIfNotExistBlocking(folderName,tcs,parentId));
    return tcs.getTask();
  }

  /**
   * A null fileId sends no request and still completes the task successfully with null. A Drive
   * delete removes the file permanently rather than moving it to the trash.
   */
  private void deleteFileBlocking(String fileId, @NonNull TaskCompletionSource<Void> fileInfoTaskCompletionSource) {
    try {
      if (fileId != null) {
        drive.files().delete(fileId).execute();
      }
    } catch (IOException e) {
      fileInfoTaskCompletionSource.setException(e);
      return;
    }
    // Reached after a successful delete and also when fileId was null.
    fileInfoTaskCompletionSource.setResult(null);
  }

  @NonNull
  public Task<Void> deleteFile(String  fileId) {
    TaskCompletionSource<Void> tcs = new TaskCompletionSource<>();
    executor.execute(() -> deleteFileBlocking(fileId,tcs));
    return tcs.getTask();
  }

  /**
   * Streams the content of driveFileId into dest and completes with null on success.
   */
  private void downloadFileBlocking(@NonNull java.io.File dest, String driveFileId, MediaHttpDownloaderProgressListener progressListener, @NonNull TaskCompletionSource<Void> fileInfoTaskCompletionSource) {
    try {
      // Opening dest creates or truncates it before the request is made, so a failed download can
      // leave an empty or partial file behind.
      try (FileOutputStream fileOutputStream = new FileOutputStream(dest)) {
      Drive.Files.Get request = drive.files().get(driveFileId);
      if (progressListener != null) {
        // Only when a listener is given is the download done in 1048576-byte (1 MiB) chunks, so
        // progress is reported once per chunk.
        request.getMediaHttpDownloader()
            .setProgressListener(progressListener)
            .setChunkSize(1048576);
      }
      request.executeMediaAndDownloadTo(fileOutputStream);
      }
      fileInfoTaskCompletionSource.setResult(null);
    } catch (IOException e) {
      fileInfoTaskCompletionSource.setException(e);
    }
  }

  @NonNull
  public Task<Void> downloadFile(java.io.File dest,String driveFileId, @Nullable MediaHttpDownloaderProgressListener progressListener) {
    TaskCompletionSource<Void> tcs = new TaskCompletionSource<>();
    executor.execute(() -> downloadFileBlocking(dest, driveFileId, progressListener, tcs));
    return tcs.getTask();
  }

  /**
   * Lists every file whose name equals folderName and whose MIME type equals mimeType, then copies
   * each one into a DriveFileInfo. Trashed files are not excluded by the query; their trashed flag
   * is copied instead.
   */
  private void listFilesBlocking(String folderName, String mimeType,
                                 @NonNull TaskCompletionSource<List<DriveFileInfo>> fileInfoTaskCompletionSource) {

    try {
      List<DriveFileInfo> list = new ArrayList<>();
      // setFields limits each returned File to the listed fields, so any getter for a field not
      // named there returns null.
      @NonNull FileList result = drive.files().list().setQ("name = '" + escapeQueryValue(folderName) + "' and mimeType ='" + escapeQueryValue(mimeType) + "'").setSpaces("drive").setFields("files(id, name, size, createdTime, modifiedTime, starred, trashed)").execute();

      for (int i = 0; i < result.getFiles().size(); i++) {
        DriveFileInfo driveFileInfo = new DriveFileInfo();
        driveFileInfo.setId(result.getFiles().get(i).getId());
        driveFileInfo.setName(result.getFiles().get(i).getName());
        driveFileInfo.setCreatedTime(result.getFiles().get(i).getCreatedTime());
        driveFileInfo.setModifiedTime(result.getFiles().get(i).getModifiedTime());
        // Folders and native document types have no size; they are listed with size 0.
        Long size = result.getFiles().get(i).getSize();
        driveFileInfo.setSize(size != null ? size : 0);
        driveFileInfo.setTrashed(result.getFiles().get(i).getTrashed());
        list.add(driveFileInfo);
      }


      fileInfoTaskCompletionSource.setResult(list);
    } catch (IOException e) {
      fileInfoTaskCompletionSource.setException(e);
    }
  }

  @NonNull
  public Task<List<DriveFileInfo>> listFiles(String folderName, String mimeType) {
    TaskCompletionSource<List<DriveFileInfo>> tcs = new TaskCompletionSource<>();
    executor.execute(() -> listFilesBlocking(folderName, mimeType, tcs));
    return tcs.getTask();
  }

  /**
   * Uploads the local file under its own name into parentId, or into root when parentId is null,
   * and completes with the new file's id and name. The same mimeType is used both for the Drive
   * metadata and for the uploaded content.
   */
  private void uploadFileBlocking(@Nullable String parentId,
                          @NonNull String mimeType,
                          @NonNull java.io.File file,
                          @Nullable MediaHttpUploaderProgressListener progressListener,
                          @NonNull TaskCompletionSource<DriveFileInfo> taskCompletionSource) {

    List<String> root;
    if (parentId == null) {
      root = Collections.singletonList("root");
    } else {
      root = Collections.singletonList(parentId);
    }
    File fileMetadata = new File().setParents(root).setMimeType(mimeType).setName(file.getName());
    FileContent mediaContent = new FileContent(mimeType, file);

    try {
      // A single create request carries both the metadata and the file content.
      Drive.Files.Create request = drive.files().create(fileMetadata, mediaContent);
      if (progressListener != null) {
        // MediaHttpUploader requires a chunk size that is a multiple of 262144 bytes; 1048576 is
        // four of them, and progress is reported once per chunk.
        request.getMediaHttpUploader()
            .setProgressListener(progressListener)
            .setChunkSize(1048576);
      }
      File createFile = request.execute();
      DriveFileInfo fileInfo = new DriveFileInfo();
      fileInfo.setId(createFile.getId());
      fileInfo.setName(createFile.getName());

      taskCompletionSource.setResult(fileInfo);

    } catch (IOException e) {

      taskCompletionSource.setException(e);
    }
  }

  @NonNull
  public Task<DriveFileInfo> uploadFile(@NonNull java.io.File file,
                              String mimeType,
                              @Nullable String parentId,
                              @Nullable MediaHttpUploaderProgressListener progressListener
  ) {
    TaskCompletionSource<DriveFileInfo> tcs = new TaskCompletionSource<>();
    // The lambda reorders the arguments to match uploadFileBlocking's parameter order.
    executor.execute(() -> uploadFileBlocking(parentId, mimeType, file, progressListener, tcs));
    return tcs.getTask();
  }

}
