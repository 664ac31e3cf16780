package egr.eai.impl.project.db;

import egr.eai.fw.IApplication;
import egr.eai.impl.project.db.jdbc.JDBCProjectDatabase;
import egr.eai.project.store.IProjectStoreConfigParams;
import egr.eai.project.store.NoProjectDatabaseException;
import egr.eai.project.store.ProjectDatabaseException;
import egr.eai.project.store.ProjectStoreInitializationException;
import egr.generic.Strings;

import java.net.URI;
import java.text.CharacterIterator;
import java.text.StringCharacterIterator;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Subclasses put their setup in initializeImpl, which initialize runs at most once per object.
 */
public abstract class ProjectDatabase
{
    /**
     * Creates a {@link ProjectDatabase} object for the URI specified via
     * <var>cfg</var>. The URI's scheme determines the implementation of
     * the {@link ProjectDatabase} object.
     */
    public static ProjectDatabase newInstance
    (
        IApplication                 app,
        IProjectStoreConfigParams    cfg
    )
        throws ProjectStoreInitializationException,
               ProjectDatabaseException
    {
        // The switch is case-sensitive: only the exact scheme "jdbc" selects the JDBC
        // implementation, and any other scheme raises NoProjectDatabaseException.
        String scheme = Strings.gEnsureNonNull(cfg.getDatabaseURI().getScheme());

        switch (scheme) {
            case "jdbc":
                return JDBCProjectDatabase.newInstance(app, cfg);
            default:
                throw new NoProjectDatabaseException(
                    "URI scheme '%s' not supported", scheme
                );
        }
    }

    /**
     * Constructor
     */
    protected ProjectDatabase
    (
        IApplication                 m_app,
        IProjectStoreConfigParams    m_cfg
    )
    {
        assert m_app != null;
        assert m_cfg != null;

        this.m_app = m_app;
        this.m_cfg = m_cfg;
    }

    /**
     * @throws IllegalStateException    The object has been initialized before.
     */
    public final void initialize()
        throws ProjectStoreInitializationException,
               ProjectDatabaseException
    {
        // getAndSet checks and sets the flag in one atomic step, so of several concurrent callers
        // only one runs initializeImpl. The flag stays set if initializeImpl throws, so a failed
        // initialization cannot be repeated on this object.
        if (m_initialized.getAndSet(true)) {
            throw new IllegalStateException("already initialized");
        }
        initializeImpl();
    }

    public final URI getDatabaseURI()
    {
        return m_cfg.getDatabaseURI();
    }

    /**
     * Normalizes the specified <var>pattern</var>: within each sequence of
     * '*' and '?' characters, the '?' characters are kept and followed by a
     * single '*'; backslashes that do not precede '?', '*' or '\\' are
     * dropped.
     */
    public static String normalizePattern(String pattern)
    {
        CharacterIterator it = new StringCharacterIterator(pattern);

        char n;
        // Fast path: scan without allocating for the first spot that needs rewriting. If there is
        // none, the input string itself is returned.
        for (char c = it.current(); c != CharacterIterator.DONE; c = n) {
            n = it.next();
            if (c == '*' ? n == '?' || n == '*'
                         : c == '\\' && n != '?' && n != '*' && n != '\\')
            {
                // The result is never longer than the input, because each step writes at most as
                // many characters as it consumes. Example: "a**?*b" becomes "a?*b", "a\xb" becomes
                // "axb", and a trailing lone backslash is dropped.
                char[] out = new char[pattern.length()];
                // getIndex() is the position of n, so endPos is the position of c. Everything
                // before c is copied unchanged.
                int endPos = it.getIndex() - 1;

                pattern.getChars(0, endPos, out, 0);

                int outPos = endPos;
                for (;;) {
                    if (c == '*') {
                        while (n == '?' || n == '*') {
                            if (n == '?') out[outPos++] = n;
                            n = it.next();
                        }
                        out[outPos++] = c;
                        c = n;
                    }
                    else if (c == '\\') {
                        // only the characters '?', '*', and '\\' keep
                        // their preceding backslash
                        if (n == '?' || n == '*' || n == '\\') {
                            out[outPos++] = c;
                            out[outPos++] = n;
                        }
                        else if (n != CharacterIterator.DONE) {
                            out[outPos++] = n;
                        }
                        c = it.next();
                    }
                    else {
                        out[outPos++] = c;
                        c = n;
                    }
                    // Keeps n one character ahead of c for the next round.
                    n = it.next();
                    if (c == CharacterIterator.DONE) {
                        break;
                    }
                }
                return new String(out, 0, outPos);
            }
            // An escape pair is kept as it is; skip its second character.
            if (c == '\\') {
                n = it.next();
            }
        }
        return pattern;
    }



    /**
     * Returns the number of characters in the specified <var>pattern</var>
     * before the first wildcard (?,*). An escaped character (a backslash
     * and the character following it) counts as one character.
     * <p>
     * If the specified <var>pattern</var> starts with a wildcard, the method
     * returns the length 0.
     */
    public static int patternPrefixLength(String pattern)
    {
        int ret = 0;
        int len = pattern.length();

        for (int i = 0; i < len; ++i) {
            char c = pattern.charAt(i);
            if (c == '?')
                break;
            if (c == '*')
                break;
            if (c == '\\') {
                // A trailing lone backslash ends the scan and is not counted. Example: "ab\*c*"
                // gives 4, and "ab\" gives 2.
                if (++i == len)
                    break;
            }
            ++ret;
        }
        return ret;
    }

    protected IApplication getApp() { return m_app; }

    /**
     * Hook for implementation specific initialization, called once by
     * {@link #initialize()}.
     */
    protected void initializeImpl()
        throws ProjectStoreInitializationException,
               ProjectDatabaseException
    {}

    public abstract PRDBTransaction beginTransaction(boolean readonly)
        throws ProjectDatabaseException;

    /**
     * Without an argument, the transaction is read-only.
     */
    public final PRDBTransaction beginTransaction()
        throws ProjectDatabaseException
    {
        return beginTransaction(true);
    }

    protected final String getDataDomain(PRDBTransaction tx, short ddom_id)
        throws ProjectDatabaseException
    {
        // Without a transaction, a read-only one is opened just for this lookup and closed again
        // by try-with-resources.
        if (tx == null) {
            try (PRDBTransaction tx2 = beginTransaction()) {
                return getDataDomain(tx2, ddom_id);
            }
        }
        else {
            return tx.project().getDataDomain(ddom_id);
        }
    }

    private final IApplication m_app;
    private final IProjectStoreConfigParams m_cfg;
    private final AtomicBoolean m_initialized = new AtomicBoolean();
}
