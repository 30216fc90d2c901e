/*
 * Fills the six view fields of one ThemeAdapter.ViewItem (thumbnail, name, designer, download
 * icon, progress ring and its container) from that item's root view, and nulls them again on
 * unbind. ThemeAdapter.ViewItem reaches this class through ButterKnife.bind in its constructor,
 * once for each half of a row.
 */
package com.cylalia.fantasy.app.adapter;

import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.cylalia.fantasy.R;
import com.cylalia.fantasy.app.widget.CircularProgressBar;

public class ThemeAdapter$ViewItem_ViewBinding implements Unbinder {
  private ThemeAdapter.ViewItem target;

  @UiThread
  public ThemeAdapter$ViewItem_ViewBinding(ThemeAdapter.ViewItem target, View source) {
    this.target = target;

    // Each lookup fails with an exception naming the quoted field if the id is missing under
    // source or the view has a different class, so the item layout must contain all six ids.
    target.imagevThemeThumb = Utils.findRequiredViewAsType(source, R.id.imagev_theme_thumb, "field 'imagevThemeThumb'", ImageView.class);
    target.textvThemeName = Utils.findRequiredViewAsType(source, R.id.textv_theme_name, "field 'textvThemeName'", TextView.class);
    target.textvThemeDesigner = Utils.findRequiredViewAsType(source, R.id.textv_theme_designer, "field 'textvThemeDesigner'", TextView.class);
    target.imagevDownload = Utils.findRequiredViewAsType(source, R.id.imagev_download, "field 'imagevDownload'", ImageView.class);
    target.circularprogressbar = Utils.findRequiredViewAsType(source, R.id.circularprogressbar, "field 'circularprogressbar'", CircularProgressBar.class);
    target.framelayoutProgress = Utils.findRequiredViewAsType(source, R.id.framelayout_progress, "field 'framelayoutProgress'", FrameLayout.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    ThemeAdapter.ViewItem target = this.target;
    // A null target means unbind already ran; a repeated call fails here.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    // The fields are nulled so the holder no longer keeps the views reachable after unbinding.
    target.imagevThemeThumb = null;
    target.textvThemeName = null;
    target.textvThemeDesigner = null;
    target.imagevDownload = null;
    target.circularprogressbar = null;
    target.framelayoutProgress = null;
  }
}
