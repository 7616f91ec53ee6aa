package pers.season.vml.statistics.shape;

import org.opencv.core.Mat;

public class ShapeInstance {
	protected ShapeModel sm;
	protected Mat Z;

	public ShapeInstance(ShapeModel sm)
	{
		this.sm = sm;
		// One entry per column of V, all zero, so getX puts every point at the origin until set.
		Z = Mat.zeros(sm.V.cols(), 1, sm.V.type());
	}

	/**
	 * Set the shape to the mean shape, scaled, turned and moved.
	 * @param width shape width
	 * @param theta rotation in radians
	 * @param x centroid x
	 * @param y centroid y
	 */
	public void setFromParams(double width, double theta, double x, double y)
	{
		// e.g. width 150 over a mean width of 75 gives s = 2; for 68 points sqrtN is sqrt(68).
		double s = width / sm.meanSize.width, sqrtN = Math.sqrt(sm.V.rows() / 2);
		// Only z0-z3 are written; shape modes keep their values.
		Z.put(0, 0, s * Math.cos(theta), s * Math.sin(theta), x * sqrtN, y * sqrtN);
	}

	public Mat getX()
	{
		return sm.getXfromZ(Z);
	}
}
