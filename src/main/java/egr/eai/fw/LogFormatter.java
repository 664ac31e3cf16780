/*
 * Turns a LogRecord into a list of text lines: a header line with the level tag, origin or
 * facility, and the message, followed by a Java-style dump of the attached throwable, its
 * suppressed throwables and its cause chain. format resets the instance buffers, builds each line
 * in m_sb and moves it into m_lines through commitLine, so one instance handles one call at a
 * time. Frames shared with the enclosing trace collapse into a "... N more" line, and the
 * class-wide stack base registry trims the outermost frames.
 */
package egr.eai.fw;

import egr.eai.util.Funcs;
import egr.generic.Immutable;
import egr.generic.ImmutableList;

import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class LogFormatter
{
    private final ArrayList<String> m_lines = new ArrayList<>();
    private final StringBuilder m_sb = new StringBuilder();
    /**
     * Identity-keyed set of throwables already printed in this call, so a cycle among causes or
     * suppressed throwables ends in a circular reference line instead of endless recursion.
     */
    private final Map<Throwable, Boolean> m_seen = new IdentityHashMap<>();
    private LogRecord m_record;
    /**
     * Length of the level tag, e.g. 7 for "ERROR: "; commitLine truncates m_sb back to it, so
     * every later line starts with the same tag.
     */
    private int m_prefixLen;

    public LogFormatter() {
    }

    public ImmutableList<String> format(LogRecord rec) {
        m_lines.clear();
        m_sb.setLength(0);
        m_seen.clear();

        switch (rec.getLevel()) {
            case Debug:
                m_sb.append("DEBUG: ");
                break;

            case Config:
                m_sb.append("CONFIG: ");
                break;

            case Info:
                m_sb.append("INFO: ");
                break;

            case Notice:
                m_sb.append("NOTICE: ");
                break;

            case Warning:
                m_sb.append("WARNING: ");
                break;

            case Error:
                m_sb.append("ERROR: ");
                break;

            case Fatal:
                m_sb.append("FATAL: ");
                break;

            // Reached only if LogLevel gains a constant not handled above.
            default:
                throw new AssertionError(rec.getLevel());
        }

        m_record = rec;
        // Taken before the origin is appended, so the origin text appears on the header line only.
        m_prefixLen = m_sb.length();

        StackTraceElement st = rec.getOrigin();
        // Without an origin, only Debug records name their facility.
        if (st == null) {
            if (rec.getLevel() == LogLevel.Debug) {
                m_sb.append(rec.getFacility()).append(": ");
            }
        }
        else {
            String fileName = st.getFileName();
            int lineNumber = st.getLineNumber();
            if (fileName != null && lineNumber >= 0) {
                m_sb.append(fileName).append('(').append(lineNumber).append(')');
            }
            else {
                String className = st.getClassName();
                String methodName = st.getMethodName();
                m_sb.append(className).append('.').append(methodName);
            }
            
            m_sb.append(": ");
        }

        String text = rec.getFormattedMessage();
        Throwable ex = rec.getCause();
        String causeCaption = "Cause: ";
        // An empty message with a throwable uses the throwable itself as header text, and the
        // empty caption keeps dumpException from printing that line twice.
        if (text.isEmpty() && ex != null) {
            text = ex.toString();
            causeCaption = "";
        }

        m_sb.append(text);
        commitLine();

        if (ex != null) {
            // Fatal records always get frames; the empty enclosing list means nothing is folded at
            // the top level.
            dumpException(0, causeCaption, ex, rec.getLevel() == LogLevel.Fatal, Immutable.<StackTraceElement>emptyList());
        }

        return Immutable.wrap(m_lines);
    }

    /**
     * Registers a class by name for every formatter; getStackTraceDepth keeps frames only up to
     * the outermost frame of any registered class.
     */
    public static void addStackBase(Class<?> type) {
        s_stackBases.put(type.getName(), Boolean.TRUE);
    }

    private void dumpException(
        int level,
        String caption,
        Throwable ex,
        boolean forceDump,
        List<StackTraceElement> enclosing)
    {
        // put returns the earlier value when ex was already printed for this record.
        if (m_seen.put(ex, Boolean.TRUE) != null) {
            indentLine(level);
            m_sb.append(caption).append("[CIRCULAR REFERENCE:").append(ex.toString()).append(']');
            commitLine();
        }
        else {
            if (!caption.isEmpty()) {
                indentLine(level);
                m_sb.append(caption).append(ex.toString());
                commitLine();
            }

            // Frames are left out when suppressStackTrace says so unless forceDump is set; an
            // empty list still lets suppressed and cause throwables print.
            List<StackTraceElement> innerTrace = !forceDump && suppressStackTrace(ex) ? Immutable.<StackTraceElement>emptyList() : getStackTrace(ex);
            // Inner [a,b,c,d] against enclosing [x,c,d] shares c and d, so a and b are printed,
            // then "... 2 more".
            int commonFrames = commonBottomLength(innerTrace, enclosing);
            int numFramesToPrint = innerTrace.size() - commonFrames;
            for (int i = 0; i < numFramesToPrint; ++i) {
                StackTraceElement st = innerTrace.get(i);

                indentLine(level + 1);
                m_sb.append("at ").append(st.getClassName()).append('.').append(st.getMethodName());

                String fileName = st.getFileName();
                int lineNumber = st.getLineNumber();
                if (fileName != null && lineNumber >= 0) {
                    m_sb.append('(').append(fileName).append(':').append(lineNumber).append(')');
                }

                commitLine();
            }

            if (commonFrames > 0) {
                indentLine(level + 1);
                m_sb.append("... ").append(commonFrames).append(" more");
                commitLine();
            }

            // Suppressed throwables indent one level deeper while the cause stays at this level;
            // both fold frames against this throwable's trimmed trace.
            for (Throwable t: ex.getSuppressed()) {
                dumpException(level + 1, "Suppressed: ", t, false, innerTrace);
            }

            Throwable cause = ex.getCause();
            if (cause != null) {
                dumpException(level, "Caused by: ", cause, false, innerTrace);
            }
        }
    }

    private void indentLine(int level) {
        for (int i = 0; i < level; ++i) {
            m_sb.append("    ");
        }
    }

    private void commitLine() {
        String line = m_sb.toString();
        m_lines.add(line);
        m_sb.setLength(m_prefixLen);
    }

    private List<StackTraceElement> getStackTrace(Throwable t) {
        StackTraceElement[] st = t.getStackTrace();
        int effectiveElemCount = getStackTraceDepth(st);
        return Immutable.wrap(st, effectiveElemCount);
    }

    /**
     * True means no frames: only Debug records, or throwables that Funcs.isRuntimeError accepts,
     * keep their trace.
     */
    private boolean suppressStackTrace(Throwable ex) {
        return m_record.getLevel() != LogLevel.Debug && !Funcs.isRuntimeError(ex);
    }

    // Cuts the trace off below the deepest frame belonging to a registered stack base class.
    private static int getStackTraceDepth(StackTraceElement[] st) {
        int count = st.length;
        if (!s_stackBases.isEmpty()) {
            // Scans from the outermost caller inward; 10 frames with a registered class at index 6
            // give 7, dropping indices 7 to 9.
            for (int i = count; i > 0; --i) {
                String className = st[i - 1].getClassName();
                if (s_stackBases.containsKey(className)) {
                    count = i;
                    break;
                }
            }
        }
        return count;
    }

    /**
     * Counts equal frames matching from the end of both lists; when one list runs out first, the
     * whole shorter list matched, so its size is returned.
     */
    private static int commonBottomLength(List<StackTraceElement> l1, List<StackTraceElement> l2) {
        int len = 0;
        ListIterator<StackTraceElement> it1 = l1.listIterator(l1.size());
        ListIterator<StackTraceElement> it2 = l2.listIterator(l2.size());
        while (it1.hasPrevious() && it2.hasPrevious()) {
            StackTraceElement e1 = it1.previous();
            StackTraceElement e2 = it2.previous();
            if (!e1.equals(e2)) {
                return len;
            }
            ++len;
        }
        return Math.min(l1.size(), l2.size());
    }

    /**
     * Class names used as a concurrent set, shared by all instances and written by addStackBase.
     */
    private static final Map<String, Boolean> s_stackBases = new ConcurrentHashMap<>();
}

// end of file
