/*
 * Builds the XML body for a credentials sign-in request and reads the sign-in reply into a
 * DirectEntitlementResponse. The service calls createCredentialsPayload before sending a version 2
 * request, and parseSignInResponse on the stream of a successful reply. Parsing relies on the base
 * class to create the parser, read text and skip elements. Read failures are rethrown as
 * DirectEntitlementParserException.
 */
package com.apple.fashion.entitlement;

import com.apple.fashion.utils.BaseXmlParser;
import com.google.common.escape.Escaper;
import com.google.common.xml.XmlEscapers;

import java.io.IOException;
import java.io.InputStream;

import javax.inject.Inject;
import javax.inject.Singleton;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

@Singleton
public class DirectEntitlementParser extends BaseXmlParser
{
    @Inject
    DirectEntitlementParser() {

    }
    
    /**
     * Creates the payload for the direct entitlement request based on provided email address
     * and password. The payload is encoded using only the built in xml escaper (content escaper).
     * 
     * @param emailAddress
     *            An email address.
     * @param password
     *            A password.
     * @return The formatted direct entitlement request payload.
     * @throws DirectEntitlementParserException
     */
    public String createCredentialsPayload(String emailAddress, String password) throws DirectEntitlementParserException {
        Escaper xmlEscaper = XmlEscapers.xmlContentEscaper();

        return String.format("<credentials><emailAddress>%s</emailAddress><password>%s</password></credentials>",
                xmlEscaper.escape((emailAddress == null) ? "" : emailAddress),
                xmlEscaper.escape((password == null) ? "" : password));
    }
    

    public DirectEntitlementResponse parseSignInResponse(InputStream inputStream) throws DirectEntitlementParserException
    {
        DirectEntitlementResponse response = new DirectEntitlementResponse();
        // A null stream yields the defaults: httpResponseCode -1 and a null token and error code.
        if(inputStream != null)
        {
            try
            {
                XmlPullParser parser = createParser(inputStream);
                String tag = null;
                // Reads events until this loop meets its first end tag. Non-start events are
                // passed over, and each start tag is handled by its name.
                while (parser.next() != XmlPullParser.END_TAG)
                {
                    if (parser.getEventType() != XmlPullParser.START_TAG)
                        continue;
                    
                    tag = parser.getName();
                    if(tag.equals("result"))
                    {
                        // A missing or non-numeric httpResponseCode attribute makes parseInt throw
                        // NumberFormatException, which is wrapped below.
                        response.httpResponseCode = Integer.parseInt(parser.getAttributeValue(null, "httpResponseCode"));
                        response.errorCode = parser.getAttributeValue(null, "errorCode");
                    }
                    else
                    if(tag.equals("authToken"))
                    {
                        response.token = readXmlTextNoFail(parser);
                    }
                    else
                    {
                        // Any other element is passed to the base class's skipTag, rather than
                        // being read as a result or token.
                        skipTag(parser);
                    }
                }
            }
            catch (IOException e)
            {
                throw new DirectEntitlementParserException(e);
            }
            catch (XmlPullParserException e)
            {
                throw new DirectEntitlementParserException(e);
            }
            catch (NumberFormatException e)
            {
                throw new DirectEntitlementParserException(e);
            }
            finally {
                // The stream is closed on every path. Errors from close are ignored so they don't
                // replace the parse result or the exception.
                if (inputStream != null) {
                    try {
                        inputStream.close();
                    } catch (Exception e) {}
                }
            }
        }

        return response;
    }
}
