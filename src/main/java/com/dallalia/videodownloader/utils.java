/*
 * Fetches a page as text, cuts values out of it between known markers, then decodes HTML entities
 * and collapses whitespace for display; a query headed into a URL is form-encoded. The methods
 * keep no state and can be called in any order.
 */
package com.dallalia.videodownloader;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;

/**
 * Text helpers for scraping result pages.
 */
public class utils {

	/**
	 * The query made safe for a URL: "rock &amp; roll" gives "rock+%26+roll".
	 */
	public static String ReplaceChar(String inText) {
		try {
			// Trimmed first so that outer spaces do not become '+'; if encoding throws, the text
			// comes back unencoded.
			return URLEncoder.encode(inText.trim(), "UTF-8");
		} catch (Exception e) {
			return inText;
		}
	}

	/**
	 * The text between the first inStart and the next inEnd after it; empty when either marker is
	 * missing.
	 */
	public static String rGetString(String inText, String inStart, String inEnd) {
		int start = inText.indexOf(inStart);
		if (start < 0) {
			return "";
		}
		start += inStart.length();
		// The end marker is searched only after the start marker, so rGetString("a<b>c</b>",
		// "<b>", "</b>") gives "c".
		int end = inText.indexOf(inEnd, start);
		if (end < 0) {
			return "";
		}
		return inText.substring(start, end);
	}

	public static boolean checkStrExist(String inText, String inWhat) {
		return inText.contains(inWhat);
	}

	/**
	 * HTML entities turned back into text.
	 */
	public static String relpaceUnWantedString(String inText) {
		StringBuilder out = new StringBuilder();
		int i = 0;
		while (i < inText.length()) {
			int semi = inText.indexOf(';', i);
			// A '&' starts an entity only when a ';' follows within 8 characters, which limits the
			// name to 7 characters; "&amp;" decodes to "&" and "&#65;" to "A".
			if (inText.charAt(i) == '&' && semi > i && semi - i <= 8) {
				String entity = inText.substring(i + 1, semi);
				String value = null;
				if (entity.equals("amp")) value = "&";
				else if (entity.equals("quot")) value = "\"";
				else if (entity.equals("apos")) value = "'";
				else if (entity.equals("lt")) value = "<";
				else if (entity.equals("gt")) value = ">";
				else if (entity.equals("nbsp")) value = " ";
				else if (entity.matches("#[0-9]+")) value = String.valueOf((char) Integer.parseInt(entity.substring(1)));
				else if (entity.matches("#[xX][0-9a-fA-F]+")) value = String.valueOf((char) Integer.parseInt(entity.substring(2), 16));
				// An unknown name is not decoded: its characters are copied one at a time, so
				// "&copy;" stays as it is.
				if (value != null) {
					out.append(value);
					i = semi + 1;
					continue;
				}
			}
			out.append(inText.charAt(i));
			i++;
		}
		return out.toString();
	}

	/**
	 * A title tidied for display: line breaks and runs of spaces become one space, ends trimmed.
	 */
	public static String formatTitle(String inText) {
		// \s+ also matches tabs and line breaks, so "a\n\t b " becomes "a b".
		return inText.replaceAll("\\s+", " ").trim();
	}

	/**
	 * The page at inURL as UTF-8 text.
	 */
	public static String getSourceURL(String inURL) throws IOException {
		URLConnection conn = new URL(inURL).openConnection();
		// The 15-second limit covers connecting only.
		conn.setConnectTimeout(15000);
		InputStream in = conn.getInputStream();
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[8192];
			int n;
			while ((n = in.read(buffer)) != -1) {
				out.write(buffer, 0, n);
			}
			// All bytes are gathered before decoding, so a multi-byte character split across two
			// reads still decodes correctly.
			return out.toString("UTF-8");
		} finally {
			in.close();
		}
	}
}
