/*
 * Parses one table definition from a Tokenizer into a TableData, collecting columns, indices and
 * primary key columns in the builder's lists as it goes. parseTable reads the table name and the
 * brace-delimited body; each entry is either a table constraint or index, chosen by its leading
 * unquoted keyword, or a column definition handed to parseColumn. Constraints and indices resolve
 * names against columns already collected, so a column must be defined before any constraint or
 * index that names it. After the body a row id column is chosen: a single Integer or Long primary
 * key column serves, otherwise an implicit "$row_id" column is appended and any primary key
 * becomes a unique "$primary_key" index. The lists are not cleared, so a second parseTable call on
 * the same builder would still see the first table's columns.
 */
package egr.eai.impl.fw.datastore.common;

import egr.eai.fw.datastore.IndexColumn;
import egr.eai.fw.datastore.SyntaxException;
import egr.epr.unicode.CaseConverter;
import egr.generic.Immutable;
import egr.generic.ImmutableList;
import egr.generic.Pair;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

/**
 * The table definition language (TDL) parser.
 */
final class TableBuilder {

    /**
     * Columns in definition order; parseColumn uses the list size as the new column's position, so
     * each position equals its index here, which TableData asserts.
     */
    private final ArrayList<ColumnData<?>> m_columns = new ArrayList<>();
    /**
     * Declared indices in order, plus the synthetic "$primary_key" index when the primary key
     * cannot serve as row id.
     */
    private final ArrayList<IndexData> m_indices = new ArrayList<>(4);
    /**
     * Filled either by one 'PRIMARY KEY' column constraint or by one 'PRIMARY KEY (...)' table
     * constraint; a second definition of either kind is rejected.
     */
    private final ArrayList<ColumnData<?>> m_primKeyCols = new ArrayList<>(4);

    //-----------------------------------------------------------------------------------------------------------CONSTRUCTION
    //                                  table_name IN table_names '{' columns_def_list '}' ';'
    TableData<?> parseTable(final Tokenizer scanner, final Predicate<String> tableNameValidator) throws SyntaxException { //
        //                                  table_name
        final String tableName = scanner.identifier("table name");
        //                                              IN table_names
        if (!tableNameValidator.test(tableName)) {
            // A false result from the validator rejects the name; the message assumes the name was
            // already taken.
            throw scanner.newSyntaxException("duplicate table name");
        }
        //                                                            '{'
        scanner.consume('{');

        //                                  columns_def_list '}' ';'
        while (!scanner.tryConsume('}')) {
            // The second element is TRUE for a double-quoted name; quoted text is never treated as
            // a keyword, so a column can be named "primary" by quoting it.
            final Pair<String,Boolean> pair = scanner.keywordOrIdentifier("column name, table constraint or index");
            if (!pair.getSecond()) { // if is not double quoted characters
                // Keywords are case-insensitive, so "primary", "Primary" and "PRIMARY" all match
                // here.
                switch (CaseConverter.toUpper(pair.getFirst())) { // assume ASCII ID characters
                    case "PRIMARY":
                        //                  'PRIMARY' prim_key_constraint
                        parsePrimaryKeyTableConstraint(scanner);
                        // Each constraint parser consumes its own trailing ';', so the loop
                        // continues straight to the next entry.
                        continue;

                    case "UNIQUE":   //      'UNIQUE' column_name_list
                        parseUniqueTableConstraint(scanner);
                        continue;

                    case "FOREIGN":  //      'FOREIGN' foreign_key_constraint
                        parseForeignKeyTableConstraint(scanner);
                        continue;

                    case "INDEX":    //      'INDEX' index_column_list
                        parseIndex(scanner);
                        continue;
                    // Any other unquoted word leaves the switch and is read as a column name
                    // below.
                    default:
                        // fall through
                }
            }

            //                              column_name
            final String columnName = (pair.getSecond()) ? pair.getFirst() : CaseConverter.toLower(pair.getFirst());
            // Unquoted names are stored lower-cased and the comparison ignores case, so a quoted
            // "Name" and an unquoted name collide as duplicates.
            if (m_columns.stream().anyMatch(col -> col.getName().equalsIgnoreCase(columnName))) {
                throw scanner.newSyntaxException("duplicate column name");
            }
            //                                           data_type
            String typeName = scanner.keyword();
            boolean serial = false;
            // keyword() returns upper case, so these labels match any spelling; SERIAL is stored
            // as INTEGER and BIGSERIAL as BIGINT, each with the serial flag.
            switch (typeName) {
                case "SERIAL":
                    typeName = "INTEGER";
                    serial = true;
                    break;

                case "BIGSERIAL":
                    typeName = "BIGINT";
                    serial = true;
                    break;

                // Both words are required, but typeName stays "HALF" or "DOUBLE" for the type
                // lookup. tryKeyword yields null when no word follows, which also fails the check.
                case "HALF":
                case "DOUBLE":
                    final String nextKeyword = scanner.tryKeyword();
                    if (!"PRECISION".equals(nextKeyword)) {
                        throw scanner.newSyntaxException("'PRECISION' expected");
                    }
                    break;
                default:
                    break;
            }
            // A null result means the name has no registered type.
            final Class<?> type = ColumnTypes.getType(typeName);
            if (type == null) {
                throw scanner.newSyntaxException("unknown data type");
            }

            //                                           NULLABLE? column_constraint* ';'
            parseColumn(scanner, columnName, type, serial);
        }
        //                                                      ';'
        scanner.consume(';');

        // Reached with an empty body "{}"; any constraint or index would already have failed
        // because it names a column that does not exist.
        if (m_columns.isEmpty()) {
            throw scanner.newSyntaxException("column definition missing");
        }

        // A single primary key column of type Integer or Long becomes the row id; array columns
        // cannot reach this point because primary key columns must have rank 0.
        ColumnData<?> rowIdColumn = null;
        if (m_primKeyCols.size() == 1) {
            final ColumnData<?> pk = m_primKeyCols.get(0);
            final Class<?> type = pk.getType();
            if (type == Integer.class || type == Long.class) {
                rowIdColumn = pk;
            }
        }
        if (rowIdColumn == null) {
            // create implicit row id column
            rowIdColumn = new ColumnData<>("$row_id", m_columns.size(), Long.class, 0, false, true);
            // The implicit column gets the next position, which keeps position equal to list
            // index; it is Long, rank 0, not nullable and serial.
            m_columns.add(rowIdColumn);

            // A composite or non-integer primary key becomes a unique index over its columns, each
            // ascending with nulls last; TableData finds the primary key again by the
            // "$primary_key" name.
            if (!m_primKeyCols.isEmpty()) {
                final ImmutableList<IndexColumn> pkIndexColumns = Immutable.map(m_primKeyCols, c -> new IndexColumn(c.getName(), true, false));
                m_indices.add(new IndexData("$primary_key", pkIndexColumns, /*unique*/true));
            }
        }
        // The builder's own lists are passed; the TableData constructor copies them into immutable
        // lists.
        return TableData.newInstance(tableName, m_columns, rowIdColumn, m_indices);
    }

    /**
     * Reads optional '[]' array suffixes, then column constraints up to ';', then appends the
     * column. For example "tags TEXT[][] NULLABLE;" gives rank 2 and nullable true.
     */
    private void parseColumn(Tokenizer scanner, String name, Class<?> elemType, boolean serial) throws SyntaxException {
        int rank = 0;
        while (scanner.tryConsume('[')) {
            if (serial) throw scanner.newSyntaxException("serial type can not be element type of array");
            rank++;
            // A tenth '[' fails, so rank is at most 9.
            if (rank > 9) throw scanner.newSyntaxException("maximum rank (%d) exceeded", 9);
            scanner.consume(']');
        }
        boolean nullable = false;
        boolean isPrimKey = false;
        // Constraints may come in any order and may repeat; only the combinations checked below
        // are rejected.
        while (!scanner.tryConsume(';')) { // optional
            final String keyword = scanner.keyword(); // column constraint
            switch (keyword) {
                case "NULLABLE":
                    if (serial) throw scanner.newSyntaxException("serial type can not be 'NULLABLE'");
                    nullable = true;
                    break;
                case "PRIMARY":
                    // keyword() itself throws when no word follows 'PRIMARY'.
                    if (!scanner.keyword().equals("KEY")) { //'KEY'
                        throw scanner.newSyntaxException("'KEY' expected");
                    }
                    if (rank != 0) {
                        throw scanner.newSyntaxException("'PRIMARY KEY' column must not have array type");
                    }
                    isPrimKey = true;
                    break;

                case "REFERENCES":
                    // read and ignore
                    parseReferencesColumnConstraint(scanner);
                    // The referenced table and optional column are consumed for syntax only and
                    // not recorded.
                    break;
                case "UNIQUE":
                    // read and ignore
                    break;
                default:
                    throw scanner.newSyntaxException("';' or column constraint expected");
            }
            // Checked after each constraint, so 'NULLABLE PRIMARY KEY' and 'PRIMARY KEY NULLABLE'
            // are both rejected.
            if (nullable && isPrimKey) {
                throw scanner.newSyntaxException("'NULLABLE' and 'PRIMARY KEY' are mutually exclusive");
            }
        }
        // Zero-based position equal to the index the column is about to take in m_columns.
        int position = m_columns.size();
        // Turns the element type into the array type of the given rank; rank 0 keeps the element
        // type.
        Class<?> type = ColumnTypes.adjustRank(elemType, rank);
        final ColumnData<?> column = new ColumnData<>(name, position, type, rank, nullable, serial);
        m_columns.add(column);
        if (isPrimKey) {
            // Fails when an earlier column or table constraint already defined a primary key.
            if (!m_primKeyCols.isEmpty()) {
                throw scanner.newSyntaxException("primary key already defined");
            }
            m_primKeyCols.add(column);
        }
    }

    /**
     * Consumes "REFERENCES table [ '(' column ')' ]" without checking that the referenced table or
     * column exists.
     */
    private void parseReferencesColumnConstraint(final Tokenizer scanner) throws SyntaxException {
        // "REFERENCES" table [ '(' column ')' ]
        scanner.identifier("referenced table name");
        if (scanner.tryConsume('(')) { // optional
            scanner.identifier("referenced column name");
            scanner.consume(')');
        }
    }

    /**
     * Reads 'KEY (col, ...);' after 'PRIMARY'. The named columns must already be defined, and
     * nullable or array columns are rejected.
     */
    private void parsePrimaryKeyTableConstraint(final Tokenizer scanner) throws SyntaxException {
        // PRIMARY KEY '(' column_name_list ')' ';'
        if (!scanner.keyword().equals("KEY")) { //'KEY'
            throw scanner.newSyntaxException("'KEY' expected");
        }
        // Also catches a 'PRIMARY KEY' column constraint seen earlier.
        if (!m_primKeyCols.isEmpty()) {
            throw scanner.newSyntaxException("primary key already defined");
        }
        final List<ColumnData<?>> primKeyCols = parseColumnNameList(scanner);
        scanner.consume(';');
        for (final ColumnData<?> column : primKeyCols) {
            if (column.isNullable()) {
                throw scanner.newSyntaxException("primary key columns must not be nullable");
            }
            if (column.getRank() != 0) {
                throw scanner.newSyntaxException("primary key columns must not have array type");
            }
            m_primKeyCols.add(column);
        }
    }

    /**
     * Reads "INDEX name (columns) [UNIQUE] ;". Index names are compared without case, so "ix" and
     * "IX" clash.
     */
    private void parseIndex(Tokenizer scanner) throws SyntaxException {
        final String indexName = scanner.identifier("index name");
        if (m_indices.stream().anyMatch(idx -> idx.getName().equalsIgnoreCase(indexName))) {
            throw scanner.newSyntaxException("duplicate index name");
        }
        final List<IndexColumn> indexColumns = parseIndexColumns(scanner);
        // Left null until 'UNIQUE' is seen so that a repeated 'UNIQUE' can be detected; defaults
        // to false.
        Boolean unique = null;
        while (!scanner.tryConsume(';')) {
            final String keyword = scanner.keyword();
            switch (keyword) {
                case "UNIQUE":
                    if (unique != null) {
                        throw scanner.newSyntaxException("'UNIQUE' already seen");
                    }
                    unique = Boolean.TRUE;
                    break;
                default:
                    throw scanner.newSyntaxException("index constraint expected");
            }
        }
        if (unique == null) {
            unique = Boolean.FALSE;
        }
        final IndexData index = new IndexData(indexName, indexColumns, unique);
        m_indices.add(index);
    }

    /**
     * Reads '(' then comma-separated entries, each an existing scalar column followed by optional
     * 'ASC'/'DESC' and 'NULLS FIRST'/'NULLS LAST' in either order, up to ')'.
     */
    private List<IndexColumn> parseIndexColumns(Tokenizer scanner) throws SyntaxException {
        List<IndexColumn> indexColumns = new ArrayList<>(4);
        scanner.consume('(');
        while (true) {
            String columnName = scanner.identifier("column name");
            final ColumnData<?> column = getColumn(scanner, columnName);
            if (column.getRank() != 0) {
                throw scanner.newSyntaxException("columns used by index must not have array type");
            }
            Boolean ascending = null;
            Boolean nullsFirst = null;
            // tryKeyword returns null at ',' or ')', which ends the options for this column.
            for (String keyword; (keyword = scanner.tryKeyword()) != null; ) {
                switch (keyword) {
                    case "ASC":
                    case "DESC":
                        if (ascending != null) {
                            throw scanner.newSyntaxException("'ASC' or 'DESC' already seen");
                        }
                        // 'DESC' sets false.
                        ascending = "ASC".equals(keyword);
                        continue;

                    case "NULLS":
                        if (nullsFirst != null) {
                            throw scanner.newSyntaxException("'NULLS FIRST' or 'NULLS LAST' already seen");
                        }
                        switch (scanner.keyword()) {
                            case "FIRST":
                                nullsFirst = Boolean.TRUE;
                                break;
                            case "LAST":
                                nullsFirst = Boolean.FALSE;
                                break;
                            default:
                                throw scanner.newSyntaxException("'FIRST' or 'LAST' expected");
                        }
                        continue;
                    default:
                        throw scanner.newSyntaxException("index column clause expected");
                }
            }
            // Defaults: ascending, with nulls last when ascending and nulls first when descending.
            // For example "(a DESC, b)" gives a as descending with nulls first and b as ascending
            // with nulls last.
            if (ascending == null) ascending = Boolean.TRUE;
            if (nullsFirst == null) nullsFirst = ascending ? Boolean.FALSE : Boolean.TRUE;
            // add column if no duplicate column
            final String name = column.getName();
            // Duplicates are compared by the resolved column name, so the same column cannot
            // appear twice in one index.
            if (indexColumns.stream().anyMatch(c -> c.getName().equals(name))) {
                throw scanner.newSyntaxException("duplicate column name");
            }
            indexColumns.add(new IndexColumn(name, ascending, nullsFirst));
            // Without ')' a ',' is required, and a trailing comma as in "(a,)" then fails because
            // a column name is expected.
            if (scanner.tryConsume(')')) break;  //                                                                 ')'
            scanner.consume(',');
        }
        return indexColumns;
    }

    /**
     * The column list is resolved, so the named columns must exist, but the constraint is not
     * recorded.
     */
    private void parseUniqueTableConstraint(Tokenizer scanner) throws SyntaxException {
        // read and ignore
        parseColumnNameList(scanner);
        scanner.consume(';');
    }

    /**
     * Reads a foreign key for syntax only: the local columns must exist, while the referenced
     * table and columns are only read as identifiers.
     */
    private void parseForeignKeyTableConstraint(Tokenizer scanner) throws SyntaxException {
        // read and ignore foreign key
        // "FOREIGN" "KEY" column_name_list "REFERENCES" table [ '(' column { ',' column } ')' ] ';'
        if (!scanner.keyword().equals("KEY")) { //'KEY'
            throw scanner.newSyntaxException("'KEY' expected");
        }
        parseColumnNameList(scanner);
        if (!scanner.keyword().equals("REFERENCES")) { //'REFERENCES'
            throw scanner.newSyntaxException("'REFERENCES' expected");
        }
        scanner.identifier("referenced table name");
        if (scanner.tryConsume('(')) { // parse optional referenced column names, no data
            while (true) {
                scanner.identifier("referenced column name");
                if (scanner.tryConsume(')')) break;
                scanner.consume(',');
            }
        }
        scanner.consume(';');
    }

    /**
     * Resolves a parenthesized, comma-separated list of existing columns. Duplicates are rejected
     * by identity, and "()" fails because at least one name is required.
     */
    private List<ColumnData<?>> parseColumnNameList(Tokenizer scanner) throws SyntaxException {
        final List<ColumnData<?>> columns = new ArrayList<>(4);
        scanner.consume('(');
        while (true) {
            final String columnName = scanner.identifier("column name");
            final ColumnData<?> column = getColumn(scanner, columnName);
            if (columns.contains(column)) {
                throw scanner.newSyntaxException("duplicate column name");
            }
            columns.add(column);
            if (scanner.tryConsume(')')) break;  //                                                                 ')'
            scanner.consume(',');
        }
        return columns;
    }

    // utilities

    private ColumnData<?> getColumn(Tokenizer scanner, String columnName) throws SyntaxException {
        // Exact-case match against stored names; identifier() lower-cases unquoted names, which
        // then match unquoted column names that were also stored lower-cased.
        for (final ColumnData<?> column : m_columns) {
            if (column.getName().equals(columnName)) {
                return column;
            }
        }
        throw scanner.newSyntaxException("column '%s' not found", columnName);
    }
}
