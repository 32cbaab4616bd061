/*
 * Rejects a pack by throwing on the first rule it breaks. The sticker count is checked first, then
 * each animated sticker in order: a file over the size limit, then frame durations that add up
 * past the duration limit. Still stickers, and animated ones whose bytes can't be read or decoded,
 * are skipped. Each failure is a ValidationException wrapped in an IllegalStateException, so
 * callers declare no checked exception but can read the reason from the cause.
 */
package alpha.draw.store;

import alpha.sticker.model.Sticker;
import alpha.sticker.model.StickerPack;
import android.content.Context;

import com.facebook.animated.webp.WebPImage;

import java.util.List;

/**
 * Checks a stored pack against what WhatsApp accepts: 3 to 30 stickers, and animated stickers within
 * the size and duration limits.
 */
public abstract class StickerPackValidator {
    public static final int MIN_STICKERS = 3;
    public static final int MAX_STICKERS = 30;
    /** WhatsApp's limits for an animated sticker, as conversion parameters (the pack list's repair). */
    public static final AppExecutors.ConversionParams LIMITS = new AppExecutors.ConversionParams(0, 0, 512, 512, 512, 512, 512, 512, 512, 512,
            0, ConversionLimits.maxSizeKb * 1024L, 0, 0, 0, 0);

    public static class ValidationException extends Exception {
        public enum Reason {
            STICKER_SIZE_MIN, STICKER_SIZE_MAX, ANIMATED_STICKER_FILE_SIZE_LIMIT, ANIMATED_STICKER_MAX_TOTAL_DURATION
        }

        public final Reason reason;
        public final StickerPack pack;
        public final Sticker sticker;

        public ValidationException(Reason reason, StickerPack pack, Sticker sticker) {
            // For example, reason ANIMATED_STICKER_FILE_SIZE_LIMIT for pack p and sticker s.webp
            // gives "ANIMATED_STICKER_FILE_SIZE_LIMIT in pack p, sticker s.webp"; the sticker part
            // is left out when sticker is null.
            super(reason + " in pack " + pack.identifier + (sticker != null ? ", sticker " + sticker.imageFileName : ""));
            this.reason = reason;
            this.pack = pack;
            this.sticker = sticker;
        }
    }

    /**
     * @throws IllegalStateException whose cause is the ValidationException that tells what is wrong
     */
    public static void validate(Context context, StickerPack pack) throws IllegalStateException {
        List<Sticker> stickers = pack.getStickers();
        if (stickers.size() < MIN_STICKERS) {
            fail(ValidationException.Reason.STICKER_SIZE_MIN, pack, null);
        }
        if (stickers.size() > MAX_STICKERS) {
            fail(ValidationException.Reason.STICKER_SIZE_MAX, pack, null);
        }
        for (Sticker sticker : stickers) {
            if (!sticker.animated) {
                continue;
            }
            byte[] bytes = AppExecutors.getInstance().readFileBytes(context, pack.identifier, sticker.imageFileName, false);
            if (bytes == null) {
                continue;
            }
            // The limit is 500 * 1024 = 512000 bytes, and a file of exactly that size passes.
            if (bytes.length > ConversionLimits.maxSizeKb * 1024) {
                fail(ValidationException.Reason.ANIMATED_STICKER_FILE_SIZE_LIMIT, pack, sticker);
            }
            WebPImage image = WebPUtils.decodeWebP(bytes);
            if (image != null) {
                int total = 0;
                // Durations are summed in ms; for example, 120 frames of 100 ms give 12000, which
                // is over the 10000 limit.
                for (int duration : image.getFrameDurations()) {
                    total += duration;
                }
                // The image is disposed before the duration check, so the decoded image is freed
                // even when fail throws.
                image.dispose();
                if (total > ConversionLimits.maxDuration) {
                    fail(ValidationException.Reason.ANIMATED_STICKER_MAX_TOTAL_DURATION, pack, sticker);
                }
            }
        }
    }

    private static void fail(ValidationException.Reason reason, StickerPack pack, Sticker sticker) {
        ValidationException e = new ValidationException(reason, pack, sticker);
        // The wrapper reuses the cause's message, so both read the same in logs.
        throw new IllegalStateException(e.getMessage(), e);
    }
}
