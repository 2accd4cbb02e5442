/*
 * Extends the Material CollapsingToolbarLayout to report scrim visibility. Every setScrimsShown
 * call goes to the superclass. A registered ScrimsShownListener is told only when the shown flag
 * actually changes, and isSrimsShown returns the last value seen by that override.
 */
package hk.org.brareto.onthego.view;

import android.content.Context;
import android.util.AttributeSet;

import com.google.android.material.appbar.CollapsingToolbarLayout;

public class CustomCollapsingToolbarLayout extends CollapsingToolbarLayout {

    public interface ScrimsShownListener {
        void scrimsShownChanged(boolean shown);
    }

    /**
     * Starts false, so a first call with shown=false does not notify the listener.
     */
    private boolean mScrimsShown;
    private ScrimsShownListener mScrimsShownListener;

    public CustomCollapsingToolbarLayout(Context context) {
        super(context);
    }

    public CustomCollapsingToolbarLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CustomCollapsingToolbarLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public boolean isSrimsShown() {
        return mScrimsShown;
    }

    @Override
    public void setScrimsShown(boolean shown, boolean animate) {
        // The superclass is called before the change check, so it gets every call, repeated values
        // included.
        super.setScrimsShown(shown, animate);

        if (mScrimsShown != shown) {
            mScrimsShown = shown;

            if (mScrimsShownListener != null) {
                mScrimsShownListener.scrimsShownChanged(shown);
            }
        }
    }

    /**
     * Holds one listener at a time; passing null stops notifications.
     */
    public void setScrimsShownListener(ScrimsShownListener listener) {
        mScrimsShownListener = listener;
    }
}
