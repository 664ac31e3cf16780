/*
 * Writes an ODB table and a table of user functions into odb.ebase, then processes block shelf
 * under a top in a dummy scene. The ODB manager finds the database through a package proxy whose
 * product data path is the temporary directory. The test checks the built objects, runs the block
 * again as an update in place, and exports the top back to CSV rows.
 */
package egr.eai.impl.product.odb;

import egr.ebase.writer.EBaseWriter;
import egr.ebase.writer.Index;
import egr.ebase.writer.Table;
import egr.eai.dsr.IPackage;
import egr.eai.dsr.IPackageManager;
import egr.eai.fw.IApplication;
import egr.eai.fw.ISession;
import egr.eai.gf.IORIResolver;
import egr.eai.gf.sg.DummySceneFactory;
import egr.eai.gf.sg.IBlock;
import egr.eai.gf.sg.IMaterialManager;
import egr.eai.gf.sg.IScene;
import egr.eai.gf.sg.ITop;
import egr.eai.product.odb.IODBManager;
import egr.eai.product.odb.ODBManagerFactory;
import egr.eai.product.odb.OdbCSVWriterFactory;
import egr.eai.types.Vector3;
import egr.eai.util.FactoryLoader;
import egr.eai.util.PackageId;
import egr.generic.gdr.GDRString;
import egr.generic.gdr.GDRValue;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.StringWriter;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * An ODB block read from the package's odb.ebase builds its objects under the top in the scene,
 * with those of the blocks it refers to (the user functions are found in a table without index),
 * and the objects export back to ODB rows.
 */
class OdbProcessTest {

    @TempDir
    Path dir;

    /** An object of the interface that answers the named methods and null otherwise. */
    @SuppressWarnings("unchecked")
    private static <T> T answering(Class<T> type, Map<String, Object> answers) {
        return (T) Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] { type },
            (proxy, method, args) -> answers.get(method.getName()));
    }

    @Test
    void buildsTheObjectsOfAnOdbBlock() throws Exception {
        Path odbDir = Files.createDirectories(dir.resolve("odb"));
        // The odb3d table has 13 fields, and only odb_name is indexed, so a block's rows are found
        // by name. The funcs table gets no index.
        StringBuilder descr = new StringBuilder("name odb\ntable odb3d odb3d.csv csv\nfields 13\n");
        String[] fields = { "odb_name", "obj_name", "visible", "x_offs", "y_offs", "z_offs",
                            "x_rot", "y_rot", "z_rot", "ctor", "mat", "attrib", "link" };
        for (int i = 0; i < fields.length; ++i)
            descr.append("field ").append(i + 1).append(' ').append(fields[i])
                 .append(i == 0 ? " string 32 hidx link\n" : " string 64\n");
        descr.append("table funcs funcs.csv csv\nfields 2\nfield 1 name string 32\nfield 2 body string 64\n");
        Files.writeString(odbDir.resolve("odb.txt"), descr);
        // Dotted object names set the hierarchy, so o1.b lies under o1. The constructor of o2
        // passes 2.5 and 1 to block drawer, where $P0 takes the first argument. The other block
        // has its own o1, which must not be built.
        Files.writeString(odbDir.resolve("odb3d.csv"),
            "shelf;o1;;0;0;0;0;0;0;top;;;\n"
            + "shelf;o1.b;;0.5;0;0;0;0;0;board;;;\n"
            + "shelf;o2;;0;0;0;0;0;0;2.5 1 @drawer odbref;;;\n"
            + "drawer;d;;0;0;0;0;0;0;$P0 1 1 block;;;\n"
            + "other;o1;;0;0;0;0;0;0;top;;;\n");
        // The constructor board of o1.b is found here and expands to a block of size 1, 2, 3.
        Files.writeString(odbDir.resolve("funcs.csv"), "board;1 2 3 block\n");
        EBaseWriter writer = new EBaseWriter(odbDir.resolve("odb.ebase"));
        writer.setDataDirectory(odbDir);
        writer.readInputDescription(odbDir.resolve("odb.txt"), new ArrayList<>());
        for (Table table : writer.getTables()) {
            table.read();
            table.getIndices().forEach(Index::buildIndex);
        }
        writer.buildStringTable();
        writer.computeLayout();
        writer.writeDatabase();

        FactoryLoader.setClassLoader(OdbProcessTest.class.getClassLoader());
        IApplication app = answering(IApplication.class, Map.of());
        IPackage pkg = answering(IPackage.class, Map.of("getProductDataPath", dir,
            "getPackageId", PackageId.parse("::mfr::series", PackageId.VersionDetail.Any)));
        IPackageManager pkgMng = answering(IPackageManager.class, Map.of("getPackage", pkg));
        IScene scene = DummySceneFactory.newInstance(app, answering(IMaterialManager.class, Map.of()));
        // Objects built under this top get its name as a prefix, as in T.o1.b.
        ITop top = scene.newTop(null, "T");

        IODBManager odbMng = ODBManagerFactory.newInstance(app, pkgMng);
        Map<String, GDRValue> odbInfo = Map.of("ODB_NAME", GDRString.of("::mfr::series::shelf"));
        // false means a first build, not an update in place.
        odbMng.processOdb3D(top, false, null, odbInfo);

        IBlock board = assertInstanceOf(IBlock.class, scene.getPrimitiveByName("T.o1.b"));
        assertTrue(board.getDimensions().eq(new Vector3(1, 2, 3)));
        assertTrue(board.getPosition().eq(new Vector3(0.5, 0, 0)));
        // The board's father is o1, whose father is the top.
        assertEquals(top, board.getFather().getFather());
        // The four records are o1, o1.b, o2 and the drawer's d. The other block adds none.
        assertEquals(4, top.getOdbData().getCmdRecords().size());
        // the referenced block gets the arguments of the reference
        IBlock drawer = assertInstanceOf(IBlock.class, scene.getPrimitiveByName("T.o2.d"));
        // The drawer's constructor, $P0 1 1 block, gets 2.5 from the reference.
        assertTrue(drawer.getDimensions().eq(new Vector3(2.5, 1, 1)));

        // an update in place keeps the objects whose commands are unchanged
        odbMng.processOdb3D(top, true, null, odbInfo);
        // Every command matches its record in all parameters, so the existing object is kept, not
        // rebuilt.
        assertSame(board, scene.getPrimitiveByName("T.o1.b"));

        // the objects export back to ODB rows
        StringWriter csv = new StringWriter();
        OdbCSVWriterFactory.newInstance(answering(ISession.class, Map.of()), answering(IORIResolver.class, Map.of()))
            .write("shelf", top, csv);
        // Rows of the referenced block come out with an empty odb_name and a name relative to the
        // top. Their constructor is written with the argument already filled in and every number
        // as a double.
        assertTrue(csv.toString().startsWith("shelf;o1;;"));
        assertTrue(csv.toString().contains("\n;o2.d;;0.0;0.0;0.0;0.0;0.0;0.0;2.5 1.0 1.0 block;"));
    }
}
