/*
 * Fills an EmptyViewHolder's two ImageView fields from the views with matching ids in a row's root
 * view, and sets them back to null on unbind.
 */
package com.cylalia.fantasy.app.adapter;

import android.view.View;
import android.widget.ImageView;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.cylalia.fantasy.R;

public class ThemeDownloadAdapter$EmptyViewHolder_ViewBinding implements Unbinder {
  private ThemeDownloadAdapter.EmptyViewHolder target;

  @UiThread
  public ThemeDownloadAdapter$EmptyViewHolder_ViewBinding(ThemeDownloadAdapter.EmptyViewHolder target,
      View source) {
    this.target = target;

    // findRequiredViewAsType throws, naming the quoted field, if the id is missing from source, so
    // the layout must contain both ids.
    target.imagevNoData = Utils.findRequiredViewAsType(source, R.id.imagev_no_data, "field 'imagevNoData'", ImageView.class);
    target.imagevNoNet = Utils.findRequiredViewAsType(source, R.id.imagev_no_net, "field 'imagevNoNet'", ImageView.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    ThemeDownloadAdapter.EmptyViewHolder target = this.target;
    // Clearing target first makes unbind one-shot: a second call reaches this check and throws.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.imagevNoData = null;
    target.imagevNoNet = null;
  }
}
