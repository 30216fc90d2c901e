/*
 * Renders watch-face pieces into fresh ARGB bitmaps. Each drawable is scaled to its intrinsic size
 * times screen density times a caller scale, then drawn onto its own canvas. The numbers array
 * holds digit drawables indexed by their digit value.
 */
package com.cylalia.fantasy.app.ui.diy;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.util.DisplayMetrics;

import com.cylalia.fantasy.FantasyApplication;

import java.util.Calendar;

public class CustomFaceUtil {
    /**
     * Index 0 is sunday and index 6 is saturday.
     */
    public static final String[] WEEKS = new String[]{
            "sunday.png", "monday.png", "tuesday.png", "wednesday.png", "thursday.png", "friday.png",
            "saturday.png"
    };

    /**
     * Draws the fixed reading 10:09 as a preview. The colon is centred, then digits are laid out
     * outward from it, with numbers[0] giving the cell size. Example: density 2, scale 1, digits
     * 20x30 and colon 10x30 give a 180x60 bitmap. The colon sits at x 80–100, the hour digits at
     * 40–80 and 0–40, and the minute digits at 100–140 and 140–180.
     */
    public static Bitmap generateTime(Drawable colon, Drawable[] numbers, float scale) {
        int colonW = (int) getDrawableWidth(colon, scale);
        int colonH = (int) getDrawableHeight(colon, scale);
        int numberW = (int) getDrawableWidth(numbers[0], scale);
        int numberH = (int) getDrawableHeight(numbers[0], scale);
        // numbers[0] and colon are read for sizing before any null check, so both must be
        // non-null.
        int totalW = numberW * 4 + colonW;
        int totalH = Math.max(colonH, numberH);
        Bitmap bitmap = Bitmap.createBitmap(
                totalW, totalH, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        //绘制colon
        int centerX = totalW / 2;
        int centerY = totalH / 2;
        int halfColonW = colonW / 2;
        int x = centerX - halfColonW;
        int y = centerY - colonH / 2;
        colon.setBounds(x, y, x + colonW, y + colonH);
        colon.draw(canvas);
        //绘制时个位
        if (numbers[0] != null) {
            // colonW and colonH are reused here to hold the current digit's width and height.
            colonW = (int) getDrawableWidth(numbers[0], scale);
            colonH = (int) getDrawableHeight(numbers[0], scale);
            x -= colonW;
            y = centerY - colonH / 2;
            numbers[0].setBounds(x, y, x + colonW, y + colonH);
            numbers[0].draw(canvas);
        }
        //绘制时十位
        if (numbers[1] != null) {
            colonW = (int) getDrawableWidth(numbers[1], scale);
            colonH = (int) getDrawableHeight(numbers[1], scale);
            x -= colonW;
            y = centerY - colonH / 2;
            numbers[1].setBounds(x, y, x + colonW, y + colonH);
            numbers[1].draw(canvas);
        }
        //绘制分十位
        if (numbers[0] != null) {
            colonW = (int) getDrawableWidth(numbers[0], scale);
            colonH = (int) getDrawableHeight(numbers[0], scale);
            x = centerX + halfColonW;
            y = centerY - colonH / 2;
            numbers[0].setBounds(x, y, x + colonW, y + colonH);
            numbers[0].draw(canvas);
        }
        //绘制分个位
        if (numbers[9] != null) {
            // This steps past the minute tens digit using the width left in colonW by the block
            // above.
            x += colonW;
            colonW = (int) getDrawableWidth(numbers[9], scale);
            colonH = (int) getDrawableHeight(numbers[9], scale);
            y = centerY - colonH / 2;
            numbers[9].setBounds(x, y, x + colonW, y + colonH);
            numbers[9].draw(canvas);
        }
        return bitmap;
    }

    /**
     * Renders today's day of month, 1 to 31, as one or two digits. Every digit is drawn at
     * numbers[0]'s scaled size.
     */
    public static Bitmap generateDay(Drawable[] numbers, float scale) {
        int day = Calendar.getInstance().get(Calendar.DATE);
        int numberW = (int) getDrawableWidth(numbers[0], scale);
        int numberH = (int) getDrawableHeight(numbers[0], scale);
        // Example: on day 7 the bitmap is one cell wide. On day 23 it is two cells wide, with 2
        // drawn at x 0 and 3 at x numberW.
        int totalW = day < 10 ? numberW : numberW * 2;
        int totalH = numberH;
        Bitmap bitmap = Bitmap.createBitmap(
                totalW, totalH, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        int centerX = totalW / 2;
        int centerY = totalH / 2;
        int x;
        int y;

        if (day < 10) {
            Drawable drawable = numbers[day];
            if (drawable != null) {
                // Saving and restoring the canvas undoes the translate, so the next digit starts
                // again from the origin.
                canvas.save();
                x = centerX - (numberW / 2);
                y = centerY - (numberH / 2);
                canvas.translate(x, y);
                drawable.setBounds(0, 0, numberW, numberH);
                drawable.draw(canvas);
                canvas.restore();
            }
        } else {
            int shi = day / 10;
            int ge = day % 10;
            Drawable shiDrawable = numbers[shi];
            if (shiDrawable != null) {
                canvas.save();
                x = centerX - numberW;
                y = centerY - (numberH / 2);
                canvas.translate(x, y);
                shiDrawable.setBounds(0, 0, numberW, numberH);
                shiDrawable.draw(canvas);
                canvas.restore();
            }

            Drawable geDrawable = numbers[ge];
            if (geDrawable != null) {
                canvas.save();
                x = centerX;
                y = centerY - (numberH / 2);
                canvas.translate(x, y);
                geDrawable.setBounds(0, 0, numberW, numberH);
                geDrawable.draw(canvas);
                canvas.restore();
            }
        }
        return bitmap;
    }

    /**
     * A drawable with no intrinsic size reports -1, which gives a size that is not positive.
     * Bitmap.createBitmap rejects such a size.
     */
    public static Bitmap generateScaledImage(Drawable drawable, float scale) {

        int w = (int) getDrawableWidth(drawable, scale);
        int h = (int) getDrawableHeight(drawable, scale);
        Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        drawable.setBounds(0, 0, w, h);
        drawable.draw(canvas);
        return bitmap;
    }

    private static float getDrawableWidth(Drawable drawable, float scale) {

        Resources resources = FantasyApplication.application.getResources();
        DisplayMetrics displayMetrics = resources.getDisplayMetrics();

        // The intrinsic size is multiplied by density, so 24 at density 2.0 and scale 1.5 gives
        // 72.0. Callers cast the result to int, which truncates it.
        return drawable.getIntrinsicWidth() * displayMetrics.density * scale;
    }

    private static float getDrawableHeight(Drawable drawable, float scale) {
        Resources resources = FantasyApplication.application.getResources();
        DisplayMetrics displayMetrics = resources.getDisplayMetrics();
        return drawable.getIntrinsicHeight() * displayMetrics.density * scale;
    }
}
