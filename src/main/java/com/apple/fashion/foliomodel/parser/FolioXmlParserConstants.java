/*
 * Holds a constant shared by the folio XML parser: the default target viewer version, Version(20,
 * 0).
 */
package com.apple.fashion.foliomodel.parser;

import com.apple.fashion.utils.Version;

final class FolioXmlParserConstants {
    static final Version DEFAULT_TARGET_VIEWER_VERSION = new Version(20, 0);
}
