/*
 * Draws the theme's list divider after rows of a RecyclerView. getItemOffsets reserves a gap below
 * or to the right of each row, and onDraw paints the divider in that gap. Both go through
 * hasDivider, so a row gets neither gap nor divider when the theme defines none or when skipFirst
 * excludes adapter position 0.
 */
package hk.org.brareto.onthego.view.itemdecoration;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

/**
 * The theme's list divider (android:listDivider) after every row: below it for VERTICAL lists,
 * right of it for HORIZONTAL ones. With skipFirst the first row (a header) gets none.
 */
public class DividerItemDecoration extends RecyclerView.ItemDecoration {

    /**
     * Any orientation other than VERTICAL is treated as horizontal.
     */
    public static final int HORIZONTAL = 0;
    public static final int VERTICAL = 1;

    private final Drawable divider;
    private final int orientation;
    private final boolean skipFirst;

    public DividerItemDecoration(Context context, int orientation) {
        this(context, orientation, false);
    }

    public DividerItemDecoration(Context context, int orientation, boolean skipFirst) {
        // Read from the context's theme; null when the theme has no listDivider, which turns off
        // every offset and drawing. The TypedArray is recycled once read.
        TypedArray a = context.obtainStyledAttributes(new int[]{android.R.attr.listDivider});
        divider = a.getDrawable(0);
        a.recycle();
        this.orientation = orientation;
        this.skipFirst = skipFirst;
    }

    private boolean hasDivider(View child, RecyclerView parent) {
        // getChildAdapterPosition gives NO_POSITION (−1) for a row being removed, so such a row
        // still gets a divider under skipFirst.
        return divider != null && !(skipFirst && parent.getChildAdapterPosition(child) == 0);
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        if (!hasDivider(view, parent)) {
            // No gap for a skipped row.
            outRect.setEmpty();
        } else if (orientation == VERTICAL) {
            // The gap equals the drawable's intrinsic height, which is also the height drawn in
            // onDraw.
            outRect.set(0, 0, 0, divider.getIntrinsicHeight());
        } else {
            outRect.set(0, 0, divider.getIntrinsicWidth(), 0);
        }
    }

    @Override
    public void onDraw(Canvas canvas, RecyclerView parent, RecyclerView.State state) {
        for (int i = 0; i < parent.getChildCount(); i++) {
            View child = parent.getChildAt(i);
            if (!hasDivider(child, parent)) {
                continue;
            }
            RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) child.getLayoutParams();
            if (orientation == VERTICAL) {
                // Starts just below the row's bottom margin and follows translationY, so dividers
                // move with animating rows. It spans the list's width inside its padding.
                int top = child.getBottom() + params.bottomMargin + Math.round(child.getTranslationY());
                divider.setBounds(parent.getPaddingLeft(), top,
                        parent.getWidth() - parent.getPaddingRight(), top + divider.getIntrinsicHeight());
            } else {
                // The horizontal counterpart: after the right margin, following translationX,
                // spanning the padded height.
                int left = child.getRight() + params.rightMargin + Math.round(child.getTranslationX());
                divider.setBounds(left, parent.getPaddingTop(),
                        left + divider.getIntrinsicWidth(), parent.getHeight() - parent.getPaddingBottom());
            }
            divider.draw(canvas);
        }
    }
}
