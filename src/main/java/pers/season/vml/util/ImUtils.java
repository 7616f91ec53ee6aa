package pers.season.vml.util;

import java.awt.image.BufferedImage;
import java.awt.image.DataBufferByte;
import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.UncheckedIOException;

import javax.swing.ImageIcon;
import javax.swing.JFrame;
import javax.swing.JLabel;

import org.opencv.core.CvType;
import org.opencv.core.Mat;
import org.opencv.core.Size;
import org.opencv.imgproc.Imgproc;

public class ImUtils {
	/**
	 * Show a picture in a window, in place of the one shown before.
	 * The first call sizes the window and makes it visible.
	 * @param win window
	 * @param pic picture of 1 or 3 (BGR) channels, 8-bit or float holding 0-255
	 * @param scale resize ratio
	 */
	public static void imshow(JFrame win, Mat pic, float scale)
	{
		Mat tmp = new Mat();
		// Values outside 0-255 saturate and floats are rounded; the channel count is kept.
		pic.convertTo(tmp, CvType.CV_8U);
		// An empty Size makes resize take the output size from the scale factors.
		Imgproc.resize(tmp, tmp, new Size(), scale, scale);
		BufferedImage img = new BufferedImage(tmp.cols(), tmp.rows(), tmp.channels() == 1 ? BufferedImage.TYPE_BYTE_GRAY : BufferedImage.TYPE_3BYTE_BGR);
		// Copies straight into the image's backing array, whose layout matches the continuous
		// 8-bit rows of tmp.
		tmp.get(0, 0, ((DataBufferByte) img.getRaster().getDataBuffer()).getData());
		// Only the first call adds the label; later calls swap the icon of that one label.
		if (win.getContentPane().getComponentCount() == 0) {
			win.add(new JLabel());
			win.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
		}
		((JLabel) win.getContentPane().getComponent(0)).setIcon(new ImageIcon(img));
		// pack runs only once, so later pictures of another size do not resize the window.
		if (!win.isVisible()) {
			win.pack();
			win.setVisible(true);
		}
	}

	/**
	 * Load a model matrix file: big-endian int rows, int cols, then rows * cols floats, row-major.
	 * @param file file path
	 * @return CV_32F matrix
	 */
	public static Mat loadMat(String file)
	{
		// DataInputStream reads big-endian, as the file format requires.
		try (DataInputStream in = new DataInputStream(new BufferedInputStream(new FileInputStream(file)))) {
			// Arguments are evaluated left to right, so the first int is rows and the second cols.
			Mat m = new Mat(in.readInt(), in.readInt(), CvType.CV_32F);
			float[] data = new float[(int) m.total()];
			for (int i = 0; i < data.length; i++)
				data[i] = in.readFloat();
			m.put(0, 0, data);
			return m;
		} catch (IOException e) {
			// A short file ends in an EOFException, which is wrapped like any other read error.
			throw new UncheckedIOException(e);
		}
	}
}
