import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The 3D map: the map texture lies on a plane tilted back by rootx degrees (and turned by rooty,
 * rootz about the vertical and the view axis), seen in perspective from the camera at
 * (tx, ty, tz) looking along -z. Drawn pixel by pixel with plain MIDP drawing.
 */
public class Plane {
	int w, h;
	// texture pixels, tw x th
	int[] tex;
	int tw, th;
	// the frame drawn by paint
	int[] frame;
	// plane axes u, v and its normal n (the plane passes through the origin); camera position c
	double[] u = new double[3], v = new double[3], n = new double[3], c = new double[3];

	public Plane(int w, int h) {
		this.w = w;
		this.h = h;
		frame = new int[w * h];
	}

	public synchronized void setTexture(Image image) {
		tw = image.getWidth();
		th = image.getHeight();
		// The pixel buffer is reused while the texture size stays the same.
		if (tex == null || tex.length != tw * th)
			tex = new int[tw * th];
		image.getRGB(tex, 0, tw, 0, 0, tw, th);
	}

	public synchronized void update(float rootx, float rooty, float rootz, float tx, float ty, float tz) {
		double a = Math.toRadians(rootx), b = Math.toRadians(rooty), g = Math.toRadians(rootz);
		double[][] axes = { u, v, n };
		for (int i = 0; i < 3; i++) {
			double[] p = axes[i];
			// Each unit axis is turned about x, then y, then z; changing the order changes the
			// result.
			double x = i == 0 ? 1 : 0, y = i == 1 ? 1 : 0, z = i == 2 ? 1 : 0, t;
			// about x, the top going away from the viewer
			t = y * Math.cos(a) + z * Math.sin(a);
			z = z * Math.cos(a) - y * Math.sin(a);
			y = t;
			// about y
			t = x * Math.cos(b) + z * Math.sin(b);
			z = z * Math.cos(b) - x * Math.sin(b);
			x = t;
			// about z
			t = x * Math.cos(g) - y * Math.sin(g);
			y = x * Math.sin(g) + y * Math.cos(g);
			x = t;
			p[0] = x;
			p[1] = y;
			p[2] = z;
		}
		c[0] = tx;
		c[1] = ty;
		c[2] = tz;
	}

	public synchronized void paint(Graphics gr) {
		if (tex == null)
			return;
		// focal length: 90 degrees of view vertically
		double f = h / 2.0;
		// The plane passes through the origin, so n·c is the camera's signed distance along the
		// normal.
		double nc = n[0] * c[0] + n[1] * c[1] + n[2] * c[2];
		for (int y = 0; y < h; y++) {
			// h / 2 is integer division, so for odd heights the centre row is rounded down.
			double dy = (h / 2 - y) / f;
			for (int x = 0; x < w; x++) {
				double dx = (x - w / 2) / f;
				// Opaque black is drawn where the ray misses the texture or the plane.
				int p = 0xff000000;
				// the ray c + t*(dx, dy, -1) meets the plane at t = -n.c / n.d
				double t = -nc / (n[0] * dx + n[1] * dy - n[2]);
				// Only hits in front of the camera (t > 0) are drawn.
				if (t > 0) {
					double qx = c[0] + t * dx, qy = c[1] + t * dy, qz = c[2] - t;
					// the texture spans -1..1 along both axes, v upward
					double pu = qx * u[0] + qy * u[1] + qz * u[2];
					double pv = qx * v[0] + qy * v[1] + qz * v[2];
					// The half-open bounds keep indices in 0..tw-1 and 0..th-1; pu = 1 would give
					// column tw.
					if (pu >= -1 && pu < 1 && pv > -1 && pv <= 1)
						p = tex[(int) ((1 - pv) * th / 2) * tw + (int) ((pu + 1) * tw / 2)];
				}
				frame[y * w + x] = p;
			}
		}
		// processAlpha is false, so the frame is drawn opaque.
		gr.drawRGB(frame, 0, w, 0, 0, w, h, false);
	}
}
