/*
 * Stand-in for the Android Support Library class of the same name: a plain vertical list that
 * scrolls, with one row per adapter item. Every row is made and bound again on
 * notifyDataSetChanged; rows are not recycled.
 */
package android.support.v7.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;

public class RecyclerView extends ScrollView {

    public static abstract class Adapter<VH extends ViewHolder> {

        private RecyclerView recyclerView;

        public abstract int getItemCount();

        public abstract VH onCreateViewHolder(ViewGroup parent, int viewType);

        public abstract void onBindViewHolder(VH holder, int position);

        public final void notifyDataSetChanged() {
            if (recyclerView != null) {
                recyclerView.populate();
            }
        }
    }

    public static abstract class ViewHolder {

        public final View itemView;

        public ViewHolder(View itemView) {
            this.itemView = itemView;
        }
    }

    public static abstract class LayoutManager {

        RecyclerView recyclerView;
    }

    private final LinearLayout rows;
    private Adapter<?> adapter;
    private LayoutManager layoutManager;
    private int pendingScrollPosition = -1;

    public RecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        rows = createRows(context);
    }

    private LinearLayout createRows(Context context) {
        final LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);
        addView(layout, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        return layout;
    }

    /**
     * Every row is laid out anyway, so the hint changes nothing.
     */
    public void setHasFixedSize(boolean hasFixedSize) {
    }

    public void setLayoutManager(LayoutManager layoutManager) {
        if (this.layoutManager != null) {
            this.layoutManager.recyclerView = null;
        }
        this.layoutManager = layoutManager;
        if (layoutManager != null) {
            // A manager already attached to another RecyclerView is taken over silently here,
            // unlike the library, which throws IllegalArgumentException.
            layoutManager.recyclerView = this;
        }
    }

    public Adapter getAdapter() {
        return adapter;
    }

    public void setAdapter(Adapter adapter) {
        if (this.adapter != null) {
            this.adapter.recyclerView = null;
        }
        this.adapter = adapter;
        if (adapter != null) {
            // Only the last RecyclerView given this adapter is kept, so notifyDataSetChanged
            // rebuilds just that list, unlike the library, where one adapter updates every
            // RecyclerView it is set on.
            adapter.recyclerView = this;
        }
        populate();
    }

    private void populate() {
        rows.removeAllViews();
        if (adapter != null) {
            addRows(adapter);
        }
    }

    private <VH extends ViewHolder> void addRows(Adapter<VH> adapter) {
        for (int i = 0, n = adapter.getItemCount(); i < n; i++) {
            // The view type is always 0 here, unlike the library, which asks the adapter's
            // getItemViewType for each position.
            final VH holder = adapter.onCreateViewHolder(this, 0);
            adapter.onBindViewHolder(holder, i);
            rows.addView(holder.itemView);
        }
    }

    /**
     * The row is scrolled to the top (as far as the list allows) at the next layout.
     */
    void scrollToRow(int position) {
        pendingScrollPosition = position;
        requestLayout();
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        if (pendingScrollPosition >= 0 && pendingScrollPosition < rows.getChildCount()) {
            scrollTo(0, rows.getTop() + rows.getChildAt(pendingScrollPosition).getTop());
        }
        pendingScrollPosition = -1;
    }

    /**
     * The first row wholly inside the visible area, or -1.
     */
    int firstCompletelyVisibleRow() {
        final int visibleTop = getScrollY() + getPaddingTop();
        final int visibleBottom = getScrollY() + getHeight() - getPaddingBottom();
        for (int i = 0, n = rows.getChildCount(); i < n; i++) {
            final View row = rows.getChildAt(i);
            if (rows.getTop() + row.getTop() >= visibleTop
                    && rows.getTop() + row.getBottom() <= visibleBottom) {
                return i;
            }
        }
        return -1;
    }
}
