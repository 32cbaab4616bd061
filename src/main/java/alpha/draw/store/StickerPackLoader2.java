package alpha.draw.store;

import alpha.sticker.model.Sticker;
import alpha.sticker.model.StickerPack;

import android.content.Context;
import android.database.Cursor;

import java.util.ArrayList;
import java.util.List;

public abstract class StickerPackLoader2 {
  public static List loadStickerPacks(final Context context) {
    StickerDatabase dbHelper = new StickerDatabase(context);
    dbHelper.openReadableDatabase();
    return readStickerPacks(dbHelper);
  }

  /**
   * Builds one StickerPack per pack row, with a sticker list taken from queryStickerPreview. Both
   * cursors are closed in finally blocks even when a column lookup throws.
   */
  public static List readStickerPacks(StickerDatabase dbHelper) {
    List<StickerPack> stickerPackList = new ArrayList<>();
    final Cursor c = dbHelper.queryAllPacks();
    try {
      if (c.moveToFirst()) {
        do {
          // getColumnIndex returns -1 for a missing column. The OrThrow variants used below
          // instead fail with IllegalArgumentException naming the column.
          String identifier =
              c.getString(c.getColumnIndex("sticker_pack_identifier"));
          String name = c.getString(c.getColumnIndex("sticker_pack_name"));
          String publisher = c.getString(c.getColumnIndex("sticker_pack_publisher"));
          String trayIcon = c.getString(c.getColumnIndex("sticker_pack_icon"));
          String publisherEmail =
              c.getString(c.getColumnIndex("sticker_pack_publisher_email"));
          String publisherWebsite =
              c.getString(c.getColumnIndex("sticker_pack_publisher_website"));
          String privacyPolicyWebsite =
              c.getString(c.getColumnIndex("sticker_pack_privacy_policy_website"));
          String licenseAgreementWebsite =
              c.getString(c.getColumnIndex("sticker_pack_license_agreement_website"));
          String imageDataVersion =
              c.getString(c.getColumnIndexOrThrow("image_data_version"));
          int wacCache =
              c.getInt(c.getColumnIndexOrThrow("whatsapp_will_not_cache_stickers"));
          int animatedStickers =
              c.getInt(c.getColumnIndexOrThrow("animated_sticker_pack"));
          List<Sticker> stickerList = new ArrayList<>();
          final Cursor stickerCursor = dbHelper.queryStickerPreview(identifier);
          try {
            if (stickerCursor.moveToFirst()) {
              do {
                final String imageFile =
                    stickerCursor.getString(stickerCursor.getColumnIndex("sticker_file_name"));
                final String emojisConcat =
                    stickerCursor.getString(stickerCursor.getColumnIndex("sticker_emoji"));
                // Any non-zero value counts as animated. The same rule applies to the pack flags
                // further down.
                int isSticker =
                    stickerCursor.getInt(stickerCursor.getColumnIndexOrThrow("is_animated_sticker"));
                List<String> emojis = new ArrayList<>(2);
                // Emojis are stored comma-joined, so "a,b" becomes two entries. A null column
                // would throw here.
                for (String em : emojisConcat.split(",")) {
                  emojis.add(em);
                }
                float order = stickerCursor.getFloat(stickerCursor.getColumnIndexOrThrow("sticker_order"));
                final Sticker sticker =
                    new Sticker(imageFile, emojis, isSticker != 0, order);
                stickerList.add(sticker);
              } while (stickerCursor.moveToNext());
            }
          } finally {
            stickerCursor.close();
          }
          // image_data_version is stored as text and must parse as an integer, or Integer.valueOf
          // throws NumberFormatException.
          final StickerPack stickerPack = new StickerPack(
              identifier,
              name,
              publisher,
              trayIcon,
              publisherEmail,
              publisherWebsite,
              privacyPolicyWebsite,
              licenseAgreementWebsite,
              Integer.valueOf(imageDataVersion),
              wacCache != 0,
              animatedStickers != 0);
          stickerPack.setStickers(stickerList);
          stickerPackList.add(stickerPack);
        } while (c.moveToNext());
      }
    } finally {
      c.close();
    }
    return stickerPackList;
  }
}
