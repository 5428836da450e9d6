/*
 * Collects the arguments for LoggingService.logClientEvent through chained setters, each returning
 * this, and then sends them. send() uses the ten-argument overload, so the article id, reason and
 * payload reach the server inside the data string. send(String) uses the five-argument overload,
 * passing the given text as data and leaving those three values out. Fields left unset stay null
 * when sent.
 */
package com.apple.fashion.logging;

public class LoggingServiceParameterBuilder {

	private String _issueId;
	private LoggingService.ClientEvent _event;
	/**
	 * Starts as an empty string rather than null, so getKeyValuePairsString keeps it and the
	 * description always contains "externalErrorCode=" even if the setter is never called.
	 */
	private String _externalErrorCode = "";
	private LoggingService.ClientEventErrorType _errorType;
	private String _integratorId = null;
	private String _articleId = null;
	private String _responseSizeExpected = null;
	private String _responseSizeActual = null;
	private LoggingService.ClientEventUnderlyingReason _reason;
	private LoggingService.ClientEventPayload _payload;
	private LoggingService _service;

	public LoggingServiceParameterBuilder(LoggingService service) {
		_service = service;
	}

	public LoggingServiceParameterBuilder setIssueId(String issueId) {
		_issueId = issueId;
		return this;
	}

	public LoggingServiceParameterBuilder setClientEvent(LoggingService.ClientEvent clientEvent) {
		_event = clientEvent;
		return this;
	}


	public LoggingServiceParameterBuilder setExternalErrorCode(String errorCode) {
		_externalErrorCode = errorCode;
		return this;
	}

	public LoggingServiceParameterBuilder setClientEventErrorType(LoggingService.ClientEventErrorType errorType) {
		_errorType = errorType;
		return this;
	}

	public LoggingServiceParameterBuilder setArticleId(String articleId) {
		_articleId = articleId;
		return this;
	}

	public LoggingServiceParameterBuilder setClientEventUnderlyingReason(LoggingService.ClientEventUnderlyingReason reason) {
		_reason = reason;
		return this;
	}

	public LoggingServiceParameterBuilder setPayload(LoggingService.ClientEventPayload payload) {
		_payload = payload;
		return this;
	}
	
	/**
	 * Can be called more than once; each call queues a separate background request with the
	 * current field values.
	 */
	public void send() {
		_service.logClientEvent(_issueId, _event, _externalErrorCode, _errorType, _integratorId, _articleId, _responseSizeExpected, _responseSizeActual, _reason, _payload);
	}

	public void send(String description) {
		_service.logClientEvent(_issueId, _event, _externalErrorCode, _errorType, description);
	}
}
