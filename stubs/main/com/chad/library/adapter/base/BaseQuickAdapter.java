// Stand-in for BaseRecyclerViewAdapterHelper's com.chad.library.adapter.base.BaseQuickAdapter (not
// served): a RecyclerView.Adapter over a list, one row layout, with an empty view, footer views and
// load-more. Rows are: the data rows, then the footer, then the load-more row; while the list is
// empty and an empty view is set, the empty view takes the place of the data rows (no load-more).
// Binding the load-more row while nothing is loading posts onLoadMoreRequested to the listener.
package com.chad.library.adapter.base;

import android.os.Handler;
import android.os.Looper;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import com.chad.library.adapter.base.loadmore.LoadMoreView;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public abstract class BaseQuickAdapter<T, K extends BaseViewHolder> extends RecyclerView.Adapter<K> {

    public static final String TAG = BaseQuickAdapter.class.getSimpleName();

    public static final int LOADING_VIEW = 0x00000222;
    public static final int FOOTER_VIEW = 0x00000333;
    public static final int EMPTY_VIEW = 0x00000555;

    public interface RequestLoadMoreListener {
        void onLoadMoreRequested();
    }

    private final int layoutResId;
    private List<T> data;
    private View emptyView;
    private LinearLayout footerLayout;

    private RequestLoadMoreListener loadMoreListener;
    private LoadMoreView loadMoreView;
    private boolean loadMoreEnabled;
    private boolean loading;
    private int loadMoreStatus = LoadMoreView.STATUS_DEFAULT;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    public BaseQuickAdapter(int layoutResId, List<T> data) {
        this.layoutResId = layoutResId;
        this.data = data == null ? new ArrayList<T>() : data;
    }

    protected abstract void convert(K helper, T item);

    /** Makes the holder for an inflated row; adapters whose holder type is a subclass override it. */
    @SuppressWarnings("unchecked")
    protected K createBaseViewHolder(View view) {
        // Unlike the library, which builds the subclass K by reflection, this always makes a plain
        // BaseViewHolder, so an adapter with its own holder class must override this method.
        return (K) new BaseViewHolder(view);
    }

    public List<T> getData() {
        return data;
    }

    public T getItem(int position) {
        return position >= 0 && position < data.size() ? data.get(position) : null;
    }

    public void setNewData(List<T> newData) {
        data = newData == null ? new ArrayList<T>() : newData;
        // As the library does: with a load-more listener set, new data turns load-more on again.
        if (loadMoreListener != null) loadMoreEnabled = true;
        loading = false;
        loadMoreStatus = LoadMoreView.STATUS_DEFAULT;
        notifyDataSetChanged();
    }

    public void addData(Collection<? extends T> newData) {
        int start = data.size();
        data.addAll(newData);
        if (start == 0) {
            notifyDataSetChanged();
        } else {
            notifyItemRangeInserted(start, newData.size());
        }
    }

    public void setEmptyView(View emptyView) {
        this.emptyView = emptyView;
        notifyDataSetChanged();
    }

    public void addFooterView(View footer) {
        if (footerLayout == null) {
            footerLayout = new LinearLayout(footer.getContext());
            footerLayout.setOrientation(LinearLayout.VERTICAL);
        }
        footerLayout.addView(footer);
        notifyDataSetChanged();
    }

    // ---- load more ----

    public void setOnLoadMoreListener(RequestLoadMoreListener listener) {
        loadMoreListener = listener;
        loadMoreEnabled = true;
        loading = false;
        loadMoreStatus = LoadMoreView.STATUS_DEFAULT;
        notifyDataSetChanged();
    }

    public void setLoadMoreView(LoadMoreView loadMoreView) {
        this.loadMoreView = loadMoreView;
    }

    public void setEnableLoadMore(boolean enable) {
        int before = getLoadMoreViewCount();
        loadMoreEnabled = enable;
        int after = getLoadMoreViewCount();
        if (before == 1 && after == 0) {
            notifyItemRemoved(getItemCount());
        } else if (before == 0 && after == 1) {
            loading = false;
            loadMoreStatus = LoadMoreView.STATUS_DEFAULT;
            notifyItemInserted(getItemCount() - 1);
        }
    }

    public void loadMoreComplete() {
        setLoadMoreStatus(LoadMoreView.STATUS_DEFAULT);
    }

    public void loadMoreEnd() {
        setLoadMoreStatus(LoadMoreView.STATUS_END);
    }

    public void loadMoreFail() {
        setLoadMoreStatus(LoadMoreView.STATUS_FAIL);
    }

    private void setLoadMoreStatus(int status) {
        loading = false;
        loadMoreStatus = status;
        if (getLoadMoreViewCount() == 1) {
            notifyItemChanged(getItemCount() - 1);
        }
    }

    private boolean showingEmpty() {
        return emptyView != null && data.isEmpty();
    }

    private int getFooterCount() {
        return footerLayout == null ? 0 : 1;
    }

    private int getLoadMoreViewCount() {
        return loadMoreListener != null && loadMoreEnabled && !data.isEmpty() ? 1 : 0;
    }

    // ---- RecyclerView.Adapter ----

    @Override
    public int getItemCount() {
        // While the empty view shows, the footer row still counts here. The library by default
        // drops the footer beside the empty view unless the footer-and-empty option is turned on.
        if (showingEmpty()) {
            return 1 + getFooterCount();
        }
        return data.size() + getFooterCount() + getLoadMoreViewCount();
    }

    @Override
    public int getItemViewType(int position) {
        int rows = showingEmpty() ? 1 : data.size();
        if (position < rows) {
            return showingEmpty() ? EMPTY_VIEW : 0;
        }
        if (position - rows < getFooterCount()) {
            return FOOTER_VIEW;
        }
        return LOADING_VIEW;
    }

    @Override
    public K onCreateViewHolder(ViewGroup parent, int viewType) {
        switch (viewType) {
            case EMPTY_VIEW:
            case FOOTER_VIEW:
                // The empty view and the footer are moved into a fresh container at bind time, so a
                // view never has two parents.
                FrameLayout container = new FrameLayout(parent.getContext());
                container.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                        viewType == EMPTY_VIEW ? ViewGroup.LayoutParams.MATCH_PARENT : ViewGroup.LayoutParams.WRAP_CONTENT));
                return createBaseViewHolder(container);
            case LOADING_VIEW:
                View view;
                if (loadMoreView != null) {
                    view = LayoutInflater.from(parent.getContext()).inflate(loadMoreView.getLayoutId(), parent, false);
                } else {
                    // With no LoadMoreView set, this row has only a spinner, which shows while
                    // loading and hides in the failed and end states. The library's default
                    // SimpleLoadMoreView also shows text for those states.
                    FrameLayout frame = new FrameLayout(parent.getContext());
                    frame.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                            ViewGroup.LayoutParams.WRAP_CONTENT));
                    frame.addView(new ProgressBar(parent.getContext()), new FrameLayout.LayoutParams(
                            ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT,
                            android.view.Gravity.CENTER));
                    view = frame;
                }
                K holder = createBaseViewHolder(view);
                view.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // A tap on the "failed" row asks again.
                        if (loadMoreStatus == LoadMoreView.STATUS_FAIL) {
                            loadMoreStatus = LoadMoreView.STATUS_DEFAULT;
                            notifyItemChanged(getItemCount() - 1);
                        }
                    }
                });
                return holder;
            default:
                return createBaseViewHolder(LayoutInflater.from(parent.getContext()).inflate(layoutResId, parent, false));
        }
    }

    @Override
    public void onBindViewHolder(K holder, int position) {
        switch (holder.getItemViewType()) {
            case EMPTY_VIEW:
                moveInto((ViewGroup) holder.itemView, emptyView);
                break;
            case FOOTER_VIEW:
                moveInto((ViewGroup) holder.itemView, footerLayout);
                break;
            case LOADING_VIEW:
                if (loadMoreStatus == LoadMoreView.STATUS_DEFAULT && !loading) {
                    loading = true;
                    loadMoreStatus = LoadMoreView.STATUS_LOADING;
                    final RequestLoadMoreListener listener = loadMoreListener;
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            listener.onLoadMoreRequested();
                        }
                    });
                }
                if (loadMoreView != null) {
                    loadMoreView.convert(holder, loadMoreStatus);
                } else {
                    ((ViewGroup) holder.itemView).getChildAt(0).setVisibility(
                            loadMoreStatus == LoadMoreView.STATUS_LOADING ? View.VISIBLE : View.GONE);
                }
                break;
            default:
                convert(holder, data.get(position));
        }
    }

    private static void moveInto(ViewGroup container, View view) {
        if (view.getParent() == container) {
            return;
        }
        if (view.getParent() instanceof ViewGroup) {
            ((ViewGroup) view.getParent()).removeView(view);
        }
        container.removeAllViews();
        container.addView(view);
    }

    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);
        RecyclerView.LayoutManager manager = recyclerView.getLayoutManager();
        // Only a GridLayoutManager gets the whole-line rule. The library also makes these rows
        // full-span in a StaggeredGridLayoutManager; here they take one column there.
        if (manager instanceof GridLayoutManager) {
            // The empty view, footer and load-more row take a whole line of a grid.
            final GridLayoutManager grid = (GridLayoutManager) manager;
            grid.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
                @Override
                public int getSpanSize(int position) {
                    return getItemViewType(position) == 0 ? 1 : grid.getSpanCount();
                }
            });
        }
    }
}
