/*
 * Identifies an OFML package by manufacturer, program and an optional version and distribution
 * region. These are stored in an immutable Data value, where a version of -1 and an empty region
 * mean absent. Every instance comes from the private of, which validates public input with IDCheck
 * and looks the Data up in a cache, so that equal values share one object; equals can therefore be
 * identity, while hashCode and compareTo go to Data. The parse methods read
 * '::manu::prog[::version[/region]]' or '@manu_prog' text and apply a VersionDetail rule for which
 * parts are required or allowed, and toString uses the same enum to choose its output parts.
 */
package egr.eai.util;

import egr.eai.util.xml.AttributeParser;
import egr.generic.CType;
import egr.generic.NullArgumentException;
import egr.generic.WeakReferenceCache;

import java.text.CharacterIterator;
import java.text.ParseException;
import java.text.StringCharacterIterator;
import java.util.EnumMap;
import java.util.Set;

public final class PackageId implements Comparable<PackageId> {
    private final Data m_data;


    /**
     * Maps each Data value to its shared instance; of consults it before constructing a new one.
     */
    private static final WeakReferenceCache<Data, PackageId> s_instances = new WeakReferenceCache<>();


    /**
     * One lazily created attribute parser per VersionDetail, read and filled only inside the
     * synchronized block in parser().
     */
    private static final EnumMap<VersionDetail, AttributeParser<PackageId>> s_parsers =
            new EnumMap<>(VersionDetail.class);



    private PackageId (Data data) {
    	m_data = data;
    }


    /**
     * Without a version, the -1 sentinel and an empty region are passed. All public variants run
     * the IDCheck validation.
     */
    public static PackageId of (String manu, String prog) {
    	return of (true, manu, prog, -1, "");
    }


    public static PackageId of (String manu, String prog, int vers) {
    	return of (true, manu, prog, vers, "");
    }


    public static PackageId of (String manu, String prog, int vers, String region) {
    	return of (true, manu, prog, vers, region);
    }


    /**
     * check is false only in parse and getPartialId, whose parts come from parsed text or from an
     * existing ID; those calls skip IDCheck.
     */
    private static PackageId of (
    		boolean check, String manu, String prog, int vers, String region) {

    	if (check) {
            if (!IDCheck.isValidOFMLManufacturer (manu)) {
                throw new IllegalArgumentException ("invalid OFML manufacturer: " + manu);
            }

            if (!IDCheck.isValidOFMLProgram(prog)) {
                throw new IllegalArgumentException ("invalid OFML program: " + prog);
            }

            // Any negative version is normalized to -1, so all IDs without a version share one
            // Data value; a region without a version is an error.
            if (vers < 0) {
                vers = -1;

                if (!region.isEmpty()) {
                    throw new IllegalArgumentException (
                            "package ID without version can't have a distribution region");
                }
            } else {
                // An empty region is allowed with a version and means none.
                if (!region.isEmpty() && !IDCheck.isValidDistributionRegion(region)) {
                    throw new IllegalArgumentException (
                            "invalid distribution region: " + region);
                }
            }
    	}

    	// Instances are shared, so equal IDs are always the same object.
    	Data data = new Data (manu, prog, vers, region);
    	// The cache hit, or insert's return value, is the instance handed out, which keeps
    	// identity equality in equals working.
    	PackageId pkgId = s_instances.get (data);

    	if (pkgId == null) {
    		pkgId = s_instances.insert (data, new PackageId (data));
    	}

    	return pkgId;
    }


    @Override
    public String toString () {
    	return toString (VersionDetail.Any);
    }


    public String toString (VersionDetail vdetail) {
        Data data = m_data;
        StringBuilder sb = new StringBuilder();
        if (vdetail == VersionDetail.ProgId) {
            sb.append('@').append(data.manu).append('_').append(data.prog);
        } else {
            sb.append("::").append(data.manu).append("::").append(data.prog);
            switch (vdetail) {
                case OptVersion:
                    if (data.vers >= 0) {
                        sb.append("::").append (data.vers);
                    }
                    break;
                case Version:
                    if (data.vers >= 0) {
                        sb.append("::").append (data.vers);
                    } else {
                        throw new IllegalArgumentException (
                                "versionDetail: can't be 'Version' for package IDs without a version number");
                    }
                    break;
                case OptRegion:
                    if (data.vers >= 0) {
                        sb.append("::").append (data.vers);
                        if (!data.region.isEmpty()) {
                            sb.append('/').append (data.region);
                        }
                    } else {
                        throw new IllegalArgumentException (
                                "versionDetail: can't be 'OptRegion' for package IDs without a version number");
                    }
                    break;
                case OptVersionAndRegion:
                    // Only the region is tested here. A region only exists together with a
                    // version, as the checked of and the parse grammar ensure, so vers is set
                    // whenever it is printed.
                    if (!data.region.isEmpty()) {
                        sb.append("::").append (data.vers).append('/').append (data.region);
                    }
                    break;
                case VersionAndRegion:
                    if (!data.region.isEmpty()) {
                        sb.append("::").append (data.vers).append('/').append (data.region);
                    } else {
                        throw new IllegalArgumentException (
                                "versionDetail: can't be 'VersionAndRegion' for package IDs without version number and region");
                    }
                    break;
                case Any:
                    if (data.vers >= 0) {
                        sb.append("::").append (data.vers);
                        if (!data.region.isEmpty()) {
                            sb.append('/').append (data.region);
                        }
                    }
                    break;
            }
        }
        return sb.toString();
    }


    /**
     * Null-tolerant helpers return an empty string for a missing ID.
     */
    public static String toString (PackageId pkgId) {
    	return (pkgId != null) ? pkgId.toString() : "";
    }


    public static String toString (PackageId pkgId, VersionDetail vdetail) {
    	return (pkgId != null) ? pkgId.toString(vdetail) : "";
    }


    @Override
    public boolean equals (Object other) {
    	// Identity suffices because of shares one instance per value.
    	return this == other;
    }


    public static boolean equals (PackageId x, PackageId y) {
    	return (x == null) ? (y == null) : x.equals (y);
    }


    @Override
    public int hashCode () {
        // Precomputed in Data, so hashing does no string work.
        return m_data.hashCode;
    }

    @Override
    public int compareTo (PackageId o) {
        // Orders by manufacturer, program, version, then region; see Data.compareTo.
        return m_data.compareTo (o.m_data);
    }


    public String getManufacturer () {
    	return m_data.manu;
    }


    public String getProgram () {
    	return m_data.prog;
    }


    public boolean hasVersion () {
    	return m_data.vers >= 0;
    }


    public int getVersion () {
    	return m_data.vers;
    }


    public boolean hasRegion () {
    	return !m_data.region.isEmpty();
    }


    public String getRegion () {
    	return m_data.region;
    }


    public boolean isPartial () {
    	// A package ID is said to be "partial" if there is no region,
    	// either because there is no version or there just is no region.

    	return m_data.region.isEmpty();
    }


    /**
     * withVersion true drops only the region, and false drops both version and region; either way
     * this is returned when nothing would change. Example: '::m::p::3/r' gives '::m::p::3' or
     * '::m::p'. The result comes through the shared cache, so it is the same object as any other
     * ID with that value.
     */
    public PackageId getPartialId (boolean withVersion) {
        Data data = m_data;
    	int vers;
    	if (withVersion) {
    	    if (data.region.isEmpty()) {
    	        return this;
    	    }
    	    vers = data.vers;
        } else {
            if (data.vers < 0) {
                return this;
            }
            vers = -1;
        }

        return PackageId.of (false, data.manu, data.prog, vers, "");
    }


    public static PackageId getPartialId (PackageId pkgId, boolean withVersion) {
        return (pkgId != null) ? pkgId.getPartialId(withVersion) : null;
    }


    public boolean isPartialMatch (PackageId otherId) {
    	// In order for two package IDs to be a "match" (like, to be compatible),
    	// the manufacturer and program identifiers must be equal, as well as
    	// the versions and regions where both are present.

        return m_data.isPartialMatch (otherId.m_data);
    }


    public boolean isEqualOrLessSpecific (PackageId other) {
        // Returns 'true' if this package ID is identical to 'other' or less specific.
        // Example: "::manu::prog::1" is equal or less specific than "::manu::prog::1/region"
        return m_data.isEqualOrLessSpecific (other.m_data);
    }


    /**
     * Looks for this ID, then for its version-only form (when it has a region), then for its bare
     * '::manu::prog' form; an ID without a version is only looked up as is. Example: '::m::p::3/r'
     * is found in a set holding just '::m::p'.
     */
    public boolean isContainedIn (Set<PackageId> set) {
    	if (set.contains(this))  return true;

    	if (hasVersion())
    	{
    		// This is either a full or partial ID.

    		if (hasRegion() && set.contains(getPartialId(true)))
    			return true;

    		if (set.contains(getPartialId(false)))
    			return true;
    	}

    	return false;
    }


    public boolean programMatches (PackageId otherId) {
        return m_data.programMatches (otherId.m_data);
    }


    /**
     * Checks text syntax only, without building an ID or calling IDCheck. Accepted: two
     * '::'-prefixed identifiers (first char an ASCII letter or '_', then letters, digits or '_'),
     * then optionally '::' and decimal digits, then optionally '/', a letter and more letters or
     * digits, with nothing left over. The vdetail rule is then applied to the parts seen; the '@'
     * form is not recognized, and ProgId reaches the default branch and throws.
     */
    public static boolean isValidPackageId (String pkgId, VersionDetail vdetail) {
        final int len = pkgId.length();
        if (len == 0) {
            return false;
        }

        int i = 0;
        char c = pkgId.charAt(i);
        // After each identifier loop, c holds the char that stopped it, and the next ':' test
        // checks that char.
        for (int k = 0; k < 2; ++k) {
            if (++i >= len || c != ':' || pkgId.charAt(i++) != ':') {
                return false;
            }

            if (i == len || (!CType.isAsciiAlpha(c=pkgId.charAt(i++)) && (c != '_'))) {
                return false;
            }
            while (i != len && (CType.isAsciiAlNum(c=pkgId.charAt(i)) || c == '_')) {
                ++i;
            }
        }

        boolean hasVers = false;
        boolean hasRegion = false;
        if (i < len) {
            // [::<version>[/<region>]]

            if (++i >= len || c != ':' || pkgId.charAt(i++) != ':') {
                return false;
            }
            // At least one digit is required; their count is not limited, since no value is
            // computed.
            if (i == len || !CType.isAsciiDigit(pkgId.charAt(i++))) {
                return false;
            }
            while (i != len && CType.isAsciiDigit(c = pkgId.charAt(i))) {
                ++i;
            }
            hasVers = true;

            if (i < len) {
                // c is the char that ended the digits, and it must be '/'.
                if (c != '/' || ++i == len || !CType.isAsciiAlpha(pkgId.charAt(i++))) {
                    return false;
                }
                while (i != len && CType.isAsciiAlNum(pkgId.charAt(i))) {
                    ++i;
                }
                hasRegion = true;

                if (i < len) {
                    return false;
                }
            }
        }

        // Example: '::m::p::4' passes OptVersion, Version, OptRegion and Any but fails Nothing,
        // OptVersionAndRegion and VersionAndRegion.
        switch (vdetail) {
            case Nothing:
                return !hasVers;

            case OptVersion:
                return !hasRegion;

            case Version:
                return hasVers && !hasRegion;

            case OptRegion:
                return hasVers;

            case OptVersionAndRegion:
                return hasVers == hasRegion;

            case VersionAndRegion:
                return hasRegion;

            case Any:
                return true;

            default:
                throw new IllegalArgumentException();
        }
    }


    /**
     * Parses with VersionDetail.Any and turns a ParseException into an IllegalArgumentException
     * carrying its message.
     */
    public static PackageId create (String pkgId) throws IllegalArgumentException {
        try {
            return parse (pkgId, VersionDetail.Any);
        } catch (ParseException ex) {
            throw new IllegalArgumentException (ex.getMessage());
        }
    }


    /**
     * Skips leading ASCII whitespace, parses one ID, then allows only whitespace after it. The
     * iterator parse stops after the last accepted part, so unconsumed text such as '::abc' in
     * '::m::p::abc' fails here as 'followed by non-whitespace'.
     */
    public static PackageId parse (String input, VersionDetail vdetail) throws ParseException {
        CharacterIterator it = new StringCharacterIterator (input);
        for (char c = it.current(); CType.isAsciiSpace(c); c = it.next()) { };

        PackageId pkgId = parse (it, vdetail);

        for (char c = it.current(); c != CharacterIterator.DONE; c = it.next()) {
            if (!CType.isAsciiSpace(c)) {
                throwParseException (it, "followed by non-whitespace");
            }
        }

        return pkgId;
    }


    /**
     * Reads one ID from the iterator's current position. startPos records the end of the last
     * complete part, and the finally block always moves the iterator back there. A '::' look-ahead
     * without a version is thus left unconsumed: in '::m::p::name' the iterator ends on the '::'
     * before 'name'. A null vdetail skips both the version look-ahead and every detail check.
     */
    public static PackageId parse (CharacterIterator it, VersionDetail vdetail)
            throws ParseException {
        final StringBuilder sb = new StringBuilder();
    	String manu = null, prog = null, regn = null;
    	int vers = -1, vers_pos = -1;

    	int startPos = it.getIndex();
    	try {
        	char c = it.current();
        	// '@' form: the manufacturer ends at the first non-alphanumeric char, which must be
        	// '_', and no version or region can follow. Example: '@abc_p_1' gives manufacturer
        	// 'abc' and program 'p_1'.
        	if (c == '@') {
        		manu = parseManufacturer (it, sb);
                if (it.current() != '_') {
                    throwParseException (it, "'_' expected");
                }
        		prog = parseProgram (it, sb);

        		startPos = it.getIndex();
        	} else {
                if (c != ':' || it.next() != ':') {
                    throwParseException (it, "'::' expected");
                }

            	manu = parseManufacturer (it, sb);
                if (it.current() != ':' || it.next() != ':') {
                    throwParseException (it, "'::' expected");
                }
                prog = parseProgram (it, sb);

                startPos = it.getIndex();

                // The look-ahead consumes '::' and the first digit. If any test fails, startPos
                // still points after the program, and the finally block undoes the consumption.
                if (vdetail != null
                && it.current() == ':' && it.next() == ':'
                && CType.isAsciiDigit(c = it.next())) {
                    // A version follows (we'll check for the '/' afterwards).

                    vers = c - '0';

                    // A digit that would make the value negative is not added, and the position of
                    // the first such digit is kept in vers_pos for the error raised after the
                    // reset. Later digits are still consumed, so startPos lands after the whole
                    // number.
                    while (CType.isAsciiDigit(c = it.next())) {
                        final int new_vers = vers * 10 + (c - '0');
                        if (new_vers >= 0) {
                            vers = new_vers;
                        } else if (vers_pos == -1) {
                            vers_pos = it.getIndex();
                        }
                    }

                    // startPos is moved past the digits before '/' is tried, so a '/' not followed
                    // by a letter stays unconsumed for the caller.
                    startPos = it.getIndex();
                    if (c == '/' && CType.isAsciiAlpha(c = it.next())) {
                        // sb is shared with the ID helpers, so it is cleared before the region is
                        // collected.
                        sb.setLength(0);
                        sb.append(c);
                        while (CType.isAsciiAlNum(c = it.next())) {
                            sb.append (c);
                        }

                        regn = sb.toString();
                        startPos = it.getIndex();
                    }
                }
        	}
    	} finally {
    	    // Runs on success and on failure. throwParseException reads the index before this
    	    // reset, so its offset points at the failing char, while a caller catching the
    	    // exception finds the iterator at startPos.
    	    it.setIndex (startPos);
    	}

    	if (vers_pos != -1) {
    	    // Version out of range. Report error at position of first invalid digit.

    	    throw new ParseException ("version number out of range", vers_pos);
    	}

    	// These checks run after the reset, so their error offset is the end of the accepted ID.
    	if (vdetail != null) {
            switch (vdetail) {
                case Nothing:
                // ProgId shares the Nothing rule; the '::' form is still accepted under it as long
                // as no version follows.
                case ProgId:
                    if (vers >= 0 || regn != null) {
                        throwParseException (it, "neither version nor region allowed");
                    }
                    break;

                case OptVersion:
                    if (regn != null) {
                        throwParseException (it, "region not allowed");
                    }
                    break;

                case Version:
                    if (vers < 0) {
                        throwParseException (it, "version number required");
                    }
                    if (regn != null) {
                        throwParseException (it, "region not allowed");
                    }
                    break;

                case OptRegion:
                    if (vers < 0) {
                        throwParseException (it, "version number required");
                    }
                    break;

                case OptVersionAndRegion:
                    if ((vers >= 0) != (regn != null)) {
                        throwParseException (it, "either both or none of version and region required");
                    }
                    break;

                case VersionAndRegion:
                    if (regn == null) {
                        throwParseException (it, "version number and region required");
                    }
                    break;
            }
    	}

    	// check is false, so IDCheck is skipped and the grammar above is the only check on these
    	// parts. An absent region becomes the empty string.
    	return PackageId.of (false, manu, prog, vers, (regn != null) ? regn : "");
    }


    /**
     * A parser is created on the first request for each detail and reused afterwards. Each calls
     * parse(String, vdetail), so surrounding whitespace is accepted and other trailing text is
     * rejected.
     */
    public static AttributeParser<PackageId> parser (final VersionDetail vdetail) {
        if (vdetail == null) {
            throw new NullArgumentException ("detail");
        }

        AttributeParser<PackageId> parser;
        synchronized (s_parsers) {
            parser = s_parsers.get (vdetail);
            if (parser == null) {
                parser = new AttributeParser<PackageId>() {
                    @Override
                    public PackageId parse (String str) throws ParseException {
                        return PackageId.parse (str, vdetail);
                    }
                };
                s_parsers.put (vdetail, parser);
            }
        }

        return parser;
    }


    /**
     * Expects the iterator on the char before the ID (the second ':' or '@') and reads from
     * it.next(), leaving the iterator on the first char after the ID. The first char must be an
     * ASCII letter and the rest letters or digits, so '_' ends the ID.
     */
    private static String parseManufacturer (CharacterIterator it, StringBuilder sb)
            throws ParseException {
        char c;

        sb.setLength(0);
        if (!CType.isAsciiAlpha(c=it.next())) {
            throwParseException (it, "manufacturer ID expected");
        }
        sb.append(c);

        while (CType.isAsciiAlNum(c=it.next())) {
            sb.append(c);
        }

        return sb.toString();
    }


    /**
     * Same iterator contract as parseManufacturer, but '_' is allowed anywhere in the program ID,
     * including first.
     */
    private static String parseProgram (CharacterIterator it, StringBuilder sb)
            throws ParseException {
        char c;

        sb.setLength(0);
        if (!CType.isAsciiAlpha(c=it.next()) && c != '_') {
            throwParseException (it, "program ID expected");
        }
        sb.append(c);

        while (CType.isAsciiAlNum(c=it.next()) || c == '_') {
            sb.append(c);
        }

        return sb.toString();
    }


    /**
     * The offset is taken from the iterator at call time.
     */
    private static void throwParseException (CharacterIterator it, String msg)
    		throws ParseException {
    	msg = "invalid package ID (" + msg + ")";
        throw new ParseException (msg, it.getIndex());
    }




    //// Inner Types ////

    public enum VersionDetail {
        /**
         * Rules parse enforces per constant. Nothing: no version and no region.
         */
        Nothing,
        /**
         * Version optional, region not allowed.
         */
        OptVersion,
        /**
         * Version required, region not allowed.
         */
        Version,
        /**
         * Version required, region optional.
         */
        OptRegion,
        /**
         * Version and region both present or both absent.
         */
        OptVersionAndRegion,
        /**
         * Region required, which implies a version, since a region can only follow one.
         */
        VersionAndRegion,
        /**
         * No restriction; also the form the no-argument toString prints.
         */
        Any,
        /**
         * Same parse rule as Nothing; toString prints the '@' form for it.
         */
        ProgId      // "@xx_yy"-format
    }


    /**
     * Value key for the instance cache and holder of an ID's parts; the hash is computed once, in
     * the constructor.
     */
    private static final class Data {
        final String manu;
        final String prog;
        final int vers;
        final String region;
        final int hashCode;

        Data (String manu, String prog, int vers, String region) {
            this.manu = manu;
            this.prog = prog;
            this.vers = vers;
            this.region = region;

            hashCode = (((119 + manu.hashCode()) * 17 + prog.hashCode()) * 17
                    + vers) * 17 + region.hashCode();
        }


        @Override
        public boolean equals (Object other) {
            if (!(other instanceof Data)) {
                return false;
            }
            Data data = (Data)other;
            // The cached hash is compared first, as a cheap rejection before the string
            // comparisons.
            return hashCode == data.hashCode
                && manu.equals(data.manu)
                && prog.equals(data.prog)
                && region.equals(data.region)
                && vers == data.vers;
        }


        @Override
        public int hashCode() {
            return hashCode;
        }


        /**
         * The version compares numerically with -1 (none) first, and the empty region sorts before
         * any other: '::a::p' < '::a::p::1' < '::a::p::1/x'.
         */
        int compareTo (Data o) {
            int diff;

            if ((diff = manu.compareTo(o.manu)) != 0)  return diff;
            if ((diff = prog.compareTo(o.prog)) != 0)  return diff;
            if (this.vers != o.vers)  return this.vers < o.vers ? -1 : 1;
            return region.compareTo (o.region);
        }


        boolean isPartialMatch (Data o) {
            // Returns 'true' if all of the following criteria are met:
            // - manufacturer and program are equal
            // - if both versions are set, they are equal too
            // - if both regions are set, they are equal too

            if (!prog.equals(o.prog))
                return false;

            if (!manu.equals(o.manu))
                return false;

            // Regions are only compared inside this block. Because a region only comes with a
            // version, this amounts to comparing whenever both regions are set. Example: '::m::p'
            // matches '::m::p::5/r', but '::m::p::1/r' and '::m::p::1/s' do not match.
            if (vers >= 0 && o.vers >= 0) {
                // Both versions are set.

                if (vers != o.vers) {
                    return false;
                }

                if (!region.isEmpty() && !o.region.isEmpty() && !region.equals(o.region)) {
                    return false;
                }
            }

            return true;
        }


        boolean isEqualOrLessSpecific (Data o) {
            // Returns 'true' if all of the following criteria are met:
            // - manufacturer and program are equal
            // - if the version of 'this' is set, the other version is equal
            // - if the region of 'this' is set, the other region is equal

            if (!prog.equals(o.prog))
                return false;

            if (!manu.equals(o.manu))
                return false;

            // Asymmetric: '::m::p::1' is less specific than '::m::p::1/r', but not the other way
            // round, because a region set on this ID must equal the other's region, and an empty
            // one does not.
            if (vers >= 0) {
                // Version of 'this' ID is set.

                if (vers != o.vers) {
                    return false;
                }

                if (!region.isEmpty() && !region.equals(o.region)) {
                    return false;
                }
            }

            return true;
        }


        /**
         * Version and region are ignored entirely.
         */
        boolean programMatches (Data o) {
            return manu.equals(o.manu) && prog.equals(o.prog);
        }
    }
}
