package javax.microedition.lcdui;

import com.badlogic.gdx.graphics.Pixmap;

/**
 * Upscales a sprite sheet 4x, running Scale2x twice over every frame, and
 * derives a per-pixel shape map (normals, edge depth, thickness) from the
 * upscaled frames. Frames are given as groups of five ints: x, y, width,
 * height and a flag that adds a one-pixel edge margin around the frame.
 */
final class SpriteUpscaler {
	/** atlas pixels per J2ME pixel */
	static final int SCALE = 4;

	private SpriteUpscaler() {
	}

	static Pixmap upscale(Pixmap sheet, int[] frames) {
		int sw = sheet.getWidth();
		int sh = sheet.getHeight();
		Pixmap out = new Pixmap(sw * SCALE, sh * SCALE, Pixmap.Format.RGBA8888);
		// Blending is off so drawn pixels replace the target pixels, alpha included, rather than
		// mixing with them.
		out.setBlending(Pixmap.Blending.None);

		// nearest-neighbour copy of the whole sheet, so areas outside any
		// frame keep the sheet's pixels as they are
		for (int y = 0; y < sh; y++) {
			for (int x = 0; x < sw; x++) {
				out.setColor(sheet.getPixel(x, y));
				out.fillRectangle(x * SCALE, y * SCALE, SCALE, SCALE);
			}
		}
		// each frame is upscaled on its own so Scale2x never reads a neighbouring
		// frame; flagged frames get a 1px margin repeating their edge pixels so
		// the filter has a neighbourhood at the seams
		for (int f = 0; f + 4 < frames.length; f += 5) {
			int fx = Math.max(0, frames[f]);
			int fy = Math.max(0, frames[f + 1]);
			// Frames are in sheet pixels. Width and height are cut to what fits in the sheet, and
			// a frame left with no area is skipped.
			int fw = Math.min(frames[f + 2], sw - fx);
			int fh = Math.min(frames[f + 3], sh - fy);
			if (fw <= 0 || fh <= 0) {
				continue;
			}
			int m = frames[f + 4] != 0 ? 1 : 0;
			int w = fw + 2 * m;
			int h = fh + 2 * m;
			int[] src = new int[w * h];
			for (int y = 0; y < h; y++) {
				for (int x = 0; x < w; x++) {
					// Indices are clamped into the frame. With a margin, x = 0 reads column 0
					// again and x = w - 1 reads column fw - 1.
					int sx = fx + Math.max(0, Math.min(fw - 1, x - m));
					int sy = fy + Math.max(0, Math.min(fh - 1, y - m));
					int s = sheet.getPixel(sx, sy);
					// fully transparent pixels are cleared to 0 so their RGB
					// doesn't take part in Scale2x's equality tests
					src[y * w + x] = (s & 0xff) != 0 ? s : 0;
				}
			}
			// Scale2x applied twice gives exactly 4x
			int[] four = scale2x(scale2x(src, w, h), w * 2, h * 2);
			// Row stride of the 4x buffer. Example: fw = 10 with a margin gives w = 12 and rows 48
			// wide. The copy below skips the first 4 rows and columns, which came from the margin.
			int ow = w * SCALE;
			for (int y = 0; y < fh * SCALE; y++) {
				for (int x = 0; x < fw * SCALE; x++) {
					out.drawPixel(
							fx * SCALE + x,
							fy * SCALE + y,
							four[(y + m * SCALE) * ow + x + m * SCALE]);
				}
			}
		}
		return out;
	}

	private static int[] scale2x(int[] src, int w, int h) {
		int[] out = new int[4 * w * h];
		for (int y = 0; y < h; y++) {
			for (int x = 0; x < w; x++) {
				int e = src[y * w + x];
				// neighbours outside the image count as 0
				int up = y > 0 ? src[(y - 1) * w + x] : 0;
				int down = y < h - 1 ? src[(y + 1) * w + x] : 0;
				int left = x > 0 ? src[y * w + x - 1] : 0;
				int right = x < w - 1 ? src[y * w + x + 1] : 0;
				// Scale2x rule: a corner takes a neighbour's colour only when the opposite
				// neighbours differ on both axes.
				boolean corners = up != down && left != right;
				// The output is 2w wide, and the 2x2 block for (x, y) starts at row 2y, column 2x.
				// Example: w = 3, x = 1, y = 1 gives 14.
				int o = 2 * y * (2 * w) + 2 * x;
				out[o] = corners && left == up ? left : e;
				out[o + 1] = corners && up == right ? right : e;
				out[o + 2 * w] = corners && left == down ? left : e;
				out[o + 2 * w + 1] = corners && down == right ? right : e;
			}
		}
		return out;
	}

	static final float SHAPE_RANGE = 16.0f;
	private static final float SLOPE = 3.0f;
	private static final float BEVEL = 10.0f;
	private static final int THIN_WINDOW = 8;
	private static final float THIN = 6.0f;

	/**
	 * Builds a shape map for an upscaled atlas. For every opaque pixel of a frame,
	 * R and G hold the surface normal of a rounded bevel over the frame's
	 * silhouette, B the distance to the edge scaled by SHAPE_RANGE, and A is 255
	 * when some pixel within THIN_WINDOW reaches a depth of THIN, else 0. All
	 * other pixels keep a flat default value.
	 */
	static Pixmap shape(Pixmap upscaled, int[] frames) {
		Pixmap out = new Pixmap(upscaled.getWidth(), upscaled.getHeight(), Pixmap.Format.RGBA8888);
		out.setBlending(Pixmap.Blending.None);
		// In the default, R and G of 128 mean a flat normal, B is full depth and A is 0.
		out.setColor(0x8080FF00);
		out.fill();
		for (int f = 0; f + 4 < frames.length; f += 5) {
			// Frame rectangles are given in sheet pixels, so they are scaled to atlas pixels here.
			int fx = Math.max(0, frames[f]) * SCALE;
			int fy = Math.max(0, frames[f + 1]) * SCALE;
			int fw = Math.min(frames[f + 2] * SCALE, upscaled.getWidth() - fx);
			int fh = Math.min(frames[f + 3] * SCALE, upscaled.getHeight() - fy);
			if (fw <= 0 || fh <= 0) {
				continue;
			}
			// Flagged frames treat their border as continuing past the edge, as the margin did
			// when upscaling.
			boolean edgeMargin = frames[f + 4] != 0;
			boolean[] mask = new boolean[fw * fh];
			for (int y = 0; y < fh; y++) {
				for (int x = 0; x < fw; x++) {
					mask[y * fw + x] = (upscaled.getPixel(fx + x, fy + y) & 0xff) != 0;
				}
			}
			float[] dist = depth(mask, fw, fh, edgeMargin);
			float[] bev = new float[fw * fh];
			for (int i = 0; i < fw * fh; i++) {
				// This eases out over BEVEL pixels. A dist of 5 gives t = 0.5 and a bevel of 0.75;
				// 10 or more gives 1.
				float t = Math.min(dist[i] / BEVEL, 1.0f);
				bev[i] = mask[i] ? t * (2.0f - t) : 0.0f;
			}
			// two box blur passes smooth the bevel's steps
			bev = blur(blur(bev, fw, fh), fw, fh);
			float[] thin = spread(dist, fw, fh);
			for (int y = 0; y < fh; y++) {
				for (int x = 0; x < fw; x++) {
					int i = y * fw + x;
					if (!mask[i]) {
						continue;
					}
					// Central differences, clamped at the frame border. The sign flip below makes
					// the normal lean away from the frame's interior.
					float gx = bev[y * fw + Math.min(fw - 1, x + 1)] - bev[y * fw + Math.max(0, x - 1)];
					float gy = bev[Math.min(fh - 1, y + 1) * fw + x] - bev[Math.max(0, y - 1) * fw + x];
					gx *= -SLOPE;
					gy *= -SLOPE;
					// This normalises (gx, gy, 1). The 0.5 + 0.5 n packing maps -1..1 to 0..255.
					float inv = (float) (1.0 / Math.sqrt(gx * gx + gy * gy + 1.0f));
					int n0 = Math.round((0.5f + 0.5f * gx * inv) * 255.0f);
					int n1 = Math.round((0.5f + 0.5f * gy * inv) * 255.0f);
					// Example: a dist of 8 is half of SHAPE_RANGE and stores 128.
					int bd = Math.round(Math.min(dist[i] / SHAPE_RANGE, 1.0f) * 255.0f);
					int fl = thin[i] >= THIN ? 255 : 0;
					// RGBA8888 order puts R in the top byte and A in the bottom byte.
					out.drawPixel(fx + x, fy + y, (n0 << 24) | (n1 << 16) | (bd << 8) | fl);
				}
			}
		}
		return out;
	}

	/**
	 * Two-pass chamfer (3/4 metric) distance transform to the nearest transparent
	 * pixel, in pixels and capped at 64. Outside the frame counts as transparent,
	 * or as far inside when edgeMargin is set.
	 */
	private static float[] depth(boolean[] mask, int w, int h, boolean edgeMargin) {
		// This marks an unknown distance until a neighbour lowers it.
		float far = 1.0e6f;
		float outside = edgeMargin ? far : 0.0f;
		float[] d = new float[w * h];
		for (int i = 0; i < d.length; i++) {
			d[i] = mask[i] ? far : 0.0f;
		}
		for (int pass = 0; pass < 2; pass++) {
			// The forward pass reads left and the row above; the backward pass mirrors it, reading
			// right and the row below.
			int s = pass == 0 ? 1 : -1;
			for (int y = pass == 0 ? 0 : h - 1; y >= 0 && y < h; y += s) {
				for (int x = pass == 0 ? 0 : w - 1; x >= 0 && x < w; x += s) {
					int i = y * w + x;
					// Transparent pixels are the zero-distance seeds.
					if (d[i] == 0) {
						continue;
					}
					float v = d[i];
					v = Math.min(v, at(d, x - s, y, w, h, outside) + 3.0f);
					v = Math.min(v, at(d, x, y - s, w, h, outside) + 3.0f);
					v = Math.min(v, at(d, x - s, y - s, w, h, outside) + 4.0f);
					v = Math.min(v, at(d, x + s, y - s, w, h, outside) + 4.0f);
					d[i] = v;
				}
			}
		}
		for (int i = 0; i < d.length; i++) {
			// Axis steps cost 3, so a pixel beside a transparent one holds 3, which becomes 1.0.
			// Pixels never reached, as in a fully opaque frame with an edge margin, end at 64.
			d[i] = Math.min(d[i] / 3.0f, 64.0f);
		}
		return d;
	}

	private static float at(float[] d, int x, int y, int w, int h, float outside) {
		// Reads outside the grid return the caller's outside value.
		return x < 0 || x >= w || y < 0 || y >= h ? outside : d[y * w + x];
	}

	/**
	 * 3x3 box average, with edge samples repeated by clamping.
	 */
	private static float[] blur(float[] src, int w, int h) {
		float[] out = new float[w * h];
		for (int y = 0; y < h; y++) {
			for (int x = 0; x < w; x++) {
				float sum = 0;
				for (int dy = -1; dy <= 1; dy++) {
					for (int dx = -1; dx <= 1; dx++) {
						sum += src[Math.max(0, Math.min(h - 1, y + dy)) * w + Math.max(0, Math.min(w - 1, x + dx))];
					}
				}
				out[y * w + x] = sum / 9.0f;
			}
		}
		return out;
	}

	/**
	 * Takes the max of d over a square window of 2 * THIN_WINDOW + 1 pixels, as a row pass then a
	 * column pass. Starting at 0 is fine because distances are never negative.
	 */
	private static float[] spread(float[] d, int w, int h) {
		float[] a = new float[w * h];
		float[] b = new float[w * h];
		for (int y = 0; y < h; y++) {
			for (int x = 0; x < w; x++) {
				float m = 0;
				for (int k = Math.max(0, x - THIN_WINDOW); k <= Math.min(w - 1, x + THIN_WINDOW); k++) {
					m = Math.max(m, d[y * w + k]);
				}
				a[y * w + x] = m;
			}
		}
		for (int y = 0; y < h; y++) {
			for (int x = 0; x < w; x++) {
				float m = 0;
				for (int k = Math.max(0, y - THIN_WINDOW); k <= Math.min(h - 1, y + THIN_WINDOW); k++) {
					m = Math.max(m, a[k * w + x]);
				}
				b[y * w + x] = m;
			}
		}
		return b;
	}
}
