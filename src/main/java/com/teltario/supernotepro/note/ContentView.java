/*
 * Implements a note page that takes both typed text and finger strokes, and draws the page, a
 * cached image of the text layout, the stroke being drawn and a scrollbar, all under the
 * activity's zoom factor. Touches enter dispatchTouchEvent, which handles scrollbar dragging and
 * side-strip blocking and then passes the event to handlePaintTouch. handlePaintTouch feeds the
 * two-finger detector, then chooses paint editing (mode 4 or below), stroke capture, or tap,
 * selection and drag-scroll handling. Stroke capture builds paintPath in screen pixels and
 * strokeBuffer in units divided by AppSettings.scale, while minX..maxY gather the bounds that
 * createPathSpan turns into a HandwritingSpan. click, getOffset and the invalidate overrides map
 * screen points to layout points by removing the side strip, dividing by the zoom and adding the
 * scroll, using the sizes onMeasure stores in AppSettings.
 */
package com.teltario.supernotepro.note;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Handler;
import android.text.Editable;
import android.text.Layout;
import android.text.Selection;
import android.text.SpanWatcher;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.text.TextWatcher;
import android.text.style.ClickableSpan;
import android.util.AttributeSet;
import android.util.FloatMath;
import android.util.Log;
import android.view.ContextMenu;
import android.view.DragEvent;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;

import com.teltario.supernotepro.R;
import com.teltario.supernotepro.common.AppSettings;
import com.teltario.supernotepro.common.Paints;
import com.teltario.supernotepro.stroke.PointSmoother;
import com.teltario.supernotepro.text.HandwritingSpan;
import com.teltario.supernotepro.text.PointBuffer;
import com.teltario.supernotepro.util.MyStaticLayout;

import java.lang.reflect.Field;

public class ContentView extends EditText {
	/**
	 * Upper limit when scanning strokeBuffer for real x values: the (-1, -1) separator masked with
	 * 0xffff reads as 65535, which is above this, so separators are skipped.
	 */
	public static final float MAX_POINT = 65280f;
	/**
	 * Added to matrix entry 6 by the pre-API-17 branches in myBuildDrawingCache and onDraw
	 * whenever the canvas is scaled.
	 */
	public static final float ZERO_FLOAT = 0.00000000000001f;

	/**
	 * Cached render of the text for the visible window, built by myBuildDrawingCache, reused while
	 * its width matches the page and its height covers toolbarIndex, and recycled in destroy.
	 */
	public Bitmap bitmap;
	/**
	 * Last accepted stroke point in stroke mode, or last finger point in tap/drag mode; -1 after
	 * resetStrokeBounds, so the next dragScroll call only records the point.
	 */
	int lastX, lastY;
	/**
	 * Touch-down point in tap/drag mode; downY set to -1 means the touch already counts as a drag
	 * or was consumed, so ACTION_UP does not treat it as a tap.
	 */
	int downX, downY;
	/**
	 * Previous smoothed point, used as the control point of the next quadTo segment.
	 */
	int prevRawX, prevRawY;
	/**
	 * End point of the last curve segment, so the first dirty rectangle of a move also covers
	 * where the previous segment ended.
	 */
	int midX, midY;
	/**
	 * Time of the last partial invalidate in extendStroke; repaints are throttled to one per 30 ms
	 * unless drawing is set.
	 */
	private long lastInvalidateTime;
	/**
	 * Set on ACTION_DOWN only for the first stroke (empty buffer) while the current settings are
	 * locked; extendStroke and ACTION_UP clear it unless the stroke keeps going left more than it
	 * moves vertically.
	 */
	boolean snapToLine;
	/**
	 * True from ACTION_DOWN until extendStroke accepts its first point; still true at ACTION_UP
	 * means no movement, and a short diagonal dot is drawn instead.
	 */
	boolean drawing;
	/**
	 * Armed on ACTION_DOWN for the first stroke together with message 2 (600 ms); cleared and the
	 * message removed once the stroke's bounds grow past defaultTextSize.
	 */
	boolean longPressPending;
	/**
	 * Set on ACTION_DOWN when the finger lands in a side strip outside mode 6, which sends the
	 * gesture into the tap/drag branch of handlePaintTouch; handleTouchUp clears it in its finally
	 * block.
	 */
	private boolean touchBlocked;
	protected final Handler handler = new ContentViewHandler(this);
	/**
	 * Stroke bounds in screen pixels; 10000 and -1 mean empty, so the first updateBounds sets both
	 * ends.
	 */
	public int minX = 10000, maxX = -1;
	public int minY = 10000, maxY = -1;
	/**
	 * Point pairs as shorts divided by AppSettings.scale, with (-1, -1) before each stroke; count
	 * counts shorts, so the last x is at count - 2.
	 */
	PointBuffer strokeBuffer = new PointBuffer();
	/**
	 * Area to repaint for the stroke; right == 0 marks it empty, so the next point sets it instead
	 * of growing it.
	 */
	Rect dirtyRect = new Rect();
	/**
	 * Stroke outline in event (view) coordinates, drawn by drawScrolledContent in modes above 4
	 * and rewound only by resetState.
	 */
	public Path paintPath = new Path();
	/**
	 * Drag-scroll anchor; lastDragX holds the last y and lastDragY the last x, and -1 means no
	 * drag scroll is in progress, which also lets invalidate accept narrow rectangles.
	 */
	int lastDragX = -1;
	int lastDragY = -1;
	/**
	 * While positive, handlePaintTouch returns right after the gesture detector, so no
	 * single-finger handling runs.
	 */
	public float prevScale = -1;
	/** The current two-finger gesture goes to paintView's transform instead of page zoom. */
	boolean paintViewGesture;
	/** While set, a pinch pans the page and never zooms. */
	boolean zoomLocked;
	/** Set once a pinch has passed the zoom threshold; cleared when the gesture starts and ends. */
	boolean zooming;
	/** Focus of the current page-zoom gesture; -1 when none is in progress. */
	int scaleFocusX = -1, scaleFocusY = -1;
	/**
	 * Set by dragScroll once the finger has moved more than defaultTextSize from the last point;
	 * cleared only through clearMoved.
	 */
	boolean moved = false;
	boolean pauseHint = false;
	boolean noFlush = false;
	/**
	 * Smooths raw move points; reset on each ACTION_DOWN so a stroke does not start from the
	 * previous stroke's state.
	 */
	private final PointSmoother smoother = new PointSmoother();
	private Rect clipBounds = new Rect();
	/**
	 * Holds the page renderer, stroke tool, page list and paper color; created in the constructor
	 * and used by drawing, touch and measuring code.
	 */
	public PageEditHelper paintView;
	public NoteActivity app;
	private Drawable scrollThumbNormal;
	private Drawable scrollThumbPressed;
	private Drawable pageSpaceLeft;
	private Drawable pageSpaceRight;
	/**
	 * Sees every event before the single-finger logic, except while text is being selected.
	 */
	public TwoFingerGestureDetector mSD;

	/**
	 * context is cast to NoteActivity, so the view can only be built inside that activity;
	 * paintView is created before app is set, and the four drawables are loaded once here for the
	 * scrollbar and side strips.
	 */
	public ContentView(Context context, AttributeSet attrs) {
		super(context, attrs);
		paintView = new PageEditHelper(context, this);
		setDrawingCacheEnabled(false);
		app = (NoteActivity) context;
		setLongClickable(true);
		setOnLongClickListener(new LongClickConsumer(this));
		scrollThumbNormal = app.getResources().getDrawable(R.drawable.asus_ep_scrollbar_n);
		scrollThumbPressed = app.getResources().getDrawable(R.drawable.asus_ep_scrollbar_p);
		pageSpaceLeft = app.getResources().getDrawable(R.drawable.page_space_left);
		pageSpaceRight = app.getResources().getDrawable(R.drawable.page_space_right);
		ScaleGestureHandler scaleGestureHandler = new ScaleGestureHandler(this);
		mSD = new TwoFingerGestureDetector(app, scaleGestureHandler);
	}

	/**
	 * Wraps the strokes in strokeBuffer in a HandwritingSpan on one object replacement character
	 * so the result can be inserted into the text like a character.
	 */
	private SpannableStringBuilder createPathSpan(Path path) {
		SpannableStringBuilder builder = new SpannableStringBuilder("\ufffc");
		// Panel width in screen pixels, capped at the view height (toolbarIndex) before both are
		// passed in unscaled units.
		int ph = (int) (AppSettings.panelWidth * AppSettings.scale);
		if (ph > AppSettings.toolbarIndex) {
			ph = AppSettings.toolbarIndex;
		}

		try {
			// Each screen bound is divided by scale and rounded; with scale 1.5, minX 151 gives
			// 100.67 + 0.5, which truncates to 101.
			HandwritingSpan span = new HandwritingSpan(
					HandwritingSpan.scaleAndPlace((int) (minX / AppSettings.scale + 0.5f),
							(int) (minY / AppSettings.scale + 0.5f), (int) (maxX / AppSettings.scale + 0.5f),
							(int) (maxY / AppSettings.scale + 0.5f),
							AppSettings.current.baselineEnabled ? 2 : 0, (int) (ph / AppSettings.scale + 0.5f),
							(int) (AppSettings.toolbarIndex / AppSettings.scale + 0.5f),
							AppSettings.current.noteColor, path,
							AppSettings.current.strokeWidth, true),
					strokeBuffer.points, strokeBuffer.count,
					(short) (int) (AppSettings.panelWidth / AppSettings.scale),
					(short) (int) (AppSettings.toolbarIndex / AppSettings.scale), 0);

			// If span creation throws, the exception is swallowed and the caller gets the bare
			// replacement character with no span.
			builder.setSpan(span, 0, 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		} catch (Exception e) {
			// ignore
		}
		return builder;
	}

	static SpannableStringBuilder buildPathSpan(ContentView view, Path path) {
		return view.createPathSpan(path);
	}

	/**
	 * Draws what lies over the cached text image: for modes 4 and below the stroke tool's path or
	 * the renderer's back bitmap, and in other modes the live paintPath.
	 */
	private void drawScrolledContent(Canvas canvas) {
		if (app.mode <= 4) {
			if (!app.isDragging) {
				if (paintView.strokeTool.brush.enabled) {
					if (!AppSettings.isLandscape) {
						// Portrait scales by usable width times zoom; landscape scales by zoom
						// alone, with the wider 157 strip when largeText is set.
						canvas.translate(58 * AppSettings.scale, 0);
						canvas.scale(AppSettings.getUsableWidth(!app.largeText) * app.scaleFactor,
								AppSettings.getUsableWidth(!app.largeText) * app.scaleFactor);
					} else {
						canvas.translate((app.largeText ? 157 : 58)
								* AppSettings.scale, 0);
						canvas.scale(app.scaleFactor, app.scaleFactor);
					}
					canvas.scale(AppSettings.scale, AppSettings.scale);
					paintView.strokeTool.drawPath(canvas);
				} else if (paintView.strokeTool.brush.type != 20) {
					if (!AppSettings.isSyncing) {
						if (AppSettings.isLandscape) {
							canvas.translate(
									(app.largeText ? 157 : 58)
											* AppSettings.scale, 0);
						} else {
							canvas.translate(58 * AppSettings.scale, 0);
						}
					}
					canvas.scale(AppSettings.scale, AppSettings.scale);
					float scale = (AppSettings.isLandscape ? 1.0f
							: AppSettings.getUsableWidth(!app.largeText))
							* app.scaleFactor;
					// The bitmap is placed at scroll times zoom so that, after the scroll
					// compensation done in onDraw, it stays fixed on screen.
					canvas.drawBitmap(paintView.pageRenderer.getBackBitmap(),
							getScrollX() * scale,
							scale * getScrollY(),
							Paints.imagePaint);
				}
			}
		} else {
			// onDraw has already shifted the canvas so the net translation is minus scroll times
			// zoom; adding scroll times zoom here cancels it, so paintPath, recorded in event
			// coordinates, lands under the finger.
			if (!AppSettings.isLandscape) {
				canvas.translate(
						AppSettings.getUsableWidth(!app.largeText)
								* getScrollX() * app.scaleFactor,
						AppSettings.getUsableWidth(!app.largeText)
								* getScrollY() * app.scaleFactor);
			} else {
				canvas.translate(getScrollX() * app.scaleFactor, getScrollY()
						* app.scaleFactor);
			}
			canvas.drawPath(this.paintPath, Paints.highlightPaint);
		}
	}

	/**
	 * Draws the side strips and scroll thumb and always updates app.scrollThumbY; with drawThumb
	 * false the canvas is never used, which is why updateScrollBounds can pass null.
	 */
	private void drawScrollBars(Canvas canvas, boolean drawThumb) {
		// Zoomed scroll offsets, because the canvas in onDraw is translated by scroll times zoom,
		// not by the raw scroll.
		float dx = (AppSettings.isLandscape ? 1.0f : AppSettings.getUsableWidth(!app.largeText));
		float adx = app.scaleFactor * dx;
		float scrollX = getScrollX() * adx;
		int scrollY = (int) (getScrollY() * adx);

		if (!AppSettings.isSyncing && drawThumb) {
			if (AppSettings.isLandscape) {
				pageSpaceLeft.setBounds((int) scrollX, scrollY,
						(int) ((app.largeText ? 157 : 58) * AppSettings.scale + scrollX),
						AppSettings.toolbarIndex + scrollY);
				pageSpaceLeft.draw(canvas);
				pageSpaceRight.setBounds((int) (AppSettings.pageHeight
						- (app.largeText ? 157 : 58)
						* AppSettings.scale + scrollX),
						scrollY,
						(int) (AppSettings.pageHeight + scrollX),
						AppSettings.toolbarIndex + scrollY);
				pageSpaceRight.draw(canvas);
			} else {
				pageSpaceLeft.setBounds((int) scrollX, scrollY,
						(int) (58 * AppSettings.scale + scrollX),
						AppSettings.toolbarIndex + scrollY);
				pageSpaceLeft.draw(canvas);
				pageSpaceRight.setBounds((int) (AppSettings.pageHeight
						- 58 * AppSettings.scale + scrollX),
						scrollY,
						(int) (AppSettings.pageHeight + scrollX),
						AppSettings.toolbarIndex + scrollY);
				pageSpaceRight.draw(canvas);
			}
		}

		// Thumb travel is the view height minus two half-thumbs (delta each) and 71 * scale; with
		// scale 1, toolbarIndex 800, content 1600 and scroll 400, thumbY = 400 * 659 / 800 + 35 =
		// 364.
		int h = (int) (getContentHeight() * adx);
		if (h > AppSettings.toolbarIndex) {
			float delta = 35 * AppSettings.scale;
			app.scrollThumbY = (int) (scrollY
					* (AppSettings.toolbarIndex - delta - delta - 71
							* AppSettings.scale)
					/ (h - AppSettings.toolbarIndex) + delta);
			// Clamps the thumb between delta and toolbarIndex - delta - 71 * scale so it stays on
			// its track.
			if (app.scrollThumbY > AppSettings.toolbarIndex - delta - 71
					* AppSettings.scale) {
				app.scrollThumbY = (int) (AppSettings.toolbarIndex - delta - 71
						* AppSettings.scale);
			}
			if (app.scrollThumbY < delta) {
				app.scrollThumbY = (int) delta;
			}
			if (!AppSettings.isSyncing && drawThumb) {
				Drawable thumb;
				int x = (int) (AppSettings.pageHeight + scrollX);
				if (app.isScrollbarDragging)
					thumb = scrollThumbPressed;
				else
					thumb = scrollThumbNormal;

				thumb.setBounds(x - (int) (58 * AppSettings.scale),
						(int) (app.scrollThumbY + scrollY - delta + 71
								* AppSettings.scale),
						x,
						(int) (delta + (app.scrollThumbY + scrollY) + 71
								* AppSettings.scale));

				thumb.draw(canvas);
			}
		}
		else
		{
		 // Content fits in the view: zero fails the scrollThumbY >= delta test in
		 // dispatchTouchEvent, so the thumb cannot be grabbed.
		 app.scrollThumbY = 0;
		}
	}

	// Scrolls the view by the distance moved since the last reported point.
	static void dragScroll(ContentView view, int x, int y) {
		// lastX is -1 after resetStrokeBounds, so the first call only records the point and
		// scrolls nothing.
		if (view.lastX >= 0) {
			if (!view.moved && (Math.abs(view.lastY - y) > AppSettings.defaultTextSize
					|| Math.abs(view.lastX - x) > AppSettings.defaultTextSize)) {
				view.moved = true;
			}
			float zoom = view.app.scaleFactor;
			// Zoom below 1.1 counts as 1; with zoom 1.2 in landscape, a finger move from y 500 to
			// 440 scrolls down by 60 / 1.2 = 50.
			float scale = (zoom < 1.1f ? 1.0f : zoom)
					* (!AppSettings.isLandscape ? AppSettings.getUsableWidth(!view.app.largeText) : 1.0f);
			int scrollY = (int) (view.getScrollY() + (view.lastY - y) / scale);
			int scrollX = (int) (view.getScrollX() + (view.lastX - x) / scale);
			// The largest vertical scroll leaves one full view height, in unzoomed units, below
			// the top.
			int maxScrollY = (int) (view.getContentHeight() - AppSettings.toolbarIndex / scale);
			if (scrollY > maxScrollY)
				scrollY = maxScrollY;
			if (scrollY < 0)
				scrollY = 0;
			int width;
			if (view.app.largeText) {
				width = (int) (AppSettings.pageHeight
						- 2 * (AppSettings.isLandscape ? 157 : 58) * AppSettings.scale);
			} else {
				width = (int) (AppSettings.pageHeight - 116 * AppSettings.scale);
			}
			// Horizontal range is the extra width the zoom adds; at zoom 1 it is 0, so the page
			// cannot move sideways.
			int maxScrollX = (int) ((width * view.app.scaleFactor - width) / scale);
			if (scrollX > maxScrollX)
				scrollX = maxScrollX;
			view.scrollTo(scrollX >= 0 ? scrollX : 0, scrollY);
			view.lastX = x;
			view.lastY = y;
			view.invalidate();
		} else {
			view.lastX = x;
			view.lastY = y;
		}
	}

	/**
	 * Adds one move sample to the stroke: extends paintPath, grows the bounds and dirty area,
	 * repaints at most every 30 ms, and appends to strokeBuffer once the move is large enough.
	 * Relies on ACTION_DOWN having set prevRaw, mid and last to the start point.
	 */
	private boolean extendStroke(int rawX, int rawY) {
		smoother.addPoint(rawX, rawY, 0L);

		// Uses the smoothed position, not the raw sample, for every later step.
		int x = (int) (smoother.x + 0.5f);
		int y = (int) (smoother.y + 0.5f);
		if (y >= AppSettings.toolbarIndex)
			y = AppSettings.toolbarIndex - 1;

		if (y < 0)
			y = 0;

		int l, r, t, b;
		// Box between the last accepted point and this one, used below to decide whether the point
		// is far enough to store.
		if (lastX > x) {
			r = lastX;
			l = x;
		} else {
			l = lastX;
			r = x;
		}
		if (lastY > y) {
			b = lastY;
			t = y;
		} else {
			t = lastY;
			b = y;
		}

		// the curve runs through the midpoints, using the previous point as control point
		float midYf = (prevRawY + y) / 2.0f;
		float midXf = (prevRawX + x) / 2.0f;
		paintPath.quadTo(prevRawX, prevRawY, midXf, midYf);

		// Box of the new curve segment from its control point to its end; it is what grows the
		// stroke bounds.
		int _l, _r, _t, _b;
		if (prevRawX < midXf) {
			_l = prevRawX;
			_r = (int) midXf;
		} else {
			_r = prevRawX;
			_l = (int) midXf;
		}

		if (prevRawY < midYf) {
			_t = prevRawY;
			_b = (int) midYf;
		} else {
			_b = prevRawY;
			_t = (int) midYf;
		}

		if (_l < minX) {
			minX = _l;
		}
		if (_r > maxX) {
			maxX = _r;
		}
		if (_t < minY) {
			minY = _t;
		}
		if (_b > maxY) {
			maxY = _b;
		}

		// A new dirty area also takes in the previous segment end (midX, midY) so the joint
		// between segments is repainted.
		if (dirtyRect.right == 0) {
			int left = _l >= midX ? midX : _l;
			int right = _r <= midX ? midX : _r;
			int top = _t >= midY ? midY : _t;
			int bottom = _b <= midY ? midY : _b;

			dirtyRect.set(left - AppSettings.minMarginPx, top
					- AppSettings.minMarginPx, right + AppSettings.minMarginPx,
					bottom + AppSettings.minMarginPx);
		} else {
			dirtyRect.union(_l - AppSettings.minMarginPx, _t
					- AppSettings.minMarginPx, _r + AppSettings.minMarginPx, _b
					+ AppSettings.minMarginPx);
		}

		midY = (int) midYf;
		midX = (int) midXf;
		prevRawX = x;
		prevRawY = y;
		if (longPressPending
				&& (maxX - minX > AppSettings.defaultTextSize || maxY - minY > AppSettings.defaultTextSize)) {
			handler.removeMessages(2);
			longPressPending = false;
		}

		long eventTime = System.currentTimeMillis();
		// Repaints immediately for the first point, otherwise at most once every 30 ms, collecting
		// the area in dirtyRect in between.
		if (drawing || eventTime - lastInvalidateTime > 30) {
			if (dirtyRect.right > 0) {
				if (AppSettings.isLandscape) {
					// Clips to the page between the side strips and skips the repaint if nothing
					// is left; the superclass call bypasses this class's scaling invalidate, and
					// the scroll is added because View.invalidate takes rectangles in scrolled
					// content coordinates.
					if (dirtyRect.intersect((int) ((app.largeText ? 157 : 58) * AppSettings.scale), 0,
							(int) (AppSettings.pageHeight - (app.largeText ? 157 : 58) * AppSettings.scale),
							AppSettings.toolbarIndex)) {
						super.invalidate(dirtyRect.left + getScrollX(), dirtyRect.top
								+ getScrollY(), dirtyRect.right + getScrollX(),
								dirtyRect.bottom + getScrollY());
					}
				} else if (dirtyRect.intersect((int) (58 * AppSettings.scale), 0,
						(int) (AppSettings.pageHeight - 58 * AppSettings.scale),
						AppSettings.toolbarIndex)) {
					super.invalidate(dirtyRect.left + getScrollX(), dirtyRect.top
							+ getScrollY(), dirtyRect.right + getScrollX(),
							dirtyRect.bottom + getScrollY());
				}

				// Marks the dirty area empty even if the clip removed it, so the next point starts
				// a fresh rectangle.
				dirtyRect.right = 0;
			}
			lastInvalidateTime = eventTime;
		}

		// Points closer than minMarginPx on both axes to the last stored point are drawn but not
		// stored, except the first move after ACTION_DOWN.
		if (drawing || r - l > AppSettings.minMarginPx || b - t > AppSettings.minMarginPx) {
			short shortX = (short) (int) (x / AppSettings.scale + 0.5f);
			short shortY = (short) (int) (y / AppSettings.scale + 0.5f);
			// Skips a point whose unscaled position equals the last stored pair, so rounding does
			// not create duplicates.
			if (strokeBuffer.count <= 1 || shortX != strokeBuffer.points[strokeBuffer.count - 2]
					|| shortY != strokeBuffer.points[strokeBuffer.count - 1]) {
				drawing = false;
				strokeBuffer.addPoint(shortX, shortY);

				if (snapToLine) {
					// Snap survives only while each step goes left and its leftward distance is at
					// least its vertical distance; from x 300 to 280 with a 25 pixel vertical
					// change it is cleared.
					if (x > lastX) {
						snapToLine = false;
					} else {
						int yOffset = (y - lastY);
						if (yOffset < 0)
						{
						 yOffset = -yOffset;
						}

						if ((lastX - x) < yOffset) {
							snapToLine = false;
						}
					}
				}
				lastX = x;
				lastY = y;
			}
		}
		return true;
	}

	/**
	 * Routes a touch after dispatchTouchEvent; the else branch at the end handles mode 6,
	 * side-strip touches and mode 5 with subMode as taps, selection and drag scrolling.
	 */
	private boolean handlePaintTouch(MotionEvent event) {
		boolean result = true;
		if (this.mSD != null && !app.isSelecting) {
			try {
				this.mSD.onTouchEvent(event);
				if (this.prevScale > 0.0f) {
					return true;
				}
			} catch (Throwable e) {
				// ignore
			}
		}

		// Stroke capture runs only when none of mode 6, touchBlocked, or mode 5 with subMode
		// applies; modes 4 and below go to paintView instead.
		if ((this.app.mode != 6) && (!this.touchBlocked)
				&& ((!this.app.subMode) || (this.app.mode != 5))) {
			if (this.app.mode <= 4) {
				return paintView.onTouchEvent(event);
			}

			int rawX, rawY;
			switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN: {
					requestFocus();
					if (app.scaling || app.isSelecting) break;
					app.isPressed = true;

					app.touchActive = true;
					rawX = (int) event.getX();
					rawY = (int) event.getY();
					if (rawY >= AppSettings.toolbarIndex) rawY = AppSettings.toolbarIndex - 1;
					if (rawY < 0) rawY = 0;

					// Removes the message 1 posted by the previous ACTION_UP, so strokes started
					// before the stop time join the same buffer.
					handler.removeMessages(1);
					// Only the first stroke in an empty buffer arms the long-press message 2.
					longPressPending = (strokeBuffer.count == 0);

					if (longPressPending)
						handler.sendMessageDelayed(handler.obtainMessage(2), 600L);

					snapToLine = strokeBuffer.count == 0
							&& AppSettings.current.isLocked;
					// (-1, -1) separates strokes in the point buffer
					strokeBuffer.addPoint((short) -1, (short) -1);
					// Start point is stored unscaled and rounded, matching the units of
					// extendStroke.
					strokeBuffer.addPoint((short) (int) (rawX / AppSettings.scale + 0.5f),
							(short) (int) (rawY / AppSettings.scale + 0.5f));
					drawing = true;
					smoother.reset();

					paintPath.moveTo(rawX, rawY);
					prevRawX = rawX;
					midX = rawX;
					prevRawY = rawY;
					midY = rawY;
					lastX = rawX;
					lastY = rawY;
					// Starts the bounds at the down point, so even a tap gives a non-empty box.
					updateBounds(rawX, rawY);
					break;
				}
				case MotionEvent.ACTION_CANCEL:
				case MotionEvent.ACTION_UP: {
					handler.removeMessages(2);
					// Ignores an up without a matching down, or one that arrives while scaling.
					if (app.scaling || !app.isPressed) break;
					app.isPressed = false;
					if (app.isSelecting) {
						app.setHintVisible(false);
						break;
					}
					rawX = (int) event.getX();
					rawY = (int) event.getY();
					if (rawY >= AppSettings.toolbarIndex) rawY = AppSettings.toolbarIndex - 1;
					if (rawY < 0) rawY = 0;

					// Checks leftward travel between the first and last stored x; a stroke going
					// from 300 to 270 with density 2 moves 30, under 40, so the snap is cleared.
					if (snapToLine) {
						int firstX = -1;
						for (int k = 0; k < strokeBuffer.count; k += 2) {
							if ((strokeBuffer.points[k] & 0xffff) <= MAX_POINT) {
								firstX = strokeBuffer.points[k] & 0xffff;
								break;
							}
						}
						int endX = -1;
						for (int k = strokeBuffer.count - 2; k >= 0; k -= 2) {
							if ((strokeBuffer.points[k] & 0xffff) <= MAX_POINT) {
								endX = strokeBuffer.points[k] & 0xffff;
								break;
							}
						}
						if (firstX - endX < 20 * AppSettings.density) {
							snapToLine = false;
						}
					}

					if (drawing) {
						// a tap without movement: draw a short dot
						drawing = false;
						float margin = AppSettings.minMarginPx;
						paintPath.lineTo(rawX + margin, rawY + margin);
						if (dirtyRect.right == 0) {
							dirtyRect.set(rawX - AppSettings.minMarginPx, rawY - AppSettings.minMarginPx,
									AppSettings.minMarginPx + rawX + (int) margin,
									(int) margin + (AppSettings.minMarginPx + rawY));
						} else {
							dirtyRect.union(rawX - AppSettings.minMarginPx, rawY - AppSettings.minMarginPx,
									AppSettings.minMarginPx + rawX + (int) margin,
									(int) margin + (AppSettings.minMarginPx + rawY));
						}
					} else {
						// The last segment goes straight to the release point from the previous
						// curve end (midX, midY).
						updateBounds(rawX, rawY);
						paintPath.lineTo(rawX, rawY);
						if (dirtyRect.right == 0) {
							int left, right, top, bottom;
							if (midX > rawX) {
								right = midX;
								left = rawX;
							} else {
								left = midX;
								right = rawX;
							}
							if (midY > rawY) {
								bottom = midY;
								top = rawY;
							} else {
								top = midY;
								bottom = rawY;
							}
							dirtyRect.set(left - AppSettings.minMarginPx, top - AppSettings.minMarginPx,
									right + AppSettings.minMarginPx, bottom + AppSettings.minMarginPx);
						} else {
							dirtyRect.union(rawX - AppSettings.minMarginPx, rawY - AppSettings.minMarginPx,
									AppSettings.minMarginPx + rawX, AppSettings.minMarginPx + rawY);
						}
					}

					// Same strip clipping and scroll offset as in extendStroke, but not throttled,
					// so the end of the stroke is always repainted.
					if (dirtyRect.right > 0) {
						if (AppSettings.isLandscape) {
							if (dirtyRect.intersect((int) ((app.largeText ? 157 : 58) * AppSettings.scale), 0,
									(int) (AppSettings.pageHeight - (app.largeText ? 157 : 58) * AppSettings.scale),
									AppSettings.toolbarIndex)) {
								super.invalidate(dirtyRect.left + getScrollX(), dirtyRect.top + getScrollY(),
										dirtyRect.right + getScrollX(), dirtyRect.bottom + getScrollY());
							}
						} else if (dirtyRect.intersect((int) (58 * AppSettings.scale), 0,
								(int) (AppSettings.pageHeight - 58 * AppSettings.scale), AppSettings.toolbarIndex)) {
							super.invalidate(dirtyRect.left + getScrollX(), dirtyRect.top + getScrollY(),
									dirtyRect.right + getScrollX(), dirtyRect.bottom + getScrollY());
						}
						dirtyRect.right = 0;
					}
					// Message 1 carries the release point and fires after the stop time (stopTime) unless the
					// next ACTION_DOWN removes it first.
					handler.sendMessageDelayed(handler.obtainMessage(1, rawX, rawY),
							AppSettings.current.stopTime);
					break;
				}
				default:
					// Move events: historical samples are fed first, in order, so fast strokes
					// keep their intermediate points.
					if (app.scaling || !app.isPressed) break;
					if (!app.isSelecting) {
						int historySize = event.getHistorySize();
						int j = 0;
						while (j < historySize) {
							extendStroke((int) event.getHistoricalX(j),
									(int) event.getHistoricalY(j));
							j++;
						}
						return extendStroke((int) event.getX(),
								(int) event.getY());
					}
					// While selecting, moves extend the selection to the text offset under the
					// finger.
					Selection.extendSelection(getText(),
							getOffset((int) event.getX(), (int) event.getY(), false));
			}
		} else {
			switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN: {
					requestFocus();
					if (app.scaling || app.isSelecting) break;
					app.isPressed = true;
					this.downX = lastX = (int) event.getX();
					this.downY = lastY = (int) event.getY();

					// Long-press message 2 is posted only in mode 5, or mode 6 outside full
					// screen.
					if (app.mode == 5 || (app.mode == 6 &&
							!app.fullScreen)) {
						handler.sendMessageDelayed(handler.obtainMessage(2), 600L);
					}
					break;
				}
				case MotionEvent.ACTION_CANCEL:
				case MotionEvent.ACTION_UP:
					result = handleTouchUp(event);
					break;
				default:
					if (app.scaling || !app.isPressed) break;
					lastX = (int) event.getX();
					lastY = (int) event.getY();

					// Drag scrolling: because the anchor fields are swapped, dy is previous y
					// minus current y, and both deltas are in screen pixels.
					if (lastDragX != -1) {
						float scale = (AppSettings.isLandscape ? 1.0f
								: AppSettings
										.getUsableWidth(!app.largeText))
								* app.scaleFactor;
						int dy = lastDragX - lastY;
						int dx = lastDragY - lastX;
						// Moves under 3 * density are treated as zero; the anchor is only updated
						// when something moves, so small moves add up until they pass the
						// threshold.
						if (Math.abs(dy) < 3 * AppSettings.density) {
							dy = 0;
						}
						if (Math.abs(dx) < 3 * AppSettings.density) {
							dx = 0;
						}
						if (dy != 0 || dx != 0) {
							int by;
							int oldScrollY = (int) (getScrollY() * scale);
							int oldScrollX = (int) (getScrollX() * scale);
							// Past the top: scrolls to 0, or keeps the current scroll when the
							// zoomed scroll is already at or below 0.
							if (oldScrollY + dy < 0)
								by = oldScrollY <= 0 ? getScrollY() : 0;
							else {
								int ch = (int) (getContentHeight() * scale);
								if (ch <= AppSettings.toolbarIndex) {
									by = 0;
								} else if (oldScrollY + dy > ch
										- AppSettings.toolbarIndex) {
									by = (int) ((ch - AppSettings.toolbarIndex) / scale);
								} else {
									by = (int) (dy / scale)
											+ getScrollY();
								}
							}
							// bx stays 0 when the zoomed width is not larger than the page, so
							// without zoom the page snaps back horizontally.
							int bx = 0;
							if (oldScrollX + dx < 0) {
								if (oldScrollX <= 0)
									bx = getScrollX();
							} else {
								int newScrollX;
								if (app.largeText) {
									newScrollX = (int) (AppSettings.pageHeight
											- 2 * (AppSettings.isLandscape ? 157 : 58) * AppSettings.scale);
								} else {
									newScrollX = (int) (AppSettings.pageHeight - 116 * AppSettings.scale);
								}
								int maxX2 = (int) (newScrollX * app.scaleFactor);
								if (maxX2 > newScrollX) {
									if (oldScrollX + dx > maxX2
											- newScrollX) {
										bx = (int) ((maxX2 - newScrollX)
												/ scale);
									} else {
										bx = (int) (dx / scale)
												+ getScrollX();
									}
								}
							}
							lastDragY = lastX;
							lastDragX = lastY;
							scrollTo(bx, by);
						}
					} else if (app.isSelecting) {
						Selection.extendSelection(getText(),
								getOffset(lastX, lastY, false));
					} else if (downY != -1) {
						if (Math.abs(lastX - downX) > 20
								|| Math.abs(lastY - downY) > 20) {
							handler.removeMessages(2);
							lastDragX = lastY;
							lastDragY = lastX;
							downY = -1;
						}
					}
			}
		}
		return result;
	}

	/**
	 * Reads the static field by reflection; if that fails, the value stays null and the result is
	 * false.
	 */
	private static boolean isHookedLayout(Field field) {
		Object layout = null;
		field.setAccessible(true);
		try {
			layout = field.get(null);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return layout instanceof MyStaticLayout;
	}

	/**
	 * Grows the stroke bounds to include one screen point; the 10000/-1 start values make the
	 * first point set both ends.
	 */
	private void updateBounds(int x, int y) {
		if (x < minX) {
			minX = x;
		}
		if (x > maxX) {
			maxX = x;
		}
		if (y < minY) {
			minY = y;
		}
		if (y > maxY) {
			maxY = y;
		}
	}

	private void drawText(Canvas c) {
		// While syncing, the layout is drawn 20 * scale lower without EditText's own drawing;
		// otherwise super.onDraw runs and any exception is dropped.
		if (AppSettings.isSyncing) {
			c.translate(0, 20 * AppSettings.scale);
			getLayout().draw(c);
		} else {
			try {
				super.onDraw(c);
			} catch (Exception e) {
				// ignore
			}
		}
	}

	// Replaces DynamicLayout's shared static layout with a MyStaticLayout instance.
	private static boolean hookStaticLayout() {
		// Returns true only when it installed a new MyStaticLayout; false when one is already
		// installed or reflection fails, and mySetText retries the call only on true.
		boolean result;
		try {
			Field sSL = Class.forName("android.text.DynamicLayout").getDeclaredField("sStaticLayout");
			if (isHookedLayout(sSL)) {
				result = false;
			} else {
				Class.forName("android.text.StaticLayout");
				sSL.set(null, new MyStaticLayout("test",
						new TextPaint(), 100,
						Layout.Alignment.ALIGN_NORMAL, 1.0F, 1.0F, false));
				Log.d("SuperNote", "hooked");
				result = true;
			}
		} catch (Exception e) {
			e.printStackTrace();
			result = false;
		}
		return result;
	}

	/**
	 * Ends a tap/drag gesture: a drag rebuilds the cached bitmap and clears the anchor, a
	 * selection hides the hint, and a tap first tries a ClickableSpan and then places the cursor.
	 */
	private boolean handleTouchUp(MotionEvent event) {
		handler.removeMessages(2);
		if (!this.app.scaling && this.app.isPressed) {
			this.app.isPressed = false;
			try {
				if (lastDragX != -1) {
					// Rebuilds the cached text image for the new scroll position, because onDraw
					// only rebuilds it when no drag is marked.
					myBuildDrawingCache();
					lastDragX = -1;
				} else if (this.app.isSelecting) {
					this.app.setHintVisible(false);
				} else {
					this.lastX = (int) event.getX();
					this.lastY = (int) event.getY();
					// downY still set means the finger never passed the 20 pixel drag threshold,
					// so this counts as a tap.
					if (downY != -1) {
						downY = -1;
						if (click(lastX, lastY))
							return true;

						if ((this.app.mode == 5) ||
								((this.app.mode == 6) && (!this.app.fullScreen))) {
							Selection.setSelection(getText(), getOffset(
									lastX, lastY, false));
							if ((this.app.mode == 5)
									&& this.app.subMode) {
								this.app.inputMethodManager
										.toggleSoftInput(2, 2);
								return true;
							}
						}
					}
					if (((this.app.subMode) && (this.app.mode == 5))
							|| ((this.app.mode == 6) && (!this.app.fullScreen))) {
						Selection.setSelection(getText(), getOffset(lastX, lastY, false));
					}
				}
			} finally {
				// Runs even on the early returns above, so a side-strip touch blocks only the one
				// gesture.
				touchBlocked = false;
			}
		}
		return true;
	}

	/**
	 * Empties the stroke bounds and the last point, and arms longPressPending for the next stroke.
	 */
	static void resetStrokeBounds(ContentView view) {
		view.minX = 10000;
		view.minY = 10000;
		view.maxY = -1;
		view.maxX = -1;
		view.lastY = -1;
		view.lastX = -1;
		view.longPressPending = true;
	}

	static void clearSnapToLine(ContentView view) {
		view.snapToLine = false;
	}

	// Keeps the current scroll position inside the scrollable range.
	static void clampScroll(ContentView view) {
		// Applies dragScroll's limits with no movement; zoom below 1.1 counts as 1.
		float zoom = view.app.scaleFactor;
		float scale = (zoom < 1.1f ? 1.0f : zoom)
				* (!AppSettings.isLandscape ? AppSettings.getUsableWidth(!view.app.largeText) : 1.0f);
		int scrollY = view.getScrollY();
		int maxScrollY = (int) (view.getContentHeight() - AppSettings.toolbarIndex / scale);
		if (scrollY > maxScrollY)
			scrollY = maxScrollY;
		if (scrollY < 0)
			scrollY = 0;
		int scrollX = view.getScrollX();
		int width;
		if (view.app.largeText) {
			width = (int) (AppSettings.pageHeight
					- 2 * (AppSettings.isLandscape ? 157 : 58) * AppSettings.scale);
		} else {
			width = (int) (AppSettings.pageHeight - 116 * AppSettings.scale);
		}
		int maxScrollX = (int) ((width * view.app.scaleFactor - width) / scale);
		if (scrollX > maxScrollX)
			scrollX = maxScrollX;
		view.scrollTo(scrollX >= 0 ? scrollX : 0, scrollY);
	}

	/**
	 * Recomputes app.scrollThumbY for the current scroll and zoom without drawing anything.
	 */
	final void updateScrollBounds() {
		// Passes null because with drawThumb false drawScrollBars never touches the canvas.
		drawScrollBars(null, false);
	}

	static void clearMoved(ContentView view) {
		view.moved = false;
	}

	static void resetState(ContentView view) {
		// Cancels the pending messages, drops the path and replaces the point buffer with a new
		// one, and puts every touch field back to its empty value, so the next ACTION_DOWN starts
		// a new first stroke.
		view.paintView.reset();
		view.handler.removeMessages(1);
		view.handler.removeMessages(2);
		view.paintPath.rewind();
		view.strokeBuffer = new PointBuffer();
		view.lastDragX = -1;
		view.lastDragY = -1;
		view.longPressPending = false;
		view.dirtyRect.right = 0;
		view.drawing = false;
		view.snapToLine = false;
		view.minX = 10000;
		view.maxX = -1;
		view.minY = 10000;
		view.maxY = -1;
		view.downY = -1;
		view.downX = -1;
		view.midY = -1;
		view.midX = -1;
		view.prevRawY = -1;
		view.prevRawX = -1;
		view.app.isPressed = false;
		view.app.touchActive = false;
		view.app.isDragging = false;
	}

	/**
	 * Returns the scrollable height in unzoomed pixels: the larger of the text layout height plus
	 * 35 * scale and the page list's bottom plus 200 * density. With scale 1, layout 1000, bottom
	 * 1200 and density 2 it returns 1600.
	 */
	final int getContentHeight() {
		int bitmapHeight = 0;
		int contentHeight = (int) (35 * AppSettings.scale + getLayout().getHeight());

		PageEditHelper pageEdit = paintView;
		if (pageEdit.pageList != null) {
			// The page-list height is cached in cachedHeight until paintView is marked dirty; 0
			// counts as not cached.
			if (!pageEdit.dirty && pageEdit.cachedHeight != 0) {
				bitmapHeight = pageEdit.cachedHeight;
			} else {
				RectF bounds = pageEdit.pageList.getBounds();
				if (bounds != null) {
					bitmapHeight = (int) ((int) (bounds.bottom * AppSettings.scale) + 200 * AppSettings.density);
					pageEdit.cachedHeight = bitmapHeight;
				}
			}
		}

		return contentHeight <= bitmapHeight ? bitmapHeight
				: contentHeight;
	}

	@Override
	public boolean bringPointIntoView(int offset) {
		boolean mayScroll = false;
		Layout layout = getLayout();
		if (layout == null) {
			return false;
		} else {
			int line = layout.getLineForOffset(offset);
			int x = (int) layout.getPrimaryHorizontal(offset);
			int top = layout.getLineTop(line);
			int bottom = layout.getLineTop(line + 1);
			int left = (int) FloatMath.floor(layout.getLineLeft(line));
			int right = (int) FloatMath.ceil(layout.getLineRight(line));
			int ht = layout.getHeight();

			int width;
			if (app.largeText) {
				width = (int) (AppSettings.pageHeight
						- 2 * (AppSettings.isLandscape ? 157 : 58) * AppSettings.scale);
			} else {
				width = (int) (AppSettings.pageHeight - 116 * AppSettings.scale);
			}

			float zoom = (AppSettings.isLandscape ? 1.0f : AppSettings
					.getUsableWidth(!app.largeText))
					* app.scaleFactor;

			int _width = (int) (width / zoom);
			int _height = (int) (AppSettings.toolbarIndex / zoom);

			// The slack is half a line height, capped at a quarter of the window; with zoom 2 and
			// a view 800 high the window is 400, so a 40 pixel line gets 20.
			int hslack = (bottom - top) / 2;
			int vslack;
			if (hslack > _height / 4) {
				vslack = _height / 4;
			} else {
				vslack = hslack;
			}

			if (hslack > _width / 4) {
				hslack = _width / 4;
			}

			int hs = getScrollX();
			int vs = getScrollY();

			if (top - vs < vslack) {
				vs = top - vslack;
			}
			if (bottom - vs > _height - vslack) {
				vs = bottom - (_height - vslack);
			}
			// Keeps a full window of content below the scroll when possible, then never scrolls
			// above 0.
			if (ht - vs < _height) {
				vs = ht - _height;
			}
			if (0 - vs > 0) {
				vs = 0;
			}

			if (x - hs < hslack) {
				hs = x - hslack;
			}
			if (x - hs > _width - hslack) {
				hs = x - (_width - hslack);
			}
			if (right - hs < _width) {
				hs = right - _width;
			}
			if (left - hs > 0) {
				hs = left;
			}

			if (hs != this.getScrollX() || vs != this.getScrollY()) {
				scrollTo(hs, vs);
				mayScroll = true;
			}

			// Also asks the parents to show a 4 pixel wide box around the cursor, in padded view
			// coordinates.
			if (this.isFocused()) {
				Rect tmp = new Rect(x - 2, top, x + 2, bottom);
				int left2 = this.getCompoundPaddingLeft() - this.getScrollX();
				tmp.left += left2;
				tmp.right += left2;
				int top2 = this.getExtendedPaddingTop() - this.getScrollY();
				tmp.top += top2;
				tmp.bottom += top2;
				if (line == 0) {
					tmp.top -= this.getExtendedPaddingTop();
				}
				if (line == this.getLayout().getLineCount() - 1) {
					tmp.bottom += this.getExtendedPaddingBottom();
				}
				tmp.offset(0, this.getScrollY());

				if (this.requestRectangleOnScreen(tmp)) {
					mayScroll = true;
				}
			}

			return mayScroll;
		}
	}

	/**
	 * Maps a screen point to layout coordinates (minus the side strip, divided by zoom, minus top
	 * padding, plus scroll); in portrait with scale 1 and usable width times zoom 0.5, x 258
	 * becomes 400 + scrollX.
	 */
	public boolean click(int x, int y) {
		if (!AppSettings.isLandscape) {
			int dx = (int) ((int) (x - 58 * AppSettings.scale) / (AppSettings
					.getUsableWidth(!app.largeText) * app.scaleFactor));
			int dy = (int) (y / (AppSettings
					.getUsableWidth(!app.largeText) * app.scaleFactor))
					- getPaddingTop();
			x = dx + getScrollX();
			y = dy + getScrollY();
		} else {
			int dx = (int) ((int) (x - (app.largeText ? 157 : 58)
					* AppSettings.scale) / app.scaleFactor);
			int dy = (int) (y / app.scaleFactor) - getPaddingTop();
			x = getScrollX() + dx;
			y = getScrollY() + dy;
		}

		Layout layout = getLayout();
		int line = layout.getLineForVertical(y);

		// A tap more than textSize below the top of the last line, or more than fontHeight +
		// spacingPx to the right of the nearest character, hits no span.
		if (line == layout.getLineCount() - 1) {
			int lt = layout.getLineTop(line);

			if (lt + AppSettings.textSize < y)
				return false;
		}

		int off = layout.getOffsetForHorizontal(line, x);
		if (x > layout.getPrimaryHorizontal(off) + AppSettings.fontHeight + AppSettings.spacingPx)
			return false;

		ClickableSpan[] spans = getText().getSpans(off, off, ClickableSpan.class);
		if (spans.length > 0) {
			// Only the first ClickableSpan at the offset is run.
			spans[0].onClick(this);
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Frees the cached text bitmap and the renderer's bitmaps; the renderer reference is nulled,
	 * so later drawing code that uses paintView.pageRenderer gets null.
	 */
	public void destroy() {
		if (bitmap != null) {
			bitmap.recycle();
			bitmap = null;
		}
		if (paintView.pageRenderer != null) {
			paintView.pageRenderer.recycleBitmaps();
			paintView.pageRenderer = null;
		}
		paintView.clearEditors(false);
	}

	@Override
	public boolean dispatchDragEvent(DragEvent e) {
		return false;
	}

	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		int keyCode = event.getKeyCode();
		if (app.mode == 5 || app.mode == 6 && !app.fullScreen) {
			// Tab inserts character 9 on key down, and the key up is consumed too so EditText
			// never sees it.
			if (keyCode == KeyEvent.KEYCODE_TAB) {
				if (event.getAction() == KeyEvent.ACTION_DOWN) {
					app.insertChar(9);
				}
				return true;
			}
			// Each mapped Ctrl key calls its activity action on key down; any other Ctrl key down
			// is consumed with no action.
			if (event.getAction() == KeyEvent.ACTION_DOWN && event.isCtrlPressed()) {
				if (keyCode == KeyEvent.KEYCODE_A) {
					selectAll();
				} else if (keyCode == KeyEvent.KEYCODE_C) {
					app.deleteSelection();
				} else if (keyCode == KeyEvent.KEYCODE_X) {
					app.cutSelection();
				} else if (keyCode == KeyEvent.KEYCODE_V) {
					app.pasteFromClipboard();
				} else if (keyCode == KeyEvent.KEYCODE_N) {
					app.handleMenuAction(2, 0L);
				} else if (keyCode == KeyEvent.KEYCODE_Z) {
					app.undo();
				} else if (keyCode == KeyEvent.KEYCODE_Y) {
					app.redo();
				}
				return true;
			}
		}
		return super.dispatchKeyEvent(event);
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent event) {
		boolean result = true;
		int action = event.getAction();
		// The idle timeout is rescheduled before any other handling, so it runs even for events
		// consumed below.
		if (action == MotionEvent.ACTION_UP
				|| action == MotionEvent.ACTION_CANCEL) {
			// The idle timeout is restarted on every up or cancel, including during a scrollbar drag.
			app.powerHelper.scheduleIdleTimeout();
		}

		if (app.isScrollbarDragging) {
			if (action != MotionEvent.ACTION_UP
					&& action != MotionEvent.ACTION_CANCEL) {
				// Maps the finger's y on the track to a scroll: y = (eventY - 141 * scale) *
				// (content - view) / (view - 211 * scale). With scale 1, view 800 and zoomed
				// content 1600, eventY 400 gives 259 * 800 / 589 = 351.
				float d = AppSettings.isLandscape ? 1.0f
						: AppSettings
								.getUsableWidth(!app.largeText);
				float d2 = app.scaleFactor * d;
				int contentHeight = (int) (getContentHeight() * d2);
				int y = (int) ((event.getY() - 71 * AppSettings.scale - 70
						* AppSettings.scale)
						* (contentHeight - AppSettings.toolbarIndex)
						/ (AppSettings.toolbarIndex - 71 * AppSettings.scale - 140
								* AppSettings.scale));

				if (y > contentHeight - AppSettings.toolbarIndex) {
					y = contentHeight - AppSettings.toolbarIndex;
				}
				if (y < 0) {
					y = 0;
				}
				// Divides by the zoom because scrollTo takes unzoomed units.
				scrollTo(getScrollX(), (int) (y / d2));
			} else {
				// Up or cancel ends the thumb drag; the redraw shows the normal thumb again.
				app.isScrollbarDragging = false;
				invalidate();
			}
		} else {
			if (action == MotionEvent.ACTION_DOWN) {
				float delta = 35 * AppSettings.scale;
				float eventX = event.getX();
				float eventY = event.getY();
				// touch on the scroll thumb starts dragging it
				if (app.scrollThumbY >= (int) delta
						&& eventX >= AppSettings.pageHeight - 58
								* AppSettings.scale
						&& eventY >= app.scrollThumbY + 71
								* AppSettings.scale - (int) (delta)
						&& (int) (eventY) <= (int) (delta)
								+ (app.scrollThumbY + 71 * AppSettings.scale)) {
					app.isScrollbarDragging = true;
					// The down event is consumed here, and later events go to the drag branch
					// above.
					return result;
				}

				int width = 58;
				if (AppSettings.isLandscape && app.largeText)
				{
				 width = 157;
				}

				// Touches in the left or right strip are marked blocked, except in mode 6.
				if ((eventX < width * AppSettings.scale ||
						eventX > AppSettings.pageHeight
						- width * AppSettings.scale) && (app.mode != 6)) {
					touchBlocked = true;
				}
			}

			result = this.handlePaintTouch(event);
		}

		return result;
	}

	/**
	 * Uses the same screen-to-layout mapping as click; with insertTabs the text is changed so an
	 * offset exists under the point.
	 */
	public int getOffset(int x, int y, boolean insertTabs) {
		if (!AppSettings.isLandscape) {
			int dx = (int) ((int) (x - 58 * AppSettings.scale) /
					(AppSettings.getUsableWidth(!app.largeText) * app.scaleFactor));
			int dy = (int) (y / (AppSettings.getUsableWidth(!app.largeText)
					* app.scaleFactor))
					- getPaddingTop();
			x = getScrollX() + dx;
			y = getScrollY() + dy;
		} else {
			int dx = (int) ((int) (x - (app.largeText ? 157 : 58)
					* AppSettings.scale) / app.scaleFactor);
			int dy = (int) (y / app.scaleFactor) - getPaddingTop();
			x = getScrollX() + dx;
			y = getScrollY() + dy;
		}

		int off;

		Layout layout = getLayout();
		int line = layout.getLineForVertical(y);

		if (insertTabs) {
			float px = StaticLayout.getDesiredWidth("\t", getPaint());

			if (line == layout.getLineCount() - 1) {
				int lt = layout.getLineTop(line);

				// below the last line: pad the text with new lines and tabs
				if (AppSettings.textSize + lt < y) {
					// Below the last line, appends one newline per textSize of distance and tabs
					// up to x; with textSize 40, a last line top at 400 and y 500 it appends (500
					// - 400 - 1) / 40 = 2 newlines.
					int lines = (y - lt - 1) / AppSettings.textSize;

					Editable text = getText();
					for (int k = 0; k < lines; k++) {
						text.append('\n');
					}

					int tabs = (int) (x / px);
					for (int k = 0; k < tabs; k++) {
						text.append('\t');
					}

					return text.length();
				}
			}

			off = layout.getOffsetForHorizontal(line, x);
			float cx = layout.getPrimaryHorizontal(off);

			// Past the end of a line by more than one tab width, inserts whole tabs; with a 32
			// pixel tab and a gap of 100 it inserts 3 and returns off + 3.
			if (x - cx > px) {
				Editable text = getText();
				int i = (int) ((x - cx) / px);

				StringBuilder b = new StringBuilder();
				for (int k = 0; k < i; k++) {
					b.append('\t');
				}

				text.insert(off, b);
				return off + i;
			}
		} else {
			off = layout.getOffsetForHorizontal(line, x);
		}

		return off;
	}

	@Override
	public void invalidate() {
		// app is null until the constructor assigns it, so earlier calls are not blocked; while
		// the activity pauses redraws, nothing is invalidated.
		if (app == null || !app.isRedrawPaused) {
			try {
				super.invalidate();
			} catch (Exception e) {
				// ignore
			}
		}
	}

	@Override
	public void invalidate(int l, int t, int r, int b) {
		// During a touch, scrollbar drag or drag scroll, rectangles exactly 5 * scale wide are
		// dropped; that is the clip width onDraw treats as the blinking cursor.
		if (!app.isRedrawPaused
				&& (!app.touchActive && !app.isScrollbarDragging && lastDragX == -1
				|| r - l != (int) (5 * AppSettings.scale + 0.5f))) {
			if (AppSettings.isLandscape) {
				// Maps a content rectangle to zoomed screen space: x' = (x - scrollX - strip) *
				// zoom + scrollX + strip; with scale 1, zoom 2, scroll 0 and strip 58, l 158
				// becomes 258.
				float xn = (l - getScrollX() - (app.largeText ? 157 : 58)
						* AppSettings.scale)
						* app.scaleFactor;
				float left = getScrollX() + xn;
				super.invalidate(
						Math.round((app.largeText ? 157 : 58) * AppSettings.scale + left),
						Math.round((t - getScrollY()) * app.scaleFactor + getScrollY()),
						Math.round((r - getScrollX() - (app.largeText ? 157 : 58) * AppSettings.scale)
								* app.scaleFactor + getScrollX() + (app.largeText ? 157 : 58) * AppSettings.scale),
						Math.round((b - getScrollY()) * app.scaleFactor + getScrollY()));
			}
			else if (app.largeText) {
				super.invalidate(
						Math.round((l - getScrollX() - 58 * AppSettings.scale)
								* AppSettings.getUsableWidth(false) * app.scaleFactor + getScrollX() + 58 * AppSettings.scale),
						Math.round((t - getScrollY()) * AppSettings.getUsableWidth(false) * app.scaleFactor + getScrollY()),
						Math.round((r - getScrollX() - 58 * AppSettings.scale) * AppSettings.getUsableWidth(false) * app.scaleFactor
								+ getScrollX() + 58 * AppSettings.scale),
						Math.round((b - getScrollY()) * AppSettings.getUsableWidth(false) * app.scaleFactor + getScrollY()));
			} else {
				super.invalidate(Math.round((l - getScrollX() - 58 * AppSettings.scale)
								* AppSettings.getUsableWidth(true) * app.scaleFactor + getScrollX() + 58 * AppSettings.scale),
						Math.round((t - getScrollY())
								* AppSettings.getUsableWidth(true) * app.scaleFactor + getScrollY()),
						Math.round((r - getScrollX() - 58 * AppSettings.scale)
								* AppSettings.getUsableWidth(true) * app.scaleFactor + getScrollX() + 58 * AppSettings.scale),
						Math.round((b - getScrollY())
								* AppSettings.getUsableWidth(true) * app.scaleFactor + getScrollY()));
			}
		}
	}

	/**
	 * Like invalidate, but takes page coordinates without the side strip, so the strip is added
	 * only after zooming; portrait adds 1 to the right edge to cover truncation.
	 */
	public void invalidate4Paint(int l, int t, int r, int b) {
		if (!app.isRedrawPaused
				&& (!app.touchActive && !app.isScrollbarDragging && lastDragX == -1
				|| r - l != (int) (5 * AppSettings.scale + 0.5f))) {

			if (AppSettings.isLandscape) {
				float xn = (l - getScrollX()) * app.scaleFactor;
				float left = getScrollX() + xn;
				float right = (r - getScrollX()) * app.scaleFactor + getScrollX();
				super.invalidate((int) ((app.largeText ? 157 : 58) * AppSettings.scale + left),
						(int) ((t - getScrollY()) * app.scaleFactor + getScrollY()),
						(int) ((app.largeText ? 157 : 58) * AppSettings.scale + right),
						(int) ((b - getScrollY()) * app.scaleFactor + getScrollY()));
			} else if (app.largeText) {
				super.invalidate((int) ((l - getScrollX()) * AppSettings.getUsableWidth(false) * app.scaleFactor
						+ getScrollX() + 58 * AppSettings.scale),
						Math.round((t - getScrollY()) * AppSettings.getUsableWidth(false) * app.scaleFactor + getScrollY()),
						(int) ((r - getScrollX()) * AppSettings.getUsableWidth(false) * app.scaleFactor
								+ getScrollX() + 58 * AppSettings.scale) + 1,
						Math.round((b - getScrollY()) * AppSettings.getUsableWidth(false) * app.scaleFactor + getScrollY()));
			} else {
				super.invalidate((int) ((l - getScrollX()) * AppSettings.getUsableWidth(true) * app.scaleFactor
								+ getScrollX() + 58 * AppSettings.scale),
						Math.round((t - getScrollY()) * AppSettings.getUsableWidth(true) * app.scaleFactor + getScrollY()),
						(int) ((r - getScrollX()) * AppSettings.getUsableWidth(true) * app.scaleFactor
								+ getScrollX() + 58 * AppSettings.scale) + 1,
						Math.round((b - getScrollY()) * AppSettings.getUsableWidth(true) * app.scaleFactor + getScrollY()));
			}
		}
	}

	@Override
	public boolean moveCursorToVisibleOffset() {
		int start = getSelectionStart();
		if (start != getSelectionEnd()) {
			return false;
		}
		Layout layout = getLayout();
		int line = layout.getLineForOffset(start);
		int top = layout.getLineTop(line);
		int bottom = layout.getLineTop(line + 1);
		float d = AppSettings.isLandscape ? 1.0f : AppSettings.getUsableWidth(!app.largeText);
		float zoom = app.scaleFactor * d;
		int _height = (int) (AppSettings.toolbarIndex / zoom);
		int vslack = (bottom - top) / 2;
		if (vslack > _height / 4) {
			vslack = _height / 4;
		}
		int vs = getScrollY();
		if (top < vs + vslack) {
			line = layout.getLineForVertical(vslack + vs + (bottom - top));
		} else if (bottom > _height + vs - vslack) {
			line = layout.getLineForVertical(_height + vs - vslack - (bottom - top));
		}

		int width;
		if (app.largeText) {
			width = (int) (AppSettings.pageHeight
					- 2 * (AppSettings.isLandscape ? 157 : 58) * AppSettings.scale);
		} else {
			width = (int) (AppSettings.pageHeight - 116 * AppSettings.scale);
		}
		int _width = (int) (width / zoom);
		int hs = getScrollX();
		// The visible range of the line is between the offsets at the left and right window edges,
		// taken in either order.
		int leftOffset = layout.getOffsetForHorizontal(line, hs);
		int rightOffset = layout.getOffsetForHorizontal(line, _width + hs);
		int lowOffset = leftOffset < rightOffset ? leftOffset : rightOffset;
		int highOffset = leftOffset > rightOffset ? leftOffset : rightOffset;

		int newStart = start;
		if (newStart < lowOffset) {
			newStart = lowOffset;
		} else if (newStart > highOffset) {
			newStart = highOffset;
		}

		if (newStart != start) {
			Selection.setSelection(getText(), newStart);
			return true;
		}
		return false;
	}

	/**
	 * Renders the visible window of text into the reusable bitmap; returns null before the first
	 * measure, while toolbarIndex is 0.
	 */
	public Bitmap myBuildDrawingCache() {

		float pageWidth;
		if (AppSettings.toolbarIndex == 0)
			return null;

		if (AppSettings.isLandscape)
			pageWidth = AppSettings.pageHeight - 2
					* (app.largeText ? 157 : 58) * AppSettings.scale;
		else
			pageWidth = AppSettings.pageHeight - 116 * AppSettings.scale;

		int newWidth4Draw = (int) (pageWidth);
		// Keeps the bitmap when its width matches and it is tall enough, clearing it; otherwise
		// allocates a new one the size of the page area.
		if (bitmap != null) {
			if (bitmap.getWidth() != newWidth4Draw ||
					bitmap.getHeight() < AppSettings.toolbarIndex) {
				bitmap.recycle();
				bitmap = Bitmap.createBitmap(newWidth4Draw,
						AppSettings.toolbarIndex, Bitmap.Config.ARGB_8888);
			} else {
				bitmap.eraseColor(0);
			}
		} else {
			bitmap = Bitmap.createBitmap(newWidth4Draw,
					AppSettings.toolbarIndex, Bitmap.Config.ARGB_8888);
		}
		Canvas tmp = new Canvas(bitmap);
		// Translates by minus scroll times zoom so only the visible part is drawn, matching the
		// offset onDraw uses to place the bitmap.
		if (AppSettings.isLandscape) {
			tmp.translate(-getScrollX() * app.scaleFactor,
					-getScrollY() * app.scaleFactor);
		} else {
			tmp.translate(
					AppSettings.getUsableWidth(!app.largeText)
							* -getScrollX() * app.scaleFactor,
					AppSettings.getUsableWidth(!app.largeText)
							* -getScrollY() * app.scaleFactor);
		}

		// In modes above 4 the page itself is drawn into the bitmap over the paper color; modes 4
		// and below draw the page separately in onDraw.
		if (app.mode > 4) {
			bitmap.eraseColor(paintView.paperColor);
			tmp.save();
			paintView.drawPage(tmp);
			tmp.restore();
		}

		if (!AppSettings.isLandscape) {
			tmp.scale(AppSettings.getUsableWidth(!app.largeText)
					* app.scaleFactor,
					AppSettings.getUsableWidth(!app.largeText)
							* app.scaleFactor);
		} else if (app.scaleFactor > 1.0f) {
			tmp.scale(app.scaleFactor, app.scaleFactor);
		}

		// nudge the matrix on platforms before API 17 when it is scaled
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1
				&& (app.scaleFactor > 1.0f || !AppSettings.isLandscape)) {
			final Matrix matrix = tmp.getMatrix();
			final float[] values = new float[9];
			matrix.getValues(values);
			values[6] = values[6] + ZERO_FLOAT;
			matrix.setValues(values);
			tmp.setMatrix(matrix);
		}

		// Moves the layout's x origin left by the strip, since the bitmap starts at the page edge.
		tmp.translate(-(app.largeText ? 157 : 58) * AppSettings.scale, 0);

		drawText(tmp);
		return bitmap;
	}

	/**
	 * If setText throws, it retries once, but only when hookStaticLayout has just installed
	 * MyStaticLayout; otherwise the exception is dropped and the text is left unchanged.
	 */
	public final void mySetText(CharSequence text) {
		try {
			super.setText(text);
		} catch (Exception e) {
			if (hookStaticLayout()) {
				super.setText(text);
			}
		}
	}

	public final void mySetTextKeepState(CharSequence text) {
		try {
			super.setTextKeepState(text);
		} catch (Exception e) {
			if (hookStaticLayout()) {
				super.setTextKeepState(text);
			}
		}
	}

	@Override
	protected void onCreateContextMenu(ContextMenu menu) {
	}

	@Override
	public void onDraw(Canvas canvas) {
		// Nothing is drawn until lineSpacingRatio is non-zero; when paused, only the paper fill
		// (if not signed in) is drawn.
		if (AppSettings.lineSpacingRatio == 0.0F) return;
		if (!AppSettings.isSignedIn) canvas.drawColor(paintView.paperColor);

		if (app.isRedrawPaused) return;

		if (!AppSettings.isSyncing) {
			if (!AppSettings.isLandscape) {
				// Changes View's scroll translation from minus scroll to minus scroll times zoom,
				// which every path below relies on.
				canvas.translate(
						getScrollX()
								* (1.0f - AppSettings.getUsableWidth(!app.largeText) * app.scaleFactor),
						(1.0f - AppSettings.getUsableWidth(!app.largeText) * app.scaleFactor)
								* getScrollY());
			} else if (app.scaleFactor > 1.0f) {
				canvas.translate(getScrollX() * (1.0f - app.scaleFactor), getScrollY()
						* (1.0f - app.scaleFactor));
			}
		}

		// a narrow clip is the blinking cursor: draw the page and text directly
		if (!app.touchActive && !AppSettings.isSyncing
				&& canvas.getClipBounds(clipBounds)
				&& clipBounds.width() <= (int) (5.0f * AppSettings.scale + 0.5f)) {
			canvas.save();
			if (AppSettings.isLandscape) {
				canvas.translate((app.largeText ? 157 : 58) * AppSettings.scale, 0);
			} else {
				canvas.translate(58 * AppSettings.scale, 0);
			}
			paintView.drawPage(canvas);
			canvas.restore();
			if (!AppSettings.isLandscape) {
				canvas.translate(58 * AppSettings.scale, 0);
				canvas.scale(AppSettings.getUsableWidth(!app.largeText) * app.scaleFactor,
						AppSettings.getUsableWidth(!app.largeText) * app.scaleFactor);
				canvas.translate(-(app.largeText ? 157 : 58) * AppSettings.scale, 0);
			} else if (app.scaleFactor > 1.0f) {
				canvas.translate(58 * AppSettings.scale, 0);
				canvas.scale(app.scaleFactor, app.scaleFactor);
				canvas.translate(-(app.largeText ? 157 : 58) * AppSettings.scale, 0);
			}
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1 &&
					(app.scaleFactor > 1.0f || !AppSettings.isLandscape)) {
				final Matrix matrix = canvas.getMatrix();
				final float[] values = new float[9];
				matrix.getValues(values);
				values[6] = values[6] + ZERO_FLOAT;
				matrix.setValues(values);
				canvas.setMatrix(matrix);
			}
			try {
				super.onDraw(canvas);
			} catch (Exception e) {
				// ignore
			}
			return;
		}

		try {
			// During a touch or drag the cached bitmap is reused, so the text layout is not
			// redrawn on every stroke repaint.
			if ((app.touchActive || app.isDragging)
					&& (bitmap != null) && !app.isScrollbarDragging) {

				if (app.mode <= 4) {
					canvas.save();
					if (AppSettings.isLandscape) {
						canvas.translate((app.largeText ? 157 : 58) * AppSettings.scale,
								0);
					} else {
						canvas.translate(58 * AppSettings.scale,
								0);
					}
					paintView.drawPage(canvas);
					canvas.restore();
				}

				if (AppSettings.isLandscape) {
					canvas.drawBitmap(bitmap, (app.largeText ? 157 : 58) * AppSettings.scale
							+ getScrollX()
							* app.scaleFactor, getScrollY()
							* app.scaleFactor, null);
				} else {
					canvas.drawBitmap(bitmap, 58 * AppSettings.scale
							+ AppSettings
							.getUsableWidth(!app.largeText)
							* getScrollX()
							* app.scaleFactor, AppSettings
							.getUsableWidth(!app.largeText)
							* getScrollY()
							* app.scaleFactor, null);
				}

				// The strips and thumb are redrawn only while dragging or when the clip starts at
				// the left edge; smaller stroke repaints leave them as they are.
				drawScrollBars(
						canvas,
						app.isDragging
								|| canvas.getClipBounds(clipBounds)
								&& clipBounds.left <= 0);
				drawScrolledContent(canvas);
				return;
			}

			// When idle, the cache is rebuilt on each draw; any exception in these paths falls
			// through to direct drawing.
			if (!app.isSelecting && !app.scaling
					&& !app.isScrollbarDragging && !app.isDragging
					&& !app.touchActive && lastDragX == -1
					&& !AppSettings.isSyncing) {
				bitmap = myBuildDrawingCache();
				if (bitmap != null) {
					if (app.mode <= 4) {
						canvas.save();
						if (AppSettings.isLandscape) {
							canvas.translate((app.largeText ? 157 : 58) * AppSettings.scale,
									0);
						} else {
							canvas.translate(58 * AppSettings.scale,
									0);
						}
						paintView.drawPage(canvas);
						canvas.restore();
					}

					if (AppSettings.isLandscape) {
						canvas.drawBitmap(bitmap, (app.largeText ? 157 : 58) * AppSettings.scale
								+ getScrollX()
								* app.scaleFactor, getScrollY()
								* app.scaleFactor, null);
					} else {
						canvas.drawBitmap(bitmap, 58 * AppSettings.scale
								+ AppSettings
								.getUsableWidth(!app.largeText)
								* getScrollX()
								* app.scaleFactor, AppSettings
								.getUsableWidth(!app.largeText)
								* getScrollY()
								* app.scaleFactor, null);
					}

					drawScrollBars(canvas, true);
					return;
				}
			}
		} catch (Exception e) {
			// ignore
		}

		// The page is skipped while AppSettings.iSsuspend is set; the text is still drawn.
		if (!AppSettings.iSsuspend) {
			canvas.save();
			if (!AppSettings.isSyncing) {
				if (AppSettings.isLandscape) {
					canvas.translate((app.largeText ? 157 : 58) * AppSettings.scale,
							0);
				} else {
					canvas.translate(58 * AppSettings.scale,
							0);
				}
			}
			paintView.drawPage(canvas);
			canvas.restore();
		}

		canvas.save();

		if (!AppSettings.isLandscape) {
			if (!AppSettings.isSyncing) {
				canvas.translate(58 * AppSettings.scale,
						0);
			}

			final float scaleX = AppSettings
					.getUsableWidth(!app.largeText)
					* (AppSettings.isSyncing ? 1.0f : app.scaleFactor);
			final float usableWidth = AppSettings
					.getUsableWidth(!app.largeText);
			canvas.scale(scaleX, (AppSettings.isSyncing ? 1.0f : app.scaleFactor) * usableWidth);

			if (!AppSettings.isSyncing) {
				canvas.translate(-(app.largeText ? 157 : 58) * AppSettings.scale, 0);
			}
		} else if (app.scaleFactor > 1.0f && !AppSettings.isSyncing) {
			canvas.translate(58 * AppSettings.scale,
					0);
			canvas.scale(app.scaleFactor, app.scaleFactor);
			canvas.translate(-(app.largeText ? 157 : 58) * AppSettings.scale, 0);
		}

		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1 &&
				(app.scaleFactor > 1.0f || !AppSettings.isLandscape)) {
			final Matrix matrix = canvas.getMatrix();
			final float[] values = new float[9];
			matrix.getValues(values);
			values[6] = values[6] + ZERO_FLOAT;
			matrix.setValues(values);
			canvas.setMatrix(matrix);
		}

		drawText(canvas);
		canvas.restore();

		drawScrollBars(
				canvas, true);
		// In the fallback path the live stroke is drawn over the text only during a touch.
		if (app.touchActive) {
			drawScrolledContent(canvas);
		}
	}

	@Override
	public void onFocusChanged(boolean focused, int dir, Rect previouslyFocusedRect) {
	}

	@Override
	protected void onMeasure(int w, int h) {
		AppSettings.pageHeight = AppSettings.brushIndex = MeasureSpec.getSize(w);
		AppSettings.toolbarIndex = MeasureSpec.getSize(h);
		if (!AppSettings.isLandscape) {
			setWidth((int) (1280 * AppSettings.scale));
			setHeight((int) (AppSettings.toolbarIndex / AppSettings
					.getUsableWidth(!app.largeText)));
			try {
				super.onMeasure(0, 0);
			} catch (Exception e) {
				// On failure, installs MyStaticLayout and measures once more; a second failure is
				// not caught.
				hookStaticLayout();
				super.onMeasure(0, 0);
			}
		} else {
			setHeight(AppSettings.toolbarIndex);
			try {
				super.onMeasure(w, h);
			} catch (Exception e) {
				hookStaticLayout();
				super.onMeasure(w, h);
			}
		}

		// wrap the text's span watchers that are not wrapped yet
		SpannableStringBuilder spannable = (SpannableStringBuilder) getText();
		SpanWatcher[] watchers = spannable.getSpans(0, spannable.length(),
				SpanWatcher.class);
		for (SpanWatcher watcher : watchers) {
			if (!(watcher instanceof SpanWatcherMarker)) {
				int flags = spannable.getSpanFlags(watcher);
				spannable.removeSpan(watcher);
				if (watcher instanceof TextWatcher) {
					spannable.setSpan(new TextAndSpanWatcherDelegate(watcher),
							0, spannable.length(), flags);
				} else {
					spannable.setSpan(new SelectionSpanWatcher(watcher), 0,
							spannable.length(), flags);
				}
			}
		}
	}

	@Override
	public boolean onPreDraw() {
		boolean result;
		// Offset 0 never triggers. The superclass runs first so the layout is current before the
		// line lookup. The target is capped at the last full screen, or the top when the content
		// is shorter, and the request is cleared after one use.
		if (app.lastSelection > 0) {
			result = super.onPreDraw();
			// In landscape at zoom 2, content 2000 and view 800 give maxY 1600, so a line top at
			// 1700 scrolls to 1600.
			int line = getLayout().getLineForOffset(app.lastSelection);
			int y = getLayout().getLineTop(line);
			int maxY;
			if (AppSettings.isLandscape) {
				maxY = getContentHeight() - (int) (AppSettings.toolbarIndex / app.scaleFactor);
			} else {
				maxY = getContentHeight()
						- (int) (AppSettings.toolbarIndex / AppSettings
								.getUsableWidth(!app.largeText) / app.scaleFactor);
			}
			if (y > maxY)
				scrollTo(getScrollX(), Math.max(maxY, 0));
			else
				scrollTo(getScrollX(), y);

			app.lastSelection = 0;
		} else {
			result = super.onPreDraw();
		}
		return result;
	}

	@Override
	public void onSelectionChanged(int selStart, int selEnd) {
		// Returns early while app is not yet set, while settings are missing, or during scaling or
		// selection.
		if (app == null || AppSettings.current == null || this.app.scaling
				|| this.app.isSelecting) {
			return;
		}

		// Any selection change drops the saved undo snapshot.
		this.app.undoSnapshot = null;
		// A non-empty selection shows copy and cut; mode 5 without subMode also shows delete and
		// hides space and enter.
		if (selStart != selEnd) {
			this.app.selectionEnd = selEnd;
			if ((this.app.mode == 5) && (!this.app.subMode)) {
				this.app.copyButton.setVisibility(View.VISIBLE);
				this.app.cutButton.setVisibility(View.VISIBLE);
				this.app.deleteButton.setVisibility(View.VISIBLE);
				this.app.spaceButton.setVisibility(View.GONE);
				this.app.enterButton.setVisibility(View.GONE);
				this.app.pasteButton.setBackgroundResource(R.drawable.middle_btn_bg_selector);
				this.app.copyButton.setBackgroundResource(R.drawable.left_btn_bg_selector);
			} else if ((this.app.mode == 5) || (this.app.mode == 6)) {
				this.app.copyButton.setVisibility(View.VISIBLE);
				this.app.cutButton.setVisibility(View.VISIBLE);
				this.app.deleteButton.setVisibility(View.GONE);
				this.app.spaceButton.setVisibility(View.GONE);
				this.app.enterButton.setVisibility(View.GONE);
				this.app.pasteButton.setBackgroundResource(R.drawable.middle_btn_bg_selector);
			}
		} else if (this.app.mode == 5 && !this.app.subMode) {
			this.app.copyButton.setVisibility(View.GONE);
			this.app.cutButton.setVisibility(View.GONE);
			this.app.deleteButton.setVisibility(View.VISIBLE);
			this.app.spaceButton.setVisibility(View.VISIBLE);
			this.app.enterButton.setVisibility(View.VISIBLE);
			this.app.pasteButton.setBackgroundResource(R.drawable.left_btn_bg_selector);
		} else if ((this.app.mode == 5) || (this.app.mode == 6)) {
			this.app.copyButton.setVisibility(View.GONE);
			this.app.cutButton.setVisibility(View.GONE);
			this.app.deleteButton.setVisibility(View.GONE);
			this.app.spaceButton.setVisibility(View.GONE);
			this.app.enterButton.setVisibility(View.GONE);
			this.app.pasteButton.setBackgroundResource(R.drawable.left_btn_bg_selector);
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		return true;
	}
}
