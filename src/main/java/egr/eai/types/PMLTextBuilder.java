package egr.eai.types;

import java.util.Arrays;
import java.util.function.Function;

/**
 * Helper class that is used to build large PML texts by joining individual PMLText pieces. The {@link PMLText PMLText} objects that are
 * appended to the PMLTextBuilder object may be PlainText or IMLText objects. The built result is returned as a PMLText
 * object with the correct PML format. The following rules apply:<br>
 * <ul>
 * <li> The pieces are PML joined with a newline character.</li>
 * <li> The format of the resulting PML text is determined based on the formats of the pieces. If at least one of the pieces is IMLText
 * the resulting PML text is IMLText. Otherwise, it is PlainText.</li>
 * </ul>
 */
public class PMLTextBuilder {
	/**
	 * Holds the appended non-empty pieces in order. Only the first m_numSegments slots are used.
	 */
	private PMLText[] m_segments;
	private int m_numSegments;
	/**
	 * m_isPlainText stays true until a non-plain piece arrives. m_isEmpty turns false with the
	 * first appended piece.
	 */
	private boolean m_isPlainText, m_isEmpty;
	/**
	 * Constructs a PML text builder.
	 */
	public PMLTextBuilder() {
		m_segments = new PMLText[3];
		m_isPlainText = m_isEmpty = true;
	}
	/**
	 * Returns whether the internal content is empty.
	 * @return {@code true} if all pieces are empty, {@code false} otherwise.
	 */
	public final boolean isEmpty() {
		return m_numSegments == 0;
	}
	/**
	 * Appends a plain text.
	 * @param text The plain text to append.
	 */
	public final void append(String text) {
		// An empty string adds nothing, so no empty segment is ever stored.
		if (!text.isEmpty())
			addSegment(PlainText.of(text));
	}
	/**
	 * Appends a PML text.
	 * @param text A PML text to append.
	 */
	public final void append(PMLText text) {
		if (!text.isEmpty()) {
			addSegment(text);
			if (!text.isPlainText())
				m_isPlainText = false;
		}
	}
	/**
	 * Returns the built up PML text.
	 * @return The built up PML text. A single piece is returned as it is.
	 */
	public final PMLText build() {
		if (m_isEmpty)
			return PMLText.EMPTY;
		var segments = m_segments;
		var segCount = m_numSegments;
		// A single piece is returned as is, in its own format, without conversion.
		if (segCount == 1)
			return segments[0];
		StringBuilder sb = new StringBuilder();
		boolean isPlainText = m_isPlainText;
		// If all pieces are plain text, the resulting string only contains plain
		// strings. Otherwise, it always conforms with markup rules.
		final Function<PMLText, String> strMap = isPlainText ? PMLText::toPlainString : PMLText::toIMLString;
		for (int x = 0; x < segCount; x++) {
			if (x != 0)
				sb.append('\n');
			sb.append(strMap.apply(segments[x]));
		}
		var result = sb.toString();
		return isPlainText ? new PlainText(result) : new IMLText(result, false);
	}
	private void addSegment(PMLText text) {
		m_isEmpty &= text.isEmpty();
		var segs = m_segments;
		int count = m_numSegments;
		if (count == segs.length)
			m_segments = segs = Arrays.copyOf(segs, (count << 1) | 1);
		segs[count++] = text;
		m_numSegments = count;
	}
}
