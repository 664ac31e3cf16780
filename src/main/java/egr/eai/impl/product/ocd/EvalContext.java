package egr.eai.impl.product.ocd;

import egr.eai.fw.ILogger;
import egr.eai.fw.ISession;
import egr.eai.product.PropId;
import egr.eai.product.ocd.DataAccessException;
import egr.eai.util.Logger;
import egr.epr.ieee754.Decimal64;
import egr.generic.Algorithm;
import egr.generic.NullArgumentException;
import egr.generic.Strings;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

/**
 * Relation evaluation context for one article. It holds the variables of the own, parent and root
 * articles in one list. Own variables may be written, while parent and root variables are only
 * read.
 */
final class EvalContext {
  private final ISession m_session;
  private final Configuration m_conf;
  private ReadOnlyMode m_rdOnly; // [ReadOnlyMode]
  private String m_relName; // [String]
  private String m_propClass; // uppercase
  private final ArrayList<VarDef> m_vars; // [reference, VarDef]; see explanatory notes below
  private final HashMap<PropId, Integer> m_varIdxs_root; // [index] (index within $m_vars)
  private final HashMap<PropId, Integer> m_varIdxs_parent; // [index] (index within $m_vars)
  private final HashMap<PropId, Integer> m_varIdxs_self; // [index] (index within $m_vars)

  // The properties in $m_vars are sorted in scope order, i.e. first the properties
  // of our own article, then the properties of the parent article and finally, at
  // the end, the properties of the root article. The following variables show where
  // the ranges for the various scopes begin and end.
  private final int m_size; // [number]
  private final int m_selfSize; // [number] size of range for own article's properties ($m_vars idxs >= 0 && < $m_selfSize)
  private final int m_parentBase; // [number] base index of range for parent article properties
  private final int m_parentSize; // [number] size of range for parent article properties
  private final int m_rootBase; // [number] base index of range for root article properties
  private final int m_rootSize; // [number] size of range for root article properties
  private boolean m_valueChanged; // [boolean] Indicates if any property value has changed since
  // the last reset.
  private boolean m_validityChanged; // [boolean] Indicates if any property has become (in)valid since
  // the last reset.
  private boolean m_valuesChanged; // [boolean]
  private RelCoding m_relCoding; // [RelCoding]
  private final boolean m_ocdCoding; // [boolean] OCD relation coding in use
  private final boolean m_sapCoding; // [boolean] SAP relation coding in use
  private VarCondMode m_varCondMode;
  private boolean m_multiplyPricingFactors;
  private final ArrayList<String> m_propClasses; // [String]
  private ArrayList<VarCond> m_varConds; // [reference, VarCond]
  private final ArrayList<ChangeSet> m_changeSets; // [reference, ChangeSet]

  /**
   * These sentinel indexes lie far beyond any real position in $m_vars. The range checks therefore
   * never accept them, and every accessor that supports them tests for them before its range
   * check. They must stay distinct from each other and larger than any possible $m_size.
   */
  private static final int VAR_COND_IDX = 1447117647; // [number] index for $VARCOND property
  private static final int BAN_IDX = 1111576064; // [number] index for $BAN property

  // Ought we look for property names in other property classes if they aren't
  // found in the current property class? [boolean]
  private static final boolean FALLBACK_IN_NAME_LOOKUP = true;

  // Constructor.
  //
  EvalContext(ISession session, Configuration conf, List<VarDef> rootVars, List<VarDef> parentVars,
      List<VarDef> selfVars) throws DataAccessException {
    m_session = session;
    m_conf = conf;
    m_rdOnly = ReadOnlyMode.None;
    m_relName = "";
    m_propClass = "";
    m_vars = new ArrayList<VarDef>(rootVars.size() + parentVars.size() + selfVars.size());
    m_varIdxs_root = new HashMap<PropId, Integer>();
    m_varIdxs_parent = new HashMap<PropId, Integer>();
    m_varIdxs_self = new HashMap<PropId, Integer>();
    m_relCoding = RelCoding.Undefined;
    m_varCondMode = VarCondMode.MultipleValues;
    m_multiplyPricingFactors = true;
    m_propClasses = new ArrayList<String>();
    m_changeSets = new ArrayList<ChangeSet>();

    // Initialize $m_vars.
    copyIn(AbapScope.Self, selfVars);
    m_selfSize = m_vars.size();
    m_parentBase = m_vars.size();
    copyIn(AbapScope.Parent, parentVars);
    m_parentSize = m_vars.size() - m_parentBase;
    m_rootBase = m_vars.size();
    copyIn(AbapScope.Root, rootVars);
    m_rootSize = m_vars.size() - m_rootBase;
    m_size = m_vars.size();

    // Obtain the relation coding from the product DB.
    OCDProductDb productDb = m_conf.getProductDb();
    // The product DB settings replace the defaults assigned above; the coding flags are final and
    // fixed for the context's lifetime.
    m_relCoding = productDb.getRelCoding();
    m_ocdCoding = productDb.usesOCDRelCoding();
    m_sapCoding = productDb.usesSAPRelCoding();
    m_varCondMode = productDb.getVarCondMode();
    m_multiplyPricingFactors = productDb.getMultiplyPricingFactors();

    // Initialize the property classes of the article.
    initPropClasses();
  }

  // Returns the associated ISession object.
  //
  ISession getSession() {
    return m_session;
  }

  // Sets the read-only mode, which determines which properties must be treated
  // as read-only when evaluating a relation.
  //
  void setReadOnly(ReadOnlyMode rdOnly) {
    assert rdOnly != null;
    m_rdOnly = rdOnly;
  }

  // Returns 'true' if the read-only mode is other than ReadOnlyMode.None.
  //
  boolean isReadOnly() {
    return m_rdOnly != ReadOnlyMode.None;
  }

  // Sets the name of the relation about to be evaluated. The name is only used in
  // log messages.
  //
  void setRelation(String relName) {
    assert relName != null;
    m_relName = relName;
  }

  // Sets the property class used for the next call to _getPropIdx or getPropIdx;
  // the property class is an additional qualification for the property identifier.
  // The property class is initially the empty property class.
  //
  void setPropClass(String propClass) {
    assert propClass != null;
    // Stored uppercased so lookups match the uppercased keys built in copyIn().
    m_propClass = Strings.gToUpper(propClass);
  }

  // Translates a local (unqualified) property name in the own article scope into an
  // array index to be used with _getVarValue() to obtain the property's value. If the
  // index is equal -1 the property couldn't be found in the context. When searching
  // for the property, the priority is to find the name in the current prop class first,
  // and then in the general (empty) prop class, unless that is already the prop class.
  // The names are case-insensitive.
  //
  int _getPropIdx(String propName) {
    return _getPropIdx(AbapScope.Self, propName);
  }

  // Translates a local (unqualified) property name in the explicitly specified scope
  // into an array index to be used with _getVarValue() to obtain the property's value
  // in the same scope. Returns -1 if the property was not found. When searching for the
  // property, the priority is to find the name in the current prop class first, and then
  // in the general (empty) prop class, unless that is already the prop class.
  // The name is case-insensitive.
  //
  int _getPropIdx(AbapScope scope, String propName) {
    if (scope == AbapScope.Self) {
      // Is it the variant condition property?
      if (m_varConds != null) {
        // $VARCOND is recognised only while variant conditions are enabled; otherwise it is looked
        // up as an ordinary property. Both special names are matched case-sensitively, before
        // uppercasing.
        if (propName.equals("$VARCOND")) return VAR_COND_IDX;
      }

      // Otherwise, if it the BAN property?
      if (propName.equals("$BAN")) return BAN_IDX;
    }

    // The name is uppercased to match the keys built in copyIn(); $m_propClass is already
    // uppercase.
    PropId propId = new PropId(m_propClass, Strings.gToUpper(propName));

    // Search using the name passed in
    HashMap<PropId, Integer> varIdxs = varIdxs(scope);
    Integer idx = varIdxs.get(propId);
    // A second lookup is only useful if the first one didn't already search the empty class.
    if (idx == null && (FALLBACK_IN_NAME_LOOKUP && !m_propClass.isEmpty())) {
      // If not found, search in the general (empty) prop class
      idx = varIdxs.get(new PropId("", propId.propName()));
    }
    // An ambiguous name yields -1 through its stored marker. Unlike getPropIdx, the index of an
    // invalid variable is returned.
    return (idx != null ? idx : -1);
  }

  // Translates a (not necessarily qualified) property identifier
  // into an array index to be used with _getVarValue() to obtain the
  // property's value. Returns -1 if the property was not found. The
  // lookup is case-insensitive.
  //
  int _getPropIdx(PropId propId) {
    // No fallback to the general class and no validity check here, so an invalid variable is still
    // found.
    Integer idx = varIdxs(AbapScope.Self).get(propId.toUpperCase());
    return (idx != null ? idx : -1);
  }

  // Translates a property class and name pair into an array index
  // to be used with _getVarValue() to obtain the property's value. Returns -1 if the
  // property was not found.
  //
  int _getPropIdx(String propClass, String propName) {
    return _getPropIdx(new PropId(propClass, propName));
  }

  // Translates a local (unqualified) property name in the own article scope into an
  // array index to be used with getVarValue() to obtain the property's value; if the
  // index is equal -1 the property couldn't be found in the context or is invalid.
  // When searching for the property, the priority is to find the name in the current
  // prop class first, and then in the general (empty) prop class, unless that is
  // already the prop class.
  // The name is case-insensitive.
  //
  int getPropIdx(String propName) {
    return getPropIdx(AbapScope.Self, propName);
  }

  // Translates a local (unqualified) property name in the explicitly specified scope
  // into an array index to be used with getVarValue() to obtain the property's value.
  // Returns -1 if the property was not found or is invalid. When searching for the
  // property, the priority is to find the name in the current prop class first, and
  // then in the general (empty) prop class, unless that is already the prop class.
  // The name is case-insensitive.
  //
  int getPropIdx(AbapScope scope, String propName) {
    if (scope == AbapScope.Self) {
      // Is it the variant condition property?
      if (m_varConds != null) {
        if (propName.equals("$VARCOND")) return VAR_COND_IDX;
      }

      // Otherwise, if it the BAN property?
      if (propName.equals("$BAN")) return BAN_IDX;
    }

    PropId propId = new PropId(m_propClass, Strings.gToUpper(propName));

    // Search using the name passed in
    HashMap<PropId, Integer> varIdxs = varIdxs(scope);
    Integer idx = varIdxs.get(propId);
    if (idx == null && (FALLBACK_IN_NAME_LOOKUP && !m_propClass.isEmpty())) {
      // If not found, search in the general (empty) prop class
      idx = varIdxs.get(new PropId("", propId.propName()));
    }
    if (idx == null) return -1;

    int idxVal = idx.intValue();
    // -1 marks an ambiguous name
    if (idxVal == -1) return -1;
    VarDef var = m_vars.get(idxVal);

    if (var.isValid()) return idxVal;

    return -1;
  }

  // Translates a (not necessarily qualified) property identifier
  // into an array index to be used with getVarValue() to obtain the
  // property's value. Returns -1 if the property was not found or is invalid.
  // The lookup is case-insensitive.
  //
  int getPropIdx(PropId propId) {
    HashMap<PropId, Integer> varIdxs = varIdxs(AbapScope.Self);
    PropId propId2 = propId.toUpperCase();
    Integer idx = varIdxs.get(propId2);
    // Unlike _getPropIdx(PropId), this falls back to the general class for a qualified identifier
    // naming the wrong class. The match is accepted only if the product DB allows wrong property
    // class references; otherwise a warning is logged and -1 is returned.
    if (idx == null) {
      // If not found, search in the general (empty) prop class
      idx = varIdxs.get(new PropId("", propId2.propName()));
      if (idx == null) return -1;
      if (!m_conf.getProductDb().getAllowWrongPropClassRefs()) {
        log().warn("relation '%s': property '%s' doesn't exist, but there is a property of the same name in some other class", m_relName, propId2);
        return -1;
      }
    }

    int idxVal = idx.intValue();
    // -1 marks an ambiguous name
    if (idxVal == -1) return -1;
    VarDef var = m_vars.get(idxVal);

    if (var.isValid()) return idxVal;

    return -1;
  }

  // Translates a property class and name pair into an array index
  // to be used with getVarValue() to obtain the property's value. Returns -1 if the
  // property was not found or is invalid.
  //
  int getPropIdx(String propClass, String propName) {
    return getPropIdx(new PropId(propClass, propName));
  }

  // Retrieves a variable value from the current context using an index
  // computed at relation build time; in contrast to getVarValue() the
  // value is read with the internal accessors. Invalid indexes and invalid
  // variables yield INVALID.
  //
  PropValue _getVarValue(int varIdx) {
    // Is it the variant condition property?
    if (varIdx == VAR_COND_IDX) return getVarCondValue();

    // Is it the $BAN property?
    if (varIdx == BAN_IDX) return getBaseArticleNumber();

    // Covers -1 from a failed or ambiguous lookup as well as parent and root indexes beyond the
    // list.
    if (varIdx < 0 || varIdx >= m_size) return PropValue.INVALID;
    VarDef var = m_vars.get(varIdx);
    if (!var.isValid()) {
      log().debug("VarDef is invalid");
      return PropValue.INVALID;
    }
    PropValue result;
    Property prop = var.getProperty();
    // In read-only mode the value is taken from the Property rather than from this context's
    // VarDef, so values set in the context are not seen.
    if (isReadOnlyProperty(prop))
      result = prop._getCurrentValue();
    else
      result = var._getValue();
    // Callers never receive an undefined value: restrictable properties report NOT_RESTRICTED, and
    // others report a "not specified" value matching the property type (Char or not).
    if (result.isUndefined()) {
      if (prop.isRestrictable())
        result = PropValue.NOT_RESTRICTED;
      else
        result = (prop.getType() == PropType.Char ? PropValue.NOT_SPECIFIED_C : PropValue.NOT_SPECIFIED_NL);
    }
    return result;
  }

  // Same function as "_getVarValue(int)", but taking the property name as parameters, not the index
  //
  PropValue _getVarValue(PropId propId) {
    int idx = _getPropIdx(propId);
    return _getVarValue(idx);
  }

  // Retrieves a variable value from the current relation evaluation context.
  //
  PropValue getVarValue(int idx) {
    // Is it the variant condition property?
    if (idx == VAR_COND_IDX) return getVarCondValue();

    // Is it the $BAN property?
    if (idx == BAN_IDX) return getBaseArticleNumber();

    if (idx < 0 || idx >= m_size) return PropValue.INVALID;
    VarDef var = m_vars.get(idx);
    if (!var.isValid()) {
      log().debug("VarDef is invalid");
      return PropValue.INVALID;
    }
    PropValue result;
    Property prop = var.getProperty();
    if (isReadOnlyProperty(prop))
      result = prop.getCurrentValue();
    else
      result = var.getValue();
    if (result.isUndefined()) {
      if (prop.isRestrictable())
        result = PropValue.NOT_RESTRICTED;
      else
        result = (prop.getType() == PropType.Char ? PropValue.NOT_SPECIFIED_C : PropValue.NOT_SPECIFIED_NL);
    }
    return result;
  }

  // Same function as "getVarValue(int)", but taking the property name as parameter, not the index
  //
  PropValue getVarValue(PropId propId) {
    int idx = getPropIdx(propId);
    return getVarValue(idx);
  }

  // Sets the variable's value to %UNDEF. This is for the moment
  // only possible for restrictable and optional properties.
  //
  boolean setVarValueToUndefined(int idx) {
    // Only own-article indexes are writable; parent and root indexes, like the sentinel indexes,
    // fall outside this range.
    if (idx < 0 || idx >= m_selfSize) {
      log().debug("property index out of range");
      return false;
    }
    VarDef var = m_vars.get(idx);
    if (!var.isValid()) {
      log().debug("VarDef is invalid");
      return false;
    }
    Property prop = var.getProperty();
    if (!prop.isRestrictable() && !prop.isOptional()) {
      log().warn("attempt to set non-restrictable non-optional property to %%UNDEF");
      return false;
    }
    if (isReadOnlyProperty(prop)) {
      if (Constants.OCD_REL_DEBUG != 0)
        log().info("assignment to read only property '%s' in relation '%s'", var.getPropId(), m_relName);
      return false;
    }
    // Nothing changed, but the assignment is still accepted
    if (!var.setValue(this, PropValue.UNDEFINED)) return true;
    // This flag only gates isValueChanged(), which also asks the variables themselves.
    m_valueChanged = true;
    if (Constants.OCD_REL_DEBUG >= 2) {
      String msg = String.format("  *EC: %s ::= %s", var.getPropId(), PropValue.UNDEFINED);
      if (Constants.OCD_REL_DEBUG < 4 && !m_relName.isEmpty()) msg += " [" + m_relName + "]";
      log().info(msg);
    }
    return true;
  }

  // Same function as "setVarValueToUndefined(int)", but taking the property name as parameter, not the index
  //
  boolean setVarValueToUndefined(PropId propId) {
    int idx = getPropIdx(propId);
    return setVarValueToUndefined(idx);
  }

  // Sets the variable's value. The function leaves the variable
  // unchanged and returns 'false' if the [index, value] combination
  // is invalid.
  //
  boolean setVarValue(int idx, PropValue value) {
    // Is it the variant condition property?
    if (idx == VAR_COND_IDX) return setVarCondValue(value);

    // Can it be the BAN property?
    if (idx == BAN_IDX) {
      if (Constants.OCD_REL_DEBUG != 0) log().info("assignment to $BAN in relation '%s'", m_relName);
      return false;
    }

    if (idx < 0 || idx >= m_selfSize) {
      log().debug("property index out of range");
      return false;
    }
    VarDef var = m_vars.get(idx);
    if (!var.isValid()) {
      log().debug("VarDef is invalid");
      return false;
    }
    if (isReadOnlyProperty(var.getProperty())) {
      if (Constants.OCD_REL_DEBUG != 0)
        log().info("assignment to read only property '%s' in relation '%s'", var.getPropId(), m_relName);
      return false;
    }
    // UNDEFINED can't be assigned through this method; setVarValueToUndefined() is the only way.
    // The warning is skipped when the variable is already undefined.
    if (value.isUndefined()) {
      if (!var.getValue().isUndefined()) log().warn("attempt to assign undefined value to property '%s' in relation '%s'", var.getPropId(), m_relName);
      return false;
    }
    PropValue value2 = value;
    // validateValue may return an adjusted value, which is the one stored; null means rejection. A
    // rejected value equal to the current one isn't logged.
    value2 = var.validateValue(value2);
    if (value2 == null) {
      if (!var._getValue().equals(value))
        log().info("assignment of '%s' to property '%s' in relation '%s' rejected due to invalid value", value, var.getPropId(), m_relName);
      return false;
    }
    // Nothing changed, but the assignment is still accepted
    if (!var.setValue(this, value2)) return true;
    m_valueChanged = true;
    if (Constants.OCD_REL_DEBUG >= 2) {
      String msg = String.format("  *EC: %s ::= %s", var.getPropId(), value2);
      if (Constants.OCD_REL_DEBUG < 4 && !m_relName.isEmpty()) msg += " [" + m_relName + "]";
      log().info(msg);
    }
    return true;
  }

  // Same function as "setVarValue(int, PropValue)", but taking the property name as parameter, not the index
  //
  boolean setVarValue(PropId propId, PropValue value) {
    int idx = getPropIdx(propId);
    return setVarValue(idx, value);
  }

  // Retrieves a variable value set from the current relation evaluation context;
  // invalid indexes and invalid variables yield an empty list.
  //
  List<PropValue> getVarValues(int idx) {
    if (idx < 0 || idx >= m_size) return Collections.emptyList();
    VarDef var = m_vars.get(idx);
    if (!var.isValid()) {
      log().debug("VarDef is invalid");
      return Collections.emptyList();
    }
    Property prop = var.getProperty();
    if (isReadOnlyProperty(prop))
      return prop.getCurrentValues();
    else
      return var.getValues();
  }

  // Same function as "getVarValues(int)", but taking the property name as parameter, not the index
  //
  List<PropValue> getVarValues(PropId propId) {
    int idx = getPropIdx(propId);
    return getVarValues(idx);
  }

  // Sets the variable's value set. The variable is left unchanged (and
  // a message is logged) if the [index, value set] combination is invalid.
  //
  void setVarValues(int idx, List<PropValue> values) throws DataAccessException {
    if (idx < 0 || idx >= m_selfSize) {
      log().debug("property index out of range");
      return;
    }
    VarDef var = m_vars.get(idx);
    if (!var.isValid()) {
      log().debug("VarDef is invalid");
      return;
    }
    Property prop = var.getProperty();
    if (isReadOnlyProperty(prop)) {
      if (Constants.OCD_REL_DEBUG != 0)
        log().info("modification of read only property '%s' in relation '%s'", var.getPropId(), m_relName);
      return;
    }
    // A restrictable property must keep at least one value, so an empty set is refused before
    // validation.
    if (prop.isRestrictable() && values.isEmpty()) {
      log().warn("can't assign empty value set to restrictable property '%s'", prop.getPropId());
      return;
    }
    values = var.validateSubset(values);
    if (values == null) {
      log().info("assignment of new value set for property '%s' rejected in relation '%s' as it is invalid", var.getPropId(), m_relName);
      return;
    }
    // Nothing is flagged or rechecked when the set is unchanged; otherwise the single value is
    // realigned with the new set.
    if (!var.setValues(this, values)) return;
    m_valuesChanged = true;
    if (Constants.OCD_REL_DEBUG >= 2) {
      List<OCDPropInterval> intervals = var.getIntervals();
      String msg = String.format("  *EC: %s : %s", var.getPropId(), Property.formatPropValueList(values, intervals));
      if (Constants.OCD_REL_DEBUG < 4 && !m_relName.isEmpty()) msg += " [" + m_relName + "]";
      log().info(msg);
    }
    checkValueAfterValueSetChange(var);
  }

  // Sets the variable's value set and intervals. The variable is left unchanged
  // (and a message is logged) if the [index, value set] combination is invalid.
  //
  void setVarValues(int idx, List<PropValue> values, List<OCDPropInterval> intervals) throws DataAccessException {
    if (idx < 0 || idx >= m_selfSize) {
      log().debug("property index out of range");
      return;
    }
    VarDef var = m_vars.get(idx);
    if (!var.isValid()) {
      log().debug("VarDef is invalid");
      return;
    }
    Property prop = var.getProperty();
    if (isReadOnlyProperty(prop)) {
      if (Constants.OCD_REL_DEBUG != 0)
        log().info("modification of read only property '%s' in relation '%s'", var.getPropId(), m_relName);
      return;
    }
    if (prop.isRestrictable() && values.isEmpty()) {
      log().warn("can't assign empty value set to restrictable property '%s'", prop.getPropId());
      return;
    }
    values = var.validateSubset(values);
    if (values == null) {
      log().info("assignment of new value set for property '%s' rejected in relation '%s' as it is invalid", var.getPropId(), m_relName);
      return;
    }
    // Both setters are called unconditionally, so the intervals are stored even when the value set
    // itself didn't change. Combining the calls with a short-circuit operator would skip the
    // interval update.
    boolean change1 = var.setValues(this, values);
    boolean change2 = var.setIntervals(this, intervals);
    if (!change1 && !change2) return;
    m_valuesChanged = true;
    if (Constants.OCD_REL_DEBUG >= 2) {
      String msg = String.format("  *EC: %s : %s", var.getPropId(), Property.formatPropValueList(values, intervals));
      if (Constants.OCD_REL_DEBUG < 4 && !m_relName.isEmpty()) msg += " [" + m_relName + "]";
      log().info(msg);
    }
    checkValueAfterValueSetChange(var);
  }

  // Retrieves a variable's value intervals from the current relation evaluation context;
  // invalid indexes and invalid variables yield an empty list of intervals.
  //
  List<OCDPropInterval> getVarIntervals(int idx) {
    if (idx < 0 || idx >= m_size) return Collections.emptyList();
    VarDef var = m_vars.get(idx);
    if (!var.isValid()) {
      log().debug("VarDef is invalid");
      return Collections.emptyList();
    }
    Property prop = var.getProperty();
    if (isReadOnlyProperty(prop))
      return prop.getCurrentIntervals();
    else
      return var.getIntervals();
  }

  // Returns the property for the given idx or 'null' if the index is invalid
  //
  Property getProperty(int idx) {
    if (idx < 0 || idx >= m_size) return null;
    VarDef var = m_vars.get(idx);
    return var.getProperty();
  }

  // Indicates if the variable given by the passed index is valid;
  // for the special '$VARCOND' index indicates if variant conditions
  // are enabled; indicates true for '$BAN' and false for invalid indices
  //
  boolean isVarValid(int idx) {
    if (idx == VAR_COND_IDX) return m_varConds != null;
    if (idx == BAN_IDX) return true;
    // Only own-article variables count as valid; parent and root indexes yield false.
    if (idx < 0 || idx >= m_selfSize) return false;
    return m_vars.get(idx).isValid();
  }

  // Same function as "isVarValid(int)", but taking the property name as parameter, not the index
  //
  boolean isVarValid(PropId propId) {
    int idx = _getPropIdx(propId);
    return isVarValid(idx);
  }

  // Sets the specified variable valid or invalid; read-only properties
  // are left unchanged
  //
  void setVarValid(PropId propId, boolean valid) throws DataAccessException {
    setVarValid(propId, valid, null);
  }

  // Sets the specified variable valid or invalid; read-only properties
  // are left unchanged. The relations of the passed relation object are
  // only used in log messages.
  //
  void setVarValid(PropId propId, boolean valid, OCDRelationObj relObj) throws DataAccessException {
    // Uses _getPropIdx rather than getPropIdx, because getPropIdx returns -1 for invalid
    // variables, which would make a hidden property impossible to show again.
    int idx = _getPropIdx(propId);
    if (idx < 0 || idx >= m_selfSize) {
      log().debug("property index out of range");
      return;
    }
    VarDef var = m_vars.get(idx);
    if (isReadOnlyProperty(var.getProperty())) {
      if (Constants.OCD_REL_DEBUG != 0)
        log().info("modification of read only property '%s' in relation '%s'", var.getPropId(), m_relName);
      return;
    }
    // $m_validityChanged is set only when toggling validity altered the variable's value;
    // $m_valuesChanged is set on any accepted change.
    PropValue old = var.getValue();
    if (!var.setValid(this, valid)) return;
    if (!old.equals(var.getValue())) m_validityChanged = true;
    m_valuesChanged = true;
    if (Constants.OCD_REL_DEBUG >= 2) {
      // Validity is logged as "shown" or "hidden".
      String msg = String.format("  *EC: %s %s", var.getPropId(), (valid ? "shown" : "hidden"));
      if (Constants.OCD_REL_DEBUG < 4) {
        if (!m_relName.isEmpty()) {
          msg += " [" + m_relName + "]";
        } else if (relObj != null) {
          StringBuilder buf = new StringBuilder(msg);
          buf.append(" [");
          boolean firstName = true;
          for (OCDRelation rel : relObj.getRelations()) {
            if (firstName)
              firstName = false;
            else
              buf.append(", ");
            buf.append(rel.getName());
          }
          buf.append("]");
          msg = buf.toString();
        }
      }
      log().info(msg);
    }
  }

  // Returns a list of all properties valid in the current context
  //
  List<Property> getValidProperties() {
    ArrayList<Property> props = new ArrayList<Property>(m_selfSize);
    for (int i = 0; i < m_selfSize; ++i) {
      VarDef var = m_vars.get(i);
      if (var.isValid()) props.add(var.getProperty());
    }
    return props;
  }

  // Returns an unmodifiable view of the article's property classes.
  //
  List<String> getPropClasses() {
    return Collections.unmodifiableList(m_propClasses);
  }

  // Indicates whether the article's property classes contain the given
  // property class; the comparison ignores case and the scope isn't considered.
  //
  boolean hasPropertyClass(AbapScope refScope, String propClass) {
    return Algorithm.gFindIf(m_propClasses, Strings.gEqualIgnoreCasePredicate(propClass)) != -1;
  }

  // Resets the value sets of all own, not read-only properties if anything
  // has changed or 'force' is set; with 'force' the values are reset as well.
  //
  void reset(boolean force) throws DataAccessException {
    reset(force, false);
  }

  // Resets the value sets of all own, not read-only properties if anything
  // has changed or 'force' is set; with 'force' the values are reset as well.
  // 'resetEverything' is passed on to the variables and is always set in
  // read-only mode.
  //
  void reset(boolean force, boolean resetEverything) throws DataAccessException {
    // In read-only mode every reset is a full one.
    if (m_rdOnly != ReadOnlyMode.None) resetEverything = true;
    // The variables are only reset when something changed or a reset is forced, but the change
    // flags below are cleared in every case.
    if (force || isValueChanged() || m_validityChanged) {
      for (int i = 0; i < m_selfSize; ++i) {
        VarDef var = m_vars.get(i);
        if (isReadOnlyProperty(var.getProperty())) continue; // don't touch read-only properties
        var.resetValues(resetEverything);
        // Only a forced reset clears the single values; otherwise just the value sets are reset.
        if (force) var.resetValue(true);
      }
    }
    resetValueChanged();
    m_validityChanged = m_valuesChanged = false;
  }

  // Returns 'true' if the given context has been modified
  // since the last reset.
  //
  boolean isChanged() {
    return isValueChanged() || m_validityChanged || m_valuesChanged;
  }

  // Enables variant condition properties in this context.
  //
  void enableVariantConditions() {
    m_varConds = new ArrayList<VarCond>();
  }

  // Indicates if variant conditions are enabled in this context.
  //
  boolean areVariantConditionsEnabled() {
    return m_varConds != null;
  }

  // Resets the values of all variant conditions.
  //
  void resetVariantConditions() {
    if (m_varConds == null) {
      log().debug("resetVariantConditions() called without variant conditions enabled");
      return;
    }
    if (Constants.OCD_REL_DEBUG >= 2) {
      log().info("  *EC: $VARCOND ::= [] [reset]");
    }
    m_varConds.clear();
  }

  // Returns an unmodifiable view of the list of VarCond objs. If variant
  // condition properties aren't enabled an empty list is returned.
  //
  List<VarCond> getVariantConditions() {
    if (m_varConds == null) {
      log().debug("getVariantConditions() called without variant conditions enabled");
      return Collections.emptyList();
    }
    return Collections.unmodifiableList(m_varConds);
  }

  // Returns the current set of value for the internally calculated
  // '$VARCOND' property.
  //
  PropValue getVarCondValue() {
    if (m_varConds == null) {
      log().debug("getVarCondValue() called without variant conditions enabled");
      return PropValue.NOT_SPECIFIED_C;
    }
    // An enabled but empty list reads the same as disabled variant conditions.
    if (m_varConds.isEmpty()) return PropValue.NOT_SPECIFIED_C;
    ArrayList<PropValue> values = new ArrayList<PropValue>(m_varConds.size());
    boolean upper = false;

    for (VarCond p : m_varConds) {
      values.add(PropValue.valueOf(p.getVarCondId(), upper));
    }
    return PropValue.valueOf(values);
  }

  // Sets the current values of the internally calculated '$VARCOND' property.
  //
  boolean setVarCondValue(PropValue value) {
    if (m_varConds == null) {
      log().debug("setVarCondValue() called without variant conditions enabled");
      return false;
    }
    if (!value.isString()) {
      log().warn("attempt to assign invalid variant condition '%s' in relation '%s'", value, m_relName);
      return false;
    }
    String varCond = value.getString();
    // In single-value mode each assignment replaces the list. Otherwise the condition is appended
    // unless an identical identifier (case-sensitive) is already present, which is accepted
    // without change. Identifiers therefore stay unique.
    if (m_varCondMode == VarCondMode.SingleValue) {
      if (Constants.OCD_REL_DEBUG >= 2) {
        String msg = String.format("  *EC: $VARCOND ::= %s", varCond);
        if (Constants.OCD_REL_DEBUG < 4) msg += " [" + m_relName + "]";
        log().info(msg);
      }
      m_varConds.clear();
      m_varConds.add(new VarCond(varCond));
      return true;
    } else {
      if (Constants.OCD_REL_DEBUG >= 2) {
        String msg = String.format("  *EC: $VARCOND += %s", varCond);
        if (Constants.OCD_REL_DEBUG < 4) msg += " [" + m_relName + "]";
        log().info(msg);
      }
      for (VarCond p : m_varConds) {
        if (p.getVarCondId().equals(varCond)) {
          if (Constants.OCD_REL_DEBUG >= 2) {
            String msg = String.format("  *EC: $VARCOND not changed");
            if (Constants.OCD_REL_DEBUG < 4) msg += " [" + m_relName + "]";
            log().info(msg);
          }
          return true;
        }
      }
      m_varConds.add(new VarCond(varCond));
      if (Constants.OCD_REL_DEBUG >= 2) {
        StringBuilder buf = new StringBuilder(64);
        buf.append("  *EC: $VARCOND ::= [");
        {
          boolean firstName = true;
          for (VarCond p : m_varConds) {
            if (firstName)
              firstName = false;
            else
              buf.append(", ");
            buf.append('[').append(p.getVarCondId()).append(", ").append(p.getPriceFactor()).append(']');
          }
        }
        buf.append(']');
        if (Constants.OCD_REL_DEBUG < 4) buf.append(" [").append(m_relName).append(']');
        log().info(buf.toString());
      }
      return true;
    }
  }

  // Sets the pricing factor of the given variant condition.
  //
  // Returns false in case of an error (variant conditions not enabled or variant
  // condition given as parameter not preexisting in $VARCOND).
  //
  boolean setPriceFactor(String varCondId, Decimal64 factor) {
    if (m_varConds == null) {
      if (Constants.OCD_REL_DEBUG != 0)
        log().info("invalid call of $SET_PRICING_FACTOR in relation '%s'", m_relName);
      return false;
    }
    if (Constants.OCD_REL_DEBUG >= 2) {
      String msg = String.format("  *EC: SET_PRICING_FACTOR(%s, %s)", varCondId, factor);
      if (Constants.OCD_REL_DEBUG < 4) msg += " [" + m_relName + "]";
      log().info(msg);
    }
    boolean foundVc = false;
    // Only the first match is updated; identifiers are unique because of the duplicate check in
    // setVarCondValue().
    for (VarCond p : m_varConds) {
      if (p.getVarCondId().equals(varCondId)) {
        // The DB setting $m_multiplyPricingFactors is passed on to decide how the factor is
        // applied.
        p.updatePriceFactor(m_multiplyPricingFactors, factor);
        foundVc = true;
        break;
      }
    }
    if (!foundVc) {
      if (Constants.OCD_REL_DEBUG >= 1)
        log().info("unknown variant condition '%s' passed as argument of $SET_PRICING_FACTOR in relation '%s'", varCondId, m_relName);
      return false;
    }
    if (Constants.OCD_REL_DEBUG >= 2) {
      StringBuilder buf = new StringBuilder(64);
      buf.append("  *EC: $VARCOND ::= [");
      {
        boolean firstName = true;
        for (VarCond p : m_varConds) {
          if (firstName)
            firstName = false;
          else
            buf.append(", ");
          buf.append('[').append(p.getVarCondId()).append(", ").append(p.getPriceFactor()).append(']');
        }
      }
      buf.append(']');
      if (Constants.OCD_REL_DEBUG < 4) buf.append(" [").append(m_relName).append(']');
      log().info(buf.toString());
    }
    return true;
  }

  // Registers a ChangeSet for this configuration.
  //
  void _registerChangeSet(ChangeSet changeSet) {
    if (changeSet == null) throw new NullArgumentException("changeSet");
    m_changeSets.add(changeSet);
  }

  // Unregisters a ChangeSet for this configuration.
  //
  void _unregisterChangeSet(ChangeSet changeSet) {
    // ArrayList.remove drops only the first equal entry, so a ChangeSet registered twice must be
    // unregistered twice.
    m_changeSets.remove(changeSet);
  }

  // Notifies our registered ChangeSets about an upcoming change to
  // the given variable.
  //
  void _aboutToChange(VarDef var) {
    // ChangeSets are notified in registration order, before the variable changes.
    for (ChangeSet changeSet : m_changeSets) {
      changeSet.aboutToChange(var);
    }
  }

  private ILogger log() {
    return Logger.get(m_session, LOG_FACILITY.get());
  }

  private HashMap<PropId, Integer> varIdxs(AbapScope propScope) {
    switch (propScope) {
      case Root:
        return m_varIdxs_root;
      case Parent:
        return m_varIdxs_parent;
      case Self:
        return m_varIdxs_self;
    }
    return null;
  }

  /**
   * Builds the lookup map for one scope while appending the variables to the shared list, so the
   * stored indexes are global positions in $m_vars, not positions within the scope. Keys are
   * uppercased, and a second registration of the same identifier replaces its index with -1, which
   * lookups treat as not found. A qualified identifier is also registered under the empty class.
   * Example: own variables A.WIDTH and B.WIDTH at 0 and 1 give {A.WIDTH: 0, B.WIDTH: 1, WIDTH:
   * -1}, so only the qualified forms resolve.
   */
  private void copyIn(AbapScope propScope, List<VarDef> vars) {
    // The lookup-table for the given scope
    HashMap<PropId, Integer> varIdxs = varIdxs(propScope);

    for (VarDef var : vars) {
      int newIdx = m_vars.size();
      m_vars.add(var);
      PropId propId = var.getPropId().toUpperCase();
      Integer oldIdx = varIdxs.put(propId, newIdx);
      // Flag that the identifier occurs more than once and cannot be resolved
      if (oldIdx != null && oldIdx.intValue() != -1) varIdxs.put(propId, -1);

      if (propId.propClass().isEmpty()) continue;

      // Also register this variable under the general (empty) prop class
      PropId propId2 = new PropId("", propId.propName());
      Integer oldIdx2 = varIdxs.put(propId2, newIdx);
      // Flag that the property exists in many classes and cannot be retrieved by name only
      if (oldIdx2 != null) varIdxs.put(propId2, -1);
    }
  }

  private void initPropClasses() throws DataAccessException {
    Algorithm.gCopy(m_propClasses, m_conf.getArticle().getPropertyClasses());
  }

  // Returns the base article number belonging to this configuration
  //
  private PropValue getBaseArticleNumber() {
    // $BAN is derived from the configuration's article id and can never be assigned.
    return PropValue.valueOf(m_conf.getArticleId(), true);
  }

  /**
   * Brings the single value back in line with a new value set. For a non-restrictable property, an
   * undefined value of a mandatory property, or a value outside both the set and the intervals
   * when additional values aren't allowed, is replaced by the default. For a restrictable
   * property, a value outside the set becomes UNDEFINED.
   */
  private void checkValueAfterValueSetChange(VarDef var) throws DataAccessException {
    List<PropValue> values = var.getValues();
    List<OCDPropInterval> intervals = var.getIntervals();
    Property prop = var.getProperty();
    PropValue value = var.getValue();
    boolean cons = false; // [boolean]

    if (!prop.isRestrictable()) {
      if (value.isUndefined()) {
        if (!prop.isOptional()) {
          value = prop.getDefaultValue(values, intervals);
        }
      } else if (!prop.additionalValues() && Algorithm.gFindIf(values, PropValue.equalPredicate(value)) == -1 && !OCDPropInterval.containedInList(intervals, value)) {
        value = prop.getDefaultValue(values, intervals);
      }
    } else { // prop.isRestrictable()
      if (!value.isUndefined()) {
        if (Algorithm.gFindIf(values, PropValue.equalPredicate(value)) == -1) {
          value = PropValue.UNDEFINED;
        } else {
          // $cons is true only when the set has shrunk to exactly the current value and the
          // variable's internal value is still undefined.
          if (values.size() == 1) cons = var._getValue().isUndefined();
        }
      }
    }
    if (var.setValue(this, value, cons)) {
      m_valueChanged = true;
      if (Constants.OCD_REL_DEBUG >= 2) {
        String msg = String.format("  *EC: %s ::= %s", var.getPropId(), value);
        if (Constants.OCD_REL_DEBUG < 4 && !m_relName.isEmpty()) msg += " [" + m_relName + "]";
        log().info(msg);
      }
    }
  }

  private void resetValueChanged() {
    for (int i = 0; i < m_selfSize; ++i)
      m_vars.get(i).resetChanged();
    m_valueChanged = false;
  }

  private boolean isValueChanged() {
    // The flag is a quick filter; a change counts only if at least one own variable still reports
    // being changed.
    if (!m_valueChanged) return false;
    for (int i = 0; i < m_selfSize; ++i) {
      if (m_vars.get(i).isChanged()) return true;
    }
    return false;
  }

  /**
   * External mode leaves only properties of scope RelKnowl writable. Any mode not listed is
   * treated as fully read-only.
   */
  private boolean isReadOnlyProperty(Property prop) {
    switch (m_rdOnly) {
      case None:
        return false;
      case External:
        return prop.getScope() != PropScope.RelKnowl;
      case All:
        return true;
      default:
        return true;
    }
  }
}
