/*
 * A JAX-WS logical handler that writes one line per inbound or outbound message or fault: local
 * time, milliseconds since the previous logged message, direction, and service.operation. Output
 * goes to ws.log in the application's log directory, or to System.out when there is no log
 * directory or the file cannot be opened. A system property named after this class plus
 * .logPayload adds the XML payload, tab-indented: for inbound messages only with in, for both
 * directions with inout. processMessage is synchronized because every message updates m_prevTime
 * and writes to the shared stream. It always returns true, so the handler chain continues.
 */
package egr.eaisvr;

import egr.eai.fw.IApplication;
import egr.eai.fw.ILogger;
import egr.eai.util.Logger;
import egr.eai.util.MsgStr;
import egr.eai.util.Notification;
import egr.eai.util.Translator;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;
import java.time.LocalDateTime;
import java.util.Locale;

import javax.xml.namespace.QName;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Source;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.stream.StreamResult;
import javax.xml.ws.handler.LogicalHandler;
import javax.xml.ws.handler.LogicalMessageContext;
import javax.xml.ws.handler.MessageContext;

/**
 * Logging web-service handler.
 *
 */
final class LogicalLoggingHandler implements LogicalHandler<LogicalMessageContext> {

    /**
     * Application instance.
     */
    private final IApplication m_app;

    /**
     * Stream to which log messages are output. (Not null.)
     */
    private final PrintStream m_out;

    /**
     * Payload logging mode.
     */
    private final int m_logPayload;


    /**
     * Time of most recently output log message.
     */
    private Instant m_prevTime;


    /**
     * Creates a new {@code LogicalLoggingHandler} object.
     *
     * @param app  application (not {@code null})
     */
    LogicalLoggingHandler(IApplication app) {
        m_app = app;
        PrintStream ps = null;
        Path logDir = app.getLogDir();
        if (logDir != null) {
            Path logFile = logDir.resolve("ws.log");
            try {
                // With no open options, newOutputStream creates or truncates the file, so each
                // handler instance starts a fresh ws.log. On failure the error is reported and the
                // handler falls back to System.out rather than failing.
                ps = new PrintStream(Files.newOutputStream(logFile));
            }
            catch (IOException e) {
                Notification.error(log(app), e, i18n("can't open %1 for writing").arg(logFile));
            }
        }
        m_out = (ps != null) ? ps : System.out;
        m_logPayload = getLogPayloadProperty(app);
    }


    @Override
    public boolean handleMessage(LogicalMessageContext context) {
        return processMessage(context);
    }

    @Override
    public boolean handleFault(LogicalMessageContext context) {
        return processMessage(context);
    }

    @Override
    public void close(MessageContext context) {
        // nothing to do
    }


    /**
     * Logs a web-service message.
     *
     * @param context  context of message to log
     *
     * @return  {@code true}
     */
    private synchronized boolean processMessage(LogicalMessageContext context) {
        Boolean outbound = (Boolean) context.get(MessageContext.MESSAGE_OUTBOUND_PROPERTY);

        Instant currTime = Instant.now();
        // The first message shows a delta of 0. For example, messages at 10:00:00.250 and
        // 10:00:01.000 give 750 on the second line. %6d and %-3s pad the fields so the columns
        // line up, and Locale.ROOT keeps the digits ASCII.
        if (m_prevTime == null)
            m_prevTime = currTime;
        long deltaT = currTime.toEpochMilli() - m_prevTime.toEpochMilli();
        m_prevTime = currTime;
        LocalDateTime ldt = LocalDateTime.ofInstant(currTime, m_app.getTimeZone());
        m_out.printf(Locale.ROOT, "%s  %6d  %-3s  ",
                ldt.toLocalTime().toString(),
                deltaT, (outbound) ? "OUT" : "IN");

        QName serviceName = (QName) context.get(MessageContext.WSDL_SERVICE);
        QName operName = (QName) context.get(MessageContext.WSDL_OPERATION);
        // Appended only when both names are present, for example OrderService.submit.
        if (serviceName != null && operName != null)
            m_out.print(serviceName.getLocalPart() + "." + operName.getLocalPart());
        m_out.println();

        // write XML payload
        if (m_logPayload == 1 && !outbound || m_logPayload == 2) {
            Source payload = context.getMessage().getPayload();
            // The indenting wrapper is not closed, so m_out stays open for later messages.
            printSource(payload, new IndentingOutputStream(m_out));
        }
        m_out.flush();

        return true;
    }

    /**
     * Writes a given XML source to a given output stream.
     *
     * @param src  XML source
     * @param out  output stream
     */
    private void printSource(Source src, OutputStream out) {
        // Builds a new identity transformer on each call, with indentation and no XML declaration.
        // A transform error goes to stderr, and the header line is still written.
        try {
            Transformer t = TransformerFactory.newInstance().newTransformer();
            t.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
            t.setOutputProperty(OutputKeys.METHOD, "xml");
            t.setOutputProperty(OutputKeys.INDENT, "yes");
            t.transform(src, new StreamResult(out));
        }
        catch (TransformerException e) {
            e.printStackTrace(System.err);
        }
    }


    private static ILogger log(IApplication app) {
        return Logger.get(app, LOG_FACILITY.get());
    }

    /**
     * Returns the value of the system property which determines the
     * payload logging mode.
     *
     * @return  code for property value
     */
    private static int getLogPayloadProperty(IApplication app) {
        // For example, -Degr.eaisvr.LogicalLoggingHandler.logPayload=inout yields 2. Matching is
        // case-sensitive, and any unknown value is logged and treated as 0.
        String prefix = LogicalLoggingHandler.class.getName();
        String property = prefix + ".logPayload";
        String value = System.getProperty(property, "");
        switch (value) {
        case "":
            return 0;
        case "in":
            return 1;
        case "inout":
            return 2;
        default:
            log(app).config("system property '%s' has invalid value '%s' (logging of payload is disabled)",
                    property, value);
            return 0;
        }
    }

    private static MsgStr i18n(String locale) {
        return Translator.i18n(LogicalLoggingHandler.class, locale);
    }


    /**
     * Output stream that adds indentation to text written to another output stream.
     */
    private static final class IndentingOutputStream extends FilterOutputStream {

        /**
         * True when the next byte starts a line, so a tab must be written before it.
         */
        private boolean m_atSOL;

        IndentingOutputStream(OutputStream out) {
            super(out);
            m_atSOL = true;
        }

        @Override
        public void write(int b) throws IOException {
            if (m_atSOL) {
                m_atSOL = false;
                out.write(9);
            }
            out.write(b);
            // The tab for the next line is deferred until a byte actually arrives, so output
            // ending in a newline leaves no stray tab.
            if (b == 10)
                m_atSOL = true;
        }

        @Override
        public void write(byte[] buf, int off, int len) throws IOException {
            if (off < 0 || len < 0 || len > buf.length - off)
                throw new IndexOutOfBoundsException();
            if (len == 0)
                return;

            if (m_atSOL) {
                m_atSOL = false;
                out.write(9);
            }

            int end = off + len;
            int start = off;
            while (true) {
                while (off < end) {
                    if (buf[off++] == 10)
                        break;
                }
                out.write(buf, start, off - start);
                if (off == end)
                    break;

                out.write(9);
                start = off;
            }
            m_atSOL = (buf[off - 1] == 10);
        }

    }

}
