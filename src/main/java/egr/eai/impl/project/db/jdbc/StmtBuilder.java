/*
 * Accumulates SQL text and an ordered list of deferred parameter setters, then turns both into a
 * bound PreparedStatement. Callers interleave append calls that write "?" placeholders with addArg
 * calls in the same order. Nothing touches JDBC until prepare, which opens the statement on the
 * given connection and feeds the recorded setters the positions 1, 2, 3 and so on. Most value
 * conversion happens at bind time inside the setters, but a Duration is converted as soon as it is
 * added. clear resets both halves, so one builder can assemble several statements in turn.
 */
package egr.eai.impl.project.db.jdbc;

import egr.eai.impl.project.db.PRDBDataException;
import egr.eai.project.ProjectState;
import egr.eai.project.addr.AddressType;
import egr.eai.project.addr.ContactType;
import egr.eai.project.store.ProjectAttribute;
import egr.generic.Util;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Types;
import java.time.Duration;
import java.time.Instant;
import java.time.LocalDate;
import java.time.OffsetDateTime;
import java.util.ArrayList;
import java.util.UUID;

///////////////////////////////////////////////////////////////////////////////////
final class StmtBuilder
///////////////////////////////////////////////////////////////////////////////////
{
    /**
     * Database used only to convert Duration arguments into the driver's interval object.
     */
    private final JDBCProjectDatabase m_projDb;
    /**
     * Statement text built so far; the initial capacity of 512 characters only avoids early
     * regrowth.
     */
    private final StringBuilder m_sql = new StringBuilder(512);
    /**
     * One setter per placeholder, kept in insertion order; each setter's list position plus one
     * becomes its JDBC parameter index in prepare.
     */
    private final ArrayList<Arg> m_args = new ArrayList<>();

    //-------------------------------------------------------------------------------
    StmtBuilder(JDBCProjectDatabase projDb)
    //-------------------------------------------------------------------------------
    {
        assert(projDb != null);

        m_projDb = projDb;
    }

    //-------------------------------------------------------------------------------
    @Override
    public String toString()
    //-------------------------------------------------------------------------------
    {
        // Returns the SQL text only, without any argument values.
        return m_sql.toString();
    }

    //-------------------------------------------------------------------------------
    void clear()
    //-------------------------------------------------------------------------------
    {
        // Text and arguments must be reset together, or leftover setters would be bound to the
        // placeholders of the next statement.
        m_sql.setLength(0);
        m_args.clear();
    }

    //-------------------------------------------------------------------------------
    StmtBuilder append(String s)
    //-------------------------------------------------------------------------------
    {
        m_sql.append(s);
        return this;
    }

    //-------------------------------------------------------------------------------
    StmtBuilder append(int start, String s)
    //-------------------------------------------------------------------------------
    {
        // Indents by start spaces before the text, e.g. append(4, "WHERE x = ?") adds "    WHERE x
        // = ?"; zero or a negative start adds no spaces.
        final StringBuilder sql = m_sql;
        for (int i = 0; i < start; ++i)
            sql.append(' ');
        sql.append(s);
        return this;
    }

    //-------------------------------------------------------------------------------
    StmtBuilder addArg(String arg)
    //-------------------------------------------------------------------------------
    {
        // The setter captures the value now and binds it only when prepare runs, so the addArg
        // order must match the order of "?" markers in the text.
        m_args.add((ps, idx) -> ps.setString(idx, arg));
        return this;
    }

    //-------------------------------------------------------------------------------
    StmtBuilder addArg(boolean arg)
    //-------------------------------------------------------------------------------
    {
        m_args.add((ps, idx) -> ps.setBoolean(idx, arg));
        return this;
    }

    //-------------------------------------------------------------------------------
    StmtBuilder addArg(short arg)
    //-------------------------------------------------------------------------------
    {
        m_args.add((ps, idx) -> ps.setShort(idx, arg));
        return this;
    }

    //-------------------------------------------------------------------------------
    StmtBuilder addArg(Short arg)
    //-------------------------------------------------------------------------------
    {
        // Boxed values go through setObject with an explicit SQL type, so the driver is told the
        // column type along with the object.
        m_args.add((ps, idx) -> ps.setObject(idx, arg, Types.SMALLINT));
        return this;
    }

    //-------------------------------------------------------------------------------
    StmtBuilder addArg(int arg)
    //-------------------------------------------------------------------------------
    {
        m_args.add((ps, idx) -> ps.setInt(idx, arg));
        return this;
    }

    //-------------------------------------------------------------------------------
    StmtBuilder addArg(Integer arg)
    //-------------------------------------------------------------------------------
    {
        m_args.add((ps, idx) -> ps.setObject(idx, arg, Types.INTEGER));
        return this;
    }

    //-------------------------------------------------------------------------------
    StmtBuilder addArg(long arg)
    //-------------------------------------------------------------------------------
    {
        m_args.add((ps, idx) -> ps.setLong(idx, arg));
        return this;
    }

    //-------------------------------------------------------------------------------
    StmtBuilder addArg(float arg)
    //-------------------------------------------------------------------------------
    {
        m_args.add((ps, idx) -> ps.setFloat(idx, arg));
        return this;
    }

    //-------------------------------------------------------------------------------
    StmtBuilder addArg(Instant arg)
    //-------------------------------------------------------------------------------
    {
        // Bound as a long count of milliseconds since the epoch, which drops sub-millisecond
        // precision: 1.0005 seconds after the epoch binds as 1000. toEpochMilli runs inside the
        // setter, so a null Instant fails during prepare, not here.
        m_args.add((ps, idx) -> ps.setLong(idx, arg.toEpochMilli()));
        return this;
    }

    //-------------------------------------------------------------------------------
    StmtBuilder addArg(Duration arg)
    throws PRDBDataException
    //-------------------------------------------------------------------------------
    {
        // Converted immediately, so a conversion failure surfaces as PRDBDataException from this
        // call rather than from prepare.
        final Object jdbcArg = m_projDb.toJDBCInterval(arg);
        m_args.add((ps, idx) -> ps.setObject(idx, jdbcArg));
        return this;
    }

    //-------------------------------------------------------------------------------
    StmtBuilder addArg(OffsetDateTime arg)
    //-------------------------------------------------------------------------------
    {
        m_args.add((ps, idx) -> ps.setObject(idx, arg, Types.TIMESTAMP_WITH_TIMEZONE));
        return this;
    }

    //-------------------------------------------------------------------------------
    StmtBuilder addArg(LocalDate arg)
    //-------------------------------------------------------------------------------
    {
        m_args.add((ps, idx) -> ps.setObject(idx, arg, Types.DATE));
        return this;
    }

    //-------------------------------------------------------------------------------
    StmtBuilder addArg(UUID arg)
    //-------------------------------------------------------------------------------
    {
        m_args.add((ps, idx) -> ps.setObject(idx, arg));
        return this;
    }

    //-------------------------------------------------------------------------------
    StmtBuilder addArg(ProjectState arg)
    //-------------------------------------------------------------------------------
    {
        // Bound as the SMALLINT database code. Unlike the address and contact types below, there
        // is no NULL branch, so a null here fails when prepare calls getDBValue.
        m_args.add((ps, idx) -> ps.setShort(idx, arg.getDBValue()));
        return this;
    }

    //-------------------------------------------------------------------------------
    StmtBuilder addArg(ProjectAttribute arg)
    //-------------------------------------------------------------------------------
    {
        m_args.add((ps, idx) -> ps.setShort(idx, arg.getDBValue()));
        return this;
    }

    //-------------------------------------------------------------------------------
    StmtBuilder addArg(AddressType arg)
    //-------------------------------------------------------------------------------
    {
        // A null address type is bound as SQL NULL typed SMALLINT, the same type used for non-null
        // codes.
        if (arg == null)
            m_args.add((ps, idx) -> ps.setNull(idx, Types.SMALLINT));
        else
            m_args.add((ps, idx) -> ps.setShort(idx, arg.getDBValue()));

        return this;
    }

    //-------------------------------------------------------------------------------
    StmtBuilder addArg(ContactType arg)
    //-------------------------------------------------------------------------------
    {
        // Same null handling as for address types: SQL NULL of type SMALLINT, otherwise the short
        // database code.
        if (arg == null)
            m_args.add((ps, idx) -> ps.setNull(idx, Types.SMALLINT));
        else
            m_args.add((ps, idx) -> ps.setShort(idx, arg.getDBValue()));

        return this;
    }

    //-------------------------------------------------------------------------------
    StmtBuilder addArg(String[] arg)
    //-------------------------------------------------------------------------------
    {
        // The string array is passed as an object declared as SQL ARRAY; how it becomes an array
        // value is left to the driver.
        m_args.add((ps, idx) -> ps.setObject(idx, arg, Types.ARRAY));
        return this;
    }

    //-------------------------------------------------------------------------------
    PreparedStatement prepare(Connection conn)
    throws SQLException
    //-------------------------------------------------------------------------------
    {
        // Plain preparation with no generated-key columns requested.
        return prepare(conn, null);
    }

    //-------------------------------------------------------------------------------
    PreparedStatement prepare(Connection conn, String[] columnNames)
    throws SQLException
    //-------------------------------------------------------------------------------
    {
        // Snapshot of the text; appends made later do not change the prepared statement.
        final String sql = m_sql.toString();
        // With column names, the JDBC overload is used that makes the named columns readable as
        // generated keys after execution.
        final PreparedStatement ps = (
            columnNames == null ? conn.prepareStatement(sql) :
                conn.prepareStatement(sql, columnNames)
        );

        try
        {
            // JDBC parameter indexes start at 1, hence the pre-increment: the first setter
            // receives 1, the third receives 3.
            int idx = 0;
            for (final Arg arg: m_args)
                arg.set(ps, ++idx);
        }
        catch (Throwable t)
        {
            // If any setter fails, the statement is closed through Util.gCatchAll and the original
            // throwable is rethrown, so the caller never receives a partly bound statement. Java's
            // precise rethrow keeps the declared exceptions to SQLException despite catching
            // Throwable.
            Util.gCatchAll(t, ps::close);
            throw t;
        }

        return ps;
    }

    ///////////////////////////////////////////////////////////////////////////////
    private interface Arg
    ///////////////////////////////////////////////////////////////////////////////
    {
        /**
         * Binds one captured value at the given 1-based position of the statement.
         */
        void set(PreparedStatement ps, int idx) throws SQLException;
    }
}
