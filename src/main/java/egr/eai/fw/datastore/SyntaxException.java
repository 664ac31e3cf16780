/*
 * Reports a syntax error at a given line and offset, which getMessage puts in front of the
 * formatted text.
 */
package egr.eai.fw.datastore;

public class SyntaxException extends DataStoreException {

    private static final long serialVersionUID = -997334890398678L;
    private final int m_lineNumber;
    private final int m_offset;

    public SyntaxException(final int lineNumber, final int offset, final String msgFormat, final Object... args) {
        super(msgFormat, args);

        m_lineNumber = lineNumber;
        m_offset = offset;
    }

    @Override
    public String getMessage() {
        final var msg = super.getMessage();
        final var sb = new StringBuilder(32 + msg.length());
        sb.append("line ").append(m_lineNumber);
        sb.append(", offset ").append(m_offset);
        sb.append(": ").append(msg);
        return sb.toString();
    }
}
