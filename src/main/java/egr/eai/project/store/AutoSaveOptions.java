package egr.eai.project.store;

import egr.generic.NullArgumentException;

import java.time.Duration;
import java.util.Optional;

/**
 * The auto-save options of an {@link IProjectStore project store} control when unbound projects are saved to the persistent store.
 * They are mutable.
 *
 * @see IProjectStore#getAutoSaveOptions
 * @see IProjectStore#setAutoSaveOptions
 */
public class AutoSaveOptions
{

    /**
     * Each option is held as an Optional so that "not set" stays distinct from an explicit true or
     * false. A new instance has every option unset. The setters reject null, so these fields are
     * never null.
     */
    private Optional<Boolean> m_onSessionClose = Optional.empty();
    private Optional<Boolean> m_onProjectClose = Optional.empty();
    private Optional<Boolean> m_periodical = Optional.empty();
    private Optional<Duration> m_interval = Optional.empty();
    private Optional<Duration> m_idleTime = Optional.empty();

    /** Returns whether unsaved changes will be saved when their session is closed. */
    public Optional<Boolean> getOnSessionClose()
    {
        // Returns the stored Optional, which is empty when the option is unset and never null.
        return m_onSessionClose;
    }

    /**
     * Set auto-saving changes on session close. If enabled, unsaved changes of the open projects bound to the session will be
     * saved to the backing store.
     *
     * @throws NullArgumentException if {@code onSessionClose} is {@code null}.
     */
    public void setOnSessionClose(Optional<Boolean> onSessionClose)
    {
        if (onSessionClose == null) {
            throw new NullArgumentException("onSessionClose");
        }
        m_onSessionClose = onSessionClose;
    }

    /** Returns whether unsaved changes will be saved when their project is closed. */
    public Optional<Boolean> getOnProjectClose()
    {
        return m_onProjectClose;
    }

    /**
     * Set auto-saving changes on project close. If enabled, all unsaved changes will be saved when an in-memory project is closed.
     *
     * @throws NullArgumentException if {@code onProjectClose} is {@code null}.
     */
    public void setOnProjectClose(Optional<Boolean> onProjectClose)
    {
        if (onProjectClose == null) {
            throw new NullArgumentException("onProjectClose");
        }
        m_onProjectClose = onProjectClose;
    }

    /** Returns whether open unsaved projects will be auto-saved periodically in idle sessions. */
    public Optional<Boolean> getPeriodical()
    {
        return m_periodical;
    }

    /**
     * Rejects null with NullArgumentException. Pass Optional.empty() to clear the setting.
     */
    public void setPeriodical(Optional<Boolean> periodical)
    {
        if (periodical == null) {
            throw new NullArgumentException("periodical");
        }
        m_periodical = periodical;
    }

    /**
     * Empty when unset and never null.
     */
    public Optional<Duration> getInterval()
    {
        return m_interval;
    }

    /**
     * Rejects null with NullArgumentException. Pass Optional.empty() to clear the setting. The
     * Duration is stored as given.
     */
    public void setInterval(Optional<Duration> interval)
    {
        if (interval == null) {
            throw new NullArgumentException("interval");
        }
        m_interval = interval;
    }

    /**
     * Empty when unset and never null.
     */
    public Optional<Duration> getIdleTime()
    {
        return m_idleTime;
    }

    /**
     * Rejects null with NullArgumentException. Pass Optional.empty() to clear the setting.
     */
    public void setIdleTime(Optional<Duration> idleTime)
    {
        if (idleTime == null) {
            throw new NullArgumentException("idleTime");
        }
        m_idleTime = idleTime;
    }
}
