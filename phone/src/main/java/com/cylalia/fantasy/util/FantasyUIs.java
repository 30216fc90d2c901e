/*
 * Small static helpers for screens: wrap a layout in a PublicLoadLayout page, read the height of
 * the content area, and show a two-button AlertDialog or a short toast. Nothing is kept between
 * calls, and each helper works only on the activity or context it is given.
 */
package com.cylalia.fantasy.util;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.view.Window;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import com.cylalia.fantasy.app.widget.PublicLoadLayout;

public class FantasyUIs {

    /**
     * A page holding the layout as its content, with the loading and error states over it.
     */
    public static PublicLoadLayout createPage(Activity activity, int layoutResID) {
        PublicLoadLayout page = new PublicLoadLayout(activity);
        page.setContentView(layoutResID);
        return page;
    }

    /**
     * Height of the activity's content area; 0 until it has been laid out.
     */
    public static int getContentHeight(Activity activity) {
        // The content view is looked up through the window, and its height stays 0 until the first
        // layout pass, so a call from onCreate gives 0.
        View content = activity.getWindow().findViewById(Window.ID_ANDROID_CONTENT);
        return content == null ? 0 : content.getHeight();
    }

    public static void showDialog(Activity activity, int titleId, int messageId, int okId, int cancelId,
                                  DialogInterface.OnClickListener okListener,
                                  DialogInterface.OnClickListener cancelListener) {
        // A tap on either button runs its listener and then dismisses the dialog, as AlertDialog
        // buttons do; a null listener only dismisses.
        new AlertDialog.Builder(activity)
                .setTitle(titleId)
                .setMessage(messageId)
                .setPositiveButton(okId, okListener)
                .setNegativeButton(cancelId, cancelListener)
                .show();
    }

    public static void showToast(Context context, int resId) {
        Toast.makeText(context, resId, Toast.LENGTH_SHORT).show();
    }

    public static void showToast(Context context, String text) {
        Toast.makeText(context, text, Toast.LENGTH_SHORT).show();
    }
}
