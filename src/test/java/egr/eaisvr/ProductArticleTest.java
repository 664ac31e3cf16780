/*
 * Before each test, setUp builds a basket on the desk sample package. It copies the shipped etc
 * and then the package into a temporary root, builds the OCD database with MakeDatabase, starts
 * the CheckedServer's HTTP side, and opens and holds a session. Proxies then stand for the
 * package, its profile, the catalog profile and the package manager. The session's project and
 * OFML manager are wrapped so the basket from BasketFactory uses a real catalog manager and OCD
 * database over those proxies. The tests insert DESK and check lookup, configuration, price and
 * image, and run the STANDARD pricing sheet through private callback methods reached by
 * reflection. stopServer releases the session and stops the HTTP servers.
 */
package egr.eaisvr;

import egr.eai.basket.ArtSpecType;
import egr.eai.basket.ArticleDataNotFoundException;
import egr.eai.basket.BItemId;
import egr.eai.basket.BasketFactory;
import egr.eai.basket.DescrType;
import egr.eai.basket.GetImageFlag;
import egr.eai.basket.GetPropDefFlag;
import egr.eai.basket.IArticleImageProvider;
import egr.eai.basket.IArticleItem;
import egr.eai.basket.IBasket;
import egr.eai.basket.IOCDArticleItem;
import egr.eai.basket.IPropertySupport;
import egr.eai.basket.ISetArticleItem;
import egr.eai.basket.InsertInfo;
import egr.eai.basket.export.IImageExportSetup;
import egr.eai.basket.pricing.DocumentCalculationFactory;
import egr.eai.basket.pricing.IDocumentCalculation;
import egr.eai.basket.pricing.IDocumentCallbacks;
import egr.eai.basket.pricing.IItemCallbacks;
import egr.eai.basket.pricing.IPricingProcedure;
import egr.eai.basket.pricing.PricingProcedureLoaderFactory;
import egr.eai.dsr.CatalogFormat;
import egr.eai.dsr.CatalogType;
import egr.eai.dsr.ICatalogProfile;
import egr.eai.dsr.IPackage;
import egr.eai.dsr.IPackageManager;
import egr.eai.dsr.IPackageProfile;
import egr.eai.dsr.PackageType;
import egr.eai.fw.IConfigFileSet;
import egr.eai.ofml.IOFMLManager;
import egr.eai.product.PropId;
import egr.eai.product.catalog.CatalogManagerFactory;
import egr.eai.product.catalog.ICatalogManager;
import egr.eai.product.ocd.IOCDProductDbManager;
import egr.eai.product.ocd.OCDProductDbManagerFactory;
import egr.eai.project.IProject;
import egr.eai.server.IServerSession;
import egr.eai.server.LockedSession;
import egr.eai.types.Money;
import egr.eai.types.Quantity;
import egr.eai.types.Version;
import egr.eai.util.CatalogId;
import egr.eai.util.PackageId;
import egr.ebase.MakeDatabase;
import egr.generic.Flags;
import egr.generic.LanguageList;
import egr.generic.gdr.GDRString;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.math.BigDecimal;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.time.LocalDate;
import java.util.Currency;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

/**
 * Product articles in a basket, on the example package of src/test/resources/egr/eaisvr/desk (the
 * files that README's package adds to an install: its registry file, data and catalog profiles, XCF
 * catalog and the inputs of its OCD product database, which egr.ebase.MakeDatabase builds here).
 * The session is one that the server's session manager opens behind the licence check; the data
 * licence of the package is not had, so its package manager and catalog profile answer as a
 * session's do once that licence has passed, and the catalog manager, catalog, OCD database and
 * basket are the project's own, made by their factories.
 */
@Timeout(60)
class ProductArticleTest {

    /**
     * Relative to the working directory, so the tests must run from the project root, as must the
     * copy of src/main/dist/etc in setUp.
     */
    private static final Path PACKAGE = Path.of("src/test/resources/egr/eaisvr/desk");
    /**
     * Every package proxy reports this id; its parts match the data/mfr/office/DE/1 directory that
     * setUp builds the database in.
     */
    private static final PackageId PACKAGE_ID = PackageId.of("mfr", "office", 1, "DE");
    private static final CatalogId CATALOG_ID = new CatalogId("MFR", "office.1");

    /**
     * JUnit injects a fresh directory for each test, so no state carries over between tests.
     */
    @TempDir
    Path root;

    private CheckedServer m_server;
    private LockedSession m_locked;
    private IBasket m_basket;

    @SuppressWarnings("unchecked")
    private static <T> T answering(Class<T> type, Map<String, Object> answers) {
        return (T) Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] { type },
            (proxy, method, args) -> answers.get(method.getName()));
    }

    /**
     * Unlike a java.util.function type, an Answer may throw checked exceptions.
     */
    private interface Answer {
        Object apply(Object[] args) throws Exception;
    }

    /** An object of the interface that answers the named methods and passes all others on. */
    @SuppressWarnings("unchecked")
    private static <T> T delegating(Class<T> type, T delegate, Map<String, Answer> answers) {
        return (T) Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] { type }, (proxy, method, args) -> {
            try {
                final Answer answer = answers.get(method.getName());
                // Answers match by method name alone, so every overload of a listed name is
                // answered, and the arguments decide nothing.
                return (answer != null) ? answer.apply(args) : method.invoke(delegate, args);
            }
            catch (InvocationTargetException e) {
                // Rethrowing the cause makes the proxy throw what the delegate threw, instead of
                // an UndeclaredThrowableException wrapping the checked InvocationTargetException.
                throw e.getCause();
            }
        });
    }

    private static void copyFiles(Path from, Path to) throws Exception {
        try (var files = Files.walk(from)) {
            // The cast turns the stream's iterator into an Iterable, so Files.copy can throw its
            // checked exceptions straight out of a plain for loop; try closes the walk's stream.
            for (Path file : (Iterable<Path>) files.filter(Files::isRegularFile)::iterator) {
                // Keeps each file's path relative to from, so the tree's layout is repeated under
                // to.
                final Path copy = to.resolve(from.relativize(file));
                Files.createDirectories(copy.getParent());
                // REPLACE_EXISTING lets the package's files overwrite shipped etc files at the
                // same path, since the package is copied second.
                Files.copy(file, copy, StandardCopyOption.REPLACE_EXISTING);
            }
        }
    }

    @BeforeEach
    void setUp() throws Exception {
        // the install's etc, with the package's files over it
        copyFiles(Path.of("src/main/dist/etc"), root.resolve("etc"));
        copyFiles(PACKAGE, root);
        final Path data = root.resolve("data/mfr/office/DE/1");
        // MakeDatabase receives the db directory, the pdata.txt input and the pdata.ebase output,
        // all inside the package's data directory copied above.
        MakeDatabase.main(new String[] { "-d", data.resolve("db").toString(), data.resolve("db/pdata.txt").toString(),
            data.resolve("db/pdata.ebase").toString() });

        final CheckedServer server = m_server = CheckedServer.initialize(root);
        // Started before any session is opened, so the fields startHttp sets in EAIServer, the
        // session manager among them, are already in place.
        server.startHttp();
        final Locale old = Locale.getDefault();
        // The session is opened under a US default locale, as the server was constructed, and the
        // old default is restored afterwards.
        Locale.setDefault(Locale.US);
        final IServerSession session;
        try {
            // The session is held until stopServer closes it.
            final UUID sessionId = server.sessionManager().openSession(List.of());
            // held as the plug-in's call holds its session
            m_locked = server.sessionManager().acquireSession(sessionId);
            session = m_locked.getSession();
        }
        finally {
            Locale.setDefault(old);
        }
        // The session's current project; it is wrapped below and not used directly by the basket.
        final IProject sessionProject = session.getProjectManager().getCurrentProject();

        // getProductDbPath is relative to getDataDir, while getProductDataPath is the absolute
        // data directory; English is the only language offered.
        final IPackage pkg = answering(IPackage.class, Map.ofEntries(Map.entry("getPackageId", PACKAGE_ID),
            Map.entry("getPackageType", PackageType.ProductWithCatalog), Map.entry("getProductDataFormat", "OCD_2.0"),
            Map.entry("getDataDir", root.resolve("data")), Map.entry("getProductDbPath", Path.of("mfr/office/DE/1/db")),
            Map.entry("getProductDataPath", data), Map.entry("getEncoding", StandardCharsets.UTF_8),
            Map.entry("getCatalogType", CatalogType.XCF), Map.entry("getCatalogVersion", new Version(1)),
            Map.entry("getCatalogFormat", CatalogFormat.CSV), Map.entry("getManufacturerId", "MFR"),
            Map.entry("getLanguages", new LanguageList("en")), Map.entry("isVisible", true)));
        // Points at office.cpr, which the package copy put under etc/data.
        final IPackageProfile pkgProf = answering(IPackageProfile.class, Map.of(
            "getProfilePath", root.resolve("etc/data/office.cpr"), "getPackage", pkg));
        // A validity from LocalDate.MIN to LocalDate.MAX makes the catalog count as valid on any
        // date.
        final ICatalogProfile catProf = answering(ICatalogProfile.class, Map.of("getCatalogId", CATALOG_ID,
            "getCatalogPackages", List.of(pkg), "getPackage", pkg, "getPackageProfile", pkgProf,
            "getManufacturerIds", List.of("MFR"), "getBrandId", "MFR",
            "getValidFrom", LocalDate.MIN, "getValidTo", LocalDate.MAX, "getReleaseDate", LocalDate.MIN));
        // Every lookup, whatever its argument, answers the one catalog profile or the one package.
        final IPackageManager pkgMng = answering(IPackageManager.class, Map.of("getCatalogProfiles", List.of(catProf),
            "getPackage", pkg, "resolvePartialPackageId", pkg));

        // The null third argument is passed exactly as shown; the manager serves the package's OCD
        // database over the proxy package manager.
        final IOCDProductDbManager ocdDbMng = OCDProductDbManagerFactory.newInstance(server, pkgMng, null);
        final ICatalogManager catMan = CatalogManagerFactory.newInstance(server, pkgMng).get();
        // Only the package and catalog managers are replaced; every other call goes to the
        // session's real project.
        final IProject project = delegating(IProject.class, sessionProject, Map.of("getPackageManager", args -> pkgMng,
            "getCatalogManager", args -> catMan));
        final IOFMLManager ofmlMng = delegating(IOFMLManager.class, sessionProject.getBasket().getOFMLManager(),
            Map.of("getOCDDatabase", args -> ocdDbMng.getProductDatabase((CatalogId) args[0], (PackageId) args[1])));
        // The basket sees the wrapped project and OFML manager but the session's own basket
        // configuration.
        m_basket = BasketFactory.newInstance(project, ofmlMng, session.getBasketConfiguration()).get();
    }

    @AfterEach
    void stopServer() {
        // Releasing the session runs first, then every HTTP server stops without delay.
        m_locked.close();
        m_server.getHttpServers().forEach(http -> http.stop(0));
    }

    private static InsertInfo desk() {
        // Only the article number is set; each caller adds the catalog, manufacturer or package it
        // looks up by.
        final InsertInfo info = new InsertInfo();
        info.setArticleNumber("DESK");
        return info;
    }

    /**
     * The lookup of an article to insert: by the catalog that the insert names, by its
     * manufacturer or by its package, the article is found in the catalog, and the item carries its
     * catalog and package ids and its manufacturer and series on. Shown on OCD inserts, since an
     * OFML article needs the OFML runtime (see README).
     */
    @Test
    void articleFoundByCatalogManufacturerOrPackage() throws Exception {
        final InsertInfo byCatalog = desk();
        byCatalog.setCatalogId(CATALOG_ID);
        final InsertInfo byManufacturer = desk();
        byManufacturer.setManufacturerId("MFR");
        final InsertInfo byPackage = desk();
        // A partial id without version and country, which must still resolve to the full
        // PACKAGE_ID asserted below.
        byPackage.setArticlePackageId(PackageId.of("mfr", "office"));
        for (InsertInfo info : List.of(byCatalog, byManufacturer, byPackage)) {
            final BItemId id = m_basket.insertOCDArticle(m_basket.getTopFolderId(), BItemId.NULL, info);
            final IOCDArticleItem item = (IOCDArticleItem) m_basket.getItem(id);
            assertEquals(CATALOG_ID, item.getCatalogId());
            assertEquals(PACKAGE_ID, item.getConfiguration().getProductDatabase().getPackageId());
            assertEquals(List.of("MFR", "OFFICE"), List.of(item.getManufacturerId(), item.getSeriesId()));
            // Deleting the item leaves the basket empty before the next way of looking it up is
            // tried.
            m_basket.deleteItems(List.of(id), Flags.empty());
        }

        // a package that the catalog's article is not from
        final InsertInfo byOtherPackage = desk();
        // The catalog's DESK does not come from this package, so the lookup must fail and not fall
        // back to another package.
        byOtherPackage.setArticlePackageId(PackageId.of("mfr", "chairs"));
        assertThrows(ArticleDataNotFoundException.class,
            () -> m_basket.insertOCDArticle(m_basket.getTopFolderId(), BItemId.NULL, byOtherPackage));
    }

    /**
     * The OCD job as the program's Java callers (its plug-ins) run it: DESK inserted by its
     * manufacturer, read as the Basket service reads an item's properties and choice lists,
     * configured to OAK and L, then its text, final article number, price (45.00 more for OAK
     * through $VARCOND) and its image generated on request.
     */
    @Test
    void ocdArticleConfiguredAndPriced() throws Exception {
        final InsertInfo info = desk();
        info.setManufacturerId("MFR");
        final IOCDArticleItem item = (IOCDArticleItem) m_basket.getItem(
            m_basket.insertOCDArticle(m_basket.getTopFolderId(), BItemId.NULL, info));
        final LanguageList en = new LanguageList("en");

        // A freshly inserted DESK with its default values must be consistent.
        assertFalse(item.hasInconsistency(true));
        // The package gives DESK no packaging data, so its width is invalid and not zero.
        assertEquals(Quantity.INVALID, item.getArticlePackagingInfo().getWidth());
        final IPropertySupport props = (IPropertySupport) item;
        // each list begins with the property's undefined value
        assertEquals(List.of(List.of("@VOID", "white", "oak"), List.of("@VOID", "small", "large")),
            props.getPropertyDefinitions(en, GetPropDefFlag.FetchChoiceList.flags()).stream()
                .map(def -> def.getChoiceValues().stream().map(value -> value.text).toList()).toList());

        // Both properties belong to the DESKPC property class; values are given as the codes OAK
        // and L, not as their texts.
        props.setPropertyValue(new PropId("DESKPC", "COLOR"), GDRString.of("OAK"));
        props.setPropertyValue(new PropId("DESKPC", "SIZE"), GDRString.of("L"));
        assertEquals("Office desk", item.getDescription(DescrType.Short, en).toPlainString());
        assertEquals("DESK", item.getArticleSpec(ArtSpecType.Final));
        // The price is 345.00 and OAK adds 45.00, so the base price is 300.00; the currency is
        // EUR.
        assertEquals(new Money(new BigDecimal("345.00"), Currency.getInstance("EUR")), item.getSalesPrice());

        // an image provider in the place of the export's (which refuses without its licence): it
        // has no image of the article until it is asked to make one
        final URI image = root.resolve("var/session-cache/desk.jpg").toUri();
        m_basket.registerArticleImageProvider(new IArticleImageProvider() {
            public URI getGeneratedArticleImage(IArticleItem article, IImageExportSetup setup, boolean generate) {
                return generate ? image : null;
            }

            public URI getGeneratedArticleImage(ISetArticleItem articleSet, IImageExportSetup setup, boolean generate) {
                return null;
            }
        });
        // UseCache alone reaches the provider with generate false, so it gives null and no image
        // exists yet.
        assertNull(item.getGeneratedImage(GetImageFlag.UseCache.flags()));
        // USE_CACHE_OR_GENERATE lets the provider be asked with generate true, and it returns the
        // URI.
        assertEquals(image, item.getGeneratedImage(GetImageFlag.USE_CACHE_OR_GENERATE));
    }

    /**
     * The price sheet of DESK with OAK: the shipped STANDARD procedure over the item, joined as
     * Basket.addPriceCalculation joins them (its licensed feature is off here), gives the base price
     * and the surcharge as net value, in EUR and in USD at the sample rate of etc/currencies.cfg.
     */
    @Test
    void standardSheetOfAnOCDArticle() throws Exception {
        final InsertInfo info = desk();
        info.setManufacturerId("MFR");
        final IOCDArticleItem item = (IOCDArticleItem) m_basket.getItem(
            m_basket.insertOCDArticle(m_basket.getTopFolderId(), BItemId.NULL, info));
        ((IPropertySupport) item).setPropertyValue(new PropId("DESKPC", "COLOR"), GDRString.of("OAK"));

        // The method is looked up on the basket's runtime class, so it must be declared there and
        // not in a superclass.
        final Method docCallbacks = m_basket.getClass().getDeclaredMethod("getDocumentCalculationCallbacks");
        // Found by class name and invoked on the item below, which must therefore be an instance
        // of that class.
        final Method itemCallbacks = Class.forName("egr.eai.impl.basket.ArticleItem")
            .getDeclaredMethod("getItemCalculationCallbacks");
        docCallbacks.setAccessible(true);
        itemCallbacks.setAccessible(true);
        final IServerSession session = m_locked.getSession();
        // STANDARD comes from etc/pricing, which setUp copied from the shipped etc.
        final IPricingProcedure standard = PricingProcedureLoaderFactory.newInstance(session.getApplication(),
            root.resolve("etc/pricing"), IConfigFileSet.getDefault()).getPricingProcedure("STANDARD");
        // 379.50 USD is 345.00 EUR times 1.1, the sample rate taken from etc/currencies.cfg.
        for (Money netValue : List.of(new Money(new BigDecimal("345.00"), Currency.getInstance("EUR")),
            new Money(new BigDecimal("379.50"), Currency.getInstance("USD")))) {
            // A new document calculation for each currency, over the basket's document callbacks.
            final IDocumentCalculation calc = DocumentCalculationFactory.newCalculation(session, standard,
                (IDocumentCallbacks) docCallbacks.invoke(m_basket), netValue.getCurrency());
            // The item calculation over the item's callbacks must give the expected net value in
            // the line tagged NET_VALUE.
            assertEquals(netValue, calc.newItemCalculation((IItemCallbacks) itemCallbacks.invoke(item)).get()
                .getLineByTag("NET_VALUE").getValue());
        }
    }
}
