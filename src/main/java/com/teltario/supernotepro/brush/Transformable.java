package com.teltario.supernotepro.brush;

import android.graphics.Matrix;

/**
 * Each call builds and returns a new Matrix.
 */
public interface Transformable
{
	/**
	 * Expresses the transformable as matrix.
	 * 
	 * @return the matrix
	 */
    Matrix toMatrix();
}
