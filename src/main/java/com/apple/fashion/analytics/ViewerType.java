/*
 * Kind of viewer; toString gives the reported label, "Development" or "Distribution".
 */
package com.apple.fashion.analytics;

public enum ViewerType {
    DEVELOPMENT("Development"),
    DISTRIBUTION("Distribution");

    String _type;

    ViewerType(String type) {
        _type = type;
    }

    @Override
    public String toString() {
        return _type;
    }
}
