package com.ixvatro.common.util;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Paint;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;

/**
 * Text utilities: reading texts from streams and raw resources, repairing texts that came with the
 * wrong encoding, and breaking texts into lines for drawing.
 */
public class TextHelper {

	/**
	 * Repairs a text whose UTF-8 bytes were read as ISO-8859-1 somewhere on the way, e.g.
	 * "StraÃŸe" becomes "Straße". A text that does not look like that, or whose bytes are not
	 * UTF-8, comes back as it is; null stays null.
	 */
	public static String fixEncodingWorkaround(String text) {
		if (text == null || (text.indexOf('\u00C3') < 0 && text.indexOf('\u00C2') < 0)) {
			return text;
		}
		for (int i = 0; i < text.length(); i++) {
			// Characters beyond ISO-8859-1 cannot come from such a misreading.
			if (text.charAt(i) > 0xFF) {
				return text;
			}
		}
		String repaired = new String(text.getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8);
		return repaired.indexOf('\uFFFD') >= 0 ? text : repaired;
	}

	/**
	 * The content of a raw resource as UTF-8 text, or null when there is no such resource or it
	 * cannot be read (callers skip optional resources this way).
	 */
	public static String loadResToString(int rawResId, Context context) {
		try (InputStream in = context.getResources().openRawResource(rawResId)) {
			return readFully(in);
		} catch (Resources.NotFoundException e) {
			return null;
		} catch (IOException e) {
			MDVLogger.e("TextHelper", "Reading resource " + rawResId + " failed", e);
			return null;
		}
	}

	/**
	 * Reads the stream to its end as UTF-8 text; the caller closes it.
	 */
	public static String readFully(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[8192];
		int n;
		while ((n = in.read(buffer)) != -1) {
			out.write(buffer, 0, n);
		}
		return new String(out.toByteArray(), StandardCharsets.UTF_8);
	}

	/**
	 * Breaks a text into lines that fit the given widths when drawn with the paint: the first line
	 * may be narrower (something is drawn before it), the others get lineWidth. Lines break at
	 * spaces and at line breaks in the text; a word wider than a whole line is split.
	 */
	public static ArrayList<String> wrapText(String text, Paint paint, int firstLineWidth, int lineWidth) {
		ArrayList<String> lines = new ArrayList<String>();
		StringBuilder line = new StringBuilder();
		for (String paragraph : text.split("\n", -1)) {
			for (String word : paragraph.split(" ")) {
				if (word.length() == 0) {
					continue;
				}
				String candidate = line.length() == 0 ? word : line + " " + word;
				if (paint.measureText(candidate) <= widthOf(lines, firstLineWidth, lineWidth)) {
					line.setLength(0);
					line.append(candidate);
					continue;
				}
				if (line.length() > 0) {
					lines.add(line.toString());
					line.setLength(0);
				}
				// A word that still does not fit on a line of its own is cut where the line ends.
				while (paint.measureText(word) > widthOf(lines, firstLineWidth, lineWidth)) {
					int fit = Math.max(1, paint.breakText(word, true, widthOf(lines, firstLineWidth, lineWidth), null));
					lines.add(word.substring(0, fit));
					word = word.substring(fit);
				}
				line.append(word);
			}
			lines.add(line.toString());
			line.setLength(0);
		}
		return lines;
	}

	private static float widthOf(ArrayList<String> lines, int firstLineWidth, int lineWidth) {
		return lines.isEmpty() ? firstLineWidth : lineWidth;
	}
}
