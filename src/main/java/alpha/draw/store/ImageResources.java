package alpha.draw.store;

import alpha.sticker.maker.R;

/**
 * The raw images a new pack starts with and that stand in for a sticker whose data is missing.
 */
public final class ImageResources {
    /** Default still sticker (WebP, 512x512). */
    public static final int PLACEHOLDER = R.raw.def_sticker;
    /** Stand-in for a missing animated sticker (animated WebP, 512x512). */
    public static final int ANIMATED_PLACEHOLDER = R.raw.def_animated_sticker;
    /** Default tray icon (PNG, 96x96). */
    public static final int ICON = R.raw.def_icon;

    private ImageResources() {
    }
}
