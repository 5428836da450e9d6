/*
 * Turns the XML bodies of entitlement-service responses into plain result objects, and turns error
 * bodies into typed exceptions. The success parsers check a required root element with a pull
 * parser, send each direct child by tag name to a field or to nested helpers for entitlements,
 * integrators and subscriber info, and skip unknown tags. The error path first reads httpStatus,
 * errorCode and errorMessage into a ResponseError. Each public throw method then checks its own
 * status and code pairs, falls back to throwGenericEntitlementError, and ends with an
 * UNKNOWN_ERROR exception, so none of them returns normally. Every entry point closes the given
 * stream in a finally block.
 */
package com.apple.fashion.entitlement;

import com.apple.fashion.ViewerExceptionCode;
import com.apple.fashion.entitlement.exceptions.EntitlementException;
import com.apple.fashion.entitlement.exceptions.EntitlementsRetrievalException;
import com.apple.fashion.entitlement.exceptions.ReceiptRegistrationException;
import com.apple.fashion.logging.LoggingService;
import com.apple.fashion.logging.LoggingServiceParameterBuilder;
import com.apple.fashion.utils.BaseXmlParser;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import javax.inject.Inject;
import javax.inject.Singleton;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

@Singleton
public class EntitlementXmlParser extends BaseXmlParser {

    /**
     * Set once by the injected constructor; every error path that sends a log event depends on it.
     */
    private LoggingService _loggingService = null;
    
    @Inject
    public EntitlementXmlParser(LoggingService loggingService) {
	_loggingService = loggingService;
    }

    /**
     * A missing ticket or isLoggedIn tag leaves TicketResponse's defaults of null and false.
     * Pull-parser and I/O errors are wrapped in EntitlementParserException, and the stream is
     * closed whether parsing succeeds or fails, so callers must not read it afterwards.
     */
    public TicketResponse parseTicketResponse(InputStream inputStream) throws EntitlementParserException {
	TicketResponse response = new TicketResponse();
	
	try {
	    XmlPullParser parser = createParser(inputStream);
	    // nextTag moves past the prolog and whitespace to the first start tag so that require can
	    // check the root name; a different root throws XmlPullParserException, which is wrapped
	    // below.
	    parser.nextTag();
	    parser.require(XmlPullParser.START_TAG, null, "response");
	    
	    // Walks only the root's direct children: each branch must leave the parser on that child's
	    // end tag, so the next END_TAG seen is the root's own and ends the loop. Text and
	    // whitespace events between children are passed over by the continue.
	    while (parser.next() != XmlPullParser.END_TAG) {
		if (parser.getEventType() != XmlPullParser.START_TAG) {
		    continue;
		}
		
		String tag = parser.getName();
		
		if (tag.equals("ticket")) {
		    // A repeated tag overwrites the earlier value.
		    response.ticket = readXmlTextNoFail(parser);
		} else if (tag.equals("isLoggedIn")) {
		    response.isLoggedIn = readTextAsBoolean(parser, false);
		} else {
		    skipTag(parser);
		}
	    }
	} catch (IOException e) {
	    throw new EntitlementParserException(e);
	} catch (XmlPullParserException e) {
	    throw new EntitlementParserException(e);
	} finally {
	    if (inputStream != null) {
		// Close failures are swallowed so that they cannot replace the parsed result or a parse
		// exception already in flight.
		try { inputStream.close(); } catch (Exception ignore) {}
	    }
	}
	
	return response;
    }
    
    public EntitlementsResponse parseEntitlementsResponse(InputStream inputStream) throws EntitlementParserException {
	EntitlementsResponse response = new EntitlementsResponse();
	// Created up front because ticket and isLoggedIn are written straight into it. entitlements
	// and integrators stay null when their tags are absent, so callers must tell an absent element
	// from an empty list.
	response.ticketResponse = new TicketResponse();
	
	try {
	    XmlPullParser parser = createParser(inputStream);
	    parser.nextTag();
	    parser.require(XmlPullParser.START_TAG, null, "entitlementsDetailsResponse");
	    
	    while (parser.next() != XmlPullParser.END_TAG) {
		if (parser.getEventType() != XmlPullParser.START_TAG) {
		    continue;
		}
		
		String tag = parser.getName();
		
		if (tag.equals("ticket")) {
		    response.ticketResponse.ticket = readXmlTextNoFail(parser);
		} else if (tag.equals("isLoggedIn")) {
		    response.ticketResponse.isLoggedIn = readTextAsBoolean(parser, false);
		} else if (tag.equals("entitlements")) {
		    response.entitlements = parseEntitlements(parser);
		} else if (tag.equals("integrators")) {
		    response.integrators = parseIntegrators(parser);
		} else {
		    skipTag(parser);
		}
	    }
	} catch (IOException e) {
	    throw new EntitlementParserException(e);
	} catch (XmlPullParserException e) {
	    throw new EntitlementParserException(e);
	} finally {
	    if (inputStream != null) {
		try { inputStream.close(); } catch (Exception ignore) {}
	    }
	}
	
	return response;
    }
    
    /**
     * Always throws an exception.
     * 
     * @param inputStream
     * @throws EntitlementException
     */
    public void throwReceiptRegistrationError(InputStream inputStream) throws EntitlementException {
	// parseError closes the stream. If the body itself fails to parse, it throws
	// EntitlementException with UNKNOWN_ERROR before any logging happens.
	ResponseError error = parseError(inputStream);
	
	LoggingService.ClientEventPayload payload = new LoggingService.ClientEventPayload();
	// The errorCode string, not the numeric status, goes into the payload's httpStatusCode field.
	payload.httpStatusCode = error.errorCode;

	// The builder is prepared up front but sent only in the branches that call send; unmatched
	// cases leave this method without logging.
	LoggingServiceParameterBuilder builder = _loggingService.createLogBuilder()
	    .setClientEvent(LoggingService.ClientEvent.VIEWER_ENTITLEMENT_REJECTION)
	    .setClientEventErrorType(LoggingService.ClientEventErrorType.ENTITLEMENT)
	    .setPayload(payload);
	
	// Example: httpStatus 400 with errorCode INVALID_BROKER logs INVALID_BROKER and throws it.
	// httpStatus 503 with any code other than STORE_DOWN breaks out and reaches the generic
	// handler, which throws SERVICE_UNAVAILABLE.
	switch (error.responseCode) {
	    case 503:
		if ("STORE_DOWN".equals(error.errorCode)) {
		    builder.setClientEventUnderlyingReason(LoggingService.ClientEventUnderlyingReason.CANNOT_CONTACT_STORE).send();
		    throw new ReceiptRegistrationException(ViewerExceptionCode.STORE_DOWN, error.errorMessage, true);
		}
		break;
		
	    case 400:
		if ("INVALID_PURCHASE".equals(error.errorCode)) {
		    builder.setClientEventUnderlyingReason(LoggingService.ClientEventUnderlyingReason.INVALID_PURCHASE).send();
		    throw new ReceiptRegistrationException(ViewerExceptionCode.INVALID_PURCHASE, error.errorMessage, true);
		} else if ("INVALID_BROKER".equals(error.errorCode)) {
		    builder.setClientEventUnderlyingReason(LoggingService.ClientEventUnderlyingReason.INVALID_BROKER).send();
		    throw new ReceiptRegistrationException(ViewerExceptionCode.INVALID_BROKER, error.errorMessage, true);
		} else if (PUBLICATION_CONFIGURATION.equals(error.errorCode)) {
		    builder.setClientEventUnderlyingReason(LoggingService.ClientEventUnderlyingReason.PUBLICATION_CONFIGURATION).send();
		    throw new ReceiptRegistrationException(ViewerExceptionCode.PUBLICATION_CONFIGURATION, error.errorMessage, true);
		}
		break;
		
	}
	
	// Returns only for statuses it does not handle, such as 0 when httpStatus was missing, or 400
	// with an unlisted code; those cases end at the UNKNOWN_ERROR throw below.
	throwGenericEntitlementError(error);
	
	throw new ReceiptRegistrationException(ViewerExceptionCode.UNKNOWN_ERROR, error.errorMessage);
    }

    /**
     * Always throws an exception.
     * 
     * @param inputStream
     * @throws EntitlementException
     */
    public void throwEntitlementsRetrievalError(InputStream inputStream) throws EntitlementException {
	ResponseError error = parseError(inputStream);
	
	// Only 503 with VERIFICATION_FAILED is special here, and it throws without logging; any other
	// 503 code goes on to the generic handler.
	switch (error.responseCode) {
	    case 503:
		if (VERIFICATION_FAILED.equals(error.errorCode)) {
		    throw new EntitlementsRetrievalException(ViewerExceptionCode.VERIFICATION_FAILED, error.errorMessage, true);
		}
		break;
	}
	
	throwGenericEntitlementError(error);
	
	throw new EntitlementsRetrievalException(ViewerExceptionCode.UNKNOWN_ERROR, error.errorMessage);
    }

    /**
     * Always throw an exception back.
     * 
     * @param inputStream
     * @throws EntitlementException
     */
    public void throwTicketParseError(InputStream inputStream) throws EntitlementException {
	// There are no endpoint-specific codes here: the error goes straight to the shared checks, and
	// anything they let through is reported as EntitlementsRetrievalException with UNKNOWN_ERROR.
	ResponseError error = parseError(inputStream);
	throwGenericEntitlementError(error);
	throw new EntitlementsRetrievalException(ViewerExceptionCode.UNKNOWN_ERROR, error.errorMessage);
    }
    
    /**
     * Throws an exception back (logging most cases) if there's a common error code... otherwise will silently return.
     * 
     * @param error
     * @throws EntitlementException
     */
    private void throwGenericEntitlementError(ResponseError error) throws EntitlementException {
	LoggingService.ClientEventPayload payload = new LoggingService.ClientEventPayload();
        payload.httpStatusCode = error.errorCode;

        LoggingServiceParameterBuilder builder = _loggingService.createLogBuilder()
                .setClientEvent(LoggingService.ClientEvent.VIEWER_ENTITLEMENT_REJECTION)
                .setClientEventErrorType(LoggingService.ClientEventErrorType.ENTITLEMENT)
                .setPayload(payload);

	// 400 with INVALID_TICKET or INVALID_ARGUMENTS throws without logging. 401, 404, 500 and 503
	// always send a rejection event before throwing, whatever the errorCode. Any other status, and
	// 400 with another code, returns normally to the caller.
	switch (error.responseCode) {
	    case 400:
		if ("INVALID_TICKET".equals(error.errorCode)) {
		   throw new EntitlementException(ViewerExceptionCode.INVALID_TICKET, error.errorMessage, true);
		} else if ("INVALID_ARGUMENTS".equals(error.errorCode)) {
		    throw new EntitlementException(ViewerExceptionCode.INVALID_ARGUMENTS, error.errorMessage, true);
		}
		break;
		
	    case 401:
		// There is a logging case here
		builder.setClientEventUnderlyingReason(LoggingService.ClientEventUnderlyingReason.USER_NOT_SIGNED_IN).send();
		throw new EntitlementException(ViewerExceptionCode.UNAUTHORIZED, error.errorMessage, false);
		
	    case 404:
        	builder.setClientEventUnderlyingReason(LoggingService.ClientEventUnderlyingReason.ENTITLEMENT_SERVICE_UNAVAILABLE).send();
		throw new EntitlementException(ViewerExceptionCode.NOT_FOUND, error.errorMessage, true);   

	    case 500:
	        builder.setClientEventUnderlyingReason(LoggingService.ClientEventUnderlyingReason.ENTITLEMENT_SERVICE_UNAVAILABLE).send();
		throw new EntitlementException(ViewerExceptionCode.UNKNOWN_ERROR, error.errorMessage, true);
		
	    case 503:
	        builder.setClientEventUnderlyingReason(LoggingService.ClientEventUnderlyingReason.ENTITLEMENT_SERVICE_UNAVAILABLE).send();
		throw new EntitlementException(ViewerExceptionCode.SERVICE_UNAVAILABLE, error.errorMessage, true);
		
	}
    }
    
    /**
     * Unlike the success parsers, it accepts any root element name and reads only the root's
     * direct children. Tags that are not present keep ResponseError's defaults, 0 and empty
     * strings, and no switch case matches those defaults.
     */
    private ResponseError parseError(InputStream inputStream) throws EntitlementException {
	ResponseError error = new ResponseError();

	try {
	    XmlPullParser parser = createParser(inputStream);
	    parser.nextTag();
	    
	    while (parser.next() != XmlPullParser.END_TAG) {
		if (parser.getEventType() != XmlPullParser.START_TAG) {
		    continue;
		}
		
		String tag = parser.getName();
		if (tag.equals("httpStatus")) {
		    // The text is read as a decimal integer; for example "503" becomes 503 for the switch
		    // statements that follow.
		    error.responseCode = Integer.parseInt(readXmlTextNoFail(parser));
		} else if (tag.equals("errorCode")) {
		    error.errorCode = readXmlTextNoFail(parser);
		} else if (tag.equals("errorMessage")) {
		    error.errorMessage = readXmlTextNoFail(parser);
		} else {
		    skipTag(parser);
		}
	    }
	} catch (XmlPullParserException e) {
	    throw new EntitlementException(ViewerExceptionCode.UNKNOWN_ERROR, "Unable to parse server error message");
	} catch (IOException e) {
	    throw new EntitlementException(ViewerExceptionCode.UNKNOWN_ERROR, "Trouble reading server error message");
	} finally {
	    if (inputStream != null) {
		try { inputStream.close(); } catch (Exception ignore) {}
	    }
	}
	
	return error;
    }

    /**
     * Holds one parsed error body. The string constants sit on the left of each equals call, so an
     * errorCode that does not match any of them simply falls through.
     */
    private class ResponseError {
	public int responseCode = 0;
	public String errorCode = "";
	public String errorMessage = "";
    }
    
 
    /**
     * Requires the parser to be on an entitlements start tag, and returns the entries in document
     * order. An empty element gives an empty list, and children other than entitlement are
     * skipped.
     */
    private List<Entitlement> parseEntitlements(XmlPullParser parser) throws XmlPullParserException, IOException {
	parser.require(XmlPullParser.START_TAG, null, "entitlements");
	List<Entitlement> entitlements = new ArrayList<Entitlement>();
	
	while (parser.next() != XmlPullParser.END_TAG) {
	    if (parser.getEventType() != XmlPullParser.START_TAG) {
		continue;
	    }
	    
	    if (parser.getName().equals("entitlement")) {
		entitlements.add(parseEntitlement(parser));
	    } else {
		skipTag(parser);
	    }
	}
	
	return entitlements;
    }
    
    /**
     * The text of the source tag is stored in the type field; the subscriber fields are filled in
     * place by parseSubscriberInfo.
     */
    private Entitlement parseEntitlement(XmlPullParser parser) throws XmlPullParserException, IOException {
	parser.require(XmlPullParser.START_TAG, null, "entitlement");
	Entitlement entitlement = new Entitlement();
	
	while (parser.next() != XmlPullParser.END_TAG) {
	    if (parser.getEventType() != XmlPullParser.START_TAG) {
		continue;
	    }
	    
	    String tag = parser.getName();
	    if (tag.equals("productId")) {
		entitlement.productId = readXmlTextNoFail(parser);
	    } else if (tag.equals("source")) {
		entitlement.type = readXmlTextNoFail(parser);
	    } else if (tag.equals("subscriberInfo")) {
		parseSubscriberInfo(entitlement, parser);
	    } else {
		skipTag(parser);
	    }
	}
	
	return entitlement;
    }
    
    /**
     * Same walk as parseEntitlements, but collects integratorDetails entries into a LinkedList.
     */
    private List<IntegratorDetails> parseIntegrators(XmlPullParser parser) throws XmlPullParserException, IOException {
	LinkedList<IntegratorDetails> integrators = new LinkedList<IntegratorDetails>();
	
	parser.require(XmlPullParser.START_TAG, null, "integrators");
	while (parser.next() != XmlPullParser.END_TAG) {
	    if (parser.getEventType() != XmlPullParser.START_TAG) {
		continue;
	    }
	    
	    if (parser.getName().equals("integratorDetails")) {
		integrators.add(parseIntegratorDetails(parser));
	    } else {
		skipTag(parser);
	    }
	}
	
	return integrators;
    }
    
    private IntegratorDetails parseIntegratorDetails(XmlPullParser parser) throws XmlPullParserException, IOException {
	parser.require(XmlPullParser.START_TAG, null, "integratorDetails");
	IntegratorDetails details = new IntegratorDetails();
	
	while (parser.next() != XmlPullParser.END_TAG) {
	    if (parser.getEventType() != XmlPullParser.START_TAG) {
		continue;
	    }
	    
	    String tag = parser.getName();
	    if (tag.equals("integratorId")) {
		details.id = readXmlTextNoFail(parser);
	    } else if (tag.equals("authToken")) {
		details.authToken = readXmlTextNoFail(parser);
	    } else {
		skipTag(parser);
	    }
	}
	
	return details;
    }
    

    /**
     * Writes id and type directly into the given entitlement instead of returning a new object, so
     * a repeated subscriberInfo overwrites the earlier values.
     */
    private void parseSubscriberInfo(Entitlement entitlement, XmlPullParser parser) throws XmlPullParserException, IOException {
	parser.require(XmlPullParser.START_TAG, null, "subscriberInfo");
	
	while (parser.next() != XmlPullParser.END_TAG) {
	    if (parser.getEventType() != XmlPullParser.START_TAG) {
		continue;
	    }
	    
	    String tag = parser.getName();
	    if (tag.equals("id")) {
		entitlement.subscriberId = readXmlTextNoFail(parser);
	    } else if (tag.equals("type")) {
		entitlement.subscriberType = readXmlTextNoFail(parser);
	    } else {
		skipTag(parser);
	    }
	}
    }

    /**
     * Declared as Object but holding strings, so the equals call dispatches to String.equals and
     * compares text.
     */
    private static final Object VERIFICATION_FAILED = "VERIFICATION_FAILED";
    private static final Object PUBLICATION_CONFIGURATION = "PUBLICATION_CONFIGURATION";
}
