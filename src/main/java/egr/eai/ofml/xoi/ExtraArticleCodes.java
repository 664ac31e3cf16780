package egr.eai.ofml.xoi;

import egr.generic.NullArgumentException;

/**
 *  Describes the result of the order breakup and rewrite process.
 */
public final class ExtraArticleCodes {

    /**
     *  Creates an object describing the rewritten and normalized article.
     *  @param  finalSpec Normalized article specification.
     *  @param  useFinal Indicates whether 'finalSpec' should be used.
     *  @param  varCode Normalized variant code.
     *  @param  propVarCode Property variant code.
     *  @throws NullArgumentException At least one of the arguments is 'null'.
     */
    public ExtraArticleCodes(String finalSpec, boolean useFinal, String varCode, String propVarCode) {
        // All three strings are required but may be empty. finalSpec is stored even when useFinal
        // is false; getUseFinal() decides whether it applies.
        if (finalSpec == null)
            throw new NullArgumentException("finalSpec");
        if (varCode == null)
            throw new NullArgumentException("varCode");
        if (propVarCode == null)
            throw new NullArgumentException("propVarCode");

        m_finalSpec = finalSpec;
        m_useFinal = useFinal;
        m_varCode = varCode;
        m_propVarCode = propVarCode;
    }

    private final String m_finalSpec;
    private final boolean m_useFinal;
    private final String m_varCode;
    private final String m_propVarCode;

    public String getFinalSpec()    { return m_finalSpec; }
    public boolean getUseFinal()    { return m_useFinal; }
    public String getVarCode()      { return m_varCode; }
    public String getPropVarCode()  { return m_propVarCode; }

}
