/*
 * Keeps a rendered image of the note's page items for one scroll offset and zoom, and reuses it
 * while scrolling. drawPage compares the requested position, zoom and size with the cached ones.
 * Small moves shift the old image, through the back bitmap and a swap when needed, and repaint
 * only the uncovered strips through drawTextItems. Larger changes rebuild the bitmaps in
 * resetBitmaps and redraw everything. The canvas keeps one saved state, so restore followed by
 * save resets its translate and scale.
 */
package com.teltario.supernotepro.note;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.Region;

import com.teltario.supernotepro.common.AppSettings;
import com.teltario.supernotepro.common.NoteLock;
import com.teltario.supernotepro.common.NoteStore;
import com.teltario.supernotepro.common.NotePage;
import com.teltario.supernotepro.common.Paints;
import com.teltario.supernotepro.stroke.Page;
import com.teltario.supernotepro.stroke.PageImage;

public final class PageBitmapCache {
	private Canvas canvas;
	/**
	 * Set when a pExtra draw shifted the image without painting; the next normal draw then takes
	 * the full redraw path, and drawTextItems with pExtra false clears it.
	 */
	private boolean dirty;
	/**
	 * Second buffer of the same size; the image is copied into it when it must move up or left or
	 * be rescaled, and the two bitmaps are then swapped.
	 */
	private Bitmap backBitmap;
	public Bitmap frontBitmap;
	private final PageEditHelper owner;
	private float scale;
	public int scrollX;
	public int scrollY;
	/**
	 * refresh(false) clears this; while false, drawTextItems stops before the list tail. drawItem
	 * and drawObject set it again.
	 */
	public boolean valid;
	private boolean largeText;
	private int lastHeight;

	/**
	 * Reused for every clip query so drawing allocates no new Rect.
	 */
	private Rect clipBounds = new Rect();

	public PageBitmapCache(PageEditHelper pageEditHelper) {
		this.scrollX = -1;
		this.scrollY = -1;
		this.lastHeight = 0;
		this.backBitmap = null;
		this.frontBitmap = null;
		this.owner = pageEditHelper;
		this.valid = true;
	}

	/**
	 * Prepares the front bitmap for a full redraw at scroll (x, y) and zoom z. Height is
	 * toolbarIndex and width is brushIndex less a scaled margin. A bitmap of the same width and at
	 * least that height is only erased; otherwise both bitmaps are recycled and reallocated. The
	 * canvas is then translated by the scroll and scaled by z, times the usable width in portrait.
	 */
	private void resetBitmaps(int x, int y, float z) {
		int width;
		int height = AppSettings.toolbarIndex;
		if (this.largeText) {
			// Example: large text in portrait at AppSettings.scale 2 subtracts 58 * 2 * 2 = 232;
			// in landscape it subtracts 157 * 2 * 2 = 628.
			width = (int) (AppSettings.brushIndex - (AppSettings.isLandscape ? 157 : 58) * 2 * AppSettings.scale);
		} else {
			width = (int) (AppSettings.brushIndex - 116.0F * AppSettings.scale);
		}
		if (this.frontBitmap == null) {
			if (this.backBitmap != null)
				this.backBitmap.recycle();
			this.backBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
			this.frontBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
			this.canvas = new Canvas(this.frontBitmap);
			// Saving right after creating the canvas gives later restore calls a clean state to
			// return to.
			this.canvas.save();
		} else if (this.frontBitmap.getWidth() == width && this.frontBitmap.getHeight() >= height) {
			this.frontBitmap.eraseColor(Color.TRANSPARENT);
			try {
				// restore drops the previous translate and scale; Canvas throws on an unbalanced
				// restore, and that exception is ignored here.
				this.canvas.restore();
			} catch (Exception ignored) {
			}
			this.canvas.save();
		} else {
			if (this.backBitmap != null)
				this.backBitmap.recycle();
			this.frontBitmap.recycle();
			this.frontBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
			this.backBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
			this.canvas = new Canvas(this.frontBitmap);
			this.canvas.save();
		}
		this.scrollX = x;
		this.scrollY = y;
		this.scale = z;
		this.lastHeight = height;
		// Translating by minus the scroll puts the visible part of the page at the bitmap's
		// origin.
		this.canvas.translate(-this.scrollX, -this.scrollY);
		if (!AppSettings.isLandscape) {
			this.canvas.scale(this.scale * AppSettings.getUsableWidth(!this.largeText),
					this.scale * AppSettings.getUsableWidth(!this.largeText));
		} else {
			this.canvas.scale(this.scale, this.scale);
		}
	}

	/**
	 * Creates both bitmaps on first use, at scroll (-1, -1) and zoom 1.
	 */
	public final Bitmap getBackBitmap() {
		if (this.backBitmap == null) {
			this.resetBitmaps(-1, -1, 1);
		}
		return this.backBitmap;
	}

	/**
	 * Draws the cached image onto outsideCanvas at (x, y). The cache is updated first if the size,
	 * position or zoom differ, or for a normal draw if dirty is set. pExtra draws move or rescale
	 * the old image and paint page items only on the full rebuild path.
	 */
	public final void drawPage(Canvas outsideCanvas, int x, int y, float z, boolean pExtra) {
		// Negative scroll positions are clamped to 0 before any comparison.
		if (x < 0) {
			x = 0;
		}
		if (y < 0) {
			y = 0;
		}
		int width;
		int height = AppSettings.toolbarIndex;
		if (this.largeText) {
			width = (int) (AppSettings.brushIndex - (AppSettings.isLandscape ? 157 : 58) * 2 * AppSettings.scale);
		} else {
			width = (int) (AppSettings.brushIndex - 116.0F * AppSettings.scale);
		}
		if (this.frontBitmap == null || width != this.frontBitmap.getWidth() || y != this.scrollY
				|| this.scale != z || x != this.scrollX || height != this.lastHeight
				|| (!pExtra && this.dirty)) {
			// Rescale the cached scroll position to the new zoom factor
			float ratio = z / this.scale;
			this.scrollX = (int) (this.scrollX * ratio);
			this.scrollY = (int) (this.scrollY * ratio);
			boolean restoreTransform;
			// Shift the existing image when the size is unchanged and either the zoom changed or
			// the move is under 70% of height vertically and 60% of brushIndex horizontally;
			// otherwise redraw everything. A zoom change is shifted only with pExtra, which scales
			// the old image; a normal draw at a new zoom redraws everything.
			if (this.frontBitmap != null && width == this.frontBitmap.getWidth() && height == this.lastHeight
					&& (this.scale != z || Math.abs(y - this.scrollY) < height * 0.7F
							&& Math.abs(x - this.scrollX) < AppSettings.brushIndex * 0.6F)
					&& (pExtra || !this.dirty && this.scale == z)) {
				if (pExtra) {
					this.dirty = true;
				}
				// Moving down or right at the same zoom: the front bitmap is drawn onto its own
				// canvas at the negative offset (scrollX - x, scrollY - y), which shifts its
				// content up and left.
				if (this.scrollY <= y && this.scrollX <= x && z == this.scale) {
					try {
						this.canvas.restore();
					} catch (Exception ignored) {
					}
					this.canvas.save();
					this.canvas.drawBitmap(this.frontBitmap, this.scrollX - x, this.scrollY - y, Paints.copyPaint);
					boolean mustErase = false;
					if (this.scrollY != y) {
						// Clips to the strip exposed at the bottom; e.g. with height 1000 and a
						// scroll of 100 down, rows 900..1000.
						this.canvas.clipRect(0, this.scrollY - y + height, width, height);
						mustErase = true;
					}
					if (this.scrollX != x) {
						// The exposed right-hand strip is added with UNION when a bottom strip is
						// already clipped, so both get cleared.
						this.canvas.clipRect(this.scrollX - x + width, 0, width, height, mustErase ? Region.Op.UNION
								: Region.Op.INTERSECT);
						mustErase = true;
					}
					// The cached fields are updated before repainting because drawTextItems takes
					// its paint scale from this.scale.
					this.scrollX = x;
					this.scrollY = y;
					this.scale = z;
					if (mustErase) {
						// clearPaint erases only the clipped strips; they are then repainted in
						// page coordinates, except in pExtra draws, which leave them empty.
						this.canvas.drawPaint(Paints.clearPaint);
						if (!pExtra) {
							this.canvas.translate(-x, -y);
							if (!AppSettings.isLandscape) {
								this.canvas.scale(AppSettings.getUsableWidth(!this.largeText) * z, AppSettings.getUsableWidth(
										!this.largeText) * z);
							} else {
								this.canvas.scale(z, z);
							}
							drawTextItems(this.canvas, pExtra, x, y);
						}
					}
				} else {
					// Moving up or left, or a zoom change: the front image is copied into the back
					// bitmap, scaled by ratio for a pExtra zoom change. The swap then leaves the
					// canvas drawing into the new front.
					this.canvas.setBitmap(this.backBitmap);
					try {
						this.canvas.restore();
					} catch (Exception ignored) {
					}
					this.canvas.save();
					if (pExtra) {
						this.backBitmap.eraseColor(Color.TRANSPARENT);
						if (this.scale != z) {
							this.canvas.scale(ratio, ratio);
						}
					}
					this.canvas.drawBitmap(this.frontBitmap, this.scrollX - x, this.scrollY - y, Paints.copyPaint);
					Bitmap temp = this.backBitmap;
					this.backBitmap = this.frontBitmap;
					this.frontBitmap = temp;

					if (pExtra) {
						this.scrollX = x;
						this.scrollY = y;
						this.scale = z;
					} else {
						boolean erase = false;
						// Exposed strips are the top when moving up, the bottom when moving down,
						// and likewise on the left or right; e.g. scrolling up by 50 clears rows
						// 0..50.
						if (this.scrollY > y) {
							this.canvas.clipRect(0, 0, width, this.scrollY - y);
							erase = true;
						} else if (this.scrollY < y) {
							this.canvas.clipRect(0, this.scrollY - y + height, width, height);
							erase = true;
						}
						if (this.scrollX > x) {
							this.canvas.clipRect(0, 0, this.scrollX - x, height, erase ? Region.Op.UNION
									: Region.Op.INTERSECT);
							erase = true;
						} else if (this.scrollX < x) {
							this.canvas.clipRect(this.scrollX - x + width, 0, width, height, erase ? Region.Op.UNION
									: Region.Op.INTERSECT);
							erase = true;
						}
						this.scrollX = x;
						this.scrollY = y;
						this.scale = z;
						if (erase) {
							this.canvas.drawPaint(Paints.clearPaint);
							this.canvas.translate(-x, -y);
							if (!AppSettings.isLandscape) {
								this.canvas.scale(AppSettings.getUsableWidth(!this.largeText) * z,
										AppSettings.getUsableWidth(!this.largeText) * z);
							} else {
								this.canvas.scale(z, z);
							}
							drawTextItems(this.canvas, pExtra, x, y);
						}
					}
				}
				restoreTransform = true;
			} else {
				this.resetBitmaps(x, y, z);
				this.drawTextItems(this.canvas, pExtra, x, y);
				restoreTransform = false;
			}
			// The shift paths leave the canvas with a leftover transform, so it is reset to the
			// standard scroll and zoom; resetBitmaps has already done this on the full path.
			if (restoreTransform) {
				try {
					this.canvas.restore();
				} catch (Exception ignored) {
				}
				this.canvas.save();
				this.canvas.translate(-this.scrollX, -this.scrollY);
				if (!AppSettings.isLandscape) {
					this.canvas.scale(AppSettings.getUsableWidth(!this.largeText) * z, AppSettings.getUsableWidth(!this.largeText)
							* z);
				} else {
					this.canvas.scale(z, z);
				}
			}
		}
		outsideCanvas.drawBitmap(this.frontBitmap, x, y, Paints.imagePaint);
	}

	/**
	 * Paints each page in the owner's list whose bounds meet the canvas clip. A PageImage is built
	 * for each such page, drawn, and then has its bitmaps released. Nothing is drawn when the
	 * store's cache has no NotePage for the scratch id.
	 */
	public final void drawTextItems(Canvas c, boolean pExtra, int rx, int ry) {
		if (!pExtra) {
			this.dirty = false;
		}
		if (this.owner.pageList.count != 0) {
			Page bottom = null;
			// When valid is false, the walk stops before the tail, so the last page is left
			// undrawn.
			if (!this.valid) {
				bottom = this.owner.pageList.tail;
			}
			float paintScale = (AppSettings.isLandscape ? 1.0F : AppSettings.getUsableWidth(!this.largeText)) * this.scale;
			// The UI lock is released in finally even if drawing a page throws.
			NoteLock.lockUI();
			try {
				NoteStore store = NoteStore.getInstance();
				NotePage note = store.cache.get(store.scratch.id);
				if (note != null) {
					String notePath = note.getDir();
					c.getClipBounds(this.clipBounds);
					Page page = this.owner.pageList.head;
					while (page != bottom) {
						if (!page.isOutside(clipBounds)) {
							PageImage item = new PageImage(page, notePath, store.scratch.id, page.hasErase(), true, paintScale,
									AppSettings.isSyncing ? null : this, this.largeText, rx, ry);
							item.draw(c);
							item.releaseBitmaps();
						}
						page = page.next;
					}
				}
			} finally {
				NoteLock.unlockUI();
			}
		}
	}

	/**
	 * Draws a single item onto the cached canvas if it meets the current clip, then marks the
	 * cache valid.
	 */
	public final void drawItem(PageImage item) {
		this.canvas.getClipBounds(this.clipBounds);
		if (!item.item.isOutside(clipBounds)) {
			item.drawCached(this.canvas, false);
		}
		this.valid = true;
	}

	/**
	 * Scales the canvas by the inverse of the page paint scale, so pageBitmapCache2 draws without
	 * the zoom transform, then restores it.
	 */
	public final void drawObject(PageBitmapCache2 pageBitmapCache2, int x, int y, float z) {
		float paintScale = (AppSettings.isLandscape ? 1.0F : AppSettings.getUsableWidth(!this.largeText)) * z;
		this.canvas.save();
		this.canvas.scale(1F / paintScale, 1F / paintScale);
		pageBitmapCache2.draw(this.canvas, x, y, z);
		this.canvas.restore();
		this.valid = true;
	}

	/**
	 * Erases the front image and redraws every item at the cached scroll. The argument only sets
	 * valid, so false leaves the tail page out of this redraw.
	 */
	public final void refresh(boolean pExtra) {
		this.valid = pExtra;
		if (this.frontBitmap != null) {
			this.frontBitmap.eraseColor(Color.TRANSPARENT);
			this.drawTextItems(this.canvas, false, this.scrollX, this.scrollY);
		}
	}

	/**
	 * Refreshes only while valid is true, and that refresh sets valid to false.
	 */
	public final void refreshIfDirty() {
		if (this.valid) {
			this.refresh(false);
		}
	}

	public final void setLargeText(boolean largeText) {
		this.largeText = largeText;
	}

	/**
	 * With both fields null, the next drawPage or getBackBitmap allocates fresh bitmaps.
	 */
	public final void recycleBitmaps() {
		if (this.frontBitmap != null) {
			this.frontBitmap.recycle();
			this.frontBitmap = null;
		}
		if (this.backBitmap != null) {
			this.backBitmap.recycle();
			this.backBitmap = null;
		}
	}
}
