/*
 * Wraps an application's progress display in a start/stop cycle; when there is no application (a
 * non-interactive session), every call only updates local state. start obtains a level from the
 * application, progress or incrProgress report against that level, and stop or close releases it.
 * The first report after start fixes the mode as absolute or incremental, and mixing the two
 * throws.
 */
package egr.eai.util;

import egr.eai.fw.IApplication;
import egr.eai.fw.ISession;

/**
 * A progress indicator that reports to the application, if there is one. None of the methods does execute
 * asynchronously itself.
 */
public class Progress implements AutoCloseable {

    /**
     * Reset to Undefined by each start; the first progress or incrProgress call then fixes the
     * mode for the rest of that run.
     */
    private enum Mode {
        Undefined,
        Absolute,
        Incremental
    }

    private final IApplication m_app;
    private Mode m_mode;
    private double m_stepSize;
    /**
     * Level returned by startProgress, or 0 without an application; -1 means not running, which
     * the reporting methods reject.
     */
    private int m_level;
    private double m_current;

    public Progress(IApplication app) {
        this(app, 0);
    }

    public Progress(IApplication app, double stepSize) {
        assert app != null;
        m_mode         = Mode.Undefined;
        m_level        = -1;
        m_current      = 0;
        m_app          = app;
        m_stepSize     = stepSize;
    }

    public Progress(ISession session) {
        this(session, 0);
    }

    public Progress(ISession session, double stepSize) {
        m_mode         = Mode.Undefined;
        m_level        = -1;
        m_current      = 0;
        m_stepSize     = stepSize;

        // Non-interactive sessions leave m_app null, so nothing is reported.
        if(!session.isInteractiveSession())
            m_app = null; // = batch mode, there is no UI;
        else
            m_app      = session.getApplication();
    }

    @Override
    public void close() {
        stop();
    }

    public void start(MsgStr msg) {
        if(m_level >= 0)
            throw new IllegalStateException("progress indicator already started");

        int level = m_app != null ? m_app.startProgress(msg.toString()) : 0;
        assert level >= 0;
        m_mode    = Mode.Undefined;
        m_level   = level;
        m_current = 0;
    }

    /**
     * Does nothing when not running, so close after stop is harmless.
     */
    public void stop() {
        if(m_level >= 0) {
            if(m_app != null) m_app.stopProgress(m_level);
            m_level = -1;
        }
    }

    public void progress(double progress) { progress(progress, m_stepSize); }

    public void progress(double progress, double nextStepSize) {
        if(m_level < 0)
            throw new IllegalStateException("progress indicator not running");

        if(m_mode == Mode.Undefined)
            m_mode = Progress.Mode.Absolute;
        else if(m_mode != Progress.Mode.Absolute)
            throw new IllegalStateException("progress indicator has wrong mode");

        if(m_app != null) m_app.progress(m_level, progress, nextStepSize);
    }

    public void incrProgress() {
        if(m_stepSize <= 0)
            throw new IllegalStateException("can't do incremental progress without step size");
        incrProgress(m_stepSize);
    }

    public void incrProgress(double stepSize) {
        if(m_level < 0)
            throw new IllegalStateException("progress indicator not running");

        if(m_mode == Mode.Undefined)
            m_mode = Progress.Mode.Incremental;
        else if(m_mode != Progress.Mode.Incremental)
            throw new IllegalStateException("progress indicator has wrong mode");

        // Reports the position before this step together with the step size, then advances it;
        // e.g. step 0.3 from 0.9 reports 0.9 and stores min(1.2, 1.0) = 1.0.
        if(m_app != null)
            m_app.progress(m_level, m_current, stepSize);

        m_current = Math.min(m_current + stepSize, 1.0);
    }

    public double getStepSize() { return m_stepSize; }
}
