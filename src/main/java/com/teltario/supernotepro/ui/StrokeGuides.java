/*
 * Holds the geometry and paints for BrushStroke's line-and-handle shape, which BrushStroke.draw
 * reads directly. The shape is a line from the band start to its middle and a circle whose right
 * edge touches the band end.
 */
package com.teltario.supernotepro.ui;

import android.graphics.Paint;
import android.graphics.PointF;

final class StrokeGuides {
   Paint linePaint;
   PointF startPoint;
   PointF midPoint;
   Paint circlePaint;
   PointF endPoint;
   float radius;
   final BrushStroke owner;
   public StrokeGuides(BrushStroke owner) {
      this.owner = owner;
      this.linePaint = new Paint();
      owner.stylePaint(this.linePaint);
      this.startPoint = new PointF(owner.startX, owner.centerY);
      this.midPoint = new PointF((owner.startX + owner.endX) / 2.0F, owner.centerY);
      this.circlePaint = new Paint();
      owner.stylePaint(this.circlePaint);
      // Example: endX 100 and handleSize 20 put the centre at x 90, with radius 10.
      this.endPoint = new PointF(owner.endX - owner.handleSize / 2.0F, owner.centerY);
      this.radius = owner.handleSize / 2.0F;
   }
}
