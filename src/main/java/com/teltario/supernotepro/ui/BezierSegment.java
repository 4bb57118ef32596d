/*
 * Holds reusable control points for one piece of a BezierCurve subdivision, plus a reference to
 * its owning curve.
 */
package com.teltario.supernotepro.ui;

import android.graphics.PointF;

public final class BezierSegment {
    final BezierCurve owner;
    PointF[] points;

    public BezierSegment(BezierCurve owner) {
        this.points = new PointF[8];
        this.owner = owner;
        for (int i = 0; i < this.points.length; i++) {
            this.points[i] = new PointF();
        }
    }
}
