/*
 * Feeds sign-in XML built from strings to DirectEntitlementParser. The first test requires the
 * numeric httpResponseCode attribute and the authToken element to come back as the response's code
 * and token; the second requires a non-numeric code to end in DirectEntitlementParserException.
 */
package com.apple.fashion.entitlement;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

// The parser needs Android's XML pull parser, not the app.
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class DirectEntitlementParserTest {

    /**
     * Encodes the text as UTF-8 and wraps it as the byte stream the parser reads.
     */
    private static ByteArrayInputStream xml(String text) {
        return new ByteArrayInputStream(text.getBytes(StandardCharsets.UTF_8));
    }

    @Test
    public void signInResponseGivesCodeAndToken() throws Exception {
        DirectEntitlementResponse response = new DirectEntitlementParser().parseSignInResponse(
                xml("<result httpResponseCode=\"200\"><authToken>abc</authToken></result>"));
        assertEquals(200, response.httpResponseCode);
        assertEquals("abc", response.token);
    }

    @Test(expected = DirectEntitlementParserException.class)
    public void responseWithoutNumericCodeIsRefused() throws Exception {
        new DirectEntitlementParser().parseSignInResponse(xml("<result httpResponseCode=\"x\"/>"));
    }
}
