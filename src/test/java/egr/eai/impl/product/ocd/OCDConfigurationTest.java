/*
 * Builds a small OCD product database in a temporary directory and configures one article from it.
 * A text description and CSV files are compiled by EBaseWriter into pdata.ebase, which is opened
 * through proxy package and package-manager objects. The test checks three things in order: the
 * variant code made from the default values, that a value guarded by a relation is refused while
 * its condition fails, and that the same value is accepted once the other property changes. The
 * package proxy's data directory and relative product database path must resolve together to the
 * directory the database was written to.
 */
package egr.eai.impl.product.ocd;

import egr.ebase.writer.EBaseWriter;
import egr.ebase.writer.Index;
import egr.ebase.writer.Table;
import egr.eai.dsr.IPackage;
import egr.eai.dsr.IPackageManager;
import egr.eai.dsr.PackageType;
import egr.eai.fw.IApplication;
import egr.eai.fw.ISession;
import egr.eai.product.PropId;
import egr.eai.product.PropertyValueException;
import egr.eai.product.ocd.IOCDConfiguration;
import egr.eai.product.ocd.IOCDProductDb;
import egr.eai.product.ocd.OCDProductDbManagerFactory;
import egr.eai.util.FactoryLoader;
import egr.eai.util.PackageId;
import egr.generic.Flags;
import egr.generic.gdr.GDRString;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

/**
 * An article read from the package's pdata.ebase (where another manufacturer's article has the
 * same number) is configured: the value L of SIZE has the precondition COLOR = 'BLUE', so it is
 * refused until COLOR is changed, and the variant code follows the values.
 */
class OCDConfigurationTest {

    /**
     * JUnit creates a fresh directory for each test. The database files and the package's data
     * directory both live under it.
     */
    @TempDir
    Path dir;

    /** An object of the interface that answers the named methods and null otherwise. */
    @SuppressWarnings("unchecked")
    private static <T> T answering(Class<T> type, Map<String, Object> answers) {
        // Every interface call goes to this handler, which looks only at the method name.
        // Overloads therefore share one answer, and any method not in the map returns null. A
        // method with a primitive return type left out of the map would fail when that null is
        // unboxed.
        return (T) Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] { type },
            (proxy, method, args) -> answers.get(method.getName()));
    }

    /** One table: its name, its fields ("name type [width] [index]") and its CSV rows. */
    private static void table(StringBuilder descr, Path dbDir, String name, String[] fields, String rows)
            throws Exception {
        // Each table entry names the table and its CSV file, then gives the field count, then one
        // line per field numbered from 1. For ocd_relation this appends "table ocd_relation
        // ocd_relation.csv csv", then "fields 3", then "field 1 rel_name string 16 hidx link" and
        // the next two fields.
        descr.append("table ").append(name).append(' ').append(name).append(".csv csv\nfields ")
             .append(fields.length).append('\n');
        for (int i = 0; i < fields.length; ++i)
            descr.append("field ").append(i + 1).append(' ').append(fields[i]).append('\n');
        // The CSV file lands beside the description because the writer's data directory is set to
        // dbDir below.
        Files.writeString(dbDir.resolve(name + ".csv"), rows);
    }

    @Test
    void preconditionRefusesAValueUntilTheOtherPropertyAllowsIt() throws Exception {
        Path dbDir = Files.createDirectories(dir.resolve("db"));
        StringBuilder descr = new StringBuilder("name pdata\n");
        // The version row's last column lists the tables the database holds.
        table(descr, dbDir, "ocd_version", new String[] { "format_version string 8", "rel_coding string 8",
              "data_version string 8", "date_from string 8", "date_to string 8", "region string 8",
              "tables string 128" },
              "2.0;OCD_2;1;20200101;20991231;DE;article,propertyclass,property,propertyvalue,relationobj,relation\n");
        // Two articles share the number CHAIR. Only the second belongs to manufacturer mfr, the
        // one the configuration asks for, so the first row must be passed over.
        table(descr, dbDir, "ocd_article", new String[] { "article_nr string 16 hidx link", "art_type string 1",
              "manufacturer string 8", "series string 8", "short_textnr string 8", "long_textnr string 8",
              "rel_obj uint32", "fast_supply uint32", "order_unit string 3", "scheme_id string 8" },
              "CHAIR;S;other;series;;;0;0;C62;\nCHAIR;S;mfr;series;;;0;0;C62;\n");
        table(descr, dbDir, "ocd_propertyclass", new String[] { "article_nr string 16 hidx link", "pos_class uint32",
              "prop_class string 16", "textnr string 8", "rel_obj uint32" },
              "CHAIR;1;PC;;0\n");
        table(descr, dbDir, "ocd_property", new String[] { "prop_class string 16 hidx link", "property string 16",
              "pos_prop uint32", "prop_textnr string 8", "rel_obj uint32", "prop_type string 1", "digits uint32",
              "dec_digits uint32", "need_input uint32", "add_values uint32", "restrictable uint32", "scope string 2" },
              "PC;COLOR;1;;0;C;8;0;0;0;0;C\nPC;SIZE;2;;0;C;8;0;0;0;0;C\n");
        // RED and S are the defaults because their is_default is 1. Only the value L has rel_obj
        // 1, which ties it to the relation object below.
        table(descr, dbDir, "ocd_propertyvalue", new String[] { "prop_class string 16 hidx link", "property string 16",
              "pos_pval uint32", "pval_textnr string 8", "rel_obj uint32", "is_default uint32", "suppress_txt uint32",
              "op_from string 2", "value_from string 16", "op_to string 2", "value_to string 16" },
              "PC;COLOR;1;;0;1;0;EQ;RED;;\nPC;COLOR;2;;0;0;0;EQ;BLUE;;\n"
              + "PC;SIZE;1;;0;1;0;EQ;S;;\nPC;SIZE;2;;1;0;0;EQ;L;;\n");
        // Relation object 1 names the relation LARGE. Its one block, in ocd_relation, holds the
        // condition COLOR = 'BLUE'.
        table(descr, dbDir, "ocd_relationobj", new String[] { "rel_obj uint32 sidx", "rel_name string 16",
              "rel_type string 1", "rel_domain string 4" },
              "1;LARGE;1;C\n");
        table(descr, dbDir, "ocd_relation", new String[] { "rel_name string 16 hidx link", "rel_blocknr uint32",
              "rel_block string 64" },
              "LARGE;1;COLOR = 'BLUE'\n");
        Files.writeString(dbDir.resolve("pdata.txt"), descr);
        // The writer's steps run in this order: each table is read and its indices are built, then
        // the string table and layout are computed, and only then is the file written.
        EBaseWriter writer = new EBaseWriter(dbDir.resolve("pdata.ebase"));
        writer.setDataDirectory(dbDir);
        writer.readInputDescription(dbDir.resolve("pdata.txt"), new ArrayList<>());
        for (Table table : writer.getTables()) {
            table.read();
            table.getIndices().forEach(Index::buildIndex);
        }
        writer.buildStringTable();
        writer.computeLayout();
        writer.writeDatabase();

        // Points FactoryLoader at the test's class loader before the factories below are called.
        FactoryLoader.setClassLoader(OCDConfigurationTest.class.getClassLoader());
        PackageId pkgId = PackageId.parse("::mfr::series", PackageId.VersionDetail.Any);
        IPackage pkg = answering(IPackage.class, Map.of("getPackageId", pkgId,
            "getPackageType", PackageType.ProductWithCatalog, "getProductDataFormat", "OCD_2.0",
            "getDataDir", dir, "getProductDbPath", Path.of("db"), "getEncoding", StandardCharsets.UTF_8));
        IPackageManager pkgMng = answering(IPackageManager.class, Map.of("getPackage", pkg));
        IOCDProductDb db = OCDProductDbManagerFactory.newInstance(answering(IApplication.class, Map.of()), pkgMng, null)
            .getProductDatabase(null, pkgId);

        // A new configuration starts at the defaults. Its variant code joins class.property=value
        // pairs with semicolons, here PC.COLOR=RED and PC.SIZE=S.
        IOCDConfiguration config = db.getNewConfiguration(answering(ISession.class, Map.of()), null,
            "mfr", "series", "CHAIR", "");
        assertEquals("PC.COLOR=RED;PC.SIZE=S", config.getVariantCode());

        PropId size = new PropId("PC", "SIZE");
        // COLOR is still RED, so the condition COLOR = 'BLUE' fails and setting L throws.
        assertThrows(PropertyValueException.class,
            () -> config.setPropertyValue(size, GDRString.of("L"), Flags.empty()));

        // The order of these two calls matters: setting SIZE first would throw just as above.
        config.setPropertyValue(new PropId("PC", "COLOR"), GDRString.of("BLUE"), Flags.empty());
        config.setPropertyValue(size, GDRString.of("L"), Flags.empty());
        assertEquals("PC.COLOR=BLUE;PC.SIZE=L", config.getVariantCode());
    }
}
