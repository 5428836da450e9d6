package com.apple.fashion.configuration;

import android.content.Context;
import android.content.res.Resources;

import com.apple.fashion.R;
import com.apple.fashion.debug.log.DpsLog;
import com.apple.fashion.debug.log.DpsLogCategory;
import com.apple.fashion.foliomodel.TargetDimension;
import com.apple.fashion.utils.BaseXmlParser;
import com.google.common.base.Strings;
import com.google.common.primitives.Ints;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import javax.inject.Inject;
import javax.inject.Singleton;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Reads settings from the android XML file.
 * 
 * 
 */
@Singleton
class LocalSettingsReader {

   private Context _context = null;

   /**
    * Constructor.
    *
    * @param context Used to retrieve resources.
    */
   @Inject
   public LocalSettingsReader(Context context) {
      this._context = context;
   }

   /**
    * Gets the settings fetched from the local file.  If unable to fetch, returns an empty map.
    * @return The settings.
    */
   public Map<String, Object> getSettings() {

      // Entries parsed before an exception remain, so a failed parse can return a partial map
      // rather than an empty one.
      HashMap<String, Object> settings = new HashMap<String, Object>();

      try {
         AppSettingsXmlParser.parseAppSettingsXml(this._context.getResources().openRawResource(R.raw.application_settings), settings);
      } catch (Resources.NotFoundException e) {
         DpsLog.e(DpsLogCategory.SETTINGS, "Failed to find the application-settings.xml file", e); //$NON-NLS-1$
      } catch (XmlPullParserException e) {
         DpsLog.e(DpsLogCategory.SETTINGS, "Failed to parse the application-settings.xml file", e); //$NON-NLS-1$
      } catch (IOException e) {
         DpsLog.e(DpsLogCategory.SETTINGS, "Failed to parse the application-settings.xml file", e); //$NON-NLS-1$
      }

      return settings;
   }

   /* ============ Private Static Subclasses ============ */

   private static class AppSettingsXmlParser extends BaseXmlParser {

      /**
       * Parses the settings XML file, which fetches settings for consumption by the device.
       *
       * @param xmlSource The source of XML to parse. The stream will be closed.
       * @param mergeIntoMap The map of values into which this parse adds its results.
       * @throws XmlPullParserException EITHER: Something happened parsing the XML file OR This is thrown if the contents of the settings.xml are invalid
       * @throws IOException This is thrown if the settings.xml file can't be opened.
       */
      public static void parseAppSettingsXml(InputStream xmlSource, Map<String, Object> mergeIntoMap) throws XmlPullParserException, IOException {

         XmlPullParser parser = createParser(xmlSource);

         // skip to the first xml tag 
         parser.nextTag();
         try {
            int type = parser.getEventType();

            // each iteration is a top level tag
            while (type != XmlPullParser.END_TAG) {
               if (parser.getEventType() == XmlPullParser.START_TAG) {
                  String tag = parser.getName();
                  if ("Settings".equals(tag)) { //$NON-NLS-1$
                     // Simply allow this, as the contents will be parsed by the Android tag, below.
                  } else if ("Android".equals(tag)) { //$NON-NLS-1$
                     processAndroidTag(parser, mergeIntoMap);
                  } else {
                     skipTag(parser);
                     // ignore other categories at this point
                  }

               }
               type = parser.next();
            }
         } finally {
            if (xmlSource != null) {
               try {
                  xmlSource.close();
               } catch (Exception e) {
                  // Well, we failed to close.
               }
            }
         }
      }

      private static void processAndroidTag(XmlPullParser parser, Map<String, Object> settings) throws XmlPullParserException, IOException {
         // skip to first tag within Android
         parser.next();

         processSubTag(parser, settings, ""); //$NON-NLS-1$
      }

      /**
       * Nested elements become slash-separated keys. When an element yields no text, its children
       * are read under its path, so a leaf Bar inside Foo is stored under "Foo/Bar".
       */
      private static void processSubTag(XmlPullParser parser, Map<String, Object> settings, String prefix) throws XmlPullParserException, IOException {
         int type = parser.getEventType();

         while (type != XmlPullParser.END_TAG) {
            if (parser.getEventType() == XmlPullParser.START_TAG) {
               String tagName = parser.getName();

               // Attributes must be read here, while the parser is still on the START_TAG; reading
               // the text next moves it past the tag.
               if (prefix.startsWith("SupportedRenditions") && tagName.equals("Rendition")) { //$NON-NLS-1$ //$NON-NLS-2$
                  processRenditionTag(parser, settings);
               }

               // Whitespace-only text trims to empty and is treated as a container, so the element
               // is descended into.
               String value = readXmlTextNoFail(parser).trim();

               // Only these three names set "Marketplace". The tag's own path entry is still
               // written below.
               if (prefix.startsWith("Marketplace")) { //$NON-NLS-1$
                  if (tagName.equals("GooglePlay") || tagName.equals("Amazon") || tagName.equals("Samsung")) { //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
                     settings.put("Marketplace", tagName); //$NON-NLS-1$
                  }
               }

               if (!Strings.isNullOrEmpty(value)) {
                  settings.put(prefix.concat(tagName), value);
               } else {
                  processSubTag(parser, settings, prefix.concat(tagName + "/")); //$NON-NLS-1$
               }
            }

            type = parser.next();
         }
      }

      /**
       * A rendition with a missing or non-integer edge is dropped without logging. The list is
       * created lazily under "SupportedRenditions". Note the argument order: long edge first. A
       * dimension the constructor rejects is logged and skipped.
       */
      private static void processRenditionTag(XmlPullParser parser, Map<String, Object> settings) {
         String shortEdgeStr = parser.getAttributeValue(null, "ShortEdge"); //$NON-NLS-1$
         String longEdgeStr = parser.getAttributeValue(null, "LongEdge"); //$NON-NLS-1$

         if (shortEdgeStr != null && longEdgeStr != null) {
            Integer shortEdge = Ints.tryParse(shortEdgeStr);
            Integer longEdge = Ints.tryParse(longEdgeStr);

            if (shortEdge != null && longEdge != null) {
               @SuppressWarnings("unchecked")
               Collection<TargetDimension> dimensions = (Collection<TargetDimension>)settings.get("SupportedRenditions"); //$NON-NLS-1$
               if (dimensions == null) {
                  dimensions = new ArrayList<TargetDimension>();
                  settings.put("SupportedRenditions", dimensions); //$NON-NLS-1$
               }

               try {
                  dimensions.add(new TargetDimension(longEdge, shortEdge));
               } catch (IllegalArgumentException e) {
                  DpsLog.e(DpsLogCategory.SETTINGS, e);
               }
            }
         }
      }
   }
}
