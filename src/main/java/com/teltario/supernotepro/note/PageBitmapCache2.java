/*
 * Keeps one ARGB_8888 bitmap of a stroke page rendered at the current display scale and blits it
 * onto a destination canvas. draw rebuilds the bitmap only when it is missing, when orientation or
 * scale changed, or when the view moved past an edge that a fallback render clipped; otherwise it
 * reuses the pixels. Rendering goes through a PageImage built under the UI lock for the scratch
 * page in NoteStore. release recycles the bitmap so the next draw renders again.
 */
package com.teltario.supernotepro.note;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.RectF;

import com.teltario.supernotepro.common.AppSettings;
import com.teltario.supernotepro.common.NoteLock;
import com.teltario.supernotepro.common.NotePage;
import com.teltario.supernotepro.common.NoteStore;
import com.teltario.supernotepro.common.Paints;
import com.teltario.supernotepro.stroke.Page;
import com.teltario.supernotepro.stroke.PageImage;

public final class PageBitmapCache2
{
  /**
   * Pixel offsets x and y of the draw call that last rebuilt the bitmap, compared with later
   * offsets when an edge is clipped.
   */
  private int cachedLeft = -1;
  private int cachedTop = -1;
  private Bitmap bitmap;
  private Canvas canvas;
  private float lastScale;
  /**
   * Holds AppSettings.isLandscape as of the last rebuild; a change forces a rebuild.
   */
  private boolean lastHighRes;
  /**
   * Page-unit corner of the rendered area: the bitmap's origin, and times cacheScale its position
   * on the destination.
   */
  private float rectTop;
  private float rectLeft;
  private Page page;
  private boolean largeText;
  /**
   * Each flag is set only when the fallback render cut that side down to the visible window.
   */
  private boolean clipTop;
  private boolean clipBottom;
  private boolean clipLeft;
  private boolean clipRight;

  public PageBitmapCache2(Page page, boolean largeText)
  {
    this.page = page;
    this.largeText = largeText;
  }

  /**
   * Returns null when the scratch page id has no entry in NoteStore's cache; lookup and
   * construction hold NoteLock's UI lock, which is released even on exception.
   */
  private PageImage createRenderer()
  {
	  PageImage renderer;
	  
    NoteLock.lockUI();
    try
    {
      NoteStore ds = NoteStore.getInstance();
      NotePage activeDoc = ds.cache.get(ds.scratch.id);
      if (activeDoc == null)
        return null;
      renderer = new PageImage(page, activeDoc.getDir(), ds.scratch.id, false, false, 1.0F, null, largeText, 0, 0);
    }
    finally
    {
      NoteLock.unlockUI();
    }
    PageImage result = renderer;
    return result;
  }

  public final void release()
  {
    if (this.bitmap != null) {
      this.bitmap.recycle();
      this.bitmap = null;
    }
  }

  public final void draw(Canvas dest, int x, int y, float scale)
  {
	float cacheScale;
	  
    // Example: in landscape with scale 2, cacheScale is 2, so a page 1164 units wide becomes 2328
    // pixels; in portrait the usable width replaces the 1.
    cacheScale = (AppSettings.isLandscape ? 1.0F : AppSettings.getUsableWidth(!largeText)) * scale;
    if ((this.bitmap == null) || (AppSettings.isLandscape != this.lastHighRes) || (this.lastScale != scale) || ((this.clipTop) && (y < this.cachedTop)) || ((this.clipBottom) && (y > this.cachedTop)) || ((this.clipLeft) && (x < this.cachedLeft)) || ((this.clipRight) && (x > this.cachedLeft))) {
      release();
      PageImage renderer = createRenderer();
      // Nothing is drawn this call; the old bitmap is already released, so the next draw retries.
      if (renderer == null)
        return;
      try
      {
        this.cachedTop = y;
        this.cachedLeft = x;
        this.lastScale = scale;
        this.lastHighRes = AppSettings.isLandscape;
        this.clipBottom = (this.clipTop = this.clipRight = this.clipLeft = false);
        RectF bounds = new RectF(this.page.getBounds());
        // Page-unit bounds are clamped to left >= 0 and right <= 966 (largeText) or 1164.
        if (bounds.left < 0.0F) {
          bounds.left = 0.0F;
        }
        if (largeText) {
          if (bounds.right > 966.0F) {
            bounds.right = 966.0F;
          }
        }
        else if (bounds.right > 1164.0F)
          bounds.right = 1164.0F;

        this.rectTop = bounds.top;
        this.rectLeft = bounds.left;
        try {
          // Any Throwable here, including running out of memory, falls back to rendering only the
          // visible window.
          this.bitmap = Bitmap.createBitmap((int)(bounds.width() * cacheScale), (int)(bounds.height() * cacheScale), Bitmap.Config.ARGB_8888);
        }
        catch (Throwable e)
        {
          // Full page bitmap could not be allocated: limit it to the visible area
          if (bounds.top < y / cacheScale) {
            bounds.top = (y / cacheScale);
            this.rectTop = bounds.top;
            this.clipTop = true;
          }
          if (bounds.bottom > y / cacheScale + AppSettings.toolbarIndex / cacheScale) {
            bounds.bottom = (y / cacheScale + AppSettings.toolbarIndex / cacheScale);
            this.clipBottom = true;
          }
          if (bounds.left < x / cacheScale) {
            bounds.left = (x / cacheScale);
            this.rectLeft = bounds.left;
            this.clipLeft = true;
          }
          int tempWidth = ((int)(AppSettings.brushIndex - 116.0F * AppSettings.scale));
          if (bounds.right > x / cacheScale + tempWidth / cacheScale) {
            bounds.right = (tempWidth / cacheScale + x / cacheScale);
            this.clipRight = true;
          }

          try {
            this.bitmap = Bitmap.createBitmap((int)(bounds.width() * cacheScale), (int)(bounds.height() * cacheScale), Bitmap.Config.ARGB_8888);
          }
          catch (Throwable retryError)
          {
            // Both allocations failed: bitmap stays null so the next draw retries, and the finally
            // still releases the renderer's bitmaps.
            return;
          }
        }
        this.canvas = new Canvas(this.bitmap);
        this.canvas.scale(cacheScale, cacheScale);
        // Maps page point (rectLeft, rectTop) to the bitmap origin, so a clipped render fills the
        // bitmap with just its window.
        this.canvas.translate(-this.rectLeft, -this.rectTop);
        renderer.draw(this.canvas);
      }
      finally {
        renderer.releaseBitmaps();
      }
    }
    // Example: rectTop 100 at cacheScale 2 places the bitmap at y 200, lining it up with the page.
    dest.drawBitmap(this.bitmap, this.rectLeft * cacheScale, cacheScale * this.rectTop, Paints.imagePaint);
  }

  /**
   * Null while no bitmap is cached; otherwise the canvas on it, already scaled and translated to
   * page units.
   */
  public final Canvas getCanvas() {
    return this.bitmap == null ? null : this.canvas;
  }
}
