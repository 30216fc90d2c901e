/*
 * Attaches the two ImageView fields of ErrorAdapter.EmptyViewHolder and later detaches them. The
 * constructor looks up each view by id in the source view and fails if a view is missing or has
 * the wrong type. unbind nulls both fields.
 */
package com.cylalia.fantasy.app.adapter;

import android.view.View;
import android.widget.ImageView;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.cylalia.fantasy.R;

public class ErrorAdapter$EmptyViewHolder_ViewBinding implements Unbinder {
  private ErrorAdapter.EmptyViewHolder target;

  @UiThread
  public ErrorAdapter$EmptyViewHolder_ViewBinding(ErrorAdapter.EmptyViewHolder target, View source) {
    this.target = target;

    target.imagevNoData = Utils.findRequiredViewAsType(source, R.id.imagev_no_data, "field 'imagevNoData'", ImageView.class);
    target.imagevNoNet = Utils.findRequiredViewAsType(source, R.id.imagev_no_net, "field 'imagevNoNet'", ImageView.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    ErrorAdapter.EmptyViewHolder target = this.target;
    // A second unbind call throws, because the first call nulls target.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.imagevNoData = null;
    target.imagevNoNet = null;
  }
}
