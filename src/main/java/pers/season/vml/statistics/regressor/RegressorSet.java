package pers.season.vml.statistics.regressor;

import org.opencv.core.Core;
import org.opencv.core.Mat;
import org.opencv.core.Size;

import pers.season.vml.util.ImUtils;

/**
 * One patch template for each shape point, and the reference shape that the templates were
 * taken around.
 */
public class RegressorSet {
	protected Mat[] patches;
	protected Mat refShape;
	protected Size patchSize, refSize;

	protected RegressorSet() {}

	public static RegressorSet load(String dir, String patchName, String refShapeName, Size patchSize)
	{
		RegressorSet rs = new RegressorSet();
		Mat data = ImUtils.loadMat(dir + patchName);
		rs.patches = new Mat[data.rows()];
		for (int i = 0; i < data.rows(); i++)
			rs.patches[i] = data.row(i).reshape(1, (int) patchSize.height);
		rs.patchSize = patchSize;
		// refShape is a 2n x 1 column of interleaved x, y; the reshape below gives n rows with x
		// in column 0 and y in column 1.
		rs.refShape = ImUtils.loadMat(dir + refShapeName);
		// The reference frame reaches 60 pixels past the shape's right and bottom points.
		Mat ref = rs.refShape.reshape(1, rs.refShape.rows() / 2);
		rs.refSize = new Size(Core.minMaxLoc(ref.col(0)).maxVal + 60, Core.minMaxLoc(ref.col(1)).maxVal + 60);
		return rs;
	}
}
