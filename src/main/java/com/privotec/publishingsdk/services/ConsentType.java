/*
 * Consent modes, each with a short text code; fromString maps text back to a mode ignoring case,
 * so "npa" gives NPA, and null or unmatched text gives UNKNOWN.
 */
package com.privotec.publishingsdk.services;

public enum ConsentType {
    UA("UA"),
    NPA("NPA"),
    PA("PA"),
    NE("NE"),
    UNKNOWN("UNKNOWN");

    public static ConsentType fromString(String text) {
        if (text != null) {
            for (ConsentType b : ConsentType.values()) {
                if (text.equalsIgnoreCase(b.text)) {
                    return b;
                }
            }
        }
        return UNKNOWN;
    }

    @Override
    public String toString() {
        return this.text;
    }

    private String text;

    ConsentType(String s) {
        this.text = s;
    }
}
