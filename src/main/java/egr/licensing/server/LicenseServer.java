/*
 * Runs the license server application in one of three modes chosen from the command line. In
 * "start" mode, the default, it builds the license service and its RPC dispatcher, clears any
 * stale portmapper entry, and registers a TCP ONC/RPC transport on the loopback address. The main
 * thread then waits on a lock, waking at short intervals to expire idle clients. When stopServer
 * is called, the wait ends about five seconds later, and the transport is unregistered and closed.
 * In "stop" and "status" modes it only looks up a running server through the portmapper, then
 * sends it the shutdown procedure or reports whether it answered.
 */
package egr.licensing.server;

import egr.eai.fw.ILogger;
import egr.eai.fw.app.Application;
import egr.eai.fw.licensing.ILicenseManager;
import egr.eai.fw.licensing.LicenseManagementException;
import egr.eai.types.Version;
import egr.eai.util.DefaultUncaughtExceptionHandler;
import egr.eai.util.Logger;
import egr.eai.util.MsgStr;
import egr.eai.util.Notification;
import egr.eai.util.Translator;
import egr.epr.EPR;
import egr.epr.EPRException;
import egr.generic.Strings;
import egr.generic.Timestamp;
import egr.generic.Util;
import egr.generic.io.Paths;
import egr.licensing.service.Constants;

import java.io.IOException;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.acplt.oncrpc.OncRpcClient;
import org.acplt.oncrpc.OncRpcException;
import org.acplt.oncrpc.OncRpcPortmapClient;
import org.acplt.oncrpc.OncRpcProgramNotRegisteredException;
import org.acplt.oncrpc.OncRpcTcpClient;
import org.acplt.oncrpc.XdrVoid;
import org.acplt.oncrpc.server.OncRpcServerTransportRegistrationInfo;
import org.acplt.oncrpc.server.OncRpcTcpServerTransport;

public final class LicenseServer extends Application
{
    /**
     * Set from the command-line arguments. It also decides logging targets, the startup message
     * and whether native libraries are needed.
     */
    private enum RunMode
    {
        Start,
        Stop,
        Status
    }
    
    private RunMode m_runMode;
    
    /**
     * Guards m_requestedShutdownTime and is the monitor the main thread waits on, so stopServer
     * can wake it early.
     */
    private final Object m_mainThreadLock = new Object();
    
    /**
     * Timestamp.MAX means no shutdown has been requested. stopServer replaces it once with a time
     * five seconds ahead, and the main loop runs until the current time reaches it.
     */
    private Timestamp m_requestedShutdownTime = Timestamp.MAX;
    
    private LicenseService m_licSrv;
    
    /**
     * Receives RPC calls for the transport and forwards them to m_licSrv. It is created only in
     * Start mode.
     */
    private LicenseServiceDispatch m_licSrvDisp;
    
    /**
     * Loopback address used for the server transport, the portmapper and the client probes. It is
     * set at the start of run().
     */
    private InetAddress m_localhost;
    
    private OncRpcTcpServerTransport m_tcpTrans;
    
    /**
     * Private so the only instance is the one built in main.
     */
    private LicenseServer(Path rootDir)
    {
        super(rootDir, "EasternGraphics", "LicenseServer", new Version(1, 3, Version.Level.Final, 0));        
    }
    
    public static void main(String[] args)
    {
        // The system property can override the application root, and the working directory is used
        // when it is missing or empty.
        String rootDirName = System.getProperty("egr.eai.fw.cmdline.AppRootDir");
        if (Strings.gIsNullOrEmpty(rootDirName)) {
            rootDirName = System.getProperty("user.dir");
        }
        Path rootDir = Paths.gNewRealPath(FileSystems.getDefault(), rootDirName);
        
        LicenseServer app = new LicenseServer(rootDir);
        
        try {
            app.initialize(new ArrayList<>(Arrays.asList(args)));
            app.run();
            // Stop and Status call System.exit inside run(). This exit covers a run() that returns
            // normally.
            System.exit(0);
        } catch (Throwable e) { // unexpected exception
            Notification.fatal(app.log(), e, i18n("The main thread terminated abnormally."));
            System.exit(1);
        }
    }
    
    /**
     * Only Start mode creates the license service and dispatcher. Stop and Status leave them null,
     * and run() touches them only in Start. A failure to read the host name or ID is only logged
     * and does not stop initialization.
     */
    @Override
    public void initialize(List<String> args)
    {
        try {
            super.initialize(args);

            if (m_runMode == RunMode.Start) {
                try {
                    String host = EPR.getHostname();
                    String hostId = EPR.getHostId().toString();
                    log().config("hostname=%s, hostid=%s", host, hostId);
                } catch (EPRException e) {
                    log().err(e, "failed to get host name or ID");
                }

                ILicenseManager licMng = getLicenseManager();
                m_licSrv = new LicenseService(this, licMng);
                
                m_licSrvDisp = new LicenseServiceDispatch(this, m_licSrv);
            }
        } catch (RuntimeException | LicenseManagementException e) {
            Notification.fatal(log(), e, i18n("initialization of license manager failed"));
        }
        
        // The default handler is installed only after initialization, so uncaught exceptions in
        // any later thread, including RPC worker threads, are routed to it.
        Thread.setDefaultUncaughtExceptionHandler(new DefaultUncaughtExceptionHandler(this)); 
    }
    
    /**
     * Package-private so RPC handling can request shutdown. Only the first call sets a deadline
     * and wakes the main thread. Later calls find the time already set and do nothing, so repeated
     * requests never push the shutdown further out.
     */
    void stopServer()
    {
        synchronized (m_mainThreadLock) {
            if (m_requestedShutdownTime.equals(Timestamp.MAX)) {
                Notification.notice(log(), i18n("the license server will shut down in about 5 seconds"));
                m_requestedShutdownTime = Timestamp.now().plusSeconds(5);
                m_mainThreadLock.notify();
            }
        }
    }
    
    @Override
    protected Path getUserDir(Path rootDir)
    {
        // The rootDir parameter is not used, and the directory is resolved from getRootDir()
        // instead. If <root>/var exists it is used. When running as root, the first filesystem
        // root that has a var directory yields var/licsrv, whose existence is not checked.
        // Otherwise null is returned.
        Path userDir = getRootDir().resolve("var");
        if (Files.isDirectory(userDir)) {
            return userDir;
        } else if (System.getProperty("user.name").equals("root")) {
            for (Path rootSrv : FileSystems.getDefault().getRootDirectories()) {
                userDir = rootSrv.resolve("var");
                if (Files.isDirectory(userDir)) {
                    userDir = userDir.resolve("licsrv");
                    return userDir;
                }
            }
        }
        
        return null;
    }
    
    @Override
    protected String getUserDirBasename()
    {
        if (EPR.OS_IS_WINDOWS)
            return getApplicationName();
        else
            return ".licsrv";
    }
    
    /**
     * Accepts no arguments (Start) or exactly one of "start", "stop" or "status". Anything else,
     * such as ["stop", "now"] or ["restart"], returns false and leaves m_runMode unchanged.
     */
    @Override
    protected boolean parseApplicationSpecificArguments(List<String> args)
    {
        if (args.isEmpty()) {
            m_runMode = RunMode.Start;
        } else if (args.size() == 1) {
            switch (args.get(0)) {
            case "start":
                m_runMode = RunMode.Start;
                break;
            case "stop":
                m_runMode = RunMode.Stop;
                break;
            case "status":
                m_runMode = RunMode.Status;
                break;
            default:
                return false;
            }
        } else {
            return false;
        }
        
        return true;
    }

    @Override
    protected boolean logToFile()
    {
        // The long-running server writes to a log file, while the short Stop and Status commands
        // report on the console through the other overrides.
        return m_runMode == RunMode.Start;
    }
    
    @Override
    protected boolean logToConsole()
    {
        return m_runMode != RunMode.Start;
    }
    
    @Override
    protected boolean needApplicationStartupMessage()
    {
        return m_runMode == RunMode.Start;
    }
    
    @Override
    protected boolean needNativeLibraries()
    {
        return m_runMode == RunMode.Start;
    }
    
    /**
     * Looks up the logger for this application under the facility given by LOG_FACILITY.
     */
    private ILogger log()
    {
        return Logger.get(this, LOG_FACILITY.get());
    }
    
    private void run()
    {
        try {
            // A null host name resolves to the loopback address, so the server listens only for
            // local connections.
            m_localhost = InetAddress.getByName(null);
        } catch (UnknownHostException e) {
            Notification.fatal(log(), e, i18n("failed to determine IP address of loopback interface"));
        }
        
        switch (m_runMode) {
        case Start:
            {
                // Ensure no server is currently running
                // and try to exterminate a stale port mapping.
                getClientForRunningServer(true);
                
                OncRpcServerTransportRegistrationInfo regInfo = new OncRpcServerTransportRegistrationInfo(
                        1032602629, // RPC program number
                        1);         // RPC program version
                try {
                    // Port 0 lets the system pick a free port. Clients find it through the
                    // portmapper registration made by register().
                    m_tcpTrans = new OncRpcTcpServerTransport(
                            m_licSrvDisp,
                            m_localhost,
                            0,
                            new OncRpcServerTransportRegistrationInfo[] { regInfo },
                            1024);
                    
                    m_tcpTrans.register();
                } catch (OncRpcException | IOException e) {
                    Notification.fatal(log(), e, i18n("failed to initialize RPC listener"));
                }
                
                // listen() returns, so the main thread continues into the wait loop while
                // connections are handled elsewhere.
                m_tcpTrans.listen();

                synchronized (m_mainThreadLock) {
                    Timestamp time;
                    int repeatCount = 0;
                    // Each pass waits at most one sixteenth of the client expiration timeout, or
                    // less if the shutdown time is nearer, then expires idle clients. For example,
                    // a 160-second timeout gives waits of at most 10 seconds, so a client is
                    // dropped within about 170 seconds of its last request. A wake-up from
                    // stopServer recomputes the wait against the new deadline.
                    while ((time = Timestamp.now()).isBefore(m_requestedShutdownTime)) {
                        try {
                            Duration maxDuration = Constants.EXPIRATION_TIMEOUT.dividedBy(16);
                            Duration duration = Util.gMin(maxDuration, time.until(m_requestedShutdownTime));
                            Util.gWait(m_mainThreadLock, duration);
                            repeatCount = 0;
                        } catch (InterruptedException e) {
                            // Only an interruption that arrives less than a second after the wait
                            // began counts toward the limit of 10 in a row. A wait that completes
                            // resets the count, so occasional interruptions are tolerated.
                            if (time.until(Timestamp.now()).getSeconds() < 1L) {
                                if (++repeatCount == 10) {
                                    final MsgStr m = i18n("main thread terminating due to too many successive interruptions of wait()"); 
                                    Notification.fatal(log(), m);
                                    throw new AssertionError("not reached");
                                }
                            }
                        }
                        m_licSrv.expireClients();
                    }
                }

                try {
                    // Unregistering comes before close so the portmapper stops handing out a port
                    // that is about to go away. A failure here is only logged, and shutdown
                    // continues.
                    m_tcpTrans.unregister();
                } catch (OncRpcException e) {
                    log().errp(e, "failed to unregister TCP transport: %s");
                }
                
                m_tcpTrans.close();
                
                Notification.notice(log(), i18n("the license server has been shut down"));
                System.exit(0);
            }
            break;
        case Stop:
            {
                // Try to contact a currently running server and send a shutdown
                // request to it.
                OncRpcClient svc = getClientForRunningServer(false);
                // A null result means the portmapper has no mapping for the program. A mapping
                // whose server does not answer also yields null here, because acquire is false.
                if (svc == null) {
                    Notification.notice(log(), i18n("the license server is not running"));
                    System.exit(0);
                }
                
                try {
                    // Procedure 7 asks the running server to shut down. The command exits as soon
                    // as the call returns and does not wait for the server to finish.
                    svc.call(
                            7, // shutdown procedure
                            1, // RPC program version
                            XdrVoid.XDR_VOID,
                            XdrVoid.XDR_VOID);
                } catch (OncRpcException e) {
                    final MsgStr m = i18n("failed to send shutdown request to license server");
                    Notification.fatal(log(), e, m);
                }
                System.exit(0);
            }
            break;
        case Status:
            {
                // Tell whether a server answers on this machine.
                OncRpcClient svc = getClientForRunningServer(false);
                if (svc == null) {
                    Notification.notice(log(), i18n("the license server is not running"));
                    System.exit(0);
                }

                try {
                    // The probe connection is only needed to prove the server answers, so it is
                    // closed before the status is reported.
                    svc.close();
                } catch (OncRpcException e) {
                    log().debug(e);
                }
                Notification.notice(log(), i18n("the license server is running"));
                System.exit(0);
            }
            break;
        }
    }
    
    /**
     * Asks the local portmapper for the TCP port of the license program, then proves the server is
     * alive by calling the null procedure 0. It returns an open client only when acquire is false
     * and the server answers, and the caller must close it. With acquire true, a live server is
     * fatal and a dead registration is removed from the portmapper, so this path never returns a
     * client. An unregistered program returns null in both cases.
     */
    private OncRpcClient getClientForRunningServer(boolean acquire)
    {
        OncRpcPortmapClient portmap = null;
        int port = 0;
        
        try {
            try {
                portmap = new OncRpcPortmapClient(m_localhost);
                try {
                    port = portmap.getPort(
                            1032602629, // RPC program number
                            1,          // RPC program version
                            6);         // TCP
                } catch (OncRpcProgramNotRegisteredException e) {
                    // No registration means no server and nothing stale to clean up. The outer
                    // finally still closes the portmapper client.
                    return null;
                }
            } catch (OncRpcException e) {
                final MsgStr m = i18n("failed to communicate with portmapper: %1"); 
                Notification.fatal(log(), m.arg(e.getMessage()));
                throw new AssertionError("not reached");
            } catch (UnknownHostException e) {
                final MsgStr m = i18n("unable to resolve 'localhost': %1"); 
                Notification.fatal(log(), m.arg(e.getMessage()));
                throw new AssertionError("not reached");
            } catch (IOException e) {
                final MsgStr m = i18n("failed to communicate with portmapper: %1"); 
                Notification.fatal(log(), m.arg(e.getMessage()));
                throw new AssertionError("not reached");
            }

            OncRpcTcpClient svc = null;
            boolean success = false;
            try {
                svc = new OncRpcTcpClient(
                        m_localhost,
                        1032602629,
                        1,
                        port);

                svc.call(
                        0, // null procedure
                        1,
                        XdrVoid.XDR_VOID,
                        XdrVoid.XDR_VOID);

                if (acquire) {
                    Notification.fatal(log(), i18n("license server already running"));
                    throw new AssertionError("not reached");
                }

                // success keeps the finally block from closing the client that is handed back to
                // the caller.
                success = true;
                return svc;
            } catch (OncRpcException | IOException e) {
                if (acquire) {
                    log().err(e, "failed to communicate with registered license manager");
                }
            } finally {
                // On a failed probe, or before a fatal exit, the half-opened client is closed.
                // Close errors are only logged at debug level.
                if (!success && svc != null) {
                    try {
                        svc.close();
                    } catch (OncRpcException e) {
                        log().debug(e);
                    }
                }
            }
            
            if (acquire) {
                log().info("getting rid of stale port mapping");
                try {
                    // Reached only when a port is registered but the null call failed, which means
                    // the registered server is no longer reachable.
                    portmap.unsetPort(
                            1032602629,
                            1);
                } catch (OncRpcException e) {
                    Notification.fatal(log(), e, i18n("failed to unregister dead license server"));
                }
            }
            
            return null;
        } finally {
            // The portmapper connection is closed on every exit path, including the early returns
            // above.
            if (portmap != null) {
                try {
                    portmap.close();
                } catch (OncRpcException e) {
                    log().debug(e);
                }
            }
        }
    }
        
    /**
     * Looks up a translatable message keyed by this class.
     */
    private static MsgStr i18n(String text)
    {
        return Translator.i18n(LicenseServer.class, text);
    }
}
