package unnamed;

import android.content.Context;

public class DisplayUtils {

    /**
     * Density-independent pixels to whole pixels, rounded: 34dp at xhdpi (2.0) is 68px.
     */
    public static int dpToPx(Context context, float dp) {
        return Math.round(dp * context.getResources().getDisplayMetrics().density);
    }
}
