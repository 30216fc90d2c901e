/*
 * Looks up the footer holder's single ImageView in the row's root view on construction and sets it
 * back to null on unbind, keeping the target only to detect a repeated unbind.
 */
package com.cylalia.fantasy.app.adapter;

import android.view.View;
import android.widget.ImageView;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.cylalia.fantasy.R;

public class ThemeDownloadAdapter$FootViewHolder_ViewBinding implements Unbinder {
  private ThemeDownloadAdapter.FootViewHolder target;

  @UiThread
  public ThemeDownloadAdapter$FootViewHolder_ViewBinding(ThemeDownloadAdapter.FootViewHolder target,
      View source) {
    this.target = target;

    target.imagevListFooter = Utils.findRequiredViewAsType(source, R.id.imagev_list_footer, "field 'imagevListFooter'", ImageView.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    ThemeDownloadAdapter.FootViewHolder target = this.target;
    // A second unbind finds target already null and throws instead of silently succeeding.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.imagevListFooter = null;
  }
}
