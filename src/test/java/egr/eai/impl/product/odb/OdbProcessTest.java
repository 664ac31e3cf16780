package egr.eai.impl.product.odb;

import egr.ebase.MakeDatabase;
import egr.eai.dsr.IPackage;
import egr.eai.dsr.IPackageManager;
import egr.eai.fw.IApplication;
import egr.eai.gf.sg.DummySceneFactory;
import egr.eai.gf.sg.IBlock;
import egr.eai.gf.sg.IMaterialManager;
import egr.eai.gf.sg.IScene;
import egr.eai.gf.sg.ITop;
import egr.eai.product.odb.ODBManagerFactory;
import egr.eai.types.Vector3;
import egr.eai.util.PackageId;
import egr.generic.gdr.GDRString;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** An ODB block read from the package's odb.ebase builds its objects under the top in the scene. */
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
        StringBuilder descr = new StringBuilder("name odb\ntable odb3d odb3d.csv csv\nfields 13\n");
        String[] fields = { "odb_name", "obj_name", "visible", "x_offs", "y_offs", "z_offs",
                            "x_rot", "y_rot", "z_rot", "ctor", "mat", "attrib", "link" };
        for (int i = 0; i < fields.length; ++i)
            descr.append("field ").append(i + 1).append(' ').append(fields[i])
                 .append(i == 0 ? " string 32 hidx link\n" : " string 64\n");
        descr.append("table funcs funcs.csv csv\nfields 2\nfield 1 name string 32 hidx\nfield 2 body string 64\n");
        Files.writeString(odbDir.resolve("odb.txt"), descr);
        Files.writeString(odbDir.resolve("odb3d.csv"),
            "shelf;o1;;0;0;0;0;0;0;top;;;\n"
            + "shelf;o1.b;;0.5;0;0;0;0;0;board;;;\n"
            + "other;o1;;0;0;0;0;0;0;top;;;\n");
        Files.writeString(odbDir.resolve("funcs.csv"), "board;1 2 3 block\n");
        MakeDatabase.main(new String[] { "-d", odbDir.toString(), odbDir.resolve("odb.txt").toString(),
                                         odbDir.resolve("odb.ebase").toString() });

        IApplication app = answering(IApplication.class, Map.of());
        IPackage pkg = answering(IPackage.class, Map.of("getProductDataPath", dir,
            "getPackageId", PackageId.parse("::mfr::series", PackageId.VersionDetail.Any)));
        IPackageManager pkgMng = answering(IPackageManager.class, Map.of("getPackage", pkg));
        IScene scene = DummySceneFactory.newInstance(app, answering(IMaterialManager.class, Map.of()));
        ITop top = scene.newTop(null, "T");

        ODBManagerFactory.newInstance(app, pkgMng)
            .processOdb3D(top, false, null, Map.of("ODB_NAME", GDRString.of("::mfr::series::shelf")));

        IBlock board = assertInstanceOf(IBlock.class, scene.getPrimitiveByName("T.o1.b"));
        assertTrue(board.getDimensions().eq(new Vector3(1, 2, 3)));
        assertTrue(board.getPosition().eq(new Vector3(0.5, 0, 0)));
        assertEquals(top, board.getFather().getFather());
        assertEquals(3, top.getOdbData().getCmdRecords().size());
    }
}
