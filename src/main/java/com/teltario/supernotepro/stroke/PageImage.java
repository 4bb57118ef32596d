/*
 * Holds a page image with the matrix that places it on the page, and edits that placement. The
 * rendering constructor decodes an image file when page.time is nonzero. When the page has a
 * current stroke and copyTo is set, it paints that image and the stroke chain from page.root.head
 * to page.current into one bitmap. zoomTo, rotate and translate change page.bounds and the matrix
 * directly when there is no current stroke. Otherwise they add or update a transform node of type
 * 126, 125 or 127 on the page. drawCached paints the cached bitmap, or redraws the strokes under
 * the matrix.
 */
package com.teltario.supernotepro.stroke;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.util.Log;

import com.teltario.supernotepro.brush.IntOffset;
import com.teltario.supernotepro.brush.RotatedPoint;
import com.teltario.supernotepro.brush.ScaledPoint;
import com.teltario.supernotepro.common.Paints;
import com.teltario.supernotepro.note.PageBitmapCache;
import com.teltario.supernotepro.util.SuperNoteUtils;

import java.io.File;

public final class PageImage {
    /**
     * Matrix taken when a zoom gesture starts; each zoomTo step scales from it, not from the
     * previous step, until clearBase sets it back to null.
     */
    private Matrix baseMatrix;
    /**
     * Scale of an existing type-126 node at zoom start, or 1; zoomTo sets the node's scale to
     * baseScale / scale.
     */
    private float baseScale;
    /**
     * Center and half extents of the page bounds at zoom start, from which zoomTo rebuilds the
     * bounds for each scale.
     */
    private float centerX;
    private float centerY;
    public Bitmap bitmap;
    private int dragCount;
    private float halfHeight;
    private float halfWidth;
    public Page item;
    public String path;
    /**
     * Set only by the rendering constructor when roundBound is true; while non-null, bitmap comes
     * from the pool and releaseBitmaps does not recycle it.
     */
    private PageBitmapCache pool;
    private Matrix matrix;
    /**
     * Image decoded from path when page.time is nonzero, placed by overlayMatrix; it is painted
     * under the strokes and recycled once it has been baked into bitmap.
     */
    private Bitmap overlay;
    private Matrix overlayMatrix;

    /**
     * Wraps a decoded bitmap; createMatrix fits it into page.bounds turned by page.flags quarter
     * turns, and normalizes page.flags as it does so.
     */
    public PageImage(Bitmap bm, Page page, String file) {
        this.dragCount = 0;
        this.path = file;
        this.item = page;
        this.bitmap = bm;
        this.matrix = createMatrix(bm.getWidth(), bm.getHeight(), page);
    }

    /**
     * The file path is path, version, a slash and page.time joined; e.g. "d/", 3 and time 17 give
     * "d/3/17".
     */
    public PageImage(Page page, String path, long version, boolean copyTo, boolean roundBound, float scale, PageBitmapCache pool, boolean largeText, int x, int y) {
        this(page, path + version + "/" + page.time, copyTo, roundBound, scale, pool, largeText, x, y);
    }

    /**
     * With copyTo false, bitmap stays null and matrix is the page's inverse matrix, so drawCached
     * redraws the strokes each time.
     */
    public PageImage(Page page, String path, boolean copyTo, boolean roundBound, float scale, PageBitmapCache pool, boolean largeText, int x, int y) {
        this.dragCount = 0;
        this.item = page;
        this.path = path;
        RectF bound;
        Canvas canvas;
        // A nonzero time means an image file at path; it is decoded with sampling to the size of
        // the page bounds.
        if (page.time != 0) {
            BitmapFactory.Options options = new BitmapFactory.Options();
            bound = page.getBounds();
            this.overlay = SuperNoteUtils.decodeSampledBitmap(new File(path), options, (int) bound.width(), (int) bound.height());
            // If decoding fails, an identity matrix is kept and there is no overlay.
            if (this.overlay == null) {
                this.overlayMatrix = new Matrix();
            } else {
                // Decoded height goes to offsetX and width to offsetY; rotate swaps the two on
                // each turn.
                page.offsetX = this.overlay.getHeight();
                page.offsetY = this.overlay.getWidth();
                this.overlayMatrix = createMatrix((float) this.overlay.getWidth(), (float) this.overlay.getHeight(), page);
            }
        }
        // With no current stroke the decoded image itself becomes the bitmap; when time is 0,
        // bitmap and matrix both end up null.
        if (page.current == null) {
            this.matrix = this.overlayMatrix;
            this.bitmap = this.overlay;
            this.overlayMatrix = null;
            this.overlay = null;
            return;
        }
        // Starts from the inverse matrix, which maps the strokes for painting; the branches below
        // then replace it with the matrix that maps the rendered bitmap back onto the page.
        this.matrix = page.getInverseMatrix();
        if (copyTo) {
            bound = page.current.bounds;
            // fy ends as the larger ratio of stored size to bounds; e.g. width 200 over 100 gives
            // 2, height 150 over 100 gives 1.5, so fy is 2.
            float fx = ((float) page.current.width) / bound.width();
            float fy = ((float) page.current.height) / bound.height();
            if (fx > fy) {
                fy = fx;
            }
            // Clamps left and top to 0 and right to 966 with largeText, else 1164; bottom is not
            // clamped. This is also where pool gets set.
            if (roundBound) {
                bound = new RectF(bound);
                if (bound.left < 0.0f) {
                    bound.left = 0.0f;
                }
                if (bound.top < 0.0f) {
                    bound.top = 0.0f;
                }
                if (largeText) {
                    if (bound.right > 966.0f) {
                        bound.right = 966.0f;
                    }
                } else if (bound.right > 1164.0f) {
                    bound.right = 1164.0f;
                }
                this.pool = pool;
            }
            // pool is assigned only in the roundBound branch, so this path needs roundBound and a
            // non-null pool.
            if (this.pool != null) {
                // Paints into the pool's back bitmap, cleared first, at scale and shifted by (-x,
                // -y). The kept matrix reverses that: translate by (x, y), then scale by 1/scale.
                this.bitmap = pool.getBackBitmap();
                this.bitmap.eraseColor(0);
                this.matrix.postScale(scale, scale);
                this.matrix.postTranslate((float) (-x), (float) (-y));
                canvas = new Canvas(this.bitmap);
                canvas.setMatrix(this.matrix);
                this.matrix = new Matrix();
                this.matrix.setTranslate((float) x, (float) y);
                this.matrix.postScale(1.0f / scale, 1.0f / scale);
                // The decoded image is painted before the strokes so they lie on top.
                if (this.overlay != null) {
                    canvas.drawBitmap(this.overlay, this.overlayMatrix, Paints.imagePaint);
                    this.overlay.recycle();
                    this.overlay = null;
                    this.overlayMatrix = null;
                }
                Page.draw(canvas, page.root.head, page.current);
            } else {
                try {
                    // The bitmap is the bounds size times fy * scale; e.g. bounds 100x50, fy 2 and
                    // scale 1.5 give 300x150.
                    this.bitmap = Bitmap.createBitmap((int) (bound.width() * fy * scale), (int) (bound.height() * fy * scale), Bitmap.Config.ARGB_8888);
                    // Moves the bounds' top-left corner to the origin, then scales. The kept
                    // matrix scales by 1/(fy * scale), then moves back to that corner.
                    this.matrix.postTranslate(-bound.left, -bound.top);
                    this.matrix.postScale(fy * scale, fy * scale);
                    canvas = new Canvas(this.bitmap);
                    canvas.setMatrix(this.matrix);
                    this.matrix = new Matrix();
                    this.matrix.setScale(1.0f / (fy * scale), 1.0f / (fy * scale));
                    this.matrix.postTranslate(bound.left, bound.top);
                    if (this.overlay != null) {
                        canvas.drawBitmap(this.overlay, this.overlayMatrix, Paints.imagePaint);
                        this.overlay.recycle();
                        this.overlay = null;
                        this.overlayMatrix = null;
                    }
                    Page.draw(canvas, page.root.head, page.current);
                } catch (Throwable e) {
                }
            }
        }
    }

    /**
     * Builds the matrix that fits a w by h image into page.bounds after page.flags quarter turns.
     */
    private static Matrix createMatrix(float w, float h, Page page) {
        // Normalize the quarter-turn count to 0..3.
        while (page.flags < 0) {
            // 40000 is a multiple of 4, so adding it leaves the remainder taken below unchanged.
            page.flags += 40000;
        }
        page.flags %= 4;
        Matrix tm = new Matrix();
        RectF from = new RectF(0.0f, 0.0f, w, h);
        float cx = from.centerX();
        float cy = from.centerY();
        int i = 0;
        // Each turn swaps the source rect's width and height about its center; e.g. 200x100
        // centered at (100,50) becomes (50,-50) to (150,150).
        while (i < page.flags) {
            float hw = from.width() / 2.0f;
            float hh = from.height() / 2.0f;
            from.set(cx - hh, cy - hw, hh + cx, hw + cy);
            i++;
        }
        // Fits the turned rect to bounds; preRotate is applied first and turns the image about its
        // own center so that it fills the turned rect.
        tm.setRectToRect(from, new RectF(page.bounds), Matrix.ScaleToFit.FILL);
        if (page.flags != 0) {
            tm.preRotate((float) (page.flags * 90), cx, cy);
        }
        return tm;
    }

    /**
     * A pool-owned bitmap is left alone; the overlay is recycled whenever it is still held.
     */
    public final void releaseBitmaps() {
        if (this.pool == null && this.bitmap != null) {
            this.bitmap.recycle();
            this.bitmap = null;
        }
        if (this.overlay != null) {
            this.overlay.recycle();
            this.overlay = null;
        }
    }

    /**
     * scale is relative to the state at gesture start, not to the previous call, and it applies
     * about the center of the bounds.
     */
    public final void zoomTo(float scale) {
        // The first call after clearBase records the start matrix, scale, center and half extents.
        if (this.baseMatrix == null) {
            boolean z;
            this.baseMatrix = this.matrix;
            if (this.item.current == null || this.item.current.type != 126) {
                z = false;
            } else {
                z = true;
            }
            this.baseScale = z ? ((ScaledPoint) this.item.current.shapeData).scale : 1.0f;
            RectF bound = this.item.getBounds();
            this.centerX = bound.centerX();
            this.centerY = bound.centerY();
            this.halfWidth = bound.width() / 2.0f;
            this.halfHeight = bound.height() / 2.0f;
            // With a null matrix there is nothing to scale, and later calls keep entering this
            // block.
            if (this.baseMatrix == null) {
                return;
            }
        }
        RectF bound2 = new RectF(this.centerX - (this.halfWidth * scale), this.centerY - (this.halfHeight * scale), this.centerX + (this.halfWidth * scale), this.centerY + (this.halfHeight * scale));
        // Ignore zooms that would make the image too large or too small.
        if ((!(scale > 1.0f) || (!(bound2.width() > 5000.0f) && !(bound2.height() > 5000.0f))) && (!(scale < 1.0f) || (!(bound2.width() < 35.0f) && !(bound2.height() < 35.0f)))) {
            float mscale = 1.0f / scale;
            // Without a current stroke, the page bounds themselves are resized and the start
            // matrix is scaled about the center.
            if (this.item.current == null) {
                this.item.bounds.set(bound2);
                this.matrix = new Matrix(this.baseMatrix);
                this.matrix.postScale(scale, scale, this.centerX, this.centerY);
            } else {
                // A new type-126 node stores 1/scale; if the current node is already type 126, its
                // scale becomes baseScale / scale, e.g. 0.5 / 2 = 0.25.
                if (this.item.current.type != 126) {
                    this.item.addNode(126, new ScaledPoint(mscale, this.centerX, this.centerY));
                    this.item.current.bounds = new RectF();
                } else {
                    this.item.commitPending();
                    ((ScaledPoint) this.item.current.shapeData).scale = this.baseScale / scale;
                }
                this.item.current.bounds.set(bound2);
                // With no cached bitmap, the matrix is rebuilt from the page's node chain.
                if (this.bitmap == null) {
                    this.matrix = this.item.getInverseMatrix();
                    return;
                }
                this.matrix = new Matrix(this.baseMatrix);
                this.matrix.postScale(scale, scale, this.centerX, this.centerY);
            }
        }
    }

    /**
     * Turns by degree quarter turns about the center of the bounds; the bounds keep that center
     * and swap their width and height.
     */
    public final void rotate(int degree) {
        int tmp;
        Log.d("FreeNote", "rotate[[[[[[[[" + degree);
        RectF bound = this.item.getBounds();
        float cx = bound.centerX();
        float cy = bound.centerY();
        float hw = bound.width() / 2.0f;
        float hh = bound.height() / 2.0f;
        // Without a current stroke, the turn goes into page.flags, which createMatrix reads.
        if (this.item.current == null) {
            this.item.flags += degree;
            this.item.bounds.set(cx - hh, cy - hw, cx + hh, cy + hw);
            this.matrix.postRotate((float) (degree * 90), cx, cy);
            tmp = this.item.offsetX;
            this.item.offsetX = this.item.offsetY;
            this.item.offsetY = tmp;
            return;
        }
        // A new type-125 node stores the negated turn count; further turns subtract from the same
        // node while it stays current.
        if (this.item.current.type != 125) {
            this.item.addNode(125, new RotatedPoint(-degree, cx, cy));
            this.item.current.bounds = new RectF();
        } else {
            this.item.commitPending();
            ((RotatedPoint) this.item.current.shapeData).quarterTurns -= degree;
        }
        this.item.current.bounds.set(cx - hh, cy - hw, cx + hh, cy + hw);
        tmp = this.item.current.height;
        this.item.current.height = this.item.current.width;
        this.item.current.width = tmp;
        if (this.bitmap == null) {
            this.matrix = this.item.getInverseMatrix();
        } else {
            this.matrix.postRotate((float) (degree * 90), cx, cy);
        }
    }

    /**
     * A new type-127 node keeps a copy of the previous current bounds and stores the negated
     * offset; further moves subtract from it, e.g. (5,-3) twice gives (-10,6).
     */
    public final void translate(int dx, int dy) {
        if (this.item.current == null) {
            this.item.bounds.offset((float) dx, (float) dy);
            this.matrix.postTranslate((float) dx, (float) dy);
            return;
        }
        if (this.item.current.type != 127) {
            RectF bound = new RectF(this.item.current.bounds);
            this.item.addNode(127, new IntOffset(-dx, -dy));
            this.item.current.bounds = bound;
        } else {
            this.item.commitPending();
            IntOffset offset = (IntOffset) this.item.current.shapeData;
            offset.x -= dx;
            offset.y -= dy;
        }
        this.item.current.bounds.offset((float) dx, (float) dy);
        if (this.bitmap == null) {
            this.matrix = this.item.getInverseMatrix();
        } else {
            this.matrix.postTranslate((float) dx, (float) dy);
        }
    }

    /**
     * Always uses the cached bitmap when there is one.
     */
    public final void draw(Canvas canvas) {
        drawCached(canvas, true);
    }

    /**
     * The bitmap is used when forceCache is set, there is no current stroke, the page has an
     * erase, or time is nonzero; otherwise matrix is reset to the inverse matrix and the strokes
     * are redrawn.
     */
    public final void drawCached(Canvas canvas, boolean forceCache) {
        if (this.bitmap != null) {
            if (forceCache || this.item.current == null || this.item.hasErase() || this.item.time != 0) {
                canvas.drawBitmap(this.bitmap, this.matrix, Paints.imagePaint);
                return;
            }
            this.matrix = this.item.getInverseMatrix();
        }
        // Joins the canvas matrix with this one, paints the overlay and then the strokes, and
        // restores the canvas afterwards.
        if (this.matrix != null) {
            canvas.save();
            Matrix currentMatrix = canvas.getMatrix();
            if (currentMatrix == null) {
                canvas.setMatrix(this.matrix);
            } else {
                currentMatrix.setConcat(currentMatrix, this.matrix);
                canvas.setMatrix(currentMatrix);
            }
            if (this.overlay != null) {
                canvas.drawBitmap(this.overlay, this.overlayMatrix, Paints.imagePaint);
            }
            Page.draw(canvas, this.item.root.head, this.item.current);
            canvas.restore();
        }
    }

    /**
     * Ends a zoom gesture, so the next zoomTo records a fresh start state.
     */
    public final void clearBase() {
        this.baseMatrix = null;
    }

    public final void resetDragCount() {
        this.dragCount = 0;
    }
}
