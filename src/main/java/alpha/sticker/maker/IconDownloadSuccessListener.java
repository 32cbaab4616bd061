/*
 * Stores the downloaded tray icon of a shared pack, registers it with the sticker content provider
 * as an icon, and adds this download's whole sizeShare to the import percentage. It ends by
 * running onDone, the completion countdown shared with the sticker downloads.
 */
package alpha.sticker.maker;

import android.content.ContentValues;
import android.net.Uri;

import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.storage.StorageReference;

import alpha.draw.store.StickerPackLoader;
import alpha.draw.store.AppExecutors;

import java.util.concurrent.atomic.AtomicInteger;

class IconDownloadSuccessListener implements OnSuccessListener<byte[]> {

    final StickerQuerySuccessListener queryListener;

    final StorageReference fileRef;
    final int sizeShare;
    final Runnable onDone;


    IconDownloadSuccessListener(StickerQuerySuccessListener listener, StorageReference fileRef, int sizeShare,
                                Runnable onDone) {
        queryListener = listener;
        this.fileRef = fileRef;
        this.sizeShare = sizeShare;
        this.onDone = onDone;
    }

    @Override
    public void onSuccess(byte[] fileBytes) {
        String localTrayFile = fileRef.getName();
        // The stored image is named after the Storage file. The pack's previous tray file name is
        // passed here before the next line overwrites the field.
        AppExecutors.getInstance().addStickerImage(queryListener.packListener.linkListener.activity,
                queryListener.stickerPack.identifier,
                localTrayFile,
                queryListener.stickerPack.trayImageFile,
                fileBytes);
        queryListener.stickerPack.trayImageFile = localTrayFile;
        Uri iconUri = StickerPackLoader.buildStickerUri(queryListener.stickerPack.identifier, localTrayFile);
        ContentValues cValues = new ContentValues();
        cValues.put("isIcon", true);
        cValues.put("isSticker", false);
        // A new provider row is inserted for the icon, flagged as icon and not as sticker.
        queryListener.packListener.linkListener.activity.getContentResolver().insert(iconUri, cValues);
        // The icon download has no progress listener, so its whole share is added at once.
        queryListener.packListener.linkListener.progress.addAndGet(sizeShare);
        queryListener.packListener.linkListener.activity.runOnUiThread(() -> {
            updateProgressText(queryListener.packListener.linkListener.progress);
        });
        onDone.run();
    }

    private void updateProgressText(AtomicInteger progress) {
        queryListener.packListener.linkListener.activity.showProgressMessage(String.format("%s %s%%",
                queryListener.packListener.linkListener.activity.getString(R.string.downloading),
                progress.get()));
    }

}
