/*
 * Publishes the project and catalog services through their factories on a loopback HttpServer and
 * posts one SOAP envelope per call, checking the response text. sessions builds a proxied session
 * manager that knows only SESSION_ID and returns a SessionLock around a proxied server session;
 * its project manager returns the given project for every method. call creates, starts and stops a
 * fresh server per request, and the AfterEach method stops one left running by a failed call. The
 * catalog test builds a real package manager and catalog manager from a startup file proxy that
 * lists nothing.
 */
package egr.eai.ws;

import static org.junit.jupiter.api.Assertions.assertTrue;

import egr.eai.dsr.IPackageManager;
import egr.eai.dsr.PackageManagerFactory;
import egr.eai.fw.IApplication;
import egr.eai.fw.IStartupFile;
import egr.eai.fw.IThroughputThrottle;
import egr.eai.fw.app.Application;
import egr.eai.fw.app.Locale;
import egr.eai.fw.app.ThroughputThrottle;
import egr.eai.product.catalog.CatalogManagerFactory;
import egr.eai.product.catalog.ICatalogManager;
import egr.eai.project.IProject;
import egr.eai.project.IProjectManager;
import egr.eai.server.IServerSession;
import egr.eai.server.ISessionManager;
import egr.eai.server.LockedSession;
import egr.eai.server.SessionLock;
import egr.eai.server.UnknownSessionException;
import egr.eai.types.Version;
import egr.eai.util.FactoryLoader;

import com.sun.net.httpserver.HttpServer;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Proxy;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.List;
import java.util.UUID;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The project and catalog jobs of a web service client, over SOAP on HTTP. The server checks its
 * licence before it publishes anything, so the services are published here the way the server
 * publishes them, through their factories, on 127.0.0.1 and a port the system picks. The session
 * stands for one that the session service opened; its application has no licence.
 */
class WebServiceJobsTest {

    static {
        // The factories are looked up through the class loader that loaded this test.
        FactoryLoader.setClassLoader(WebServiceJobsTest.class.getClassLoader());
    }

    /**
     * One random id for the whole class: the manager proxy accepts it and throws
     * UnknownSessionException for any other.
     */
    private static final UUID SESSION_ID = UUID.randomUUID();

    /**
     * JUnit injects a fresh temporary directory for each test, and it serves as the application
     * root.
     */
    @TempDir
    Path root;

    /**
     * The server of the call in progress, kept in a field so that stop can shut it down if call
     * throws before doing so itself.
     */
    private HttpServer server;

    @AfterEach
    void stop() {
        // After a normal call the field is already null, so this only acts after a failure.
        if (server != null)
            server.stop(0);
    }

    /**
     * A client opens a session and asks the project service for a new project of a project group.
     * The project store is a licensed feature: without the licence the call is refused.
     */
    @Test
    void newProjectIsRefusedWithoutTheProjectStoreLicence() throws Exception {
        Application app = newApplication();
        // With a null project, every method of the session's project manager answers null.
        BasicWebService<?> service = ProjectWebServiceFactory.newInstance(app, throttle(), sessions(app, null));
        String response = call(service, "<p:newProject xmlns:p=\"http://project.ws.eai.egr/\"><sessionId>"
                + SESSION_ID + "</sessionId><projectGroup>sales</projectGroup></p:newProject>");
        // The refusal comes back as a SOAP fault with this message and a ProjectServiceFault
        // detail.
        assertTrue(response.contains("<faultstring>project store not available</faultstring>"), response);
        assertTrue(response.contains("ProjectServiceFault"), response);
    }

    /**
     * A client lists the top level of the catalogs of its session. The catalog manager is made
     * from the session's package manager as the session manager makes it. That manager lists only
     * the catalogs of registered packages that pass its catalog licence check; here it has none,
     * so the list is empty, and a catalog that is not there is an invalid argument.
     */
    @Test
    void catalogTopLevelListsOnlyRegisteredCatalogs() throws Exception {
        Application app = newApplication();
        // The startup file answers ISO-8859-1 as its default encoding and an empty list for every
        // other method, so no package is registered.
        IPackageManager packages = PackageManagerFactory.newInstance(app, Version.NULL,
                proxy(IStartupFile.class, (p, m, a) -> switch (m.getName()) {
                case "getDefaultEncoding" -> StandardCharsets.ISO_8859_1;
                default -> List.of();
                }));
        ICatalogManager catalogs = CatalogManagerFactory.newInstance(app, packages).get();
        // The project answers only getCatalogManager, with the manager built above, and null for
        // everything else.
        IProject project = proxy(IProject.class, (p, m, a) -> m.getName().equals("getCatalogManager") ? catalogs : null);
        BasicWebService<?> service = CatalogWebServiceFactory.newInstance(app, throttle(), sessions(app, project), null);

        String top = call(service, "<c:listCatalogItems xmlns:c=\"http://catalog.ws.eai.egr/\"><sessionId>"
                + SESSION_ID + "</sessionId></c:listCatalogItems>");
        // An empty response element means the top level holds no items.
        assertTrue(top.contains("<ns2:listCatalogItemsResponse xmlns:ns2=\"http://catalog.ws.eai.egr/\"/>"), top);

        String unknown = call(service, "<c:listCatalogItems xmlns:c=\"http://catalog.ws.eai.egr/\"><sessionId>"
                + SESSION_ID + "</sessionId><path>XYZ:abc</path></c:listCatalogItems>");
        // The path names a catalog that does not exist, and the fault reports it as an invalid
        // argument naming that path.
        assertTrue(unknown.contains("<faultstring>invalid argument"), unknown);
        assertTrue(unknown.contains("catalog 'XYZ:abc' not found"), unknown);
    }

    /**
     * Publishes the service as the server does and posts one SOAP request to it.
     */
    private String call(BasicWebService<?> service, String body) throws Exception {
        // Port 0 lets the system choose a free port, which is then read back for the URL.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.start();
        service.createEndpoint().publish(server.createContext(service.getContextPath("/")));
        // The URL path is the service's own context path, the same one it was published under.
        URI uri = URI.create("http://127.0.0.1:" + server.getAddress().getPort() + service.getContextPath("/"));
        HttpRequest request = HttpRequest.newBuilder(uri)
                .header("Content-Type", "text/xml; charset=utf-8")
                .POST(HttpRequest.BodyPublishers.ofString(
                        "<S:Envelope xmlns:S=\"http://schemas.xmlsoap.org/soap/envelope/\"><S:Body>" + body
                        + "</S:Body></S:Envelope>"))
                .build();
        HttpResponse<String> response = HttpClient.newHttpClient().send(request, HttpResponse.BodyHandlers.ofString());
        // The server is stopped and the field cleared as soon as the response has arrived, so the
        // next call can create a new one.
        server.stop(0);
        server = null;
        return response.body();
    }

    /**
     * An application without a licence. Its default currency comes from the default locale, which
     * names a country where the server runs, as its start scripts set one.
     */
    private Application newApplication() {
        // java.util.Locale is written out in full because Locale here is the imported
        // egr.eai.fw.app.Locale. The default is restored in finally even if the constructor
        // throws.
        java.util.Locale old = java.util.Locale.getDefault();
        java.util.Locale.setDefault(java.util.Locale.US);
        try {
            return new Application(root, "egr", "test", new Version(1, 0));
        }
        finally {
            java.util.Locale.setDefault(old);
        }
    }

    private static IThroughputThrottle throttle() {
        return ThroughputThrottle.newInstance(Integer.MAX_VALUE);
    }

    /**
     * The session manager knows one session, of the given application, with the given current
     * project.
     */
    private static ISessionManager sessions(IApplication app, IProject project) throws Exception {
        // This is egr.eai.fw.app.Locale, built from the text "en_US", and the session returns it
        // from getLocale.
        Locale locale = new Locale("en_US");
        IProjectManager projects = proxy(IProjectManager.class, (p, m, a) -> project);
        // The session answers only getApplication, getLocale and getProjectManager; everything
        // else is null.
        IServerSession session = proxy(IServerSession.class, (p, m, a) -> switch (m.getName()) {
            case "getApplication" -> app;
            case "getLocale" -> locale;
            case "getProjectManager" -> projects;
            default -> null;
            });
        LockedSession locked = new SessionLock(session);
        return proxy(ISessionManager.class, (p, m, a) -> {
            // UUID.equals compares the argument with SESSION_ID, so any other id, or an argument
            // that is not a UUID, is unknown. Every method other than acquireSession answers null.
            if (m.getName().equals("acquireSession") && !SESSION_ID.equals(a[0]))
                throw new UnknownSessionException("unknown session");
            return m.getName().equals("acquireSession") ? locked : null;
        });
    }

    @SuppressWarnings("unchecked")
    private static <T> T proxy(Class<T> type, InvocationHandler handler) {
        // The proxy is defined in this test's class loader, the same loader FactoryLoader was
        // given.
        return (T) Proxy.newProxyInstance(WebServiceJobsTest.class.getClassLoader(), new Class<?>[] { type }, handler);
    }
}
