/*
 * Provides process-wide Paint objects that are configured once in the static initializer and
 * shared by all drawing code. Changing a paint's settings anywhere affects every user of that
 * paint. refreshHighlight reconfigures highlightPaint from the current settings and screen
 * density, so it must run after those settings exist and again whenever they change.
 */
package com.teltario.supernotepro.common;

import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.text.TextPaint;

public final class Paints {
    public static final Paint anchorPaint = new Paint();
    public static final Paint backgroundPaint = new Paint();
    public static final Paint borderPaint = new Paint();
    public static final Paint clearPaint = new Paint();
    public static final Paint copyPaint = new Paint(3);
    /**
     * Not final, so other code can replace this paint entirely, unlike most of the others.
     */
    public static Paint cursorPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public static final Paint dashPaint = new Paint();
    public static final Paint dashedLinePaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public static int defaultColor = -16777216;

    public static int themeColor = -3092272;
    /**
     * Not final; it can be reassigned, and its CLEAR mode is set up below.
     */
    public static Paint eraserPaint = new Paint();
    public static final Paint fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public static final Paint gridPaint = new Paint();
    public static final Paint guidePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public static final Paint highlightPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public static final Paint imagePaint = new Paint(3);
    public static final Paint selectionPaint = new Paint();
    public static final Paint shadowPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public static final TextPaint textPaint = new TextPaint(1);
    public static final Paint dividerPaint = new Paint();

    static {
        dashedLinePaint.setColor(-872268385);
        dashedLinePaint.setStrokeWidth(3.0f);
        // Draws a dash of 7 units followed by a gap of 7, with no starting offset.
        dashedLinePaint.setPathEffect(new DashPathEffect(new float[]{7.0f, 7.0f}, 0.0f));
        dashedLinePaint.setStyle(Paint.Style.STROKE);
        shadowPaint.setColor(671235487);
        shadowPaint.setStrokeWidth(9.0f);
        shadowPaint.setStyle(Paint.Style.STROKE);
        cursorPaint.setStyle(Paint.Style.STROKE);
        cursorPaint.setStrokeCap(Paint.Cap.ROUND);
        eraserPaint.setColor(0);
        // CLEAR mode makes any drawing with this paint erase the destination pixels to
        // transparent, whatever its color.
        eraserPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
        borderPaint.setColor(-15686964);
        borderPaint.setStyle(Paint.Style.STROKE);
        // A separate effect object with the same 7-on, 7-off pattern, used for dashPaint.
        DashPathEffect pathEffect = new DashPathEffect(new float[]{7.0f, 7.0f}, 0.0f);
        dashPaint.setColor(-7829368);
        dashPaint.setStrokeWidth(3.0f);
        dashPaint.setStyle(Paint.Style.STROKE);
        dashPaint.setPathEffect(pathEffect);
        gridPaint.setColor(1737001096);
        gridPaint.setStyle(Paint.Style.STROKE);
        anchorPaint.setColor(-6758406);
        selectionPaint.setColor(-1);
        anchorPaint.setStyle(Paint.Style.STROKE);
        anchorPaint.setStrokeJoin(Paint.Join.ROUND);
        anchorPaint.setStrokeCap(Paint.Cap.ROUND);
        selectionPaint.setStyle(Paint.Style.STROKE);
        selectionPaint.setStrokeJoin(Paint.Join.ROUND);
        selectionPaint.setStrokeCap(Paint.Cap.ROUND);
        dividerPaint.setColor(-3092272);
        // A stroke width of 0 draws a hairline one pixel wide, whatever the canvas scale.
        dividerPaint.setStrokeWidth(0.0f);
        dividerPaint.setStyle(Paint.Style.STROKE);
        textPaint.setTextSize(18.0f);
        textPaint.setColor(-10197916);
        fillPaint.setStyle(Paint.Style.FILL);
        guidePaint.setColor(-2368549);
        guidePaint.setStrokeWidth(2.0f);
        guidePaint.setStyle(Paint.Style.STROKE);
        // SRC mode replaces destination pixels with the source, including alpha, instead of
        // blending.
        copyPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC));
        // With SRC mode and color 0, clearPaint overwrites the area with transparent pixels.
        clearPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC));
        clearPaint.setColor(0);
    }

    /**
     * The stroke scales with density, so a density of 2.0 gives a 16-pixel line with round caps.
     */
    public static void refreshHighlight() {
        highlightPaint.setColor(AppSettings.current.noteColor);
        highlightPaint.setStrokeWidth(AppSettings.density * 8.0f);
        highlightPaint.setStyle(Paint.Style.STROKE);
        highlightPaint.setStrokeCap(Paint.Cap.ROUND);
    }
}
