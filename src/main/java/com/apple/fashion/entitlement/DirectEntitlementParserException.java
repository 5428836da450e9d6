/*
 * Checked exception that wraps the I/O, XML or number-format cause of a failed sign-in parse.
 */
package com.apple.fashion.entitlement;

public class DirectEntitlementParserException extends Exception {
    private static final long serialVersionUID = 1L;

    public DirectEntitlementParserException(Throwable throwable) {
        super(throwable);
    }

}
