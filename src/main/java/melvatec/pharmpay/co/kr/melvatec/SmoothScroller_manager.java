/*
 * Provides a LinearLayoutManager whose smooth scrolls stop with the target item aligned to the top
 * of the list. Each smoothScrollToPosition call builds a fresh inner scroller. That scroller asks
 * the outer manager for the scroll direction and snaps vertically to the start.
 */
package melvatec.pharmpay.co.kr.melvatec;

import android.content.Context;
import android.graphics.PointF;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.LinearSmoothScroller;
import android.support.v7.widget.RecyclerView;

public class SmoothScroller_manager extends LinearLayoutManager {

    public SmoothScroller_manager(Context context) {
        // Defaults to a vertical list that is not reversed.
        super(context, LinearLayoutManager.VERTICAL, false);
    }

    public SmoothScroller_manager(Context context, int orientation, boolean reverseLayout) {
        super(context, orientation, reverseLayout);
    }

    @Override
    public void smoothScrollToPosition(RecyclerView recyclerView, RecyclerView.State state, int position) {
        RecyclerView.SmoothScroller smoothScroller = new TopSnappedSmoothScroller(recyclerView.getContext());
        smoothScroller.setTargetPosition(position);
        startSmoothScroll(smoothScroller);
    }

    // 목표 항목을 화면 상단에 맞춰 스크롤
    private class TopSnappedSmoothScroller extends LinearSmoothScroller {
        public TopSnappedSmoothScroller(Context context) {
            super(context);
        }

        @Override
        public PointF computeScrollVectorForPosition(int targetPosition) {
            // Delegates to the outer manager so the direction follows this manager's orientation
            // and reverseLayout setting.
            return SmoothScroller_manager.this.computeScrollVectorForPosition(targetPosition);
        }

        @Override
        protected int getVerticalSnapPreference() {
            // Aligns the target's top edge with the list's top edge. Horizontal lists keep
            // LinearSmoothScroller's default horizontal preference.
            return SNAP_TO_START;
        }
    }
}
