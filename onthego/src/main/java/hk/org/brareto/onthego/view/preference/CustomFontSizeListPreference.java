/*
 * List preference whose rows give accessibility services both the title and the current summary.
 * Every constructor keeps the context in mContext. onBindViewHolder first lets the superclass bind
 * the row, then sets the content description and passes the row view to
 * ViewUtils.setupAccessibility.
 */
package hk.org.brareto.onthego.view.preference;

import android.content.Context;
import android.util.AttributeSet;

import androidx.preference.ListPreference;
import androidx.preference.PreferenceViewHolder;

import unnamed.ViewUtils;

public class CustomFontSizeListPreference extends ListPreference {
    public Context mContext;

    public CustomFontSizeListPreference(Context context) {
        super(context);
        mContext = context;
    }

    public CustomFontSizeListPreference(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        mContext = context;
    }

    public CustomFontSizeListPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        mContext = context;
    }

    public CustomFontSizeListPreference(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        mContext = context;
    }

    @Override
    public void onBindViewHolder(PreferenceViewHolder holder) {
        super.onBindViewHolder(holder);
        try {
            // String concatenation turns a null title or summary into the text "null", so a title
            // T with no summary gives "T, null".
            holder.itemView.setContentDescription(getTitle() + ", " + getSummary());
            ViewUtils.setupAccessibility(holder.itemView, null);
        } catch (Exception e) {
            // Any failure is printed and dropped, so binding still completes.
            e.printStackTrace();
        }
    }
}
