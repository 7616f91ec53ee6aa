package pers.season.vml.asm;

import java.util.ArrayList;
import java.util.List;

import org.opencv.core.Core;
import org.opencv.core.CvType;
import org.opencv.core.Mat;
import org.opencv.core.Rect;
import org.opencv.core.RotatedRect;
import org.opencv.core.Size;
import org.opencv.imgproc.Imgproc;

import pers.season.vml.statistics.regressor.RegressorSet;
import pers.season.vml.statistics.regressor.RegressorSetInstance;
import pers.season.vml.statistics.shape.ShapeInstance;
import pers.season.vml.statistics.shape.ShapeModel;
import pers.season.vml.util.FaceDetector;

/**
 * Keeps one regressor instance per tracked face; searchFace adds instances, and track updates them
 * or drops them.
 */
public class VmlAsmInterface {
	protected ShapeModel sm;
	protected FaceDetector fd;
	protected RegressorSet regSet;
	protected List<RegressorSetInstance> regSetList = new ArrayList<RegressorSetInstance>();
	
	protected VmlAsmInterface() {}
	
	public static VmlAsmInterface load(ShapeModel sm, FaceDetector fd, RegressorSet regSet)
	{
		VmlAsmInterface vai = new VmlAsmInterface();
		vai.sm = sm;
		vai.fd = fd;
		vai.regSet = regSet;
		return vai;
	}

	/**
	 * Search all faces in the picture, and then add them to the tracking list.
	 * The picture is converted to grayscale in place.
	 * @param pic input picture
	 * @param minFaceSize minimum face size
	 * @param overlapThreshold overlap threshold between found face and tracking shapes.
	 * If found face have enough overlap area with any of tracking shapes, the found face will be discarded.
	 */
	public void searchFace(Mat pic, Size minFaceSize, double overlapThreshold)
	{
		// Converts in place, so the caller's Mat becomes grayscale.
		if (pic.channels() != 1)
			Imgproc.cvtColor(pic, pic, Imgproc.COLOR_BGR2GRAY);
		
		Rect[] faceRectList = fd.searchFace(pic);
		for (Rect faceRect : faceRectList) {
			if (faceRect.width < minFaceSize.width || faceRect.height < minFaceSize.height)
				continue;
			
			int overlapIndex = -1;
			for (int j = 0; j < regSetList.size(); j++) {
				// Bounding rect of a tracked shape, taken from its current points.
				Rect r = sm.getLocationRect(sm.getZfromX(regSetList.get(j).getCurPts()));
				
				double overlapArea = getOverlapArea(faceRect, r);
				// Either side is enough, so a small face lying inside a larger tracked shape is
				// discarded even though it covers little of that shape.
				if (overlapArea > r.area() * overlapThreshold || overlapArea > faceRect.area() * overlapThreshold) {
					overlapIndex = j;
					break;
				}
			}
			if (overlapIndex < 0) {
				RegressorSetInstance rsi = new RegressorSetInstance(regSet);
				ShapeInstance shape = new ShapeInstance(sm);
				// Starting shape at 0.9 of the face width, centered on the box and moved down by
				// 12% of its height; width / 2 is integer division.
				shape.setFromParams(faceRect.width * 0.9, 0, faceRect.x + faceRect.width / 2, faceRect.y + faceRect.height / 2 + faceRect.height * 0.12);
				rsi.setCurPts(shape.getX());
				regSetList.add(rsi);
			}
		}
	}
	/**
	 * Track all faces in the picture.
	 * @param pic input picture
	 * @param searchSize patch size for track each shape point
	 * @param dropoutThreshold if positive, a tracked shape whose distance to its clamped shape,
	 * relative to the shape scale, exceeds this value is dropped from tracking
	 * @param shapeMaxBias max critical value of shape bias.
	 * When we generate multivariational normal distribution among all shapes in training set, which follows N(0, I),
	 * we can use shapeMaxBias to restrain tracking result within N(0, I) * shapeMaxBias.
	 * @param conservativeParams This values decide how much the model will inherit from previous frame.
	 * @return A list of shape point coordinate.
	 * If tracking boxes matrix is M, then M.get(0, 0), M.get(1, 0) is the x, y pair of No.1 shape point of 1st face
	 * M.get(2, 0), M.get(3, 0) is the x, y pair of No.2 shape point of 1st face
	 * M.get(0, 1), M.get(1, 1) is the x, y pair of No.1 shape point of 2nd face
	 * and so on ......
	 */
	public Mat track(Mat pic, Size searchSize, double dropoutThreshold, double shapeMaxBias, int conservativeParams) {
		if (pic.channels() != 1)
			Imgproc.cvtColor(pic, pic, Imgproc.COLOR_BGR2GRAY);
		// After this the caller's Mat holds 32-bit float data.
		if (pic.type() != CvType.CV_32F)
			pic.convertTo(pic, CvType.CV_32F);
		Mat result = new Mat();
		for (int i = 0; i < regSetList.size(); i++) {
			Mat dstPts = regSetList.get(i).track(pic, searchSize);
			Mat z = sm.getZfromX(dstPts);
			sm.clamp(z, shapeMaxBias);
			Mat clampedPts = sm.getXfromZ(z);
			// Distance moved by clamping, relative to shape scale.
			double abnormal = Core.norm(dstPts, clampedPts) / sm.getScale(z);
			if (dropoutThreshold > 0 && abnormal > dropoutThreshold)
			{
				System.err.println(i + "\t" + abnormal);
				// i-- so the instance shifted into slot i is not skipped. Dropped faces add no
				// column to the result.
				regSetList.remove(i--);
			}
			else {
				// Each face is stored as a row here, and the final transpose turns it into a
				// column.
				result.push_back(clampedPts.t());
				// The next start shape keeps only the first 4 + conservativeParams rows of z and
				// zeroes the rest, so that sum must not exceed z.rows().
				Mat nxtZ = Mat.zeros(z.size(), z.type());
				z.rowRange(0, 4 + conservativeParams).copyTo(nxtZ.rowRange(0, 4 + conservativeParams));
				regSetList.get(i).setCurPts(sm.getXfromZ(nxtZ));
			}
		}
		// With no tracked faces the result has no columns (an empty Mat cannot be transposed).
		return result.empty() ? result : result.t();
	}
	
	/**
	 * Get the tracking shape locations.
	 * @param allFeaturePts shape point matrix.
	 * @return tracking shape locations
	 */
	public RotatedRect[] getLocation(Mat allFeaturePts)
	{
		RotatedRect[] result = new RotatedRect[allFeaturePts.cols()];
		for (int i = 0; i < allFeaturePts.cols(); i++)
		{
			result[i] = sm.getLocation(sm.getZfromX(allFeaturePts.col(i)));
		}
		return result;
	}
	/**
	 * Get the tracking shape boundary rectangles.
	 * @param allFeaturePts shape point matrix.
	 * @return tracking shape boundary rectangles
	 */
	public Rect[] getLocationRect(Mat allFeaturePts)
	{
		Rect[] result = new Rect[allFeaturePts.cols()];
		for (int i = 0; i < allFeaturePts.cols(); i++)
		{
			result[i] = sm.getLocationRect(sm.getZfromX(allFeaturePts.col(i)));
		}
		return result;
	}

	/**
	 * Remove tracking shapes if they overlap with each other.
	 * @param overlapThreshold overlap threshold. If tracking shapes have enough overlap with each other,
	 * one of them will be discarded.
	 */
	public void removeOverlapTracking(double overlapThreshold)
	{
		for (int i = 0; i < regSetList.size(); i++) {
			int overlapIndex = -1;
			for (int j = 0; j < regSetList.size(); j++) {
				if (j == i)
					continue;
				Rect r1, r2;
				r1 = sm.getLocationRect(sm.getZfromX(regSetList.get(i).getCurPts()));
				r2 = sm.getLocationRect(sm.getZfromX(regSetList.get(j).getCurPts()));
				
				double overlapArea = getOverlapArea(r1, r2);
				// Unlike searchFace, both rects must exceed the threshold. After a removal,
				// indices shift, so the scan restarts; each call removes one shape.
				if (overlapArea > overlapThreshold * r1.area() && overlapArea > overlapThreshold * r2.area()) {
					overlapIndex = j;
					break;
				}
			}
			if (overlapIndex >= 0) {
				regSetList.remove(overlapIndex);
				removeOverlapTracking(overlapThreshold);
				return;
			}
		}
	}
	public int getTrackingFaceCount()
	{
		return regSetList.size();
	}
	
	/** utility function for get overlap area of r1 r2*/
	protected static double getOverlapArea(Rect r1, Rect r2)
	{
		// Sum of widths minus the span of their union; a negative value means no overlap. For x
		// ranges 0..10 and 5..20, 10+15-20 = 5. Rects that only touch give 0.
		double overlapWidth = r1.width + r2.width - (Math.max(r1.x + r1.width, r2.x + r2.width) - Math.min(r1.x, r2.x));
		if (overlapWidth < 0) return 0;
		
		double overlapHeight = r1.height + r2.height - (Math.max(r1.y + r1.height, r2.y + r2.height) - Math.min(r1.y, r2.y));
		if (overlapHeight < 0) return 0;
		return overlapWidth * overlapHeight;
	}
}
