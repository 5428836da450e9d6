/*
 * Result of parseEntitlementsResponse; both lists stay null when their tags are missing.
 */
package com.apple.fashion.entitlement;

import java.util.List;

public class EntitlementsResponse {
    public TicketResponse ticketResponse = null;
    public List<Entitlement> entitlements = null;
    public List<IntegratorDetails> integrators = null;
}
