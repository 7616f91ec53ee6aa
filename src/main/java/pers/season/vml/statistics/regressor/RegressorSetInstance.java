package pers.season.vml.statistics.regressor;

import org.opencv.core.Core;
import org.opencv.core.CvType;
import org.opencv.core.Mat;
import org.opencv.core.Point;
import org.opencv.core.Size;
import org.opencv.imgproc.Imgproc;

/**
 * The current points of one tracked face.
 */
public class RegressorSetInstance {
	protected RegressorSet rs;
	protected Mat curPts;

	public RegressorSetInstance(RegressorSet rs)
	{
		this.rs = rs;
	}

	public Mat getCurPts()
	{
		return curPts;
	}

	public void setCurPts(Mat pts)
	{
		curPts = pts;
	}

	/**
	 * One tracking step: the picture is warped into the reference frame, each point moves to the
	 * best match of its template within searchSize around it, and the points are mapped back.
	 * The current points are left to the caller.
	 * @param pic grayscale float picture
	 * @param searchSize search area of each point
	 * @return moved points (2n x 1)
	 */
	public Mat track(Mat pic, Size searchSize)
	{
		// M maps the current points onto the reference shape, so the search runs at the scale and
		// rotation the templates were taken at. curPts must be set first and hold as many points
		// as refShape.
		Mat M = getSimilarity(curPts, rs.refShape), inv = new Mat();
		Mat warped = new Mat(), window = new Mat(), match = new Mat(), pts = new Mat();
		Imgproc.warpAffine(pic, warped, M, rs.refSize);
		// reshape(2) gives n two-channel rows, the point layout Core.transform works on.
		Core.transform(curPts.reshape(2), pts, M);
		// A window of search + patch - 1 makes matchTemplate yield exactly searchSize scores, e.g.
		// 21 + 61 - 1 = 81 gives 21 x 21.
		Size windowSize = new Size(searchSize.width + rs.patchSize.width - 1, searchSize.height + rs.patchSize.height - 1);
		float[] p = new float[2];
		// Point i is matched with patches[i], so the two must be in the same order.
		for (int i = 0; i < pts.rows(); i++) {
			pts.get(i, 0, p);
			Imgproc.getRectSubPix(warped, windowSize, new Point(p[0], p[1]), window);
			Imgproc.matchTemplate(window, rs.patches[i], match, Imgproc.TM_CCOEFF_NORMED);
			Point best = Core.minMaxLoc(match).maxLoc;
			// A best match at the window centre means no move, e.g. index 10 of 21.
			pts.put(i, 0, p[0] + best.x - (searchSize.width - 1) / 2, p[1] + best.y - (searchSize.height - 1) / 2);
		}
		Imgproc.invertAffineTransform(M, inv);
		Core.transform(pts, pts, inv);
		// Back to a 2n x 1 column laid out like curPts.
		return pts.reshape(1, curPts.rows());
	}

	/** least-squares similarity transform (2 x 3) that maps the points src onto dst */
	protected static Mat getSimilarity(Mat src, Mat dst)
	{
		// Both must be interleaved x, y of equal length; get into a float[] needs CV_32F.
		float[] s = new float[(int) src.total()], d = new float[s.length];
		src.get(0, 0, s);
		dst.get(0, 0, d);
		int n = s.length / 2;
		double sx = 0, sy = 0, dx = 0, dy = 0, a = 0, b = 0, norm = 0;
		for (int i = 0; i < n; i++) {
			sx += s[2 * i] / n;
			sy += s[2 * i + 1] / n;
			dx += d[2 * i] / n;
			dy += d[2 * i + 1] / n;
		}
		// a and b come out as scale * cos and scale * sin of the rotation; norm is zero when all
		// src points coincide.
		for (int i = 0; i < n; i++) {
			double x = s[2 * i] - sx, y = s[2 * i + 1] - sy, u = d[2 * i] - dx, v = d[2 * i + 1] - dy;
			a += x * u + y * v;
			b += x * v - y * u;
			norm += x * x + y * y;
		}
		a /= norm;
		b /= norm;
		Mat M = new Mat(2, 3, CvType.CV_64F);
		// The translation sends src's centroid onto dst's. Example: src (0,0),(1,0) onto dst
		// (0,0),(0,2) gives a = 0, b = 2, a 90 degree turn with scale 2 and no shift.
		M.put(0, 0, a, -b, dx - a * sx + b * sy, b, a, dy - b * sx - a * sy);
		return M;
	}
}
