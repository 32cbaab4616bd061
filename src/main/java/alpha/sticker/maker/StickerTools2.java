/*
 * Static helpers for the sticker app: unit conversion, hex and URL encoding, QR bitmap rendering,
 * count formatting, parsing and building profile and sticker links on the host from
 * R.string.app_host, intents that open social profiles, dialogs, and encrypted backups. The
 * sticker link parser and builder are inverses: a link's last segment maps to a
 * sticker_<segment>.webp file name and back. A backup is a zip stream wrapped in a DES cipher
 * stream. createBackup writes a backup.json version entry and then one file, and restoreBackup
 * decrypts the stream, checks that version and extracts entries under a destination directory.
 * Both backup methods take an optional int array whose first element they keep updated with
 * percent progress, and dialog choices are kept in the alpha.sticker.maker shared preferences
 * file.
 */
package alpha.sticker.maker;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Paint;
import android.icu.text.CompactDecimalFormat;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;

import com.google.firebase.analytics.FirebaseAnalytics;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Locale;
import java.util.Random;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.CipherOutputStream;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;

import org.json.JSONException;
import org.json.JSONObject;

import alpha.sticker.pixel.UpdatePackDialogFragment;

public abstract class StickerTools2 {
    /**
     * Shared generator used by randomId. It is not seeded, so ids differ from run to run.
     */
    public static Random random = new Random();
    /**
     * Preference key that showAddedDialog writes as the inverse of its checkbox, so ticking the
     * box stores false.
     */
    public static String showAddedDialogKey = "show_added_dialog_preference";
    public static String showUpdatedDialogKey = "show_updated_dialog_preference_2";
    /**
     * Preference key that is read with a default of true and then set to false by
     * showUpdateDialogOnce, so it is true only until that method first runs.
     */
    public static String firstTimeUpdatedDialogKey = "first_time_showing_updated_dialog_preference";

    private static final byte[] hexDigits = "0123456789ABCDEF".getBytes(StandardCharsets.US_ASCII);

    /**
     * Each byte becomes two uppercase digits, high nibble first. For example, byte -1 is masked to
     * 0xFF and gives "FF", and 0x3A gives "3A". An empty array gives an empty string.
     */
    public static String bytesToHex(byte[] bytes) {
        byte[] hexChars = new byte[bytes.length * 2];
        for (int i = 0; i < bytes.length; i++) {
            // Masking with 0xFF turns a negative byte into 0..255, so the right shift and the
            // table index stay within 0..15.
            int byte0 = bytes[i] & 0xFF;
            hexChars[i * 2] = hexDigits[byte0 >>> 4];
            hexChars[i * 2 + 1] = hexDigits[byte0 & 0x0F];
        }
        return new String(hexChars, StandardCharsets.UTF_8);
    }

    /**
     * Result of parseStickerUrl. It pairs the username segment of a link with the sticker file
     * name derived from it.
     */
    public static class StickerId {
        String name;
        String fileName;
        public StickerId(String name, String fileName) {
            this.name = name;
            this.fileName = fileName;
        }
    }

    /**
     * Copies until end of stream in 1024-byte chunks. Neither stream is closed here, so the caller
     * keeps ownership of both.
     */
    public static void copyStream(InputStream in, FileOutputStream out) throws IOException {
        byte[] buffer = new byte[1024];
        int read;
        while ((read = in.read(buffer)) != -1) {
            out.write(buffer, 0, read);
        }
    }

    /**
     * Scales by the display density and rounds. For example, 10 dp at density 2.75 is 27.5, which
     * rounds to 28 px.
     */
    public static int dpToPx(float dp, Context ctx) {
        return Math.round(dp * ctx.getResources().getDisplayMetrics().density);
    }

    /**
     * Renders black modules on white, one bitmap pixel per matrix cell. The bitmap takes the
     * matrix's own width and height.
     */
    public static Bitmap createQrCode(String data, int width, int height) throws WriterException {
        BitMatrix bitMatrix;
        try {
            bitMatrix = new QRCodeWriter().encode(
                    data,
                    BarcodeFormat.QR_CODE, width, height, null);
        } catch (IllegalArgumentException ignored) {
            // The encoder throws IllegalArgumentException for input it rejects. Callers get null
            // in that case instead of an exception, while WriterException still propagates.
            return null;
        }

        int bitMatrixWidth = bitMatrix.getWidth();
        int bitMatrixHeight = bitMatrix.getHeight();

        int[] pixels = new int[bitMatrixWidth * bitMatrixHeight];

        for (int y = 0; y < bitMatrixHeight; y++) {
            // The pixel array is row-major, so row y starts at y * width, which matches the stride
            // passed to setPixels.
            int offset = y * bitMatrixWidth;
            for (int x = 0; x < bitMatrixWidth; x++) {
                pixels[offset + x] = bitMatrix.get(x, y) ? Color.BLACK : Color.WHITE;
            }
        }

        Bitmap bitmap = Bitmap.createBitmap(bitMatrixWidth, bitMatrixHeight, Bitmap.Config.ARGB_8888);
        bitmap.setPixels(pixels, 0, bitMatrixWidth, 0, 0, bitMatrixWidth, bitMatrixHeight);
        return bitmap;
    }

    public static String urlEncode(String what) {
        try {
            // URLEncoder writes spaces as '+' and escapes a literal plus as %2B, so the replace
            // only changes spaces. For example, "a b+c" becomes "a%20b%2Bc".
            return URLEncoder.encode(what, "utf-8").replace("+", "%20");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            // UTF-8 is always supported, but if the checked exception did occur the result would
            // be an empty string.
            return "";
        }
    }

    /**
     * Negative counts show "-" and values below 1000 show as plain digits. Larger values use the
     * default locale's short compact form, such as 1.5K for 1500 in an English locale. The ctx
     * argument is not read.
     */
    public static String formatCount(Context ctx, long count) {
        if (count < 0) {
            return "-";
        } else if (count < 1000) {
            return String.valueOf(count);
        } else {
            return CompactDecimalFormat.getInstance(
                    Locale.getDefault(), CompactDecimalFormat.CompactStyle.SHORT)
                    .format(count);
        }
    }

    public static String parseUsername(Context ctx, String link) {
        Pattern p = Pattern.compile("^(https?://)?" + ctx.getString(R.string.app_host) + "/([a-zA-Z0-9]+)$");
        Matcher m = p.matcher(link);

        if (m.find()) {
            return m.group(2);
        }

        return null;
    }

    public static String buildProfileUrl(Context ctx, String username) {
        return String.format(Locale.ENGLISH, "https://%s/%s", ctx.getString(R.string.app_host), username);
    }

    public static StickerId parseStickerUrl(Context ctx, String link) {
        // Expects host/username/digits_alnum. For example, the last segment "12_ab3" becomes the
        // file name "sticker_12_ab3.webp".
        Pattern p = Pattern.compile("^(https?://)?" + ctx.getString(R.string.app_host) + "/([a-zA-Z0-9]+)/([0-9]+_[a-zA-Z0-9]+)$");
        Matcher m = p.matcher(link);

        if (m.find()) {
            String username = m.group(2);
            String stickerFileName = String.format("sticker_%s.webp", m.group(3));
            return new StickerId(username, stickerFileName);
        }

        return null;
    }

    public static String buildStickerUrl(Context ctx, String username, String stickerFileName) {
        // Reverses parseStickerUrl by stripping the prefix and suffix. "sticker_12_ab3.webp" gives
        // the segment "12_ab3". Every occurrence of either text is removed, not only the ends.
        return String.format(Locale.ENGLISH, "https://%s/%s/%s", ctx.getString(R.string.app_host), username, stickerFileName.replace("sticker_", "").replace(".webp", ""));
    }

    /**
     * Builds a web profile URL for the key "fb", "ig", "youtube", "twitch" or "tiktok". When the
     * matching app is installed and enabled, the link is switched to an app-specific form, or the
     * intent is pinned to that app's package. Any other key returns null.
     */
    public static Intent createSocialIntent(Context ctx, String socialNetwork, String socialName, String utmCampaign) {
        String url;
        Intent intent;
        switch (socialNetwork) {
            case "fb":
                // Facebook
                url = String.format("https://www.facebook.com/%s?utm_medium=app&utm_source=fsm.fan&utm_campaign=%s",
                        socialName, utmCampaign);
                try {
                    // getApplicationInfo throws NameNotFoundException when the package is absent,
                    // and the catch keeps the plain web URL in that case. The enabled flag also
                    // skips apps the user has disabled.
                    if (ctx.getPackageManager().getApplicationInfo(
                            "com.facebook.katana", 0).enabled) {
                        // The full web URL, including its query, is embedded unencoded as the href
                        // parameter of the app's scheme.
                        url = String.format("fb://facewebmodal/f?href=%s", url);
                    }
                } catch (PackageManager.NameNotFoundException e) {
                    // nothing to enhance link by
                }
                intent = new Intent().setAction(Intent.ACTION_VIEW).setData(Uri.parse(url));
                return intent;
            case "ig":
                // Instagram
                url = String.format("https://www.instagram.com/%s?utm_medium=app&utm_source=fsm.fan&utm_campaign=%s",
                        socialName, utmCampaign);
                try {
                    if (ctx.getPackageManager().getApplicationInfo(
                            "com.instagram.android", 0).enabled) {
                        // The app URL adds the _u/ path segment and is sent only to the app's
                        // package. Without the app, the plain profile URL goes to any viewer.
                        url = String.format("https://www.instagram.com/_u/%s?utm_medium=app&utm_source=fsm.fan&utm_campaign=%s",
                                socialName, utmCampaign);
                        return new Intent(Intent.ACTION_VIEW).setPackage("com.instagram.android").setData(Uri.parse(url));
                    }
                } catch (PackageManager.NameNotFoundException e) {
                    // nothing to enhance link by
                }
                return new Intent().setAction(Intent.ACTION_VIEW).setData(Uri.parse(url));
            case "youtube":
                // YouTube
                url =
                        String.format("https://www.youtube.com/@%s?utm_medium=app&utm_source=fsm.fan&utm_campaign=%s",
                                socialName, utmCampaign);
                try {
                    if (ctx.getPackageManager().getApplicationInfo(
                            "com.google.android.youtube", 0).enabled) {
                        return new Intent(Intent.ACTION_VIEW).setPackage(
                                "com.google.android.youtube").setData(Uri.parse(url));
                    }
                } catch (android.content.pm.PackageManager.NameNotFoundException e) {
                    // nothing to enhance link by
                }
                return new Intent().setAction(Intent.ACTION_VIEW).setData(Uri.parse(url));
            case "twitch":
                // Twitch
                url = String.format("https://www.twitch.com/%s?utm_medium=app&utm_source=fsm.fan&utm_campaign=%s",
                        socialName, utmCampaign);
                try {
                    if (ctx.getPackageManager().getApplicationInfo(
                            "tv.twitch.android.app", 0).enabled) {
                        // Uses the app's own scheme in place of the web URL. The intent is not
                        // pinned to a package, so the system resolves the scheme.
                        url =
                                String.format("twitch://stream/%s?utm_medium=app&utm_source=fsm.fan&utm_campaign=%s",
                                        socialName, utmCampaign);
                    }
                } catch (PackageManager.NameNotFoundException e) {
                    // nothing to enhance link by
                }
                return new Intent().setAction(Intent.ACTION_VIEW).setData(Uri.parse(url));
            case "tiktok":
                // TikTok
                url =
                        String.format("https://www.tiktok.com/@%s?utm_medium=app&utm_source=fsm.fan&utm_campaign=%s",
                                socialName, utmCampaign);
                try {
                    if (ctx.getPackageManager().getApplicationInfo(
                            "com.zhiliaoapp.musically", 0).enabled) {
                        return new Intent(Intent.ACTION_VIEW).setPackage(
                                "com.zhiliaoapp.musically").setData(Uri.parse(url));
                    }
                } catch (android.content.pm.PackageManager.NameNotFoundException e) {
                    // nothing to enhance link by
                }
                return new Intent().setAction(Intent.ACTION_VIEW).setData(Uri.parse(url));
            default:
                return null;
        }
    }

    /**
     * Opens the tutorial URL from resources in any app that can view it. The analytics event is
     * logged only when an activity was found and started.
     */
    public static void openFindStickerTutorial(View v) {
        Context ctx = v.getContext();
        FirebaseAnalytics firebaseAnalytics = FirebaseAnalytics.getInstance(ctx);

        Intent intent = new Intent().setAction(Intent.ACTION_VIEW).setData(
                Uri.parse(ctx.getString(R.string.find_sticker_tuto)));
        // Checking resolveActivity first avoids ActivityNotFoundException when no browser is
        // available. In that case a toast is shown instead.
        if (intent.resolveActivity(ctx.getPackageManager()) != null) {
            ctx.startActivity(intent);
            Bundle params = new Bundle();
            params.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "tutorial");
            params.putString(FirebaseAnalytics.Param.ITEM_ID, "FindStickerTuto");
            // The tag records the context's toString, which identifies the calling context
            // instance in the analytics event.
            params.putString("tag", ctx.toString());
            firebaseAnalytics.logEvent("tutorial_begin", params);
        } else {
            Toast.makeText(ctx, R.string.error_cannot_open_browser, Toast.LENGTH_SHORT).show();
        }
    }

    public static int pxToDp(int px, Context ctx) {
        // The density is a float, so the division is done in floating point before rounding. For
        // example, 28 px at 2.75 gives 10.18, which rounds to 10 dp.
        return Math.round(px / ctx.getResources().getDisplayMetrics().density);
    }

    /**
     * Draws each character uniformly from 36 digits and uppercase letters using the shared
     * generator. A count of 0 gives an empty string.
     */
    public static String randomId(int count) {
        String ALPHANUM = "0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZ";
        StringBuilder builder = new StringBuilder(count);
        for (int i = 0; i < count; i++) {
            builder.append(ALPHANUM.charAt(StickerTools2.random.nextInt(ALPHANUM.length())));
        }
        return builder.toString();
    }

    public static void showDefaultAddedDialog(Context context) {
        // Shows the dialog with its title and with the opt-out checkbox visible.
        showAddedDialog(context, false, false);
    }

    /**
     * When useMessage is true, the title is omitted and only the message is shown. When hideCheck
     * is true, the checkbox is removed and no preference is written. The dialog cannot be
     * cancelled, so only the OK button closes it.
     */
    public static void showAddedDialog(Context context, boolean useMessage, boolean hideCheck) {
        View content = View.inflate(context, R.layout.dialog_with_check, null);
        CheckBox checkBox = content.findViewById(R.id.checkbox);
        if (hideCheck) {
            checkBox.setVisibility(View.GONE);
        } else {
            checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    // Each toggle writes the preference at once with commit, which is synchronous.
                    // Checking the box stores false, which marks the dialog as not to be shown.
                    SharedPreferences.Editor prefs = context.getSharedPreferences("alpha.sticker.maker", Context.MODE_PRIVATE).edit();
                    prefs.putBoolean(showAddedDialogKey, !isChecked);
                    prefs.commit();
                }
            });
            checkBox.setVisibility(View.VISIBLE);
        }

        TextView link = content.findViewById(R.id.link);
        // underline the link
        link.setPaintFlags(link.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
        // Tapping the underlined text starts the tutorial flow, including its browser check and
        // analytics.
        link.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openFindStickerTutorial(v);
            }
        });

        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        if (!useMessage) {
            builder.setTitle(R.string.added_title);
        }

        builder.setMessage(R.string.added_message)
                .setView(content)
                .setCancelable(false)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                    }
                }).show();
    }

    /**
     * Shows the update dialog; hideCheck is true only the first time this is called.
     */
    public static void showUpdateDialogOnce(BaseActivity activity, String identifier) {
        // The flag defaults to true, so the first call passes hideCheck true. It is then cleared
        // with apply, which writes asynchronously, so later calls pass false.
        SharedPreferences prefs = activity.getSharedPreferences("alpha.sticker.maker",
                Context.MODE_PRIVATE);
        showUpdateDialog(activity, identifier, false,
                prefs.getBoolean(firstTimeUpdatedDialogKey, true));
        SharedPreferences.Editor prefsEditor = prefs.edit();
        prefsEditor.putBoolean(firstTimeUpdatedDialogKey, false);
        prefsEditor.apply();
    }

    public static void showUpdateDialog(BaseActivity activity, String identifier,
                                        boolean useMessage, boolean hideCheck) {
        // A finishing activity cannot host a new dialog, so nothing is shown.
        if (activity.isFinishing()) {
            return;
        }
        FragmentManager fragmentManager = activity.getSupportFragmentManager();
        // The fragment is created before the checks below, so it is simply discarded when they
        // fail.
        DialogFragment dialogFragment =
                UpdatePackDialogFragment.create(identifier, hideCheck, useMessage);
        // The fixed tag stops a second copy from stacking if the dialog is already attached.
        if (fragmentManager.findFragmentByTag("UpdateOnWADialogFragment") == null) {
            // Showing a fragment after the activity's state is saved makes FragmentManager throw
            // IllegalStateException. This check skips the dialog in that case.
            if (!activity.isDestroyedOrStateSaved()) {
                dialogFragment.show(fragmentManager, "UpdateOnWADialogFragment");
            }
        }
    }

    // algorithm, mode and padding of the backup cipher
    private static final String[] cipherParts = {
            "DES",
            "ECB",
            "PKCS5Padding"};

    /**
     * Both streams are closed by try-with-resources, even when a read or write fails. The
     * destination is overwritten, and an empty source gives an empty file.
     */
    public static void copyFile(File src, File dst)
            throws IOException {
        try (InputStream in = new FileInputStream(src); OutputStream out = new FileOutputStream(dst)) {
            // Transfer bytes from in to out
            byte[] buf = new byte[1024];
            int len;
            while ((len = in.read(buf)) > 0) {
                out.write(buf, 0, len);
            }
        }
    }

    /**
     * Resolves the entry inside destinationDir; entries pointing outside it are rejected
     * (path traversal secure).
     */
    private static File resolveZipEntry(File destinationDir, ZipEntry zipEntry) throws IOException {
        File destFile = new File(destinationDir, zipEntry.getName());
        String destDirPath = destinationDir.getCanonicalPath();
        String destFilePath = destFile.getCanonicalPath();
        // Both paths are canonical, so "..", "." and symbolic links are resolved first. For
        // example, "../x" resolves to the parent directory and is rejected. The required separator
        // also rejects an entry that resolves to destinationDir itself.
        if (!destFilePath.startsWith(destDirPath + File.separator)) {
            throw new IOException("Entry is outside of the target dir: " + zipEntry.getName());
        }
        return destFile;
    }

    /**
     * Thrown by restoreBackup when backup.json records a version newer than the one this code
     * handles.
     */
    public static class BackupVersionException extends Exception {};

    public static void restoreBackup(File backupFile, File destinationDir, String password,
                                     int[] backupProgress) throws BackupVersionException, IOException {
        // Progress is reported only through the first element of a non-empty array. A caller
        // holding the same array can read it while the restore runs.
        boolean reportProgress = backupProgress != null && backupProgress.length > 0;
        if (reportProgress) backupProgress[0] = 0;
        long backupFileLength;
        if ((backupFileLength = backupFile.length()) == 0) {
            throw new IOException("Empty file");
        }
        // This is the highest backup version that can be restored. createBackup writes the same
        // value.
        int BACKUP_VERSION = Integer.parseInt("1");

        String DES = cipherParts[0];
        String ECB = cipherParts[1];
        String PKCS5Padding = cipherParts[2];

        Cipher cipher;
        try {
            // DESKeySpec uses the first 8 password bytes and throws when there are fewer. For
            // example, "abc" fails here, and any such failure, including a null password, is
            // rethrown as IOException.
            DESKeySpec desKeySpec = new DESKeySpec(password.getBytes(StandardCharsets.UTF_8));
            SecretKey key = SecretKeyFactory.getInstance(DES).generateSecret(desKeySpec);
            cipher = Cipher.getInstance(DES + "/" + ECB + "/" + PKCS5Padding);
            cipher.init(Cipher.DECRYPT_MODE, key);
        } catch (Exception ex) {
            Log.e("Tools", "Error initializing crypto: " + ex);
            throw new IOException("Error initializing crypto", ex);
        }

        byte[] buffer = new byte[1024];
        File destFile;

        FileInputStream fin = new FileInputStream(backupFile);
        // The order of wrapping matters: file bytes are decrypted first, and the zip reader then
        // parses the plaintext.
        CipherInputStream cin = new CipherInputStream(fin, cipher);
        ZipInputStream zis = new ZipInputStream(cin);
        ZipEntry zipEntry;
        try {

        long loadedBytes = 0;

        // Entries are handled in stream order. Any entry that comes before backup.json is
        // extracted before the version check runs.
        zipEntry = zis.getNextEntry();
        while (zipEntry != null) {
            // path traversal secure
            destFile = resolveZipEntry(destinationDir, zipEntry);

            if (zipEntry.isDirectory()) {
                if (!destFile.isDirectory() && !destFile.mkdirs()) {
                    throw new IOException("Failed to create directory " + destFile);
                }
            } else {
                // The version entry is read into memory and never written to disk.
                if (zipEntry.getName().equals("backup.json")) {
                    ByteArrayOutputStream localOutputStream = new ByteArrayOutputStream();
                    int read;
                    while ((read = zis.read(buffer)) > 0) {
                        localOutputStream.write(buffer, 0, read);
                        if (reportProgress) {
                            loadedBytes += read;
                            // The percent compares decompressed bytes to the encrypted file's size
                            // and is capped at 99 until the loop ends. For example, 500 bytes out
                            // of a 2000-byte file gives 25.
                            backupProgress[0] = (int) Math.min(loadedBytes * 100 / backupFileLength, 99L);
                        }
                    }
                    int version = 0;
                    try {
                        JSONObject json = new JSONObject(localOutputStream.toString());
                        // The key includes the trailing colon exactly as createBackup writes it. A
                        // missing key, bad JSON or a non-number leaves the version at 0, which is
                        // accepted.
                        version = Integer.valueOf(json.get("fsm_bkp_version:").toString());
                    } catch (JSONException ex) {
                        ex.printStackTrace();
                    } catch (NumberFormatException ex) {
                        ex.printStackTrace();
                    }
                    localOutputStream.close();
                    // A version of 2 or more aborts the restore. Files extracted before this point
                    // remain on disk.
                    if (version > BACKUP_VERSION) {
                        throw new BackupVersionException();
                    }
                } else {
                    File parentDirectory = destFile.getParentFile();
                    // Creates the missing parent directories, because file entries can arrive
                    // without their directory entries.
                    if (!parentDirectory.isDirectory() && !parentDirectory.mkdirs()) {
                        throw new IOException("Failed to create directory " + parentDirectory);
                    }

                    FileOutputStream fos = new FileOutputStream(destFile);

                    // write file content
                    try {
                        int read;
                        while ((read = zis.read(buffer)) > 0) {
                            fos.write(buffer, 0, read);
                            if (reportProgress) {
                                loadedBytes += read;
                                backupProgress[0] = (int) Math.min(loadedBytes * 100 / backupFileLength, 99L);
                            }
                        }
                    } catch (IOException ex) {
                        ex.printStackTrace();
                        fos.flush();
                        fos.close();
                        if (reportProgress) backupProgress[0] = 100;
                        throw ex;
                    }

                    fos.flush();
                    fos.close();
                }
            }
            zipEntry = zis.getNextEntry();
        }
        // The last step raises progress to 100 once every entry has been processed.
        if (reportProgress) backupProgress[0] = 100;
        } finally {
            // Closing the zip stream also closes the cipher and file streams it wraps, so the
            // second close is on a stream that is already closed.
            zis.close();
            fin.close();
        }
    }

    /**
     * Despite its name, folder is opened with FileInputStream, so it is read as a single file. Its
     * length is the progress denominator and must be nonzero. The output is the same DES zip
     * format that restoreBackup reads.
     */
    public static void createBackup(File folder, File destZipFile, String password,
                                    int[] backupProgress) throws IOException {
        boolean reportProgress = backupProgress != null && backupProgress.length > 0;
        if (reportProgress) backupProgress[0] = 0;
        long backupFileLength;
        if ((backupFileLength = folder.length()) == 0) {
            throw new IOException("Empty file");
        }

        int BACKUP_VERSION = Integer.parseInt("1");

        String DES = cipherParts[0];
        String ECB = cipherParts[1];
        String PKCS5Padding = cipherParts[2];

        Cipher cipher;
        try {
            DESKeySpec desKeySpec = new DESKeySpec(password.getBytes(StandardCharsets.UTF_8));
            SecretKey key = SecretKeyFactory.getInstance(DES).generateSecret(desKeySpec);
            cipher = Cipher.getInstance(DES + "/" + ECB + "/" + PKCS5Padding);
            // Same key derivation and transformation as restoreBackup, so a backup only decrypts
            // with the same password. Passwords shorter than 8 bytes fail here.
            cipher.init(Cipher.ENCRYPT_MODE, key);
        } catch (Exception ex) {
            Log.e("Tools", "Error initializing crypto: " + ex);
            throw new IOException("Error initializing crypto", ex);
        }

        FileOutputStream fos = new FileOutputStream(destZipFile);
        CipherOutputStream cos = new CipherOutputStream(fos, cipher);
        ZipOutputStream zos = new ZipOutputStream(cos);
        FileInputStream in = null;
        try {

        // create zip file
        byte[] buffer = new byte[1024];

        in = new FileInputStream(folder);
        JSONObject obj = new JSONObject();
        int len;
        long loadedBytes = 0;
        try {
            // The key must match what restoreBackup looks up, including the colon. If put fails,
            // the entry holds an empty JSON object, which restores as version 0.
            obj.put("fsm_bkp_version:", String.valueOf(BACKUP_VERSION));
        } catch (JSONException ex) {
            ex.printStackTrace();
        }
        // backup.json is written first, so restoreBackup checks the version before extracting
        // anything.
        zos.putNextEntry(new ZipEntry("backup.json"));
        zos.write(obj.toString().getBytes(StandardCharsets.UTF_8));
        zos.flush();

        // The single data entry is named after the source file only, so it is restored directly
        // under the destination directory.
        zos.putNextEntry(new ZipEntry(folder.getName()));
        while ((len = in.read(buffer)) > 0) {
            zos.write(buffer, 0, len);
            if (reportProgress) {
                loadedBytes += len;
                // Here the cap is 100 instead of 99. For example, a 4096-byte file reports 25
                // after the first 1024 bytes.
                backupProgress[0] = (int) Math.min(loadedBytes * 100 / backupFileLength, 100L);
            }
        }
        zos.flush();

        } finally {
            if (in != null) in.close();
            // Closing the zip stream finishes the archive and closes the cipher stream, which
            // writes the final padded block. A backup is complete only after this close.
            zos.close();
        }
        // Progress is set to 100 only on success. An exception skips this line.
        if (reportProgress) backupProgress[0] = 100;
    }
}
