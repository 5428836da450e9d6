/*
 * Fields read from a sign-in reply; -1 and null mean not received.
 */
package com.apple.fashion.entitlement;

public class DirectEntitlementResponse
{
    public int httpResponseCode = -1;
    
    public String token = null;
    
    public String errorCode = null;

    
}
