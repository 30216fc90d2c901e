// Stand-in for BGARefreshLayout's BGARefreshViewHolder (cn.bingoogolapple.refreshlayout, not
// served by Maven Central): makes the header shown while pulling/refreshing and the footer shown
// while loading more, and sets their text for each state.
package cn.bingoogolapple.refreshlayout;

import android.content.Context;
import android.view.Gravity;
import android.widget.TextView;

public abstract class BGARefreshViewHolder {
    protected final Context mContext;
    final boolean mIsLoadingMoreEnabled;
    private TextView mHeaderView;
    private TextView mFooterView;

    public BGARefreshViewHolder(Context context, boolean isLoadingMoreEnabled) {
        mContext = context;
        mIsLoadingMoreEnabled = isLoadingMoreEnabled;
    }

    protected abstract String getPullDownText();

    protected abstract String getReleaseText();

    protected abstract String getRefreshingText();

    protected abstract String getRefreshEndText(boolean success);

    protected abstract String getLoadingMoreText();

    TextView getHeaderView() {
        if (mHeaderView == null) {
            mHeaderView = newTextView();
        }
        return mHeaderView;
    }

    TextView getFooterView() {
        if (mFooterView == null) {
            mFooterView = newTextView();
            mFooterView.setText(getLoadingMoreText());
        }
        return mFooterView;
    }

    /** Height the header must be pulled to before a release refreshes. */
    int getRefreshHeight() {
        return (int) (56 * mContext.getResources().getDisplayMetrics().density);
    }

    private TextView newTextView() {
        TextView view = new TextView(mContext);
        view.setGravity(Gravity.CENTER);
        return view;
    }
}
