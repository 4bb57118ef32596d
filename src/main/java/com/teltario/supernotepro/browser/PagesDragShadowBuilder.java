/*
 * Drag shadow that draws several grid cells into one bitmap, using the same column count and cell
 * size as the Pages grid. The touch point is placed at the centre of the touched cell. The
 * constructor builds the bitmap once, onDrawShadow paints it, and recycleBitmap frees it.
 */
package com.teltario.supernotepro.browser;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Point;
import android.view.View;

import com.teltario.supernotepro.common.AppSettings;

public final class PagesDragShadowBuilder extends View.DragShadowBuilder {

    private Bitmap bitmap;

    private int width;
    private int height;

    private int touchX;
    private int touchY;

    public PagesDragShadowBuilder(final View[] views, final View touchView) {
        super(touchView);

        final int col = AppSettings.isLandscape ? 5 : 3;
        final int marginTop = (int) (2 * AppSettings.scale);
        final int marginLeft = (int) ((AppSettings.isLandscape ? 23 : 11) * AppSettings.scale);
        final int itemWidth = (int) ((AppSettings.isLandscape ? 170 : 170) * AppSettings.scale);
        final int itemHeight = (int) ((AppSettings.isLandscape ? 255 : 255) * AppSettings.scale);

        // Ceiling division: 7 views in portrait (3 columns) give (7 - 1) / 3 + 1 = 3 rows.
        final int rowCount = (views.length - 1) / col + 1;

        // A single row is only as wide as its views; more rows use the full column count. With 7
        // portrait views at scale 1, the width is 3 * 181 = 543 and the height is 3 * 257 = 771.
        width = (rowCount > 1 ? col : views.length) * (itemWidth + marginLeft);
        height = rowCount * (itemHeight + marginTop);
        // ARGB_4444 uses half the memory of ARGB_8888, at the cost of color depth.
        bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_4444);

        final Canvas canvas = new Canvas(bitmap);
        final Matrix matrix = new Matrix();

        int top = 0, left = 0;
        for (int i = 0; i < views.length; i++) {
            // Cells are filled row by row, and every col-th view starts a new row at left 0.
            if (i != 0) {
                if (i % col == 0) {
                    top += itemHeight + marginTop;
                    left = 0;
                } else {
                    left += itemWidth + marginLeft;
                }
            }
            matrix.setTranslate(left, top);
            canvas.setMatrix(matrix);

            // If touchView is not in the array, the touch point stays at 0, 0.
            if (views[i] == touchView) {
                touchX = left + itemWidth / 2;
                touchY = top + itemHeight / 2;
            }

            // A null entry leaves its cell empty while still taking its place.
            if (views[i] != null)
                views[i].draw(canvas);
        }
    }

    public final void recycleBitmap() {
        if (bitmap != null)
            bitmap.recycle();
    }

    @Override
    public final void onDrawShadow(final Canvas canvas) {
        canvas.drawBitmap(bitmap, 0, 0, null);
    }

    @Override
    public final void onProvideShadowMetrics(final Point outShadowSize, final Point outShadowTouchPoint) {
        outShadowSize.set(width, height);
        outShadowTouchPoint.set(touchX, touchY);
    }

}
