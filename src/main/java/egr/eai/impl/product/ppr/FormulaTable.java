/*
 * Opens the formula table of a price profile database and resolves a formula index to its one
 * matching record, which extractRecord turns into a Formula holding a factor and rounding index.
 * open must have built the table before lookupRecord or extractRecord is used.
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

import java.util.List;

/**
 * {@code formula} table of a price profile database.
 **/
final class FormulaTable extends Table {
  // Instance variables //
  private final int m_indexFieldId = getFieldId("index");
  /**
   * Field initializers run after the Table constructor returns, so these ids are looked up only
   * once super has been called.
   */
  private final int m_factorFieldId = getFieldId("factor");
  private final int m_roundingFieldId = getFieldId("rounding");
  
  private FormulaTable(final OFMLPriceProfile profile, final GDbTable table)
      throws OfmlPPrDatabaseException {
    super(profile, table);
  }
  
  static FormulaTable open(final OFMLPriceProfile profile)
      throws OfmlPPrDatabaseException {
    final GDbStructure structure = new GDbStructure();
    structure.appendField(new GDbField("index", GDbFieldType.String));
    structure.appendField(new GDbField("factor", GDbFieldType.Float, 15, 6));
    structure.appendField(new GDbField("rounding", GDbFieldType.String));
    structure.addIndex(new GDbIndex("formula_idx", "index", true));
    
    final GDbTable table = profile.openTable("formula", structure);
    return new FormulaTable(profile, table);
  }
  
  /**
   * @throws OfmlPPrInvalidDataException If the key is not found or not unique.
   **/
  GDbRecord lookupRecord(final String formulaIdx)
      throws OfmlPPrDatabaseException {
    try {
      final List<GDbRecord> records = getTable().lookupKey(new GDbKey(
        m_indexFieldId, formulaIdx));
      // Exactly one record is required: none or several both count as invalid profile data.
      switch (records.size()) {
      case 0:
        throw new OfmlPPrInvalidDataException(
          "key '%s' not found", formulaIdx);
      case 1:
        return records.get(0);
      default:
        throw new OfmlPPrInvalidDataException(
          "found multiple records for key '%s'", formulaIdx);
      }
    } catch (final GDbException e) {
      // Low-level lookup errors become data access errors carrying the database status message.
      throw new OfmlPPrDataAccessException(
        e, composeMessage("failed to lookup key: %s", e.getStatus().getErrorMessage()));
    }
  }
  
  Formula extractRecord(final GDbRecord record) {
    // The rounding index is only stored here; its rules are read later, each time Formula.apply
    // runs.
    final Decimal64 factor = record.getDecimal64Field(m_factorFieldId);
    final String roundingIdx = record.getStringField(m_roundingFieldId);
    return new Formula(getProfile(), factor, roundingIdx);
  }
}
