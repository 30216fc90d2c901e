/*
 * Keeps a single sticker selected among this layout's children: a StickerView reports its
 * selection through onStickerSelected, a sticker added already selected triggers the same pass,
 * and a touch that falls through to the layout passes null so that every sticker is unselected.
 */
package com.cylalia.fantasy.app.ui.diy;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.RelativeLayout;

/**
 * Holds the StickerViews placed on the DIY face. At most one of them is selected: selecting or
 * adding one unselects the others, and a touch that no element takes unselects them all.
 */
public class StickerViewLayout extends RelativeLayout {

    public StickerViewLayout(Context context) {
        super(context);
    }

    public StickerViewLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public StickerViewLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * Walks all children and unselects every StickerView except the given one. With null nothing
     * matches, so all are unselected; children of other types are skipped.
     */
    void onStickerSelected(StickerView selected) {
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child != selected && child instanceof StickerView) {
                ((StickerView) child).unselect();
            }
        }
    }

    @Override
    public void onViewAdded(View child) {
        super.onViewAdded(child);
        if (child instanceof StickerView && ((StickerView) child).isSelectedSticker()) {
            onStickerSelected((StickerView) child);
        }
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Only the down event counts, so one gesture unselects once.
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
            onStickerSelected(null);
        }
        return super.onTouchEvent(event);
    }
}
