/*
 * Parsed ticket and login flag, which default to null and false.
 */
package com.apple.fashion.entitlement;

public class TicketResponse {
    public String ticket = null;
    public boolean isLoggedIn = false;
}
