/*
 * Tests exercise VmlAsmInterface built from a shape model, a cascade face detector and a regressor
 * set, which are loaded once per class and shared by all tests. Each test starts from a fresh
 * interface and a freshly read photo, searches faces, then tracks and checks the points (136
 * values, 68 x,y pairs), the location boxes, overlap removal and mode clamping.
 */
package pers.season.vml.asm;

import static org.junit.Assert.*;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.opencv.core.Core;
import org.opencv.core.CvType;
import org.opencv.core.Mat;
import org.opencv.core.Point;
import org.opencv.core.Rect;
import org.opencv.core.RotatedRect;
import org.opencv.core.Size;
import org.opencv.imgcodecs.Imgcodecs;
import org.opencv.imgproc.Imgproc;

import pers.season.vml.statistics.regressor.RegressorSet;
import pers.season.vml.statistics.shape.ShapeModel;
import pers.season.vml.util.FaceDetector;
import pers.season.vml.util.ImUtils;

public class VmlAsmInterfaceTest {
	static ShapeModel sm;
	static FaceDetector fd;
	static RegressorSet rs;
	VmlAsmInterface vai;
	Mat pic;

	@BeforeClass
	public static void loadModels() {
		// The native OpenCV library has to be loaded before any Mat is made, so it comes before
		// the model loads.
		nu.pattern.OpenCV.loadLocally();
		sm = ShapeModel.load("models/shape/", "V", "Z_e");
		fd = FaceDetector.load("models/lbpcascade_frontalface.xml");
		rs = RegressorSet.load("models/regressor/", "patch_76_size61", "refShape", new Size(61, 61));
	}

	@Before
	public void setUp() {
		// A new interface per test keeps tracked faces from leaking between tests, and pic is
		// reread because tests change it in place.
		vai = VmlAsmInterface.load(sm, fd, rs);
		pic = Imgcodecs.imread("src/test/resources/face.jpg");
	}

	Mat track() {
		return vai.track(pic, new Size(21, 21), 0.2, 3, 4);
	}

	@Test
	public void searchFaceAddsTheFace() {
		vai.searchFace(pic, new Size(75, 75), 0.5);
		assertEquals(1, vai.getTrackingFaceCount());
		// imread loads a three-channel BGR picture, so this asserts that searchFace leaves pic
		// single-channel.
		assertEquals(1, pic.channels());
	}

	@Test
	public void trackPutsPointsOnTheFace() {
		// The head in the photo leans by some 5 degrees; turned by 14 more, its right eye (points
		// 42-47) lies about 20 pixels above its left eye (points 36-41).
		Imgproc.warpAffine(pic, pic, Imgproc.getRotationMatrix2D(new Point(146, 206), 14, 1), pic.size());
		vai.searchFace(pic, new Size(75, 75), 0.5);
		Rect face = fd.searchFace(pic)[0];
		// The jaw reaches a little below the detector's box.
		Rect box = new Rect(face.x - face.width / 10, face.y - face.height / 10, face.width * 6 / 5, face.height * 6 / 5);
		// prev holds the result before the last step, so the final check measures only the last
		// step's movement.
		Mat pts = track(), prev = pts;
		assertEquals(new Size(1, 136), pts.size());
		for (int i = 0; i < 20; i++) {
			prev = pts;
			pts = track();
		}
		for (int r = 0; r < 136; r += 2)
			assertTrue(box.contains(new Point(pts.get(r, 0)[0], pts.get(r + 1, 0)[0])));
		double tilt = 0;
		for (int i = 36; i < 42; i++)
			tilt += (pts.get(2 * i + 1, 0)[0] - pts.get(2 * i + 13, 0)[0]) / 6;
		assertTrue(tilt > 17.5);
		// The norm over all 136 values divided by sqrt(68) is the RMS movement per point, which
		// must be under one pixel.
		assertTrue(Core.norm(prev, pts) / Math.sqrt(68) < 1);
	}

	@Test
	public void locationsSurroundThePoints() {
		vai.searchFace(pic, new Size(75, 75), 0.5);
		Mat pts = track();
		RotatedRect[] loc = vai.getLocation(pts);
		Rect[] rects = vai.getLocationRect(pts);
		assertEquals(1, loc.length);
		assertEquals(1, rects.length);
		for (int r = 0; r < 136; r += 2)
			assertTrue(rects[0].contains(new Point(pts.get(r, 0)[0], pts.get(r + 1, 0)[0])));
		assertTrue(rects[0].contains(loc[0].center));
		assertEquals(rects[0].width, loc[0].size.width, rects[0].width * 0.2);
		assertEquals(rects[0].height, loc[0].size.height, rects[0].height * 0.2);
	}

	@Test
	public void removeOverlapTrackingKeepsOne() {
		vai.searchFace(pic, new Size(75, 75), 0.5);
		// The same face found again with a different last argument is counted separately, giving
		// two faces until overlap removal.
		vai.searchFace(pic, new Size(75, 75), 1);
		assertEquals(2, vai.getTrackingFaceCount());
		vai.removeOverlapTracking(0.5);
		assertEquals(1, vai.getTrackingFaceCount());
	}

	@Test
	public void searchFaceSkipsSmallOverlappingAndMissingFaces() {
		// A 500x500 size argument finds no face, a repeated search adds no duplicate, and an
		// all-zero picture finds none.
		vai.searchFace(pic, new Size(500, 500), 0.5);
		assertEquals(0, vai.getTrackingFaceCount());
		vai.searchFace(pic, new Size(75, 75), 0.5);
		vai.searchFace(pic, new Size(75, 75), 0.5);
		assertEquals(1, vai.getTrackingFaceCount());
		vai = VmlAsmInterface.load(sm, fd, rs);
		vai.searchFace(Mat.zeros(400, 300, CvType.CV_8UC3), new Size(75, 75), 0.5);
		assertEquals(0, vai.getTrackingFaceCount());
	}

	@Test
	public void trackDropsAbnormalShapes() {
		vai.searchFace(pic, new Size(75, 75), 0.5);
		// With 1e-6 as the third argument the face is dropped and track returns zero columns, as
		// it also does with no faces.
		assertEquals(0, vai.track(pic, new Size(21, 21), 1e-6, 3, 4).cols());
		assertEquals(0, vai.getTrackingFaceCount());
		assertEquals(0, track().cols());
	}

	@Test
	public void overlapArea() {
		Rect r = new Rect(0, 0, 10, 10);
		// The first case shares a 5x5 corner; the third only touches at x=10 and counts as zero.
		assertEquals(25, VmlAsmInterface.getOverlapArea(r, new Rect(5, 5, 10, 10)), 0);
		assertEquals(9, VmlAsmInterface.getOverlapArea(r, new Rect(2, 2, 3, 3)), 0);
		assertEquals(0, VmlAsmInterface.getOverlapArea(r, new Rect(10, 0, 10, 10)), 0);
		assertEquals(0, VmlAsmInterface.getOverlapArea(r, new Rect(30, 30, 5, 5)), 0);
	}

	@Test
	public void clampLimitsModesOnly() {
		Mat z = Mat.zeros(10, 1, CvType.CV_32F);
		// z0=60, z1=80 give scale hypot(60, 80)=100, so z4 is cut to the limit, z5 is pulled
		// toward zero, and z6=1 and rows 0-3 stay.
		z.put(0, 0, 60, 80, 500, 700, 1000, -1000, 1);
		sm.clamp(z, 3);
		double limit = 3 * Math.sqrt(ImUtils.loadMat("models/shape/Z_e").get(4, 0)[0]) * 100;
		assertArrayEquals(new float[] { 60, 80, 500, 700 }, get(z.rowRange(0, 4)), 0);
		assertEquals(limit, z.get(4, 0)[0], 1e-3);
		assertTrue(z.get(5, 0)[0] < 0 && z.get(5, 0)[0] > -1000);
		assertEquals(1, z.get(6, 0)[0], 0);
	}

	static float[] get(Mat m) {
		float[] a = new float[(int) m.total()];
		m.clone().get(0, 0, a);
		return a;
	}
}
