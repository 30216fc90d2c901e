/*
 * Built with the fragment and its page: the constructor looks up the list and the refresh layout
 * by id in source and stores them in the fragment's fields, and unbind clears those fields and the
 * link to the fragment, after which this binding cannot be used again.
 */
package com.cylalia.fantasy.app.ui.fragment;

import android.view.View;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import cn.bingoogolapple.refreshlayout.BGARefreshLayout;

import com.cylalia.fantasy.R;

/**
 * Binds WatchFaceListFragment's list and refresh layout inside the page it built, and clears them
 * again on unbind.
 */
public class WatchFaceListFragment_ViewBinding implements Unbinder {
  private WatchFaceListFragment target;

  @UiThread
  public WatchFaceListFragment_ViewBinding(WatchFaceListFragment target, View source) {
    this.target = target;

    // Throws if a view is missing from the page or has another type.
    target.recyclerview = Utils.findRequiredViewAsType(source, R.id.recyclerview, "field 'recyclerview'", RecyclerView.class);
    target.refreshLayout = Utils.findRequiredViewAsType(source, R.id.refreshLayout, "field 'refreshLayout'", BGARefreshLayout.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    WatchFaceListFragment target = this.target;
    // A second unbind throws instead of passing silently.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    // After this the fragment holds no references to the page's list or refresh layout.
    target.recyclerview = null;
    target.refreshLayout = null;
  }
}
