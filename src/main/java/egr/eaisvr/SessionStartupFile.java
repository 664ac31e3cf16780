/*
 * Loads a session start-up configuration and tracks whether it, or any data-profile registration
 * file added to it, has changed on disk. The baseline is the modified_time entry. That entry is
 * read from the file through newEntryImpl, or, if absent, built from the newest last-modified time
 * of those files and added as a new entry. startupFileHasBeenModified compares the current newest
 * time with that baseline and keeps answering true once a change is seen.
 */
package egr.eaisvr;

import egr.eai.fw.IApplication;
import egr.eai.fw.StartupFileException;
import egr.eai.fw.app.StartupFile;
import egr.eai.util.Logger;
import egr.generic.ConfigFile;
import egr.generic.Pair;
import egr.generic.io.Paths;

import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;
import java.nio.file.attribute.FileTime;
import java.time.Instant;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;

final class SessionStartupFile extends StartupFile {

    private final Path m_startupFile;
    private final ArrayList<Path> m_dataProfileRegistration = new ArrayList<>();
    private FileTime m_modifiedTime;
    /**
     * Is volatile so that a true result, once stored, is seen by every thread calling
     * startupFileHasBeenModified.
     */
    private volatile boolean m_modified;

    SessionStartupFile (IApplication app, Path srcRootDir, Path cfgFile)
                                        throws StartupFileException {

        super(app, srcRootDir);
        loadStartupFile(cfgFile);

        // Must be set before getLastModifiedTime reads it, and the config file URI is known only
        // after loading.
        m_startupFile = Paths.gURItoPath(getConfigFileURI());
        // Only when the loaded file had no modified_time entry is a baseline taken from the disk.
        if (m_modifiedTime == null)
        try {
            FileTime modifiedTime = getLastModifiedTime();
            if (modifiedTime != null) {
                newEntry("egr.eai.ws.session.startup.modified_time",
                            modifiedTime.toString());
                // ^^^^^^ invokes newEntryImpl(); sets m_modifiedTime.
                assert modifiedTime.equals(m_modifiedTime);
            }
        } catch (ConfigFile.FormatException ex) {
            // FileTime.toString gives an ISO-8601 instant that Instant.parse reads back, so a
            // format error here cannot come from input.
            throw new AssertionError(ex);
        }
    }

    @Override
    protected void setDefaultEncoding (Charset utf8) {

        super.setDefaultEncoding(utf8);
    }

    @Override
    protected Pair<String, Boolean> newEntryImpl (final String param,
                                                final String value)
                                                throws ConfigFile.FormatException {

        switch (param) {
        case "egr.eai.ws.session.startup.modified_time":
            try {
                // The value must be an ISO-8601 instant, and it is stored back in its normalized
                // FileTime form.
                FileTime time = FileTime.from(Instant.parse(value));
                m_modifiedTime = time;
                return new Pair<>(time.toString(), false);
            } catch (DateTimeParseException ex) {
                throw new ConfigFile.FormatException(fmtErrMsg("invalid time stamp"));
            }

        default:
            return super.newEntryImpl(param, value);
        }
    }

    protected void addDataProfileRegistration (Path file) {

        // Files added here count toward the newest modification time used for change detection.
        assert file != null && Files.exists(file);
        m_dataProfileRegistration.add(file);
    }

    boolean startupFileHasBeenModified () {

        // Without a baseline, for example when the start-up file was missing at load, changes are
        // never reported.
        if (m_modified)
            return true;
        else if (m_modifiedTime == null)
            return false;

        FileTime modifiedTime = getLastModifiedTime();
        // A file that is now missing or unreadable yields null, which never equals the baseline,
        // so it counts as modified.
        if (m_modifiedTime.equals(modifiedTime))
            return false;

        return (m_modified = true);
    }

    private FileTime getLastModifiedTime () {

        try {
            // Example: if the start-up file was last written at t1 and a registered profile at a
            // later t2, the result is t2, so touching either file changes it.
            FileTime latest = Files.getLastModifiedTime(m_startupFile);
            for (Path file: m_dataProfileRegistration) {
                FileTime modified = Files.getLastModifiedTime(file);
                if (latest.compareTo(modified) < 0)
                    latest = modified;
            }
            return latest;
        } catch (NoSuchFileException ex) {
            // file does not exist
            return null;
        } catch (IOException ex) {
            // log, but do not fail
            Logger.get(getApplication(), LOG_FACILITY.get())
                    .err(ex, "failed to get modification time of session start-up");
            // A missing file yields null without a log entry; any other I/O error is logged and
            // also yields null.
            return null;
        }
    }

}
