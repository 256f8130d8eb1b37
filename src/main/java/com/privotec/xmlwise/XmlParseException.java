/*
 * Checked exception that Plist.load throws for unparsable or unsupported plist content, either
 * with a message or wrapping a parser error.
 */
package com.privotec.xmlwise;

public class XmlParseException extends Exception {
    public XmlParseException(String message) {
        super(message);
    }

    public XmlParseException(Throwable cause) {
        super(cause);
    }
}
