package com.apple.fashion.model;

/**
 * The orientation a folio, preview or overlay is shown in. Stored by ORMLite under its name.
 */
public enum Orientation {
    PORTRAIT,
    LANDSCAPE
}
