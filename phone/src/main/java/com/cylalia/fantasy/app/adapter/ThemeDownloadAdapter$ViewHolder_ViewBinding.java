/*
 * Fills a theme row holder's four fields (thumbnail and download-icon ImageViews, name and
 * designer TextViews) by id from the row's root view, and nulls them again on unbind. The target
 * reference doubles as the already-unbound flag.
 */
package com.cylalia.fantasy.app.adapter;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.cylalia.fantasy.R;

public class ThemeDownloadAdapter$ViewHolder_ViewBinding implements Unbinder {
  private ThemeDownloadAdapter.ViewHolder target;

  @UiThread
  public ThemeDownloadAdapter$ViewHolder_ViewBinding(ThemeDownloadAdapter.ViewHolder target,
      View source) {
    this.target = target;

    // Each lookup throws if the id is missing from source or the view is not of the requested
    // class; the quoted field name appears in that error.
    target.imagevThemeThumb = Utils.findRequiredViewAsType(source, R.id.imagev_theme_thumb, "field 'imagevThemeThumb'", ImageView.class);
    target.textvThemeName = Utils.findRequiredViewAsType(source, R.id.textv_theme_name, "field 'textvThemeName'", TextView.class);
    target.textvThemeDesigner = Utils.findRequiredViewAsType(source, R.id.textv_theme_designer, "field 'textvThemeDesigner'", TextView.class);
    target.imagevDownload = Utils.findRequiredViewAsType(source, R.id.imagev_download, "field 'imagevDownload'", ImageView.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    ThemeDownloadAdapter.ViewHolder target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    // Nulling target before clearing the fields means a repeated unbind hits the check above and
    // throws.
    this.target = null;

    target.imagevThemeThumb = null;
    target.textvThemeName = null;
    target.textvThemeDesigner = null;
    target.imagevDownload = null;
  }
}
