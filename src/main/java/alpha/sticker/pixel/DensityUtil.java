/*
 * Converts dp to whole pixels with the system display density; for example, 16 dp at density 2.0
 * gives 32 px.
 */
package alpha.sticker.pixel;

import android.content.res.Resources;

public abstract class DensityUtil {

    public static final int dpToPx(int dp) {
        return convertDp(dp);
    }

    private static final int convertDp(int dp) {
        Resources resources = Resources.getSystem();
        return Math.round(dp * resources.getDisplayMetrics().density);
    }

}
