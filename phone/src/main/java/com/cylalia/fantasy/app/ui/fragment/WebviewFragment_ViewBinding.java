/*
 * Built with the fragment and its page: the constructor looks up the web view and the refresh
 * layout by id in source and stores them in the fragment's fields, and unbind clears those fields
 * and the link to the fragment, after which this binding is spent.
 */
package com.cylalia.fantasy.app.ui.fragment;

import android.view.View;
import android.webkit.WebView;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import cn.bingoogolapple.refreshlayout.BGARefreshLayout;

import com.cylalia.fantasy.R;

/**
 * Binds WebviewFragment's web view and refresh layout inside its page, and clears them again on
 * unbind.
 */
public class WebviewFragment_ViewBinding implements Unbinder {
  private WebviewFragment target;

  @UiThread
  public WebviewFragment_ViewBinding(WebviewFragment target, View source) {
    this.target = target;

    // Throws if a view is missing from the page or has another type.
    target.webView = Utils.findRequiredViewAsType(source, R.id.webview, "field 'webView'", WebView.class);
    target.refreshLayout = Utils.findRequiredViewAsType(source, R.id.refreshLayout, "field 'refreshLayout'", BGARefreshLayout.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    WebviewFragment target = this.target;
    // A second unbind throws instead of passing silently.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    // After this the fragment holds no references to the page's web view or refresh layout.
    target.webView = null;
    target.refreshLayout = null;
  }
}
