/*
 * Loads tax category tables from CSV files into the data store of the OFML data cache, and answers
 * category lookups from that store. Tables are registered with addCategoriesTable before open().
 * open() then builds a schema text covering every table and passes it, with the list of source
 * files, to the store through an Importer. The store can call back into the Importer to load each
 * CSV file within one transaction. After a successful open, each table binds to its store table
 * and columns, and CategoriesTable.lookup reads single rows through m_db, which is set only when
 * open succeeds.
 */
package egr.eai.impl.basket.tax;

import egr.eai.basket.pricing.CalculationRule;
import egr.eai.basket.tax.ITaxCategory;
import egr.eai.basket.tax.TaxConfigurationException;
import egr.eai.basket.tax.TaxRateUnit;
import egr.eai.exceptions.ArgumentException;
import egr.eai.fw.IApplication;
import egr.eai.fw.IConfigFileSet;
import egr.eai.fw.ILogger;
import egr.eai.fw.ServiceNotSupportedException;
import egr.eai.fw.datastore.Column;
import egr.eai.fw.datastore.ColumnTypeMismatchException;
import egr.eai.fw.datastore.DataStoreException;
import egr.eai.fw.datastore.FieldSet;
import egr.eai.fw.datastore.IDataStore;
import egr.eai.fw.datastore.IDatabase;
import egr.eai.fw.datastore.IDatabaseImporter;
import egr.eai.fw.datastore.IResultSet;
import egr.eai.fw.datastore.ITransaction;
import egr.eai.fw.datastore.ImportSourceAttributes;
import egr.eai.fw.datastore.Schema;
import egr.eai.fw.datastore.Table;
import egr.eai.fw.datastore.UnknownColumnException;
import egr.eai.fw.datastore.UnknownTableException;
import egr.eai.product.ofml.IOFMLDataCache;
import egr.eai.util.CSVReader;
import egr.eai.util.Logger;
import egr.eai.util.TranslationMap;
import egr.epr.ieee754.Decimal64;
import egr.generic.Digest;
import egr.generic.Immutable;
import egr.generic.LanguageList;
import egr.generic.Strings;

import java.io.IOException;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.text.ParseException;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

final class TaxDatabase
{
    /**
     * Used only to get the logger for this database's messages.
     */
    private final IApplication m_app;
    private final IConfigFileSet m_cfgFiles;
    /**
     * The taxes configuration file; its path names the schema, and it is also the import origin
     * and the first import source.
     */
    private final Path m_taxesCfg;
    private final URI m_origin;
    /**
     * Data store of the OFML data cache, or null when the application does not offer that service.
     */
    private final IDataStore m_store;
    /**
     * Registered tables keyed by their lowercased file stem, so two CSV files whose names differ
     * only in case collide.
     */
    private final HashMap<String, TableBase> m_tables;
    /**
     * Null until open() succeeds, and reset to null when open fails.
     */
    private IDatabase m_db;
    private Schema m_schema;

    TaxDatabase(IApplication app, IConfigFileSet cfgFiles, Path taxesCfg)
    {
        assert app != null;
        assert cfgFiles != null;
        assert taxesCfg != null;

        m_tables = new HashMap<>();

        m_app = app;
        m_cfgFiles = cfgFiles;
        m_taxesCfg = taxesCfg;
        m_origin = taxesCfg.toUri();

        IDataStore store;

        try
        {
            // A missing data cache service is not an error at this point; open() reports it, and
            // only when there are tables to import.
            store = app.getAppService(IOFMLDataCache.class).getDataStore();
        }
        catch (ServiceNotSupportedException ex)
        {
            store = null;
        }

        m_store = store;
    }

    /**
     * Returns the table already registered under the same name when it has an equal path, so
     * adding the same file twice yields one instance. Example: after adding "a/Cat.csv", adding
     * "a/Cat.csv" again returns the first table, but adding "b/cat.csv" throws because both map to
     * the name "cat". Paths are compared with Path.equals, so two spellings of the same file are
     * rejected too.
     */
    CategoriesTable addCategoriesTable(Path path)
        throws ArgumentException
    {
        CategoriesTable retval;

        retval = new CategoriesTable(path);

        // On a collision the freshly built table is dropped and the registered one is checked
        // instead.
        TableBase prev = m_tables.putIfAbsent(retval.getName(), retval);

        if (prev != null)
        {
            if (!prev.getPath().equals(retval.getPath()))
            {
                throw new ArgumentException("path", "same file name as '%s'", prev.getPath());
            }

            if (!(prev instanceof CategoriesTable))
            {
                throw new ArgumentException("path", "already imported as different type of table");
            }

            retval = (CategoriesTable)prev;
        }

        return retval;
    }

    /**
     * With no registered tables it returns at once, leaving m_db null and never touching the
     * store. Otherwise it collects the sources, opens the database with the generated schema, then
     * binds each table to the schema the store reports.
     */
    void open()
        throws TaxConfigurationException
    {
        if (m_tables.isEmpty())
        {
            return;
        }

        if (m_store == null)
        {
            throw new TaxConfigurationException("OFML data cache not available (required by table import)");
        }

        try
        {
            Map<URI, ImportSourceAttributes> sources = this.getSources();
            m_db = m_store.openDatabase(new Importer(this.constructSchema(), sources));
            Schema schema = m_db.getSchema();

            for (TableBase t : m_tables.values())
            {
                t.openTable(schema);
            }
        }
        catch (IOException | DataStoreException ex)
        {
            // Unbinds every table, including any already bound before the failure, so none keeps a
            // Table or columns from a database that was not opened.
            for (TableBase t : m_tables.values())
            {
                t.closeTable();
            }

            m_db = null;

            throw new TaxConfigurationException(ex, "table import failed");
        }
    }

    /**
     * Builds the schema text that the store imports. Its name is "taxdb_" followed by the hex MD5
     * of the configuration path, so each configuration file gets its own schema. Each table then
     * appends its TABLE block inside the braces.
     */
    private String constructSchema()
    {
        StringBuilder builder = new StringBuilder();
        String tag = m_taxesCfg.toString();

        tag = Digest.md5FromBytes(tag.getBytes(StandardCharsets.UTF_8)).toBase16();

        builder.append("SCHEMA taxdb_");
        builder.append(tag);
        builder.append("\n{\n");

        for (TableBase table : m_tables.values())
        {
            table.constructSchema(builder);
        }

        builder.append("};\n");

        return builder.toString();
    }

    /**
     * Lists every file the imported data depends on: the configuration file and each table's CSV
     * file, keyed by URI. A TreeMap keeps them in URI order.
     */
    private Map<URI, ImportSourceAttributes> getSources()
        throws IOException
    {
        TreeMap<URI, ImportSourceAttributes> retval = new TreeMap<>();

        retval.put(m_origin, ImportSourceAttributes.of(m_taxesCfg));

        for (TableBase table : m_tables.values())
        {
            Path path = table.getPath();

            // A table sharing a path with the configuration file or with another table raises
            // AssertionError. Tables with equal paths cannot both be registered, because equal
            // paths give equal names.
            if (retval.putIfAbsent(path.toUri(), ImportSourceAttributes.of(path)) != null)
            {
                throw new AssertionError();
            }
        }

        return retval;
    }

    private ILogger log()
    {
        return Logger.get(m_app, LOG_FACILITY.get());
    }

    /**
     * Common part of an imported table: it derives the table name from the CSV file name, and
     * holds the store table once open() binds it.
     */
    abstract class TableBase
    {
        private final Path m_path;
        private final String m_name;
        /**
         * Set by openTable and cleared by closeTable; volatile so a binding made during open is
         * seen by threads that look rows up later.
         */
        private volatile Table m_dbTable;

        /**
         * The name is the lowercased file name without its ".csv" suffix. For example, "VAT.CSV"
         * gives "vat". A name such as "x.txt", a bare ".csv", or a path with no file name
         * component (such as a root) throws ArgumentException.
         */
        protected TableBase(Path path)
            throws ArgumentException
        {
            String name;
            Path fname = path.getFileName();

            if (fname == null)
            {
                throw new ArgumentException("path", "no file name");
            }

            name = fname.toString();
            name = Strings.gToLower(name);

            if (!name.endsWith(".csv"))
            {
                throw new ArgumentException("path", "file name doesn't have suffix '.csv'");
            }

            name = name.substring(0, name.length() - 4);

            if (name.isEmpty())
            {
                throw new ArgumentException("path", "file name has empty stem");
            }

            m_path = path;
            m_name = name;
        }

        final Path getPath()
        {
            return m_path;
        }

        final String getName()
        {
            return m_name;
        }

        abstract void constructSchema(StringBuilder builder);

        abstract boolean importTable(Schema schema, ITransaction transaction)
            throws DataStoreException;

        void openTable(Schema schema)
            throws UnknownTableException, UnknownColumnException, ColumnTypeMismatchException
        {
            m_dbTable = schema.getTable(m_name);
        }

        void closeTable()
        {
            m_dbTable = null;
        }

        protected final Table getDbTable()
        {
            return m_dbTable;
        }
    }

    /**
     * Table of tax categories, one row per category code, holding a rate amount, a rate unit and a
     * calculation rule.
     */
    final class CategoriesTable
        extends TableBase
    {
        /**
         * Header names that CSVReader expects, in the order the fields are read by index in
         * importTable.
         */
        private static final List<String> COL_NAMES = Immutable.asList("Code", "Amount", "Unit", "CalcRule");

        /**
         * These column handles are bound from the import schema during importTable, and again from
         * the opened database in openTable. closeTable clears them.
         */
        private Column<String> m_codeCol;
        private Column<Decimal64> m_amountCol;
        private Column<String> m_unitCol;
        private Column<Short> m_calcRuleCol;

        private CategoriesTable(Path path)
            throws ArgumentException
        {
            super(path);
        }

        /**
         * Splices the store-quoted table name into the template at "%name%", so any file stem
         * becomes a valid identifier. "code" is the primary key.
         */
        @Override
        void constructSchema(StringBuilder builder)
        {
            String table_def =
                    "    TABLE %name%\n" +
                    "    {\n" +
                    "        code TEXT PRIMARY KEY;\n" +
                    "        amount DECIMAL64;\n" +
                    "        unit TEXT;\n" +
                    "        calc_rule SMALLINT;\n" +
                    "    };\n";
            int name_pos = table_def.indexOf("%name%");

            builder.append(table_def, 0, name_pos);
            builder.append(m_store.quoteIdentifier(getName()));
            builder.append(table_def, name_pos + "%name%".length(), table_def.length());
        }

        /**
         * Requires a successful open(), since it uses m_db and the bound columns. It returns null,
         * after logging, when there is no row for the code, when the stored rule is invalid, when
         * more than one row matches, when the unit is invalid or when the store fails. The
         * transaction and result set are closed on every return.
         */
        ITaxCategory lookup(final String code)
        {
            try (ITransaction tx = m_db.beginTransaction();
                 IResultSet results = tx.lookup(getDbTable(), m_codeCol, code))
            {
                Decimal64 a;
                TaxRateUnit u;
                CalculationRule cr;

                if (!results.next())
                {
                    return null;
                }

                a = results.getValue(m_amountCol);
                u = TaxRateUnit.create(results.getValue(m_unitCol));
                // calc_rule holds the character code of the rule letter, so it is cast back to
                // char before decoding.
                cr = CalculationRule.fromSingleLetter((char)results.getValue(m_calcRuleCol).shortValue());

                if (cr == CalculationRule.Invalid)
                {
                    log().err("taxdb: invalid calculation rule");
                    return null;
                }

                // code is the primary key, so a second row is rejected rather than one of them
                // being picked.
                if (results.next())
                {
                    log().err("taxdb: too many results");
                    return null;
                }

                // Copied into final locals so the anonymous category can capture them.
                final Decimal64 amount = a;
                final TaxRateUnit rateUnit = u;
                final CalculationRule calcRule = cr;

                // The category code serves as both id and name, in every language, and the rate
                // cannot be edited.
                return new ITaxCategory()
                {
                    @Override
                    public String getId()
                    {
                        return code;
                    }

                    @Override
                    public String getName(LanguageList languages)
                    {
                        return code;
                    }

                    @Override
                    public TranslationMap getName()
                    {
                        return TranslationMap.singletonMap(code);
                    }

                    @Override
                    public Decimal64 getRate()
                    {
                        return amount;
                    }

                    @Override
                    public boolean isRateReadOnly()
                    {
                        return true;
                    }

                    @Override
                    public TaxRateUnit getRateUnit()
                    {
                        return rateUnit;
                    }

                    @Override
                    public CalculationRule getCalculationRule()
                    {
                        return calcRule;
                    }
                };
            }
            catch (IllegalArgumentException ex)
            {
                log().err(ex, "taxdb: invalid tax rate unit");
            }
            catch (DataStoreException ex)
            {
                log().err(ex, "taxdb: lookup failed");
            }

            return null;
        }

        /**
         * Binds the columns from the import schema, then reads the CSV file record by record and
         * inserts one row per record into the caller's transaction. An empty record ends the file.
         * A ParseException on a record logs it and skips only that record. An invalid code, unit
         * or calculation rule aborts the whole import with false. An IOException or ParseException
         * outside the record loop also yields false.
         */
        @Override
        boolean importTable(Schema schema, ITransaction transaction)
            throws DataStoreException
        {
            Table table = schema.getTable(getName());

            this.initColumns(table);

            try (CSVReader reader = CSVReader.newInstance(getPath(), COL_NAMES))
            {
                for (;;)
                {
                    FieldSet fields;
                    List<String> record;
                    // Names the field being decoded, for the error message. It is still null if
                    // reading the record itself failed.
                    String param = null;

                    fields = new FieldSet(4);

                    try
                    {
                        record = reader.readRecord();

                        if (record.isEmpty())
                        {
                            break;
                        }

                        param = "code";
                        fields.put(m_codeCol, decodeCategoryId(record.get(0)));

                        param = "amount";
                        fields.put(m_amountCol, Decimal64.parse(record.get(1)));

                        param = "unit";
                        // Stores the unit in the form TaxRateUnit gives back, so lookup can
                        // recreate it; an unknown unit throws IllegalArgumentException and aborts
                        // the import.
                        fields.put(m_unitCol, TaxRateUnit.create(record.get(2)).toString());

                        param = "calculation rule";
                        // Stored as the short character code of the rule letter, which lookup
                        // casts back to char.
                        fields.put(m_calcRuleCol, decodeCalculationRule(record.get(3)));
                    }
                    catch (ParseException ex)
                    {
                        log().err("%s, line %d: %s", getPath(), reader.getLineNumber(), ex.getMessage());

                        continue;
                    }
                    catch (IllegalArgumentException ex)
                    {
                        // not raised while decoding a field
                        if (param == null)
                        {
                            throw new AssertionError();
                        }

                        log().err("invalid %s on line %d", param, reader.getLineNumber());

                        return false;
                    }

                    transaction.insert(table, fields);
                }

                return true;
            }
            catch (IOException | ParseException ex)
            {
                log().err(ex, "import of '%s' failed", getPath());
            }

            return false;
        }

        /**
         * Binds the columns again from the opened database, because those from importTable belong
         * to the import schema.
         */
        @Override
        void openTable(Schema schema)
            throws UnknownTableException, UnknownColumnException, ColumnTypeMismatchException
        {
            super.openTable(schema);
            this.initColumns(this.getDbTable());
        }

        @Override
        void closeTable()
        {
            super.closeTable();

            m_codeCol = null;
            m_amountCol = null;
            m_unitCol = null;
            m_calcRuleCol = null;
        }

        private void initColumns(Table table)
            throws UnknownColumnException, ColumnTypeMismatchException
        {
            m_codeCol = table.getColumn("code", String.class);
            m_amountCol = table.getColumn("amount", Decimal64.class);
            m_unitCol = table.getColumn("unit", String.class);
            m_calcRuleCol = table.getColumn("calc_rule", Short.class);
        }

        /**
         * An empty code throws, which aborts the whole import.
         */
        private static String decodeCategoryId(String value)
            throws IllegalArgumentException
        {
            if (value.isEmpty())
            {
                throw new IllegalArgumentException();
            }

            return value;
        }

        /**
         * Converts the CSV text to its rule and back to that rule's letter, stored as a short.
         * Text with no valid rule throws IllegalArgumentException.
         */
        private static short decodeCalculationRule(String value)
                throws IllegalArgumentException
        {
            CalculationRule cr = CalculationRule.fromSingleLetter(value);

            if (cr == CalculationRule.Invalid)
            {
                throw new IllegalArgumentException();
            }

            return (short)cr.toSingleLetter();
        }
    }

    /**
     * Hands the store the origin, schema text and source files of this database. When the store
     * calls importDatabase, it imports every table in one transaction and stops with false at the
     * first table that fails.
     */
    private class Importer
        implements IDatabaseImporter
    {
        private final String m_schema;
        private final Map<URI, ImportSourceAttributes> m_sources;

        Importer(String schema, Map<URI, ImportSourceAttributes> sources)
        {
            m_schema = schema;
            m_sources = sources;
        }

        @Override
        public URI getOrigin()
        {
            return m_origin;
        }

        @Override
        public String getSchema()
        {
            return m_schema;
        }

        @Override
        public Map<URI, ImportSourceAttributes> getSources()
        {
            // Callers get a read-only view of the source map.
            return Collections.unmodifiableMap(m_sources);
        }

        @Override
        public boolean importDatabase(Schema schema, ITransaction transaction)
            throws DataStoreException
        {
            for (TableBase table : m_tables.values())
            {
                if (!table.importTable(schema, transaction))
                {
                    return false;
                }
            }

            return true;
        }
    }
}
