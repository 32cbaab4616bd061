package alpha.draw.store;

/**
 * WhatsApp's limits for an animated sticker, which the conversion paths keep to.
 */
public final class ConversionLimits {
    /** Largest sticker file, in KB. */
    public static final int maxSizeKb = 500;
    /** Longest animation, in ms. */
    public static final int maxDuration = 10000;
    /** Most frames kept in one animation. */
    public static final int maxFrames = 100;

    private ConversionLimits() {
    }
}
