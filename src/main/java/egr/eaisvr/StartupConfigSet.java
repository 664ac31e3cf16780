/*
 * Tracks the startup configurations one session uses, holding one use count on each until dispose
 * releases them. Configurations are keyed by their Key with the default encoding stripped, so at
 * most one configuration per startup file and package group IDs is kept and lookups ignore
 * encoding. The session's own configuration is inserted by the constructor; further ones come in
 * through addStartup, and setProjectStartups only accepts maps whose values are already in the
 * set.
 */
package egr.eaisvr;

import egr.eai.fw.IStartupConfig;
import egr.eai.fw.IStartupFile;
import egr.eai.fw.app.Locale;
import egr.generic.Immutable;
import egr.generic.ImmutableMap;
import egr.generic.ObjectDisposedException;
import egr.generic.ObjectKey;

import java.util.HashMap;
import java.util.Map;

final class StartupConfigSet
{
    // INSTANCE MEMBERS
    private final StartupConfig m_sessionStartup;
    private final Map<StartupConfig.Key, StartupConfig> m_knownStartups;
    private boolean m_disposed;

    /**
     * Null until setProjectStartups is first called.
     */
    private ImmutableMap<ObjectKey, IStartupConfig> m_projectStartups;

    /*
     * CONSTRUCTORS
     */
    StartupConfigSet(StartupConfig sessionStartup)
    {
        assert sessionStartup != null;
        m_knownStartups = new HashMap<>();
        m_sessionStartup = sessionStartup;
        insertStartup(sessionStartup);
    }

    /*
     * PUBLIC MEMBERS
     */
    void dispose()
    {
        // Guarded so each known configuration's use count is decremented only once.
        if (!m_disposed)
        {
            m_disposed = true;
            for (StartupConfig startup : m_knownStartups.values())
                startup.decrementUseCount();
        }
    }

    StartupConfig getSessionStartup()
    {
        checkDisposed();
        return m_sessionStartup;
    }

    StartupConfig getStartup(StartupConfig.Key key)
    {
        // NOTE !!! Ignore reference to the default-encoding.
        return m_knownStartups.get(key.withoutDefaultEncoding());
    }

    /**
     * Expects the caller to have taken a use on startup for this set. If an entry already exists,
     * that extra use is released and the stored instance returned; the assertion requires it to be
     * the same object.
     */
    IStartupConfig addStartup(StartupConfig startup)
    {
        StartupConfig prev = insertStartup(startup);
        if (prev != null)
        {
            assert startup == prev;
            startup.decrementUseCount();
            startup = prev;
        }
        return startup;
    }

    boolean isKnownStartup(IStartupConfig iStartup)
    {
        if (!(iStartup instanceof StartupConfig)) // NOTE !!! This comprises a null check as well!
            return false;
        StartupConfig.Key key = ((StartupConfig)iStartup).getKey();
        // Identity comparison: a distinct instance with an equal key is not known.
        return m_knownStartups.get(key.withoutDefaultEncoding()) == iStartup; // NOTE !!! Ignore reference to the default-encoding.
    }

    IStartupFile getSessionStartupFile()
    {
        return m_sessionStartup.getStartupFile();
    }

    Locale getSessionStartupLocale()
    {
        return m_sessionStartup.getLocale();
    }

    Object getDefaultSessionProperty(String sessPropName)
    {
        return m_sessionStartup.getDefaultSessionProperty(sessPropName);
    }

    void setProjectStartups(Map<ObjectKey, IStartupConfig> map)
    {
        checkDisposed();
        // Every value is checked before the map is stored, so a rejected map leaves the previous
        // mapping in place.
        for (IStartupConfig iStartup : map.values())
        {
            if (!isKnownStartup(iStartup))
                throw new IllegalArgumentException("unknown startup configuration");
        }
        m_projectStartups = Immutable.copyMap(map);
    }
    
    Map<ObjectKey, IStartupConfig> getProjectStartups()
    {
        return m_projectStartups;
    }

    /*
     * NON-PUBLIC MEMBERS
     */
    private void checkDisposed()
    {
        if (m_disposed)
            throw new ObjectDisposedException(this);
    }

    private StartupConfig insertStartup(StartupConfig startup)
    {
        return m_knownStartups.putIfAbsent(startup.getKey().withoutDefaultEncoding(), startup); // NOTE !!! Strip of reference to the default-encoding.
    }
}
