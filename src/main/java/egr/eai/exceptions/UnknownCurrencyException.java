/*
 * Carries a currency code that could not be resolved, putting it in the message and keeping it for
 * callers to read back.
 */
package egr.eai.exceptions;

import egr.generic.Strings;

import java.util.Currency;

/**
 * Thrown by operations expecting a currency code.
 */
public class UnknownCurrencyException extends EAIException
{
    /** Typical. */
    private static final long serialVersionUID = 5404756224663758104L;

    private String m_cyCode;

    public UnknownCurrencyException(final String cyCode)
    {
        super("unknown currency code: " + Strings.gEnsureNonNull(cyCode));
        m_cyCode = Strings.gEnsureNonNull(cyCode);
    }

    public UnknownCurrencyException(final Currency cy)
    {
        // A null currency throws NullPointerException here, before any message is built.
        this(cy.getCurrencyCode());
    }

    public String getCurrencyCode()
    {
        return m_cyCode;
    }

}
