// Stand-in for BGARefreshLayout (cn.bingoogolapple.refreshlayout, not served by Maven Central): a
// vertical LinearLayout around one content view (a list or a web view). Dragging down while the
// content is scrolled to its top pulls out the view holder's header; releasing it far enough
// begins refreshing and calls the delegate until endRefreshing. When the content is scrolled to
// its end, the delegate is asked to load more; if it returns true the footer shows until
// endLoadingMore.
package cn.bingoogolapple.refreshlayout;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.LinearLayout;

public class BGARefreshLayout extends LinearLayout {

    public interface BGARefreshLayoutDelegate {
        void onBGARefreshLayoutBeginRefreshing(BGARefreshLayout refreshLayout);

        boolean onBGARefreshLayoutBeginLoadingMore(BGARefreshLayout refreshLayout);
    }

    private static final long END_DELAY_MS = 400;

    private final int mTouchSlop;
    private BGARefreshLayoutDelegate mDelegate;
    private BGARefreshViewHolder mViewHolder;
    private boolean mIsShowLoadingMoreView = true;
    private boolean mRefreshing;
    private boolean mLoadingMore;
    private boolean mPulling;
    private float mDownY;

    private final ViewTreeObserver.OnScrollChangedListener mScrollListener =
            new ViewTreeObserver.OnScrollChangedListener() {
                @Override
                public void onScrollChanged() {
                    View content = getContentView();
                    if (content != null && canScroll(content, -1) && !canScroll(content, 1)) {
                        beginLoadingMore();
                    }
                }
            };

    private final Runnable mHideHeader = new Runnable() {
        @Override
        public void run() {
            setHeaderHeight(0);
        }
    };

    public BGARefreshLayout(Context context) {
        this(context, null);
    }

    public BGARefreshLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    public void setDelegate(BGARefreshLayoutDelegate delegate) {
        mDelegate = delegate;
    }

    public void setRefreshViewHolder(BGARefreshViewHolder viewHolder) {
        if (mViewHolder != null) {
            removeView(mViewHolder.getHeaderView());
            removeView(mViewHolder.getFooterView());
        }
        mViewHolder = viewHolder;
        addView(viewHolder.getHeaderView(), 0, new LayoutParams(LayoutParams.MATCH_PARENT, 0));
        View footer = viewHolder.getFooterView();
        footer.setVisibility(GONE);
        addView(footer, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
    }

    public void setIsShowLoadingMoreView(boolean isShowLoadingMoreView) {
        mIsShowLoadingMoreView = isShowLoadingMoreView;
    }

    /** Ends the refresh, showing for a moment whether it succeeded. */
    public void endRefreshing(boolean success) {
        if (!mRefreshing) {
            return;
        }
        mRefreshing = false;
        if (mViewHolder != null) {
            mViewHolder.getHeaderView().setText(mViewHolder.getRefreshEndText(success));
            // The header is hidden by setting its height to 0 after the delay, with no animation,
            // whereas the library animates it back.
            postDelayed(mHideHeader, END_DELAY_MS);
        }
    }

    public void endLoadingMore() {
        mLoadingMore = false;
        if (mViewHolder != null) {
            mViewHolder.getFooterView().setVisibility(GONE);
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        getViewTreeObserver().addOnScrollChangedListener(mScrollListener);
    }

    @Override
    protected void onDetachedFromWindow() {
        getViewTreeObserver().removeOnScrollChangedListener(mScrollListener);
        removeCallbacks(mHideHeader);
        super.onDetachedFromWindow();
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mDownY = ev.getY();
                mPulling = false;
                break;
            case MotionEvent.ACTION_MOVE:
                return startPull(ev);
            default:
                break;
        }
        return false;
    }

    /** Starts a pull when the drag goes down past the slop while the content is at its top. */
    private boolean startPull(MotionEvent ev) {
        View content = getContentView();
        if (!mRefreshing && mViewHolder != null && ev.getY() - mDownY > mTouchSlop
                && (content == null || !canScroll(content, -1))) {
            mPulling = true;
            removeCallbacks(mHideHeader);
        }
        return mPulling;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (!mPulling) {
            // Touches that no child takes (e.g. on an empty list) come here directly.
            if (ev.getActionMasked() == MotionEvent.ACTION_DOWN) {
                mDownY = ev.getY();
                return mViewHolder != null;
            }
            if (ev.getActionMasked() != MotionEvent.ACTION_MOVE || !startPull(ev)) {
                return false;
            }
        }
        int pulled = (int) Math.max(0, (ev.getY() - mDownY) / 2);
        boolean farEnough = pulled >= mViewHolder.getRefreshHeight();
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_MOVE:
                mViewHolder.getHeaderView().setText(farEnough
                        ? mViewHolder.getReleaseText() : mViewHolder.getPullDownText());
                setHeaderHeight(pulled);
                return true;
            case MotionEvent.ACTION_UP:
                mPulling = false;
                if (farEnough) {
                    beginRefreshing();
                } else {
                    setHeaderHeight(0);
                }
                return true;
            case MotionEvent.ACTION_CANCEL:
                mPulling = false;
                setHeaderHeight(0);
                return true;
            default:
                return true;
        }
    }

    private void beginRefreshing() {
        if (mRefreshing || mViewHolder == null) {
            return;
        }
        mRefreshing = true;
        removeCallbacks(mHideHeader);
        mViewHolder.getHeaderView().setText(mViewHolder.getRefreshingText());
        setHeaderHeight(mViewHolder.getRefreshHeight());
        if (mDelegate != null) {
            mDelegate.onBGARefreshLayoutBeginRefreshing(this);
        }
    }

    private void beginLoadingMore() {
        if (mLoadingMore || mRefreshing || mDelegate == null || mViewHolder == null
                || !mViewHolder.mIsLoadingMoreEnabled) {
            return;
        }
        if (mDelegate.onBGARefreshLayoutBeginLoadingMore(this)) {
            mLoadingMore = true;
            if (mIsShowLoadingMoreView) {
                mViewHolder.getFooterView().setVisibility(VISIBLE);
            }
        }
    }

    private void setHeaderHeight(int height) {
        View header = mViewHolder.getHeaderView();
        ViewGroup.LayoutParams lp = header.getLayoutParams();
        lp.height = height;
        header.setLayoutParams(lp);
    }

    /** The layout's own child from the XML: the first that is neither header nor footer. */
    private View getContentView() {
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (mViewHolder == null || (child != mViewHolder.getHeaderView()
                    && child != mViewHolder.getFooterView())) {
                return child;
            }
        }
        return null;
    }

    /** Whether the view, or a scrolling view inside it, can scroll in the direction. */
    private static boolean canScroll(View view, int direction) {
        if (view.canScrollVertically(direction)) {
            return true;
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                if (canScroll(group.getChildAt(i), direction)) {
                    return true;
                }
            }
        }
        return false;
    }
}
