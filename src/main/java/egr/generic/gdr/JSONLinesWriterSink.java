package egr.generic.gdr;

import egr.generic.Util;

import java.io.Writer;
import java.nio.CharBuffer;

/**
 * A {@link Writer}-based {@link TextSink} implementation for <i>JSON Lines</i>.
 */
public class JSONLinesWriterSink extends AbstractJSONLinesSink {
    
    private final Writer m_writer;


    /**
     * Instantiates a new {@code JSONLinesWriterSink} instance encoding to the provided {@link Writer}.
     * 
     * @param writer the text output where to write <i>JSON Lines</i>; must not be {@code null}.
     */
    public JSONLinesWriterSink(Writer writer) {
        super(64);
        m_writer = Util.gCheckNonNullArg(writer, "writer");
    }


    @Override
    protected void flushImpl(CharBuffer buffer, boolean flush) throws GDROutputException {
        // Delegates to WriterSink.flush, passing the flush flag unchanged; write errors surface as
        // GDROutputException.
        WriterSink.flush(m_writer, buffer, flush);
    }

}
