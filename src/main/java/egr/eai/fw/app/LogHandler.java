/*
 * Routes application log records to the console, to a log file, or to both, and rotates that file
 * by size, by hour interval or by calendar time. The constructor can buffer early records in
 * memory; openLogFile later replays them into the file, picks a naming scheme and prunes old
 * files. Each log call first runs prepare, which at most every five minutes asks checkRotate
 * whether rotate should rename the file, reopen it and delete surplus generations. The root
 * java.util.logging console handler is muted while this class echoes to the console itself, and
 * optional gzip compression runs on its own thread, serialized with rotation through m_rotLock.
 */
package egr.eai.fw.app;

import egr.eai.exceptions.ArgumentOutOfRangeException;
import egr.eai.exceptions.PropertyValueException;
import egr.eai.fw.ILogHandler;
import egr.eai.fw.ILogger;
import egr.eai.fw.LogFacility;
import egr.eai.fw.LogFormatter;
import egr.eai.fw.LogLevel;
import egr.eai.fw.LogRecord;
import egr.eai.util.Funcs;
import egr.generic.CType;
import egr.generic.DateTime;
import egr.generic.Immutable;
import egr.generic.NullArgumentException;
import egr.generic.Pair;
import egr.generic.Strings;
import egr.generic.io.MemoryInputStream;
import egr.generic.io.MemoryOutputStream;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.DirectoryIteratorException;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.OpenOption;
import java.nio.file.Path;
import java.nio.file.PathMatcher;
import java.nio.file.StandardOpenOption;
import java.nio.file.attribute.FileTime;
import java.text.CharacterIterator;
import java.text.ParseException;
import java.text.StringCharacterIterator;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoField;
import java.time.temporal.ChronoUnit;
import java.time.temporal.TemporalUnit;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.locks.ReentrantLock;
import java.util.logging.ConsoleHandler;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.zip.GZIPOutputStream;

/**
 * Its public entry points synchronize on the instance, and prepare asserts that this lock is held,
 * so rotation never interleaves with writing a record.
 */
class LogHandler implements ILogHandler {
    private final Application m_app;
    /**
     * When true, records are echoed to System.out or System.err, and setLogToConsole turns the JUL
     * ConsoleHandler OFF so the two don't both print.
     */
    private boolean m_logToCons;
    private final LogFormatter m_formatter = new LogFormatter();
    private final Logger m_javaLogger;
    /**
     * Level the root ConsoleHandler had before construction, or INFO if there was none; it is
     * restored whenever console echoing is switched off.
     */
    private final Level m_javaConsoleLevel;
    /**
     * Receives records logged before openLogFile when bufferLogs is true; the lines are replayed
     * into the file and then the buffer is dropped.
     */
    private MemoryOutputStream m_buf;
    private Path m_logFile;
    private PrintWriter m_logWriter;

    private final ReentrantLock m_rotLock = new ReentrantLock();

    /**
     * Number of rotated generations to keep. -1 disables rotation and selects a timestamped
     * per-run file name, and 0 deletes the file on rotation instead of keeping it.
     */
    private int m_rotNGen = -1;
    /**
     * Both sizes are compared with the file size in KiB (Files.size divided by 1024). Below
     * min_size the file never rotates; at or above max_size it always does.
     */
    private long m_rotMinSize = 0;
    private long m_rotMaxSize = Long.MAX_VALUE;
    /**
     * Hours taken from the leading digits of the "when" property; m_rotTime holds the optional
     * calendar spec that may follow those digits.
     */
    private Integer m_rotInterval = null;
    private RotationTimeSpec m_rotTime = null;
    private boolean m_rotCompress = false;
    /**
     * Date and last serial used on that date, so repeated rotations on one day can skip the
     * directory scan in findMaxSerial.
     */
    private Pair<LocalDate, Integer> m_rotSerial;
    private PathMatcher m_rotMatcher;
    /**
     * Base for the interval and calendar rules: the newest rotated file's modification time at
     * open, or the open time if no rotated file exists.
     */
    private ZonedDateTime m_lastRotation;
    /**
     * Shared 16-char template that formatTimeStamp overwrites in place under this array's monitor;
     * the trailing space separates the stamp from the message text.
     */
    private static final char[] s_timeStampBuf = {'X', 'X', 'X', ' ', '0', '0', ' ', '0', '0', ':', '0', '0', ':', '0', '0', ' '};
    private static final String[] s_monthNames = {"Jan", "Feb", "Mar", "Apr", "May", "Jun", "Jul", "Aug", "Sep", "Oct", "Nov", "Dec"};
    /**
     * Instant.MIN makes the first log call after opening perform a rotation check.
     */
    private Instant m_nextRotCheck = Instant.MIN;

    /**
     * Requires a non-null app. When bufferLogs is true, m_logWriter writes to memory until
     * openLogFile runs. A LoggingHandler for the JUL facility is added to the root JUL logger, and
     * the root ConsoleHandler is set OFF because m_logToCons starts true.
     */
    LogHandler(Application app, boolean bufferLogs) {
        if (app == null) {
            throw new NullArgumentException("app");
        }

        m_app = app;
        m_logToCons = true;

        if (bufferLogs) {
            m_buf = new MemoryOutputStream();
            m_logWriter = newPrintWriter(m_buf);
        }

        Logger logger = Logger.getLogger("");
        logger.addHandler(new LoggingHandler(egr.eai.util.Logger.get(app, this, LogFacility.get("JUL"))));
        Handler done = getConsoleHandler(logger);
        Level consoleLevel;
        if (done == null) {
            consoleLevel = Level.INFO;
        } else {
            consoleLevel = done.getLevel();
            done.setLevel(Level.OFF);
        }

        m_javaLogger = logger;
        m_javaConsoleLevel = consoleLevel;
    }

    @Override
    public synchronized void log(LogRecord record) {
        prepare();

        List<String> s = m_formatter.format(record);

        if (m_logToCons) {
            // The level decides between the error stream and the standard output stream.
            PrintStream out = record.getLevel().useErrorOutput() ? System.err : System.out;
            for (String line: s) {
                out.println(line);
            }
            out.flush();
        }

        if (m_logWriter != null) {
            // The file stamp uses the application's time zone, not the system default.
            ZonedDateTime dt = record.getTimeStamp().atZone(m_app.getTimeZone());

            String timeStamp = formatTimeStamp(dt);
            PrintWriter pw = m_logWriter;

            for (String line : s) {
                pw.print(timeStamp);
                pw.println(line);
            }
            m_logWriter.flush();
        }
    }

    /**
     * Returns at once if a file is already open. Rotation settings are read first; any invalid
     * property is logged and disables rotation (ngen -1) instead of aborting the open. The finally
     * block commits the outcome on every path, early returns included, so the memory buffer is
     * always discarded and the console state is always set.
     */
    synchronized void openLogFile(boolean toConsole) {
        if (m_app == null) {
            return;
        }

        if (m_logFile != null) {
            return;
        }

        try {
            // Range is -1 to Integer.MAX_VALUE with a default of -1, so rotation stays off unless
            // the property is set.
            m_rotNGen = Funcs.getIntegerProperty(m_app, "egr.eai.logrotate.ngen", -1, Integer.MAX_VALUE, -1);
            if (m_rotNGen >= 0) {
                m_rotMinSize = Funcs.getLongIntProperty(m_app, "egr.eai.logrotate.min_size", 0, Long.MAX_VALUE, 0L);
                // The lower bound is min_size, which keeps max_size at or above min_size.
                m_rotMaxSize = Funcs.getLongIntProperty(m_app, "egr.eai.logrotate.max_size", m_rotMinSize, Long.MAX_VALUE, Long.MAX_VALUE);

                // Optional leading decimal hours, then an optional spec beginning with '@' or '$'.
                // For example, "24@T0300" gives m_rotInterval 24 and a spec of hour 3, minute 0.
                String when = Funcs.getProperty(m_app, "egr.eai.logrotate.when", "");
                if (!when.isEmpty()) {
                    try {
                        StringCharacterIterator it = new StringCharacterIterator(when);
                        char ch = it.current();
                        if (CType.isAsciiDigit(ch)) {
                            m_rotInterval = Strings.gParseInt(it, 10);
                            ch = it.current();
                        }
                        // Anything left after the number must be a full spec;
                        // RotationTimeSpec.parse throws on any other leading or trailing
                        // character.
                        if (ch != StringCharacterIterator.DONE) {
                            m_rotTime = RotationTimeSpec.parse(it);
                        }
                    } catch (ParseException | ArgumentOutOfRangeException ex) {
                        // The property value is not a valid when specification.
                        throw new PropertyValueException(ex, "application property '%s' has an invalid value", "egr.eai.logrotate.when");
                    }
                }
                m_rotCompress = Funcs.isPropertyTrue(m_app, "egr.eai.logrotate.compress");
            }
        }
        catch (PropertyValueException ex) {
            log().err(ex, "invalid log rotation configuration - rotation is disabled");
            m_rotNGen = -1;
        }

        Path logFile = null;
        PrintWriter pw = null;
        PathMatcher rotMatcher = null;
        ZonedDateTime lastRot = null;

        try {
            Path path = m_app.getLogDir();
            if (path == null) {
                log().debug("no log directory");
                return;
            }

            if (!Files.isDirectory(path)) {
                log().err("%s doesn't exist or isn't a directory", path);
                return;
            }

            // Taken in the system default zone and used only for the per-run file name and the
            // initial rotation base.
            ZonedDateTime now = ZonedDateTime.now();
            logFile = getLogFileName(path, now);

            // Without rotation the file is opened with CREATE_NEW, so a name clash makes the open
            // fail and logging falls back to the console.
            pw = openPrintWriter(logFile);
            if (pw == null) {
                // The log file couldn't be opened for writing; fall back to the system console.
                toConsole = true;
                logFile = null;
            } else {
                // Copies the buffered, already-timestamped lines into the file. A read failure
                // from the in-memory stream is not expected, hence the AssertionError.
                if (m_buf != null) {
                    try {
                        InputStream is = new MemoryInputStream(m_buf);
                        BufferedReader rd = new BufferedReader(new InputStreamReader(is, StandardCharsets.UTF_8));

                        String line;
                        while ((line = rd.readLine()) != null) {
                            pw.println(line);
                        }
                    }
                    catch (IOException ex) {
                        throw new AssertionError(ex);
                    }
                    pw.flush();
                }
                String quoted = quoteLiteralInRegex(logFile.getFileName().toString());
                // Without rotation, a glob matches the per-run names made by getLogFileName. With
                // rotation, a regex matches the fixed name plus "-" and 8 digits, an optional
                // "-serial" and an optional ".gz" suffix. The active file has no date suffix, so
                // it is excluded from the list in that case.
                String syntaxAndPattern = m_rotNGen == -1 ? "glob:app[_-]????-??-??_??[h-]??[m-]??[._]???.log" : "regex:" + quoted + "-[0-9]{8}(-[0-9]+)?(.gz)?";
                rotMatcher = path.getFileSystem().getPathMatcher(syntaxAndPattern);
                List<Pair<Path, FileTime>> files = findFiles(path, rotMatcher);
                // findFiles returns the list newest first. Without rotation the 9 newest per-run
                // files are kept, and the just-created file counts among them.
                deleteOldFiles(files, m_rotNGen != -1 ? m_rotNGen : 9);

                if (m_rotNGen == -1) {
                    rotMatcher = null;
                } else {
                    // Using the newest rotated file's modification time lets interval schedules
                    // carry over across restarts.
                    lastRot = files.isEmpty() ? now : files.get(0).getSecond().toInstant().atZone(m_app.getTimeZone());
                }
            }
        } catch (Throwable ex) {
            // On any failure the locals are reset so the finally block leaves the handler
            // console-only; the exception is then rethrown.
            toConsole = true;
            logFile = null;
            pw = null;
            rotMatcher = null;
            lastRot = null;
            throw ex;
        } finally {
            setLogToConsole(toConsole);

            m_buf = null;
            m_logFile = logFile;
            m_logWriter = pw;
            m_rotMatcher = rotMatcher;
            m_lastRotation = lastRot;

            // Rotation needs an open writer, so it is disabled when there is none.
            if (pw == null) {
                m_rotNGen = -1;
            }
        }
    }

    /**
     * Appends a timestamped " terminated" line in the system default zone before closing. The
     * fields are cleared even when no file was open, which also discards any memory buffer, and
     * console echoing is switched back on.
     */
    synchronized void closeLogFile() {
        if (m_logFile != null) {
            m_logWriter.print(formatTimeStamp(ZonedDateTime.now()));
            m_logWriter.println(" terminated");
            m_logWriter.close();
        }
        m_buf = null;
        m_logFile = null;
        m_logWriter = null;
        setLogToConsole(true);
    }

    private ILogger log() {
        return egr.eai.util.Logger.get(m_app, LOG_FACILITY.get());
    }

    /**
     * Keeps the JUL console handler opposite to this class's console echo: OFF while echoing, and
     * its original level otherwise.
     */
    private void setLogToConsole(boolean onoroff) {
        m_logToCons = onoroff;
        Handler done = getConsoleHandler(m_javaLogger);
        if (done != null) {
            done.setLevel(onoroff ? Level.OFF : m_javaConsoleLevel);
        }
    }

    /**
     * Returns the first ConsoleHandler attached to the logger, or null.
     */
    private ConsoleHandler getConsoleHandler(Logger logger) {
        for (Handler handler : logger.getHandlers()) {
            if (handler instanceof ConsoleHandler) {
                return (ConsoleHandler) handler;
            }
        }
        return null;
    }

    /**
     * When rotating, the name is fixed at "<lower-cased application key>.log" so the same file can
     * be reopened in append mode. Otherwise each run gets a name of the form
     * "app_YYYY-MM-DD_HHhMMmSS.mmm.log" from the given time; Locale.ROOT keeps the digits ASCII.
     */
    private Path getLogFileName(Path dir, ZonedDateTime date) {
        Path fileName;
        if (m_rotNGen >= 0) {
            fileName = dir.resolve(Strings.gToLower(m_app.getApplicationKey()) + ".log");
        } else {
            fileName = dir.resolve(String.format(Locale.ROOT, "app_%1$tY-%1$tm-%1$td_%1$tHh%1$tMm%1$tS.%1$tL.log", date));
        }
        return fileName;
    }

    private PrintWriter openPrintWriter(Path logFile) {
        // Slot 0 is filled in below. APPEND lets a reopened rotating file continue at its end.
        OpenOption[] options = {null, StandardOpenOption.WRITE, StandardOpenOption.APPEND};
        if (m_rotNGen >= 0) {
            options[0] = StandardOpenOption.CREATE;
        } else {
            options[0] = StandardOpenOption.CREATE_NEW;
        }

        OutputStream out;
        try {
            // On failure the error is logged and null is returned; callers treat null as "fall
            // back to the console".
            out = new BufferedOutputStream(Files.newOutputStream(logFile, options), 2048);
        } catch (IOException ex) {
            log().errp(ex, "can't open '%s' for writing", logFile);
            return null;
        }
        return newPrintWriter(out);
    }

    /**
     * Called on every record, so it returns at once when no file is open, when rotation is off, or
     * when the next check time has not come. The file size is therefore read at most once every
     * five minutes. tryLock skips rotation while a compression thread holds m_rotLock, and the
     * check is retried after the next five-minute wait.
     */
    private void prepare() {
        assert Thread.holdsLock(this);

        Instant now = Instant.now();

        if (m_logFile == null || m_rotNGen < 0 || now.isBefore(m_nextRotCheck)) {
            return;
        }

        // The next check time is set before checking, so any call that re-enters prepare during
        // checkRotate or rotate returns at the gate above.
        m_nextRotCheck = now.plus(5, ChronoUnit.MINUTES);
        ZonedDateTime dt = now.atZone(m_app.getTimeZone());
        if (checkRotate(dt)) {
            if (m_rotLock.tryLock()) {
                try {
                    rotate(dt);
                    m_lastRotation = dt;
                } finally {
                    m_rotLock.unlock();
                }
            }
        }

        m_nextRotCheck = now.plus(5, ChronoUnit.MINUTES);
    }

    private boolean checkRotate(ZonedDateTime now) {
        try {
            long length = Files.size(m_logFile) / 1024;
            if (length < m_rotMinSize) {
                return false;
            }
            if (length >= m_rotMaxSize) {
                return true;
            }
        } catch (IOException ex) {
            return false;
        }

        if (m_rotInterval != null || m_rotTime != null) {
            ZonedDateTime next = m_lastRotation;
            if (m_rotInterval != null) {
                next = next.plus(m_rotInterval, ChronoUnit.HOURS);
            }
            if (m_rotTime != null) {
                next = m_rotTime.apply(next);
                if (next == null) {
                    return false;
                }
            }
            return !next.isAfter(now);
        }

        // With no time rules the file rotates only when it reaches max_size.
        return false;
    }

    /**
     * The target is base + "-yyyyMMdd", plus "-serial" when the serial is above 0. The serial
     * continues from m_rotSerial for today or from findMaxSerial (-1 if none), then increments
     * until a free name is found. For example, the first rotation of a day gives serial 0 and no
     * suffix, and the next gives "-1".
     */
    private void rotate(ZonedDateTime now) {
        String baseName = m_logFile.getFileName().toString();
        LocalDate today = now.toLocalDate();
        String name = baseName + '-' + DateTimeFormatter.BASIC_ISO_DATE.format(today);
        int N = name.length();
        // The list is taken before the move, so the file rotated now is not in it; keeping ngen-1
        // of these plus the new one leaves ngen in total.
        List<Pair<Path, FileTime>> existingFiles = findFiles(m_logFile.getParent(), m_rotMatcher);

        Pair<LocalDate, Integer> pair = m_rotSerial;
        int serial;
        if (pair != null && pair.getFirst().equals(today)) {
            serial = pair.getSecond();
        } else {
            serial = findMaxSerial(name, existingFiles);
        }

        Path targetFile;
        while (true) {
            serial++;
            if (serial != 0) {
                name += '-' + Integer.toString(serial);
            }
            targetFile = m_logFile.resolveSibling(name);
            if (!Files.exists(targetFile)) {
                break;
            }
            // Trims back to the date part before trying the next serial.
            name = name.substring(0, N);
        }
        m_rotSerial = new Pair<>(today, serial);

        // The writer must be closed before the file is moved or deleted.
        m_logWriter.close();

        try {
            if (m_rotNGen == 0) {
                Files.delete(m_logFile);
            } else {
                Files.move(m_logFile, targetFile);
            }
        } catch (IOException ex) {
            // If the move fails, the same path is reopened in append mode, so logging continues
            // into the unrotated file.
            log().err(ex, "log file rotation failed");
        }

        m_logWriter = openPrintWriter(m_logFile);
        if (m_logWriter == null) {
            // The file couldn't be reopened; fall back to the system console.
            m_logFile = null;
            setLogToConsole(true);
        }

        deleteOldFiles(existingFiles, Math.max(m_rotNGen - 1, 0));

        // With ngen 0 the file was deleted, and compressFile then returns because the file no
        // longer exists.
        if (m_rotCompress) {
            Path rotatedFile = targetFile;
            // Compress asynchronously.
            new Thread(() -> compressFile(rotatedFile), "log-rotate-gzip").start();
        }
    }

    /**
     * Scans the listed files for baseName optionally followed by "-N" and ".gz". A file with no
     * serial counts as 0. It returns the largest serial, or -1 when none matches, so the next
     * serial chosen is 0. Names that fail the case-insensitive prefix check or the digit parse are
     * skipped.
     */
    private int findMaxSerial(String baseName, List<Pair<Path, FileTime>> existingFiles) {
        String syntaxAndPattern = "regex:" + quoteLiteralInRegex(baseName) + "(-[0-9]+)?(.gz)?";
        PathMatcher matcher = m_logFile.getFileSystem().getPathMatcher(syntaxAndPattern);
        int serial = -1;
        int N = baseName.length();

        for (Pair<Path, FileTime> p: existingFiles) {
            Path fileName = p.getFirst().getFileName();
            if (!matcher.matches(fileName)) {
                continue;
            }

            String name = fileName.toString();
            if (!name.regionMatches(true, 0, baseName, 0, N)) {
                log().debug("filename '%s' matching pattern '%s' does not start with '%s'", name, syntaxAndPattern, baseName);
                continue;
            }

            // The iterator starts right after the date-stamped base name.
            StringCharacterIterator it = new StringCharacterIterator(name, N);

            char ch = it.current();
            int current;
            // End of name, or '.' starting ".gz", means the file carries no serial.
            if (ch == StringCharacterIterator.DONE || ch == '.') {
                current = 0;
            } else if (ch != '-' || !CType.isAsciiDigit(it.next())) {
                continue;
            } else {
                try {
                    current = Strings.gParseInt(it, 10);
                    ch = it.current();
                    if (ch != StringCharacterIterator.DONE && ch != '.') {
                        continue;
                    }
                }
                catch (ParseException ex) {
                    continue;
                }
            }

            if (serial < current) {
                serial = current;
            }
        }

        return serial;
    }

    /**
     * The list is newest first, so deleting everything from index useThreshold on keeps the
     * useThreshold newest. A threshold past the end deletes nothing, and a failed delete is only
     * warned about.
     */
    private void deleteOldFiles(List<Pair<Path, FileTime>> existingFiles, int useThreshold) {
        for (Pair<Path, FileTime> p : existingFiles.subList(Math.min(useThreshold, existingFiles.size()), existingFiles.size())) {
            Path old = p.getFirst();
            try {
                Files.delete(old);
            } catch (IOException ex) {
                log().warnp(ex, "'%s' can't be deleted", old);
            }
        }
    }

    /**
     * Collects the regular files in dir whose names match, each paired with its modification time,
     * and sorts them newest first through the negated comparison. A listing failure yields an
     * empty list, so nothing is pruned and no serial is found.
     */
    private List<Pair<Path, FileTime>> findFiles(Path dir, PathMatcher matcher) {
        DirectoryStream.Filter<Path> filter = path ->
                Files.isRegularFile(path) && matcher.matches(path.getFileName());

        List<Pair<Path, FileTime>> files = new ArrayList<>();
        try (DirectoryStream<Path> paths = Files.newDirectoryStream(dir, filter)) {
            for (Path p : paths) {
                files.add(new Pair<>(p, Files.getLastModifiedTime(p)));
            }
        } catch (IOException | DirectoryIteratorException ex) {
            log().err(ex, "failed to list entries of '%s'", dir);
            return Immutable.emptyList();
        }

        Collections.sort(files, (first, second) -> -first.getSecond().compareTo(second.getSecond()));

        return files;
    }

    /**
     * Runs on its own thread and holds m_rotLock throughout, so prepare skips rotation meanwhile.
     * The data goes to a temp file in the same directory, which is then moved to the ".gz" name,
     * so that name is only given to a finished archive. An existing ".gz" is left alone. tempFile
     * is cleared after the move so the error path can't delete the finished archive.
     */
    private void compressFile(Path logFile) {
        Path tempFile = null;
        m_rotLock.lock();
        try {
            if (!Files.exists(logFile)) {
                return;
            }
            Path gzFile = logFile.getParent().resolve(logFile.getFileName() + ".gz");

            if (Files.exists(gzFile)) {
                log().info("compression of '%s': output file already exists", logFile);
                return;
            }

            tempFile = Files.createTempFile(logFile.getParent(), null, null);

            byte[] buf = new byte[4096];
            try (InputStream is = Files.newInputStream(logFile)) {
                try (OutputStream out = Files.newOutputStream(tempFile)) {
                    GZIPOutputStream gzs = new GZIPOutputStream(out);
                    for (int nread; (nread = is.read(buf)) != -1; ) {
                        gzs.write(buf, 0, nread);
                    }
                    // finish writes the gzip trailer; the enclosing try closes the underlying
                    // stream.
                    gzs.finish();
                }
            }
            Files.move(tempFile, gzFile);
            tempFile = null;
            Files.delete(logFile);
        } catch (IOException ex) {
            log().err(ex, "failed to compress '%s'", logFile);
            if (tempFile != null) {
                try {
                    Files.delete(tempFile);
                } catch (IOException ex2) {
                    log().warn(ex2, "failed to delete temporary file '%s' after failed compression of '%s'", tempFile, logFile);
                }
            }
        } finally {
            m_rotLock.unlock();
        }
    }

    /**
     * UTF-8 text over a buffered writer; callers flush explicitly after each record.
     */
    private static PrintWriter newPrintWriter(OutputStream out) {
        return new PrintWriter(new BufferedWriter(new OutputStreamWriter(out, StandardCharsets.UTF_8)));
    }

    /**
     * Maps each level to its text label and throws AssertionError for any constant not listed.
     */
    private static String getPrefix(LogLevel level) {
        switch (level) {
        case Fatal:
            return "FATAL: ";
        case Error:
            return "ERROR: ";
        case Warning:
            return "WARNING: ";
        case Notice:
            return "NOTICE: ";
        case Info:
            return "INFO: ";
        case Config:
            return "CONFIG: ";
        case Debug:
            return "DEBUG: ";
        default:
            throw new AssertionError(level);
        }
    }

    /**
     * The buffer is static and shared by all instances, so it is locked on itself rather than on
     * this. For example, 3 March at 9:05:07 gives "Mar 03 09:05:07 ".
     */
    private static String formatTimeStamp(ZonedDateTime dt) {
        String ret;
        synchronized (s_timeStampBuf) {
            final char[] buf = s_timeStampBuf;
            final String[] monthNames = s_monthNames;

            String nameOfMonth = monthNames[dt.getMonth().getValue() - 1];
            nameOfMonth.getChars(0, 3, buf, 0);

            formatDigits(buf, 4, dt.getDayOfMonth());
            formatDigits(buf, 7, dt.getHour());
            formatDigits(buf, 10, dt.getMinute());
            formatDigits(buf, 13, dt.getSecond());

            ret = new String(buf);
        }
        return ret;
    }

    /**
     * Writes exactly two digits, so the value must be 0..99; for example, 7 becomes '0','7'.
     */
    private static void formatDigits(char[] buf, int index, int value) {
        buf[index++] = (char) ('0' + value / 10);
        buf[index] = (char) ('0' + (value % 10));
    }

    /**
     * Puts a backslash before every character that is not a letter or digit, so "my.app.log"
     * becomes "my\.app\.log" and matches literally. Java regex allows a backslash before any
     * non-alphabetic character.
     */
    private static String quoteLiteralInRegex(String literal) {
        int N = literal.length();
        StringBuilder sb = new StringBuilder(N + 2);
        for (int i = 0; i < N; ++i) {
            char ch = literal.charAt(i);
            if (!Character.isAlphabetic(ch) && !Character.isDigit(ch)) {
                sb.append('\\');
            }
            sb.append(ch);
        }
        return sb.toString();
    }

    /**
     * A null field means "any value". hour, minute and second default to 0, dayOfMonth -1 means
     * the last day of the month, and dayOfWeek uses 1 (Monday) to 7 (Sunday) as
     * ChronoField.DAY_OF_WEEK does.
     */
    private static final class RotationTimeSpec {
        Integer year;
        Integer month;
        Integer dayOfMonth;
        Integer dayOfWeek;
        int hour;
        int minute;
        int second;

        /**
         * Moves from forward, with nanos dropped, to a moment at or after it that matches every
         * set field. Fields are adjusted from smallest to largest so that each carry, such as a
         * day rollover, is seen by the larger fields. Returns null if the required year has
         * already passed.
         */
        ZonedDateTime apply(ZonedDateTime from) {
            ZonedDateTime dt = from.withNano(0);
            ZonedDateTime next = dt;

            // parseMWD sets either dayOfWeek or dayOfMonth, never both, and only the ISO form sets
            // month and year.
            assert dayOfWeek == null || dayOfMonth == null && month == null && year == null;

            next = adjust(next, ChronoField.SECOND_OF_MINUTE, second);
            next = adjust(next, ChronoField.MINUTE_OF_HOUR, minute);
            next = adjust(next, ChronoField.HOUR_OF_DAY, hour);
            next = adjust(next, ChronoField.DAY_OF_WEEK, dayOfWeek);
            next = adjust(next, ChronoField.DAY_OF_MONTH, dayOfMonth);
            next = adjust(next, ChronoField.MONTH_OF_YEAR, month);
            next = adjust(next, ChronoField.YEAR, year);
            return next;
        }

        /**
         * If the wanted value is below the current one, the date first advances one range unit and
         * is then set, so it never moves backwards. For example, minute 30 at 14:50 gives 15:50
         * and then 15:30. YEAR's range unit is FOREVER, which returns null.
         */
        private ZonedDateTime adjust(ZonedDateTime next, ChronoField field, Integer value) {
            if (next == null || value == null) {
                return next;
            }

            // -1 (the last day) is resolved against the month currently reached.
            if (field == ChronoField.DAY_OF_MONTH && value.intValue() == -1) {
                value = getDaysInMonth(next.getYear(), next.getMonthValue());
            }

            if (value < next.get(field)) {
                TemporalUnit increment = field.getRangeUnit();
                if (increment == ChronoUnit.FOREVER) {
                    return null;
                }
                next = next.plus(1L, increment);
            }

            // Skips months too short for the day, such as day 31 starting from a 30-day month,
            // before setting it.
            if (field == ChronoField.DAY_OF_MONTH) {
                while (getDaysInMonth(next.getYear(), next.getMonthValue()) < value) {
                    next = next.plus(1L, ChronoUnit.MONTHS);
                }
            }

            ZonedDateTime adjusted = next.with(field, value);

            // After the month or year changes, a last-day spec is resolved again because the month
            // length may differ.
            if ((field == ChronoField.MONTH_OF_YEAR || field == ChronoField.YEAR) && dayOfMonth != null && dayOfMonth.intValue() == -1) {
                adjusted = adjusted.withDayOfMonth(getDaysInMonth(adjusted.getYear(), adjusted.getMonthValue()));
            }

            return adjusted;
        }

        /**
         * '@' starts the ISO form and '$' the M/W/D form. Any other first character, or text left
         * after a form, raises ParseException.
         */
        static RotationTimeSpec parse(CharacterIterator it) throws ParseException, ArgumentOutOfRangeException {
            char ch = it.current();
            RotationTimeSpec spec = new RotationTimeSpec();

            if (ch == '@') {
                ch = spec.parseISOTime(it);
            } else if (ch == '$') {
                ch = spec.parseMWD(it);
            }

            if (ch != StringCharacterIterator.DONE) {
                throw new ParseException("end-of-string epxected", it.getIndex());
            }

            return spec;
        }

        private char parseISOTime(CharacterIterator it) throws ParseException, ArgumentOutOfRangeException {
            assert it.current() == '@';

            StringBuilder digits = new StringBuilder();
            char ch;
            int index = -1;

            while ((ch = it.next()) != StringCharacterIterator.DONE) {
                if (CType.isAsciiDigit(ch)) {
                    digits.append(ch);
                    continue;
                }

                if (ch != 'T') {
                    throw new ParseException("digit or 'T' expected", it.getIndex());
                }

                if (index != -1) {
                    throw new ParseException("'T' already seen", it.getIndex());
                }

                if ((index = digits.length()) != 0 && index != 2 && index != 4 && index != 8) {
                    throw new ParseException("'T' must follow [[[yyyy]mm]dd]", it.getIndex());
                }
            }

            if (index == -1) {
                index = 0;
            }

            int bodyLength = digits.length() - index;
            if (bodyLength != 0 && bodyLength != 2 && bodyLength != 4 && bodyLength != 6) {
                throw new ParseException("'T' must be followed by [hh[mm[ss]]]", it.getIndex());
            }

            String d = digits.toString();

            if (index > 4) {
                year = decode(d, 0, "yyyy", 1, 9999);
            }

            if (index > 2) {
                month = decode(d, index - 4, "mm", 1, 12);
            }

            if (index > 0) {
                dayOfMonth = decode(d, index - 2, "dd", 1, month == null ? 31 : getDaysInMonth(1, month));
            }

            if (bodyLength > 0) {
                hour = decode(d, index, "hh", 0, 23);
            }

            if (bodyLength > 2) {
                minute = decode(d, index + 2, "mm", 0, 59);
            }

            if (bodyLength > 4) {
                second = decode(d, index + 4, "ss", 0, 59);
            }

            // The loop only ends at DONE, so this returns DONE.
            return it.current();
        }

        /**
         * "$W<d>" sets a day of week from 0 to 7, "$M<dd>" sets a day of month and "$ML" the last
         * day; each may be followed by "D<hh>" for the hour. For example, "$W1D23" means Monday at
         * 23:00, and "$D05" alone means daily at 05:00.
         */
        private char parseMWD(CharacterIterator it) throws ParseException, ArgumentOutOfRangeException {
            assert it.current() == '$';

            char ch = it.next();

            if (ch == 'W') {
                dayOfWeek = decode(it, "w", 0, 7);
                // 0 and 7 both mean Sunday.
                if (dayOfWeek == 0) {
                    dayOfWeek = 7;
                }
                ch = it.current();
            } else if (ch == 'M') {
                ch = it.next();
                if (ch == 'L' || ch == 'l') {
                    dayOfMonth = -1;
                    ch = it.next();
                } else {
                    // Steps back so decode's leading next() reads the digit just looked at.
                    it.previous();
                    dayOfMonth = decode(it, "dd", 1, 31);
                    ch = it.current();
                }
            }

            if (ch == 'D') {
                hour = decode(it, "hh", 0, 23);
                ch = it.current();
            }

            return ch;
        }

        /**
         * Reads exactly field.length() characters from pos, which the caller has already checked
         * are digits, then range-checks the value.
         */
        private static int decode(String s, int pos, String field, int rangeFrom, int rangeTo) throws ArgumentOutOfRangeException {
            int value = 0;
            for (int n = field.length(); n > 0; --n, ++pos) {
                value = value * 10 + (s.charAt(pos) - '0');
            }
            if (value >= rangeFrom && value <= rangeTo) {
                return value;
            }
            throw new ArgumentOutOfRangeException(field, value, "out of range %d..%d", rangeFrom, rangeTo);
        }

        /**
         * Starts on the character before the number, reads 1 up to field.length() digits, and
         * leaves the iterator on the first character after them.
         */
        private static int decode(CharacterIterator it, String field, int rangeFrom, int rangeTo) throws ParseException, ArgumentOutOfRangeException {
            char prev = it.current();

            char ch = it.next();
            if (!CType.isAsciiDigit(ch)) {
                String msg = String.format(Locale.ROOT, "digit expected after '%c'", prev);
                throw new ParseException(msg, it.getIndex());
            }

            int value = 0;

            int i = 0;
            do {
                value = value * 10 + (ch - '0');
                ch = it.next();
                ++i;
            } while (i < field.length() && CType.isAsciiDigit(ch));

            if (value >= rangeFrom && value <= rangeTo) {
                return value;
            }

            throw new ArgumentOutOfRangeException(field, value, "out of range %d..%d", rangeFrom, rangeTo);
        }

        private static int getDaysInMonth(int year, int month) {
            return DateTime.getDaysInMonth(year, month);
        }
    }
}
