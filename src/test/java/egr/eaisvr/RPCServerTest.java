package egr.eaisvr;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sun.net.httpserver.HttpServer;

import egr.eai.fw.app.ThroughputThrottle;
import egr.eai.rpc.RPCServer;
import egr.eai.rpc.RPCServerFactory;
import egr.eai.rpc.RPCSessionContext;
import egr.eai.rpc.session.PFileTransferService;
import egr.eai.rpc.session.PSessionManager;
import egr.generic.rpc.HTTPClientTransportProvider;
import egr.generic.rpc.ProcedureFailureException;
import egr.generic.rpc.ProxyFactory;
import egr.generic.rpc.RequestHandler;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.file.Path;
import java.util.List;
import java.util.UUID;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;

/**
 * The server's RPC programs at /EAI/RPC, made through their factory as EAIServer.createRPCServer
 * makes them, over the session manager that EAIServer.initialize builds once the licence check is
 * behind it, and called through the project's RPC client with JSON.
 */
@Timeout(60)
class RPCServerTest {

    private HttpServer m_http;
    private URI m_uri;

    @BeforeEach
    void startServer(@TempDir Path root) throws Exception {
        final CheckedServer server = CheckedServer.initialize(root);
        final RPCServer rpcServer = RPCServerFactory.newInstance(server,
                ThroughputThrottle.newInstance(6000), server.sessionManager(), null, null);
        final InetAddress loopback = InetAddress.getLoopbackAddress();
        m_http = HttpServer.create(new InetSocketAddress(loopback, 0), 0);
        m_http.createContext("/EAI/RPC", rpcServer.getHttpHandler());
        m_http.start();
        m_uri = new URI("http", null, loopback.getHostAddress(), m_http.getAddress().getPort(),
                "/EAI/RPC", null, null);
    }

    @AfterEach
    void stopServer() {
        m_http.stop(0);
    }

    private <T> T proxy(Class<T> program, RPCSessionContext context) throws Exception {
        final HTTPClientTransportProvider provider =
                new HTTPClientTransportProvider(new RequestHandler(), m_uri);
        provider.setContext(RPCSessionContext.class, context);
        return new ProxyFactory().getProxy(program, provider);
    }

    @Test
    void sessionProgramAnswers() throws Exception {
        final PSessionManager sessions = proxy(PSessionManager.class, null);
        assertFalse(sessions.hasOpenSession());
        assertFalse(sessions.keepAlive(UUID.randomUUID()));
    }

    @Test
    void callInAnUnknownSessionFails() throws Exception {
        // The session context travels with the call, as the control client's store commands send it.
        final UUID sessionId = UUID.randomUUID();
        final PFileTransferService files = proxy(PFileTransferService.class,
                new RPCSessionContext(m_uri, sessionId));
        final ProcedureFailureException e = assertThrows(ProcedureFailureException.class,
                () -> files.deleteFiles(List.of()));
        assertTrue(e.getMessage().contains(sessionId.toString()), e.getMessage());
    }
}
