/*
 * Enumerates three named marketplaces plus NONE for when none applies.
 */
package com.apple.fashion.library.model;

public enum Marketplace {
	AMAZON, GOOGLE, SAMSUNG, NONE
}
