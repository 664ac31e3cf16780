/*
 * Opens the catalog of one XCF package through the catalog manager factory, then checks its node
 * tree and its search, in two languages and with a filter. openCatalog writes the three CSV tables
 * of the package's cat directory. It then wires proxies for the application, data cache, package,
 * package profile, catalog profile and package manager. Any method they do not answer falls
 * through to HOST. The store is created before the application proxy that serves it as the OFML
 * data cache.
 */
package egr.eai.impl.product.catalog;

import static org.junit.jupiter.api.Assertions.assertEquals;

import egr.eai.dsr.CatalogFormat;
import egr.eai.dsr.CatalogType;
import egr.eai.dsr.ICatalogProfile;
import egr.eai.dsr.IPackage;
import egr.eai.dsr.IPackageManager;
import egr.eai.dsr.IPackageProfile;
import egr.eai.exceptions.OperationNotSupportedException;
import egr.eai.fw.IApplication;
import egr.eai.fw.ServiceNotSupportedException;
import egr.eai.fw.datastore.DataStoreFactory;
import egr.eai.fw.datastore.IDataStore;
import egr.eai.product.catalog.CatalogItemType;
import egr.eai.product.catalog.CatalogManagerFactory;
import egr.eai.product.catalog.DisplayMode;
import egr.eai.product.catalog.ICatalog;
import egr.eai.product.catalog.ICatalogManager;
import egr.eai.product.catalog.ICatalogNode;
import egr.eai.product.catalog.SearchFlag;
import egr.eai.product.catalog.SearchParameterSet;
import egr.eai.product.ofml.IOFMLDataCache;
import egr.eai.types.Version;
import egr.eai.util.CatalogId;
import egr.eai.util.FactoryLoader;
import egr.eai.util.PackageId;
import egr.epr.LanguageTag;
import egr.generic.Flags;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The catalog job behind the package manager's licence check: the catalog manager opens the
 * catalog of a manufacturer's package, read from its XCF tables into the OFML data store, and
 * lists its top level.
 */
class CatalogManagerTest {

    static {
        // The factories are looked up through the class loader that loaded this test.
        FactoryLoader.setClassLoader(CatalogManagerTest.class.getClassLoader());
    }

    @Test
    void listsTheTopLevelOfAPackageCatalog(@TempDir Path root) throws Exception {
        // Each text row is key, an empty field, language, and text.
        ICatalog catalog = openCatalog(root, "DESKS;;en;Desks\nD100;;en;Desk\nCHAIRS;;en;Chairs\nC200;;en;Chair\n");
        // An empty path lists the top level; the flags admit folders and articles.
        List<? extends ICatalogNode> top = catalog.listNodes(DisplayMode.Configuration,
                new Flags<>(CatalogItemType.Folder, CatalogItemType.Article), List.of());
        // Only the two level-1 folders are at the top, in the order of structure.csv.
        assertEquals(List.of("desk:DESKS$", "desk:CHAIRS$"), top.stream().map(ICatalogNode::getName).toList());
        assertEquals("Desks", top.get(0).getText(List.of(LanguageTag.getInstance("en"))));
        // Giving the DESKS node as the path lists its one child, the article D100.
        List<? extends ICatalogNode> desks = catalog.listNodes(DisplayMode.Configuration,
                new Flags<>(CatalogItemType.Folder, CatalogItemType.Article), List.of("desk:DESKS$"));
        assertEquals(List.of(CatalogItemType.Article), desks.stream().map(ICatalogNode::getItemType).toList());
    }

    /**
     * The catalog search, in German and in English, through the search index that the first
     * search builds; each language's analysis drops its stop words, read from the stop-word lists
     * that ship beside the analyzer.
     */
    @Test
    void searchesTheCatalogInGermanAndEnglish(@TempDir Path root) throws Exception {
        // Every key has both a German and an English text.
        ICatalog catalog = openCatalog(root, "DESKS;;de;Tische\nDESKS;;en;Desks\nD100;;de;Der Schreibtisch\n"
                + "D100;;en;The desk\nCHAIRS;;de;Stühle\nCHAIRS;;en;Chairs\nC200;;de;Ein Stuhl\nC200;;en;A chair\n");
        // Searching in German finds D100 through the word Schreibtisch in its text.
        assertEquals(List.of("D100$"), search(catalog, "de", "Schreibtisch"));
        // Article is the only item type searched, so the folder CHAIRS is not among the hits.
        assertEquals(List.of("C200$"), search(catalog, "en", "chair"));
        // der and the both occur in D100's texts, yet each search finds nothing.
        assertEquals(List.of(), search(catalog, "de", "der"));
        assertEquals(List.of(), search(catalog, "en", "the"));
    }

    /** A filter whose AND operands are all negated keeps every hit that none of them names. */
    @Test
    void filtersWithNegatedTermsOnly(@TempDir Path root) throws Exception {
        ICatalog catalog = openCatalog(root, "DESKS;;en;Desks\nD100;;en;Desk\nCHAIRS;;en;Chairs\nC200;;en;Chair\n");
        // The query matches both articles. The filter drops D100 despite the lower case, and e300
        // names no article, so C200 stays.
        assertEquals(List.of("C200$"), search(catalog, "en", "desk chair", "NOT ban:d100 AND NOT ban:e300"));
    }

    private static List<String> search(ICatalog catalog, String language, String query) throws Exception {
        return search(catalog, language, query, "");
    }

    private static List<String> search(ICatalog catalog, String language, String query, String filter) throws Exception {
        // The search runs in Configuration mode over articles only, with the one language given
        // and the filter, which is empty in the three-argument form.
        return catalog.search(new SearchParameterSet(DisplayMode.Configuration, new Flags<>(SearchFlag.ViewItems),
                List.of(), List.of(LanguageTag.getInstance(language)), new Flags<>(CatalogItemType.Article), query, filter), 0, 10)
                .getScoredNodes().stream().map(n -> n.getNode().getName()).toList();
    }

    /** The catalog of the package xyz/desk/1, its articles D100 in folder DESKS and C200 in CHAIRS, with these texts. */
    private static ICatalog openCatalog(Path root, String texts) throws Exception {
        Path cat = Files.createDirectories(root.resolve("data/xyz/desk/1/cat"));
        // Rows are key, an empty field, level, and kind. F marks folders on level 1 and A articles
        // on level 2, which are listed under the folder before them.
        Files.writeString(cat.resolve("structure.csv"), "DESKS;;1;F\nD100;;2;A\nCHAIRS;;1;F\nC200;;2;A\n");
        Files.writeString(cat.resolve("article.csv"), "DESKS;;;;S;15\nD100;;;;S;15\nCHAIRS;;;;S;15\nC200;;;;S;15\n");
        Files.writeString(cat.resolve("text.csv"), texts);
        // The package profile file is empty; the profile proxy returns its path.
        Path profile = Files.writeString(root.resolve("xyz.cfg"), "");

        IDataStore store = DataStoreFactory.newInstance(host(IApplication.class), "bdb", root, "ofml");
        // Every call on this cache answers with the store.
        IOFMLDataCache cache = proxy(IOFMLDataCache.class, (p, m, a) -> store);
        // Only a request for IOFMLDataCache is served. getUserAppDir gives the temp root, and
        // every other service and method falls through to HOST.
        IApplication app = proxy(IApplication.class, (p, m, a) -> switch (m.getName()) {
            case "getAppService" -> a[0] == IOFMLDataCache.class ? cache : HOST.invoke(p, m, a);
            case "getUserAppDir" -> root;
            default -> HOST.invoke(p, m, a);
            });

        PackageId pkgId = PackageId.of("xyz", "desk", 1);
        // The package declares an XCF catalog, version 1.0, in CSV format and UTF-8.
        // Files.writeString above writes UTF-8, so the German ü in the texts matches.
        IPackage pkg = proxy(IPackage.class, (p, m, a) -> switch (m.getName()) {
            case "getPackageId" -> pkgId;
            // cat.getParent() is the package directory data/xyz/desk/1.
            case "getProductDataPath" -> cat.getParent();
            case "getCatalogType" -> CatalogType.XCF;
            case "getCatalogVersion" -> new Version(1, 0);
            case "getCatalogFormat" -> CatalogFormat.CSV;
            case "getEncoding" -> StandardCharsets.UTF_8;
            case "isVisible" -> true;
            default -> HOST.invoke(p, m, a);
            });
        IPackageProfile pkgProfile = proxy(IPackageProfile.class, (p, m, a) -> switch (m.getName()) {
            case "getProfilePath" -> profile;
            case "getPackage" -> pkg;
            default -> HOST.invoke(p, m, a);
            });
        ICatalogProfile catProfile = proxy(ICatalogProfile.class, (p, m, a) -> switch (m.getName()) {
            // The same id, xyz and 0, is passed to getCatalog at the end.
            case "getCatalogId" -> new CatalogId("xyz", 0);
            case "getPackageProfile" -> pkgProfile;
            case "getCatalogPackages", "getPackages" -> List.of(pkg);
            case "getPackage" -> pkg;
            case "getManufacturers", "getManufacturerIds" -> List.of("xyz");
            default -> HOST.invoke(p, m, a);
            });
        IPackageManager packages = proxy(IPackageManager.class, (p, m, a) -> switch (m.getName()) {
            // The package manager lists this one catalog profile.
            case "getCatalogProfiles" -> List.of(catProfile);
            default -> HOST.invoke(p, m, a);
            });

        ICatalogManager manager = CatalogManagerFactory.newInstance(app, packages).get();
        return manager.getCatalog(new CatalogId("xyz", 0));
    }

    /**
     * A proxy that answers every call through HOST.
     */
    private static <T> T host(Class<T> type) {
        return proxy(type, HOST);
    }

    @SuppressWarnings("unchecked")
    private static <T> T proxy(Class<T> type, InvocationHandler handler) {
        return (T) Proxy.newProxyInstance(CatalogManagerTest.class.getClassLoader(), new Class<?>[] { type }, handler);
    }

    /** What the host program leaves unset: no services, empty answers. */
    private static final InvocationHandler HOST = (p, m, a) -> {
        // A request for any service throws, as an unset service would, and getProperties throws
        // instead of returning null.
        if (m.getName().equals("getAppService"))
            throw new ServiceNotSupportedException((Class<?>) a[0]);
        if (m.getName().equals("getProperties"))
            throw new OperationNotSupportedException(IApplication.class, "getProperties");
        // The remaining calls are answered by return type: false, 0, the empty string or an empty
        // list. A null for a primitive would throw, and a null String or List would reach the
        // caller.
        Class<?> type = m.getReturnType();
        if (type == boolean.class)
            return false;
        if (type == int.class)
            return 0;
        if (type == String.class)
            return "";
        if (type == List.class)
            return List.of();
        return null;
    };
}
