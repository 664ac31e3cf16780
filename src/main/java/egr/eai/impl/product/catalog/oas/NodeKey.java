/*
 * Wraps an xid string and derives its key type by scanning it. A leading name in identifier or
 * view-name form is followed by one of four endings. End of string gives a view item; '.' or '~'
 * plus an OAS identifier gives a structure or catalog item. A '/' followed by an article number,
 * another '/' and a variant key gives an XCF item. Equality, hashing, ordering and toString use
 * only the xid, not the type. The package constructor checks the string against an expected type,
 * while parseString takes whatever type the string yields.
 */
package egr.eai.impl.product.catalog.oas;

import egr.eai.product.catalog.ICatalogNodeKey;
import egr.generic.CType;
import egr.generic.Strings;

import java.text.CharacterIterator;
import java.text.ParseException;
import java.text.StringCharacterIterator;

final class NodeKey implements ICatalogNodeKey
{
    private final String m_xid;
    private final NodeKeyType m_type;

    NodeKey (NodeKeyType type, String xid)
    {
        this (true,type,xid);
    }

    private NodeKey (boolean validate, NodeKeyType type, String xid)
    {
        // Only parseString takes this path, and it has already validated the xid to obtain the
        // type.
        if (!validate) {
            m_type = type;
        }
        else try {
            m_type = validateXID (new StringCharacterIterator (xid));
            // An XCF key is accepted whatever type was requested; any other kind must match it.
            // For example, "Chair.Leg" requested as OASCatalogItem fails because '.' yields
            // OASStructureItem.
            if (m_type != NodeKeyType.XCFItem && m_type != type) {
                throw new IllegalArgumentException ("xid: wrong type");
            }
        }
        catch (ParseException e) {
            // Callers of the constructor get a runtime exception carrying the parse message
            // instead of a checked ParseException.
            throw new IllegalArgumentException ("xid: " + e.getMessage());
        }
        m_xid = xid;
    }

    @Override
    public boolean equals (Object obj)
    {
        return obj instanceof NodeKey key && m_xid.equals (key.m_xid);
    }

    @Override
    public int hashCode ()
    {
        return m_xid.hashCode();
    }

    @Override
    public String toString()
    {
        return m_xid;
    }

    @Override
    public int compareTo (ICatalogNodeKey other)
    {
        if (other instanceof NodeKey key) {
            return m_xid.compareTo (key.m_xid);
        }
        // Keys from any other ICatalogNodeKey implementation cannot be ordered against this one.
        throw new IllegalArgumentException ("other: not an OASNodeKey");
    }

    NodeKeyType getType ()
    {
        return m_type;
    }

    static NodeKey parseString (String xid) throws ParseException
    {
        return new NodeKey (false,validateXID (new StringCharacterIterator (xid)),xid);
    }

    private static NodeKeyType validateXID (CharacterIterator xid) throws ParseException
    {
        NodeKeyType type;
        char ch;
        int state;

        // The first character picks the start state: uppercase or underscore keeps both forms
        // open, lowercase allows only an identifier, and minus allows only a view name.
        ch = xid.current();
        if (CType.isAsciiUpper (ch) || ch == '_') {
            state = Identifier | ViewName;
        }
        else if (CType.isAsciiLower (ch)) {
            state = Identifier;
        }
        else if (ch == '-') {
            state = ViewName;
        }
        else {
            throw new ParseException ("ASCII letter, digit, underscore or minus sign expected",
                xid.getIndex());
        }
        // The scan stops at the first character not allowed in the current state, leaving ch on
        // that character or on DONE.
        scan:
        while ((ch = xid.next()) != CharacterIterator.DONE) {
            switch (state) {
                case Identifier:
                    if (!CType.isAsciiAlNum (ch) && ch != '_') {
                        break scan;
                    }
                    break;

                case ViewName:
                    if (!CType.isAsciiUpper (ch) && !CType.isAsciiDigit (ch) && ch != '_' && ch != '-') {
                        break scan;
                    }
                    break;

                case Identifier | ViewName:
                    if (CType.isAsciiLower (ch)) {
                        state = Identifier;
                    }
                    else if (ch == '-') {
                        state = ViewName;
                    }
                    else if (!CType.isAsciiUpper (ch) && !CType.isAsciiDigit (ch) && ch != '_') {
                        break scan;
                    }
                    break;
            }
        }
        // For example, "ABC_1" ends in the mixed state and "-X" ends as a view name, so both are
        // view items. "abc" ends as an identifier and falls through to the separator error.
        if ((state & ViewName) != 0 && ch == CharacterIterator.DONE) {
            return NodeKeyType.ViewItem;
        }
        // For example, "Chair.Leg1" is a structure item and "chair~x" a catalog item. The part
        // after the separator may hold letters, digits, minus and underscore, and must not be
        // empty.
        if (ch == '.' || ch == '~') {
            type = ch == '.' ? NodeKeyType.OASStructureItem : NodeKeyType.OASCatalogItem;
            ch = xid.next();
            int start = xid.getIndex();
            for (; CType.isAsciiAlNum (ch) || ch == '-' || ch == '_'; ch = xid.next()) {
                // skip identifier characters
            }
            if (start == xid.getIndex()) {
                throw new ParseException ("OAS identifier expected",xid.getIndex());
            }
        }
        else if (ch == '/') {
            // This branch handles the form name/articleNumber/variantKey, where each of the last
            // two parts may be quoted.
            type = NodeKeyType.XCFItem;
            validateArtNoOrVarKey (xid,'/');
            if (xid.current() != '/') {
                throw new ParseException ("'/' expected after article number",xid.getIndex());
            }
            validateArtNoOrVarKey (xid,CharacterIterator.DONE);
        }
        else {
            throw new ParseException ("'.', '~' or '/' expected",xid.getIndex());
        }
        // Any trailing character is rejected; for example, "A.b c" fails at the space.
        if (xid.current() != CharacterIterator.DONE) {
            throw new ParseException ("end-of-string expected",xid.getIndex());
        }
        return type;
    }

    /**
     * Steps past the separator. A double quote hands parsing to Strings.gParseCString; otherwise
     * it skips characters until the terminator or end of string, leaving the iterator on that
     * character.
     */
    private static void validateArtNoOrVarKey (CharacterIterator xid, char terminator)
        throws ParseException
    {
        char ch;

        if (xid.next() != '"') {
            while ((ch = xid.next()) != terminator && ch != CharacterIterator.DONE) {
                // skip unquoted characters
            }
        }
        else {
            Strings.gParseCString (xid);
        }
    }

    // scanner states: a lowercase letter rules out a view name, a minus sign an identifier
    private static final int Identifier = 0x1;
    private static final int ViewName = 0x2;
}
