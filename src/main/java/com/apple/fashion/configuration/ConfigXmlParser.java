/*
 * Turns the config service's XML reply into a flat map of names to URL strings. parseViewerRoles
 * requires a root result element and dispatches each child: apis goes to parseApis, which picks
 * the highest supported api version and uses parseApi to get its auth URL; endpoints goes to
 * parseEndpoints, which copies each child's name and text; anything else is skipped. Since all
 * results merge into one map, a later key overwrites an earlier one. I/O and XML errors reach
 * callers as ConfigParserException, and the input stream is closed whether parsing succeeds or
 * fails.
 */
package com.apple.fashion.configuration;

import com.apple.fashion.configuration.exceptions.ConfigParserException;
import com.apple.fashion.debug.log.DpsLog;
import com.apple.fashion.debug.log.DpsLogCategory;
import com.apple.fashion.utils.BaseXmlParser;
import com.apple.fashion.utils.UriUtils;
import com.google.common.base.Strings;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

import javax.inject.Inject;
import javax.inject.Singleton;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Parses configuration information from REST endpoints.
 * 
 */
@Singleton
class ConfigXmlParser extends BaseXmlParser {
   
   /**
    * Together with the maximum below, this is the inclusive range of api versions parseApis
    * accepts.
    */
   private int _minimumSupportedApiVersion = 1;
   private int _maximumSupportedApiVersion = 2;

   /**
    * Default constructor.
    */
   @Inject
   public ConfigXmlParser() {
   }

   /**
    * Parses XML that contains information about the valid viewer roles.
    *
    * @param in An input stream responsible for providing the configuration XML.  This will be closed.
    * @return A map between endpoint names and their URLs.
    * @throws ConfigParserException If an exception occurs while fetching or parsing the configuration information.
    */
   public Map<String, String> parseViewerRoles(InputStream in) throws ConfigParserException {
      Map<String, String> viewerRoleEndpoints = new HashMap<String, String>();

      try {
         XmlPullParser parser = createParser(in);
         parser.nextTag();
         parser.require(XmlPullParser.START_TAG, null, "result"); //$NON-NLS-1$

         // Each helper consumes its element through its own end tag, so the END_TAG that stops
         // this loop is the one closing result.
         while (parser.next() != XmlPullParser.END_TAG) {
            if (parser.getEventType() != XmlPullParser.START_TAG) {
               continue;
            }

            String name = parser.getName();
            if (name.equals("apis")) { //$NON-NLS-1$
               viewerRoleEndpoints.putAll(parseApis(parser));
            } else if (name.equals("endpoints")) { //$NON-NLS-1$
               viewerRoleEndpoints.putAll(parseEndpoints(parser));
            } else {
               DpsLog.e(DpsLogCategory.CONFIG, "Skipping unexpected start tag [%s] while parsing viewer roles.", name); //$NON-NLS-1$
               skipTag(parser);
            }
         }
      } catch (IOException e) {
         // Both checked exception types are wrapped so callers handle a single type.
         throw new ConfigParserException(e);
      } catch (XmlPullParserException e) {
         throw new ConfigParserException(e);
      } finally {
         // Close failures are ignored so they cannot replace the returned map or the exception
         // already being thrown.
         if (in != null) {
            try {
               in.close();
            } catch (Exception e) {
               // Well, we tried.
            }
         }
      }

      return viewerRoleEndpoints;
   }

   private Map<String, String> parseEndpoints(XmlPullParser parser) throws XmlPullParserException, IOException {
      Map<String, String> endpoints = new HashMap<String, String>();
      parser.require(XmlPullParser.START_TAG, null, "endpoints"); //$NON-NLS-1$
      while (parser.next() != XmlPullParser.END_TAG) {
         if (parser.getEventType() != XmlPullParser.START_TAG) {
            continue;
         }

         // Each child element becomes one entry; a repeated child name keeps the last text read.
         endpoints.put(parser.getName(), readXmlTextNoFail(parser));
      }

      return endpoints;
   }

   private Map<String, String> parseApis(XmlPullParser parser) throws XmlPullParserException, IOException, ConfigParserException {
      Map<String, String> endPoints = new HashMap<String, String>();
      parser.require(XmlPullParser.START_TAG, null, "apis"); //$NON-NLS-1$

      String serviceAuthURL = null;
      int apiVer = 0;
      while (parser.next() != XmlPullParser.END_TAG) {
         if (parser.getEventType() != XmlPullParser.START_TAG) {
            continue;
         }

         String tag = parser.getName();
         if (tag.equals("api")) { //$NON-NLS-1$
            String value = parser.getAttributeValue(null, "version"); //$NON-NLS-1$

            // Stays -1 when the attribute is missing or not a number (parseInt throws on null
            // too), so the next check treats it as below the minimum and skips the element.
            int version = -1;
            try {
               version = Integer.parseInt(value);
            } catch (NumberFormatException e) {
               DpsLog.w(DpsLogCategory.CONFIG, "Unable to interpret API version of: %s", value); //$NON-NLS-1$
            }

            if (_minimumSupportedApiVersion > version) {
               DpsLog.w(DpsLogCategory.CONFIG, "Received unsupported API version of: %s", value); //$NON-NLS-1$
               skipTag(parser);
            } else if ((version > apiVer) && (version <= _maximumSupportedApiVersion)) {
               serviceAuthURL = parseApi(parser);
               apiVer = version;
            } else {
               skipTag(parser);
            }
         } else {
            DpsLog.e(DpsLogCategory.CONFIG, "Skipping unexpected start tag [%s] while parsing apis.", tag); //$NON-NLS-1$
            skipTag(parser);
         }
      }

      // Both keys are written only when a URL was found, so an apis element without one adds
      // nothing to the map.
      if (!Strings.isNullOrEmpty(serviceAuthURL)) {
         endPoints.put("external_signin", serviceAuthURL); //$NON-NLS-1$
         endPoints.put("external_signin_version", Integer.toString(apiVer)); //$NON-NLS-1$
      } else {
         DpsLog.e(DpsLogCategory.CONFIG, "Parsed apis element but was unable to retrieve a serviceAuthUrl."); //$NON-NLS-1$
      }
      return endPoints;
   }

   private static String parseApi(XmlPullParser parser) throws XmlPullParserException, IOException {
      parser.require(XmlPullParser.START_TAG, null, "api"); //$NON-NLS-1$

      String serviceAuthURL = null;
      String serviceHost = null;
      String servicePath = null;
      while (parser.next() != XmlPullParser.END_TAG) {
         if (parser.getEventType() != XmlPullParser.START_TAG) {
            continue;
         }
         String tag = parser.getName();
         if (tag.equals("serviceHost")) { //$NON-NLS-1$
            serviceHost = readXmlTextNoFail(parser);
         } else if (tag.equals("servicePath")) { //$NON-NLS-1$
            servicePath = readXmlTextNoFail(parser);
         } else if (tag.equals("serviceAuthURL")) { //$NON-NLS-1$
            serviceAuthURL = readXmlTextNoFail(parser);
         } else {
            DpsLog.e(DpsLogCategory.CONFIG, "Skipping unexpected start tag [%s] while parsing apis.", tag); //$NON-NLS-1$
            skipTag(parser);
         }
      }

      // If the pre-combined version isn't supplied, but the parts are, recombine here.
      if (Strings.isNullOrEmpty(serviceAuthURL) && !Strings.isNullOrEmpty(serviceHost)) {
         // servicePath may be absent and is then passed as empty; with neither a non-empty
         // serviceAuthURL nor a serviceHost the method returns null or empty, which parseApis
         // treats as no URL.
         serviceAuthURL = UriUtils.combinePathParts(serviceHost, Strings.nullToEmpty(servicePath));
      }

      return serviceAuthURL;
   }
}
