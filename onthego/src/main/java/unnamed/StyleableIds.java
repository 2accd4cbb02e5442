package unnamed;

import hk.brareto.fwRTHK01.R;

/**
 * Attribute arrays for obtainStyledAttributes, read by index, in the order of R.styleable arrays:
 * ascending attribute ids (res/values/attrs_podcast.xml declares the app's attrs in this order).
 */
public class StyleableIds {

    /**
     * 0 max, 1 progress, 2 track colour, 3 image, 4 stroke width, 5 progress colour.
     */
    public static final int[] CircularProgressIconView = {
            R.attr.cpiMax,
            R.attr.cpiProgress,
            R.attr.cpiTrackColor,
            R.attr.cpiImage,
            R.attr.cpiStrokeWidth,
            R.attr.cpiProgressColor
    };

    /**
     * 0 title.
     */
    public static final int[] CustomPreference = {
            android.R.attr.title
    };
}
