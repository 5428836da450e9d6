/*
 * One integratorDetails entry; a field stays null when its tag is absent.
 */
package com.apple.fashion.entitlement;

public class IntegratorDetails {
    public String id = null;
    public String authToken = null;
}
