/*
 * Read-only facade over a Database that forwards size, name, comment and table-name queries,
 * giving callers metadata without access to the package-private getters.
 */
package egr.ebase.db;

import java.util.List;

public final class DatabaseDescription {

    private final Database m_db;

    DatabaseDescription(Database db) {
        assert db != null;
        m_db = db;
    }

    public  long getSize() {
        return m_db.getDatabaseSize();
    }

    public String getName() {
        return m_db.getDatabaseName();
    }

    public String getComment() {
        return m_db.getComment();
    }

    public List<String> getTableNames() {
        return m_db.getTableNames();
    }
}
