/*
 * Models an immutable communication address made of a type, a scope and a value string, compared
 * by value. It converts in three ways. toString produces the text form scope-char:type:value,
 * which fromString and parse consume. write and read handle an XML element carrying type and scope
 * attributes. The nested factory handles GDC conversion. The text form names the scope only by the
 * first character of its XML value, so s_scopeMap requires those characters to be distinct. Every
 * path ends in the constructor, which rejects any null field.
 */
package egr.eai.project.addr;

import egr.eai.exceptions.XMLSchemaException;
import egr.eai.util.xml.XML;
import egr.eai.xml.ElementFormat;
import egr.eai.xml.IXMLWriter;
import egr.generic.CType;
import egr.generic.NullArgumentException;
import egr.generic.gdr.convert.annotation.GDCElement;
import egr.generic.gdr.convert.annotation.GDCType;

import java.io.IOException;
import java.text.CharacterIterator;
import java.text.ParseException;
import java.text.StringCharacterIterator;
import java.util.HashMap;
import java.util.Map;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

// SYNTAX[EBNF]
// Value        = UnquotedString / QuotedString .
// CommAddress  = ScopeChar ':' CommAddrType ':' Value .
// END[SYNTAX]

/**
 * A communication address.
 */
@GDCType(extensible=false, module="egr.eai.rpc.project.addr",
         factoryClass=CommAddress.GDCFactory.class)
public final class CommAddress {
    //## CONSTRUCTION ##//
    //## field ##//

    //
    // - private final are effectively immutable after construction
    //

    private final CommAddrType m_type;
    private final ScopeInfo m_scope;
    private final String m_value;

    //## constructor ##//

    public CommAddress(CommAddrType type, ScopeInfo scope, String value) {
        if (type == null)
            throw new NullArgumentException("type");
        if (scope == null)
            throw new NullArgumentException("scope");
        if (value == null)
            throw new NullArgumentException("value");

        m_type = type;
        m_scope = scope;
        m_value = value;
    }

    @Override
    public boolean equals(Object other) {
        if (! (other instanceof CommAddress)) {
            return false;
        }
        CommAddress oc = (CommAddress) other;
        // Type and scope are compared by reference and the value by content; a null argument fails
        // instanceof and gives false.
        return (m_type == oc.m_type &&
                m_scope == oc.m_scope &&
                m_value.equals(oc.m_value));
    }

    @Override
    public int hashCode() {
        // Uses the same three fields as equals, so equal addresses always hash alike.
        return ((553 + m_type.hashCode()) * 79 +
                m_scope.hashCode()) * 79 + m_value.hashCode();
    }

    @Override
    public String toString() {
        // Nine covers the scope character, the two colons and a type name of up to six letters,
        // such as mobile; the builder grows if quoting adds more.
        int length = 9 + m_value.length();
        StringBuilder builder = new StringBuilder(length);
        // Only the first character of the scope's XML value is written, and that character is the
        // key parse looks up in s_scopeMap.
        builder.append(m_scope.getXMLValue().charAt(0)).append(':')
               .append(m_type.getXMLValue()).append(':');
        Util.quoteSpecial(builder, m_value);
        return builder.toString();
    }

    //## PROPERTY ##//
    //# accessor #//

    @GDCElement(id=1)
    public CommAddrType getType() {
        return m_type;
    }

    @GDCElement(id=2)
    public ScopeInfo getScope() {
        return m_scope;
    }

    @GDCElement(id=3)
    public String getValue() {
        return m_value;
    }

    //## RPC SERIALIZATION ##//

    public void write(IXMLWriter writer)
            throws IOException {
        writer.startElement("commAddress", ElementFormat.SingleLine);
        writer.attribute("type", m_type.getXMLValue());
        writer.attribute("scope", m_scope.getXMLValue());
        writer.characters(m_value);
        writer.endElement();
    }

    public static CommAddress read(XMLStreamReader r)
            throws XMLStreamException, XMLSchemaException {
        // Both attributes are read while the reader is on the start tag, before readElementText
        // consumes the text content.
        CommAddrType type = XML.getAttribute(r, "type", CommAddrType.parser());
        ScopeInfo scope = XML.getAttribute(r, "scope", ScopeInfo.parser());
        String value = XML.readElementText(r);
        return new CommAddress(type, scope, value);
    }

    //## GDC ##//

    static final class GDCFactory {
        public CommAddrType type;

        public ScopeInfo scope;

        public String value;

        /**
         * A field left null makes the constructor throw NullArgumentException.
         */
        CommAddress createInstance() {
            return new CommAddress(type, scope, value);
        }
    }

    //## TEXT PARSER ##//

    // Maps the first character of each scope's XML value to the scope.
    private static final Map<Character,ScopeInfo> s_scopeMap = initScopeMap();

    /**
     * Runs at class initialisation; if two scopes' XML values began with the same character,
     * putIfAbsent would return the first one and the AssertionError would stop the class from
     * loading, since text parsing could not tell those scopes apart.
     */
    private static Map<Character,ScopeInfo> initScopeMap() {
        ScopeInfo[] values = ScopeInfo.values();
        Map<Character,ScopeInfo> m = new HashMap<Character,ScopeInfo>(values.length);
        for (ScopeInfo v : values) {
            if (m.putIfAbsent(v.getXMLValue().charAt(0), v) != null) {
                throw new AssertionError(v);
            }
        }
        return m;
    }

    public static CommAddress fromString(String input)
            throws IllegalArgumentException {
        try {
            CharacterIterator ci = new StringCharacterIterator(input);
            CommAddress addr = parse(ci);
            // Any character after the value is rejected at its index; unlike AddressId, the
            // ParseException is kept as the cause.
            if (ci.current() != CharacterIterator.DONE) {
                throw new ParseException("end-of-string expected",
                                         ci.getIndex());
            }
            return addr;
        } catch (ParseException e) {
            throw new IllegalArgumentException("invalid communication address", e);
        }
    }

    public static CommAddress parse(CharacterIterator it)
            throws ParseException {
        ScopeInfo scope;
        { char c = it.current();
          // The current character is looked up exactly as it is; an unknown character, or a known
          // one not followed by a colon, fails at the iterator's current index.
          scope = s_scopeMap.get(c);
            // 1. scope character followed by ':'
          if (scope == null || (c = it.next()) != ':') {
            throw new ParseException("scope ('b' or 'p') followed by ':' expected",
                                     it.getIndex());
          }
        }

        CommAddrType type;
        char term; // read terminal symbol after COMM-ADDR-TYPE
        { // 2. communication address type
          StringBuilder builder = new StringBuilder();
          // Each next() moves first, so collection starts after the colon and the first non-letter
          // stays in term; for email:x the builder gets email and term is the colon.
          while (CType.isAsciiAlpha(term = it.next())) {
              builder.append(term);
          }
          try {
              // The letters must equal an XML value exactly, so an empty type or EMAIL fails here,
              // before the terminator is checked.
              type = CommAddrType.fromXMLValue(builder.toString());
          } catch (IllegalArgumentException e) {
              throw new ParseException("invalid communication address type",
                                       it.getIndex());
          }
        }
        // A valid type followed by anything other than a colon, such as phone;x, is rejected only
        // at this point.
        if (term != ':') {
            throw new ParseException("comm. address type must be followed by ':'",
                                     it.getIndex());
        }

        // next() moves past the second colon, and an apostrophe as the first value character
        // selects the quoted syntax.
        String value;
        { if (it.next() != '\'') {
            // 3a. UnquotedString
            value = Util.parseUnquoted(it);
          } else {
            // 3b. QuotedString
            value = Util.parseQuoted(it);
          }
        }

        return new CommAddress(type, scope, value);
    }
}
