/*
 * Runs remote procedure calls end to end over HTTP. Before each test, a JDK HttpServer is started
 * on the loopback address and an ephemeral port. Its /rpc context goes through an
 * HTTPServerEndpoint to a RequestHandler that holds one endpoint for CalcImpl. Clients get proxies
 * from ProxyFactory over an HTTPClientTransportProvider, using JSON or CBOR. The tests check
 * results, whether an implementor's exception reaches the caller, the refusal of a program the
 * server lacks, and a raw POST whose Accept header lists several media types.
 */
package egr.generic.rpc;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sun.net.httpserver.HttpServer;

import egr.generic.gdr.convert.GDCContext;
import egr.generic.rpc.annotation.RPCMethod;
import egr.generic.rpc.annotation.RPCProgram;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;

/**
 * Every test in the class fails after 30 seconds, so a hanging server or client cannot block the
 * run.
 */
@Timeout(30)
class HTTPRoundTripTest {

    /**
     * The raw request below addresses this program as "test.Calc" and its method as "add", so
     * these names must match it.
     */
    @RPCProgram(module = "test", name = "Calc")
    public interface Calc {
        @RPCMethod(id = 1, name = "add")
        int add(int a, int b) throws RPCException;

        @RPCMethod(id = 2, name = "greet")
        String greet(String name) throws RPCException;
    }

    /**
     * This program is never added to the server's RequestHandler.
     */
    @RPCProgram(module = "test", name = "Unserved")
    public interface Unserved {
        @RPCMethod(id = 1, name = "ping")
        void ping() throws RPCException;
    }

    public static final class CalcImpl implements Calc {
        @Override
        public int add(int a, int b) {
            return a + b;
        }

        @Override
        public String greet(String name) {
            // The failure test expects this message at the client.
            if (name.isEmpty())
                throw new IllegalArgumentException("no name");
            return "Hello, " + name;
        }
    }

    /**
     * Both fields are set anew in startServer before each test.
     */
    private HttpServer m_server;
    private URI m_uri;

    @BeforeEach
    void startServer() throws Exception {
        GDCContext gdcContext = GDCContext.newEmptyContext();
        RequestHandler reqHandler = new RequestHandler();
        // addEndpoint returns true when the endpoint is added; the test asserts that.
        assertTrue(reqHandler.addEndpoint(Endpoint.create(gdcContext, new CalcImpl())));

        InetAddress loopback = InetAddress.getLoopbackAddress();
        // Port 0 makes the system choose a free port, and a backlog of 0 leaves the queue length
        // to the system default.
        m_server = HttpServer.create(new InetSocketAddress(loopback, 0), 0);
        m_server.createContext("/rpc", new HTTPServerEndpoint(gdcContext, reqHandler));
        m_server.start();
        // The URI takes the actual bound port from the running server.
        m_uri = new URI("http", null, loopback.getHostAddress(), m_server.getAddress().getPort(), "/rpc", null, null);
    }

    @AfterEach
    void stopServer() {
        // With a delay of 0, stop does not wait for open exchanges to finish.
        m_server.stop(0);
    }

    private Calc proxy(boolean binary) throws Exception {
        // JSON is the provider's default encoding; binary selects CBOR.
        HTTPClientTransportProvider provider = new HTTPClientTransportProvider(new RequestHandler(), m_uri);
        provider.setBinaryEncoding(binary);
        return new ProxyFactory().getProxy(Calc.class, provider);
    }

    @ParameterizedTest(name = "binary={0}")
    @ValueSource(booleans = {false, true})
    void callsRemoteProcedures(boolean binary) throws Exception {
        Calc calc = proxy(binary);
        assertEquals(5, calc.add(2, 3));
        // The non-ASCII name checks that strings survive encoding in both directions.
        assertEquals("Hello, Grüße", calc.greet("Grüße"));
    }

    @ParameterizedTest(name = "binary={0}")
    @ValueSource(booleans = {false, true})
    void failureOfTheImplementorReachesTheCaller(boolean binary) throws Exception {
        Calc calc = proxy(binary);
        ProcedureFailureException e = assertThrows(ProcedureFailureException.class, () -> calc.greet(""));
        // The exception's message carries the implementor's "no name".
        assertTrue(e.getMessage().contains("no name"), e.getMessage());
        // A later call on the same proxy succeeds.
        assertEquals(-1, calc.add(2, -3));
    }

    @Test
    void callToAProgramTheServerLacksIsRefused() throws Exception {
        Unserved unserved = new ProxyFactory().getProxy(Unserved.class,
                new HTTPClientTransportProvider(new RequestHandler(), m_uri));
        // The call fails on the client with ProgramUnavailableException rather than as a procedure
        // failure.
        assertThrows(ProgramUnavailableException.class, unserved::ping);
    }

    @Test
    void requestThatAcceptsSeveralMediaTypesIsServed() throws Exception {
        // The body is the JSON form of a call: "CALL", the program, the method, null, then the
        // arguments 2 and 3. The Accept header lists text/plain first, so the server must choose
        // the second media type it supports.
        HttpRequest request = HttpRequest.newBuilder(m_uri)
                .header("Content-Type", "application/x.egr-grpc+json")
                .header("Accept", "text/plain, application/x.egr-grpc+json")
                .POST(HttpRequest.BodyPublishers.ofString("[\"CALL\",\"test.Calc\",\"add\",null,2,3]"))
                .build();
        try (HttpClient client = HttpClient.newHttpClient()) {
            HttpResponse<String> response = client.send(request, HttpResponse.BodyHandlers.ofString());
            assertEquals(200, response.statusCode(), response.body());
            // 2 + 3 gives 5 in the response body.
            assertTrue(response.body().contains("5"), response.body());
        }
    }
}
