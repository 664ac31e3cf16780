/*
 * Writes the ARS tables of one package as CSV files, then builds the manager through its factory.
 * Proxies stand for the application, data cache, package, profiles and package manager. The test
 * checks three lookups of article D100 and one of an unknown article. Each proxy answers only the
 * methods named in its map. The factory reaches the store through the application's getAppService,
 * and the package files through the catalog profile's packages.
 */
package egr.eai.impl.product.ars;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import egr.eai.dsr.ICatalogProfile;
import egr.eai.dsr.IPackage;
import egr.eai.dsr.IPackageManager;
import egr.eai.dsr.IPackageProfile;
import egr.eai.fw.IApplication;
import egr.eai.fw.ServiceNotSupportedException;
import egr.eai.fw.datastore.DataStoreFactory;
import egr.eai.fw.datastore.IDataStore;
import egr.eai.product.ars.IRenderingSetupManager;
import egr.eai.product.ars.Origin;
import egr.eai.product.ars.ProjectionMode;
import egr.eai.product.ars.RenderingSetup;
import egr.eai.product.ars.RenderingSetupManagerFactory;
import egr.eai.product.ofml.IOFMLDataCache;
import egr.eai.util.CatalogId;
import egr.eai.util.FactoryLoader;
import egr.eai.util.PackageId;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The article rendering setups (ARS) as the session's rendering setup manager serves them: its
 * factory imports the ars/db tables of the catalog's package into the OFML data store and looks
 * up an article's setup, by its variant and by a view.
 */
class RenderingSetupManagerTest {

    @Test
    void looksUpTheRenderingSetupOfAnArticle(@TempDir Path root) throws Exception {
        FactoryLoader.setClassLoader(RenderingSetupManagerTest.class.getClassLoader());
        // The path follows the package id xyz/desk/1 used below; the tables go into its ars/db
        // directory.
        Path pkgDir = root.resolve("data/xyz/desk/1");
        Path db = Files.createDirectories(pkgDir.resolve("ars/db"));
        // D100 has variant v1 and setup s1. s1 uses camera front, which is perspective with its
        // reference point on the bounding-box origin at y 0.5, and lighting day, with the one
        // light sun. v1's transition on P.COLOR=RED leads to v2 with setup s2: camera top,
        // orthographic, and empty lighting. View above of s1 sets camera top and leaves the
        // lighting empty.
        Map<String, String> tables = Map.of(
                "origin.csv", "id;type;x;y;z\nbb;BB;0;0.5;0\nlcs;LCS;0;0;0\n",
                "camera.csv", "id;rp_origin;rp_x;rp_y;rp_z;vp_origin;vp_cs;vp_x_az;vp_y_el;vp_z_ra;mode;zoom\n"
                        + "front;bb;0;0;0;lcs;S;0;10;3;P;0\ntop;lcs;0;0;0;lcs;S;0;90;4;O;0\n",
                "light.csv", "id;type;origin;cs;x_az;y_el;z_ra;ambient;diffuse;specular;k_constant;k_linear;k_quadratic\n"
                        + "sun;D;lcs;S;45;45;0;0;#FFFFFF;1;1;0;0\n",
                "lighting.csv", "id;ambient;lights\nday;0.25;sun\n",
                "setup.csv", "id;camera;lighting;options\ns1;front;day;\ns2;top;;\n",
                "view.csv", "setup;view;camera;lighting;options\ns1;above;top;;\n",
                "variant.csv", "id;setup\nv1;\nv2;s2\n",
                "variant_dag.csv", "variant;order;key;value;successor\nv1;1;P.COLOR;RED;v2\n",
                "article.csv", "manufacturer;series;article;variant;setup\nxyz;desk;D100;v1;s1\n");
        for (Map.Entry<String, String> table : tables.entrySet()) {
            Files.writeString(db.resolve(table.getKey()), table.getValue());
        }

        // The store gets an application that answers nothing; it is a bdb store under root named
        // ofml.
        IDataStore store = DataStoreFactory.newInstance(proxy(IApplication.class, Map.of()), "bdb", root, "ofml");
        IOFMLDataCache cache = proxy(IOFMLDataCache.class, Map.of("getDataStore", store));
        IPackage pkg = proxy(IPackage.class, Map.of("getPackageId", PackageId.of("xyz", "desk", 1),
                "getProductDataPath", pkgDir));
        // The profile file exists but is empty.
        IPackageProfile pkgProfile = proxy(IPackageProfile.class,
                Map.of("getProfilePath", Files.writeString(root.resolve("xyz.cfg"), "")));
        CatalogId catalogId = new CatalogId("xyz", 0);
        ICatalogProfile catProfile = proxy(ICatalogProfile.class, Map.of("getCatalogId", catalogId,
                "getPackageProfile", pkgProfile, "getPackages", List.of(pkg)));
        IPackageManager packages = proxy(IPackageManager.class, Map.of("getCatalogProfile", catProfile));
        // This application answers getAppService with the cache, whatever class is asked for.
        IRenderingSetupManager setups = RenderingSetupManagerFactory.newInstance(
                proxy(IApplication.class, Map.of("getAppService", cache)), packages).get();

        // After the catalog id come manufacturer, series, article, variant code and view. An empty
        // variant and view give the article's own setup, s1.
        RenderingSetup front = setups.lookup(catalogId, "xyz", "desk", "D100", "", "");
        assertEquals(ProjectionMode.Perspective, front.getCamera().getProjectionMode());
        Origin origin = front.getCamera().getReferencePoint().getOrigin();
        assertEquals(List.of(Origin.Type.BoundingBox, 0.5f), List.of(origin.getType(), origin.getY()));
        assertEquals(1, front.getLighting().getLightSources().size());
        // The variant's transition leads to setup s2, without lighting.
        RenderingSetup red = setups.lookup(catalogId, "xyz", "desk", "D100", "P.COLOR=RED", "");
        assertEquals(ProjectionMode.Orthographic, red.getCamera().getProjectionMode());
        assertNull(red.getLighting());
        // The view replaces the camera alone.
        RenderingSetup above = setups.lookup(catalogId, "xyz", "desk", "D100", "", "above");
        assertEquals(ProjectionMode.Orthographic, above.getCamera().getProjectionMode());
        assertEquals(1, above.getLighting().getLightSources().size());
        // There is no article row for D200, so the lookup gives no setup.
        assertNull(setups.lookup(catalogId, "xyz", "desk", "D200", "", ""));
    }

    /** Answers the named methods with the given values, no service and null to the others. */
    @SuppressWarnings("unchecked")
    private static <T> T proxy(Class<T> type, Map<String, Object> answers) {
        // A given answer wins over everything else, so a getAppService listed in the map returns
        // that value for every class asked.
        InvocationHandler handler = (p, m, a) -> {
            if (answers.containsKey(m.getName()))
                return answers.get(m.getName());
            if (m.getName().equals("getAppService"))
                throw new ServiceNotSupportedException((Class<?>) a[0]);
            // Boolean methods answer false, since null cannot be unboxed into the primitive return
            // type.
            return m.getReturnType() == boolean.class ? false : null;
        };
        return (T) Proxy.newProxyInstance(RenderingSetupManagerTest.class.getClassLoader(), new Class<?>[] { type },
                handler);
    }
}
