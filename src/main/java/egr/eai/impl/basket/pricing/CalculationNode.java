/*
 * Base for parts of a document calculation that track their own validity in three states and hand
 * both invalidation and validation to the owning DocumentCalculation, which drives them through a
 * DependencyStack. In each step a subclass hook may place related nodes on the stack, and the node
 * acts only if it is still on top, then removes itself. A ValidationException from doValidate is
 * stored rather than thrown, so an inconsistent node still becomes Valid, and callers read the
 * stored exception or its localized message.
 */
package egr.eai.impl.basket.pricing;

import egr.eai.basket.pricing.ErrorCode;
import egr.eai.basket.pricing.InvalidValueException;
import egr.eai.basket.pricing.ValidationException;
import egr.eai.basket.pricing.ValueKind;
import egr.eai.fw.ILogger;
import egr.eai.fw.ISession;
import egr.eai.util.Logger;
import egr.epr.ieee754.Decimal;
import egr.epr.ieee754.Decimal64;
import egr.generic.DependencyStack;
import egr.generic.Immutable;

import java.util.List;
import java.util.Locale;
import java.util.UUID;

abstract class CalculationNode {
	
	/**
	 * NeedsInvalidate is the start state; it is neither Valid nor Invalid, so from there both
	 * invalidate() and validate() go to the document calculation.
	 */
	private enum ValidState {
		NeedsInvalidate,
		Invalid,
		Valid
	}
	
	private final DocumentCalculation m_docCalc;

	// Validation state
	private ValidationException m_validationException; // null by default and if there is no consistency error
	private ValidState m_valid;
		
	CalculationNode(final DocumentCalculation docCalc) {
		assert docCalc != null;
		m_docCalc = docCalc;
		m_valid = ValidState.NeedsInvalidate;
	}
	
	@Override
	public final boolean equals(final Object o) {
		// Identity equality paired with the identity hash keeps every node distinct in hash
		// collections, and both methods are final.
		return this == o;
	}

	@Override
	public final int hashCode() {
		return super.hashCode();
	}

	public ValidationException getValidationException() {
		validate();
		return m_validationException;
	}
	
	final DocumentCalculation getDocumentCalculation() {
		return m_docCalc;
	}
		
	final PricingProcedure getPricingProcedure() {
		return m_docCalc.getPricingProcedure();
	}
		
	abstract int getLevel();

	final boolean isValid() {
		return m_valid == ValidState.Valid;
	}

	final void invalidate() {
		if (m_valid != ValidState.Invalid)
			m_docCalc.invalidate(this);
	}

	final void invalidate(final DependencyStack<CalculationNode> otherComponents) {
		assert otherComponents.peek() == this;
		addValidDependents(otherComponents);
		// If addValidDependents left other nodes on top, this node stays on the stack and is not
		// invalidated in this call.
		if (otherComponents.peek() == this) {
			doInvalidate();
			otherComponents.poll();
		}
	}

	void validate() {
		if (m_valid != ValidState.Valid)
			m_docCalc.validate(this);
	}

	final void validate(final DependencyStack<CalculationNode> otherComponents) {
		assert otherComponents.peek() == this;
		addInvalidDependees(otherComponents);
		if (otherComponents.peek() == this) {
			try {
				doValidate();
			} catch (ValidationException ex) {
				m_validationException = ex;
			}
			// Valid is set whether or not doValidate failed; the failure stays in
			// m_validationException until the next doInvalidate.
			m_valid = ValidState.Valid;
			otherComponents.poll();
		}
	}

	final boolean hasInconsistency() {
		return this.getValidationException() != null;
	}

	/**
	 * Validates first, then returns an empty list when consistent or one message in the session's
	 * locale.
	 */
	final List<String> getInconsistencyReason() {
		validate();
		if (m_validationException == null)
			return Immutable.emptyList();

		// m_validationException is only set by doValidate
		Locale javaLocale = getSession().getLocale().getJavaLocale();
		return Immutable.singletonList(m_validationException.getMessage(javaLocale));
	}

	protected final ISession getSession() {
		return m_docCalc.getSession();
	}
	
	protected final ILogger log() {
		return Logger.get(getSession(), LOG_FACILITY.get());
	}
	
	protected void addInvalidDependees(final DependencyStack<CalculationNode> otherComponents) {
		assert m_valid != ValidState.Valid;
	}

	protected void addValidDependents(final DependencyStack<CalculationNode> otherComponents) {
		assert m_valid != ValidState.Invalid;
	}

	protected void doInvalidate() {
		m_validationException = null;
		m_valid = ValidState.Invalid;
	}
	
	protected abstract void doValidate() throws ValidationException;

	protected Decimal64 getSetArticleQuantity(ItemCalculation calc, ValueKind calcObject) throws ValidationException {
		final UUID setArticleIdentifier = calc.getSetArticleIdentifier();
		// The nil identifier means the item is not part of a set article and gives NaN; an
		// identifier unknown to the document calculation raises InvalidValueException with
		// UnknownValue.
		if (setArticleIdentifier.equals(egr.generic.Util.NIL_UUID))
			return Decimal64.NaN;
		final SetArticleCalculation calculation = getDocumentCalculation().getSetArticleCalculation(setArticleIdentifier);
		if (calculation == null)
			throw new InvalidValueException(calcObject, ErrorCode.UnknownValue, ValueKind.SetArticleIdentifier);
		final Decimal64 quantity = calculation.getQuantity();
		Util.check(calcObject, (Decimal) quantity, ValueKind.SetArticleQty);
		return quantity;
	}
}
