/*
 * Abstract base for pricing validation errors. It holds the kind of result being computed, an
 * error code and a changeable ignorable flag. It hands EAIException an empty message, and
 * subclasses build localized text in getMessage(Locale). Subclasses supply clone, usually through
 * the protected copy constructor, which copies all three fields.
 */
package egr.eai.basket.pricing;

import egr.eai.exceptions.EAIException;

import java.util.Locale;

/**
 * This is the abstract base class for pricing validation exceptions like
 * {@code UndefinedOperationException}.
 *
 */
public abstract class ValidationException extends EAIException implements Cloneable
{
	private static final long serialVersionUID = 889957742642813428L;

	private final ValueKind m_resultKind;
	private final ErrorCode m_errorCode;
	/**
	 * The only state that can change after construction; false until setIgnorable is called.
	 */
	private boolean m_ignorable;

	protected ValidationException(ValueKind resultKind, ErrorCode errorCode)
	{
		// An empty base message; the real text comes from getMessage(Locale).
		super("");
		// Checked only with -ea; otherwise null is stored as given.
		assert(resultKind != null);
		assert(errorCode != null);
		m_resultKind = resultKind;
		m_errorCode = errorCode;
	}

	/**
	 * Copies all three fields, the ignorable flag included, so a subclass clone matches the
	 * original.
	 */
	protected ValidationException(ValidationException other)
	{
		super("");
		m_resultKind = other.m_resultKind;
		m_errorCode = other.m_errorCode;
		m_ignorable = other.m_ignorable;
	}

	@Override
	public abstract ValidationException clone();

	public final ValueKind getResultKind() {
		return m_resultKind;
	}

	public final ErrorCode getErrorCode() {
		return m_errorCode;
	}

	public abstract String getMessage(Locale locale);

	public boolean isIgnorable() {
		return m_ignorable;
	}

	public void setIgnorable(boolean ignorable) {
		m_ignorable = ignorable;
	}

}
