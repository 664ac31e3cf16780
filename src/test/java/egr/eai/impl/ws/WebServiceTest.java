/*
 * Publishes the session and basket web services on a loopback JDK HTTP server and drives them with
 * SOAP 1.1 envelopes posted through java.net.http, checking the status code and the response text.
 * Each session manager is a dynamic proxy. The first test's manager knows no session, so every
 * basket call ends in a SOAP fault carrying its UnknownSessionException message. The second test's
 * manager hands out one SessionLock around a proxied IServerSession whose log handler sits in a
 * one-slot array that both the proxy and the test read. The server is stopped in finally, so its
 * port is freed even when an assertion fails.
 */
package egr.eai.impl.ws;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sun.net.httpserver.HttpServer;

import egr.eai.fw.ILogHandler;
import egr.eai.fw.LogFacility;
import egr.eai.fw.LogLevel;
import egr.eai.fw.LogRecord;
import egr.eai.fw.app.Application;
import egr.eai.fw.app.ThroughputThrottle;
import egr.eai.http.IOFMLDataServer;
import egr.eai.http.ISimpleHttpServer;
import egr.eai.http.OFMLDataServerFactory;
import egr.eai.http.SimpleHttpServerFactory;
import egr.eai.server.IServerSession;
import egr.eai.server.ISessionManager;
import egr.eai.server.LockedSession;
import egr.eai.server.SessionLock;
import egr.eai.server.UnknownSessionException;
import egr.eai.types.Version;
import egr.eai.util.FactoryLoader;
import egr.eai.ws.BasicWebService;
import egr.eai.ws.BasketWebServiceFactory;
import egr.eai.ws.SessionWebServiceFactory;

import java.lang.reflect.Proxy;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Path;
import java.time.Duration;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The session and basket web services as the server publishes them: made by their factories,
 * published with JAX-WS on an HTTP server and called with SOAP envelopes. Sessions come from the
 * server's session manager, which exists only once the server has passed its licence check; no
 * licence is granted here, so the manager has no session and the basket service refuses to work.
 */
class WebServiceTest {

	static {
		// Runs once, when the class is loaded and before any test asks a factory for an
		// implementation, so that FactoryLoader resolves implementations through this test's class
		// loader.
		FactoryLoader.setClassLoader(WebServiceTest.class.getClassLoader());
	}

	@Test
	void servicesAnswerOverSoapAndTheBasketNeedsASession(@TempDir Path root) throws Exception {
		// The same loader builds the proxies and becomes the context loader of request threads, so
		// the service code and the proxied interfaces see the same classes.
		final ClassLoader loader = WebServiceTest.class.getClassLoader();
		final Application app = newApplication(root);
		// The getOpenSessionCount answer of 0 makes hasOpenSession return false. acquireSession
		// throws UnknownSessionException with the requested id filled into the pattern, so the
		// fault text carries that id. Any other method throws UnsupportedOperationException with
		// the method's name, so an unexpected use of the manager shows up instead of passing
		// quietly as null.
		final ISessionManager sessions = (ISessionManager)Proxy.newProxyInstance(loader,
				new Class<?>[] { ISessionManager.class }, (proxy, method, args) -> switch (method.getName()) {
				case "getOpenSessionCount" -> 0;
				case "acquireSession" -> throw new UnknownSessionException("unknown session: %s", args[0]);
				default -> throw new UnsupportedOperationException(method.getName());
				});
		final ThroughputThrottle throttle = ThroughputThrottle.newInstance(Integer.MAX_VALUE);
		// Port 0 lets the system pick a free port, which is read back through getAddress to build
		// the URLs. A backlog of 0 means the system default.
		final HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		// The OFML data server and the simple HTTP server are both registered on the one
		// HttpServer under the root path. The basket factory takes both of them, the session
		// factory only the HTTP server.
		final IOFMLDataServer dataServer = OFMLDataServerFactory.newInstance(app, List.of(server), "/", "/OFML/data/");
		final ISimpleHttpServer httpServer = SimpleHttpServerFactory.newInstance(app, List.of(server), "/");
		final List<BasicWebService<?>> services = List.of(
				SessionWebServiceFactory.newInstance(app, throttle, sessions, httpServer),
				BasketWebServiceFactory.newInstance(app, throttle, sessions, dataServer, httpServer));
		// As the server's request executor does, requests run with the program's class loader.
		server.setExecutor(request -> {
			// The context loader is set before the exchange runs, so code that looks classes up
			// through the thread's context loader finds the test's classes.
			Thread.currentThread().setContextClassLoader(loader);
			request.run();
		});
		// The server is started before the endpoints are published; contexts can still be added to
		// a running HttpServer.
		server.start();
		try {
			// Each service names its own context below "/". The calls below reach them as
			// /EAI/Session and /EAI/Basket.
			for (BasicWebService<?> service : services) {
				service.createEndpoint().publish(server.createContext(service.getContextPath("/")));
			}
			final String base = "http://127.0.0.1:" + server.getAddress().getPort() + "/EAI/";

			// hasOpenSession takes no arguments, so the body is an empty element in the service
			// namespace.
			final HttpResponse<String> open = call(base + "Session",
					"<s:hasOpenSession xmlns:s=\"http://ws.eai.egr/\"/>");
			assertEquals(200, open.statusCode(), open.body());
			assertTrue(open.body().contains("<return>false</return>"), open.body());

			// The id is fresh and random, so the manager cannot know it, and the fault must echo
			// it back word for word.
			final UUID sessionId = UUID.randomUUID();
			final HttpResponse<String> insert = call(base + "Basket",
					"<b:insertUserArticle xmlns:b=\"http://basket.ws.eai.egr/\"><sessionId>" + sessionId
					+ "</sessionId><fatherId/><beforeId/><shortText>Chair</shortText></b:insertUserArticle>");
			// A SOAP fault comes back as HTTP 500. Its faultstring is the exception message,
			// "unknown session: " followed by the id, and its detail names BasketServiceFault.
			assertEquals(500, insert.statusCode(), insert.body());
			assertTrue(insert.body().contains("<faultstring>unknown session: " + sessionId + "</faultstring>"),
					insert.body());
			assertTrue(insert.body().contains("BasketServiceFault"), insert.body());

			// A view template with column widths is read before the session is looked up.
			final HttpResponse<String> view = call(base + "Basket",
					"<b:addBasketView xmlns:b=\"http://basket.ws.eai.egr/\"><sessionId>" + sessionId
					+ "</sessionId><template viewId=\"prices\"><columnWidths columnId=\"Price\" width=\"80\"/>"
					+ "</template></b:addBasketView>");
			// No status code is checked here. The assertion only needs the template to have been
			// parsed and the request to have reached the session lookup, which fails as before.
			assertTrue(view.body().contains("<faultstring>unknown session: " + sessionId + "</faultstring>"),
					view.body());
		}
		finally {
			// stop(0) shuts down at once, without waiting for exchanges still in progress.
			server.stop(0);
		}
	}

	/**
	 * A client keeps stack traces in its session log and then turns them off: the records the log
	 * holds lose their stack traces, and the log keeps its records.
	 */
	@Test
	void sessionLogDropsStoredStackTracesWhenTheClientTurnsThemOff(@TempDir Path root) throws Exception {
		final ClassLoader loader = WebServiceTest.class.getClassLoader();
		final Application app = newApplication(root);
		// A one-element array, because the lambda must both store the handler the service installs
		// and hand it back, and a captured local variable would have to be effectively final.
		final ILogHandler[] logHandler = { null };
		// Only getApplication and the log handler pair are backed. Every other method answers
		// null, so a method with a primitive return type called on this proxy would fail with a
		// NullPointerException.
		final IServerSession session = (IServerSession)Proxy.newProxyInstance(loader,
				new Class<?>[] { IServerSession.class }, (proxy, method, args) -> switch (method.getName()) {
				case "getApplication" -> app;
				case "getLogHandler" -> logHandler[0];
				case "setSessionLogHandler" -> logHandler[0] = (ILogHandler)args[0];
				default -> null;
				});
		// The SessionLock wraps the proxy, and acquireSession below returns this same lock for
		// whatever id it is given.
		final LockedSession locked = new SessionLock(session);
		final ISessionManager sessions = (ISessionManager)Proxy.newProxyInstance(loader,
				new Class<?>[] { ISessionManager.class }, (proxy, method, args) -> switch (method.getName()) {
				case "acquireSession" -> locked;
				default -> throw new UnsupportedOperationException(method.getName());
				});
		final HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		final BasicWebService<?> service = SessionWebServiceFactory.newInstance(app,
				ThroughputThrottle.newInstance(Integer.MAX_VALUE), sessions,
				SimpleHttpServerFactory.newInstance(app, List.of(server), "/"));
		server.start();
		try {
			service.createEndpoint().publish(server.createContext(service.getContextPath("/")));
			final String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/EAI/Session";
			// The id is random and ignored by the manager. It is wrapped in its element once and
			// reused for all three calls.
			final String sessionId = "<sessionId>" + UUID.randomUUID() + "</sessionId>";

			// The test relies on this call leaving a handler in the slot through
			// setSessionLogHandler; if it does not, the log call below throws a
			// NullPointerException.
			final HttpResponse<String> keep = call(url, "<s:configureSessionLog xmlns:s=\"http://ws.eai.egr/\">"
					+ sessionId + "<enable>true</enable><config storeStackTrace=\"true\"/></s:configureSessionLog>");
			assertEquals(200, keep.statusCode(), keep.body());
			// The record is logged straight into the installed handler, with an exception attached
			// so that there is a stack trace to store. The later check looks for the exception's
			// message, "disk full", not the record's own text.
			logHandler[0].log(new LogRecord(LogLevel.Error, false, LogFacility.get(WebServiceTest.class), null,
					new IllegalStateException("disk full"), "export failed"));

			// Logging stays enabled; only storeStackTrace changes, from true to false.
			final HttpResponse<String> drop = call(url, "<s:configureSessionLog xmlns:s=\"http://ws.eai.egr/\">"
					+ sessionId + "<enable>true</enable><config storeStackTrace=\"false\"/></s:configureSessionLog>");
			assertEquals(200, drop.statusCode(), drop.body());
			// reset false, so reading the log does not also empty it.
			final HttpResponse<String> log = call(url, "<s:getSessionLog xmlns:s=\"http://ws.eai.egr/\">"
					+ sessionId + "<reset>false</reset></s:getSessionLog>");
			// The record is still in the log after the reconfiguration, yet no stackTrace element
			// is left in the response.
			assertTrue(log.body().contains("<message>disk full</message>"), log.body());
			assertFalse(log.body().contains("<stackTrace"), log.body());
		}
		finally {
			server.stop(0);
		}
	}

	/**
	 * An application without a licence. Its default currency comes from the default locale, which
	 * names a country where the server runs, as its start scripts set one.
	 */
	private static Application newApplication(Path root) {
		// The default locale is saved and set to Locale.US only while the Application is built. It
		// is restored in finally even if the constructor throws, so the change does not leak into
		// other tests.
		final Locale old = Locale.getDefault();
		Locale.setDefault(Locale.US);
		try {
			return new Application(root, "egr", "test", new Version(1, 0));
		}
		finally {
			Locale.setDefault(old);
		}
	}

	/**
	 * Wraps the body in a SOAP 1.1 envelope and posts it as text/xml with UTF-8. The 30-second
	 * timeout makes a hung server fail the test instead of blocking it, and every call builds a
	 * new HttpClient.
	 */
	private static HttpResponse<String> call(String url, String body) throws Exception {
		final String envelope = "<S:Envelope xmlns:S=\"http://schemas.xmlsoap.org/soap/envelope/\"><S:Body>"
				+ body + "</S:Body></S:Envelope>";
		final HttpRequest request = HttpRequest.newBuilder(URI.create(url))
				.timeout(Duration.ofSeconds(30))
				.header("Content-Type", "text/xml; charset=utf-8")
				.POST(HttpRequest.BodyPublishers.ofString(envelope))
				.build();
		return HttpClient.newHttpClient().send(request, HttpResponse.BodyHandlers.ofString());
	}
}
