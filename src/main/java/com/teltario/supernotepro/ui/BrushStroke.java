/*
 * Draws a small sample of a pen stroke inside a fixed horizontal band, as a preview. The
 * constructor works out all geometry once from the band's centre line, its start and end x, the
 * curve height, the rectangle height and the handle size. That geometry covers a straight line, a
 * rounded rectangle, an S-curve built from two quadratic halves, and a StrokeGuides object for the
 * line-and-handle shape. Callers set the colour, strokeWidth and shapeType, then call draw. Draw
 * picks the shape from shapeType and, for brush shapes, renders the S-curve with a freshly created
 * Brush.
 */
package com.teltario.supernotepro.ui;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;

import com.teltario.supernotepro.brush.Brush;
import com.teltario.supernotepro.brush.HighlighterBrush;
import com.teltario.supernotepro.brush.SketchBrush;

public final class BrushStroke {
   /**
    * ARGB colour used by whichever paint or brush draw uses; it is 0 until setColor is called.
    */
   private int color;
   /**
    * Created on the first highlighter or sketch draw and reused by later draws.
    */
   private BezierCurve brushHelper;
   /**
    * Width given to the paints and brush at each draw; the constructor also applies the default 7
    * to the paints it styles.
    */
   public float strokeWidth = 7.0F;
   /**
    * Selects the drawn shape: -1 draws nothing, 1 a line, 2 a rounded rectangle, 3 the guide line
    * with a handle circle, and any other value a brush of type shapeType + 1.
    */
   public int shapeType = -1;
   /**
    * Scratch path that is rewound and reused for each highlighter segment.
    */
   private Path path = new Path();
   private final float strokeHeight;
   private final float curveHeight;
   /**
    * Package-visible so StrokeGuides can read the band geometry when it is built.
    */
   final float centerY;
   final float handleSize;
   final float endX;
   final float startX;
   private PointF lineStart;
   private PointF lineEnd;
   private PointF curveStart;
   private PointF curveMid;
   private PointF curveEnd;
   private PointF controlPoint1;
   private PointF controlPoint2;
   private Path curvePath;
   private RectF rect;
   private Paint linePaint;
   private Paint rectPaint;
   private StrokeGuides guides;

   /**
    * Example: startX 0, endX 100, centerY 50, curveHeight 20 and strokeHeight 30 give a curve
    * through (50, 50) with control points (25, 60) and (75, 40), and a rectangle from (25, 35) to
    * (75, 65).
    */
   public BrushStroke(float centerY, float strokeHeight, float curveHeight, float handleSize, float startX, float endX) {
      this.centerY = centerY;
      this.strokeHeight = strokeHeight;
      this.curveHeight = curveHeight;
      this.handleSize = handleSize;
      this.startX = startX;
      this.endX = endX;
      this.linePaint = new Paint();
      this.stylePaint(this.linePaint);
      this.lineStart = new PointF(this.startX, this.centerY);
      this.lineEnd = new PointF(this.endX, this.centerY);
      this.curvePath = new Path();
      this.curveStart = new PointF(this.startX, this.centerY);
      this.curveMid = new PointF((this.startX + this.endX) / 2.0F, this.centerY);
      this.curveEnd = new PointF(this.endX, this.centerY);
      // The first control point sits halfway between start and middle, half the curve height below
      // the centre line; the second mirrors it above, which gives the S shape.
      this.controlPoint1 = new PointF(((this.startX + this.endX) / 2.0F + this.startX) / 2.0F, this.centerY + this.curveHeight / 2.0F);
      this.controlPoint2 = new PointF(((this.startX + this.endX) / 2.0F + this.endX) / 2.0F, this.centerY - this.curveHeight / 2.0F);
      this.curvePath.moveTo(this.curveStart.x, this.curveStart.y);
      this.curvePath.quadTo(this.controlPoint1.x, this.controlPoint1.y, this.curveMid.x, this.curveMid.y);
      // A new contour starts at the middle point, so both quadratic halves meet there.
      this.curvePath.moveTo(this.curveMid.x, this.curveMid.y);
      this.curvePath.quadTo(this.controlPoint2.x, this.controlPoint2.y, this.curveEnd.x, this.curveEnd.y);
      this.rectPaint = new Paint();
      this.stylePaint(this.rectPaint);
      this.rect = new RectF();
      // The rectangle spans the middle half of the band horizontally and strokeHeight vertically,
      // centred on the line.
      this.rect.set(((this.startX + this.endX) / 2.0F + this.startX) / 2.0F, this.centerY - this.strokeHeight / 2.0F, ((this.startX + this.endX) / 2.0F + this.endX) / 2.0F, this.centerY + this.strokeHeight / 2.0F);
      // Built last because StrokeGuides reads the final fields assigned above.
      this.guides = new StrokeGuides(this);
   }

   /**
    * Shared with StrokeGuides; it uses the strokeWidth current at the time, and draw resets the
    * width before drawing lines, rectangles and guides.
    */
   void stylePaint(Paint paint) {
      paint.setAntiAlias(true);
      paint.setStyle(Paint.Style.STROKE);
      paint.setStrokeWidth(this.strokeWidth);
      paint.setStrokeCap(Paint.Cap.ROUND);
   }

   public final void setColor(int color) {
      this.color = color;
   }

   protected final void draw(Canvas canvas) {
      // Only one of the two second-half while loops uses this counter, and a call runs at most one
      // of them, so it starts from 0.
      int i = 0;
      if(this.shapeType != -1) {
         if(this.shapeType == 1) {
            this.linePaint.setColor(this.color);
            this.linePaint.setStrokeWidth(this.strokeWidth);
            canvas.drawLine(this.lineStart.x, this.lineStart.y, this.lineEnd.x, this.lineEnd.y, this.linePaint);
         } else if(this.shapeType == 2) {
            this.rectPaint.setColor(this.color);
            this.rectPaint.setStrokeWidth(this.strokeWidth);
            canvas.drawRoundRect(this.rect, 2.0F, 2.0F, this.rectPaint);
         } else if(this.shapeType == 3) {
            StrokeGuides strokeGuides = this.guides;
            // The guide paint takes the owner's current width and colour on every draw, which also
            // undoes the width of 1 set for the circle below.
            strokeGuides.linePaint.setStrokeWidth(strokeGuides.owner.strokeWidth);
            strokeGuides.linePaint.setColor(strokeGuides.owner.color);
            canvas.drawLine(strokeGuides.startPoint.x, strokeGuides.startPoint.y, strokeGuides.midPoint.x, strokeGuides.midPoint.y, strokeGuides.linePaint);
            strokeGuides.linePaint.setStrokeWidth(1.0F);
            // The circle is drawn with a hairline width of 1, whatever strokeWidth is.
            canvas.drawCircle(strokeGuides.endPoint.x, strokeGuides.endPoint.y, strokeGuides.radius, strokeGuides.linePaint);
         } else {
            // A new brush is made on every draw and is given this stroke's width and colour before
            // it paints.
            Brush brush = Brush.create(this.shapeType + 1, null);
            brush.setWidth(this.strokeWidth);
            brush.setColor(this.color);
            brush.updatePaint();
            if(brush.type == 5) {
               if(this.brushHelper == null) {
                  this.brushHelper = new BezierCurve();
               }

               // The highlighter uses a fixed tolerance of 2, unlike the width-based tolerance of
               // the sketch branch.
               this.brushHelper.setTolerance(2.0F);
               this.brushHelper.subdivide(this.curveStart, this.controlPoint1, this.curveMid);
               // The subdivided points are read back through static BezierCurve accessors, so each
               // half is consumed before the next subdivide call and reread after it.
               int count = BezierCurve.getPointCount();
               PointF[] points = BezierCurve.getPoints();
               HighlighterBrush highlighter = (HighlighterBrush)brush;
               // applyWidth sets 0, then each segment calls adjustWidth with +0.01 here and -0.01
               // on the second half; with equal segment counts on both halves the two adjustments
               // cancel.
               highlighter.applyWidth(0.0F);

               // the stroke widens along the first half of the curve
               for(int j = 0; j < count - 1; ++j) {
                  // Rewinding leaves only the current two-point segment in the path, so each
                  // brush.draw call paints one segment with the width just set.
                  this.path.rewind();
                  this.path.moveTo(points[j].x, points[j].y);
                  this.path.lineTo(points[j + 1].x, points[j + 1].y);
                  highlighter.adjustWidth(0.01F);
                  brush.draw(canvas, this.path);
               }

               // The second half runs from the middle through the second control point to the end.
               this.brushHelper.subdivide(this.curveMid, this.controlPoint2, this.curveEnd);
               count = BezierCurve.getPointCount();
               points = BezierCurve.getPoints();

               // and narrows again along the second half
               while(i < count - 1) {
                  this.path.rewind();
                  this.path.moveTo(points[i].x, points[i].y);
                  this.path.lineTo(points[i + 1].x, points[i + 1].y);
                  highlighter.adjustWidth(-0.01F);
                  brush.draw(canvas, this.path);
                  ++i;
               }

               return;
            }

            if(brush.type == 6) {
               if(this.brushHelper == null) {
                  this.brushHelper = new BezierCurve();
               }

               // The tolerance scales with width, so the default width 7 gives 14.
               this.brushHelper.setTolerance(this.strokeWidth * 2.0F);
               this.brushHelper.subdivide(this.curveStart, this.controlPoint1, this.curveMid);
               int count = BezierCurve.getPointCount();
               PointF[] points = BezierCurve.getPoints();
               // One scratch rect is passed for both rectangle arguments; this code does not read
               // it again.
               Rect dirty = new Rect();
               SketchBrush sketch = (SketchBrush)brush;
               // The seed is reset and the stroke begins at the first subdivided point; each later
               // point extends it.
               sketch.resetSeed();
               sketch.startStroke(points[0].x, points[0].y);

               for(int j = 0; j < count - 1; ++j) {
                  // Using index j + 1 skips point 0, which startStroke has already taken.
                  sketch.drawStroke(canvas, dirty, dirty, points[j + 1].x, points[j + 1].y);
               }

               this.brushHelper.subdivide(this.curveMid, this.controlPoint2, this.curveEnd);
               count = BezierCurve.getPointCount();
               points = BezierCurve.getPoints();

               // There is no new startStroke here, so the second half continues the same sketch
               // stroke; starting at index 1 skips that half's first point.
               while(i < count - 1) {
                  sketch.drawStroke(canvas, dirty, dirty, points[i + 1].x, points[i + 1].y);
                  ++i;
               }

               return;
            }

            // Every other brush type paints the precomputed two-contour S-curve in one call.
            brush.draw(canvas, this.curvePath);
         }

      }
   }
}
