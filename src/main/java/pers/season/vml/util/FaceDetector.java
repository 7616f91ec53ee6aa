package pers.season.vml.util;

import org.opencv.core.Mat;
import org.opencv.core.MatOfRect;
import org.opencv.core.Rect;
import org.opencv.objdetect.CascadeClassifier;

public class FaceDetector {
	protected CascadeClassifier classifier;

	protected FaceDetector() {}

	public static FaceDetector load(String cascadeFile)
	{
		FaceDetector fd = new FaceDetector();
		fd.classifier = new CascadeClassifier(cascadeFile);
		return fd;
	}

	/**
	 * Search faces in the picture.
	 * @param pic 8-bit grayscale picture
	 * @return face boxes
	 */
	public Rect[] searchFace(Mat pic)
	{
		MatOfRect faces = new MatOfRect();
		// Uses the classifier's default scale and neighbour settings; an empty array comes back
		// when nothing is found.
		classifier.detectMultiScale(pic, faces);
		return faces.toArray();
	}
}
