/*
 * Runs a live landmark-tracking demo: it opens the video source named by the first argument, or
 * camera 0, loads the shape, detector and regressor models, and then loops frame by frame. Each
 * frame adds new faces with searchFace, tracks every face, draws the points in red with an fps
 * label, and shows the frame in a window. A background thread turns the shared frame counter into
 * the fps value once a second.
 */
package pers.season.vml.asm;

import javax.swing.JFrame;

import org.opencv.core.Mat;
import org.opencv.core.Point;
import org.opencv.core.Scalar;
import org.opencv.core.Size;
import org.opencv.imgproc.Imgproc;
import org.opencv.videoio.VideoCapture;

import pers.season.vml.statistics.regressor.RegressorSet;
import pers.season.vml.statistics.shape.ShapeModel;
import pers.season.vml.util.FaceDetector;
import pers.season.vml.util.ImUtils;

public class WindowsTest {
	/**
	 * Volatile because the sampling thread reads frameCounting and the main loop reads fps.
	 */
	static volatile int frameCounting = 0, fps = 0;
	public static void main(String[] args) {
		nu.pattern.OpenCV.loadLocally();
		VideoCapture vc = new VideoCapture();
		// An argument (a video file, an image sequence or one image) stands in for the camera.
		if (args.length > 0)
			vc.open(args[0]);
		else
			vc.open(0);
		
		ShapeModel sm = ShapeModel.load("models/shape/", "V", "Z_e");
		FaceDetector fd = FaceDetector.load("models/lbpcascade_frontalface.xml");
		RegressorSet rs = RegressorSet.load("models/regressor/", "patch_76_size61", "refShape", new Size(61, 61));
		VmlAsmInterface vai = VmlAsmInterface.load(sm, fd, rs);
		JFrame win = new JFrame();
		Mat pic = new Mat();
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					while (true) {
						int preFrameCounting = frameCounting;
						Thread.sleep(1000);
						// The number of frames counted during the one-second sleep.
						fps = frameCounting - preFrameCounting;
					}
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		}).start();
		while (true) {
			frameCounting++;
			// The input has ended: the window stays up with the last frame.
			if (!vc.read(pic))
				break;
			// Must run before track so that newly found faces already have starting shapes.
			vai.searchFace(pic, new Size(75, 75), 0.5);
			Mat allFeaturePts = vai.track(pic, new Size(21, 21), 0.2, 3, 4);
			
			// the picture was turned to grayscale by searchFace/track
			Imgproc.cvtColor(pic, pic, Imgproc.COLOR_GRAY2BGR);
			
			for (int i = 0; i < allFeaturePts.cols(); i++) {
				// Each column holds rows/2 points, with x in the even rows and y in the following
				// odd row.
				for (int r = 0; r < allFeaturePts.rows() / 2; r++) {
					Imgproc.circle(pic, new Point(allFeaturePts.get(r * 2, i)[0], allFeaturePts.get(r * 2 + 1, i)[0]), 1, new Scalar(0, 0, 255), 2);
				}
			}
			
			Imgproc.putText(pic, "fps : " + fps, new Point(20, pic.height() - 20), Imgproc.FONT_HERSHEY_PLAIN, 1, new Scalar(0, 0, 255), 2);
			
			ImUtils.imshow(win, pic, 1.0f);
			System.gc();
		}
	}
}
