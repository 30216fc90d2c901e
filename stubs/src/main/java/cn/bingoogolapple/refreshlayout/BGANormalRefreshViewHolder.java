// Stand-in for BGARefreshLayout's BGANormalRefreshViewHolder (cn.bingoogolapple.refreshlayout,
// not served by Maven Central): the plain text header and footer of the refresh layout.
package cn.bingoogolapple.refreshlayout;

import android.content.Context;

public class BGANormalRefreshViewHolder extends BGARefreshViewHolder {

    public BGANormalRefreshViewHolder(Context context, boolean isLoadingMoreEnabled) {
        super(context, isLoadingMoreEnabled);
    }

    @Override
    protected String getPullDownText() {
        return "Pull down to refresh";
    }

    @Override
    protected String getReleaseText() {
        return "Release to refresh";
    }

    @Override
    protected String getRefreshingText() {
        return "Refreshing...";
    }

    @Override
    protected String getRefreshEndText(boolean success) {
        return success ? "Refreshed" : "Refresh failed";
    }

    @Override
    protected String getLoadingMoreText() {
        return "Loading...";
    }
}
