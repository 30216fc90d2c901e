/*
 * Keeps the page in rootView across view destruction, so initView and initData run once per
 * instance, while loadData follows the user-visible hint once the page exists.
 */
package com.cylalia.fantasy.app.ui.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.cylalia.fantasy.app.widget.PublicLoadLayout;

/**
 * A fragment whose page is built once by initView and set up once by initData. The page is kept
 * when a pager takes the view away, and reused when it is shown again. loadData runs each time the
 * fragment is shown to the user with its page in place (lazy loading in a ViewPager): from
 * onActivityCreated when it is already the visible page, else when the pager makes it visible.
 */
public abstract class BaseFragment extends Fragment {

    protected PublicLoadLayout rootView;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Later calls reuse the page, which may still sit in its earlier container; a view that
        // has a parent cannot be added again, so it is detached first.
        if (rootView == null) {
            rootView = initView(inflater);
            initData();
        } else if (rootView.getParent() instanceof ViewGroup) {
            ((ViewGroup) rootView.getParent()).removeView(rootView);
        }
        return rootView;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The hint defaults to true outside a pager, so such fragments load here once their view
        // exists.
        if (getUserVisibleHint()) {
            loadData();
        }
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // A pager may set the hint before the view is created; getView() is then null, and the
        // load waits for onActivityCreated.
        if (isVisibleToUser && getView() != null) {
            loadData();
        }
    }

    /**
     * Builds the page.
     */
    protected abstract PublicLoadLayout initView(LayoutInflater inflater);

    /**
     * Sets up the page built by initView; rootView is set.
     */
    public abstract void initData();

    /**
     * Loads the page's data when the fragment is shown.
     */
    public abstract void loadData();
}
