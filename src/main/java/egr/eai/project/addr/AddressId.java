/*
 * Holds an immutable pairing of an AddressIdType with an identifier string, and compares instances
 * by value. It converts between three forms. toString writes a text form that fromString and parse
 * read back, write and read handle an XML element, and the nested factory handles GDC conversion.
 * Every path ends in the constructor, so a null type or value is rejected with
 * NullArgumentException on every route.
 */
package egr.eai.project.addr;

import egr.eai.exceptions.XMLSchemaException;
import egr.eai.util.xml.XML;
import egr.eai.xml.ElementFormat;
import egr.eai.xml.IXMLWriter;
import egr.generic.NullArgumentException;
import egr.generic.gdr.convert.annotation.GDCElement;
import egr.generic.gdr.convert.annotation.GDCType;

import java.io.IOException;
import java.text.CharacterIterator;
import java.text.ParseException;
import java.text.StringCharacterIterator;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

@GDCType(extensible=false, module="egr.eai.rpc.project.addr",
         factoryClass=AddressId.GDCFactory.class)
public final class AddressId {
    //## CONSTRUCTION ##//
    //## field ##//

    private final AddressIdType m_type;
    private final String m_value;

    //## constructor ##//

    public AddressId(AddressIdType type, String value) {
        if (type == null)
            throw new NullArgumentException("type");
        if (value == null)
            throw new NullArgumentException("value");

        m_type = type;
        m_value = value;
    }

    @Override
    public boolean equals(Object other) {
        // A null argument also fails instanceof and yields false; the type is compared by identity
        // because it is an enum constant.
        if (! (other instanceof AddressId)) {
            return false;
        }
        AddressId oc = (AddressId) other;
        return (m_type == oc.m_type && m_value.equals(oc.m_value));
    }

    @Override
    public int hashCode() {
        // Uses the same two fields that equals compares, so equal ids always give equal hashes:
        // the result is (395 + typeHash) * 79 + valueHash.
        return ((395 + m_type.hashCode()) * 79) + m_value.hashCode();
    }

    @Override
    public String toString() {
        String prefix = m_type.toPrefix();
        // The capacity is only a starting size, and the builder grows if quoting adds characters;
        // the result is the prefix, a colon and the value as written by Util.quoteSpecial, which
        // is the form parse reads back.
        StringBuilder builder = new StringBuilder(10 + prefix.length() +
                                                      m_value.length());
        builder.append(prefix).append(':');
        Util.quoteSpecial(builder, m_value);
        return builder.toString();
    }

    //## PROPERTY ##//
    //# accessor #//

    @GDCElement(id=1)
    public AddressIdType getType() {
        return m_type;
    }

    @GDCElement(id=2)
    public String getValue() {
        return m_value;
    }

    //## RPC SERIALIZATION ##//

    public void write(IXMLWriter writer, String elemTag)
            throws IOException {
        writer.startElement(elemTag, ElementFormat.SingleLine);
        // The XML form names the type through getXMLValue, whereas the text form uses toPrefix;
        // AddressIdType keeps the two mappings separately.
        writer.attribute("type", m_type.getXMLValue());
        writer.characters(m_value);
        writer.endElement();
    }

    public static AddressId read(XMLStreamReader r)
            throws XMLStreamException, XMLSchemaException {
        // StAX exposes attributes only while the reader is on a start tag, so the type attribute
        // is read before readElementText consumes the element content.
        AddressIdType type = XML.getAttribute(r, "type", AddressIdType.parser());
        String value = XML.readElementText(r);
        return new AddressId(type, value);
    }

    //## GDC ##//

    static final class GDCFactory {
        public AddressIdType type;

        public String value;

        /**
         * Runs after the fields are filled; a field still null makes the constructor throw
         * NullArgumentException.
         */
        AddressId createInstance() {
            return new AddressId(type, value);
        }
    }

    //## TEXT PARSING ##//

    public static AddressId fromString(String input)
            throws IllegalArgumentException {
        try {
            CharacterIterator ci = new StringCharacterIterator(input);
            AddressId id = parse(ci);
            // parse stops on the first character it does not consume, so any character left after
            // the value is rejected here.
            if (ci.current() != CharacterIterator.DONE) {
                throw egr.generic.Util.gNewParseException(ci, "end-of-string expected after" +
                                                  " address ID");
            }
            return id;
        } catch (ParseException e) {
            // Callers see only IllegalArgumentException; the text of the parse message is carried
            // over into it.
            throw new IllegalArgumentException("str: " + e.getMessage());
        }
    }

    public static AddressId parse(CharacterIterator it) throws ParseException {
        // parsePrefix leaves the iterator on the character after the prefix, and that character
        // must be the colon.
        AddressIdType type = AddressIdType.parsePrefix(it);
        if (it.current() != ':') {
            throw egr.generic.Util.gNewParseException(it,
                "':' expected after address ID prefix");
        }
        // next() steps past the colon, and the first value character then chooses the format: an
        // apostrophe selects the quoted syntax.
        String value = (it.next() == '\'') ? Util.parseQuoted(it) : Util.parseUnquoted(it);
        return new AddressId(type, value);
    }

    // SYNTAX[EBNF]
    // Value    = QuotedString / UnquotedString .
    // AddressId = ('GLN' / 'DUNS' / 'IIS') ':' Value .
    // END[SYNTAX]
}
