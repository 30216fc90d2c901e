/*
 * Stacks two children in a FrameLayout, the content at index 0 and the state view above it.
 * loading, netError and finish switch between them, with showState picking one indicator inside
 * the state view and deciding whether the content stays visible.
 */
package com.cylalia.fantasy.app.widget;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;

import com.cylalia.fantasy.R;

/**
 * A page that shows its content, a loading indicator or a network error. The content is added
 * with setContentView; the loading and error views come from public_loading_layout and lie on top
 * of it.
 */
public class PublicLoadLayout extends FrameLayout {

    private View mContentView;
    private View mStateView;
    private View mLoadingView;
    private View mNoNetView;
    private View mNoDataView;

    public PublicLoadLayout(Context context) {
        this(context, null);
    }

    public PublicLoadLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Inflated against this layout to get its layout parameters, but added by hand exactly
        // once, so the state view is a child even before any content is set.
        mStateView = LayoutInflater.from(context).inflate(R.layout.public_loading_layout, this, false);
        mLoadingView = mStateView.findViewById(R.id.progress_loading);
        mNoNetView = mStateView.findViewById(R.id.imagev_no_net);
        mNoDataView = mStateView.findViewById(R.id.imagev_no_data);
        // Starts hidden, so the page shows only its content until loading or netError is called.
        mStateView.setVisibility(View.GONE);
        addView(mStateView);
    }

    /**
     * Inflates the page's content below the loading and error views.
     */
    public View setContentView(int layoutResID) {
        return setContentView(LayoutInflater.from(getContext()).inflate(layoutResID, this, false));
    }

    public View setContentView(View content) {
        // Setting content again replaces the earlier view instead of stacking both.
        if (mContentView != null) {
            removeView(mContentView);
        }
        mContentView = content;
        // Index 0 puts the content beneath the state view, since FrameLayout draws later children
        // on top.
        addView(content, 0);
        return content;
    }

    public View getContentView() {
        return mContentView;
    }

    /**
     * Shows the loading indicator. With keepContent the content stays visible below it;
     * otherwise the loading view takes the whole page.
     */
    public void loading(boolean keepContent) {
        showState(mLoadingView, keepContent);
    }

    /**
     * Shows the content only.
     */
    public void finish() {
        mStateView.setVisibility(View.GONE);
        if (mContentView != null) {
            mContentView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Ends loading after a failed request. When the page already has data it keeps showing it;
     * otherwise the network error takes the whole page.
     */
    public void netError(boolean hasData) {
        if (hasData) {
            finish();
        } else {
            showState(mNoNetView, false);
        }
    }

    private void showState(View state, boolean keepContent) {
        // Exactly one of the loading and network-error views is shown; showState always hides the
        // no-data view.
        mLoadingView.setVisibility(state == mLoadingView ? View.VISIBLE : View.GONE);
        mNoNetView.setVisibility(state == mNoNetView ? View.VISIBLE : View.GONE);
        mNoDataView.setVisibility(View.GONE);
        // A see-through state view lets the content show below the indicator.
        mStateView.setBackgroundColor(
                keepContent ? Color.TRANSPARENT : getResources().getColor(R.color.white));
        mStateView.setVisibility(View.VISIBLE);
        if (mContentView != null) {
            // INVISIBLE, unlike GONE, hides the content but keeps its size, so the page's layout
            // does not shift when the content comes back.
            mContentView.setVisibility(keepContent ? View.VISIBLE : View.INVISIBLE);
        }
    }
}
