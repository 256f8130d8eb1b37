/*
 * Turns an XML property list into plain Java values. The list's root object must be a dict. load
 * parses the stream with the platform DOM parser and checks that the first element inside the root
 * is a dict. It then hands that element to parse, which recurses through nested dicts and arrays
 * and converts each leaf by its tag name. firstElement and nextElement step over whitespace text
 * and other non-element nodes, so indentation in the file does not matter. The class holds no
 * state and every method is static.
 */
package com.privotec.xmlwise;

import android.util.Base64;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.SAXException;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

// Reads an XML property list whose root object is a dict: dict -> Map, array -> List, string, integer -> Long/Integer,
// real -> Double, true/false -> Boolean, date -> Date, data -> byte[].
public class Plist {

    /**
     * The stream is closed by try-with-resources even when parsing fails; an IOException from
     * opening or reading the file reaches the caller as it is.
     */
    public static Map<String, Object> load(String path) throws XmlParseException, IOException {
        try (InputStream stream = new FileInputStream(path)) {
            return load(stream);
        }
    }

    @SuppressWarnings("unchecked")
    public static Map<String, Object> load(InputStream stream) throws XmlParseException, IOException {
        try {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            // Validation is off so a DOCTYPE line does not make the parser check the document
            // against its DTD.
            factory.setValidating(false);
            try {
                factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
            } catch (ParserConfigurationException e) {
                // Android's own factory knows no such feature; its parser loads no external DTD
            }
            // The document element is the outer plist wrapper, and the value to return is its
            // first child element.
            Element plist = factory.newDocumentBuilder().parse(stream).getDocumentElement();
            Element root = firstElement(plist);
            // An empty wrapper gives null here, and a top-level array or string is refused in the
            // same way as a missing root.
            if (root == null || !root.getTagName().equals("dict"))
                throw new XmlParseException("the plist has no root dict");
            // The cast cannot fail, because the root was just checked to be a dict and the dict
            // branch always returns a HashMap.
            return (Map<String, Object>) parse(root);
        } catch (ParserConfigurationException | SAXException e) {
            // Parser setup and SAX errors are wrapped in XmlParseException; plain IOExceptions are
            // not.
            throw new XmlParseException(e);
        }
    }

    /**
     * Returns null when the node has no element child, for example for an empty dict or array.
     */
    private static Element firstElement(Node node) {
        for (Node child = node.getFirstChild(); child != null; child = child.getNextSibling())
            if (child instanceof Element)
                return (Element) child;
        return null;
    }

    /**
     * Looks only at later siblings, so passing the last element returns null.
     */
    private static Element nextElement(Node node) {
        for (Node next = node.getNextSibling(); next != null; next = next.getNextSibling())
            if (next instanceof Element)
                return (Element) next;
        return null;
    }

    private static Object parse(Element element) throws XmlParseException {
        // The trimmed text is used only by the number, date and data cases; strings keep their
        // surrounding whitespace.
        String text = element.getTextContent().trim();
        switch (element.getTagName()) {
            case "dict":
                Map<String, Object> map = new HashMap<>();
                // Entries are read as key/value sibling pairs, and setting key to value at the end
                // of the body makes the loop step past the value. Tracing
                // <key>a</key><integer>1</integer><key>b</key><true/> gives {a=1, b=true}. A
                // trailing key with no value, or a value where a key should be, throws. When a key
                // repeats, the later value replaces the earlier one.
                for (Element key = firstElement(element); key != null; key = nextElement(key)) {
                    Element value = nextElement(key);
                    if (!key.getTagName().equals("key") || value == null)
                        throw new XmlParseException("dict entry without key or value");
                    map.put(key.getTextContent(), parse(value));
                    key = value;
                }
                return map;
            case "array":
                List<Object> list = new ArrayList<>();
                // Item order is kept, and an empty array gives an empty list.
                for (Element item = firstElement(element); item != null; item = nextElement(item))
                    list.add(parse(item));
                return list;
            case "string":
                return element.getTextContent();
            case "integer":
                long value = Long.parseLong(text);
                // The value is narrowed to Integer when it fits. "42" gives Integer 42, while
                // "3000000000" changes under the int cast and stays a Long. Malformed text throws
                // an unchecked NumberFormatException that is not wrapped.
                return value == (int) value ? (Object) (int) value : (Object) value;
            case "real":
                return Double.parseDouble(text);
            case "true":
                return Boolean.TRUE;
            case "false":
                return Boolean.FALSE;
            case "date":
                try {
                    // The pattern treats Z as a literal, so only UTC times in that exact form
                    // parse. A new formatter is built per call because SimpleDateFormat is not
                    // thread-safe.
                    SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
                    format.setTimeZone(TimeZone.getTimeZone("UTC"));
                    return format.parse(text);
                } catch (ParseException e) {
                    throw new XmlParseException(e);
                }
            case "data":
                // The text is already trimmed of outer whitespace before it is decoded.
                return Base64.decode(text, Base64.DEFAULT);
            default:
                throw new XmlParseException("unknown plist element " + element.getTagName());
        }
    }
}
