package com.apple.fashion.utils;

import android.util.Xml;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

/**
 * Lazily created process-wide holder of an XmlPullParserFactory, used when the platform parser
 * cannot be built.
 */
public class PullParserFactory {

    private static PullParserFactory _instance = null;

    private XmlPullParserFactory _factory = null;

    private PullParserFactory() {
        try {
            _factory = XmlPullParserFactory.newInstance();
        } catch (XmlPullParserException e) {
            // A factory that cannot be created is treated as unrecoverable, so getInstance fails
            // with an unchecked exception.
            throw new RuntimeException(e);
        }
    }

    /**
     * Synchronized so that concurrent first calls create only one instance.
     */
    public synchronized static PullParserFactory getInstance() {
        if (_instance == null) {
            _instance = new PullParserFactory();
        }

        return _instance;
    }

    /**
     * Each call returns a new parser, so parsers are never shared between callers.
     */
    public XmlPullParser buildParser() {
        XmlPullParser parser = null;
        try {
            /* The newPullParser call can fail with an AssertionError.
             * If this happens, we'll just fall back to the XmlPullParserFactory
             * instance created in the constructor.
             */
            try {
                parser = Xml.newPullParser();
            } catch (AssertionError ae) {
                // Do nothing, construct parser from the factory instead.
            }

            if (parser == null) {
                parser = _factory.newPullParser();
            }
        } catch (XmlPullParserException e) {
             // Wrapped in an unchecked exception so callers need no throws clause.
             throw new RuntimeException(e);
        }

        return parser;
    }
}
