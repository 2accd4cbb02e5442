package hk.org.brareto.onthego.view.itemdecoration;

import android.graphics.Rect;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

/**
 * Spaces list rows: horizontalSpace on both sides of every row, verticalSpace below every row and
 * above the first.
 */
public class NewsItemDecoration extends RecyclerView.ItemDecoration {

    public final int horizontalSpace;
    public final int verticalSpace;

    public NewsItemDecoration(int horizontalSpace, int verticalSpace) {
        this.horizontalSpace = horizontalSpace;
        this.verticalSpace = verticalSpace;
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        outRect.left = horizontalSpace;
        outRect.right = horizontalSpace;
        outRect.bottom = verticalSpace;
        if (parent.getChildAdapterPosition(view) == 0) {
            outRect.top = verticalSpace;
        }
    }
}
