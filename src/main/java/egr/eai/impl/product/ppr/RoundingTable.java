/*
 * Reads the "rounding" table of a price profile database, where rows are grouped by an index
 * string. lookupRecords returns every row for one index, and extractRecord turns one row into a
 * Rounding. A Rounding holds a half-open interval [minimum, maximum), a rounding mode, a precision
 * and two offsets. Rounding.apply returns null for values outside that interval, so several rows
 * with the same index can cover different ranges.
 */
package egr.eai.impl.product.ppr;

import egr.eai.product.ppr.OfmlPPrDataAccessException;
import egr.eai.product.ppr.OfmlPPrDatabaseException;
import egr.eai.product.ppr.OfmlPPrInvalidDataException;
import egr.epr.ieee754.Decimal64;
import egr.generic.db.GDbException;
import egr.generic.db.GDbField;
import egr.generic.db.GDbFieldType;
import egr.generic.db.GDbIndex;
import egr.generic.db.GDbKey;
import egr.generic.db.GDbRecord;
import egr.generic.db.GDbStructure;
import egr.generic.db.GDbTable;

import java.math.RoundingMode;
import java.util.List;

final class RoundingTable extends Table {

    /**
     * These ids are resolved after the superclass constructor has loaded the structure; a missing
     * column makes the constructor throw.
     */
    private final int m_indexFieldId = getFieldId("index");
    private final int m_minFieldId = getFieldId("minimum");
    private final int m_maxFieldId = getFieldId("maximum");
    private final int m_typeFieldId = getFieldId("type");
    private final int m_precFieldId = getFieldId("precision");
    private final int m_beforeFieldId = getFieldId("add_before");
    private final int m_afterFieldId = getFieldId("add_after");


    private RoundingTable(OFMLPriceProfile profile, GDbTable table) throws OfmlPPrDatabaseException {
        super(profile, table);
    }


    /**
     * 
     * @throws OfmlPPrDatabaseException if the profile database is corrupt or doesn't support the rounding tables.
     */
    static RoundingTable open(OFMLPriceProfile profile) throws OfmlPPrDatabaseException {
        GDbStructure structure = new GDbStructure();
        structure.appendField(new GDbField("index", GDbFieldType.String));
        // Minimum and maximum are declared as strings so that an empty field can mean an open
        // bound; the three numeric columns are read directly as Decimal64.
        structure.appendField(new GDbField("minimum", GDbFieldType.String));
        structure.appendField(new GDbField("maximum", GDbFieldType.String));
        structure.appendField(new GDbField("type", GDbFieldType.String));
        structure.appendField(new GDbField("precision", GDbFieldType.Float, 15, 6));
        structure.appendField(new GDbField("add_before", GDbFieldType.Float, 15, 6));
        structure.appendField(new GDbField("add_after", GDbFieldType.Float, 15, 6));
        structure.addIndex(new GDbIndex("rounding_idx", "index"));

        GDbTable table = profile.openTable("rounding", structure);
        return new RoundingTable(profile, table);
    }


    /**
     * 
     * @throws OfmlPPrInvalidDataException if the index key cannot be found in the table.
     * @throws OfmlPPrDataAccessException on database error.
     */
    List<GDbRecord> lookupRecords(String index) throws OfmlPPrDatabaseException {
        try {
            List<GDbRecord> records = getTable().lookupKey(new GDbKey(m_indexFieldId, index));
            // An unknown index is treated as corrupt data, so callers never receive an empty list.
            if(records.isEmpty()) {
                throw new OfmlPPrInvalidDataException(composeMessage("key '%s' not found", index));
            }
            return records;
        } catch(GDbException dbe) {
            throw new OfmlPPrDataAccessException(dbe, composeMessage("failed to lookup key: %s", dbe.getStatus().getErrorMessage()));
        }
    }


    /**
     * 
     * @throws OfmlPPrInvalidDataException if a field in the records doesn't contain a valid value.
     */
    Rounding extractRecord(GDbRecord record) throws OfmlPPrDatabaseException {
        // An empty minimum becomes negative infinity and an empty maximum becomes positive
        // infinity. For example, minimum "" and maximum "100" gives the interval [-∞, 100).
        Decimal64 min = parseDecimal64(record.getStringField(m_minFieldId), Decimal64.NEGATIVE_INFINITY, "minimum"),
                  max = parseDecimal64(record.getStringField(m_maxFieldId), Decimal64.POSITIVE_INFINITY, "maximum");
        RoundingMode mode = parseRoundingMode(record.getStringField(m_typeFieldId), "type");
        Decimal64 prec = record.getDecimal64Field(m_precFieldId),
                  before = record.getDecimal64Field(m_beforeFieldId),
                  after = record.getDecimal64Field(m_afterFieldId);
        return new Rounding(mode, min, max, prec, before, after);
    }


    /**
     * The fallback value is used only for an exactly empty string; any other text must parse, or
     * the row is rejected.
     */
    private Decimal64 parseDecimal64(String str, Decimal64 missing, String field) throws OfmlPPrInvalidDataException {
        if(str.isEmpty()) {
            return missing;
        } else {
            try {
                return Decimal64.parse(str);
            } catch(NumberFormatException nfe) {
                throw new OfmlPPrInvalidDataException(nfe, composeMessage("field '%s' doesn't contain a valid floating point value", field));
            }
        }
    }


    @SuppressWarnings("empty-statement")
    private RoundingMode parseRoundingMode(String str, String field) throws OfmlPPrInvalidDataException {
        // Matching is case-sensitive: "com" gives HALF_UP, "up" gives UP and "down" gives DOWN,
        // and any other text, including "UP", is rejected.
        switch(str) {
            case "com":
                return RoundingMode.HALF_UP;

            case "up":
                return RoundingMode.UP;

            case "down":
                return RoundingMode.DOWN;

            default:
                throw new OfmlPPrInvalidDataException(composeMessage("field '%s' must be either 'com', 'up' or 'down'", field));
        }
    }
}
