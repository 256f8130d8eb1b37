/*
 * Contract for handing a language string to an implementer.
 */
package com.privotec.publishingsdk.core;

public interface Language {
    void setLanguage(String language);
}
