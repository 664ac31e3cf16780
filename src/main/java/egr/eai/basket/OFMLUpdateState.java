package egr.eai.basket;

import egr.eai.ofml.oi.UpdateState;
import egr.eai.util.xml.AttributeParser;

import javax.xml.bind.annotation.XmlType;

/** The result of matching the OFML catalog with the basket. */
@XmlType(name="OFMLUpdateState")
public enum OFMLUpdateState {

    /** The state is not known. */
    Unknown,

    /** The item is up to date. */
    UpToDate,

    /** The item can be updated. */
    Updatable,

    /** The item can be migrated. */
    Migratable,

    /** The item is invalid. */
    Invalid,

    /** No OFML catalog was found. */
    NoCatalog,

    /** As for {@link #NoCatalog}, but with more than one OFML catalog found. */
    MultipleCatalogs;

    /** Returns an equivalent string representation used by OBX sets.
     *  @return The state's string representation in OBX context. */
    public String toOBXString () {
        // The names are spelled out rather than taken from name(), so renaming a constant leaves
        // the OBX text unchanged. This table must mirror fromOBXString.
        switch (this) {
            case Unknown:           return "Unknown";
            case UpToDate:          return "UpToDate";
            case Updatable:         return "Updatable";
            case Migratable:        return "Migratable";
            case Invalid:           return "Invalid";
            case NoCatalog:         return "NoCatalog";
            case MultipleCatalogs:  return "MultipleCatalogs";
        }
        throw new AssertionError(this);
    }   // toOBXString

    /** Converts a string representation of an update state from order table (OBX)
     *  form to the corresponding {@linkplain #values() enumerated value}.
     *  @param str The textual representation as used in OBX sets.
     *  @return The equivalent {@linkplain #values() enumerated value}.
     *  @exception IllegalArgumentException thrown iff <code>str</code> is not a valid string
     *  representation of an update state. */
    public static OFMLUpdateState fromOBXString (String str) throws IllegalArgumentException {
        // Matching is exact and case-sensitive, so "uptodate" is rejected. A null string throws
        // NullPointerException from the switch before any case is tested.
        switch (str) {
            case "Unknown":             return Unknown;
            case "UpToDate":            return UpToDate;
            case "Updatable":           return Updatable;
            case "Migratable":          return Migratable;
            case "Invalid":             return Invalid;
            case "NoCatalog":           return NoCatalog;
            case "MultipleCatalogs":    return MultipleCatalogs;
            default:    throw new IllegalArgumentException("str: invalid update state: " + str);
        }
    }   // fromOBXString

    /** Returns a parser for OFML item update states as used in OBX sets.
     *  @return The parser. */
    public static AttributeParser<OFMLUpdateState> parser () {
        // Lazy creation without locking. A race may build two parsers, which is harmless because
        // the parser holds no state.
        AttributeParser<OFMLUpdateState> ap = s_parser;
        if (ap == null) {
            s_parser = ap = new AttributeParser<OFMLUpdateState>() {
                @Override public OFMLUpdateState parse (String str) throws IllegalArgumentException {
                    return fromOBXString(str);
                }
            };
        }
        return ap;
    }   // parser

    private static volatile AttributeParser<OFMLUpdateState> s_parser;

    /** Converts an OI update state to the equivalent basket update state. */
    public static OFMLUpdateState convert (UpdateState oiUpdateState) {
        // No OI state maps to NoCatalog or MultipleCatalogs. An unlisted OI constant raises
        // AssertionError, and a null argument raises NullPointerException.
        switch (oiUpdateState) {
            case Undefined:     return Unknown;
            case Up2Date:       return UpToDate;
            case Updatable:     return Updatable;
            case Migratable:    return Migratable;
            case Invalid:       return Invalid;
        }
        throw new AssertionError(oiUpdateState);
    }   // convert

}   // OFMLUpdateState
