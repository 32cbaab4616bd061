/*
 * Queries each WhatsApp package in turn and answers true as soon as one enabled install reports
 * the identifier whitelisted for this app's provider authority. Otherwise it answers false.
 */
package alpha.sticker.pixel;

import android.content.Context;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;

/**
 * Asks WhatsApp (consumer and business) whether it has added a pack, through the whitelist
 * provider that WhatsApp offers to sticker apps. Without WhatsApp the pack counts as not added.
 */
public final class WhitelistCheck {
    private static final String AUTHORITY = "alpha.sticker.maker.stickercontentprovider";
    private static final String[] PACKAGES = {"com.whatsapp", "com.whatsapp.w4b"};

    private WhitelistCheck() {
    }

    public static boolean isWhitelisted(Context context, String identifier) {
        for (String packageName : PACKAGES) {
            // isInstalled runs first, so no provider of an absent or disabled app is queried.
            if (isInstalled(context, packageName) && isWhitelistedIn(context, packageName, identifier)) {
                return true;
            }
        }
        return false;
    }

    private static boolean isInstalled(Context context, String packageName) {
        try {
            // A disabled app counts as not installed.
            return context.getPackageManager().getApplicationInfo(packageName, 0).enabled;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    private static boolean isWhitelistedIn(Context context, String packageName, String identifier) {
        // The provider authority comes from the WhatsApp package name; the query names this app's
        // sticker authority and the pack identifier.
        Uri uri = new Uri.Builder().scheme("content").authority(packageName + ".provider.sticker_whitelist_check")
                .appendPath("is_whitelisted")
                .appendQueryParameter("authority", AUTHORITY)
                .appendQueryParameter("identifier", identifier)
                .build();
        try (Cursor cursor = context.getContentResolver().query(uri, null, null, null, null)) {
            // A null cursor or an empty result means not whitelisted; a missing result column
            // throws IllegalArgumentException to the caller.
            return cursor != null && cursor.moveToFirst() && cursor.getInt(cursor.getColumnIndexOrThrow("result")) == 1;
        }
    }
}
