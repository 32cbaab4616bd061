/*
 * Publishes sticker packs as long-lived dynamic launcher shortcuts through ShortcutManagerCompat,
 * using the pack identifier as shortcut id. Each shortcut reopens the app's launch intent with the
 * identifier in EXTRA_TEXT and carries both share-target categories. publishShortcut pushes or
 * removes a single pack, publishAllShortcuts rebuilds the set from the most recently created
 * packs, and removeShortcutsFor refills the set when the removal empties it. Below Android 11 at
 * most one dynamic shortcut is kept.
 */
package alpha.draw.store;

import alpha.sticker.maker.R;
import alpha.sticker.model.StickerPack;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Build;

import androidx.core.content.pm.ShortcutInfoCompat;
import androidx.core.content.pm.ShortcutManagerCompat;
import androidx.core.graphics.drawable.IconCompat;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;


public abstract class ShortcutHelper {

    private static String imageShareCategory = "alpha.sticker.maker.category.IMAGE_SHARE_TARGET";
    private static String videoShareCategory = "alpha.sticker.maker.category.VIDEO_SHARE_TARGET";

    /**
     * Metadata loaded here is cached on the pack, so later calls skip the lookup. A pack with no
     * stored metadata counts as editable; a non-editable one returns before finishPublish. A full
     * pack loses its shortcut instead of getting one, and a blank publisher yields no shortcut.
     */
    public static void publishShortcut(Context context, StickerPack entity) {

        StickerEntities.StickerPackData persisted;
        if (entity.getMetadata() != null)
            persisted = entity.getMetadata();
        else {
            persisted = AppExecutors.getInstance().findSticker(context, entity.identifier);
            entity.setMetadata(persisted);
        }
        if (persisted != null && !persisted.editable) {
            return;
        }

        int stickerCount = entity.getStickers().size();
        if (stickerCount >= StickerPackValidator.MAX_STICKERS) {
            removeShortcutsFor(context, entity.identifier);
        } else {

            if (!entity.publisher.isBlank()) {

                // below Android 11 only a single shortcut is kept
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
                    ShortcutManagerCompat.removeAllDynamicShortcuts(context);
                }

                // Pushing reuses the pack identifier as id, so a shortcut already published for
                // the pack is replaced.
                ShortcutManagerCompat.pushDynamicShortcut(context, buildShortcut(context, entity).build());
            }

        }

        finishPublish(context);
    }

    /**
     * Uses the tray image as icon when it is named and loads, otherwise the launcher icon; the
     * short label is the publisher and the long label is "publisher - name".
     */
    private static ShortcutInfoCompat.Builder buildShortcut(Context context, StickerPack entity) {

        Bitmap iconBitmap = null;
        if (!TextUtils.isEmpty(entity.trayImageFile)) {
            iconBitmap = AppExecutors.getInstance().loadStickerBitmap(context, entity.identifier, entity.trayImageFile);
        }

        Intent shortcutIntent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());

        shortcutIntent.putExtra(Intent.EXTRA_TEXT, entity.identifier);
        shortcutIntent.setType("text/identifier");

        return new ShortcutInfoCompat.Builder(context, entity.identifier)
                .setIntent(shortcutIntent)
                .setIcon(iconBitmap != null ? IconCompat.createWithBitmap(iconBitmap) : IconCompat.createWithResource(context, R.mipmap.ic_launcher))
                .setShortLabel(entity.publisher)
                .setLongLabel(String.format("%s - %s", entity.publisher, entity.name))
                .setCategories(new HashSet<>(Arrays.asList(imageShareCategory, videoShareCategory)))
                .setLongLived(true)
                .addCapabilityBinding("actions.intent.SEND_MESSAGE");
    }

    /**
     * Takes up to the per-activity maximum of packs, or one below Android 11, ordered by last
     * sticker created and skipping blank publishers. setDynamicShortcuts replaces the whole set,
     * but an empty list leaves the existing shortcuts unchanged.
     */
    public static void publishAllShortcuts(Context context) {

        List<ShortcutInfoCompat> shortcutList = new ArrayList<>();


        int maxShortcutCount = ShortcutManagerCompat.getMaxShortcutCountPerActivity(context);
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
            maxShortcutCount = Math.min(maxShortcutCount, 1);
        }
        List<StickerPack> stickerPacks = AppExecutors.getInstance().getRecentlyCreatedPacks(context, 0L, maxShortcutCount, AppExecutors.LastCreatedType.LAST_STICKER_CREATED);

        int stickerPackCount = stickerPacks.size();
        for (int i = 0; i < stickerPackCount; i++) {
            StickerPack entity = stickerPacks.get(i);
            if (!entity.publisher.isBlank()) {
                shortcutList.add(buildShortcut(context, entity).build());
            }
        }

        if (!shortcutList.isEmpty()) {
            ShortcutManagerCompat.setDynamicShortcuts(context, shortcutList);
        }

        finishPublish(context);
    }

    private static void finishPublish(Context context) {
    }

    public static void removeShortcutsFor(Context context, String identifier) {
        ShortcutManagerCompat.removeDynamicShortcuts(context, Collections.singletonList(identifier));
        // If removal left no dynamic shortcuts, the set is rebuilt from recent packs.
        if (ShortcutManagerCompat.getDynamicShortcuts(context).isEmpty()) {
            publishAllShortcuts(context);
        }
    }

    public static void removeShortcut(Context context, String identifier) {
        // Also drops the system's cached long-lived copy, which removing the dynamic shortcut
        // alone leaves in place.
        ShortcutManagerCompat.removeLongLivedShortcuts(context, Collections.singletonList(identifier));
    }

}
