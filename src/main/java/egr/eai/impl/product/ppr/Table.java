/*
 * Base class for the price profile database tables. It keeps the owning profile, the opened table
 * and its structure, and it provides column-id lookup, a logger and error messages prefixed with
 * the database and table names.
 */
package egr.eai.impl.product.ppr;

import egr.eai.fw.ILogger;
import egr.eai.product.ppr.OfmlPPrDataAccessException;
import egr.eai.product.ppr.OfmlPPrInvalidDataException;
import egr.eai.util.Logger;
import egr.generic.db.GDbException;
import egr.generic.db.GDbStructure;
import egr.generic.db.GDbTable;

import java.util.IllegalFormatException;
import java.util.Locale;

abstract class Table {

    private final OFMLPriceProfile m_profile;
    private final GDbTable m_table;
    private final GDbStructure m_structure;


    @SuppressWarnings("CallToThreadDumpStack")
    protected Table(OFMLPriceProfile profile, GDbTable table) throws OfmlPPrDataAccessException {
        assert profile != null;

        m_profile = profile;
        m_table = table;

        try {
            // The structure is read once here, and subclass field initializers that call
            // getFieldId depend on it being set, because they run after this constructor.
            m_structure = m_table.getStructure();
        } catch(GDbException dbe) {
            throw new OfmlPPrDataAccessException(dbe, dbe.getMessage());
        }
    }


    /**
     * Formats with Locale.ROOT so numbers in messages do not depend on the default locale; if the
     * arguments do not fit the format, the error is logged at debug level and the raw format text
     * is used. The result looks like "<database>: <table>: <text>", and empty names are left out.
     */
    protected String composeMessage(String format, Object... args) {
        if(args != null && args.length > 0) {
            try {
                format = String.format(Locale.ROOT, format, args);
            } catch(IllegalFormatException ife) {
                log().debug(ife);
            }
        }

        StringBuilder sumMessage = new StringBuilder();
        String dbName = m_profile.getDatabase().getName();
        if(!dbName.isEmpty()) {
            sumMessage.append(dbName)
                      .append(": ");
        }
        if(m_table != null) {
            String tabName = m_table.getName();
            if(!tabName.isEmpty()) {
                sumMessage.append(tabName)
                          .append(": ");
            }
        }
        sumMessage.append(format);
        return sumMessage.toString();
    }


    protected final ILogger log() {
        return Logger.get(m_profile.getApp(), LOG_FACILITY.get());
    }


    protected final OFMLPriceProfile getProfile() {
        return m_profile;
    }


    protected final GDbTable getTable() {
        return m_table;
    }


    protected final GDbStructure getStructure() {
        return m_structure;
    }


    /**
     * 
     * @param fieldName
     * @return the field ID of the given field name.
     *
     * @throws OfmlPPrInvalidDataException if the field cannot be found.
     */
    protected final int getFieldId(String fieldName) throws OfmlPPrInvalidDataException {
        int fieldId = m_structure.getFieldId(fieldName);
        // A result of -1 means the structure has no column with this name.
        if(fieldId == -1) {
            throw new OfmlPPrInvalidDataException("field '%s' missing in table '%s'", fieldName, m_table.getName());
        }
        return fieldId;
    }
}
