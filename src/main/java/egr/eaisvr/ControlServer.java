/*
 * Runs the control channel: a TLS socket bound to the loopback address that requires client
 * certificates, and an HTTP endpoint, both feeding one request handler whose endpoint is this
 * object. After start, a dedicated thread writes the chosen port to a file under the user app
 * directory and then accepts connections, giving each to a pool of at most five workers that serve
 * requests until the connection ends. The remote procedures manage users and admin roles in the
 * project store, return callout statistics and register authenticated users. Each of them looks up
 * an application service from the owning server and turns its checked failures into
 * ProcedureFailureException for the caller.
 */
package egr.eaisvr;

import com.sun.net.httpserver.HttpContext;
import com.sun.net.httpserver.HttpServer;

import egr.eai.exceptions.ArgumentException;
import egr.eai.fw.CalloutStat;
import egr.eai.fw.ILogger;
import egr.eai.fw.IService;
import egr.eai.fw.ServiceNotSupportedException;
import egr.eai.fw.auth.ExpirationPolicy;
import egr.eai.fw.auth.IAuthenticatedUserRegistry;
import egr.eai.fw.auth.UserInformation;
import egr.eai.project.store.IProjectStore;
import egr.eai.project.store.ProjectDatabaseException;
import egr.eai.server.control.AdminServer;
import egr.eai.server.control.AuthUserRegistryServer;
import egr.eai.server.control.UserDatabaseServer;
import egr.eai.util.Logger;
import egr.generic.Immutable;
import egr.generic.ImmutableList;
import egr.generic.gdr.GDRException;
import egr.generic.gdr.convert.GDCContext;
import egr.generic.gdr.convert.GDCException;
import egr.generic.rpc.Endpoint;
import egr.generic.rpc.HTTPServerEndpoint;
import egr.generic.rpc.ProcedureFailureException;
import egr.generic.rpc.RPCException;
import egr.generic.rpc.RequestHandler;
import egr.generic.rpc.StreamTransport;

import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Executor;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLServerSocket;
import javax.net.ssl.SSLServerSocketFactory;
import javax.net.ssl.TrustManagerFactory;

/**
 * Server that accepts control connections on a local TLS socket that
 * requires client authentication.
 */
final class ControlServer
        implements UserDatabaseServer, AdminServer, AuthUserRegistryServer {

    /**
     * Owning server; supplies application services, HTTP servers, the user app directory, callout
     * statistics and the logger context.
     */
    private final EAIServer m_eaiServer;

    /**
     * Conversion context shared by the endpoint built in buildRequestHandler and by the HTTP
     * endpoint.
     */
    private final GDCContext m_gdcContext;

    /**
     * Single request handler used by socket connections and the HTTP endpoint, so fallback
     * handlers added later apply to both.
     */
    private final RequestHandler m_reqHandler;

    /**
     * registerHTTPEndpoint mounts this endpoint on each HTTP server of the owning server.
     */
    private final HTTPServerEndpoint m_httpEndpoint;

    private ImmutableList<HttpContext> m_httpContextList = Immutable.emptyList();

    /**
     * TLS socket on the loopback address with an ephemeral port; listen closes it when accepting
     * fails.
     */
    private final ServerSocket m_srvSocket;

    /**
     * Built with no core threads, at most five threads, zero keep-alive, a SynchronousQueue and
     * AbortPolicy, so nothing waits in a queue: a sixth concurrent connection makes execute throw
     * RejectedExecutionException, which listen handles by closing that connection.
     */
    private final Executor m_executor;

    /**
     * Listener thread; null before start, after a failed start and once listen returns.
     */
    private Thread m_srvThread;

    /**
     * Creates a new control server.
     *
     * @param eaiServer a reference to the associated
     * {@link egr.eaisvr.EAIServer} instance.
     *
     * @throws java.io.IOException if a server socket could not be created.
     */
    ControlServer(EAIServer eaiServer) throws IOException {
        assert eaiServer != null;

        m_eaiServer = eaiServer;
        // Order matters: buildRequestHandler uses m_gdcContext, and the HTTP endpoint needs the
        // finished request handler.
        m_gdcContext = GDCContext.newEmptyContext();
        m_reqHandler = buildRequestHandler();
        m_httpEndpoint = new HTTPServerEndpoint(m_gdcContext, m_reqHandler);

        try {
            // Create and prepare SSL-socket.

            char[] password = "KEYSTORE_PASSWORD".toCharArray();

            // The same PKCS12 store serves as key material and as trust anchors, so clients are
            // accepted only with certificates it trusts.
            KeyStore keyStore = KeyStore.getInstance("PKCS12");

            InputStream in = ControlServer.class
                    .getResourceAsStream("control_server_key");

            // The store is loaded only when the classpath resource is found.
            if (in != null) {
                keyStore.load(in, password);
            }

            KeyManagerFactory kmf = KeyManagerFactory.getInstance("PKIX");

            kmf.init(keyStore, password);

            TrustManagerFactory tmf = TrustManagerFactory.getInstance("PKIX");

            tmf.init(keyStore);

            SSLContext sslContext = SSLContext.getInstance("TLS");

            // A null SecureRandom lets the TLS implementation choose its default source.
            sslContext.init(kmf.getKeyManagers(), tmf.getTrustManagers(), null);

            SSLServerSocketFactory sssf = sslContext.getServerSocketFactory();

            // Port 0 picks a free ephemeral port, backlog 0 takes the implementation default, and
            // the loopback binding keeps the socket reachable only from the local host.
            SSLServerSocket sslServerSocket = (SSLServerSocket) sssf
                    .createServerSocket(0, 0, InetAddress.getLoopbackAddress());

            // The TLS handshake fails for clients that present no certificate.
            sslServerSocket.setNeedClientAuth(true);

            m_srvSocket = sslServerSocket;
        } catch (GeneralSecurityException e) {
            // Consider security exceptions as an I/O error.
            System.err.println(e.toString());

            // Prints every cause in the chain, not just the top-level exception.
            for (Throwable cause = e.getCause(); cause != null; cause = cause
                    .getCause()) {
                System.err.println("    caused by: " + cause.toString());
            }

            // Wrapping lets the constructor declare only IOException.
            throw new IOException("SSL initialization failed", e);
        }

        // At most five connections are handled at a time.
        m_executor = new ThreadPoolExecutor(0, 5, 0, TimeUnit.SECONDS,
                new SynchronousQueue<>(),
                new ThreadPoolExecutor.AbortPolicy());
    }

    /**
     * Starts the control server.
     */
    void start() {
        // listen runs on this thread, so start returns at once.
        m_srvThread = new Thread(this::listen, "control-server");

        try {
            // If the thread cannot start, the field is reset so it never refers to an unstarted
            // thread, and the error is rethrown.
            m_srvThread.start();
        } catch (Throwable ex) {
            m_srvThread = null;
            throw ex;
        }
    }

    /**
     * Adds a fallback request handler.
     *
     * @param reqHandler the new fallback request handler.
     */
    void addFallbackRequestHandler(RequestHandler reqHandler) {
        // Added to the shared handler, so it applies to socket and HTTP requests alike.
        m_reqHandler.addFallbackHandler(reqHandler);
    }

    private ILogger log() {
        // Logger bound to the owning server and this package's log facility.
        return Logger.get(m_eaiServer, LOG_FACILITY.get());
    }

    /**
     * Creates one context at path on each HTTP server, all backed by the same endpoint; returns an
     * immutable copy, empty when there are no HTTP servers.
     */
    private ImmutableList<HttpContext> registerHTTPEndpoint(String path) {
        ArrayList<HttpContext> contexts = new ArrayList<>();

        for (HttpServer httpServer : m_eaiServer.getHttpServers()) {
            contexts.add(httpServer.createContext(path, m_httpEndpoint));
        }

        return Immutable.copy(contexts);
    }

    private void listen() {
        try {
            // Write the port to <user app dir>/control/port and print some
            // status messages. If something goes wrong, quit.

            int port = m_srvSocket.getLocalPort();
            // Local clients find the ephemeral port here: for port 50123 the file control/port
            // holds "50123" and a line break in ASCII.
            Path appDir = m_eaiServer.getUserAppDir();
            Path controlDir = appDir.resolve("control");
            Path portFile = controlDir.resolve("port");

            try {
                // createDirectory makes only the last directory, so a missing app directory raises
                // IOException and ends the listener.
                if (!Files.isDirectory(controlDir)) {
                    Files.createDirectory(controlDir);
                }

                try (BufferedWriter writer = Files.newBufferedWriter(portFile,
                        StandardCharsets.US_ASCII)) {
                    writer.write(Integer.toString(port));
                    writer.newLine();
                }
            } catch (IOException ex) {
                log().err(ex,
                        "control server: failed to write port number to %s",
                        portFile);
                // Returning here means no connection is ever accepted.
                return;
            }

            log().config("control server: listening on port %d", port);

            try {
                for (;;) {
                    // Accept and process incoming connections. If something
                    // goes wrong while accepting a new connection, quit
                    // immediately.

                    Socket socket = m_srvSocket.accept();

                    // Reject new connection if limit was reached. We must
                    // ensure that the connection socket gets always closed if
                    // something goes wrong before we can start processing the
                    // connection in a worker thread.

                    ConnectionHandler handler;

                    // Building the transport can fail; no worker owns the socket yet, so it is
                    // closed here.
                    try {
                        handler = new ConnectionHandler(socket);
                    } catch (IOException ex) {
                        log().err(ex,
                                "control server: failed to set up connection");
                        try {
                            socket.close();
                        } catch (IOException ex1) {
                            log().err(ex1,
                                    "control server: failed to close connection socket");
                        }
                        // A failed setup drops only this connection; the loop goes on accepting.
                        continue;
                    }
                    // The flag lets the finally block close the connection only when it never
                    // reached a worker; once executed, the worker closes it itself.
                    boolean success = false;

                    try {
                        // Throws RejectedExecutionException when five workers are busy, because
                        // the SynchronousQueue holds no waiting tasks.
                        m_executor.execute(handler);
                        success = true;
                    } catch (RejectedExecutionException ex) {
                        log().err("control server: connection rejected "
                                + "(connection limit reached)");
                    } finally {
                        if (!success) {
                            // Important: Always close the socket to avoid
                            // running out of file descriptors.
                            handler.close();
                        }
                    }
                }
            }
            // Connection establishment failed, quit immediately.
            catch (IOException ex) {
                // Any accept failure ends the loop for good and closes the server socket.
                log().err(ex,
                        "control server: failed to accept new connection");

                try {
                    m_srvSocket.close();
                } catch (IOException ex1) {
                    log().err(ex1,
                            "control server: failed to close server "
                                    + "socket");
                }
            }
        } finally {
            // Cleared however listen ends, so a null field means no listener is running.
            m_srvThread = null;
        }
    }

    /**
     * Called from the constructor before m_reqHandler is assigned; registers this object's remote
     * methods as one endpoint, and on failure logs and returns a handler without it.
     */
    private RequestHandler buildRequestHandler() {
        RequestHandler rh = new RequestHandler();

        try {
            rh.addEndpoint(Endpoint.create(m_gdcContext, this));
        } catch (GDCException ex) {
            log().err(ex,
                    "failed to build request handler for control server");
        }
        return rh;
    }

    /**
     * Each store method follows this pattern: fetch the project store, delegate, and rethrow an
     * unsupported service, bad argument or database failure as ProcedureFailureException.
     */
    @Override
    public Collection<UserInformation> listUsers(String storeId)
            throws ProcedureFailureException {
        try {
            return getProjectStore().listUsers(storeId);
        } catch (ServiceNotSupportedException | ArgumentException
                | ProjectDatabaseException ex) {
            throw new ProcedureFailureException(ex);
        }
    }

    @Override
    public void addUser(String storeId, String userId, String password,
            Collection<String> roles) throws ProcedureFailureException {
        try {
            // Validates the user id and roles before the store is touched; a rejected value
            // surfaces as ProcedureFailureException.
            UserInformation user = UserInformation.getValidated(userId, roles);

            getProjectStore().addUser(storeId, user, password);

        } catch (ServiceNotSupportedException | ArgumentException
                | ProjectDatabaseException ex) {
            throw new ProcedureFailureException(ex);
        }
    }

    @Override
    public void modifyUser(String storeId, String userId, String password,
            int userGroup, Collection<String> roles)
            throws ProcedureFailureException {
        try {
            // The int group is narrowed to a char, keeping its low 16 bits: 65 becomes 'A', and
            // 65601 also becomes 'A'.
            getProjectStore().modifyUser(storeId, userId, password,
                    (char) userGroup, roles);
        } catch (ServiceNotSupportedException | ArgumentException
                | ProjectDatabaseException ex) {
            throw new ProcedureFailureException(ex);
        }
    }

    @Override
    public void deleteUsers(String storeId, Collection<String> userIds,
            boolean ignoreInvalidIds) throws ProcedureFailureException {
        try {
            getProjectStore().deleteUsers(storeId, userIds, ignoreInvalidIds);

        } catch (ServiceNotSupportedException | ArgumentException
                | ProjectDatabaseException ex) {
            throw new ProcedureFailureException(ex);
        }
    }

    @Override
    public Collection<String> listAdminRoles(String storeId)
            throws ProcedureFailureException {
        try {
            return getProjectStore().listAdminRoles(storeId);
        } catch (ServiceNotSupportedException | ArgumentException
                | ProjectDatabaseException ex) {
            throw new ProcedureFailureException(ex);
        }
    }

    @Override
    public void addAdminRole(String storeId, String roleStr)
            throws ProcedureFailureException {
        try {
            getProjectStore().addAdminRole(storeId, roleStr);

        } catch (ServiceNotSupportedException | ArgumentException
                | ProjectDatabaseException ex) {
            throw new ProcedureFailureException(ex);
        }
    }

    @Override
    public void deleteAdminRoles(String storeId, Collection<String> roleStrings,
            boolean ignoreInvalidRoles) throws ProcedureFailureException {
        try {
            getProjectStore().deleteAdminRoles(storeId, roleStrings,
                    ignoreInvalidRoles);

        } catch (ServiceNotSupportedException | ArgumentException
                | ProjectDatabaseException ex) {
            throw new ProcedureFailureException(ex);
        }
    }

    @Override
    public Map<String, CalloutStat> getCalloutStats() {
        // Plain delegation with no failure wrapping.
        return m_eaiServer.getCalloutStats();
    }

    @Override
    public String addAuthenticatedUser(String userName, String userPw,
            Set<String> roles, ExpirationPolicy expPolicy, Duration onceExpiry)
            throws ProcedureFailureException {
        try {
            // Returns the string produced by the authenticated user registry.
            return getAppService(IAuthenticatedUserRegistry.class).addUser(
                    userName, userPw, roles, expPolicy, onceExpiry);
        } catch (ServiceNotSupportedException | ArgumentException ex) {
            throw new ProcedureFailureException(ex);
        }
    }

    private IProjectStore getProjectStore() throws ServiceNotSupportedException {
        // Throws ServiceNotSupportedException when the owning server provides no project store.
        return getAppService(IProjectStore.class);
    }

    private <T extends IService> T getAppService(Class<T> cls)
            throws ServiceNotSupportedException {
        return m_eaiServer.getAppService(cls);
    }

    /**
     * Worker that handles incoming client connections.
     */
    private class ConnectionHandler implements Runnable {

        /**
         * Transport over the accepted socket; closing it releases the connection.
         */
        private final StreamTransport m_transp;

        /**
         * The transport constructor can throw IOException, in which case listen closes the raw
         * socket.
         */
        ConnectionHandler(Socket socket) throws IOException {
            m_transp = new StreamTransport(m_reqHandler, socket);
        }

        @Override
        public void run() {

            // handleRequest is called until it returns false, which ends the connection normally.
            try {
                while (m_transp.handleRequest());

                log().info("control server: connection closed");

            } catch (GDRException | RPCException ex) {
                log().err(ex, "control server: connection failed");

            } catch (Throwable ex) {
                // Catching every Throwable keeps a failure in one connection from escaping the
                // worker uncaught; the finally block still closes the transport.
                log().err(ex, "control server: unexpected error");

            } finally {
                close();
            }
        }

        /**
         * Called by run when serving ends and by listen when the executor rejects the handler;
         * close errors are logged, not thrown.
         */
        void close() {
            try {
                m_transp.close();
            } catch (IOException ex) {
                log().err(ex,
                        "control server: failed to close connection socket");
            }
        }
    }
}
