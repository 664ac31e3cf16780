/*
 * Defines how an XML attribute's text becomes a typed value, with a hook that lets a reader treat
 * some present texts, by default only the empty one, as unset so that it falls back to its default
 * value.
 */
package egr.eai.util.xml;

import java.text.ParseException;

/**
 * Turns the text of an XML attribute into a value of type {@code T}.
 */
public interface AttributeParser<T> {

    /**
     * Throws ParseException or IllegalArgumentException for a text that is no valid value.
     */
    T parse(String s) throws ParseException;

    /**
     * Tells whether a present attribute text stands for "not set", so that a reader falls back to
     * its default value; by default only the empty text does.
     */
    default boolean isDefault(String s) {
        return s.isEmpty();
    }
}
