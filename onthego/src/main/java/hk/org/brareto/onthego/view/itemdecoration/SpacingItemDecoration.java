package hk.org.brareto.onthego.view.itemdecoration;

import android.graphics.Rect;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

/**
 * Even spacing around the rows of a vertical list: horizontalSpacing on both sides of each row,
 * verticalSpacing between rows, and also above the first and below the last when includeEdge.
 */
public class SpacingItemDecoration extends RecyclerView.ItemDecoration {

  private final int horizontalSpacing;
  private final int verticalSpacing;
  private final boolean includeEdge;

  public SpacingItemDecoration(int horizontalSpacing, int verticalSpacing, boolean includeEdge) {
    this.horizontalSpacing = horizontalSpacing;
    this.verticalSpacing = verticalSpacing;
    this.includeEdge = includeEdge;
  }

  @Override
  public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
    int position = parent.getChildAdapterPosition(view);
    outRect.left = horizontalSpacing;
    outRect.right = horizontalSpacing;
    outRect.top = position == 0 && !includeEdge ? 0 : verticalSpacing;
    outRect.bottom = position == state.getItemCount() - 1 && includeEdge ? verticalSpacing : 0;
  }
}
