/*
 * Turns pointer events into stroke paths on a Page, drawing them live and growing dirty rectangles
 * for redraw. begin opens a stroke on the page and resets the tracking state. addPoint then
 * follows the pointer with smoothed quadratic curves, or move extends a polyline with straight
 * segments, and each hands the built path to the page through appendToPath. In addPoint, type 5
 * gives every segment its own width from pointer speed and stores it as a separate child of a
 * StrokeGroup. brush is null after construction, so applyBrush must run before begin, addPoint,
 * move, updateBrush or ensureEraser.
 */
package com.teltario.supernotepro.stroke;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Path;
import android.graphics.Rect;

import com.teltario.supernotepro.brush.Brush;
import com.teltario.supernotepro.brush.HighlighterBrush;
import com.teltario.supernotepro.brush.PathNode;
import com.teltario.supernotepro.brush.ShapeBrush;
import com.teltario.supernotepro.brush.SketchBrush;
import com.teltario.supernotepro.brush.StrokePath;
import com.teltario.supernotepro.common.AppSettings;
import com.teltario.supernotepro.ui.BezierCurve;
import com.teltario.supernotepro.ui.PickerPreferences;

public final class PenStroker {
	public Brush brush;	
	private BezierCurve curve;
	/**
	 * Dirty area accumulated over the whole stroke; right == 0 marks it empty, which begin sets.
	 */
	public Rect dirty = new Rect();
	/**
	 * 0 while a type 5 stroke's width is still ramping up, 1 once it has reached its target.
	 */
	private int phase;
	private final PickerPreferences prefs;
	public Path path;
	public StrokePath pathData;
	/**
	 * Start of the path's latest segment: the last midpoint in addPoint, and in move the begin
	 * point, because move never updates it.
	 */
	private float prevX;
	private float prevY;
	/**
	 * Latest smoothed point and the control point of the next quadratic segment; shape brushes
	 * keep the begin point here.
	 */
	private float lastX;
	private float lastY;
	private float lastWidth;
	/**
	 * Smoothed time of the previous type 5 point, relative to startTime.
	 */
	private long lastTime;
	private final PointSmoother smoother = new PointSmoother();
	private long startTime;
	/**
	 * Previous clamped speed, as distance per time unit divided by AppSettings.density.
	 */
	private float speed;
	
	private static float distance(float x1, float y1, float x2, float y2) {
		float sq = (x2 - x1) * (x2 - x1) + (y2 - y1) * (y2 - y1);
		if (sq != 0.0F)
			return (float)Math.sqrt(sq);
		else
			return 0.0F;
	}
	
	/**
	 * Extends the open stroke to a new pointer position and returns how far it spread: -1 when the
	 * point repeats the last one, 0 for shape and type 6 brushes, otherwise the larger side of the
	 * segment's dirty box in pixels. dirtyRect is the caller's area and grows alongside the
	 * stroke-wide dirty.
	 */
	public int addPoint(Page page, Canvas canvas, Rect dirtyRect, float newx, float newy, long time) {
        int extent;
        if ((this.brush instanceof ShapeBrush)) {
            // A zero-length shape is nudged by 2 on each axis so it is never degenerate; lastX and
            // lastY stay at the begin point, so the shape spans from there.
            if (this.lastX == newx && this.lastY == newy) {
            	newx = this.lastX + 2.0f;
            	newy = this.lastY + 2.0f;
            }
            // The shape's bounds replace dirty rather than growing it, and nothing is stored in
            // the page here.
            dirty = ((ShapeBrush)this.brush).bounds(this.path, this.lastX, this.lastY, newx, newy);
            extent = 0;
        } else if (this.brush.type == 6) {
        	if (this.lastX == newx && this.lastY == newy) {
        		extent = -1;
            } else {
        	    ((SketchBrush)this.brush).drawStroke(canvas, this.dirty, dirtyRect, newx, newy);
        	    extent = 0;
            }
        } else if (this.lastX == newx && this.lastY == newy) {
        	extent = -1;
        } else {
            // The raw point is averaged with up to three earlier ones by the smoother, with time
            // made relative to startTime.
            this.smoother.addPoint(newx, newy, time - this.startTime);
            float centerx2 = this.smoother.x, centery2 = this.smoother.y;
            float centerx, centery;
            
            if (this.brush.type == 5) {
                long timeT = this.smoother.time;
                // Speed is the distance from the last point over the elapsed smoothed time, taken
                // as at least 1, then divided by density.
                float speed2 = distance(centerx2, centery2, this.lastX, this.lastY) / Math.max(1L, timeT - this.lastTime) / AppSettings.density;
                this.lastTime = timeT;
                float base_width = ((HighlighterBrush)this.brush).getBaseWidth();
                // The thinnest allowed width is 60 percent of the base, but never below 0.5.
                float min_brush_width = 0.6f * base_width;
                if (min_brush_width < 0.5f) {
                	min_brush_width = 0.5f;
                }
                
                // A negative lastWidth marks the first point.
                if (this.lastWidth < 0) {
            		this.speed = 1.0f;
                }
                if (this.phase != 0) {
                	// Limit how fast the speed may change between points
                	float max_speed_delta = 2.5f / base_width;
                	// For example with base 5 the step limit is 0.5, so a jump from 1.0 to 2.0
                	// becomes 1.5.
                	if (this.speed - speed2 > max_speed_delta) {
                		speed2 = this.speed - max_speed_delta;
                	} else if (this.speed - speed2 < -max_speed_delta * 1.0f) {
                		speed2 = this.speed + max_speed_delta * 1.0f;
                	}
                }
                this.speed = speed2;
                // Width falls linearly with speed from the base at 0 down to the minimum; with
                // base 10 and minimum 6, speed 1 gives 10 - 16/5 = 6.8, and any speed from 1.25 up
                // gives 6.
                float target_width = Math.max(min_brush_width, speed2 * (-base_width - min_brush_width) / 5.0F + base_width);
                float width2;
                // lastWidth starts at -1, so widths run 0, 1, 2 and so on until they reach
                // target_width. After that, phase 1 uses the target directly.
                if (this.phase == 0) {
                	// Grow the width step by step at the start of a stroke
                	width2 = this.lastWidth + 1.0f;
                	if (width2 >= target_width) {
                		this.phase = 1;
                		width2 = target_width;
                	}
                } else {
                	width2 = target_width;
                }
                // On the first point lastWidth takes this width, so the first segment has no width
                // change.
                if (this.lastWidth < 0.0f) {
                  this.lastWidth = width2;
                }
                float deltaWidth = width2 - this.lastWidth;
                float realDeltaX = centerx2 - this.lastX;
                float realDeltaY = centery2 - this.lastY;
                float ctrlX = this.lastX;
                float ctrlY = this.lastY;
                // The 1.0 factors leave the values unchanged, so segmentWidth equals width2 and
                // centerx2, centery2 stay the smoothed point.
                float segmentWidth = this.lastWidth + deltaWidth * 1.0f;
                centerx2 = this.lastX + realDeltaX * 1.0f;
                centery2 = this.lastY + realDeltaY * 1.0f;
                centerx = ((ctrlX + centerx2) / 2.0F);
                centery = ((ctrlY + centery2) / 2.0F);
                // The segment runs from the previous midpoint, with the last point as control, to
                // the new midpoint, while pathData records the smoothed point itself.
                this.path.quadTo(ctrlX, ctrlY, centerx, centery);
                this.pathData.append(new PathNode(centerx2, centery2));
                ((HighlighterBrush)this.brush).applyWidth(segmentWidth);
                drawPath(canvas);
                page.appendToPath(this.path, this.pathData, this.brush);
                this.path = new Path();
                this.pathData = new StrokePath();
                this.path.moveTo(centerx, centery);
                this.pathData.append(new PathNode(centerx, centery));
                // The empty child becomes the tail that the next segment fills; if current is not
                // a group, nothing is added.
                try {
                	StrokeGroup group = (StrokeGroup)page.current;
                	group.append(new Stroke());
                } catch (Exception e) {
                	
                }
                this.lastWidth = width2;
            } else {
                // Other brushes keep one growing path of quadratic segments that end at midpoints,
                // which rounds off corners.
                centery = ((this.lastY + centery2) / 2.0F);
                centerx = ((this.lastX + centerx2) / 2.0F); 
                this.path.quadTo(this.lastX, this.lastY, centerx, centery);
                this.pathData.append(new PathNode(centerx2, centery2));
            }
            int minX;
            int maxX;
            if (this.lastX < centerx) {
            	minX = (int)this.lastX;
            	maxX = (int)centerx;
            } else {
            	maxX = (int)this.lastX;
            	minX = (int)centerx;
            }
            int minY;
            int maxY;
            if (this.lastY < centery) {
            	minY = (int)this.lastY;
            	maxY = (int)centery;
            } else {
            	maxY = (int)this.lastY;
            	minY = (int)centery;
            }
            // While either rectangle is still empty, the box also takes in the previous midpoint,
            // where the current segment starts.
            if ((this.dirty.right == 0) || (dirtyRect.right == 0)) {
            	minX = (int) (minX < this.prevX ? minX : this.prevX);
            	maxX = (int) (maxX > this.prevX ? maxX : this.prevX);
            	minY = (int) (minY < this.prevY ? minY : this.prevY);
            	maxY = (int) (maxY > this.prevY ? maxY : this.prevY);
            }
            // Half the brush width plus 3 pixels; for width 8 that is 4 + 3 = 7.
            int dirtyRadius = ((int) this.brush.getWidth() >> 1) + 3;
            // right == 0 means empty, so set replaces it instead of taking a union.
            if (this.dirty.right == 0) {
              this.dirty.set(minX - dirtyRadius, minY - dirtyRadius, maxX + dirtyRadius, maxY + dirtyRadius);
            } else {
              this.dirty.union(minX - dirtyRadius, minY - dirtyRadius, maxX + dirtyRadius, maxY + dirtyRadius);
            }
            if (dirtyRect.right == 0) {
              dirtyRect.set(minX - dirtyRadius, minY - dirtyRadius, maxX + dirtyRadius, maxY + dirtyRadius);
            } else {
              dirtyRect.union(minX - dirtyRadius, minY - dirtyRadius, maxX + dirtyRadius, maxY + dirtyRadius);
            }
            this.prevY = centery;
            this.prevX = centerx;
            this.lastX = centerx2;
            this.lastY = centery2;
            extent = maxX - minX;
            if (extent < maxY - minY) {
            	extent = maxY - minY;
            }
            // Type 5 already stored its segment above; other brushes store the whole path whenever
            // it spread at least one pixel.
            if (extent > 0 && this.brush.type != 5) {
              page.appendToPath(this.path, this.pathData, this.brush);
            }
        }
        return extent;
    }
	
	/**
	 * Builds the brush for the saved brush_mode, whose stored index is one below the brush type.
	 * Width and opacity come from AppSettings tables indexed by type, and the resulting size and
	 * alpha are then saved back.
	 */
	public void applyBrush() {
	    int type = this.prefs.getInt("brush_mode") + 1;
	    this.brush = Brush.create(type, null);
	    this.brush.setWidth(AppSettings.brushSizes[type]);
        // Alpha comes from the opacity table and RGB from the highlight colour; for example
        // opacity 0x80 and colour 0xFF112233 give 0x80112233.
        this.brush.setColor((AppSettings.brushOpacities[type] << 24 | 0xFFFFFF) & (prefs.getHighlightColor() | 0xFF000000));
        this.brush.updatePaint();
	    this.prefs.savePaintSize("paint_size", (int)this.brush.width);
	    this.prefs.saveOpacity("opacity", this.brush.getAlpha());
	  }
	
	public PenStroker(Context context) {
		path = new Path();
		pathData = new StrokePath();
	    phase = 0;
	    speed = 0.0F;
	    curve = new BezierCurve();
	    curve.setTolerance(1.0F * AppSettings.density);
	    prefs = new PickerPreferences(context);
	    // Preference defaults are written only while the inited flag is unset.
	    if (!prefs.getFlag("inited"))
	    	prefs.initDefaults();
	}

	public void drawPath(Canvas canvas) {
		// With a null canvas or an empty path nothing is drawn, so callers can build the path
		// without a canvas.
		if ((canvas != null) && (!path.isEmpty())) {
			brush.draw(canvas, path);
		}
	}
	
	/**
	 * Starts a stroke at the given point. For type 5 it resets the width ramp, makes time the zero
	 * for later timestamps and opens a grouped node; other brushes open a plain node. startNode
	 * commits pending state first, so strokes after current are discarded.
	 */
	public void begin(Page page, float newx, float newy, long time) {
		this.lastX = newx;
		this.lastY = newy;
		this.smoother.reset();
		if (this.brush.type == 5) {
			this.phase = 0;
			this.lastTime = 0L;
			this.lastWidth = -1.0F;
			this.speed = 0.0F;
			this.startTime = time;
			page.startNode(true);
		} else {
			page.startNode(false);
		}
		// Type 6 keeps its own drawing state, so path and prevX are not reset for it.
		if (this.brush.type == 6) {
			((SketchBrush)this.brush).startStroke(newx, newy);
		} else {
			this.path = new Path();
			this.pathData = new StrokePath();
			// Shape brushes start with an empty path and pathData; addPoint and move build the
			// shape from the begin point held in lastX and lastY.
			if (!(this.brush instanceof ShapeBrush)) {
				this.path.moveTo(newx, newy);
				this.pathData.append(new PathNode(newx, newy));
			}
			this.prevX = newx;
			this.prevY = newy;
		}
		this.dirty.right = 0;
	}

	/**
	 * Updates the stroke for a straight-line gesture. Shapes are rebuilt from the begin point,
	 * type 6 keeps sketching, and other brushes append a line to the smoothed point, with an arrow
	 * head for type 5. isLast marks the final event, which other brushes push 2/3 of a brush width
	 * further along both axes.
	 */
	public void move(Page page, Canvas canvas, Rect dirtyRect, float newx, float newy, boolean isLast, long time) {
	    if ((this.brush instanceof ShapeBrush)) {
		      if ((this.lastX == newx) && (this.lastY == newy)) {
		    	  newx = this.lastX + 2.0f;
		    	  newy = this.lastY + 2.0f;
		      }
		      this.dirty = ((ShapeBrush)this.brush).bounds(this.path, this.lastX, this.lastY, newx, newy);
		      // pathData is replaced by just two nodes, the begin point and the current point.
		      this.pathData.head = (this.pathData.tail = null);
		      this.pathData.size = 0;
		      this.pathData.append(new PathNode(this.lastX, this.lastY));
		      this.pathData.append(new PathNode(newx, newy));
	    }  else if (this.brush.type == 6) {
	      // A final event with no movement is nudged so that a tap still leaves a mark.
	      if ((this.lastX == newx) && (this.lastY == newy) && (isLast)) {
	        newx =  newx + this.brush.width * 2.0f / 3.0f;
	        newy = newy + this.brush.width * 2.0f / 3.0f;
	      }
	      ((SketchBrush)this.brush).drawStroke(canvas, this.dirty, dirtyRect, newx, newy);
	    } else {
		    if (isLast) {	      	
		        newx += this.brush.width * 2.0f / 3.0f;
		        newy += this.brush.width * 2.0f / 3.0f;
		    }
	  	    this.smoother.addPoint(newx, newy, time - this.startTime);
	  	    float centerx = this.smoother.x;
		    float centery = this.smoother.y;
		    // Nothing is stored or drawn when the smoothed point equals the start point.
		    if ((centerx == this.prevX) && (centery == this.prevY)) {
		    	return;
		    }

		    int maxX, minX, maxY, minY;
		    if (this.brush.type == 5) {	    	
		        float paint_size = ((HighlighterBrush)this.brush).getWidth();
		        // For type 5 the end point is pushed 5 density-scaled pixels further along the
		        // line from prev: along y when the segment is steeper than 45 degrees or less than
		        // a pixel wide, along x otherwise, and slope k keeps it on the same line. With
		        // density 2, prev (0,0) and point (10,2), k is 0.2, x becomes 20 and y becomes 4.
		        if (Math.abs(centerx - this.prevX) < 1.0f) {
		        	if (centery > this.prevY) {
		        		centery = centery + 5 * AppSettings.density;
		        	} else {
		        		centery = centery - 5 * AppSettings.density;
		        	}
		        } else {
		          float k = (centery - this.prevY)/(centerx - this.prevX);
		          if((k > 1.0f) || (k < -1.0f)) {
		        	if (centery > this.prevY) {
		        		centery = centery + 5 * AppSettings.density;
		        	} else {
		        		centery = centery - 5 * AppSettings.density;
		        	}
		        	centerx = this.prevX + (centery - this.prevY)/k;  
		          } else {
		        	if (centerx > this.prevX) {
		        		centerx = centerx + 5 * AppSettings.density;
		        	} else {
		        		centerx = centerx - 5 * AppSettings.density;
		        	} 
		            centery = this.prevY + (centerx - this.prevX) * k;
		          }         
		        }
		        this.pathData.append(new PathNode(centerx, centery));
	        	this.path.lineTo(centerx, centery);
	        	// Two short lines at the end point form the arrow head
	    	  	float lineLength = (float) Math.sqrt(paint_size * paint_size / 10.0F + (prevX - centerx) * (prevX - centerx) + (prevY - centery) * (prevY - centery));
	    	  	float headAngle = (float) Math.asin(paint_size / 3.16F / lineLength) * 2.0F;
	    	  	// (x, y) steps back from the tip by lineLength along the line, which lands just
	    	  	// behind prev.
	    	  	float x = centerx - (centerx - prevX) * lineLength / distance(prevX, prevY, centerx, centery);
	    	  	float y = centery - lineLength * (centery - prevY) / distance(prevX, prevY, centerx, centery);
	    	  	// Rotating that point about the tip by minus and plus half the head angle gives
	    	  	// the two barb ends.
	    	  	float x1 = (float) ((x - centerx) * Math.cos(-headAngle / 2.0F) - (y - centery) * Math.sin(-headAngle / 2.0F) + centerx);
	    	  	float y1 = (float) ((y - centery) * Math.cos(-headAngle / 2.0F) + (x - centerx) * Math.sin(-headAngle / 2.0F) + centery);
	    	  	float x2 = (float) ((x - centerx) * Math.cos(headAngle / 2.0F) - (y - centery) * Math.sin(headAngle / 2.0F) + centerx);
	    	  	float y2 = (float) (Math.sin(headAngle / 2.0F) * (x - centerx) + (y - centery) * Math.cos(headAngle / 2.0F) + centery);
	    	  	this.path.moveTo(x1, y1);
	    	  	this.path.lineTo(centerx, centery);
	    	  	this.path.moveTo(x2, y2);
	    	  	this.path.lineTo(centerx, centery);
	    	} else {
	    		this.pathData.append(new PathNode(centerx, centery));
	        	this.path.lineTo(centerx, centery);
	        }
	        
		    if (this.prevX < centerx) {
		      minX = (int) this.prevX;
		      maxX = (int) centerx;
		    } else {
		      minX = (int) centerx;
		      maxX = (int) this.prevX;
		    }
		    if (this.prevY < centery) {
		      minY = (int) this.prevY;
		      maxY = (int) centery;
		    } else {
		      minY = (int) centery;
		      maxY = (int) this.prevY; 
		    }
		    // Half the brush width plus 1 pixel, a smaller margin than addPoint uses.
		    int dirtyRadius = ((int) this.brush.getWidth() >> 1) + 1;
		    if (this.dirty.right == 0) {
		      this.dirty.set(minX - dirtyRadius, minY - dirtyRadius, maxX + dirtyRadius, maxY + dirtyRadius);
		    } else {
		      this.dirty.union(minX - dirtyRadius, minY - dirtyRadius, maxX + dirtyRadius, maxY + dirtyRadius);
		    }
		    if (dirtyRect.right == 0) {
		      dirtyRect.set(minX - dirtyRadius, minY - dirtyRadius, maxX + dirtyRadius, maxY + dirtyRadius);
		    } else {
		      dirtyRect.union(minX - dirtyRadius, minY - dirtyRadius, maxX + dirtyRadius, maxY + dirtyRadius);
		    }
		    this.lastX = centerx;
		    this.lastY = centery;
		}
	    // The path so far is handed to the page on every call that gets this far.
	    page.appendToPath(this.path, this.pathData, this.brush);
	    
	    // Type 5 is previewed at a third of its width and then set back to its full width.
	    if (this.brush.type == 5) {
	      float width = ((HighlighterBrush)this.brush).getWidth();
		  ((HighlighterBrush)this.brush).applyWidth(0.33f * width);
		  drawPath(canvas);
		  ((HighlighterBrush)this.brush).applyWidth(width);
	    } else {
	      drawPath(canvas);
	    }
	}
	
	public void reset() {
		this.path = new Path();
		this.pathData = new StrokePath();
	}
	
	/**
	 * Reapplies the saved preferences. The brush is rebuilt only when the type changed, a size of
	 * 0 or less keeps the current width, and the colour is used as stored, without the opacity
	 * table that applyBrush applies.
	 */
	public void updateBrush() {
	    int type = this.prefs.getInt("brush_mode") + 1;
	    int size = this.prefs.getPaintSize("paint_size");
	    int color = this.prefs.getHighlightColor();
	    if (this.brush.type != type) {
	      this.brush = Brush.create(type, null);
	    }
	    if (size > 0) {
	      this.brush.setWidth(size);
	    }
	    this.brush.setColor(color);
	    this.brush.updatePaint();
	  }
	
	/**
	 * Switches to the type 20 eraser that Page.hasErase detects; the width changes only when the
	 * saved size is positive.
	 */
	public void ensureEraser() {
	    if (this.brush.type != 20) {
	      this.brush = Brush.create(20, null);
	    }
	    int size = this.prefs.getPaintSize("paint_size");
	    if (size > 0) {
	      this.brush.setWidth(size);
	    }
	    this.brush.updatePaint();
	}
}
