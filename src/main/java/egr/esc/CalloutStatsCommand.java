/*
 * Fetches per-callout statistics from the admin server and prints them as a table with a header
 * row and one row per callout. Each row is built up front as eleven strings, the widest string in
 * each column sets that column's width, and one printf format per column pads the name on the
 * right and every number on the left, with two spaces between columns. The -d option switches the
 * last five columns from execution durations to delays; it is kept in a field because the inner
 * row class reads it while each row is built.
 */
package egr.esc;

import egr.eai.fw.CalloutStat;
import egr.eai.server.control.AdminServer;
import egr.generic.rpc.ProcedureFailureException;
import egr.generic.rpc.RPCException;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.function.Function;

final class CalloutStatsCommand extends Command
{
    private final AdminServer m_adminSrv;

    /**
     * Set by -d during parsing and read in each DataLine constructor, so it must be set before any
     * row is created; the dispatcher creates a fresh command object per call, so the flag does not
     * carry over.
     */
    private boolean m_dflag;

    CalloutStatsCommand(AdminServer adminSrv)
    {
        m_adminSrv = adminSrv;
    }

    @Override
    void run(final List<String> args)
        throws CommandException
    {
        int argi = 1;
        final int numArgs = args.size();

        // No check follows this loop, so words after the options are not examined.
        while (argi < numArgs) {
            final String arg = args.get(argi);

            if (!arg.startsWith("-")) {
                break;
            }

            if (arg.equals("--")) {
                ++argi;
                break;
            }

            switch (arg) {
            case "-d":
                m_dflag = true;
                ++argi;
                break;
            default:
                throw new SyntaxException("%s: unknown option '%s'", args.get(0), arg);
            }
        }

        // The iteration order of the returned map sets the order of the printed rows.
        final Map<String, CalloutStat> calloutStats;
        try {
            calloutStats = m_adminSrv.getCalloutStats();
        } catch (final ProcedureFailureException e) {
            throw new CommandException(e.getMessage());
        } catch (final RPCException e) {
            throw new CommandException(e, "failed to get callout statistics");
        }
        // Capacity covers the header row plus one row per callout.
        final ArrayList<Line> lines = new ArrayList<>(calloutStats.size() + 1);
        lines.add(new HeaderLine());
        for (final Map.Entry<String, CalloutStat> e : calloutStats.entrySet()) {
            lines.add(new DataLine(e.getKey(), e.getValue()));
        }
        // Widths start at zero and grow to the longest string in each column, header included; a
        // column with values "3" and "12" under "QUE" therefore gets width 3.
        final int nCols = Line.numberOfColumns();
        final int[] widths = new int[nCols];
        for (final Line l : lines) {
            for (int i = 0; i < nCols; ++i) {
                widths[i] = Math.max(widths[i], l.column(i).length());
            }
        }
        // With a name column of width 8 this builds "%-8s"; a later column of width 5 becomes "
        // %5s".
        final String[] formats = new String[nCols];
        for (int i = 0; i < nCols; ++i) {
            final StringBuilder sb = new StringBuilder();
            if (i != 0) {
                sb.append("  ");  // 2 spaces column separator
            }
            sb.append('%');
            if (Line.alignLeft(i)) {
                sb.append('-');
            }
            sb.append(widths[i]);
            sb.append('s');
            formats[i] = sb.toString();
        }
        for (final Line l : lines) {
            for (int i = 0; i < nCols; ++i) {
                printf(formats[i], l.column(i));
            }
            printf("\n");
        }
    }

    /**
     * Converts to fractional seconds: 1.5 s gives 500000000 / 1e9 + 1 = 1.5, which %f prints with
     * six decimals as "1.500000"; Locale.ROOT keeps the decimal separator a dot.
     */
    private String format(final Duration d)
    {
        final var s = ((double) d.getNano()) / 1e9 + d.getSeconds();
        return String.format(Locale.ROOT, "%f", s);
    }

    /**
     * An absent value becomes an empty string, so its cell prints as blanks padded to the column
     * width.
     */
    private <T> String format(
        final Optional<T> t,
        final Function<T, String> f)
    {
        return t.isPresent() ? f.apply(t.get()) : "";
    }

    /**
     * Column count and alignment are shared by header and data rows; column(i) must answer every
     * index from 0 to numberOfColumns() - 1, because the width and print passes ask for each of
     * them.
     */
    private static abstract class Line
    {
        static int numberOfColumns()
        {
            return 11;
        }

        static boolean alignLeft(final int i)
        {
            // Align the stats callout name left, all other columns to the right
            return i == 0;
        }

        abstract String column(int i);
    }

    private final class HeaderLine extends Line
    {
        @Override
        String column(final int i)
        {
            switch (i) {
            case 0: return "NAME";  // Callout name
            case 1: return "QUE";  // Pending count
            case 2: return "CAN";  // Canceled count
            case 3: return "RUN";  // Running count
            case 4: return "DONE";  // Completed count
            case 5: return "FAIL";  // Failure count
            case 6: return "TOTAL";  // Sum of durations (delays with -d)
            case 7: return "MIN";  // Minimum duration (delay with -d)
            case 8: return "MAX";  // Maximum duration (delay with -d)
            case 9: return "AVG";  // Average duration (delay with -d)
            case 10: return "STD";  // Standard deviation of durations (delays with -d)
            }

            throw new AssertionError(i);
        }
    }

    /**
     * An inner class rather than a static one, so that its constructor can read m_dflag and call
     * the enclosing format methods.
     */
    private final class DataLine extends Line
    {
        final String name;
        final String pending;
        final String canceled;
        final String running;
        final String completed;
        final String failed;
        final String total;
        final String minimum;
        final String maximum;
        final String average;
        final String stddev;

        DataLine(
            final String name,
            final CalloutStat s)
        {
            this.name = name;
            pending = Integer.toString(s.getPendingCount());
            canceled = Long.toString(s.getCanceledCount());
            running = Integer.toString(s.getRunningCount());
            completed = Long.toString(s.getCompletedCount());
            failed = Long.toString(s.getFailureCount());
            // The sum is a plain Duration, while minimum, maximum, average and deviation are
            // Optional and may print blank.
            final Duration _total;
            final Optional<Duration> _minimum, _maximum, _average, _stddev;
            if (m_dflag) {
                _total = s.getDelaySUM();
                _minimum = s.getDelayMIN();
                _maximum = s.getDelayMAX();
                _average = s.getDelayAVG();
                _stddev = s.getDelaySTD();
            } else {
                _total = s.getDurationSUM();
                _minimum = s.getDurationMIN();
                _maximum = s.getDurationMAX();
                _average = s.getDurationAVG();
                _stddev = s.getDurationSTD();
            }
            // The sum uses the Duration overload directly; the Optional values pass that same
            // method as the mapping function.
            total = format(_total);
            minimum = format(_minimum, CalloutStatsCommand.this::format);
            maximum = format(_maximum, CalloutStatsCommand.this::format);
            average = format(_average, CalloutStatsCommand.this::format);
            stddev = format(_stddev, CalloutStatsCommand.this::format);
        }

        @Override
        String column(final int i)
        {
            switch (i) {
            case 0: return name;
            case 1: return pending;
            case 2: return canceled;
            case 3: return running;
            case 4: return completed;
            case 5: return failed;
            case 6: return total;
            case 7: return minimum;
            case 8: return maximum;
            case 9: return average;
            case 10: return stddev;
            }

            throw new AssertionError(i);
        }
    }
}
