// Stand-in for WhatsApp, another program: the activity that answers
// com.whatsapp.intent.action.ENABLE_STICKER_PACK. It reads the pack through the sending app's
// content provider (metadata, stickers, assets), checks it against the sticker-pack rules and
// returns RESULT_OK, or RESULT_CANCELED with its validation error. The host (a test's setup, the
// start) makes it and the com.whatsapp package resolvable; the app does not name it.
package com.whatsapp;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

public class EnableStickerPackActivity extends Activity {
    public static final String ACTION = "com.whatsapp.intent.action.ENABLE_STICKER_PACK";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        String error;
        try {
            error = validate(intent.getStringExtra("sticker_pack_authority"), intent.getStringExtra("sticker_pack_id"));
        } catch (Exception e) {
            error = "cannot read the pack: " + e;
        }
        if (error == null) {
            setResult(RESULT_OK);
        } else {
            setResult(RESULT_CANCELED, new Intent().putExtra("validation_error", error));
        }
        // Finishes at once with no screen shown; WhatsApp itself asks the user to confirm before
        // it adds the pack.
        finish();
    }

    private Uri uri(String authority, String... path) {
        Uri.Builder builder = new Uri.Builder().scheme(ContentResolver.SCHEME_CONTENT).authority(authority);
        for (String segment : path) {
            builder.appendPath(segment);
        }
        return builder.build();
    }

    private byte[] read(Uri uri) throws Exception {
        try (InputStream in = getContentResolver().openAssetFileDescriptor(uri, "r").createInputStream()) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) > 0; ) {
                out.write(buffer, 0, n);
            }
            return out.toByteArray();
        }
    }

    /** The first rule the pack breaks, or null when it is valid. */
    private String validate(String authority, String id) throws Exception {
        if (authority == null || id == null) {
            return "sticker_pack_authority and sticker_pack_id are required";
        }
        String name;
        String publisher;
        String trayIcon;
        boolean animated;
        try (Cursor pack = getContentResolver().query(uri(authority, "metadata", id), null, null, null, null)) {
            if (pack == null || !pack.moveToFirst()) {
                return "no sticker pack " + id;
            }
            name = pack.getString(pack.getColumnIndexOrThrow("sticker_pack_name"));
            publisher = pack.getString(pack.getColumnIndexOrThrow("sticker_pack_publisher"));
            trayIcon = pack.getString(pack.getColumnIndexOrThrow("sticker_pack_icon"));
            animated = pack.getInt(pack.getColumnIndexOrThrow("animated_sticker_pack")) != 0;
        }
        if (name == null || name.isEmpty() || name.length() > 128) {
            return "the pack name must have 1 to 128 characters";
        }
        if (publisher == null || publisher.isEmpty() || publisher.length() > 128) {
            return "the publisher must have 1 to 128 characters";
        }
        byte[] tray = read(uri(authority, "stickers_asset", id, trayIcon));
        BitmapFactory.Options bounds = bounds(tray);
        if (bounds.outWidth != 96 || bounds.outHeight != 96 || tray.length > 50 * 1024) {
            return "the tray icon must be 96x96 and at most 50 KB";
        }
        int count = 0;
        try (Cursor stickers = getContentResolver().query(uri(authority, "stickers", id), null, null, null, null)) {
            while (stickers != null && stickers.moveToNext()) {
                count++;
                String file = stickers.getString(stickers.getColumnIndexOrThrow("sticker_file_name"));
                String emojis = stickers.getString(stickers.getColumnIndexOrThrow("sticker_emoji"));
                if (emojis != null && !emojis.isEmpty() && emojis.split(",").length > 3) {
                    return file + ": at most 3 emojis";
                }
                String error = validateSticker(file, read(uri(authority, "stickers_asset", id, file)), animated);
                if (error != null) {
                    return error;
                }
            }
        }
        if (count < 3 || count > 30) {
            return "a pack needs 3 to 30 stickers, this one has " + count;
        }
        return null;
    }

    private static BitmapFactory.Options bounds(byte[] data) {
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        BitmapFactory.decodeByteArray(data, 0, data.length, bounds);
        return bounds;
    }

    private static String validateSticker(String file, byte[] data, boolean animatedPack) {
        if (data.length < 12 || !"RIFF".equals(new String(data, 0, 4, StandardCharsets.ISO_8859_1))
                || !"WEBP".equals(new String(data, 8, 4, StandardCharsets.ISO_8859_1))) {
            return file + ": a sticker must be WebP";
        }
        BitmapFactory.Options bounds = bounds(data);
        if (bounds.outWidth != 512 || bounds.outHeight != 512) {
            return file + ": a sticker must be 512x512";
        }
        int totalDuration = 0;
        int frames = 0;
        for (int pos = 12; pos + 8 <= data.length; ) {
            int size = (data[pos + 4] & 255) | (data[pos + 5] & 255) << 8 | (data[pos + 6] & 255) << 16 | (data[pos + 7] & 255) << 24;
            if ("ANMF".equals(new String(data, pos, 4, StandardCharsets.ISO_8859_1))) {
                frames++;
                int duration = (data[pos + 20] & 255) | (data[pos + 21] & 255) << 8 | (data[pos + 22] & 255) << 16;
                if (duration < 8) {
                    return file + ": each frame must last at least 8 ms";
                }
                totalDuration += duration;
            }
            pos += 8 + size + (size & 1);
        }
        boolean animated = frames > 1;
        if (animated != animatedPack) {
            return file + ": the stickers of a pack must all be animated or all still";
        }
        if (animated && (data.length > 500 * 1024 || totalDuration > 10000)) {
            return file + ": an animated sticker must be at most 500 KB and 10 s";
        }
        if (!animated && data.length > 100 * 1024) {
            return file + ": a still sticker must be at most 100 KB";
        }
        return null;
    }
}
