package egr.eai.impl.product.ocd;

import egr.generic.CType;

/**
 * OCD option keys.
 */
enum OCDOptionKey {
    Undefined,
    IgnoreCase,
    NoOptionalRestrictable,
    PreselectRestrictable,
    SymbolEscapeMode,
    SymbolPrefix,
    ObligatoryPropCheck,
    FinalArtNrIsComplete,
    VarCondMode,
    MultiplyPricingFactors,
    AllowWrongPropClassRefs,
    VarCodeType,
    VarCodeSep,
    VarCodeValueSep,
    VarCodeVisibility,
    VarCodeInvisibleChar,
    VarCodeUnselectChar,
    VarCodeTrim,
    ShowExtraCharge4Value;

    /** Option key in DSR form, e.g. "ocd.ignore_case". */
    private final String m_dsrKey;

    /** Create OCD option key. */
    private OCDOptionKey() {
        m_dsrKey = makeDSRKey(name());
    }

    /** Get option key in DSR form. */
    public String getDSRKey() {
        return m_dsrKey;
    }

    /**
     * Convert enum name to DSR option key: prefix "ocd.", lower case,
     * '_' before each inner upper case letter and before each digit group.
     */
    private static String makeDSRKey(final String eaiKey) {
        if (eaiKey.equals("Undefined")) {
            return "";
        }
        final int srcLen = eaiKey.length();
        // Room for "ocd." plus one char per name char; the loop adds one per underscore.
        // "IgnoreCase": 4 + 10 + 1 = 15 chars, "ocd.ignore_case".
        int destLen = 3 + 1 + srcLen;
        // Starts at 1 because a leading upper case letter gets no underscore; this count must
        // match the writing loop below exactly.
        for (int i = 1; i < srcLen; ++i) {
            final char ch = eaiKey.charAt(i);
            if (CType.isAsciiUpper(ch))
                ++destLen;
            else if (CType.isAsciiDigit(ch) && !CType.isAsciiDigit(eaiKey.charAt(i - 1)))
                ++destLen;
        }
        final char[] dsrKey = new char[destLen];
        dsrKey[0] = 'o';
        dsrKey[1] = 'c';
        dsrKey[2] = 'd';
        dsrKey[3] = '.';
        for (int i = 0, j = 4; i < srcLen; ++i, ++j) {
            char ch = eaiKey.charAt(i);
            if (CType.isAsciiLower(ch)) {
                // OK!
            } else if (CType.isAsciiUpper(ch)) {
                if (i != 0)
                    dsrKey[j++] = '_';
                ch = CType.asciiToLower(ch);
            } else if (CType.isAsciiDigit(ch) && !CType.isAsciiDigit(eaiKey.charAt(i - 1))) {
                dsrKey[j++] = '_';
            }
            // Other chars are copied as is. "ShowExtraCharge4Value" gives
            // "ocd.show_extra_charge_4_value".
            dsrKey[j] = ch;
        }
        return new String(dsrKey);
    }
}
