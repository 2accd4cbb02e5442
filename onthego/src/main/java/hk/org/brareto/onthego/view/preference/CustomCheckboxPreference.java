/*
 * Checkbox preference that sets one string, read from its XML attributes, as the row's
 * accessibility content description each time the row is bound. The value is read once in the
 * two-argument constructor and kept in mTitle. onBindViewHolder applies it after the superclass
 * has bound the standard views.
 */
package hk.org.brareto.onthego.view.preference;

import android.content.Context;
import android.content.res.TypedArray;
import android.os.Build;
import android.util.AttributeSet;

import androidx.annotation.RequiresApi;
import androidx.preference.CheckBoxPreference;
import androidx.preference.PreferenceViewHolder;

import unnamed.StyleableIds;

public class CustomCheckboxPreference extends CheckBoxPreference {
    /**
     * Stays null when the object is built through any other constructor, so those rows get a null
     * content description.
     */
    private String mTitle;

    public CustomCheckboxPreference(Context context) {
        super(context);
    }

    public CustomCheckboxPreference(Context context, AttributeSet attrs) {
        super(context, attrs);

        // Save title for the content description if it is set within the XML
        TypedArray ta = context.getTheme().obtainStyledAttributes(attrs, StyleableIds.CustomPreference, 0, 0);
        try {
            // Index 0 is the first attribute listed in StyleableIds.CustomPreference. getString
            // returns null when the XML omits that attribute.
            mTitle = ta.getString(0);
        } finally {
            // recycle hands the array back for reuse, and the finally block makes sure it runs
            // even if the read throws.
            ta.recycle();
        }
    }

    public CustomCheckboxPreference(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    public CustomCheckboxPreference(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    @Override
    public void onBindViewHolder(PreferenceViewHolder holder) {
        super.onBindViewHolder(holder);

        try {
            holder.itemView.setContentDescription(mTitle);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
