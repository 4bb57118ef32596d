/*
 * Flattens a curve given by three points into a polyline stored in a static array of up to 500
 * points. subdivide seeds the first cached segment, then uses cachedSegments as a stack: a segment
 * that is not flat is split in two, and a flat one emits its end points through addPoint. Callers
 * then read getPoints() and use only the first getPointCount() entries. The array and the count
 * are static, so every instance shares and overwrites the same output.
 */
package com.teltario.supernotepro.ui;

import android.graphics.PointF;

public final class BezierCurve {
    static int pointCount;
    static PointF[] flattenedPoints = new PointF[500];
    BezierSegment[] cachedSegments = new BezierSegment[100];
    private float tolerance = 2.5f;

    public BezierCurve() {
        for (int i = 0; i < this.cachedSegments.length; i++) {
            this.cachedSegments[i] = new BezierSegment(this);
        }
        // Every new instance re-creates the shared PointF objects, replacing any that a caller
        // still holds from getPoints().
        for (int j = 0; j < flattenedPoints.length; j++) {
            flattenedPoints[j] = new PointF();
        }
    }

    public static int getPointCount() {
        return pointCount;
    }

    private static void addPoint(PointF point) {
        // A point is kept when the array is empty, or when there is room and it differs from the
        // last kept point by at least 0.5 on either axis. Near-duplicates and anything past 500
        // points are dropped.
        if (pointCount <= 0 || (pointCount < 500 && !(Math.abs(flattenedPoints[pointCount - 1].y - point.y) < 0.5d && Math.abs(flattenedPoints[pointCount - 1].x - point.x) < 0.5d))) {
            flattenedPoints[pointCount].set(point);
            pointCount++;
        }
    }

    private boolean isFlat(PointF point1, PointF point2) {
        // Flatness is the Manhattan distance compared against tolerance: (0,0) and (1,1) give 2,
        // which is flat under the default 2.5.
        return ((float) (Math.abs(point1.y - point2.y) + Math.abs(point1.x - point2.x))) < this.tolerance;
    }

    public static PointF[] getPoints() {
        return flattenedPoints;
    }

    public final void setTolerance(float tolerance) {
        this.tolerance = tolerance;
    }

    // Flattens the curve by repeated midpoint subdivision until each segment is within tolerance.
    public final void subdivide(PointF p1, PointF p2, PointF p3) {
        pointCount = 0;
        this.cachedSegments[0].points[0].set(p1);
        this.cachedSegments[0].points[1].set(p2);
        // The middle input point fills both inner control slots.
        this.cachedSegments[0].points[2].set(p2);
        this.cachedSegments[0].points[3].set(p3);
        addPoint(p1);
        int curve = 0;
        // curve is the stack top. The loop ends when it drops below 0 after the last flat piece,
        // or when it reaches 99 and no slot is left to split into.
        while (curve >= 0 && curve < this.cachedSegments.length - 1) {
            if (!isFlat(this.cachedSegments[curve].points[0], this.cachedSegments[curve].points[1]) || !isFlat(this.cachedSegments[curve].points[2], this.cachedSegments[curve].points[3])) {
                BezierSegment left = this.cachedSegments[curve + 1];
                PointF leftPoint0 = left.points[0];
                PointF leftPoint1 = left.points[1];
                PointF leftPoint2 = left.points[2];
                PointF leftPoint3 = left.points[3];
                BezierSegment right = this.cachedSegments[curve];
                PointF rightPoint0 = right.points[0];
                PointF rightPoint1 = right.points[1];
                PointF rightPoint2 = right.points[2];
                PointF rightPoint3 = right.points[3];
                // Example on x with ends 0 and 8 and inner point 4: the halves are 0,2,2,4 (pushed
                // at curve+1) and 4,6,6,8 (kept at curve), and the left half is processed first.
                float temp12 = (rightPoint0.x + rightPoint1.x) / 2.0f;
                float temp23 = (rightPoint1.x + rightPoint3.x) / 2.0f;
                leftPoint0.x = rightPoint0.x;
                leftPoint1.x = temp12;
                leftPoint2.x = temp12;
                rightPoint3.x = rightPoint3.x;
                rightPoint2.x = temp23;
                rightPoint1.x = temp23;
                leftPoint3.x = (temp12 + temp23) / 2.0f;
                rightPoint0.x = leftPoint3.x;
                temp12 = (rightPoint0.y + rightPoint1.y) / 2.0f;
                temp23 = (rightPoint1.y + rightPoint3.y) / 2.0f;
                leftPoint0.y = rightPoint0.y;
                leftPoint1.y = temp12;
                leftPoint2.y = temp12;
                rightPoint3.y = rightPoint3.y;
                rightPoint2.y = temp23;
                rightPoint1.y = temp23;
                leftPoint3.y = (temp12 + temp23) / 2.0f;
                rightPoint0.y = leftPoint3.y;
                curve++;
            } else {
                addPoint(this.cachedSegments[curve].points[2]);
                addPoint(this.cachedSegments[curve].points[3]);
                curve--;
            }
        }
    }
}
