/*
 * Strips links and embedded frames from HTML with case-insensitive regular expressions.
 */
package fr.daldetro.utils;

import java.util.regex.Pattern;

public class HtmlUtils {
	/**
	 * Links to in-page targets such as #top are not matched; group 2 keeps the link text, so <a
	 * href="x">Go</a> becomes Go.
	 */
	private static final String STRIP_ANCHORS_REGEX = "<a[^>]+href=\"?'?(?!#[\\w-]+)([^'\">]+)\"?'?[^>]*>(.*?)</a>";
	private static final String STRIP_IFRAMES_REGEX = "<iframe[^>]*>.*?</iframe>";
	private static final Pattern STRIP_ANCHORS_PATTERN = Pattern.compile(STRIP_ANCHORS_REGEX, Pattern.CASE_INSENSITIVE);
	private static final Pattern STRIP_IFRAMES_PATTERN = Pattern.compile(STRIP_IFRAMES_REGEX, Pattern.CASE_INSENSITIVE);

	public static String stripAnchors(String text) {
		return STRIP_ANCHORS_PATTERN.matcher(text).replaceAll("$2");
	}

	public static String stripIframes(String text) {
		return STRIP_IFRAMES_PATTERN.matcher(text).replaceAll("");
	}
	
}
