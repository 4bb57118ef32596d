/*
 * Lets the user edit the items of one note page: it loads the item list from the page's "05" file,
 * draws the grid, the guide lines, the items and a selection frame, turns touches into pen strokes
 * or into moving, resizing and rotating the selected item, and writes the list back. Touch points
 * in view pixels become page units in the same way wherever they are handled: subtract a left
 * offset, divide by the zoom (and also by the usable width in portrait), add the scroll, then
 * divide by AppSettings.scale. The methods share currentItem, the two editors (currentEditor and
 * floatingEditor) and the drag markers lastX, lastY, hitArea and rotateDirection, which each
 * gesture arms on touch-down and sets back to -1 or 0 when it ends. File writes and deletes run
 * while NoteLock is held, and the dirty flag decides whether saveToDisk writes anything.
 */
package com.teltario.supernotepro.note;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BlurMaskFilter;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.os.Message;
import android.view.MotionEvent;
import android.widget.Toast;

import com.teltario.supernotepro.R;
import com.teltario.supernotepro.common.AppSettings;
import com.teltario.supernotepro.common.NoteLock;
import com.teltario.supernotepro.common.NotePage;
import com.teltario.supernotepro.common.NoteStore;
import com.teltario.supernotepro.common.PageRecord;
import com.teltario.supernotepro.common.Paints;
import com.teltario.supernotepro.common.ClipboardHelper;
import com.teltario.supernotepro.stroke.Page;
import com.teltario.supernotepro.stroke.PageImage;
import com.teltario.supernotepro.stroke.PageList;
import com.teltario.supernotepro.stroke.PenStroker;
import com.teltario.supernotepro.stroke.Stroke;
import com.teltario.supernotepro.stroke.StrokeGroup;
import com.teltario.supernotepro.brush.ShapeBrush;
import com.teltario.supernotepro.ui.ProgressTaskDialog;
import com.teltario.supernotepro.util.SuperNoteUtils;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public final class PageEditHelper {
    /**
     * Last touch position of the drag in progress, -1 when there is none. It holds page units
     * after a handle hit or a move, but raw view pixels after touch-down picks another item,
     * because the distance test in the move path compares it against event coordinates.
     */
    private int lastX;
    private int lastY;
    /**
     * Bounds of currentItem saved each time the frame is drawn while not dragging, so that during
     * a stroke drag the frame stays where it was and does not follow the growing item.
     */
    private RectF lastBounds;
    /**
     * Result of hitTestHandle for the gesture in progress (see its codes), or -1 when touch-down
     * missed the frame.
     */
    private int hitArea;
    /**
     * Time at which the frame fade-in began, or -1 when no fade is running; drawPage turns the
     * time since then into the frame's alpha.
     */
    public long animationStart;
    /**
     * Set by rotateBy once a two-finger twist passes 20 degrees; after that the pinch no longer
     * zooms, and handleTouchEvent ignores single touches until endEdit clears it.
     */
    private boolean rotating;
    /**
     * Last pinch factor applied to the editor, or -1 when no pinch is active; endScale starts it
     * at 1 and handleTouchEvent only handles touches while it is -1.
     */
    public float pinchScale;
    public final NoteActivity activity;
    /**
     * True once the page has changed since openPage or the last save; saveToDisk returns at once
     * while it is false.
     */
    public boolean dirty;
    public boolean showGrid;
    /**
     * Taken from notePage.mode in openPage; value 4 selects the square grid in drawPage and other
     * values select ruled lines.
     */
    public int pageType;
    /**
     * Editor that moves, zooms and rotates the image of currentItem while a selection is open;
     * null when no item is being transformed.
     */
    public PageImage currentEditor;
    private Drawable frameUpDownDrawable;
    private Drawable frameLeftRightDrawable;
    private Drawable rotateLeftDrawable;
    private Drawable rotateRightDrawable;
    /**
     * 1 while the left rotate handle is dragged, -1 for the right one and 0 otherwise. Any nonzero
     * value makes the move path accumulate rotationAngle and the release path snap to quarter
     * turns.
     */
    private int rotateDirection;
    /**
     * Rotation in radians, added up during a rotate-handle drag or set directly by rotateBy;
     * drawPage uses it for the live preview, and release or endEdit rounds it to quarter turns.
     */
    private float rotationAngle;
    /**
     * Centre and half sizes of the expanded frame, written by every call to hitTestHandle and read
     * by the resize and rotate steps in handleTouchEvent.
     */
    private int centerX;
    private int centerY;
    private int halfWidth;
    private int halfHeight;
    /**
     * Item being edited. When there is no item it is a fresh empty Page, not null, so code here
     * reads its bounds and current stroke without a null check.
     */
    public Page currentItem;
    public PageList pageList;
    public PenStroker strokeTool;
    public PageBitmapCache pageRenderer;
    /**
     * Canvas over the renderer's back bitmap, built on stroke touch-down and translated and scaled
     * so that strokes given in page units land on screen pixels.
     */
    private Canvas tempCanvas;
    /**
     * True from stroke touch-down until the next redraw or release; it forces the first move to
     * redraw even inside the 10 ms throttle.
     */
    private boolean drawing;
    public int loadState;
    /**
     * Drawing height in view pixels cached by ContentView.getContentHeight while dirty is false;
     * 0 means not cached.
     */
    public int cachedHeight;
    /**
     * Area changed by stroke points since the last redraw, in page units; right == 0 is the code's
     * mark for an empty area.
     */
    private Rect dirtyRect;
    /**
     * Time of a touch-down inside the frame, or -1. A release less than 400 ms later, with no move
     * past the slop, ends the edit.
     */
    private long longPressStart;
    private long lastRedrawTime;
    public ContentView contentView;
    /**
     * Another item found under the finger at touch-down. Releasing without moving away hands it to
     * ReloadTask2, and moving more than defaultTextSize pixels clears it.
     */
    Page selectedItem;
    /**
     * Reused on every draw to hold the canvas clip bounds, so drawPage does not allocate a Rect
     * per frame.
     */
    private Rect clipRect;
    /**
     * Bitmap editor that floats the whole current item; drawPage shows it only while currentEditor
     * is null, and strokes of brush type 20 are drawn into its canvas.
     */
    public PageBitmapCache2 floatingEditor;

    protected int paperColor;

    /**
     * Starts with an empty current item and every drag marker idle (-1), loads the four
     * frame-handle drawables and builds the stroke tool and renderer. pageList stays null until
     * openPage sets it, so touch, draw and save calls need openPage first; only hasItems checks
     * for null.
     */
    public PageEditHelper(final Context context, final ContentView contentView) {
        this.currentItem = new Page(0L, 0, null);
        this.dirtyRect = new Rect();
        this.lastX = -1;
        this.lastY = -1;
        this.lastBounds = new RectF();
        this.pinchScale = -1.0f;
        this.hitArea = -1;
        this.animationStart = -1L;
        this.clipRect = new Rect();
        this.longPressStart = -1L;
        this.activity = (NoteActivity) context;
        this.contentView = contentView;
        this.rotateLeftDrawable = context.getResources().getDrawable(R.drawable.layer_rotate_left_normal);
        this.rotateRightDrawable = context.getResources().getDrawable(R.drawable.layer_rotate_right_normal);
        this.frameLeftRightDrawable = context.getResources().getDrawable(R.drawable.layer_frame_control_left_right_52x36);
        this.frameUpDownDrawable = context.getResources().getDrawable(R.drawable.layer_frame_control_up_down_36x52);
        this.strokeTool = new PenStroker(context);
        this.pageRenderer = new PageBitmapCache(this);
        this.strokeTool.applyBrush();
    }

    /**
     * Returns the part of the selection frame under (x, y): 10 and 11 for the rotate handles,
     * 0 to 3 for the top, bottom, left and right handles, 4 for the inside and -1 for none.
     */
    private int hitTestHandle(int x, int y, int left, int top, int right, int bottom) {
        // A frame narrower than 56 dp is widened to 56 dp around its centre so that a tiny item
        // still has reachable handles. Example with density 2: left 100, right 140 gives width 40
        // < 112, midX 120, so the range becomes 64 to 176.
        if (right - left < AppSettings.density * 56.0f) {
            float midX = (float) ((right + left) / 2);
            right = (int) (AppSettings.density * 28.0f + midX);
            left = (int) (midX - AppSettings.density * 28.0f);
        }
        if (bottom - top < AppSettings.density * 56.0f) {
            float midY = (float) ((top + bottom) / 2);
            bottom = (int) (AppSettings.density * 28.0f + midY);
            top = (int) (midY - AppSettings.density * 28.0f);
        }

        // The frame is then pushed out by 22 dp on each side, and the handles sit on these
        // expanded edges; drawSelectionFrame and the item search in handleTouchEvent use the same
        // widening and expansion, so what is drawn matches what is hit.
        final int expand = (int) (22.0f * AppSettings.density);
        int frameLeft = left - expand;
        int frameTop = top - expand;
        int frameRight = right + expand;
        int frameBottom = bottom + expand;

        // Stored in fields as a side effect because the resize and rotate steps of the move path
        // measure the finger against this centre and these half sizes.
        this.centerX = (frameRight + frameLeft) / 2;
        this.centerY = (frameTop + frameBottom) / 2;
        this.halfHeight = (frameBottom - frameTop) / 2;
        this.halfWidth = (frameRight - frameLeft) / 2;

        // The order of the tests settles overlaps: the rotate handles come first, then the top,
        // bottom, left and right handles, and the inside only when no handle matched. The left
        // rotate zone is centred 38 dp left of the frame and reaches 32 dp either way; the right
        // one is centred 40 dp to the right and reaches 36 dp.
        int result = -1;
        if (Math.abs(x - frameLeft + 38.0f * AppSettings.density) <= 32.0f * AppSettings.density && y > this.centerY - 36.0f * AppSettings.density && y < this.centerY + 36.0f * AppSettings.density) {
            result = 10;
        }
        else if (Math.abs(x - frameRight - 40.0f * AppSettings.density) <= 36.0f * AppSettings.density && y > this.centerY - 18.0f * AppSettings.density && y < this.centerY + 18.0f * AppSettings.density) {
            result = 11;
        }
        else if (Math.abs(y - frameTop) <= 22.0f * AppSettings.density && x > this.centerX - 22.0f * AppSettings.density && x < this.centerX + 22.0f * AppSettings.density) {
            result = 0;
        }
        else if (Math.abs(y - frameBottom) <= 22.0f * AppSettings.density && x > this.centerX - 22.0f * AppSettings.density && x < this.centerX + 22.0f * AppSettings.density) {
            result = 1;
        }
        else if (Math.abs(x - frameLeft) <= 22.0f * AppSettings.density && y > this.centerY - 22.0f * AppSettings.density && y < this.centerY + 22.0f * AppSettings.density) {
            result = 2;
        }
        else if (Math.abs(x - frameRight) <= 22.0f * AppSettings.density && y > this.centerY - 22.0f * AppSettings.density && y < this.centerY + 22.0f * AppSettings.density) {
            result = 3;
        }
        else if (y - frameTop > 0 && frameBottom - y > 0 && x - frameLeft > 0 && frameRight - x > 0) {
            result = 4;
        }
        return result;
    }

    /**
     * Reads "<dir><pageId>/05": a 3-byte header (version byte, then a short item count) followed
     * by the items. It returns null for a short header, a version above 2 or any exception while
     * reading, which openPage turns into an empty list.
     */
    public static PageList loadPageData(final NotePage notePage, final long pageId) {
        final PageList list = new PageList();
        InputStream input = null;
        try {
            input = new FileInputStream(notePage.getDir() + pageId + "/05");
            // Eight-byte scratch buffer, reused by Page.read for each item after holding the
            // header.
            final byte[] buffer = new byte[8];
            if (3 != input.read(buffer, 0, 3)) {
                throw new Exception();
            }
            final byte version = buffer[0];
            if (version > 2) {
                throw new Exception();
            }
            final short count = SuperNoteUtils.readShort(buffer, 1);
            for (int index = 0; index < count; index++) {
                // Version 0 items are read with a factor of 1.5 and later versions with 1.0; the
                // last argument is true only for version 2, the version serializeItems writes.
                final Page page = Page.read(input, buffer, (version == 0) ? 1.5f : 1.0f, version == 2);
                // Empty items are dropped, so the list can hold fewer items than the count in the
                // header.
                if (!page.isEmpty()) {
                    list.add(page);
                }
            }
        }
        catch (Exception ex) {
            return null;
        }
        finally {
            if (input != null) {
                try {
                    input.close();
                }
                catch (Exception ex) {}
            }
        }
        return list;
    }

    /**
     * Draws the frame around an item using the same 56 dp widening and 22 dp expansion as
     * hitTestHandle. forMaximalFrame draws only a thin grid-paint rectangle; otherwise it draws a
     * blurred anchor border and a selection border at the given alpha, and the handles only at
     * full alpha.
     */
    private void drawSelectionFrame(final Canvas canvas, int startX, int startY, int endX, int endY, final boolean forMaximalFrame, final int alpha) {
        if (endX - startX < AppSettings.density * 56.0f) {
            final float midX = (float) ((endX + startX) / 2);
            endX = (int) (AppSettings.density * 28.0f + midX);
            startX = (int) (midX - AppSettings.density * 28.0f);
        }
        if (endY - startY < AppSettings.density * 56.0f) {
            final float midY = (float) ((startY + endY) / 2);
            endY = (int) (AppSettings.density * 28.0f + midY);
            startY = (int) (midY - AppSettings.density * 28.0f);
        }
        final int expand = (int) (22.0f * AppSettings.density);
        final int frameLeft = startX - expand;
        final int frameTop = startY - expand;
        final int frameRight = endX + expand;
        final int frameBottom = endY + expand;
        if (forMaximalFrame) {
            // Widths are divided by the zoom (and also by the usable width in portrait) because
            // the canvas is already scaled by them, so the line keeps the same thickness on screen
            // at any zoom.
            Paints.gridPaint.setStrokeWidth(AppSettings.isLandscape ? (1.0f / this.activity.scaleFactor) : (1.0f / AppSettings.getUsableWidth(!this.activity.largeText) / this.activity.scaleFactor));
            canvas.drawRect(frameLeft, frameTop, frameRight, frameBottom, Paints.gridPaint);
        }
        else {
            final float blurRadius = AppSettings.density * 11.0f;
            // A new BlurMaskFilter is built on every call because its radius depends on the
            // current zoom and orientation.
            Paints.anchorPaint.setMaskFilter(new BlurMaskFilter(AppSettings.isLandscape ? (blurRadius / this.activity.scaleFactor) : (blurRadius / AppSettings.getUsableWidth(!this.activity.largeText) / this.activity.scaleFactor), BlurMaskFilter.Blur.NORMAL));
            final float anchorWidth = AppSettings.density * 9.6f;
            Paints.anchorPaint.setStrokeWidth(AppSettings.isLandscape ? (anchorWidth / this.activity.scaleFactor) : (anchorWidth / AppSettings.getUsableWidth(!this.activity.largeText) / this.activity.scaleFactor));
            Paints.anchorPaint.setAlpha(alpha);
            final float selectionWidth = AppSettings.density * 2.0f;
            Paints.selectionPaint.setStrokeWidth(AppSettings.isLandscape ? (selectionWidth / this.activity.scaleFactor) : (selectionWidth / AppSettings.getUsableWidth(!this.activity.largeText) / this.activity.scaleFactor));
            Paints.selectionPaint.setAlpha(alpha);
            canvas.drawRect(frameLeft, frameTop, frameRight, frameBottom, Paints.anchorPaint);
            canvas.drawRect(frameLeft, frameTop, frameRight, frameBottom, Paints.selectionPaint);
            // Handles are skipped while the frame is still fading in, so they appear only when the
            // fade reaches 255.
            if (alpha == 255) {
                // Adding 0.5 before truncating rounds the half sizes to the nearest pixel, so
                // handles on odd-sized frames sit centred on the edges.
                final int halfFrameWidth = (int) ((frameRight - frameLeft) / 2.0f + 0.5f);
                final int halfFrameHeight = (int) ((frameBottom - frameTop) / 2.0f + 0.5f);
                final int handleShort = (int) (36.0f * AppSettings.density);
                final int handleLong = (int) (52.0f * AppSettings.density);
                // Each edge handle is a 36 x 52 dp (or 52 x 36 dp) drawable centred on the
                // midpoint of its edge: top here, then right, bottom and left.
                this.frameUpDownDrawable.setBounds(frameLeft + halfFrameWidth - handleShort / 2, frameTop - handleLong / 2, frameLeft + halfFrameWidth + handleShort / 2, handleLong / 2 + frameTop);
                this.frameUpDownDrawable.draw(canvas);
                this.frameLeftRightDrawable.setBounds(frameRight - handleLong / 2, frameTop + halfFrameHeight - handleShort / 2, handleLong / 2 + frameRight, frameTop + halfFrameHeight + handleShort / 2);
                this.frameLeftRightDrawable.draw(canvas);
                this.frameUpDownDrawable.setBounds(frameLeft + halfFrameWidth - handleShort / 2, frameBottom - handleLong / 2, halfFrameWidth + frameLeft + handleShort / 2, frameBottom + handleLong / 2);
                this.frameUpDownDrawable.draw(canvas);
                this.frameLeftRightDrawable.setBounds(frameLeft - handleLong / 2, frameTop + halfFrameHeight - handleShort / 2, handleLong / 2 + frameLeft, handleShort / 2 + (frameTop + halfFrameHeight));
                this.frameLeftRightDrawable.draw(canvas);
                // The rotate-left icon spans 54 to 22 dp left of the frame and 72 dp tall around
                // its middle; the hit zone for code 10 is wider, from 70 to 6 dp left of the
                // frame. The rotate-right icon mirrors it on the other side.
                this.rotateLeftDrawable.setBounds((int) (frameLeft - 54.0f * AppSettings.density), (int) (frameTop + halfFrameHeight - 36.0f * AppSettings.density), (int) (frameLeft - 22.0f * AppSettings.density), (int) (frameTop + halfFrameHeight + 36.0f * AppSettings.density));
                this.rotateLeftDrawable.draw(canvas);
                this.rotateRightDrawable.setBounds((int) (frameRight + 22.0f * AppSettings.density), (int) (frameTop + halfFrameHeight - 36.0f * AppSettings.density), (int) (frameRight + 54.0f * AppSettings.density), (int) (halfFrameHeight + frameTop + 36.0f * AppSettings.density));
                this.rotateRightDrawable.draw(canvas);
            }
        }
    }

    /**
     * Maps one touch sample from view pixels to page units and feeds it to the stroke tool.
     * Example in landscape, with activity.largeText true, scale 1, zoom 2 and no scroll: x 357
     * becomes (357 - 157) / 2 = 100. In portrait, the offset result is also divided by the usable
     * width.
     */
    private boolean applyTouchMove(final float x, float y, final long time) {
        if (this.activity.touchActive) {
            // Samples above the view's top edge are clamped to 0 so that no point is mapped above
            // the page.
            if (y < 0.0f) {
                y = 0.0f;
            }
            float viewX;
            float viewY;
            if (!AppSettings.isLandscape) {
                viewX = (x - 58.0f * AppSettings.scale) / (AppSettings.getUsableWidth(!this.activity.largeText) * this.activity.scaleFactor);
                viewY = y / (AppSettings.getUsableWidth(!this.activity.largeText) * this.activity.scaleFactor);
            }
            else {
                viewX = (x - (this.activity.largeText ? 157 : 58) * AppSettings.scale) / this.activity.scaleFactor;
                viewY = y / this.activity.scaleFactor;
            }
            final float pageX = (viewX + this.contentView.getScrollX()) / AppSettings.scale;
            final float pageY = (viewY + this.contentView.getScrollY()) / AppSettings.scale;
            // Page-to-canvas factor without AppSettings.scale; it turns the visible screen edges
            // back into page units for the clip below.
            final float drawScale = (AppSettings.isLandscape ? 1.0f : AppSettings.getUsableWidth(!this.activity.largeText)) * this.activity.scaleFactor;
            // While a floating editor exists and the brush type is 20, points are drawn into the
            // floating editor's canvas instead of tempCanvas.
            if (this.floatingEditor != null && this.strokeTool.brush.type == 20) {
                final int added = this.strokeTool.addPoint(this.currentItem, this.floatingEditor.getCanvas(), this.dirtyRect, pageX, pageY, time);
                // A positive result means points were added and the path is drawn; -1 returns at
                // once without a redraw, and any other value falls through to the redraw step.
                if (added > 0) {
                    this.strokeTool.drawPath(this.floatingEditor.getCanvas());
                }
                else if (added == -1) {
                    return true;
                }
            }
            else {
                final int added = this.strokeTool.addPoint(this.currentItem, this.tempCanvas, this.dirtyRect, pageX, pageY, time);
                if (added > 0) {
                    // The path is drawn into tempCanvas only when brush.enabled is false and the
                    // brush type is not 5.
                    if (!this.strokeTool.brush.enabled && this.strokeTool.brush.type != 5) {
                        this.strokeTool.drawPath(this.tempCanvas);
                    }
                }
                else if (added == -1) {
                    return true;
                }
            }
            final long currentTimeMillis = System.currentTimeMillis();
            // Redraws are throttled to one per 10 ms, except that the first move after touch-down
            // (drawing still true) always redraws.
            if (this.drawing || currentTimeMillis - this.lastRedrawTime > 10L) {
                this.drawing = false;
                // Shape brushes invalidate the whole view instead of only the changed area, and
                // the dirty area is emptied.
                if (this.strokeTool.brush instanceof ShapeBrush) {
                    this.contentView.invalidate();
                    this.dirtyRect.right = 0;
                }
                else if (this.dirtyRect.right != 0) {
                    if (AppSettings.isLandscape) {
                        if (this.dirtyRect.intersect(this.contentView.getScrollX(), this.contentView.getScrollY(),
                                (int) ((AppSettings.brushIndex - ((this.activity.largeText ? 157 : 58) << 1) * AppSettings.scale) / drawScale + this.contentView.getScrollX()),
                                (int) (AppSettings.toolbarIndex / drawScale + this.contentView.getScrollY()))) {
                            this.contentView.invalidate4Paint((int) (this.dirtyRect.left * AppSettings.scale), (int) (this.dirtyRect.top * AppSettings.scale), (int) (this.dirtyRect.right * AppSettings.scale) + 1, (int) (this.dirtyRect.bottom * AppSettings.scale) + 1);
                        }
                    }
                    else {
                        if (this.dirtyRect.intersect(this.contentView.getScrollX(), this.contentView.getScrollY(),
                                (int) ((AppSettings.brushIndex - 116.0f * AppSettings.scale) / drawScale + this.contentView.getScrollX()),
                                (int) (AppSettings.toolbarIndex / drawScale + this.contentView.getScrollY()))) {
                            this.contentView.invalidate4Paint((int) (this.dirtyRect.left * AppSettings.scale), (int) (this.dirtyRect.top * AppSettings.scale), (int) (this.dirtyRect.right * AppSettings.scale) + 1, (int) (this.dirtyRect.bottom * AppSettings.scale) + 1);
                        }
                    }
                    // The area is emptied after each redraw attempt, including when it did not
                    // overlap the visible part.
                    this.dirtyRect.right = 0;
                }
                this.lastRedrawTime = currentTimeMillis;
            }
        }
        return true;
    }

    /**
     * Adds a bitmap as a new image item after the current ones. The size is scaled to fit in 480 x
     * 480 with its aspect ratio kept and is not enlarged. Example: 960 x 480 gives widthScale 0.5
     * and heightScale 1, the smaller one is used, and the bounds become 480 x 240.
     */
    private boolean importBitmap(final Bitmap bitmap) {
        if (bitmap == null) {
            return false;
        }
        // fit the image into 480 x 480 at most
        float widthScale = 480.0f / bitmap.getWidth();
        if (widthScale > 1.0f) {
            widthScale = 1.0f;
        }
        float heightScale = 480.0f / bitmap.getHeight();
        if (heightScale > 1.0f) {
            heightScale = 1.0f;
        }
        RectF bounds;
        if (widthScale > heightScale) {
            bounds = new RectF(0.0f, 0.0f, bitmap.getWidth() * heightScale, heightScale * bitmap.getHeight());
        }
        else {
            bounds = new RectF(0.0f, 0.0f, bitmap.getWidth() * widthScale, widthScale * bitmap.getHeight());
        }
        // The new item replaces the current one; editors are released without creating another
        // empty item.
        this.currentItem = new Page(0L, 0, bounds);
        this.clearEditors(false);
        this.dirty = true;
        this.pageRenderer.valid = false;
        this.strokeTool.reset();
        // The lock stays held while the scratch page folder is found and the PNG is written, and
        // each return below releases it first.
        NoteLock.lockUIPriority();
        // The scratch id is both the key of the cached NotePage and the name of the folder that
        // holds the image files.
        final NotePage notePage = NoteStore.getInstance().cache.get(NoteStore.getInstance().scratch.id);
        if (notePage == null) {
            NoteLock.unlockUI();
            return false;
        }
        final File dir = new File(notePage.getDir() + NoteStore.getInstance().scratch.id);
        dir.mkdirs();
        // A new item has time 0, so it receives an id one above the largest in the list, and the
        // image file is named after that id.
        if (this.currentItem.time == 0L) {
            this.currentItem.time = this.nextItemId();
        }
        this.currentItem.offsetX = bitmap.getHeight();
        this.currentItem.offsetY = bitmap.getWidth();
        final File file = new File(dir, "" + this.currentItem.time);
        this.currentEditor = new PageImage(bitmap, this.currentItem, file.getAbsolutePath());
        BufferedOutputStream bufferedOutputStream = null;
        try {
            bufferedOutputStream = new BufferedOutputStream(new FileOutputStream(file));
            // A false result from compress is turned into an IOException so that it takes the same
            // cleanup path as a write error.
            if (!bitmap.compress(Bitmap.CompressFormat.PNG, 100, bufferedOutputStream)) {
                throw new IOException();
            }
        }
        catch (Throwable t) {
            // drop the partly written image
            new File(dir, "" + this.currentItem.time).delete();
            // On failure the current item is reset and the method returns false before the item is
            // added, so the list keeps no entry without an image file.
            this.clearEditors(true);
            NoteLock.unlockUI();
            return false;
        }
        finally {
            if (bufferedOutputStream != null) {
                try {
                    bufferedOutputStream.close();
                }
                catch (Exception ex) {}
            }
        }
        NoteLock.unlockUI();
        // The item joins the list only after its file is on disk.
        this.pageList.add(this.currentItem);
        final float viewScale = !AppSettings.isLandscape ? AppSettings.getUsableWidth(!this.activity.largeText) : 1.0f;
        final float drawScale = this.activity.scaleFactor * viewScale;
        // If the item's top lies below the visible area (toolbarIndex less 20 scaled units) or its
        // bottom lies above the top 20 units, message 0 is posted with a scroll target 20 units
        // above the item's top.
        if (bounds.top * drawScale * AppSettings.scale > this.contentView.getScrollY() * drawScale + AppSettings.toolbarIndex - AppSettings.scale * 20.0f
                || bounds.bottom * drawScale * AppSettings.scale < this.contentView.getScrollY() * drawScale + AppSettings.scale * 20.0f) {
            this.activity.postMessage(0, (int) (drawScale * bounds.top * AppSettings.scale - AppSettings.scale * 20.0f));
        }
        return true;
    }

    /**
     * Gives other classes of the package access to the private importBitmap.
     */
    static boolean insertBitmap(final PageEditHelper helper, final Bitmap bitmap) {
        return helper.importBitmap(bitmap);
    }

    /**
     * Same steps as importBitmap, but the image already sits in the given file and is moved into
     * the page folder with renameTo instead of being written again. It returns false when the
     * bitmap is null or the scratch page is not cached.
     */
    static boolean insertBitmapFile(final PageEditHelper helper, final Bitmap bitmap, final File file) {
        if (bitmap != null) {
            // fit the image into 480 x 480 at most
            float widthScale = 480.0f / bitmap.getWidth();
            if (widthScale > 1.0f) {
                widthScale = 1.0f;
            }
            float heightScale = 480.0f / bitmap.getHeight();
            if (heightScale > 1.0f) {
                heightScale = 1.0f;
            }
            RectF bounds;
            if (widthScale > heightScale) {
                bounds = new RectF(0.0f, 0.0f, bitmap.getWidth() * heightScale, heightScale * bitmap.getHeight());
            }
            else {
                bounds = new RectF(0.0f, 0.0f, bitmap.getWidth() * widthScale, widthScale * bitmap.getHeight());
            }
            helper.currentItem = new Page(0L, 0, bounds);
            helper.clearEditors(false);
            helper.dirty = true;
            helper.pageRenderer.valid = false;
            helper.strokeTool.reset();
            NoteLock.lockUIPriority();
            final NotePage notePage = NoteStore.getInstance().cache.get(NoteStore.getInstance().scratch.id);
            if (notePage != null) {
                final File dir = new File(notePage.getDir() + NoteStore.getInstance().scratch.id);
                dir.mkdirs();
                if (helper.currentItem.time == 0L) {
                    helper.currentItem.time = helper.nextItemId();
                }
                helper.currentItem.offsetX = bitmap.getHeight();
                helper.currentItem.offsetY = bitmap.getWidth();
                final File target = new File(dir, "" + helper.currentItem.time);
                helper.currentEditor = new PageImage(bitmap, helper.currentItem, target.getAbsolutePath());
                file.renameTo(target);
                NoteLock.unlockUI();
                helper.pageList.add(helper.currentItem);
                final float viewScale = !AppSettings.isLandscape ? AppSettings.getUsableWidth(!helper.activity.largeText) : 1.0f;
                final float drawScale = helper.activity.scaleFactor * viewScale;
                if (bounds.top * drawScale * AppSettings.scale > helper.contentView.getScrollY() * drawScale + AppSettings.toolbarIndex - AppSettings.scale * 20.0f
                        || bounds.bottom * drawScale * AppSettings.scale < helper.contentView.getScrollY() * drawScale + AppSettings.scale * 20.0f) {
                    helper.activity.postMessage(helper.contentView.getScrollX(), (int) (drawScale * bounds.top * AppSettings.scale - AppSettings.scale * 20.0f));
                }
                return true;
            }
            NoteLock.unlockUI();
        }
        return false;
    }

    static void clearSelectedItem(final PageEditHelper helper) {
        helper.selectedItem = null;
    }

    /**
     * Batched historical samples are replayed oldest first before the current sample, so a fast
     * stroke keeps every recorded point; only the last sample's result is returned.
     */
    private boolean handleMotionEvent(final MotionEvent motionEvent) {
        final int historySize = motionEvent.getHistorySize();
        for (int index = 0; index < historySize; ++index) {
            this.applyTouchMove(motionEvent.getHistoricalX(index), motionEvent.getHistoricalY(index), motionEvent.getHistoricalEventTime(index));
        }
        return this.applyTouchMove(motionEvent.getX(), motionEvent.getY(), motionEvent.getEventTime());
    }

    /**
     * Touch handling for modes 1 and 2, skipped entirely while rotating or pinching. Touch-down
     * tests the frame of the current item or looks for another item, a move drags, resizes or
     * rotates the editor, and release or cancel applies the result.
     */
    private boolean handleTouchEvent(final MotionEvent motionEvent) {
        if (!this.rotating && this.pinchScale == -1.0f) {
            final int action = motionEvent.getAction();
            // Action 0 is MotionEvent.ACTION_DOWN.
            if (action == 0) {
                this.activity.touchActive = true;
                this.longPressStart = -1L;
                this.selectedItem = null;
                final int x = (int) motionEvent.getX();
                final int y = (int) motionEvent.getY();
                int viewX;
                int viewY;
                if (!AppSettings.isLandscape) {
                    // In this path the offset result is cast to int before dividing and the
                    // quotient is truncated again, so positions are whole page units.
                    viewX = (int) ((int) (x - 58.0f * AppSettings.scale) / (AppSettings.getUsableWidth(!this.activity.largeText) * this.activity.scaleFactor));
                    viewY = (int) (y / (AppSettings.getUsableWidth(!this.activity.largeText) * this.activity.scaleFactor));
                }
                else {
                    viewX = (int) ((int) (x - (this.activity.largeText ? 157 : 58) * AppSettings.scale) / this.activity.scaleFactor);
                    viewY = (int) (y / this.activity.scaleFactor);
                }
                final int pageX = (int) ((viewX + this.contentView.getScrollX()) / AppSettings.scale);
                final int pageY = (int) ((viewY + this.contentView.getScrollY()) / AppSettings.scale);
                this.activity.selectionActive = true;
                final RectF bounds = this.currentItem.getBounds();
                if (bounds != null) {
                    this.hitArea = this.hitTestHandle(pageX, pageY, (int) bounds.left, (int) bounds.top, (int) bounds.right, (int) bounds.bottom);
                    if (this.hitArea != -1) {
                        if (this.hitArea == 10) {
                            if (this.currentEditor != null) {
                                this.lastX = pageX;
                                this.lastY = pageY;
                                this.longPressStart = -1L;
                                this.activity.selectionActive = true;
                                this.rotateDirection = 1;
                                this.rotationAngle = 0.0f;
                            }
                            // Returns true even when there is no editor; in that case no rotation
                            // is armed and later moves do nothing because currentEditor is null.
                            return true;
                        }
                        if (this.hitArea == 11) {
                            if (this.currentEditor != null) {
                                this.lastX = pageX;
                                this.lastY = pageY;
                                this.longPressStart = -1L;
                                this.activity.selectionActive = true;
                                this.rotateDirection = -1;
                                this.rotationAngle = 0.0f;
                            }
                            return true;
                        }
                        // The long-press timer starts only for touches inside the frame and not in
                        // mode 2.
                        if (this.hitArea == 4 && this.activity.mode != 2) {
                            this.longPressStart = System.currentTimeMillis();
                        }
                        this.lastX = pageX;
                        this.lastY = pageY;
                        return true;
                    }
                }
                // look for another item under the finger, newest first
                Page page;
                // Walks from tail to head, so where items overlap the one nearer the tail wins.
                for (page = this.pageList.tail; page != null; page = page.prev) {
                    final RectF itemBounds = page.getBounds();
                    if (itemBounds != null) {
                        float left = itemBounds.left;
                        float top = itemBounds.top;
                        float right = itemBounds.right;
                        float bottom = itemBounds.bottom;
                        boolean hit;
                        // Items with zero or inverted bounds can never be hit.
                        if (!(left >= right) && !(top >= bottom)) {
                            // Small items get the same 56 dp widening and 22 dp expansion as the
                            // frame handles; the right and bottom edges are exclusive.
                            if (right - left < AppSettings.density * 56.0f) {
                                final float midX = (right + left) / 2.0f;
                                right = AppSettings.density * 28.0f + midX;
                                left = midX - AppSettings.density * 28.0f;
                            }
                            if (bottom - top < AppSettings.density * 56.0f) {
                                final float midY = (bottom + top) / 2.0f;
                                bottom = AppSettings.density * 28.0f + midY;
                                top = midY - AppSettings.density * 28.0f;
                            }
                            final int expand = (int) (22.0f * AppSettings.density);
                            hit = pageX >= left - expand && pageX < right + expand && pageY >= top - expand && pageY < expand + bottom;
                        }
                        else {
                            hit = false;
                        }
                        if (hit) {
                            break;
                        }
                    }
                }
                // When no item is hit, or the hit is the tail (the item already being edited),
                // nothing is queued for selection.
                this.selectedItem = (page == this.pageList.tail) ? null : page;
                // Raw view pixels are stored here, unlike the page units used after a handle hit,
                // because the move path compares them against event coordinates for the selection
                // threshold.
                this.lastX = (int) motionEvent.getX();
                this.lastY = (int) motionEvent.getY();
                return true;
            }
            // Action 1 is ACTION_UP and 3 is ACTION_CANCEL; every other action is treated as a
            // move.
            if (action != 1 && action != 3) {
                // A move acts only while a drag is armed (lastX >= 0) and an editor exists;
                // otherwise it is consumed without effect.
                if (this.activity.touchActive && this.lastX >= 0 && this.currentEditor != null) {
                    final int x = (int) motionEvent.getX();
                    final int y = (int) motionEvent.getY();
                    int viewX;
                    int viewY;
                    if (!AppSettings.isLandscape) {
                        viewX = (int) ((int) (x - 58.0f * AppSettings.scale) / (AppSettings.getUsableWidth(!this.activity.largeText) * this.activity.scaleFactor));
                        viewY = (int) (y / (AppSettings.getUsableWidth(!this.activity.largeText) * this.activity.scaleFactor));
                    }
                    else {
                        viewX = (int) ((int) (x - (this.activity.largeText ? 157 : 58) * AppSettings.scale) / this.activity.scaleFactor);
                        viewY = (int) (y / this.activity.scaleFactor);
                    }
                    final int pageX = (int) ((viewX + this.contentView.getScrollX()) / AppSettings.scale);
                    final int pageY = (int) ((viewY + this.contentView.getScrollY()) / AppSettings.scale);
                    if (this.selectedItem != null) {
                        // Moving more than defaultTextSize pixels on either axis drops the pending
                        // pick and the drag, so the release then does nothing.
                        if (Math.abs(this.lastX - motionEvent.getX()) > AppSettings.defaultTextSize || Math.abs(this.lastY - motionEvent.getY()) > AppSettings.defaultTextSize) {
                            this.selectedItem = null;
                            this.lastY = -1;
                            this.lastX = -1;
                        }
                    }
                    else {
                        if (this.rotateDirection != 0) {
                            // Adds the change in the finger's angle around the frame centre.
                            // Example: centre (0,0), last point (10,0) at angle 0, new point
                            // (0,10) at angle π/2, so π/2 is added; y grows downwards on screen.
                            this.rotationAngle += (float) (Math.atan2(pageY - this.centerY, pageX - this.centerX) - Math.atan2(this.lastY - this.centerY, this.lastX - this.centerX));
                        }
                        else if (this.hitArea == 4) {
                            // Moves within 5 dp of the touch-down point are ignored so that a tap
                            // stays a tap, and lastX is not updated meanwhile; the first larger
                            // move cancels the long press and starts dragging.
                            if (this.longPressStart != -1L) {
                                final float slop = 5.0f * AppSettings.density;
                                if (Math.abs(pageX - this.lastX) < slop && Math.abs(pageY - this.lastY) < slop) {
                                    return true;
                                }
                                this.longPressStart = -1L;
                            }
                            this.currentEditor.translate(pageX - this.lastX, pageY - this.lastY);
                        }
                        else {
                            // Resize factor is the finger's distance from the centre divided by
                            // the matching half size. Example: centreY 300, halfHeight 100, finger
                            // at y 150 on the top handle gives (300 - 150) / 100 = 1.5; results
                            // below 0.1 are raised to 0.1.
                            float factor = 1.0f;
                            if (this.hitArea == 0 || this.hitArea == 5 || this.hitArea == 6) {
                                factor = (this.centerY - pageY + 0.0f) / this.halfHeight;
                            }
                            else if (this.hitArea == 1 || this.hitArea == 7 || this.hitArea == 8) {
                                factor = (-this.centerY + pageY + 0.0f) / this.halfHeight;
                            }
                            else if (this.hitArea == 2) {
                                factor = (this.centerX - pageX + 0.0f) / this.halfWidth;
                            }
                            else if (this.hitArea == 3) {
                                factor = (-this.centerX + pageX + 0.0f) / this.halfWidth;
                            }
                            this.currentEditor.zoomTo(factor < 0.1f ? 0.1f : factor);
                        }
                        // After a transform the markers move on to the new point in page units, so
                        // each move applies only the change since the previous one.
                        this.dirty = true;
                        this.lastX = pageX;
                        this.lastY = pageY;
                        this.contentView.invalidate();
                    }
                }
            }
            else if (this.activity.touchActive) {
                this.activity.touchActive = false;
                // A pending pick of another item wins over any transform, and only the pick is
                // processed.
                if (this.selectedItem != null) {
                    this.activity.selectionActive = false;
                    this.lastX = -1;
                    this.lastY = -1;
                    this.rotateDirection = 0;
                    this.activity.ignoreTextChange = true;
                    // A pending selection of another item is handed to ReloadTask2 inside a
                    // progress dialog, and ignoreTextChange is raised first.
                    new ProgressTaskDialog(this.activity, R.string.prompt_processing, -1, new ReloadTask2(this)).show();
                }
                else {
                    if (this.rotateDirection != 0) {
                        this.activity.selectionActive = false;
                        // Without an editor the rotation is dropped and the method returns before
                        // the common reset below, so selectionActive and rotateDirection are the
                        // only markers changed here.
                        if (this.currentEditor == null) {
                            this.rotateDirection = 0;
                            return true;
                        }
                        this.currentEditor.resetDragCount();
                        // snap to whole quarter turns
                        int quarterTurns;
                        if (this.rotationAngle > 0.0f) {
                            quarterTurns = ((int) (this.rotationAngle * 180.0f / 3.141592653589793) + 45) / 90;
                        }
                        else {
                            quarterTurns = ((int) (this.rotationAngle * 180.0f / 3.141592653589793) - 45) / 90;
                        }
                        if (quarterTurns > 0) {
                            for (int turn = 0; turn < quarterTurns; ++turn) {
                                this.currentEditor.rotate(1);
                            }
                        }
                        else {
                            for (int turn = 0; turn < -quarterTurns; ++turn) {
                                this.currentEditor.rotate(-1);
                            }
                        }
                        this.contentView.invalidate();
                        this.activity.updateUndoRedoButtons();
                    }
                    else if (this.hitArea != -1) {
                        // A release less than 400 ms after a touch-down inside the frame, without
                        // passing the slop, ends the edit through restoreLastEdit.
                        if (this.longPressStart != -1L && System.currentTimeMillis() - this.longPressStart < 400L) {
                            this.strokeTool.updateBrush();
                            this.restoreLastEdit();
                        }
                        else if (this.hitArea != 4) {
                            // A finished resize through an edge handle is made final with
                            // clearBase; a move inside the frame needs no step here.
                            this.currentEditor.clearBase();
                        }
                        this.activity.updateUndoRedoButtons();
                        this.hitArea = -1;
                    }
                    this.activity.selectionActive = false;
                    this.lastY = -1;
                    this.lastX = -1;
                    this.rotateDirection = 0;
                }
            }
        }
        return true;
    }

    /**
     * Writes the same layout loadPageData reads: version byte 2, the item count as a short, then
     * each item, using the header buffer as scratch. An exception stops the loop and the bytes
     * written so far are returned, while the count in the header still gives the full list size.
     */
    private byte[] serializeItems() {
        final ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        final byte[] header = new byte[8];
        header[0] = 2;
        SuperNoteUtils.writeShort(header, 1, (short) this.pageList.count);
        byteArrayOutputStream.write(header, 0, 3);
        try {
            for (Page page = this.pageList.head; page != null; page = page.next) {
                page.write(byteArrayOutputStream, header);
            }
        }
        catch (Exception ex) {}
        return byteArrayOutputStream.toByteArray();
    }

    /**
     * Returns one more than the largest item time, or 1 for an empty list. Example: times 3, 7 and
     * 5 give 8, so a new id never equals one in the list.
     */
    final long nextItemId() {
        long maxTime = 0L;
        for (Page page = this.pageList.head; page != null; page = page.next) {
            if (page.time > maxTime) {
                maxTime = page.time;
            }
        }
        return maxTime + 1L;
    }

    /**
     * Rebuilds currentEditor for the current item from its image in the scratch page folder,
     * scaled to the present zoom, then scrolls the item into view as importBitmap does. An item
     * without bounds gets no editor.
     */
    private void restoreSelection() {
        this.clearEditors(false);
        final RectF bounds = this.currentItem.getBounds();
        if (bounds != null) {
            NoteLock.lockUI();
            try {
                final NoteStore store = NoteStore.getInstance();
                final NotePage notePage = store.cache.get(store.scratch.id);
                if (notePage == null) {
                    // The return runs the finally block, so the lock is released even when the
                    // page is not cached.
                    return;
                }
                this.currentEditor = new PageImage(this.currentItem, notePage.getDir(), store.scratch.id, true, false, (AppSettings.isLandscape ? 1.0f : AppSettings.getUsableWidth(!this.activity.largeText)) * this.activity.scaleFactor, null, this.activity.largeText, 0, 0);
            }
            finally {
                NoteLock.unlockUI();
            }
            final float drawScale = (AppSettings.isLandscape ? 1.0f : AppSettings.getUsableWidth(!this.activity.largeText)) * this.activity.scaleFactor;
            if (bounds.top * drawScale * AppSettings.scale > this.contentView.getScrollY() * drawScale + AppSettings.toolbarIndex - 20.0f * AppSettings.scale
                    || bounds.bottom * drawScale * AppSettings.scale < this.contentView.getScrollY() * drawScale + 20.0f * AppSettings.scale) {
                this.activity.postMessage(this.contentView.getScrollX(), (int) (drawScale * bounds.top * AppSettings.scale - 20.0f * AppSettings.scale));
            }
        }
    }

    /**
     * Draws guide lines, the grid, the committed items, the editor being used and the selection
     * frame, in that order. While syncing it draws at zoom 1 with no scroll offset, shows only the
     * text items and returns before the editors and frame.
     */
    public final void drawPage(final Canvas canvas) {
        if (AppSettings.current == null) {
            return;
        }
        // The left and right ends of every guide and grid line are set here on each call, from the
        // largeText width.
        AppSettings.ascentOffset = 0;
        AppSettings.baselineOffset = (int) ((this.activity.largeText ? 966 : 1164) * AppSettings.scale);
        final float drawScale = (AppSettings.isLandscape ? 1.0f : AppSettings.getUsableWidth(!this.activity.largeText)) * (AppSettings.isSyncing ? 1.0f : this.activity.scaleFactor);
        int offsetX;
        int offsetY;
        if (!AppSettings.isSyncing) {
            // Offsets are the scroll converted to canvas pixels, because the guides and grid are
            // drawn before the canvas is scaled.
            offsetX = (int) (this.contentView.getScrollX() * drawScale);
            offsetY = (int) (this.contentView.getScrollY() * drawScale);
            final int lineHeight = (int) (AppSettings.pageHeight * 1.1f * AppSettings.scale);
            // With baselines on, in mode 5 and not in subMode, two shadow lines are drawn
            // lineHeight apart, centred between 2/13 of toolbarIndex and toolbarIndex, plus a
            // dashed baseline 30% of lineHeight above the lower line. Example: toolbarIndex 1300,
            // lineHeight 500 gives lines at 500 and 1000 and the baseline at 850.
            if (AppSettings.current.baselineEnabled && this.activity.mode == 5 && !this.activity.subMode) {
                final int topMargin = AppSettings.toolbarIndex * 2 / 13;
                final int upperLine = topMargin + (AppSettings.toolbarIndex - topMargin - lineHeight) / 2;
                int baseline;
                if (upperLine > 0) {
                    canvas.drawLine(offsetX + AppSettings.ascentOffset * drawScale, upperLine + offsetY, offsetX + AppSettings.baselineOffset * drawScale, upperLine + offsetY, Paints.shadowPaint);
                    final int lowerLine = upperLine + lineHeight;
                    canvas.drawLine(offsetX + AppSettings.ascentOffset * drawScale, lowerLine + offsetY, offsetX + AppSettings.baselineOffset * drawScale, lowerLine + offsetY, Paints.shadowPaint);
                    baseline = lowerLine - (int) (lineHeight * 0.3f);
                }
                else {
                    // When the band has no room above, only the dashed baseline is drawn, at 70%
                    // of toolbarIndex.
                    baseline = (int) (AppSettings.toolbarIndex * 0.7f);
                }
                canvas.drawLine(AppSettings.ascentOffset * drawScale + offsetX, baseline + offsetY, AppSettings.baselineOffset * drawScale + offsetX, baseline + offsetY, Paints.dashedLinePaint);
            }
        }
        else {
            offsetX = 0;
            offsetY = 0;
        }
        // The grid is drawn when showGrid is on, the user is not signed in and preview mode is 0,
        // or whenever preview mode is 2, which also extends it to the bottom of the clip instead
        // of the visible page part.
        if ((this.showGrid && !AppSettings.isSignedIn && AppSettings.previewGridMode == 0) || AppSettings.previewGridMode == 2) {
            final int bottom = (AppSettings.previewGridMode == 2) ? canvas.getClipBounds().bottom : (AppSettings.toolbarIndex + offsetY);
            // Page type 4 gets a square grid whose step is half the text size, starting at
            // lineSpacing modulo that step.
            if (this.pageType == 4) {
                float lineY = AppSettings.lineSpacing % (AppSettings.textSize / 2) * drawScale;
                final float step = AppSettings.textSize * drawScale / 2.0f;
                // Lines above the visible part are skipped by jumping to the first step at or
                // below offsetY. Example: lineY 10, step 40, offsetY 100 gives (100 - 10 - 1) / 40
                // = 2, plus 1 is 3 steps, so lineY becomes 130.
                if (lineY < offsetY) {
                    lineY += ((int) ((offsetY - lineY - 1.0f) / step) + 1) * step;
                }
                for (; lineY < bottom; lineY += step) {
                    canvas.drawLine(offsetX + AppSettings.ascentOffset * drawScale, lineY, offsetX + AppSettings.baselineOffset * drawScale, lineY, Paints.dividerPaint);
                }
                // Vertical lines start at half the width left over after whole steps; when that
                // margin is under 5, a quarter text size is added.
                final int margin = (AppSettings.baselineOffset - AppSettings.ascentOffset) % (AppSettings.textSize / 2) / 2;
                for (float lineX = (margin < 5 ? margin + AppSettings.textSize / 4 : margin) * drawScale + AppSettings.ascentOffset * drawScale; lineX < AppSettings.baselineOffset * drawScale; lineX += step) {
                    canvas.drawLine(lineX + offsetX, offsetY, lineX + offsetX, bottom, Paints.dividerPaint);
                }
            }
            else {
                float lineY = AppSettings.lineSpacing * drawScale;
                final float step = AppSettings.textSize * drawScale;
                if (lineY < offsetY) {
                    lineY += ((int) ((offsetY - lineY - 1.0f) / step) + 1) * step;
                }
                for (; lineY < bottom; lineY += step) {
                    canvas.drawLine(offsetX + AppSettings.ascentOffset * drawScale, lineY, offsetX + AppSettings.baselineOffset * drawScale, lineY, Paints.dividerPaint);
                }
            }
        }
        // Items are drawn only when the list is not empty or a stroke drag is under way in mode 4
        // or lower; the canvas is first scaled by AppSettings.scale so items are drawn in page
        // units.
        if (this.pageList.count != 0 || (this.activity.dragging && this.activity.mode <= 4)) {
            canvas.scale(AppSettings.scale, AppSettings.scale);
            if (AppSettings.isSyncing) {
                if (!AppSettings.isLandscape) {
                    canvas.scale(AppSettings.getUsableWidth(!this.activity.largeText), AppSettings.getUsableWidth(!this.activity.largeText));
                }
                this.pageRenderer.drawTextItems(canvas, false, 0, 0);
                return;
            }
            // The renderer draws the committed items with the scroll offsets; the floating editor
            // is drawn only while no currentEditor exists.
            this.pageRenderer.drawPage(canvas, offsetX, offsetY, this.activity.scaleFactor, this.activity.scaling);
            if (this.currentEditor == null && this.floatingEditor != null) {
                this.floatingEditor.draw(canvas, offsetX, offsetY, this.activity.scaleFactor);
            }
            // The zoom is applied to the canvas only now, for the editor and frame; in landscape
            // only zoom above 1 scales it.
            if (!AppSettings.isLandscape) {
                final float usableWidth = AppSettings.getUsableWidth(!this.activity.largeText);
                canvas.scale(this.activity.scaleFactor * usableWidth, AppSettings.getUsableWidth(!this.activity.largeText) * this.activity.scaleFactor);
            }
            else if (this.activity.scaleFactor > 1.0f) {
                canvas.scale(this.activity.scaleFactor, this.activity.scaleFactor);
            }
            if (this.currentEditor != null) {
                if (!this.rotating && this.rotateDirection == 0) {
                    canvas.getClipBounds(this.clipRect);
                    // A still editor is skipped when it lies outside the clip; while rotating it
                    // is always drawn, turned by the accumulated angle around its centre, as a
                    // preview before the snap to quarter turns.
                    if (!this.currentEditor.item.isOutside(this.clipRect)) {
                        this.currentEditor.draw(canvas);
                    }
                }
                else {
                    final RectF bounds = this.currentEditor.item.getBounds();
                    canvas.rotate((float) (this.rotationAngle * 180.0f / 3.141592653589793), bounds.centerX(), bounds.centerY());
                    this.currentEditor.draw(canvas);
                }
            }
            // No frame is shown in modes 5 and 6. Modes 1 and 2 get the fading frame with handles;
            // other modes get the thin rectangle, which uses lastBounds while dragging unless the
            // mode is 4 with brush type 20.
            if (this.activity.mode != 5 && this.activity.mode != 6) {
                final RectF bounds = this.currentItem.getBounds();
                if (bounds != null) {
                    if (this.activity.mode != 2 && this.activity.mode != 1) {
                        if ((this.activity.mode == 4 && this.strokeTool.brush.type == 20) || !this.activity.dragging) {
                            this.lastBounds.set(bounds);
                            this.drawSelectionFrame(canvas, (int) bounds.left, (int) bounds.top, (int) bounds.right, (int) bounds.bottom, true, 255);
                        }
                        else {
                            this.drawSelectionFrame(canvas, (int) this.lastBounds.left, (int) this.lastBounds.top, (int) this.lastBounds.right, (int) this.lastBounds.bottom, true, 255);
                        }
                    }
                    else {
                        this.lastBounds.set(bounds);
                        // fade the frame in after startAnimation()
                        long alpha;
                        if (this.animationStart != -1L) {
                            // Alpha rises from 10 to 255 over 500 ms. Example: 250 ms after the
                            // start gives 10 + 250 × 245 / 500 = 132. On reaching 255 the fade
                            // ends by resetting animationStart.
                            alpha = 10L + (System.currentTimeMillis() - this.animationStart) * 245L / 500L;
                            if (alpha >= 255L) {
                                alpha = 255L;
                                this.animationStart = -1L;
                            }
                        }
                        else {
                            alpha = 255L;
                        }
                        this.drawSelectionFrame(canvas, (int) bounds.left, (int) bounds.top, (int) bounds.right, (int) bounds.bottom, false, (int) alpha);
                    }
                }
            }
        }
    }

    /**
     * Editors and the current item are cleared before the list is replaced. A modifyTime of zero
     * or less skips reading, and a failed read also yields an empty list. The largeText flag is
     * passed on before the refresh.
     */
    public final void openPage(final NotePage notePage, final PageRecord pageRecord) {
        // Paper colour, grid flag and page type are taken from the page before any item is loaded.
        this.loadState = 0;
        this.paperColor = notePage.color;
        Paints.backgroundPaint.setColor(this.paperColor);
        this.showGrid = pageRecord.enabled;
        this.pageType = notePage.mode;
        this.clearEditors(true);
        this.dirty = false;
        this.cachedHeight = 0;
        if (pageRecord.modifyTime <= 0L || (this.pageList = loadPageData(notePage, pageRecord.pageId)) == null) {
            this.pageList = new PageList();
        }
        this.pageRenderer.setLargeText(this.activity.largeText);
        this.pageList.setLargeText(this.activity.largeText);
        this.pageRenderer.refresh(true);
        this.activity.updateUndoRedoButtons();
    }

    protected final void addItem(final Page page) {
        // Removing and adding again moves the page to the tail, the slot the current item uses,
        // and the next line makes it current before its editor is rebuilt.
        this.pageList.remove(page);
        this.pageList.add(page);
        this.dirty = true;
        this.pageRenderer.refresh(false);
        this.currentItem = this.pageList.tail;
        this.restoreSelection();
    }

    /**
     * The image is loaded by FileImageLoader inside a progress dialog, with ignoreTextChange
     * raised first.
     */
    public final void insertImageFile(final File file) {
        this.activity.ignoreTextChange = true;
        new ProgressTaskDialog(this.activity, R.string.prompt_processing, -1, new FileImageLoader(this, file)).show();
    }

    public final void commitSelection(final boolean transferFlag) {
        // Runs only in modes 1 and 2, with a non-empty current item that is the tail of the list.
        if ((this.activity.mode == 1 || this.activity.mode == 2) && !this.currentItem.isEmpty() && this.currentItem == this.pageList.tail) {
            // FileTransferTask.setActive releases the lock when the copy is done.
            NoteLock.lockUIPriority();
            new ProgressTaskDialog(this.activity, R.string.prompt_processing, -1, new FileTransferTask(this, transferFlag)).show();
        }
    }

    /**
     * Prepares a pinch gesture. With an editor it clears the drag markers, sets pinchScale to 1 so
     * rotateBy measures against 1, and returns true; without one it resets the pinch state and
     * returns false.
     */
    public final boolean endScale() {
        boolean started = false;
        if (this.currentEditor == null) {
            this.pinchScale = -1.0f;
            this.rotating = false;
        }
        else {
            this.lastY = -1;
            this.lastX = -1;
            this.rotateDirection = 0;
            this.longPressStart = -1L;
            this.pinchScale = 1.0f;
            this.activity.selectionActive = true;
            started = true;
        }
        return started;
    }

    public final boolean rotateBy(final float rotationAngle, final float pinchScale) {
        // The angle is stored on every call, because drawPage uses it for the rotation preview.
        this.rotationAngle = rotationAngle;
        if (this.currentEditor == null) {
            this.pinchScale = -1.0f;
            this.rotating = false;
        }
        else {
            // a twist of more than 20 degrees switches from scaling to rotating
            if (rotationAngle <= -0.34906584f) {
                if (!this.rotating) {
                    this.currentEditor.clearBase();
                    this.rotating = true;
                }
            }
            else if (rotationAngle > 0.34906584f && !this.rotating) {
                this.currentEditor.clearBase();
                this.rotating = true;
            }
            if (!this.rotating) {
                // Zoom is applied only for a positive scale that either follows no earlier pinch
                // or differs from the last applied one by more than 10%. Example: after 1.0, a new
                // 1.05 is ignored and 1.12 is applied.
                if (!(pinchScale > 0.0f) || (!(this.pinchScale < 0.0f) && !(pinchScale < 0.9f * this.pinchScale) && !(pinchScale > 1.1f * this.pinchScale))) {
                    return false;
                }
                this.currentEditor.zoomTo(pinchScale);
                this.pinchScale = pinchScale;
            }
            this.dirty = true;
            this.lastY = -1;
            this.lastX = -1;
            this.rotateDirection = 0;
            this.contentView.invalidate();
        }
        return false;
    }

    /**
     * Maps both touch points to page units and is true only when both fall inside the current
     * frame (code 4). Each hitTestHandle call also overwrites centerX, centerY and the half sizes.
     */
    public final boolean isSameHandleHit(float firstX, float firstY, float secondX, float secondY) {
        if (this.currentItem == null || this.currentEditor == null) {
            return false;
        }
        final RectF bounds = this.currentItem.getBounds();
        if (bounds == null) {
            return false;
        }
        if (firstY < 0.0f) {
            firstY = 0.0f;
        }
        float viewX;
        float viewY;
        if (!AppSettings.isLandscape) {
            viewX = (firstX - 58.0f * AppSettings.scale) / (AppSettings.getUsableWidth(!this.activity.largeText) * this.activity.scaleFactor);
            viewY = firstY / (AppSettings.getUsableWidth(!this.activity.largeText) * this.activity.scaleFactor);
        }
        else {
            viewX = (firstX - (this.activity.largeText ? 157 : 58) * AppSettings.scale) / this.activity.scaleFactor;
            viewY = firstY / this.activity.scaleFactor;
        }
        final float firstPageX = (viewX + this.contentView.getScrollX()) / AppSettings.scale;
        final float firstPageY = (viewY + this.contentView.getScrollY()) / AppSettings.scale;
        if (secondY < 0.0f) {
            secondY = 0.0f;
        }
        if (!AppSettings.isLandscape) {
            viewX = (secondX - 58.0f * AppSettings.scale) / (AppSettings.getUsableWidth(!this.activity.largeText) * this.activity.scaleFactor);
            viewY = secondY / (AppSettings.getUsableWidth(!this.activity.largeText) * this.activity.scaleFactor);
        }
        else {
            viewX = (secondX - (this.activity.largeText ? 157 : 58) * AppSettings.scale) / this.activity.scaleFactor;
            viewY = secondY / this.activity.scaleFactor;
        }
        final float secondPageX = (viewX + this.contentView.getScrollX()) / AppSettings.scale;
        final float secondPageY = (viewY + this.contentView.getScrollY()) / AppSettings.scale;
        return 4 == this.hitTestHandle((int) firstPageX, (int) firstPageY, (int) bounds.left, (int) bounds.top, (int) bounds.right, (int) bounds.bottom)
                && 4 == this.hitTestHandle((int) secondPageX, (int) secondPageY, (int) bounds.left, (int) bounds.top, (int) bounds.right, (int) bounds.bottom);
    }

    /**
     * Nothing happens while the activity is scaling. Modes 1 and 2 go to handleTouchEvent, and
     * modes 3 and 4 draw strokes; other modes are reported as handled without any action.
     */
    public final boolean onTouchEvent(final MotionEvent motionEvent) {
        boolean handled = true;
        if (!this.activity.scaling) {
            if (this.activity.mode != 3 && this.activity.mode != 4) {
                if (this.activity.mode == 2 || this.activity.mode == 1) {
                    handled = this.handleTouchEvent(motionEvent);
                }
            }
            else {
                final int action = motionEvent.getAction();
                if (action == 0) {
                    // With brush type 20 and an empty current item, touch-down is declined by
                    // returning false.
                    if (this.strokeTool.brush.type == 20 && this.currentItem.isEmpty()) {
                        handled = false;
                    }
                    else {
                        this.activity.touchActive = true;
                        this.animationStart = -1L;
                        // Stops a pending frame fade (message 3 from startAnimation) before a
                        // stroke begins.
                        this.contentView.handler.removeMessages(3);
                        final float x = motionEvent.getX();
                        float y = motionEvent.getY();
                        if (y < 0.0f) {
                            y = 0.0f;
                        }
                        float viewX;
                        float viewY;
                        if (!AppSettings.isLandscape) {
                            viewX = (x - 58.0f * AppSettings.scale) / (AppSettings.getUsableWidth(!this.activity.largeText) * this.activity.scaleFactor);
                            viewY = y / (AppSettings.getUsableWidth(!this.activity.largeText) * this.activity.scaleFactor);
                        }
                        else {
                            viewX = (x - (this.activity.largeText ? 157 : 58) * AppSettings.scale) / this.activity.scaleFactor;
                            viewY = y / this.activity.scaleFactor;
                        }
                        final float pageX = (viewX + this.contentView.getScrollX()) / AppSettings.scale;
                        final float pageY = (viewY + this.contentView.getScrollY()) / AppSettings.scale;
                        final float drawScale = (AppSettings.isLandscape ? 1.0f : AppSettings.getUsableWidth(!this.activity.largeText)) * this.activity.scaleFactor;
                        // The back bitmap is cleared and wrapped in tempCanvas, translated by the
                        // scroll and scaled by the zoom, so the stroke tool draws in page units
                        // straight onto screen pixels.
                        final Bitmap backBitmap = this.pageRenderer.getBackBitmap();
                        backBitmap.eraseColor(0);
                        this.tempCanvas = new Canvas(backBitmap);
                        this.tempCanvas.translate(-this.contentView.getScrollX() * drawScale, drawScale * -this.contentView.getScrollY());
                        if (!AppSettings.isLandscape) {
                            this.tempCanvas.scale(AppSettings.getUsableWidth(!this.activity.largeText) * this.activity.scaleFactor, AppSettings.getUsableWidth(!this.activity.largeText) * this.activity.scaleFactor);
                        }
                        else {
                            this.tempCanvas.scale(this.activity.scaleFactor, this.activity.scaleFactor);
                        }
                        this.drawing = true;
                        this.strokeTool.begin(this.currentItem, pageX, pageY, motionEvent.getEventTime());
                        // dragging stays true until release; drawPage uses it to draw items during
                        // an empty-list stroke and to keep the frame at lastBounds.
                        this.activity.dragging = true;
                    }
                }
                else if (action != 1 && action != 3) {
                    // Moves replay all batched samples through applyTouchMove.
                    handled = this.handleMotionEvent(motionEvent);
                }
                else if (this.activity.touchActive) {
                    this.activity.touchActive = false;
                    final float x = motionEvent.getX();
                    float y = motionEvent.getY();
                    if (y < 0.0f) {
                        y = 0.0f;
                    }
                    float viewX;
                    float viewY;
                    if (!AppSettings.isLandscape) {
                        viewX = (x - 58.0f * AppSettings.scale) / (AppSettings.getUsableWidth(!this.activity.largeText) * this.activity.scaleFactor);
                        viewY = y / (AppSettings.getUsableWidth(!this.activity.largeText) * this.activity.scaleFactor);
                    }
                    else {
                        viewX = (x - (this.activity.largeText ? 157 : 58) * AppSettings.scale) / this.activity.scaleFactor;
                        viewY = y / this.activity.scaleFactor;
                    }
                    final float pageX = (viewX + this.contentView.getScrollX()) / AppSettings.scale;
                    final float pageY = (viewY + this.contentView.getScrollY()) / AppSettings.scale;
                    this.lastY = -1;
                    this.lastX = -1;
                    if (this.floatingEditor != null && this.strokeTool.brush.type == 20) {
                        // The final point is given to the stroke tool with the drawing flag, which
                        // is still true when no redraw has happened since touch-down.
                        this.strokeTool.move(this.currentItem, this.floatingEditor.getCanvas(), this.dirtyRect, pageX, pageY, this.drawing, motionEvent.getEventTime());
                    }
                    else {
                        this.strokeTool.move(this.currentItem, this.tempCanvas, this.dirtyRect, pageX, pageY, this.drawing, motionEvent.getEventTime());
                        // The back bitmap holding the new stroke is copied onto the front bitmap
                        // so that the finished stroke stays visible after this release.
                        new Canvas(this.pageRenderer.frontBitmap).drawBitmap(this.pageRenderer.getBackBitmap(), 0.0f, 0.0f, null);
                    }
                    this.drawing = false;
                    this.strokeTool.reset();
                    this.contentView.invalidate();
                    this.dirtyRect.right = 0;
                    this.dirty = true;
                    // The stroke's area is merged into the current stroke's bounds, and width and
                    // height only grow. Example: bounds (10,10,50,30) and area (40,20,90,60) give
                    // (10,10,90,60), so width 40 becomes 80 and height 20 becomes 50.
                    if (this.strokeTool.dirty.right != 0 && this.strokeTool.brush.type != 20) {
                        final Page item = this.currentItem;
                        final Rect strokeBounds = this.strokeTool.dirty;
                        if (item.current != null) {
                            if (item.current.bounds == null) {
                                item.current.bounds = new RectF(strokeBounds.left, strokeBounds.top, strokeBounds.right, strokeBounds.bottom);
                            }
                            else {
                                item.current.bounds.union(strokeBounds.left, strokeBounds.top, strokeBounds.right, strokeBounds.bottom);
                            }
                            if (item.current.width < item.current.bounds.width()) {
                                item.current.width = (int) item.current.bounds.width();
                            }
                            if (item.current.height < item.current.bounds.height()) {
                                item.current.height = (int) item.current.bounds.height();
                            }
                        }
                    }
                    // The first stroke on a new item adds the item to the list; later strokes find
                    // it already at the tail.
                    if (this.currentItem != this.pageList.tail) {
                        this.pageList.add(this.currentItem);
                    }
                    this.activity.dragging = false;
                    // After a stroke in mode 3 the activity switches to mode 4.
                    if (this.activity.mode == 3) {
                        this.activity.setMode(4, this.activity.subMode, false);
                    }
                    this.activity.updateUndoRedoButtons();
                }
            }
        }
        return handled;
    }

    /**
     * Ends a pinch or two-finger twist: a rotation is snapped to quarter turns with the same
     * rounding as a rotate-handle release, clearBase makes the result final, and the pinch state
     * goes back to idle.
     */
    public final void endEdit() {
        this.activity.selectionActive = false;
        if (this.currentEditor == null) {
            this.pinchScale = -1.0f;
            this.rotating = false;
        }
        else {
            this.currentEditor.resetDragCount();
            if (this.rotating) {
                // snap to whole quarter turns
                int quarterTurns;
                if (this.rotationAngle > 0.0f) {
                    quarterTurns = ((int) (this.rotationAngle * 180.0f / 3.141592653589793) + 45) / 90;
                }
                else {
                    quarterTurns = ((int) (this.rotationAngle * 180.0f / 3.141592653589793) - 45) / 90;
                }
                if (quarterTurns > 0) {
                    for (int turn = 0; turn < quarterTurns; ++turn) {
                        this.currentEditor.rotate(1);
                    }
                }
                else {
                    for (int turn = 0; turn < -quarterTurns; ++turn) {
                        this.currentEditor.rotate(-1);
                    }
                }
            }
            this.currentEditor.clearBase();
            this.pinchScale = -1.0f;
            this.rotating = false;
            this.contentView.invalidate();
            this.activity.updateUndoRedoButtons();
        }
    }

    /**
     * Releases the bitmaps of both editors and drops them. With resetItem the current item is
     * replaced by a fresh empty one; the old item stays in the list if it was there.
     */
    public final void clearEditors(final boolean resetItem) {
        if (resetItem) {
            this.currentItem = new Page(0L, 0, null);
        }
        if (this.currentEditor != null) {
            this.currentEditor.releaseBitmaps();
            this.currentEditor = null;
        }
        if (this.floatingEditor != null) {
            this.floatingEditor.release();
            this.floatingEditor = null;
        }
    }

    /**
     * A copy of the clipboard page is pasted through SavePageTask inside a progress dialog; with
     * no clip source, copy stays null and the hint is shown.
     */
    public final void pasteItem() {
        Page copy;
        if (ClipboardHelper.clipSource == null) {
            copy = ClipboardHelper.clipSource;
        }
        else {
            copy = ClipboardHelper.clipSource.copy();
        }
        if (copy != null && !copy.isEmpty()) {
            // SavePageTask.setActive releases the lock when the paste is done.
            NoteLock.lockUIPriority();
            this.activity.ignoreTextChange = true;
            new ProgressTaskDialog(this.activity, R.string.prompt_processing, -1, new SavePageTask(this, copy)).show();
        }
        else {
            // With nothing to paste, a long toast is shown and ignoreTextChange is cleared.
            Toast.makeText(this.activity, R.string.prompt_pasteHint, Toast.LENGTH_LONG).show();
            this.activity.ignoreTextChange = false;
        }
    }

    public final void deleteItem() {
        // The item leaves the list only when it is the tail; dirty is set only when it had an id
        // or a stroke, so dropping a blank new item does not force a save.
        if (this.currentItem == this.pageList.tail) {
            this.pageList.remove(this.currentItem);
            if (this.currentItem.time != 0L || this.currentItem.current != null) {
                this.dirty = true;
            }
        }
        NoteLock.lockUIPriority();
        // The item's image file, named after its id in the scratch page folder, is deleted while
        // the lock is held.
        if (this.currentItem.time != 0L) {
            final NotePage notePage = NoteStore.getInstance().cache.get(NoteStore.getInstance().scratch.id);
            if (notePage != null) {
                new File(notePage.getDir() + NoteStore.getInstance().scratch.id + "/" + this.currentItem.time).delete();
            }
        }
        // Released before menu action 0, which takes the lock again to save.
        NoteLock.unlockUI();
        this.clearEditors(true);
        this.pageRenderer.refresh(true);
        this.activity.handleMenuAction(0, 0L);
    }

    /**
     * Deletes every item of the page together with the image files named after their ids, then
     * runs menu action 0 as deleteItem does.
     */
    public final void clear() {
        if (this.pageList.count != 0) {
            this.dirty = true;
        }
        NoteLock.lockUIPriority();
        final NotePage notePage = NoteStore.getInstance().cache.get(NoteStore.getInstance().scratch.id);
        Page next;
        // next is read before the page is removed so that the walk goes on after the page is
        // unlinked.
        for (Page page = this.pageList.head; page != null; page = next) {
            next = page.next;
            this.pageList.remove(page);
            if (page.time != 0L && notePage != null) {
                new File(notePage.getDir() + NoteStore.getInstance().scratch.id + "/" + page.time).delete();
            }
        }
        NoteLock.unlockUI();
        this.clearEditors(true);
        this.pageRenderer.refresh(true);
        this.activity.handleMenuAction(0, 0L);
    }

    /**
     * Draws both editors into the renderer's bitmaps and then drops them and the current item. An
     * editor whose item has an id is first rebuilt from its stored image path, so what is drawn
     * comes from the file rather than the edited bitmap. saveToDisk runs this first.
     */
    public final void flushEdits() {
        if (this.floatingEditor != null) {
            this.pageRenderer.drawObject(this.floatingEditor, this.contentView.getScrollX(), this.contentView.getScrollY(), this.activity.scaleFactor);
        }
        if (this.currentEditor != null) {
            if (this.currentEditor.item.time != 0L) {
                final Page item = this.currentEditor.item;
                final String path = this.currentEditor.path;
                this.currentEditor.releaseBitmaps();
                this.currentEditor = new PageImage(item, path, true, false, (AppSettings.isLandscape ? 1.0f : AppSettings.getUsableWidth(!this.activity.largeText)) * this.activity.scaleFactor, null, this.activity.largeText, 0, 0);
            }
            this.pageRenderer.drawItem(this.currentEditor);
        }
        this.clearEditors(true);
        this.strokeTool.reset();
    }

    /**
     * Writes the item list to "<dir><pageId>/05" under the lock. When no items with a size of at
     * least 1 x 1 unit are left, the file is deleted instead. dirty is cleared only after a
     * successful write or delete, so an IOException from opening or writing leaves the page marked
     * for another try.
     */
    public final void saveToDisk() throws IOException {
        this.flushEdits();
        if (!this.dirty) {
            return;
        }
        NoteLock.lockUIPriority();
        try {
            final NotePage notePage = NoteStore.getInstance().cache.get(NoteStore.getInstance().scratch.id);
            if (notePage == null) {
                return;
            }
            final PageRecord pageRecord = notePage.findPage(NoteStore.getInstance().scratch.id);
            if (pageRecord == null) {
                return;
            }
            // The page's time is updated as soon as the record is found, before the items are
            // checked.
            notePage.updateTime(pageRecord);
            Page next;
            for (Page page = this.pageList.head; page != null; page = next) {
                next = page.next;
                // Empty items are removed from the list before its bounds are measured, so they
                // are neither saved nor counted.
                if (page.isEmpty()) {
                    this.pageList.remove(page);
                }
            }
            final RectF bounds = this.pageList.getBounds();
            if (bounds == null || bounds.width() < 1.0f || bounds.height() < 1.0f) {
                new File(notePage.getDir() + pageRecord.pageId + "/05").delete();
                this.dirty = false;
                return;
            }
            final OutputStream fileOutputStream = new FileOutputStream(notePage.getDir() + pageRecord.pageId + "/05");
            final byte[] serializedItems = this.serializeItems();
            try {
                fileOutputStream.write(serializedItems);
            }
            finally {
                try {
                    fileOutputStream.close();
                }
                catch (Exception ex) {}
            }
            this.dirty = false;
        }
        finally {
            NoteLock.unlockUI();
        }
    }

    /**
     * Steps the current-stroke pointer back to the previous stroke with content; the strokes stay
     * in the list, so redoItem can step forward again. Open editors are drawn into the renderer
     * first, modes 1 and 2 go back to mode 4, and the view is rebuilt.
     */
    public final void undoItem() {
        if (this.activity.mode > 4) {
            return;
        }
        final Page currentItem = this.currentItem;
        if (currentItem.current == null) {
            return;
        }
        // step back to the previous stroke that has content
        currentItem.current = currentItem.current.prev;
        while (currentItem.current != null && !currentItem.current.hasContent()) {
            currentItem.current = currentItem.current.prev;
        }
        this.strokeTool.updateBrush();
        if (this.currentEditor != null) {
            this.pageRenderer.drawItem(this.currentEditor);
            this.clearEditors(false);
        }
        else if (this.floatingEditor != null) {
            this.pageRenderer.drawObject(this.floatingEditor, this.contentView.getScrollX(), this.contentView.getScrollY(), this.activity.scaleFactor);
            this.clearEditors(false);
        }
        if (this.activity.mode != 2 && this.activity.mode != 1) {
            this.activity.updateMenuSelection();
        }
        else {
            this.activity.setMode(4, this.activity.subMode, false);
        }
        this.dirty = true;
        if (this.currentEditor != null) {
            this.restoreSelection();
        }
        else if (this.activity.mode == 4 && this.strokeTool.brush.type == 20) {
            this.startFloating();
        }
        else {
            this.pageRenderer.refresh(true);
        }
        this.contentView.invalidate();
        this.activity.updateUndoRedoButtons();
    }

    /**
     * Moves the pointer forward to the next stroke with content, starting at the head when nothing
     * is current; when no such stroke exists nothing changes.
     */
    public final void redoItem() {
        if (this.activity.mode > 4) {
            return;
        }
        final Page currentItem = this.currentItem;
        Stroke stroke;
        if (currentItem.current == null) {
            stroke = currentItem.root.head;
        }
        else {
            stroke = currentItem.current.next;
        }
        boolean found = false;
        for (; stroke != null; stroke = stroke.next) {
            if (stroke.hasContent()) {
                currentItem.current = stroke;
                found = true;
                break;
            }
        }
        if (!found) {
            return;
        }
        this.dirty = true;
        if (this.currentEditor != null) {
            this.restoreSelection();
        }
        else if (this.activity.mode == 4 && this.strokeTool.brush.type == 20) {
            this.startFloating();
        }
        else {
            this.pageRenderer.refresh(true);
        }
        this.contentView.invalidate();
        this.activity.updateUndoRedoButtons();
    }

    public final boolean hasItems() {
        return this.pageList != null && this.pageList.count > 0;
    }

    public final void resetSelection() {
        // With an open editor on a non-empty item only the mode changes: to 2 when coming from
        // mode 6, otherwise to 1.
        if (this.currentEditor != null && !this.currentItem.isEmpty()) {
            this.activity.setMode(this.activity.mode != 6 ? 1 : 2, this.activity.subMode, false);
            this.contentView.invalidate();
            return;
        }
        // A missing or empty tail first triggers pruning of every empty item; if no usable tail is
        // left, menu action 0 runs instead of opening a selection.
        if (this.pageList.tail == null || this.pageList.tail.isEmpty()) {
            this.clearEditors(true);
            Page next;
            for (Page page = this.pageList.head; page != null; page = next) {
                next = page.next;
                if (page.isEmpty()) {
                    this.pageList.remove(page);
                }
            }
            if (this.pageList.tail == null || this.pageList.tail.isEmpty()) {
                this.activity.handleMenuAction(0, 0L);
                return;
            }
        }
        // The tail becomes the current item, and its editor is rebuilt from the stored image after
        // the renderer refresh.
        this.currentItem = this.pageList.tail;
        this.activity.setMode(this.activity.mode != 6 ? 1 : 2, this.activity.subMode, false);
        this.pageRenderer.refresh(false);
        this.restoreSelection();
        this.contentView.invalidate();
        this.activity.updateUndoRedoButtons();
    }

    /**
     * Replaces any editor with a floating editor over the whole current item, refreshing the
     * renderer first if needed, then scrolls the item into view as importBitmap does. An item
     * without bounds gets no editor.
     */
    public final void startFloating() {
        this.clearEditors(false);
        final RectF bounds = this.currentItem.getBounds();
        if (bounds == null) {
            return;
        }
        this.pageRenderer.refreshIfDirty();
        this.floatingEditor = new PageBitmapCache2(this.currentItem, this.activity.largeText);
        final float drawScale = (AppSettings.isLandscape ? 1.0f : AppSettings.getUsableWidth(!this.activity.largeText)) * this.activity.scaleFactor;
        if (bounds.top * drawScale * AppSettings.scale > this.contentView.getScrollY() * drawScale + AppSettings.toolbarIndex - AppSettings.scale * 20.0f || bounds.bottom * drawScale * AppSettings.scale < this.contentView.getScrollY() * drawScale + AppSettings.scale * 20.0f) {
            this.activity.postMessage(this.contentView.getScrollX(), (int) (drawScale * bounds.top * AppSettings.scale - AppSettings.scale * 20.0f));
        }
    }

    /**
     * Like flushEdits but keeps the current item: the image editor is drawn into the renderer and
     * dropped, and a floating editor is kept while the brush type is 20. Modes 1 and 2 then go
     * back to mode 4.
     */
    public final void restoreLastEdit() {
        if (this.currentEditor != null) {
            if (this.currentEditor.item.time != 0L) {
                final Page item = this.currentEditor.item;
                final String path = this.currentEditor.path;
                this.currentEditor.releaseBitmaps();
                this.currentEditor = new PageImage(item, path, true, false, (AppSettings.isLandscape ? 1.0f : AppSettings.getUsableWidth(!this.activity.largeText)) * this.activity.scaleFactor, null, this.activity.largeText, 0, 0);
            }
            this.pageRenderer.drawItem(this.currentEditor);
            this.clearEditors(false);
        }
        else if (this.floatingEditor != null && this.strokeTool.brush.type != 20) {
            this.pageRenderer.drawObject(this.floatingEditor, this.contentView.getScrollX(), this.contentView.getScrollY(), this.activity.scaleFactor);
            this.clearEditors(false);
        }
        if (this.activity.mode == 1 || this.activity.mode == 2) {
            this.activity.setMode(4, this.activity.subMode, false);
        }
        this.contentView.invalidate();
    }

    /**
     * Throws away the stroke in progress: it is unlinked from the item's stroke group, the current
     * pointer steps back to the previous stroke, and every drag marker goes back to idle. Modes 1
     * and 2 are left alone.
     */
    protected final void cancelTouch() {
        if (this.activity.mode == 2 || this.activity.mode == 1) {
            return;
        }
        this.drawing = false;
        final Page item = this.currentItem;
        if (item.current != null) {
            final Stroke prev = item.current.prev;
            final StrokeGroup group = item.root;
            final Stroke stroke = item.current;
            // unlink the unfinished stroke from the stroke list
            if (group.head != null) {
                // A stroke with no neighbours is removed only when it is the group's head, which
                // empties the group.
                if (stroke.next == null && stroke.prev == null) {
                    if (group.head == stroke) {
                        group.tail = null;
                        group.head = null;
                        group.count = 0;
                    }
                }
                else if (stroke.prev != null || group.head == stroke) {
                    if (stroke.prev != null) {
                        stroke.prev.next = stroke.next;
                    }
                    else {
                        group.head = stroke.next;
                    }
                    if (stroke.next != null) {
                        stroke.next.prev = stroke.prev;
                        stroke.prev = null;
                        stroke.next = null;
                        group.count--;
                    }
                    else if (group.tail == stroke) {
                        group.tail = stroke.prev;
                        stroke.prev = null;
                        stroke.next = null;
                        group.count--;
                    }
                }
            }
            // The pointer goes back to the stroke that preceded the removed one, read before the
            // links were changed.
            item.current = prev;
        }
        this.rotateDirection = 0;
        this.lastY = -1;
        this.lastX = -1;
        this.strokeTool.reset();
        this.dirtyRect.right = 0;
        this.activity.dragging = false;
        this.activity.selectionActive = false;
    }

    /**
     * Returns the drag markers to idle after a handwriting flush or a tap on the header. Unlike
     * cancelTouch, the items and their strokes are left as they are.
     */
    public final void reset() {
        this.lastX = -1;
        this.lastY = -1;
        this.rotateDirection = 0;
        this.longPressStart = -1L;
        this.selectedItem = null;
        this.dirtyRect.right = 0;
    }

    /**
     * Starts the frame fade-in now and posts message 3 to the content view's handler after 20 ms;
     * a stroke touch-down removes that message.
     */
    final void startAnimation() {
        this.animationStart = System.currentTimeMillis();
        this.contentView.handler.sendMessageDelayed(Message.obtain(this.contentView.handler, 3), 20L);
    }
}
