/*
 * Builds a manufacturer database file from two CSV tables with MakeDatabase, opens it through the
 * factory, and checks lookups. It looks up manufacturers by key and by commercial id, and a
 * concern with its members. Two application proxies share one "bdb" store under the temp root. The
 * first, without a cache, only creates the store. The second gives the factory the etc directory
 * and a cache that returns that store. The ebase file must be written into etc before the factory
 * is called.
 */
package egr.eai.impl.dsr;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import egr.eai.dsr.IManufacturerData;
import egr.eai.dsr.IManufacturerDatabase;
import egr.eai.dsr.ManufacturerDatabaseFactory;
import egr.eai.fw.IApplication;
import egr.eai.fw.ServiceNotSupportedException;
import egr.eai.fw.datastore.DataStoreFactory;
import egr.eai.fw.datastore.IDataStore;
import egr.eai.product.ofml.IOFMLDataCache;
import egr.eai.util.FactoryLoader;
import egr.ebase.MakeDatabase;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The manufacturer database as the server makes it through its factory: imported into the OFML
 * data store from etc/manufacturers.ebase, which MakeDatabase builds from CSV tables.
 */
class ManufacturerDatabaseTest {

    @Test
    void looksUpManufacturersAndConcernsImportedFromTheEbase(@TempDir Path root) throws Exception {
        // Set first, so that the data store and manufacturer database factories below load through
        // this test's class loader.
        FactoryLoader.setClassLoader(ManufacturerDatabaseTest.class.getClassLoader());
        Files.writeString(root.resolve("concerns.csv"), "grp;Group One\n");
        // Fields are separated by semicolons. xyz belongs to concern grp, and abc has "-" in place
        // of a concern.
        Files.writeString(root.resolve("manufacturers.csv"), "xyz;XY;XYZ Furniture;grp\nabc;AB;ABC Seating;-\n");
        // The description names the database, then each table with its file and format and its
        // field count, then one line per field giving number, name, type and size. The empty last
        // element makes it end with a newline.
        Files.writeString(root.resolve("manufacturers.txt"), String.join("\n", "name manufacturers",
                "table Concerns concerns.csv csv", "fields 2", "field 1 concern string 8",
                "field 2 concern-name string 40", "table Manufacturers manufacturers.csv csv", "fields 4",
                "field 1 man string 8", "field 2 man-id string 8", "field 3 man-name string 40",
                "field 4 concern-id string 8", ""));
        Path etc = Files.createDirectories(root.resolve("etc"));
        // The table files are named relatively in the description and lie in root, which is passed
        // with -d. The built file goes into etc, where the application proxy below points.
        MakeDatabase.main(new String[] { "-d", root.toString(), root.resolve("manufacturers.txt").toString(),
                etc.resolve("manufacturers.ebase").toString() });

        IDataStore store = DataStoreFactory.newInstance(app(etc, null), "bdb", root, "ofml");
        // This cache proxy answers every method, whatever its name, with the store.
        IOFMLDataCache cache = (IOFMLDataCache) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] { IOFMLDataCache.class }, (p, m, a) -> store);
        IManufacturerDatabase db = ManufacturerDatabaseFactory.newInstance(app(etc, cache));

        IManufacturerData xyz = db.getManufacturerData("xyz");
        assertEquals(List.of("xyz", "XY", "XYZ Furniture", "grp"),
                List.of(xyz.getManufacturer(), xyz.getManufacturerId(), xyz.getName(null), xyz.getConcern()));
        // Looked up by its commercial id; "-" stands for no concern.
        IManufacturerData abc = db.getManufacturerData("AB", true);
        assertEquals(List.of("abc", ""), List.of(abc.getManufacturer(), abc.getConcern()));
        // XY is only xyz's commercial id, so the one-argument lookup, which goes by manufacturer
        // key, finds nothing.
        assertNull(db.getManufacturerData("XY"));
        assertEquals("Group One", db.getConcernData("grp").getName(null));
        // abc is absent from the set because its concern was "-".
        assertEquals(Set.of("xyz"), db.getConcernData("grp").getManufacturers());
    }

    /** The application with its etc directory and, if given, the OFML data cache as its one service. */
    private static IApplication app(Path etc, IOFMLDataCache cache) {
        // getAppService receives the requested service class as its first argument. Only
        // IOFMLDataCache is served, and only when a cache was given; every other request throws
        // ServiceNotSupportedException.
        InvocationHandler handler = (p, m, a) -> switch (m.getName()) {
            case "getEtcDir" -> etc;
            case "getAppService" -> {
                if (a[0] == IOFMLDataCache.class && cache != null)
                    yield cache;
                throw new ServiceNotSupportedException((Class<?>) a[0]);
            }
            // Boolean methods answer false because null returned for a primitive return type would
            // throw a NullPointerException in the caller.
            default -> m.getReturnType() == boolean.class ? false : null;
        };
        return (IApplication) Proxy.newProxyInstance(ManufacturerDatabaseTest.class.getClassLoader(),
                new Class<?>[] { IApplication.class }, handler);
    }
}
