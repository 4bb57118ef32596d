/*
 * Smooths pointer samples by averaging the last four points and their times, averaging all of them
 * while fewer than four have arrived. reset clears the running sums and should run at the start of
 * each stroke.
 */
package com.teltario.supernotepro.stroke;

public final class PointSmoother
{
	private int count;
	public long time;
	public float x;
	public float y;
	/**
	 * Once three points have arrived, xs[i], ys[i] and times[i] hold sums of the latest 3 - i
	 * samples. For x values 0, 4, 8 and 12 the outputs are 0, 2, 4 and 6, and a following 16 gives
	 * 10.
	 */
	private final float[] xs = new float[3];
	private final float[] ys = new float[3];
	private final long[] times = new long[3];
	
	public final void reset() {
		this.count = 0;
		int i = 0;
		while (i < 3) {
			xs[i] = 0.0F;
			ys[i] = 0.0F;
			times[i] = 0;
			i += 1;
		}
		return;
	}
	
	public final void addPoint(float x1, float y1, long time1) {
		this.count += 1;
		if (this.count < 4)
		{
			int j = 0;
			while (j < count) {
				xs[j] += x1;
				ys[j] += y1;
				times[j] += time1;
				j += 1;
			}
			this.x = (xs[0] / this.count);
			this.y = (ys[0] / this.count);
			// Time uses integer division, so it rounds toward zero.
			this.time = (times[0] / this.count);
			return;
		}
		this.x = ((xs[0] + x1) / 4.0F);
		this.y = ((ys[0] + y1) / 4.0F);
		this.time = ((times[0] + time1) / 4L);
		int i = 0;
		while (i < 2) {
			xs[i] = (xs[(i + 1)] + x1);
			ys[i] = (ys[(i + 1)] + y1);
			times[i] = (times[(i + 1)] + time1);
			i += 1;
		}
		xs[2] = x1;
		ys[2] = y1;
		times[2] = time1;
		return;
	}
}
