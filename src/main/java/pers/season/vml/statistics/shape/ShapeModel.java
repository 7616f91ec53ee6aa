package pers.season.vml.statistics.shape;

import org.opencv.core.Core;
import org.opencv.core.Core.MinMaxLocResult;
import org.opencv.core.Mat;
import org.opencv.core.Point;
import org.opencv.core.Rect;
import org.opencv.core.RotatedRect;
import org.opencv.core.Size;
import org.opencv.imgproc.Imgproc;

import pers.season.vml.util.ImUtils;

/**
 * Shape model X = V Z: z0, z1 hold scale and rotation, z2, z3 the position (centroid * sqrt(n)),
 * and the rest the modes of variation, whose variances are Z_e.
 */
public class ShapeModel {
	protected Mat V, Z_e;
	/** width and height of the mean shape (column 0 of V) */
	protected Size meanSize;

	protected ShapeModel() {}

	public static ShapeModel load(String dir, String vName, String zeName)
	{
		ShapeModel sm = new ShapeModel();
		sm.V = ImUtils.loadMat(dir + vName);
		sm.Z_e = ImUtils.loadMat(dir + zeName);
		// clone first: a single column of a wider matrix is not continuous, and reshape needs
		// continuous data.
		Mat mean = sm.V.col(0).clone().reshape(1, sm.V.rows() / 2);
		MinMaxLocResult x = Core.minMaxLoc(mean.col(0)), y = Core.minMaxLoc(mean.col(1));
		// Extent of the mean shape in model units; setFromParams and getLocation scale it.
		sm.meanSize = new Size(x.maxVal - x.minVal, y.maxVal - y.minVal);
		return sm;
	}

	public Mat getZfromX(Mat X)
	{
		Mat Z = new Mat();
		// Z = V^T X, the projection of X onto the columns of V.
		Core.gemm(V, X, 1, new Mat(), 0, Z, Core.GEMM_1_T);
		return Z;
	}

	public Mat getXfromZ(Mat Z)
	{
		Mat X = new Mat();
		Core.gemm(V, Z, 1, new Mat(), 0, X);
		return X;
	}

	public double getScale(Mat Z)
	{
		// Length of (z0, z1), e.g. (60, 80) gives 100.
		return Math.hypot(Z.get(0, 0)[0], Z.get(1, 0)[0]);
	}

	/**
	 * Limit each shape mode (z4 and up) to +-maxBias * sqrt(Z_e) * scale, in place.
	 */
	public void clamp(Mat Z, double maxBias)
	{
		double scale = getScale(Z);
		// Starting at 4 leaves scale, rotation and position untouched. Zero scale gives a zero
		// limit, forcing every mode to 0.
		for (int i = 4; i < Z.rows(); i++) {
			double limit = maxBias * Math.sqrt(Z_e.get(i, 0)[0]) * scale;
			Z.put(i, 0, Math.max(-limit, Math.min(limit, Z.get(i, 0)[0])));
		}
	}

	/** the mean shape's box at the shape's scale, rotation and centroid */
	public RotatedRect getLocation(Mat Z)
	{
		// The centroid is z2, z3 divided by sqrt(n); the angle is atan2(z1, z0), in degrees as
		// RotatedRect expects.
		double scale = getScale(Z), sqrtN = Math.sqrt(V.rows() / 2);
		return new RotatedRect(new Point(Z.get(2, 0)[0] / sqrtN, Z.get(3, 0)[0] / sqrtN),
				new Size(meanSize.width * scale, meanSize.height * scale), Math.toDegrees(Math.atan2(Z.get(1, 0)[0], Z.get(0, 0)[0])));
	}

	/** bounding rect of the shape's points */
	public Rect getLocationRect(Mat Z)
	{
		// reshape(2) turns the 2n x 1 column into n points.
		return Imgproc.boundingRect(getXfromZ(Z).reshape(2));
	}
}
