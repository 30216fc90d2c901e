/*
 * Looks up the footer image and the loading-more container in the inflated footer view and stores
 * them in the ThemeAdapter.FootViewHolder fields. unbind nulls them again and can run only once.
 */
package com.cylalia.fantasy.app.adapter;

import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.cylalia.fantasy.R;

public class ThemeAdapter$FootViewHolder_ViewBinding implements Unbinder {
  private ThemeAdapter.FootViewHolder target;

  @UiThread
  public ThemeAdapter$FootViewHolder_ViewBinding(ThemeAdapter.FootViewHolder target, View source) {
    this.target = target;

    // findRequiredViewAsType fails with an exception naming the quoted field if the id is absent
    // from source or the view is not of the requested class.
    target.imagevListFooter = Utils.findRequiredViewAsType(source, R.id.imagev_list_footer, "field 'imagevListFooter'", ImageView.class);
    target.loadingMore = Utils.findRequiredViewAsType(source, R.id.loading_more, "field 'loadingMore'", LinearLayout.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    ThemeAdapter.FootViewHolder target = this.target;
    // Clearing target first means a second unbind call fails here instead of silently doing
    // nothing.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.imagevListFooter = null;
    target.loadingMore = null;
  }
}
