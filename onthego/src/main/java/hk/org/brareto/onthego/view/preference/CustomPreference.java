/*
 * Plain preference that reads one string from its XML attributes and sets it as the row's content
 * description on every bind. Only the two-argument constructor reads the attribute. The other
 * constructors leave mTitle null.
 */
package hk.org.brareto.onthego.view.preference;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;

import androidx.preference.Preference;
import androidx.preference.PreferenceViewHolder;

import unnamed.StyleableIds;

public class CustomPreference extends Preference {
    private String mTitle;

    public CustomPreference(Context context) {
        super(context);
    }

    public CustomPreference(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public CustomPreference(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    public CustomPreference(Context context, AttributeSet attrs) {
        super(context, attrs);

        // Save title for the content description if it is set within the XML
        TypedArray ta = context.getTheme().obtainStyledAttributes(attrs, StyleableIds.CustomPreference, 0, 0);
        try {
            // getString(0) reads the first entry of StyleableIds.CustomPreference and yields null
            // if the XML does not set that attribute.
            mTitle = ta.getString(0);
        } finally {
            // The finally block recycles the TypedArray even when reading it fails.
            ta.recycle();
        }
    }

    @Override
    public void onBindViewHolder(PreferenceViewHolder holder) {
        super.onBindViewHolder(holder);

        try {
            holder.itemView.setContentDescription(mTitle);
        } catch (Exception e) {
            // An exception while setting the description is printed and swallowed, so the row
            // still finishes binding.
            e.printStackTrace();
        }
    }
}
