/*
 * Holds fixed integer identifiers named for the crop, rotate and save buttons.
 */
package alpha.simplecropimage;

public abstract class CropIds {
    public static final int cropButtonId = 2131230959;
    public static final int rotateButtonId = 2131230960;
    public static final int saveButtonId = 2131231339;
}
