// Part of the local replacement server for the app's web services (see StubServer).
package com.belnovia.stubserver;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.zip.CRC32;
import java.util.zip.Deflater;

/**
 * A small RGB raster with the few drawing operations the map images need, written out as PNG.
 * It uses no graphics library, so the server also runs where no display or AWT is available.
 */
final class Canvas {
	final int width;
	final int height;
	private final int[] rgb;

	Canvas(int width, int height, int background) {
		this.width = width;
		this.height = height;
		this.rgb = new int[width * height];
		java.util.Arrays.fill(rgb, background);
	}

	void set(int x, int y, int color) {
		if (x >= 0 && y >= 0 && x < width && y < height) {
			rgb[y * width + x] = color;
		}
	}

	void fillRect(int x0, int y0, int x1, int y1, int color) {
		for (int y = Math.max(0, y0); y <= Math.min(height - 1, y1); y++) {
			for (int x = Math.max(0, x0); x <= Math.min(width - 1, x1); x++) {
				rgb[y * width + x] = color;
			}
		}
	}

	void fillCircle(int cx, int cy, int r, int color) {
		for (int y = -r; y <= r; y++) {
			for (int x = -r; x <= r; x++) {
				if (x * x + y * y <= r * r) {
					set(cx + x, cy + y, color);
				}
			}
		}
	}

	/** A line of the given thickness (Bresenham with a square pen). */
	void line(int x0, int y0, int x1, int y1, int thickness, int color) {
		int dx = Math.abs(x1 - x0), sx = x0 < x1 ? 1 : -1;
		int dy = -Math.abs(y1 - y0), sy = y0 < y1 ? 1 : -1;
		int err = dx + dy;
		int half = thickness / 2;
		while (true) {
			fillRect(x0 - half, y0 - half, x0 - half + thickness - 1, y0 - half + thickness - 1, color);
			if (x0 == x1 && y0 == y1) {
				break;
			}
			int e2 = 2 * err;
			if (e2 >= dy) {
				err += dy;
				x0 += sx;
			}
			if (e2 <= dx) {
				err += dx;
				y0 += sy;
			}
		}
	}

	/** A dashed line: on and off segments of the given length. */
	void dashedLine(int x0, int y0, int x1, int y1, int dash, int color) {
		double length = Math.hypot(x1 - x0, y1 - y0);
		int steps = (int) Math.max(1, length);
		for (int k = 0; k <= steps; k++) {
			if ((k / dash) % 2 == 0) {
				set((int) Math.round(x0 + (x1 - x0) * (double) k / steps), (int) Math.round(y0 + (y1 - y0) * (double) k / steps), color);
			}
		}
	}

	byte[] toPng() {
		try {
			ByteArrayOutputStream raw = new ByteArrayOutputStream();
			for (int y = 0; y < height; y++) {
				raw.write(0); // no filter
				for (int x = 0; x < width; x++) {
					int c = rgb[y * width + x];
					raw.write((c >> 16) & 0xff);
					raw.write((c >> 8) & 0xff);
					raw.write(c & 0xff);
				}
			}
			Deflater deflater = new Deflater();
			deflater.setInput(raw.toByteArray());
			deflater.finish();
			ByteArrayOutputStream zipped = new ByteArrayOutputStream();
			byte[] buffer = new byte[8192];
			while (!deflater.finished()) {
				int n = deflater.deflate(buffer);
				zipped.write(buffer, 0, n);
			}
			deflater.end();

			ByteArrayOutputStream png = new ByteArrayOutputStream();
			DataOutputStream out = new DataOutputStream(png);
			out.write(new byte[] { (byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n' });
			ByteArrayOutputStream ihdr = new ByteArrayOutputStream();
			DataOutputStream h = new DataOutputStream(ihdr);
			h.writeInt(width);
			h.writeInt(height);
			h.writeByte(8);  // bit depth
			h.writeByte(2);  // colour type: RGB
			h.writeByte(0);
			h.writeByte(0);
			h.writeByte(0);
			chunk(out, "IHDR", ihdr.toByteArray());
			chunk(out, "IDAT", zipped.toByteArray());
			chunk(out, "IEND", new byte[0]);
			return png.toByteArray();
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
	}

	private static void chunk(DataOutputStream out, String type, byte[] data) throws IOException {
		byte[] typeBytes = type.getBytes("US-ASCII");
		out.writeInt(data.length);
		out.write(typeBytes);
		out.write(data);
		CRC32 crc = new CRC32();
		crc.update(typeBytes);
		crc.update(data);
		out.writeInt((int) crc.getValue());
	}
}
