/*
 * Follows a primary and a secondary pointer id through the MotionEvents passed to onTouchEvent and
 * reports two-finger gestures to a ScaleGestureCallback. A pointer counts only while its raw
 * screen position lies at least edgeSlop inside the display; while a tracked pointer is out, the
 * detector waits and swaps in other in-range pointers. Once both are in range it calls
 * onTwoFingerBegin, and a true result enters the scaling state, where each move recomputes vectors
 * from downEvent, the reference, to the current event and calls onScaleUpdate. Events must arrive
 * in order, beginning with ACTION_DOWN, which resets the gesture state.
 */
package com.teltario.supernotepro.note;

import android.content.Context;
import android.util.DisplayMetrics;
import android.util.FloatMath;
import android.view.MotionEvent;
import android.view.ViewConfiguration;

/**
 * Detects two-finger scale and rotation gestures, ignoring pointers that lie
 * within the edge slop of the screen.
 */
public final class TwoFingerGestureDetector {
	private final Context context;
	private final ScaleGestureCallback listener;
	/**
	 * Scaled edge slop in pixels, and the lower bound for the raw x and y of an in-range pointer.
	 */
	private final float edgeSlop;
	/**
	 * Reference event for span, angle and pressure, held as an obtained copy and recycled when
	 * replaced.
	 */
	private MotionEvent downEvent;
	private MotionEvent lastEvent;
	private float maxX;
	private float maxY;
	private float focusX;
	private float focusY;
	/**
	 * True while two pointers are down but at least one tracked pointer is out of range.
	 */
	private boolean isTwoFingerTracking;
	/**
	 * Result of the last onTwoFingerBegin; it selects the scaling branch of onTouchEvent.
	 */
	private boolean isScaling;
	private int primaryPointerId;
	private int secondaryPointerId;
	/**
	 * Once set, onTouchEvent returns false until the next ACTION_DOWN.
	 */
	private boolean isCancelled;
	/**
	 * A value of -1 marks spanRatio and both lengths as not yet computed for the current vectors.
	 */
	private float spanRatio;
	private float rotation;
	private float currentAngle;
	private float previousAngle;
	private float vector1X;
	private float vector1Y;
	private float vector2X;
	private float vector2Y;
	private float vector2Length;
	private float vector1Length;
	private float pressureSum;
	/**
	 * When a pointer goes down during scaling, true keeps the old primary as primary and false
	 * promotes the old secondary.
	 */
	private boolean swapPointers;
	private float prevPressureSum;
	private long timeDelta;

	public TwoFingerGestureDetector(Context context, ScaleGestureCallback listener) {
		ViewConfiguration viewConfig = ViewConfiguration.get(context);
		this.context = context;
		this.listener = listener;
		edgeSlop = viewConfig.getScaledEdgeSlop();
	}

	/**
	 * Offsets the first pointer's raw x by the local difference; e.g. rawX 300, getX 100 and
	 * getX(1) 250 give 450. A negative index yields Float.MIN_VALUE, which lies below any positive
	 * slop, so a missing pointer counts as out of range.
	 */
	private static float getRawXForPointer(MotionEvent e, int pointerIndex) {
		return pointerIndex < 0 ? Float.MIN_VALUE :
			pointerIndex == 0 ? e.getRawX() :
				e.getRawX() - e.getX() + e.getX(pointerIndex);
	}

	/**
	 * Returns the first index, skipping the given id and index, whose raw position lies within
	 * edgeSlop..maxX and edgeSlop..maxY, or -1 if there is none.
	 */
	private int findInRangePointer(MotionEvent e, int excludePointerId, int excludePointerIndex) {
		float slop = edgeSlop;
		float maxX = this.maxX;
		float maxY = this.maxY;
		int count = e.getPointerCount();
		int excludeIndex = e.findPointerIndex(excludePointerId);

		for (int index = 0; index < count; index++) {
			if (index == excludePointerIndex || index == excludeIndex) {
				continue;
			}

			float rawX = getRawXForPointer(e, index);
			float rawY = getRawYForPointer(e, index);

			if (rawX >= slop && rawY >= slop &&
				rawX <= maxX && rawY <= maxY) {
				return index;
			}
		}

		return -1;
	}

	private static float getRawYForPointer(MotionEvent e, int pointerIndex) {
		return pointerIndex < 0 ? Float.MIN_VALUE :
			pointerIndex == 0 ? e.getRawY() :
				e.getRawY() - e.getY() + e.getY(pointerIndex);
	}

	/**
	 * Sets vector1 from primary to secondary in downEvent and vector2 the same way in moveEvent,
	 * and clears the cached lengths. If either pointer is missing from either event, the gesture
	 * is cancelled and onGestureEnd fires if scaling was under way.
	 */
	private void updateVectors(MotionEvent moveEvent) {
		if (lastEvent != null) {
			lastEvent.recycle();
		}
		lastEvent = MotionEvent.obtain(moveEvent);
		vector2Length = vector1Length = spanRatio = -1F;
		MotionEvent event0 = downEvent;
		int i0p0 = event0.findPointerIndex(primaryPointerId);
		int i0p1 = event0.findPointerIndex(secondaryPointerId);
		int i1p0 = moveEvent.findPointerIndex(primaryPointerId);
		int i1p1 = moveEvent.findPointerIndex(secondaryPointerId);

		if (i0p0 < 0 || i0p1 < 0 || i1p0 < 0 || i1p1 < 0) {
			isCancelled = true;

			if (isScaling) {
				listener.onGestureEnd();
			}

			return;
		}

		float x00 = event0.getX(i0p0);
		float y00 = event0.getY(i0p0);
		float x01 = event0.getX(i0p1);
		float y01 = event0.getY(i0p1);
		float x10 = moveEvent.getX(i1p0);
		float y10 = moveEvent.getY(i1p0);
		float x11 = moveEvent.getX(i1p1);
		float y11 = moveEvent.getY(i1p1);
		float vector1X = x01 - x00;
		float vector1Y = y01 - y00;
		float vector2X = x11 - x10;
		float vector2Y = y11 - y10;
		this.vector1X = vector1X;
		this.vector1Y = vector1Y;
		this.vector2X = vector2X;
		this.vector2Y = vector2Y;

		// With no rotation yet, the previous angle is seeded from the reference vector.
		if (rotation == 0) {
			previousAngle = (float)Math.atan2(vector1Y, vector1X);
			if (previousAngle < 0) {
				previousAngle += Math.PI;
			}
		}

		// Angles fold into [0, π), so a segment's direction ignores which end is primary, and each
		// step wraps into [-π/2, π/2]; e.g. a previous 170° and a current 5° give -165°, corrected
		// to +15°.
		currentAngle = (float)Math.atan2(vector2Y, vector2X);

		if (currentAngle < 0) {
			currentAngle += Math.PI;
		}

		float angleDelta = currentAngle - previousAngle;

		if (angleDelta > Math.PI / 2) {
			angleDelta -= Math.PI;
		} else if (angleDelta < -Math.PI / 2) {
			angleDelta += Math.PI;
		}

		rotation += angleDelta;
		previousAngle = currentAngle;
		// The focus is the midpoint of the two current pointers, in view coordinates.
		focusX = x10 + vector2X * 0.5F;
		focusY = y10 + vector2Y * 0.5F;
		timeDelta = moveEvent.getEventTime() - event0.getEventTime();
		pressureSum = moveEvent.getPressure(i1p0) + moveEvent.getPressure(i1p1);
		prevPressureSum = event0.getPressure(i0p0) + event0.getPressure(i0p1);
	}

	private void resetState() {
		if (downEvent != null) {
			downEvent.recycle();
			downEvent = null;
		}

		if (lastEvent != null) {
			lastEvent.recycle();
			lastEvent = null;
		}

		isTwoFingerTracking = false;
		isScaling = false;
		primaryPointerId = -1;
		secondaryPointerId = -1;
		isCancelled = false;
		rotation = 0F;
	}

	/**
	 * Current focus x.
	 */
	public final float getFocusX() {
		// -1 when both tracked pointers are out of range, the in-range pointer's position while
		// waiting, and the midpoint while scaling.
		return focusX;
	}

	/**
	 * Feeds a touch event to the detector. Returns false once the gesture
	 * has been cancelled.
	 */
	public final boolean onTouchEvent(MotionEvent e) {
		int action = e.getActionMasked();

		// The reset runs before the cancel check, so a new ACTION_DOWN lifts a cancellation.
		if (action == MotionEvent.ACTION_DOWN) {
			resetState();
		}

		if (isCancelled) {
			return false;
		}

		if (!isScaling) {
			switch (action) {
			case MotionEvent.ACTION_DOWN:
				primaryPointerId = e.getPointerId(0);
				swapPointers = true;
				break;

			case MotionEvent.ACTION_POINTER_DOWN: {
				DisplayMetrics disMetrics = context.getResources().getDisplayMetrics();
				maxX = disMetrics.widthPixels - edgeSlop;
				maxY = disMetrics.heightPixels - edgeSlop;
			}

				if (downEvent != null) {
					downEvent.recycle();
				}

				downEvent = MotionEvent.obtain(e);
				timeDelta = 0L;
				int p0 = e.getActionIndex();
				int p1 = e.findPointerIndex(primaryPointerId);
				secondaryPointerId = e.getPointerId(p0);

				// If the primary is gone or is the new pointer, another in-range pointer other
				// than the new one becomes primary, or else index 0 or 1, whichever the new
				// pointer isn't; e.g. a new pointer at index 0 gives 1.
				if (p1 < 0 || p1 == p0) {
					p1 = findInRangePointer(e, p1 != p0 ? secondaryPointerId : -1, p1);

					if (p1 < 0) {
						p1 = p0 == 0 ? 1 : 0;
					}

					primaryPointerId = e.getPointerId(p1);
				}

				swapPointers = false;
				updateVectors(e);
				float slop = edgeSlop;
				float maxX = this.maxX;
				float maxY = this.maxY;
				float x0 = getRawXForPointer(e, p1);
				float y0 = getRawYForPointer(e, p1);
				float x1 = getRawXForPointer(e, p0);
				float y1 = getRawYForPointer(e, p0);
				// A pointer is out when its raw coordinate is below edgeSlop or past maxX or maxY
				// on either axis.
				boolean pointer0out = x0 < slop || y0 < slop || x0 > maxX || y0 > maxY;
				boolean pointer1out = x1 < slop || y1 < slop || x1 > maxX || y1 > maxY;

				// If either pointer is out, the detector waits in tracking mode with the focus on
				// the in-range one, or -1 if both are out; otherwise it starts the gesture with
				// the primary first.
				if (pointer0out && pointer1out) {
					focusX = focusY = -1;
					isTwoFingerTracking = true;
				} else if (pointer0out) {
					focusX = e.getX(p0);
					focusY = e.getY(p0);
					isTwoFingerTracking = true;
				} else if (pointer1out) {
					focusX = e.getX(p1);
					focusY = e.getY(p1);
					isTwoFingerTracking = true;
				} else {
					isTwoFingerTracking = false;
					isScaling = listener.onTwoFingerBegin(e.getX(p1),
						e.getY(p1),
						e.getX(p0),
						e.getY(p0));
				}

				break;

			case MotionEvent.ACTION_POINTER_UP:
				int upPointerIndex;
				int upPointerId;
				int delete0;
				int pointerCount;

				// With more than two pointers, a lifted tracked pointer is replaced by an in-range
				// one if any exists. With two, the other pointer becomes the sole primary and the
				// focus, or the gesture cancels if that pointer is absent from the event.
				if (isTwoFingerTracking) {
					pointerCount = e.getPointerCount();
					upPointerIndex = e.getActionIndex();
					upPointerId = e.getPointerId(upPointerIndex);

					if (pointerCount > 2) {
						if (upPointerId == primaryPointerId) {
							delete0 = findInRangePointer(e, secondaryPointerId, upPointerIndex);

							if (delete0 >= 0) {
								primaryPointerId = e.getPointerId(delete0);
							}
						} else if (upPointerId == secondaryPointerId) {
							delete0 = findInRangePointer(e, primaryPointerId, upPointerIndex);

							if (delete0 >= 0) {
								secondaryPointerId = e.getPointerId(delete0);
							}
						}

						break;
					}

					delete0 = e.findPointerIndex(upPointerId == primaryPointerId ? secondaryPointerId : primaryPointerId);

					if (delete0 < 0) {
						isCancelled = true;

						if (isScaling) {
							listener.onGestureEnd();
						}

						return false;
					}

					primaryPointerId = e.getPointerId(delete0);
					swapPointers = true;
					secondaryPointerId = -1;
					focusX = e.getX(delete0);
					focusY = e.getY(delete0);
				}

				break;

			case MotionEvent.ACTION_MOVE:
				// Tracked pointers that drifted out are swapped for in-range ones, and when both
				// end up in range onTwoFingerBegin starts the gesture.
				if (isTwoFingerTracking) {
					slop = edgeSlop;
					maxX = this.maxX;
					maxY = this.maxY;
					delete0 = e.findPointerIndex(primaryPointerId);
					p1 = e.findPointerIndex(secondaryPointerId);
					x0 = getRawXForPointer(e, delete0);
					y0 = getRawYForPointer(e, delete0);
					x1 = getRawXForPointer(e, p1);
					y1 = getRawYForPointer(e, p1);
					pointer0out = x0 < slop || y0 < slop || x0 > maxX || y0 > maxY;
					pointer1out = x1 < slop || y1 < slop || x1 > maxX || y1 > maxY;

					if (pointer0out) {
						int inRange = findInRangePointer(e, secondaryPointerId, delete0);

						if (inRange >= 0) {
							primaryPointerId = e.getPointerId(inRange);
							getRawXForPointer(e, inRange);
							getRawYForPointer(e, inRange);
							delete0 = inRange;
							pointer0out = false;
						}
					}

					if (pointer1out) {
						int inRange = findInRangePointer(e, primaryPointerId, p1);

						if (inRange >= 0) {
							secondaryPointerId = e.getPointerId(inRange);
							getRawXForPointer(e, inRange);
							getRawYForPointer(e, inRange);
							p1 = inRange;
							pointer1out = false;
						}
					}

					if (pointer0out && pointer1out) {
						focusX = focusY = -1;
						break;
					}

					if (pointer0out) {
						focusX = e.getX(p1);
						focusY = e.getY(p1);
						break;
					}

					if (pointer1out) {
						focusX = e.getX(delete0);
						focusY = e.getY(delete0);
						break;
					}

					isTwoFingerTracking = false;
					isScaling = listener.onTwoFingerBegin(e.getX(delete0),
						e.getY(delete0),
						e.getX(p1),
						e.getY(p1));
				}

				break;

			case MotionEvent.ACTION_UP:
				resetState();
				break;

			default:
				break;
			}

			return true;
		} else {
			switch (action) {
			// A new pointer ends the current gesture and restarts it with the new pointer as
			// secondary, with swapPointers picking the primary.
			case MotionEvent.ACTION_POINTER_DOWN: {
				listener.onGestureEnd();
				int prim = primaryPointerId;
				int sec = secondaryPointerId;
				resetState();
				downEvent = MotionEvent.obtain(e);
				primaryPointerId = swapPointers ? prim : sec;
				int p0 = e.getActionIndex();
				secondaryPointerId = e.getPointerId(p0);
				swapPointers = false;
				int delete0 = e.findPointerIndex(primaryPointerId);

				if (delete0 < 0 || primaryPointerId == secondaryPointerId) {
					delete0 = findInRangePointer(e,
						primaryPointerId != secondaryPointerId ? secondaryPointerId :
							-1,
						delete0);
					primaryPointerId = e.getPointerId(delete0);
				}

				updateVectors(e);
				isScaling = listener.onTwoFingerBegin(e.getX(delete0),
					e.getY(delete0),
					e.getX(p0),
					e.getY(p0));
				break;
			}

			case MotionEvent.ACTION_POINTER_UP: {
				int delete0 = e.getPointerCount();
				int p0 = e.getActionIndex();
				int p1 = e.getPointerId(p0);
				boolean relayout = false;

				// With more than two pointers, a lifted tracked pointer is replaced and the
				// gesture restarted; in every such case downEvent is retaken, so later scale
				// factors measure from this event.
				if (delete0 > 2) {
					if (p1 == primaryPointerId) {
						relayout = (delete0 = findInRangePointer(e, secondaryPointerId, p0)) < 0;

						if (!relayout) {
							listener.onGestureEnd();
							primaryPointerId = e.getPointerId(delete0);
							swapPointers = true;
							downEvent.recycle();
							downEvent = MotionEvent.obtain(e);
							updateVectors(e);
							int kept = e.findPointerIndex(secondaryPointerId);
							isScaling = listener.onTwoFingerBegin(e.getX(kept), e.getY(kept), e.getX(delete0), e.getY(delete0));
						}
					} else if (p1 == secondaryPointerId) {
						relayout = (delete0 = findInRangePointer(e, primaryPointerId, p0)) < 0;

						if (!relayout) {
							listener.onGestureEnd();
							secondaryPointerId = e.getPointerId(delete0);
							swapPointers = false;
							downEvent.recycle();
							downEvent = MotionEvent.obtain(e);
							updateVectors(e);
							int kept = e.findPointerIndex(primaryPointerId);
							isScaling = listener.onTwoFingerBegin(e.getX(kept), e.getY(kept), e.getX(delete0), e.getY(delete0));
						}
					}

					downEvent.recycle();
					downEvent = MotionEvent.obtain(e);
					updateVectors(e);
				} else {
					relayout = true;
				}

				// With no replacement, or with only two pointers, the gesture ends and the
				// remaining pointer becomes primary and holds the focus.
				if (relayout) {
					updateVectors(e);
					delete0 = p1 == primaryPointerId ? secondaryPointerId : primaryPointerId;
					p1 = e.findPointerIndex(delete0);
					focusX = e.getX(p1);
					focusY = e.getY(p1);
					listener.onGestureEnd();
					resetState();
					primaryPointerId = delete0;
					swapPointers = true;
				}

				break;
			}

			case MotionEvent.ACTION_CANCEL:
				listener.onGestureEnd();
				resetState();
				break;

			// Unlike ACTION_CANCEL, a final ACTION_UP resets without calling onGestureEnd.
			case MotionEvent.ACTION_UP:
				resetState();
				break;

			case MotionEvent.ACTION_MOVE:
				updateVectors(e);

				// Moves whose pressure sum fell to 67% or less of the reference are not reported,
				// e.g. 1.0 falling to 0.6. A true result retakes the reference, so the next factor
				// is relative to this move; false keeps the earlier reference.
				if (pressureSum / prevPressureSum > 0.67F && listener.onScaleUpdate()) {
					downEvent.recycle();
					downEvent = MotionEvent.obtain(e);
				}

				break;
			}

			return true;
		}
	}

	/**
	 * Current focus y.
	 */
	public final float getFocusY() {
		return focusY;
	}

	/**
	 * This value indicates how the distance between the two pointer changes.
	 * A value > 1 then the distance becomes further. A value < 1 then the
	 * distance becomes closer.
	 * It can be applied to the scaling factor.
	 */
	public final float getScaleFactor() {
		// Computed lazily and cached until the next updateVectors; e.g. a reference span of 100 px
		// and a current span of 150 px give 1.5.
		if (spanRatio == -1) {
			if (vector2Length == -1) {
				vector2Length = FloatMath.sqrt(vector2X * vector2X + vector2Y * vector2Y);
			}

			float span2 = vector2Length;

			if (vector1Length == -1) {
				vector1Length = FloatMath.sqrt(vector1X * vector1X + vector1Y * vector1Y);
			}

			spanRatio = span2 / vector1Length;
		}

		return spanRatio;
	}

	/**
	 * Radians accumulated since the last reset, in view coordinates with y pointing down, so
	 * positive values turn clockwise on screen.
	 */
	public final float getRotation() {
		return rotation;
	}
}
