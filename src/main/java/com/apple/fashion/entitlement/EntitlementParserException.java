/*
 * Checked exception that wraps the cause of a failed entitlement parse.
 */
package com.apple.fashion.entitlement;

public class EntitlementParserException extends Exception {
    private static final long serialVersionUID = 1L;

    public EntitlementParserException(Throwable throwable) {
        super(throwable);
    }

}
