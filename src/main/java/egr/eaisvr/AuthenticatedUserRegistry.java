/*
 * Keeps an in-memory table of authenticated users, keyed by data domain plus a random token;
 * addUser issues the token and getUser resolves it. Each entry follows its expiration policy. A
 * SingleUse entry expires at its first successful lookup. A Session entry stays valid while any
 * session that looked it up is still open. Entries under any other policy expire once their period
 * has passed. A periodic timer starts a background thread that removes expired entries, and a
 * session-manager listener detaches closed sessions so their entries can begin to expire. Lookups,
 * cleanup and session handling all synchronize on the registry, which guards both maps.
 */
package egr.eaisvr;

import egr.eai.exceptions.ArgumentException;
import egr.eai.fw.IApplication;
import egr.eai.fw.ILogger;
import egr.eai.fw.ISession;
import egr.eai.fw.auth.ExpirationPolicy;
import egr.eai.fw.auth.IAuthenticatedUserRegistry;
import egr.eai.fw.auth.UserInformation;
import egr.eai.server.ISessionManager;
import egr.eai.server.ISessionManagerListener;
import egr.eai.util.IDCheck;
import egr.eai.util.Logger;
import egr.generic.NullArgumentException;
import egr.generic.SortedArraySet;
import egr.generic.Timestamp;

import java.security.SecureRandom;
import java.time.Duration;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;
import java.util.UUID;

final class AuthenticatedUserRegistry implements IAuthenticatedUserRegistry
{
    private final IApplication m_app;
    private final ISessionManager m_sessionMng;
    /**
     * Holds both live and expired entries: only cleanup removes entries, so getUser must check
     * isExpired itself between cleanup runs.
     */
    private final HashMap<Key, Data> m_authUsers = new HashMap<>();
    /**
     * Maps each session id to the single Session-policy entry it last used; that entry always
     * holds the same id in its sessions set.
     */
    private final HashMap<UUID, Data> m_inUse = new HashMap<>();
    /**
     * Set by the timer callout and cleared by the cleanup thread, so no new cleanup thread is
     * started while the previous one is still running.
     */
    private volatile boolean m_cleanupRunning;

    /**
     * 10 * 60 seconds, that is, ten minutes. This is both the first timer interval and the value
     * every callout returns for the next one.
     */
    private static final Duration CLEANUP_INTERVAL = Duration.ofSeconds(10 * 60);

    
    AuthenticatedUserRegistry(IApplication app, ISessionManager sessionMng)
    {
        if (app == null) throw new NullArgumentException("app");
        if (sessionMng == null) throw new NullArgumentException("sessionMng");
        m_app = app;
        m_sessionMng = sessionMng;
        m_app.registerTimerCallout(this::timerCallout, CLEANUP_INTERVAL, "egr.eai.server.auth-user-cleanup");
        // An anonymous listener forwards the event so that sessionClosed can stay private to the
        // registry.
        m_sessionMng.addListener(new ISessionManagerListener()
            {
                @Override
                public void sessionClosed(UUID sessionId)
                {
                    AuthenticatedUserRegistry.this.sessionClosed(sessionId);
                }
            });
    }

    
    /**
     * The entry's expiration clock starts now. The caller gets only the token and must later
     * present it together with a session of the same data domain.
     */
    @Override
    public synchronized String addUser(String dataDomain, String userName, Set<String> roles,
            ExpirationPolicy expPolicy, Duration expPeriod) throws ArgumentException
    {
        if (dataDomain == null) throw new NullArgumentException("dataDomain");
        if (expPolicy == null) throw new NullArgumentException("expPolicy");
        if (expPeriod == null) throw new NullArgumentException("expPeriod");
        if (!IDCheck.isValidDataDomain(dataDomain))
            throw new ArgumentException("dataDomain", "invalid data domain");
        // Only strictly positive periods are accepted; zero and negative durations are rejected.
        if (expPeriod.isNegative() || expPeriod.isZero())
            throw new ArgumentException("expPeriod", "must be positive");
        final UserInformation userInfo = UserInformation.getValidated(userName, roles);
        final String token = TokenGenerator.generate();
        m_authUsers.put(new Key(dataDomain, token), new Data(userInfo, expPolicy, expPeriod));
        return token;
    }

    
    /**
     * Returns null when the token is unknown in the session's data domain or the entry has
     * expired; a token issued for another domain is never found. A successful lookup may change
     * the entry's state, depending on its policy.
     */
    @Override
    public synchronized UserInformation getUser(ISession session, String token)
    {
        if (session == null) throw new NullArgumentException("dataDomain");
        if (token == null) throw new NullArgumentException("token");
        final Data data = m_authUsers.get(new Key(session.getDataDomain(), token));
        if (data == null)
            return null;
        // isExpired also latches the expired flag, so an entry that is found expired stays
        // expired.
        if (data.isExpired(Timestamp.now()))
            return null;
        switch (data.expirationPolicy)
        {
        // Marking the entry expired makes this the only lookup that ever succeeds; the next
        // cleanup run drops the entry.
        case SingleUse:
            data.expired = true;
            break;
        // Binds the session to the entry, which keeps the entry alive until the session closes or
        // moves to another entry.
        case Session:
            data.addSession(session.getSessionId());
            break;
        default:
            break;
        }
        return data.userInformation;
    }

    
    private ILogger log()
    {
        return Logger.get(m_app, LOG_FACILITY.get());
    }

    
    /**
     * The cleanup runs on a new thread, so the callout returns at once instead of waiting for the
     * registry lock. If the thread cannot be started, the flag is reset so the next tick tries
     * again.
     */
    private Duration timerCallout()
    {
        if (!m_cleanupRunning)
        {
            m_cleanupRunning = true;
            try { new Thread(() -> cleanup()).start(); }
            catch (Throwable e) { m_cleanupRunning = false; log().debug(e); }
        }
        return CLEANUP_INTERVAL;
    }

    
    /**
     * Evaluates every entry against one shared timestamp. Session-policy entries only expire with
     * an empty sessions set, so no entry removed here is still referenced from m_inUse.
     */
    private synchronized void cleanup()
    {
        try
        {
            final Timestamp now = Timestamp.now();
            for (Iterator<Data> itr = m_authUsers.values().iterator(); itr.hasNext(); )
            {
                final Data data = itr.next();
                if (data.isExpired(now))
                    itr.remove();
            }
        }
        finally
        { m_cleanupRunning = false; }
    }

    
    /**
     * If the closed session was using an entry, that entry loses it. The entry's countdown
     * restarts once no sessions remain.
     */
    private synchronized void sessionClosed(UUID uuid)
    {
        final Data data = m_inUse.remove(uuid);
        if (data != null)
            data.removeSession(uuid);
    }

    
    /**
     * A non-static inner class, so that its session methods can update the registry's m_inUse map
     * and use its log(). Callers always hold the registry lock.
     */
    private final class Data
    {
        final UserInformation userInformation;
        final ExpirationPolicy expirationPolicy;
        final Duration expirationPeriod;
        Timestamp expirationTime;
        /**
         * Sticky: once set to true, nothing clears it.
         */
        boolean expired;
        final Set<UUID> /*nn*/ sessions;
        Data(UserInformation userInfo, ExpirationPolicy expPolicy, Duration expPeriod)
        {
            this.userInformation = userInfo;
            this.expirationPolicy = expPolicy;
            this.expirationPeriod = expPeriod;
            this.expirationTime = Timestamp.now().plus(expPeriod);
            // Non-Session policies get an immutable empty set, because only the Session policy
            // ever adds to it.
            this.sessions = (expPolicy == ExpirationPolicy.Session)
                ? new SortedArraySet<>() : Collections.emptySet();
        }
        boolean isExpired(Timestamp now)
        {
            if (!expired)
            {
                // Example: with a 5-minute period and a session that stays open for 20 minutes,
                // the entry remains valid until 5 minutes after that session closes.
                if (expirationPolicy == ExpirationPolicy.Session)
                    expired = sessions.isEmpty() && expirationTime.isBefore(now); 
                else
                    expired = expirationTime.isBefore(now); 
            }
            return expired;
        }
        void addSession(UUID sessionId)
        {
            assert expirationPolicy == ExpirationPolicy.Session;
            assert !expired;
            // A session belongs to at most one entry. Moving it here detaches it from its previous
            // entry, which may start that entry's countdown.
            final Data other = m_inUse.remove(sessionId);
            if (other != null)
                other.removeSession(sessionId);
            sessions.add(sessionId);
            m_inUse.put(sessionId, this);
        }
        void removeSession(UUID sessionId)
        {
            assert expirationPolicy == ExpirationPolicy.Session;
            // Precondition: the caller has already removed the session from m_inUse.
            assert !m_inUse.containsKey(sessionId);
            if (!sessions.remove(sessionId))
                log().debug("session reference not found");
            if (sessions.isEmpty())
                expirationTime = Timestamp.now().plus(expirationPeriod);
        }
    }

    
    /**
     * equals compares the cached hash first, which cheaply rejects most unequal keys. compareTo
     * orders keys by data domain first, then by token.
     */
    private static final class Key implements Comparable<Key>
    {
        private final String m_dataDomain;
        private final String m_token;
        private final int m_hashCode;
        Key(String dataDomain, String token)
        {
            m_dataDomain = dataDomain;
            m_token = token;
            // Computed once, because both parts are final and immutable strings.
            m_hashCode = (159 + dataDomain.hashCode()) * 53 + token.hashCode();
        }
        @Override
        public boolean equals(Object obj)
        {
            if (!(obj instanceof Key))
                return false;
            final Key other = (Key)obj;
            return m_hashCode == other.m_hashCode
                && m_dataDomain.equals(other.m_dataDomain) && m_token.equals(other.m_token);
        }
        @Override
        public int hashCode()
        { return m_hashCode; }
        @Override
        public int compareTo(Key other)
        {
            int ret = m_dataDomain.compareTo(other.m_dataDomain);
            if (ret == 0)
                ret = m_token.compareTo(other.m_token);
            return ret;
        }
    }

    
    /**
     * Builds 20-character tokens from 62 symbols (A-Z, a-z, 0-9), drawing from one shared
     * SecureRandom.
     */
    private static class TokenGenerator
    {
        private static final SecureRandom s_random = new SecureRandom();
        static String generate()
        {
            final SecureRandom random = s_random;
            final StringBuilder builder = new StringBuilder();
            for (int i = 0; i < 20; ++i)
            {
                // Example: 30 gives 'a' + 4 = 'e'; 55 gives '0' + 3 = '3'.
                final int rand = random.nextInt(26 + 26 + 10);
                char ch;
                if (rand < 26)
                    ch = (char)('A' + rand);
                else
                if (rand < (26 + 26))
                    ch = (char)('a' + (rand - 26));
                else
                    ch = (char)('0' + (rand - 26 - 26));
                builder.append(ch);
            }
            return builder.toString();
        }
    }

}
