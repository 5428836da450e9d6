/*
 * Provides shared helpers for XML readers: a configured pull parser, text reads around an
 * element's tags, subtree skipping, null-tolerant string conversions and a timestamp parser. The
 * read helpers expect the parser to sit on a START_TAG. When the element holds only text, they
 * leave the parser on the matching END_TAG.
 */
package com.apple.fashion.utils;

import java.io.IOException;
import java.io.InputStream;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class BaseXmlParser {
	/**
	 * Offsets like "+05:00" lose their colon and become "+0500". A trailing "Z" becomes "GMT". The
	 * Z pattern parses both forms. parse(String) goes through this override, and one instance is
	 * shared by all callers, so parseDateString is synchronized.
	 */
	private static final DateFormat _dateParser = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ", Locale.US) {
		@Override
		public Date parse(String string, ParsePosition position) {
			// The lookahead removes only a colon that is followed by exactly two digits at the
			// very end, so the colons inside the time of day stay intact. A trailing Z is cut off
			// before GMT is appended.
			return string.endsWith("Z")
					? super.parse(string.substring(0, string.length() - 1) + "GMT", position)
					: super.parse(string.replaceFirst(":(?=[0-9]{2}$)", ""), position);
		}
	};

	protected static XmlPullParser createParser(InputStream in) throws XmlPullParserException {
		XmlPullParser parser = PullParserFactory.getInstance().buildParser();
		// With namespace processing off, tag names are reported as written, prefixes included.
		parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
		parser.setInput(in, null);
		return parser;
	}

	protected static String readXmlText(XmlPullParser parser) throws XmlPullParserException, IOException {
		String result = null;
		// For an empty element, next() returns END_TAG, so null is returned and the parser already
		// sits on the closing tag. For a text-only element, nextTag() moves past the text to that
		// closing tag.
		if (parser.next() == XmlPullParser.TEXT) {
			result = parser.getText();
			parser.nextTag();
		}
		return result;
	}

	protected static String readXmlTextNoFail(XmlPullParser parser) throws XmlPullParserException, IOException {
		String result = readXmlText(parser);
		return result == null ? "" : result;
	}

	/**
	 * Missing text gives 0. Text that is not a plain integer, such as "4.5" or " 7", makes
	 * parseInt throw NumberFormatException.
	 */
	protected static int readTextAsInt(XmlPullParser parser) throws XmlPullParserException, IOException {
		return convertToInt(readXmlText(parser));
	}

	protected static boolean readTextAsBoolean(XmlPullParser parser) throws XmlPullParserException, IOException {
		return convertToBoolean(readXmlText(parser));
	}

	protected static boolean readTextAsBoolean(XmlPullParser parser, boolean defaultValue) throws XmlPullParserException, IOException {
		return convertToBoolean(readXmlText(parser), defaultValue);
	}

	protected static void skipTag(XmlPullParser parser) throws XmlPullParserException, IOException {
		// Starts at depth 1 for the tag already open. Entered on <a> of <a><b/></a>, the depth
		// goes to 2, then 1, then 0, and the loop stops on a's END_TAG.
		int depth = 1;
		while (depth != 0) {
			switch (parser.next()) {
			case XmlPullParser.END_TAG:
				--depth;
				break;
			case XmlPullParser.START_TAG:
				++depth;
				break;
			}
		}
	}

	public static long convertToLong(String source, long defaultValue) {
		return source != null ? Long.parseLong(source) : defaultValue;
	}

	public static int convertToInt(String source, int defaultValue) {
		return source != null ? Integer.parseInt(source) : defaultValue;
	}

	public static int convertToInt(String source) {
		return convertToInt(source, 0);
	}

	public static boolean convertToBoolean(String source) {
		return convertToBoolean(source, false);
	}

	public static boolean convertToBoolean(String source, boolean defaultValue) {
		// Only the exact lowercase string "true" yields true; "TRUE" or "1" yield false. Only null
		// falls back to the default.
		return source != null ? source.equals("true") : defaultValue;
	}

	/**
	 * Null or empty input returns null without parsing, while other unparseable input throws
	 * ParseException.
	 */
	public static synchronized Date parseDateString(String source) throws ParseException {
		return source != null && !source.isEmpty() ? _dateParser.parse(source) : null;
	}
}
