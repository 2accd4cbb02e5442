/*
 * Each tab is an ImageView that carries its TabMember as the view tag. setActiveTab reads those
 * tags back to swap images, so every child must come from addTabMember, because it casts each
 * child and each tag.
 */
package hk.com.braviza.controls;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

/**
 * A row of image tabs of equal width; each shows its normal image, or its active one when
 * selected. A tap makes the tab active and then tells the listener.
 */
public class ColorTabGroup extends LinearLayout {
	/**
	 * Ids need not be indices; two members that share an id turn active together.
	 */
	public static class TabMember {
		int id;
		int normalRes;
		int activeRes;

		public TabMember(int id, int normalRes, int activeRes) {
			this.id = id;
			this.normalRes = normalRes;
			this.activeRes = activeRes;
		}
	}

	public interface OnTabClickListener {
		void onTabClick(int tabID);
	}

	private OnTabClickListener listener;

	public ColorTabGroup(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(HORIZONTAL);
	}

	public void addTabMember(final TabMember member) {
		ImageView tab = new ImageView(getContext());
		tab.setTag(member);
		tab.setScaleType(ImageView.ScaleType.FIT_XY);
		tab.setImageResource(member.normalRes);
		tab.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// The images are swapped before the listener runs, so the listener already sees
				// the tapped tab as active.
				setActiveTab(member.id);
				if (listener != null)
					listener.onTabClick(member.id);
			}
		});
		// A width of zero with weight 1 splits the row equally: with four tabs, each gets a
		// quarter.
		addView(tab, new LinearLayout.LayoutParams(0, LayoutParams.MATCH_PARENT, 1));
	}

	public void setOnTabClickListener(OnTabClickListener listener) {
		this.listener = listener;
	}

	public void setActiveTab(int id) {
		for (int i = 0; i < getChildCount(); i++) {
			ImageView tab = (ImageView) getChildAt(i);
			TabMember member = (TabMember) tab.getTag();
			tab.setImageResource(member.id == id ? member.activeRes : member.normalRes);
		}
	}
}
