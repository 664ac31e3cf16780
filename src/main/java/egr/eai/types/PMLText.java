package egr.eai.types;

import egr.eai.exceptions.ArgumentException;

/**
 * Represents the textual value of a PML Element. The textual value can be {@link PlainText plain} ({@link TextFormat#Plain Plain} format) or {@link IMLText markup} ({@link TextFormat#IML IML} format) text.
 */
public sealed abstract class PMLText permits PlainText, IMLText {
	/**
	 * The backing text.
	 */
	private final String m_text;
	/**
	 * An empty PML text (plain).
	 */
	public static final PMLText EMPTY = new PlainText("");
	/**
	 * Constructs a PMLText.
	 * @param text The text.
	 */
	protected PMLText(String text) {
		// This is checked only when assertions are enabled; subclasses must never pass null.
		assert text != null;
		m_text = text;
	}
	/**
	 * Creates a PML Text of the requested format.
	 * @param format The format.
	 * @param text The text.
	 * @return A new PMLText instance.
	 * @throws ArgumentException {@code text} is not valid for the requested format.
	 */
	public static PMLText of(TextFormat format, String text) throws ArgumentException {
		// The subclass factories may reject text with ArgumentException. Any other TextFormat
		// constant is refused as an illegal argument.
		return switch (format) {
			case Plain ->
				PlainText.of(text);
			case IML ->
				IMLText.of(text);
			default ->
				throw new IllegalArgumentException("format: must be Plain or IML");
		};
	}
	/**
	 * Declared abstract so each subclass must define equality itself rather than inherit identity
	 * comparison.
	 */
	@Override
	public abstract boolean equals(Object other);
	@Override
	public abstract int hashCode();
	@Override
	public String toString() {
		// Returns the raw backing text, so IMLText yields its markup unchanged.
		return m_text;
	}
	/**
	 * Gets the backing text.
	 * @return The backing text.
	 */
	public final String getText() {
		return m_text;
	}
	/**
	 * Gets the format of the text.
	 * @return The format.
	 */
	public abstract TextFormat getFormat();
	/**
	 * {@code true} if the PMLText is of {@link TextFormat#Plain Plain} format, {@code false}
	 * otherwise.
	 * @return Whether the PMLText is of plain text format.
	 */
	public final boolean isPlainText() {
		return getFormat() == TextFormat.Plain;
	}
	/**
	 * {@code true} if the PMLText is of {@link TextFormat#IML IML} format, {@code false} otherwise.
	 * @return Whether the PMLText is of markup format.
	 */
	public final boolean isIMLText() {
		return getFormat() == TextFormat.IML;
	}
	/**
	 * {@code true} if the text of this object is empty, {@code false} otherwise.
	 * @return Whether the PMLText instance is empty.
	 */
	public abstract boolean isEmpty();
	/**
	 * Converts the text of this object to a PlainText.
	 * @return If this object is a PlainText text this method returns this object otherwise
	 * it returns a new PlainText object whose text is converted from markup to plain text.
	 * @see IMLText#toPlainString()
	 */
	public abstract PlainText toPlainText();
	/**
	 * Converts the text of this object to a plain text string.
	 * @return If this object is a PlainText object this method returns {@link #getText() getText},
	 * otherwise the converted plain text string.
	 * @see IMLText#toPlainString()
	 */
	public abstract String toPlainString();
	/**
	 * Converts the text of this object to a IMLText.
	 * @return If this object is a IMLText text this method returns this object otherwise
	 * it returns a new IMLText object whose plain text is converted to markup text.
	 */
	public abstract IMLText toIMLText();
	/**
	 * Converts the text of this object to a IML string.
	 * @return If this object is a IMLText object this method returns {@link #getText() getText},
	 * otherwise the converted IML string.
	 */
	public abstract String toIMLString();
}
