package alpha.sticker.maker;

import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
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

/**
 * The backup file members of StickerTools2 (moved here unchanged, so that BackupService builds while
 * the rest of StickerTools2 waits for its other callers' parts): an encrypted zip holding
 * backup.json with the backup version and the database file.
 */
public abstract class BackupArchive {
    // algorithm, mode and padding of the backup cipher
    private static final String[] cipherParts = {
            "DES",
            "ECB",
            "PKCS5Padding"};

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
        if (!destFilePath.startsWith(destDirPath + File.separator)) {
            throw new IOException("Entry is outside of the target dir: " + zipEntry.getName());
        }
        return destFile;
    }

    public static class BackupVersionException extends Exception {};

    public static void restoreBackup(File backupFile, File destinationDir, String password,
                                     int[] backupProgress) throws BackupVersionException, IOException {
        boolean reportProgress = backupProgress != null && backupProgress.length > 0;
        if (reportProgress) backupProgress[0] = 0;
        long backupFileLength;
        if ((backupFileLength = backupFile.length()) == 0) {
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
            cipher.init(Cipher.DECRYPT_MODE, key);
        } catch (Exception ex) {
            Log.e("Tools", "Error initializing crypto: " + ex);
            return;
        }

        byte[] buffer = new byte[1024];
        File destFile;

        FileInputStream fin = new FileInputStream(backupFile);
        CipherInputStream cin = new CipherInputStream(fin, cipher);
        ZipInputStream zis = new ZipInputStream(cin);
        ZipEntry zipEntry;

        long loadedBytes = 0;

        zipEntry = zis.getNextEntry();
        while (zipEntry != null) {
            // path traversal secure
            destFile = resolveZipEntry(destinationDir, zipEntry);

            if (zipEntry.isDirectory()) {
                if (!destFile.isDirectory() && !destFile.mkdirs()) {
                    throw new IOException("Failed to create directory " + destFile);
                }
            } else {
                if (zipEntry.getName().equals("backup.json")) {
                    ByteArrayOutputStream localOutputStream = new ByteArrayOutputStream();
                    int read;
                    while ((read = zis.read(buffer)) > 0) {
                        localOutputStream.write(buffer, 0, read);
                        if (reportProgress) {
                            loadedBytes += read;
                            backupProgress[0] = (int) Math.min((long) loadedBytes * 100 / backupFileLength, 99L);
                        }
                    }
                    int version = 0;
                    try {
                        JSONObject json = new JSONObject(localOutputStream.toString());
                        version = Integer.valueOf(json.get("fsm_bkp_version:").toString());
                    } catch (JSONException ex) {
                        ex.printStackTrace();
                    } catch (NumberFormatException ex) {
                        ex.printStackTrace();
                    }
                    localOutputStream.close();
                    if (version > BACKUP_VERSION) {
                        throw new BackupVersionException();
                    }
                } else {
                    File parentDirectory = destFile.getParentFile();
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
                                backupProgress[0] = (int) Math.min((long) loadedBytes * 100 / backupFileLength, 99L);
                            }
                        }
                    } catch (IOException ex) {
                        ex.printStackTrace();
                        fos.flush();
                        fos.close();
                        if (reportProgress) backupProgress[0] = 100;
                        zis.close();
                        fin.close();
                        return;
                    }

                    fos.flush();
                    fos.close();
                }
            }
            zipEntry = zis.getNextEntry();
        }
        if (reportProgress) backupProgress[0] = 100;
        zis.close();
        fin.close();
    }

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
            cipher.init(Cipher.ENCRYPT_MODE, key);
        } catch (Exception ex) {
            Log.e("Tools", "Error initializing crypto: " + ex);
            return;
        }

        FileOutputStream fos = new FileOutputStream(destZipFile);
        CipherOutputStream cos = new CipherOutputStream(fos, cipher);
        ZipOutputStream zos = new ZipOutputStream(cos);

        // create zip file
        byte[] buffer = new byte[1024];

        FileInputStream in = new FileInputStream(folder);
        JSONObject obj = new JSONObject();
        int len;
        long loadedBytes = 0;
        try {
            obj.put("fsm_bkp_version:", String.valueOf(BACKUP_VERSION));
        } catch (JSONException ex) {
            ex.printStackTrace();
        }
        zos.putNextEntry(new ZipEntry("backup.json"));
        zos.write(obj.toString().getBytes(StandardCharsets.UTF_8));
        zos.flush();

        zos.putNextEntry(new ZipEntry(folder.getName()));
        while ((len = in.read(buffer)) > 0) {
            zos.write(buffer, 0, len);
            if (reportProgress) {
                loadedBytes += len;
                backupProgress[0] = (int) Math.min((long) loadedBytes * 100 / backupFileLength, 100L);
            }
        }
        zos.flush();

        zos.close();
        in.close();
        if (reportProgress) backupProgress[0] = 100;
    }
}
