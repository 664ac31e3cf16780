/*
 * Keeps, for one GF context, a numbered table of OFML sub-systems and of the system callback
 * functions registered in each, and answers FAPI's system callback requests from it. A private
 * ISystemCallbacks adapter is handed to the context's FAPI when the registry is created and taken
 * back in dispose; it forwards library lookup, library load and system calls to the private
 * methods here. getSubsystemId brings sub-system names to the '::a::b::' form, numbers them from 1
 * and has FAPI load the library. Functions are then added per sub-system with addSystemCallback,
 * and FAPI reaches them through systemCB, first turning a function name into an ID by calling with
 * function ID 0. getSubsystemId, addSystemCallback and removeSystemCallback throw
 * ObjectDisposedException once dispose has run.
 */
package egr.eai.impl.gf;

import egr.eai.dsr.IPackage;
import egr.eai.dsr.PackageNotFoundException;
import egr.eai.exceptions.ArgumentException;
import egr.eai.fapi.FApiException;
import egr.eai.fapi.FApiShellException;
import egr.eai.fapi.IFApiBase;
import egr.eai.fapi.IFApiDatabase;
import egr.eai.fapi.ISystemCallbacks;
import egr.eai.fapi.SystemCBFlag;
import egr.eai.fw.ILogger;
import egr.eai.fw.ISession;
import egr.eai.fw.LogFacility;
import egr.eai.gf.ISystemCallback;
import egr.eai.gf.ISystemCallbackRegistry;
import egr.eai.ofml.OFMLException;
import egr.eai.types.Version;
import egr.eai.util.DefaultEncodings;
import egr.eai.util.Logger;
import egr.eai.util.PackageId;
import egr.generic.Flags;
import egr.generic.NullArgumentException;
import egr.generic.ObjectDisposedException;
import egr.generic.Pair;
import egr.generic.Strings;

import java.io.File;
import java.nio.charset.Charset;
import java.nio.file.Path;
import java.text.ParseException;
import java.util.HashMap;
import java.util.HashSet;

/**
 * {@link ISystemCallbackRegistry} implementation
 * ({@code GFContext}-specific instances).
 */
final class SystemCallbackRegistry implements ISystemCallbackRegistry {
    private static final boolean DEBUG_OFML_CALLBACKS = false;
    private final ISession m_session;
    private final GFContext m_gfCtx;
    private final IFApiBase m_fapi;
    /**
     * Kept in a field so that dispose hands FAPI the same adapter instance that initialize
     * registered.
     */
    private final ISystemCallbacks m_fapiAdapter;
    /**
     * Canonical sub-system name to ID. It is filled together with m_subSysMap and never shrinks,
     * so its size plus one gives the next free ID.
     */
    private final HashMap<String, Integer> m_subSysNameMap;
    /**
     * ID to sub-system, the reverse direction used by addSystemCallback, removeSystemCallback and
     * systemCB.
     */
    private final HashMap<Integer, SubSystem> m_subSysMap;
    private boolean m_disposed;

    /**
     * Construction and registration are split, so the adapter goes to FAPI and the well-known
     * sub-systems are loaded only after the constructor has created both maps, which
     * getSubsystemId writes to.
     */
    static SystemCallbackRegistry newInstance(ISession session, GFContext gfCtx) {
        return new SystemCallbackRegistry(session, gfCtx).initialize();
    }

    private SystemCallbackRegistry(ISession session, GFContext gfCtx) {
        assert (session != null);
        assert (gfCtx != null);
        m_session = session;
        m_gfCtx = gfCtx;
        m_fapi = m_gfCtx.getFApi();
        m_fapiAdapter = new ISystemCallbacks() {
            @Override
            public String lookupLibraryCB(String lib, int errorHandlingReq) {
                return SystemCallbackRegistry.this.lookupLibraryCB(lib, errorHandlingReq);
            }

            @Override
            public String loadLibraryCB(String lib) {
                return SystemCallbackRegistry.this.loadLibraryCB(lib);
            }

            @Override
            public void reloadLibraryCB(String lib) {
                SystemCallbackRegistry.this.reloadLibraryCB(lib);
            }

            @Override
            public String systemCB(Flags<SystemCBFlag> flags, int subSysId, int funcId, String inStr) {
                return SystemCallbackRegistry.this.systemCB(flags, subSysId, funcId, inStr);
            }
        };
        m_subSysNameMap = new HashMap<>();
        m_subSysMap = new HashMap<>();
    }

    private SystemCallbackRegistry initialize() {
        // The adapter is registered before the well-known sub-systems are loaded.
        m_fapi.addSystemCallbacks(m_fapiAdapter);
        addWellKnownSubSystems();
        return this;
    }

    /**
     * Repeated calls do nothing. The flag is set in finally, so a failing removeSystemCallbacks
     * still marks the registry disposed and is not retried.
     */
    void dispose() {
        if (!m_disposed) {
            try {
                m_fapi.removeSystemCallbacks(m_fapiAdapter);
            } finally {
                m_disposed = true;
            }
        }
    }

    @Override
    public int getSubsystemId(String pkgName) throws IllegalArgumentException, FApiException, FApiShellException {
        if (m_disposed) {
            throw new ObjectDisposedException(this);
        }
        if (pkgName == null) {
            throw new NullArgumentException("name");
        }
        // Invalid names come back from canonicalPkgName as an empty string and are rejected here,
        // so no empty key ever enters the maps.
        String canonName = canonicalPkgName(pkgName);
        if (canonName.isEmpty()) {
            throw new IllegalArgumentException("name: invalid sub-system name: " + pkgName);
        }
        // lookup in name map
        Integer result = m_subSysNameMap.get(canonName);
        if (result != null) {
            return result;
        }
        // create new entries
        result = m_subSysNameMap.size() + 1;
        m_subSysNameMap.put(canonName, result);
        SubSystem subSystem = new SubSystem(canonName, result);
        m_subSysMap.put(result, subSystem);
        // register library with FAPI
        IFApiDatabase fapiDatabase = (IFApiDatabase) m_gfCtx.getFApi();
        fapiDatabase.loadLibrary(canonName);
        return result;
    }

    @Override
    public int getKnownSubsystemId(String pkgName) throws IllegalArgumentException {
        if (pkgName == null) {
            throw new NullArgumentException("name");
        }
        String canonName = canonicalPkgName(pkgName);
        if (canonName.isEmpty()) {
            throw new IllegalArgumentException("name: invalid sub-system name: " + pkgName);
        }
        Integer v = m_subSysNameMap.get(canonName);
        return v != null ? v : -1;
    }

    @Override
    public int addSystemCallback(int subSysId, String funcName, ISystemCallback cb) {
        if (m_disposed) {
            throw new ObjectDisposedException(this);
        }
        if (funcName == null) {
            throw new NullArgumentException("funcName");
        }
        if (cb == null) {
            throw new NullArgumentException("cb");
        }
        SubSystem subSys = m_subSysMap.get(subSysId);
        if (subSys == null) {
            throw new IllegalArgumentException("subSysId: unknown sub-system identifier");
        }
        return subSys.addSystemCallback(funcName, cb);
    }

    @Override
    public void removeSystemCallback(int subSysId, int funcId, ISystemCallback cb) throws IllegalArgumentException {
        if (m_disposed) {
            throw new ObjectDisposedException(this);
        }
        // Only the sub-system ID is checked here; the checks on funcId and cb happen in
        // SubSystem.removeSystemCallback.
        SubSystem subSys = m_subSysMap.get(subSysId);
        if (subSys == null) {
            throw new IllegalArgumentException("subSysId: unknown sub-system identifier");
        }
        subSys.removeSystemCallback(funcId, cb);
    }

    private ILogger log() {
        return Logger.get(m_session, LOG_FACILITY.get());
    }

    private ILogger ofmlLog() {
        return Logger.get(m_session, LogFacility.OFML);
    }

    /**
     * Answers FAPI's library lookup with a descriptor of the form path;major version;encoding. It
     * returns an empty string when the name is already a registered sub-system, cannot be parsed
     * or resolved to a package, or its data directory has no File form.
     */
    @SuppressWarnings("null")
    private String lookupLibraryCB(String libName, int errorHandling) {
        if (m_subSysNameMap.containsKey(libName)) {
            return "";
        }
        // A trailing "::" is dropped before the name is parsed as a package ID with an optional
        // version, e.g. "::x::y::" becomes "::x::y".
        if (libName.endsWith("::")) {
            libName = libName.substring(0, libName.length() - 2);
        }
        IPackage pkg;
        try {
            PackageId pkgId = PackageId.parse(libName, PackageId.VersionDetail.OptVersion);
            // A partial ID is completed by the context before the package manager is asked for the
            // package.
            PackageId pkgId1 = m_gfCtx.resolvePartialPackageId(pkgId);
            pkg = m_gfCtx.getGFManager().getPackageManager().getPackage(pkgId1);
        } catch (ParseException | PackageNotFoundException ex) {
            log().errp(ex, "invalid library name '%s'", libName);
            return "";
        }
        Path dataDir = pkg.getDataDir();
        Version version = pkg.getVersion();
        Charset encoding = pkg.getEncoding();
        String pathStr;
        try {
            // Path.toFile throws UnsupportedOperationException for a path outside the default file
            // system; such a package gets an empty answer.
            pathStr = dataDir.toFile().getPath();
        } catch (UnsupportedOperationException ex) {
            log().debug(ex);
            return "";
        }
        // Separators become '/' so the descriptor has the same form on every platform.
        pathStr = pathStr.replace(File.separatorChar, '/');
        StringBuilder sb = new StringBuilder(pathStr.length() + 16);
        // A path containing ';' or '"' is put in quotes with each inner '"' doubled, so the ';'
        // field separators stay unambiguous. For example, data dir /pkgs/a;b with major version 3
        // and no encoding gives "/pkgs/a;b";3; with the path in quotes.
        if (Strings.gFindFirstOf(pathStr, ";\"") == -1) {
            sb.append(pathStr);
        } else {
            sb.append('"');
            int n = pathStr.length();
            for (int i = 0; i < n; ++i) {
                char c = pathStr.charAt(i);
                if (c == '"') {
                    sb.append(c);
                }
                sb.append(c);
            }
            sb.append('"');
        }
        sb.append(';').append(version.major()).append(';');
        // Without an encoding the last field stays empty, but the ';' before it is still written.
        if (encoding != null) {
            sb.append(DefaultEncodings.getPreferred(encoding).name());
        }
        return sb.toString();
    }

    /**
     * Answers FAPI's load request with '$' followed by the sub-system ID, e.g. "$3" for the third
     * registered name. Names never passed to getSubsystemId get an empty string, and so do invalid
     * names, because their canonical form is empty.
     */
    private String loadLibraryCB(String libName) {
        if (libName == null) {
            throw new NullArgumentException("library");
        }
        String canonName = canonicalPkgName(libName);
        Integer v = m_subSysNameMap.get(canonName);
        return v != null ? '$' + v.toString() : "";
    }

    private void reloadLibraryCB(String libName) {
    }

    /**
     * Registers a fixed set of sub-systems at start-up. A failure for one name reported as
     * OFMLException or IllegalArgumentException is logged, and the loop goes on with the next
     * name.
     */
    private void addWellKnownSubSystems() {
        String[] wellKnownSubSystems = {
            "::egr::app",
            "::ofml::app",
            "::egr::app::ocd",
            "::egr::app::oap",
            "::egr::app::basket"
        };
        for (String libName : wellKnownSubSystems) {
            try {
                getSubsystemId(libName);
            } catch (OFMLException ex) {
                ofmlLog().errp(ex, "fLoadLibrary() failed for %s", libName);
            } catch (IllegalArgumentException ex) {
                log().debug(ex);
            }
        }
    }

    /**
     * Entry point for FAPI system calls: an unknown sub-system ID throws, and the function-level
     * handling is left to SubSystem.systemCB.
     */
    private String systemCB(Flags<SystemCBFlag> flags, int subSysId, int funcId, String inStr) {
        SubSystem subSys = m_subSysMap.get(subSysId);
        if (subSys == null) {
            throw new IllegalArgumentException("subSysId: unknown subsystem in context " + m_gfCtx.getContextId() + ": " + subSysId);
        }
        return subSys.systemCB(flags, funcId, inStr);
    }

    /**
     * Returns the canonized OFML package name or symbol used for the FAPI LoadLibrary
     * and lookups in the system callback subsystem.
     *
     * <p>The canonized name has a leading and a trailing '::'.
     *
     * @param pkgName OFML package name or symbol string.
     * @return Canonized string of {@code pkgName} which is used by FAPI.
     * <p>Returns an empty string if {@code pkgName} is invalid and can not be
     * canonized.
     *
     * @see #getSubsystemId(String)
     */
    private static String canonicalPkgName(String pkgName) {
        // For example, "::egr::app" has its last "::" at index 5, and 5 + 2 is not its length 10,
        // so "::" is appended to give "::egr::app::". "::egr::" is returned as is, and "egr::app"
        // lacks the leading "::" and yields "".
        int i = pkgName.lastIndexOf("::");
        if ((i == -1) || !pkgName.startsWith("::")) {
            return "";
        }
        if ((i + 2) != pkgName.length()) {
            pkgName += "::";
        }
        return pkgName;
    }

    /**
     * One registered sub-system with its functions. Function names map to IDs from 1, since
     * systemCB reserves ID 0 for name lookups. An ID keeps its name for good, while the callback
     * next to it may be cleared and later set again.
     */
    private final class SubSystem {
        private final String m_name;
        private final int m_id;
        private final HashMap<String, Integer> m_funcNameMap;
        /**
         * Names already reported as not implemented.
         */
        private final HashSet<String> m_funcNotImpl;
        /**
         * ID to name and callback; a null callback marks a removed function whose ID stays
         * reserved.
         */
        private final HashMap<Integer, Pair<String, ISystemCallback>> m_funcMap;

        SubSystem(String name, int id) {
            assert (name != null);
            m_name = name;
            m_id = id;
            m_funcNameMap = new HashMap<>();
            m_funcNotImpl = new HashSet<>();
            m_funcMap = new HashMap<>();
        }

        /**
         * With function ID 0, the input is a function name and the answer is its ID in decimal, or
         * "0" if no callback was ever added under that name. Any other ID calls its callback. An
         * ID never handed out throws, while a removed callback or an ArgumentException from the
         * callback yields an empty string; other exceptions from the callback propagate.
         */
        @SuppressWarnings("null")
        String systemCB(Flags<SystemCBFlag> flags, int funcId, String inStr) {
            if (funcId == 0) {
                String funcName = inStr;
                Integer funcId1 = m_funcNameMap.get(funcName);
                if (funcId1 == null) {
                    // add returns false for a name seen before, so the info message appears once
                    // per unknown name.
                    if (m_funcNotImpl.add(funcName)) {
                        log().info("system callback %s%s%s() not implemented",
                                   m_gfCtx.getContextId(), m_name, funcName);
                    }
                    return "0";
                }
                return funcId1.toString();
            }
            Pair<String, ISystemCallback> e = m_funcMap.get(funcId);
            if (e == null) {
                throw new IllegalArgumentException("funcId: no such fucntion ID in subsystem " + m_gfCtx.getContextId() + m_name + ": " + funcId);
            }
            ISystemCallback cb = e.getSecond();
            if (cb == null) {
                log().info("call of removed system callback %s%s%s()",
                           m_gfCtx.getContextId(), m_name, e.getFirst());
                return "";
            }
            try {
                return cb.systemCB(m_gfCtx, flags, inStr);
            } catch (ArgumentException ex) {
                log().err(ex, "invalid arguments for system callback %s%s%s()",
                          m_gfCtx.getContextId(), m_name, e.getFirst());
            }
            return "";
        }

        /**
         * Adding under a name whose callback was removed reuses its old ID, while a name whose
         * callback is still set is rejected. Names are never dropped from m_funcNameMap, so new
         * IDs run 1, 2, 3 without gaps.
         */
        int addSystemCallback(String funcName, ISystemCallback cb) {
            assert (funcName != null);
            assert (cb != null);
            Integer funcId = m_funcNameMap.get(funcName);
            if (funcId == null) {
                funcId = m_funcNameMap.size() + 1;
                m_funcNameMap.put(funcName, funcId);
            } else {
                Pair<String, ISystemCallback> e = m_funcMap.get(funcId);
                if (e.getSecond() != null) {
                    throw new IllegalArgumentException("funcName: already registered in subsystem " + m_gfCtx.getContextId() + m_name + ": " + funcName);
                }
            }
            m_funcMap.put(funcId, new Pair(funcName, cb));
            return funcId;
        }

        /**
         * The callback must be the very instance registered under funcId, compared by reference
         * rather than equals; removing twice or with a different callback throws.
         */
        void removeSystemCallback(int funcId, ISystemCallback cb) {
            Pair<String, ISystemCallback> e = m_funcMap.get(funcId);
            if (e == null) {
                throw new IllegalArgumentException("funcId: no such function ID in subsystem " + m_gfCtx.getContextId() + m_name + ": " + funcId);
            }
            String funcName = e.getFirst();
            ISystemCallback cb1 = e.getSecond();
            if (cb1 == null) {
                throw new IllegalArgumentException("funcId: function ID in subsystem " + m_gfCtx.getContextId() + m_name + " already removed: " + funcId);
            }
            if (cb1 != cb) {
                throw new IllegalArgumentException("cb: " + m_gfCtx.getContextId() + m_name + funcName + "() mapped to another callback");
            }
            // the function ID stays reserved; only the callback is cleared
            e = new Pair(e.getFirst(), null);
            m_funcMap.put(funcId, e);
        }
    }
}
