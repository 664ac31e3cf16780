/*
 * Evaluates parsed product relations against an evaluation context that holds the current property
 * values, and can write inferred values back into it. The eval entry point runs an action list or
 * procedure, or evaluates a selection condition or precondition. The evalConstraints entry point
 * re-runs every constraint of an object until no satisfied constraint changes anything, and
 * collects the names of the ones that fail. Logical expressions use three values (-1 undefined, 0
 * false, 1 true) and evalExpr computes PropValue results. TABLE restrictions, expressions and
 * statements build TableArg lists, sort them, and hand them to lookupKey, which intersects
 * line-number sets from the product database. The per-relation state in m_context and m_parsedRel
 * is set at the start of each entry point and cleared in finally blocks, so one instance runs only
 * one evaluation at a time.
 */
package egr.eai.impl.product.ocd;

import egr.eai.fw.ILogger;
import egr.eai.fw.ISession;
import egr.eai.impl.product.ocd.ParserTypes.Action;
import egr.eai.impl.product.ocd.ParserTypes.Column;
import egr.eai.impl.product.ocd.ParserTypes.ColumnMode;
import egr.eai.impl.product.ocd.ParserTypes.ComputeStmt;
import egr.eai.impl.product.ocd.ParserTypes.Expr;
import egr.eai.impl.product.ocd.ParserTypes.ExprType;
import egr.eai.impl.product.ocd.ParserTypes.FuncId;
import egr.eai.impl.product.ocd.ParserTypes.Inference;
import egr.eai.impl.product.ocd.ParserTypes.ObjDecl;
import egr.eai.impl.product.ocd.ParserTypes.PropRef;
import egr.eai.impl.product.ocd.ParserTypes.PropRefType;
import egr.eai.impl.product.ocd.ParserTypes.Restriction;
import egr.eai.impl.product.ocd.ParserTypes.SetDefaultStmt;
import egr.eai.impl.product.ocd.ParserTypes.SetPriceFactorStmt;
import egr.eai.impl.product.ocd.ParserTypes.Stmt;
import egr.eai.impl.product.ocd.ParserTypes.Table;
import egr.eai.impl.product.ocd.ParserTypes.TableStmt;
import egr.eai.product.PropId;
import egr.eai.product.ocd.DataAccessException;
import egr.eai.product.ocd.EvalException;
import egr.eai.product.ocd.OCDParseException;
import egr.eai.util.Logger;
import egr.eai.util.PackageId;
import egr.epr.ieee754.Decimal64;
import egr.generic.Algorithm;
import egr.generic.BooleanHolder;
import egr.generic.Strings;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Interpreter for one configuration; it keeps the context and relation of the evaluation in
 * progress in fields, which every helper below reads instead of taking them as parameters.
 */
final class AbapProcessor
{
  /**
   * Supplies the session for logging and the product database.
   */
  private final Configuration m_conf;
  private final OCDProductDb m_prodDb;
  /**
   * Context of the current evaluation; set by each entry point and reset to null by cleanup().
   */
  private EvalContext m_context;
  /**
   * Relation being evaluated; used in messages and to resolve property and class variables in
   * getPropIdx, _getPropIdx and getPropId.
   */
  private ParsedRelation m_parsedRel;

  /**
   * Caches the product database once, because table lookups and log messages use it throughout.
   */
  AbapProcessor(final Configuration conf)
  {
    m_conf = conf;
    m_prodDb = conf.getProductDb();
  }

  /**
   * Dispatches on the relation type. Action and Procedure share the action-list path. A
   * SelectCondition yields false when its expression is undefined, a Precondition yields true; the
   * default branch logs a warning and returns false.
   */
  boolean eval(final OCDRelation obj, final EvalContext ctx, final String cls, final RelType type) throws EvalException, DataAccessException
  {
    // The relation source is dumped to the log only at debug level 4 or higher.
    if (Constants.OCD_REL_DEBUG >= 4)
      dumpRelation(obj);
    switch (type)
    {
    case Action:
    case Procedure:
      return evalActionList(obj, ctx, cls);

    default:
      log().warn("relation %s(%s): relation has invalid type", obj.getName(), obj.getProductDb().getPackageId());
      return false;
    case SelectCondition:
      return evalCondition(obj, ctx, cls, false);
    case Precondition:
      return evalCondition(obj, ctx, cls, true);
    } // switch (relType)
  }

  /*
   * evaluate all relations of the object and verify that all conditions are satisfied;
   * the return value is a list of the constraints that are not satisfied; if this list
   * is empty, then the whole system is consistent; if this list is not empty, then
   * the system needs further configuration activity
   */
  List<String> evalConstraints(final OCDRelationObj obj, final EvalContext ctx)
    throws EvalException, DataAccessException
  {
    // Must be set before the change set is created, because every helper reads the context from
    // this field.
    m_context = ctx;
    // The change set registered with the context records value changes made by inferences; it is
    // unregistered in the finally block even when evaluation throws.
    final ChangeSet cs = new ChangeSet(ctx);
    ctx._registerChangeSet(cs);

    try
    {
      final ArrayList<String> constraints = new ArrayList<String>();
      // Fixpoint loop: a full pass over all relations is repeated while some satisfied constraint
      // changed a value, so constraints evaluated earlier see values inferred later. The loop ends
      // on the first pass in which no satisfied constraint changes anything.
      boolean again = true;
      while (again)
      {
        again = false;

        for (OCDRelation rel : obj.getRelations())
        {
          Constraint constraint;
          try
          {
            constraint = rel.getParsedConstraint();
          }
          catch (OCDParseException x)
          {
            throw new EvalException(x, "relation %s(%s): %s", rel.getName(), getPackageId(), x.getMessage());
          }

          // Constraints are evaluated with an empty property class.
          initRelation(constraint, "");
          // Resetting per relation makes hasChanges() report only what this constraint changed.
          cs.reset();
          final boolean satisfied = evalConstraint(constraint);
          final boolean hasChanges = cs.hasChanges();
          cleanupRelation();

          final String relName = rel.getName();
          // The result list holds each failing name once; a constraint that fails in one pass and
          // is satisfied in a later pass is removed again.
          final int idx = constraints.indexOf(relName);
          if (!satisfied)
          {
            if (idx == -1)
              constraints.add(relName);
          }
          else
          {
            if (idx != -1)
              constraints.remove(idx);
            // Only changes from satisfied constraints trigger another pass; changes from
            // unsatisfied ones do not.
            if (hasChanges)
              again = true;
          }
        }

        if (Constants.OCD_REL_DEBUG >= 2 && again)
          log().info("constraints need to be evaluated again");
      }
      return constraints;
    }
    finally
    {
      // Clears the relation name in the context and drops the stored context and relation, even
      // when an exception leaves the loop.
      cleanup();
      ctx._unregisterChangeSet(cs);
    }
  }

  // ---------------------------------------------------------------------------

  private ISession getSession()
  {
    return m_conf.getSession();
  }

  private ILogger log()
  {
    // The logger is looked up on every call through the session of the configuration.
    return Logger.get(getSession(), LOG_FACILITY.get());
  }

  // ---------------------------------------------------------------------------

  private void initRelation(final ParsedRelation rel, final String cls)
  {
    // Publishes the relation name and property class to the context, where they take part in
    // property lookups such as getPropClasses().
    m_parsedRel = rel;
    m_context.setRelation(m_parsedRel.getName());
    m_context.setPropClass(cls);
  }

  /**
   * Clears only the relation; the context stays stored for the rest of the entry point.
   */
  private void cleanupRelation()
  {
    m_parsedRel = null;
    m_context.setRelation("");
  }

  /**
   * Null-tolerant because it runs in finally blocks.
   */
  private void cleanup()
  {
    if (m_context != null)
      m_context.setRelation("");
    m_context = null;
    m_parsedRel = null;
  }

  private String getRelationName()
  {
    // Gives an empty name when no relation is active, so error messages can still be formatted.
    return m_parsedRel == null ? "" : m_parsedRel.getName();
  }

  private PackageId getPackageId()
  {
    return m_prodDb.getPackageId();
  }

  // ---------------------------------------------------------------------------

  private boolean evalConstraint(final Constraint constraint)
    throws EvalException, DataAccessException
  {
    if (Constants.OCD_REL_DEBUG >= 4)
      dumpRelation(constraint.getRelation());
    // An inapplicable constraint counts as satisfied, so it is never reported.
    if (!processObjectDecl(constraint))
      return true;
    if (!checkCondition(constraint))
      return true;

    // Holds the overall result; set to false by the first failed restriction.
    boolean reType = true;
    for (Restriction r = constraint.getRestrictions(); r != null; r = r.next)
    {
      boolean satisfied;
      if (r.table() != null)
        satisfied = evalTableConstraint(constraint, r);
      else
      {
        if (r.expr() != null)
          satisfied = evalExprConstraint(constraint, r);
        else
        {
          // A restriction with neither a table nor an expression is logged and counted as
          // satisfied.
          log().warn("relation %s(%s): restriction has neither table nor expression", getRelationName(), getPackageId());
          satisfied = true;
        }
      }
      // Without inferences the first failure ends the loop; with inferences the remaining
      // restrictions still run, so they can still narrow or set values.
      if (!satisfied)
      {
        reType = false;
        if (!constraint.hasInferences())
          break;
      }
    }

    return reType;
  }

  /**
   * Each declaration lists alternative classes, and at least one of them must be present in Self
   * scope. Every declaration must match; with no declarations the constraint applies.
   */
  private boolean processObjectDecl(final Constraint constraint)
  {
    final ObjDecl decls = constraint.getObjectDeclarations();
    if (decls == null)
      return true;

    for (ObjDecl decl = decls; decl != null; decl = decl.next)
    {
      boolean found = false;
      final int nClasses = decl.numPropClasses();
      for (int i = 0; i < nClasses; i++)
      {
        final String cls = decl.propClass(i);
        if (m_context.hasPropertyClass(AbapScope.Self, cls))
        {
          found = true;
          break;
        }
      }

      if (!found)
        return false;
    }

    return true;
  }

  // -------------------- CONDITION --------------------

  private boolean checkCondition(final Constraint constraint) throws EvalException, DataAccessException
  {
    final Expr cond = constraint.getCondition();
    if (cond == null)
      return true;

    // An undefined condition (-1) is treated like false, so the constraint is skipped.
    return evalLogicalExpr(cond) > 0;
  }

  // -------------------- TABLE RESTRICTION --------------------

  private boolean evalTableConstraint(final Constraint constraint, final Restriction r)
    throws EvalException, DataAccessException
  {
    final Table table = r.table();
    final int nCols = table.numCols();
    int nKeys = 0;
    // In a read-only context, or when the constraint declares no inferences, no column is marked
    // as a result, so nothing is written.
    final boolean noInferences = m_context.isReadOnly() || !constraint.hasInferences();
    // Stays true while there is no result column; passed to lookupKey so that it only counts lines
    // instead of writing values.
    boolean reType = true;
    boolean undef = false;
    boolean haveNonRestr = false;

    final ArrayList<TableArg> args = new ArrayList<TableArg>(nCols);
    for (int i = 0; i < nCols; i++)
    {
      final Column col = table.column(i);

      final Expr ce = col.constExpr();
      if (ce != null)
      {
        /* column references constant value */

        final PropValue v = evalExpr(ce);
        // An undefined constant column is logged and left out of the lookup, not treated as a
        // failure.
        if (v.isUndefined())
        {
          log().warn("relation %s(%s): const expression is undefined", getRelationName(), getPackageId());
          continue;
        }

        final TableArg arg = new TableArg(table.colName(i), col);
        args.add(arg);

        arg.restrictable = false;
        arg.inference = false;
        arg.isKey = true;
        arg.isResult = false;
        arg.key = v;
        // nKeys is compared later with args.size() to detect columns that have a value but are not
        // keys.
        ++nKeys;
        continue;
      } // if (col is constant)

      final PropRef pr = col.propRef();
      if (pr == null)
        throw new EvalException("relation %s(%s): column references neither constant nor property", getRelationName(), getPackageId());

      final boolean inferred = isInference(constraint, pr);
      final int idx = getPropIdx(pr);
      // An unknown property fails the restriction unless the column is an inference target, in
      // which case the column is dropped from the lookup.
      if (idx < 0)
      {
        if (!inferred)
        {
          if (Constants.OCD_REL_DEBUG != 0)
            log().warn("TABLE parameter %s references non-existing property in relation '%s' of '%s'", col.name(), m_parsedRel.getName(), m_prodDb.getPackageId());
          return false;
        }
        else
          continue;
      }
      final PropValue v = m_context.getVarValue(idx);
      final Property prop = m_context.getProperty(idx);

      final boolean isRestr = prop.isRestrictable();
      boolean isKey, isRes;
      // A restrictable property filters lines through its current value list (currValues) and is
      // also a key when it has a single value.
      if (isRestr)
      {
        /* restrictable properties are keys if they have a value */
        isKey = !v.isUndefined();
        isRes = noInferences ? false : inferred;
      }
      else
      {
        if (!v.isUndefined())
        {
          /* non-restrictable property has a value */
          isKey = inferred ? prop.hasBaseValues() : true;
        }
        else
        {
          /* non-restrictable property has undefined value */
          if (noInferences)
            return false;
          /* this property will be inferred */
          if (!inferred)
          {
            if (Constants.OCD_REL_DEBUG != 0)
              log().warn("property reference in TABLE parameter %s in relation '%s' of '%s' is not specified", col.name(), m_parsedRel.getName(), m_prodDb.getPackageId());
            return false;
          }
          isKey = false;
        }
        // A non-restrictable inferred property becomes a result only when it has no base values.
        isRes = noInferences ? false : inferred && !prop.hasBaseValues();
      }

      if (isRes)
        reType = false;

      final TableArg arg = new TableArg(table.colName(i), col);
      args.add(arg);
      arg.prop = prop;
      arg.propIdx = idx;

      arg.restrictable = isRestr;
      arg.inference = inferred;
      arg.isKey = isKey;
      arg.isResult = isRes;

      // haveNonRestr and undef feed the two special cases after the loop.
      haveNonRestr |= !isRestr;
      undef |= v.isUndefined();
      if (isKey)
      {
        arg.key = v;
        ++nKeys;
      }
      // Copies the current value list so that lookupKey can filter lines by it.
      if (isRestr)
        arg.currValues.addAll(m_context.getVarValues(idx));
    } // for (i in TABLE parameters)

    // When every value is defined but some column is not a key, all columns become keys with their
    // current values, so the table checks them instead of overwriting them. Example: a defined
    // non-restrictable inferred property without base values starts as a result and not a key;
    // here it becomes a key and loses its result flag. Only restrictable columns can stay results.
    if (!undef && (nKeys != args.size()))
    {
      reType = true;
      for (TableArg arg : args)
      {
        if (!arg.isKey)
        {
          arg.isKey = true;
          arg.key = m_context.getVarValue(arg.propIdx);
          ++nKeys;
        }
        if (!arg.restrictable)
          arg.isResult = false;
        if (arg.isResult)
          reType = false;
      }
    }
    // With no keys, an empty column list counts as satisfied and any non-restrictable column
    // fails. Purely restrictable columns go on to the lookup through their value lists.
    if (nKeys == 0)
    {
      if (args.isEmpty())
        return true;
      if (haveNonRestr)
        return false;
    }

    // Sorting puts keys first and results last, so the lines recorded for each restrictable column
    // already reflect every key.
    Collections.sort(args, TABLE_ARG_SORT_COMP);
    return lookupKey(table, args, reType) != 0;
  }

  /**
   * Narrows the set of table lines column by column and returns the number of matches; 0 means no
   * line matches or no column took part in the lookup. Unless reType is set, it then computes
   * values for result columns and writes them to the context.
   */
  private int lookupKey(final Table table, final ArrayList<TableArg> args, final boolean reType)
    throws EvalException, DataAccessException
  {
    // Null until the first column with a filter has been looked up.
    int lineNum[] = null;;
    for (TableArg arg : args)
    {
      if (arg.restrictable)
      {
        // Keeps lines whose column value is one of the current values of the property; the set
        // after this step is saved per argument for the result phase.
        lineNum = Algorithm.gSetIntersection(lineNum, m_prodDb.lookupInValueSet(table.name(), arg.colName, arg.currValues));
        if (lineNum.length == 0)
          return 0;
        arg.lineNumbers = lineNum;
      }
      if (arg.isKey)
      {
        // Keeps lines whose column value equals the single key value.
        lineNum = Algorithm.gSetIntersection(lineNum, m_prodDb.lookupInValueSet(table.name(), arg.colName, Collections.singletonList(arg.key)));
        if (lineNum.length == 0)
          return 0;
      }
    }

    // Reached when no column was restrictable or a key, for example when the argument list is
    // empty.
    if (lineNum == null)
      return 0;

    // In counting mode the context is left untouched.
    if (reType)
      return lineNum.length;

    /* matching lines found; update values */

    final StringHashSet distinctVals = new StringHashSet(64);
    // First phase: compute the new values of every result column without touching the context, so
    // that a failure on any column returns 0 with no partial update.
    for (TableArg arg : args)
    {
      if (!arg.isResult)
        continue;

      /* distinct Char values expected -- collect results in hashset to avoid lengthy comparisons */

      final Property prop = arg.prop;
      // Falls back to 1 when the argument has no property.
      final int allValsSize = prop != null ? prop.getAllValues().size() : 1;
      arg.results.ensureCapacity(allValsSize);

      /* restrictable property ? use line numbers from previous lookups : all lines from current lookup */
      final int[] ln = arg.restrictable ? arg.lineNumbers : lineNum;
      // Char properties with a known domain collect distinct values in a hash set, which is then
      // intersected with the domain or the current list.
      final boolean collectUniqueResults = arg.restrictable && (prop.getType() == PropType.Char) && !prop.getAllValues().isEmpty();

      final ArrayList<PropValue> results = arg.results;
      if (collectUniqueResults)
      {
        distinctVals.reset(allValsSize);
        for (int ln1 : ln)
          m_prodDb.lookupInValueSet(table.name(), ln1, arg.colName, prop, distinctVals);
      }
      else
      {
        for (int ln1 : ln)
          m_prodDb.lookupInValueSet(table.name(), ln1, arg.colName, prop, results);
      }
      // A non-restrictable result must come out as exactly one value; zero or several collected
      // values fail the lookup.
      if (!arg.restrictable)
      {
        if (results.size() != 1)
          return 0;
        arg.newValue = results.get(0);
        continue;
      }

      // restrictable property

      if (collectUniqueResults ? distinctVals.isEmpty() : results.isEmpty())
        return 0;
      final int propIdx = arg.propIdx;

      // With no current list, the domain (or the raw results) is taken as is; otherwise the
      // current list is narrowed. Example: current {A, B, C} and retrieved {B, D} give {B}, while
      // retrieved {D} alone gives nothing and fails.
      final List<PropValue> currValues = m_context.getVarValues(propIdx);
      List<PropValue> newValues;
      if (currValues.isEmpty())
        newValues = collectUniqueResults ? PropValue.intersect(prop.getAllValues(), distinctVals) : results;
      else
      {
        /* compute new possible values by restricting current list by newly retrieved list */
        newValues = collectUniqueResults ? PropValue.intersect(currValues, distinctVals) : PropValue.intersect(currValues, results);
        if (newValues.isEmpty())
          return 0;
      }
      Algorithm.gCopy(arg.newValues, newValues);
    } // for (i in TABLE parameters)

    // Second phase: all results are valid, so they are written.
    for (TableArg arg : args)
    {
      if (!arg.isResult)
        continue;
      if (!arg.restrictable)
        m_context.setVarValue(arg.propIdx, arg.newValue);
      else
        m_context.setVarValues(arg.propIdx, arg.newValues);
    }

    // The count of matching lines after all key and restrictable filters.
    return lineNum.length;
  }

  // -------------------- WHERE CONDITION & BOUNDARIES --------------------

  private boolean evalExprConstraint(final Constraint constraint, final Restriction r)
    throws EvalException, DataAccessException
  {
    final Expr cond = r.condition();
    final int c = cond == null ? 1 : evalLogicalExpr(cond);
    if (c <= 0)
      return true;

    final Expr expr = r.expr();
    if (!m_context.isReadOnly())
    {
      // detect all kinds of equality expressions
      if (expr.type() == ExprType.In)
      {
        final Boolean inConstraintSupported = evalInExprConstraint(constraint, expr);
        if (inConstraintSupported != null)
          return inConstraintSupported;
        // otherwise fall through and evaluate the condition/expression as constant expression
      }
      else if (expr.type() == ExprType.EQ)
      {
        final Boolean eqConstraintSupported = evalEqExprConstraint(constraint, expr);
        if (eqConstraintSupported != null)
          return eqConstraintSupported;
        // otherwise fall through and evaluate the condition/expression as constant expression
      }
    }

    // An undefined result (-1) counts as not satisfied here.
    return evalLogicalExpr(expr) == 1;
  }

  // returns null if the IN expression can't be handled as an inference,
  // otherwise returns whether the constraint is satisfied
  private Boolean evalInExprConstraint(final Constraint constraint, final Expr expr)
    throws DataAccessException
  {
    final Expr e1 = expr.expr(0);
    if (e1.type() != ExprType.PropRef)
      return null;
    final PropRef pr = e1.propRef();
    if (!isInference(constraint, pr))
      return null;
    final int idx = getPropIdx(pr);
    // An unknown inferred property is treated as satisfied.
    if (idx < 0)
      return true;
    // prop must be restrictable
    final Property prop = m_context.getProperty(idx);
    if ((prop == null) || !prop.isRestrictable())
      return null;
    ArrayList<PropValue> rhsStrings = new ArrayList<PropValue>();
    boolean containsStrings = false;
    boolean containsNumbers = false;
    Expr rhsIn = expr.expr(1);
    // two pass evaluation, first collect the values:
    while (rhsIn != null)
    {
      if (rhsIn.type() != ExprType.Arg)
        return null;
      final Expr rhs = rhsIn.expr(0);
      switch (rhs.type())
      {
      case String:
        if (containsNumbers)
          return null; // not supported, rhs numbers and strings mixed
        containsStrings = true;
        rhsStrings.add(rhs.value());
        break;
      case Number:
        if (containsStrings)
          return null; // not supported, rhs strings and numbers mixed
        containsNumbers = true;
        rhsStrings.add(rhs.value());
        break;
      default:
        return null;
      }
      rhsIn = rhsIn.expr(1);
    }
    final PropType propType = prop.getType();
    // String literals require a Char property and numeric literals a non-Char one; any other
    // combination falls back to plain evaluation.
    if (containsStrings ? propType != PropType.Char : propType == PropType.Char)
      return null; // invalid prop-type for rhs strings/numbers
    // then we update the property values
    List<PropValue> currValues = m_context.getVarValues(idx);
    List<PropValue> newValues;
    // Example: current {A, B, C} with IN ('B', 'D') gives {B}; IN ('D') gives an empty
    // intersection and the constraint fails.
    if (currValues.isEmpty())
      newValues = rhsStrings;
    else
    {
      /* compute new possible values by restricting current list by values from RHS of IN */
      newValues = PropValue.intersect(currValues, rhsStrings);
      if (newValues.isEmpty())
        return false;
    }
    m_context.setVarValues(idx, newValues);
    return true;
  }

  // returns null if the EQ expression can't be handled as an inference,
  // otherwise returns whether the constraint is satisfied
  private Boolean evalEqExprConstraint(final Constraint constraint, final Expr expr)
    throws EvalException, DataAccessException
  {
    final Expr exprLhs = expr.expr(0);
    final Expr exprRhs = expr.expr(1);
    int varIdx1 = -1;
    int varIdx2 = -1;
    boolean canInfer1 = false;
    boolean canInfer2 = false;
    if (exprLhs.type() == ExprType.PropRef)
    {
      final PropRef pr = exprLhs.propRef();
      // When an unknown property is on either side, the result is true if that reference is an
      // inference target and null otherwise.
      varIdx1 = getPropIdx(pr); // -1 if prop is ignored/invalid
      if (varIdx1 < 0)
        return isInference(constraint, pr) ? true : null;
      canInfer1 = isInference(constraint, pr);
    }
    if (exprRhs.type() == ExprType.PropRef)
    {
      final PropRef pr = exprRhs.propRef();
      varIdx2 = getPropIdx(pr); // -1 if prop is ignored/invalid
      if (varIdx2 < 0)
        return isInference(constraint, pr) ? true : null;
      canInfer2 = isInference(constraint, pr);
    }
    // Neither side is a property reference, so there is nothing to infer.
    if ((varIdx1 < 0) && (varIdx2 < 0))
      return null;
    final PropValue valRhs = evalExpr(exprRhs);
    // A non-restrictable left property is assigned a defined right value directly, before the
    // inference flags are checked.
    if ((varIdx1 >= 0) && !valRhs.isUndefined())
    {
      final Property prop = m_context.getProperty(varIdx1);
      if ((prop == null) || !prop.isRestrictable())
      {
        m_context.setVarValue(varIdx1, valRhs);
        return true;
      }
    }
    final PropValue valLhs = evalExpr(exprLhs);
    // A side can be inferred only when the other side has a value. If both qualify, the direction
    // is ambiguous and the expression falls back to a comparison.
    final boolean check1 = canInfer1 && !valRhs.isUndefined();
    final boolean check2 = canInfer2 && !valLhs.isUndefined();
    if (check1 && check2)
      return null;
    // Nothing can be inferred yet: satisfied if either side is an inference target (its value may
    // come later), otherwise plain evaluation.
    if (!check1 && !check2)
      return (canInfer1 || canInfer2) ? true : null;
    final int idx = check1 ? varIdx1 : varIdx2;
    final PropValue val = check1 ? valRhs : valLhs;
    final Property prop = m_context.getProperty(idx);
    if ((prop == null) || !prop.isRestrictable())
    {
      // A non-restrictable target takes the value directly, and the result of the setter decides
      // satisfaction.
      return m_context.setVarValue(idx, val);
    }

    final ArrayList<PropValue> rhstmp = new ArrayList<PropValue>(1);
    rhstmp.add(val);
    List<PropValue> currValues = m_context.getVarValues(idx);
    List<PropValue> newValues;
    // Example: current {10, 20} with value 30 gives an empty intersection. That fails, except for
    // RelKnowl-scoped properties, whose list is replaced by {30}.
    if (currValues.isEmpty())
      newValues = rhstmp;
    else
    {
      /* compute new possible values by restricting current list by value from RHS */
      newValues = PropValue.intersect(currValues, rhstmp);
      if (newValues.isEmpty())
      {
        if (prop.getScope() == PropScope.RelKnowl)
          newValues = rhstmp;
        else
          return false;
      }
    }
    m_context.setVarValues(idx, newValues);
    return true;
  }

  /**
   * Tells whether a reference names one of the constraint's inference targets. It compares
   * resolved property indexes when the reference resolves; otherwise it compares PropIds, which
   * exist only for class-qualified or variable references.
   */
  private boolean isInference(final Constraint constraint, final PropRef pr)
  {
    Inference inf = constraint.getInferences();
    if (inf == null)
      return false;
    final int idx = _getPropIdx(pr);
    if (idx >= 0)
    {
      // The null check above guarantees at least one element, so the do-while loop is safe.
      do
      {
        if (_getPropIdx(inf.propRef()) == idx)
          return true;
      }
      while ((inf = inf.next) != null);
    }
    else
    {
      final PropId prop = getPropId(pr);
      if (prop == null)
        return false;
      do
      {
        if (prop.equals(getPropId(inf.propRef())))
          return true;
      }
      while ((inf = inf.next) != null);
    }
    return false;
  }

  // -------------------- ACTION CONDITION --------------------

  private boolean evalCondition(final OCDRelation rel, final EvalContext ctx, final String cls, final boolean defReturn)
    throws EvalException, DataAccessException
  {
    /*
     * return value:
     *   true: condition evaluates to true
     *   false: condition evaluates to false
     *   defReturn: condition is undefined
     */

    m_context = ctx;
    // The finally block clears the relation and context whatever path the evaluation takes.
    try
    {
      Condition cond;
      try
      {
        cond = rel.getParsedCondition();
      }
      catch (OCDParseException x)
      {
        throw new EvalException(x, "relation %s(%s): %s", rel.getName(), getPackageId(), x.getMessage());
      }

      initRelation(cond, cls);
      final Expr expr = cond.getCondition();

      // A condition relation without an expression is an error, not an undefined result.
      if (expr == null)
        throw new EvalException("relation %s(%s): expression missing in condition", rel.getName(), m_prodDb.getPackageId());

      // -1 maps to defReturn, which eval sets to false for selection conditions and true for
      // preconditions.
      final int e = evalLogicalExpr(expr);
      if (e == -1)
        return defReturn;
      return e != 0;
    }
    finally
    {
      cleanup();
    }
  }

  // -------------------- ACTION LIST --------------------

  private boolean evalActionList(final OCDRelation rel, final EvalContext ctx, final String cls)
    throws EvalException, DataAccessException
  {
    /*
     * return value:
     *   true: evaluation may continue with next relation
     */

    m_context = ctx;
    // Errors within single statements are logged at debug level and the statement is skipped, so
    // one bad action does not stop the rest. Parse errors and condition errors still propagate.
    try
    {
      ActionList actionList;
      try
      {
        actionList = rel.getParsedActionList();
      }
      catch (OCDParseException x)
      {
        throw new EvalException(x, "relation %s(%s): %s", rel.getName(), getPackageId(), x.getMessage());
      }

      initRelation(actionList, cls);

      for (Action action = actionList.getActions(); action != null; action = action.next)
      {
        final Expr expr = action.condition();
        // An action runs only when its condition is exactly true; undefined conditions skip it.
        final int c = expr == null ? 1 : evalLogicalExpr(expr);
        if (c != 1)
          continue;

        final Stmt stmt = action.stmt();
        switch (stmt.type())
        {
        case Compute:
        {
          final ComputeStmt cmp = (ComputeStmt)stmt;
          final PropRef pr = cmp.propRef();
          final int idx = getPropIdx(pr);
          if (idx < 0)
          {
            if (Constants.OCD_REL_DEBUG != 0)
              log().warn("unknown property '%s' on LHS of assignment operator in relation '%s' of '%s'", propRefToString(pr), m_parsedRel.getName(), m_prodDb.getPackageId());
            // An unknown property on the left skips only this statement.
            break;
          }

          PropValue v;
          try
          {
            v = evalExpr(cmp.valueExpr());
          }
          catch (EvalException x)
          {
            if (Constants.OCD_REL_DEBUG != 0)
            {
              log().info(x.getMessage());
              log().info("evaluation of RHS of compute statement failed in relation '%s' of '%s'", m_parsedRel.getName(), m_prodDb.getPackageId());
            }
            break;
          }

          // An undefined right side leaves the current value in place.
          if (!v.isUndefined())
            m_context.setVarValue(idx, v);
          break;
        }

        case SetDefault:
        {
          final SetDefaultStmt def = (SetDefaultStmt)stmt;
          final PropRef pr = def.propRef();
          final int idx = getPropIdx(pr);
          if (idx < 0)
          {
            if (Constants.OCD_REL_DEBUG != 0)
              log().info("unknown property '%s' referenced in $SET_DEFAULT() in relation '%s' of '%s'", propRefToString(pr), m_parsedRel.getName(), m_prodDb.getPackageId());
            break;
          }

          final PropValue v0 = m_context.getVarValue(idx);
          // $SET_DEFAULT only fills properties that are not yet specified, as defined by
          // isSpecified.
          if (isSpecified(v0))
            break;

          PropValue v1;
          try
          {
            v1 = evalExpr(def.valueExpr());
          }
          catch (EvalException x)
          {
            if (Constants.OCD_REL_DEBUG != 0)
            {
              log().info(x.getMessage());
              log().info("evaluation of expression in $SET_DEFAULT() statement in relation '%s' of '%s' failed", m_parsedRel.getName(), m_prodDb.getPackageId());
            }
            break;
          }

          if (!v1.isUndefined())
            m_context.setVarValue(idx, v1);
          break;
        }

        case SetPriceFactor:
          final SetPriceFactorStmt pf = (SetPriceFactorStmt)stmt;
          setPriceFactor(pf.varCondExpr(), pf.priceFactorExpr());
          break;

        case Table:
        {
          final TableStmt ts = (TableStmt)stmt;

          ArrayList<TableArg> args = null;
          try
          {
            // A null result means a required input column had no value or there was no key column,
            // so the lookup is skipped.
            args = setupTableStmtArgs(ts);
          }
          catch (EvalException x)
          {
            if (Constants.OCD_REL_DEBUG != 0)
            {
              log().info(x.getMessage());
              log().info("failed to setup arguments for table statement in relation '%s' of '%s'", m_parsedRel.getName(), m_prodDb.getPackageId());
            }
            break;
          }
          if (args != null)
          {
            int nMatches = 0;
            try
            {
              // Counting mode is off, so matching lines write their result columns. All arguments
              // are non-restrictable, so each result needs exactly one collected value.
              nMatches = lookupKey(ts.table(), args, /*reType =*/ false);
            }
            catch (EvalException x)
            {
              if (Constants.OCD_REL_DEBUG != 0)
              {
                log().info(x.getMessage());
                log().info("TABLE lookup failed in relation '%s' of '%s'", m_parsedRel.getName(), m_prodDb.getPackageId());
              }
              break;
            }
            // Non-unique or missing matches are only logged.
            if ((Constants.OCD_REL_DEBUG != 0) && (nMatches != 1))
              log().info("TABLE lookup hasn't found a unique match in relation '%s' of '%s'", m_parsedRel.getName(), m_prodDb.getPackageId());
          } // if (args != null)

          break;
        }

        } // switch (operator)
      } // for (each <action>)

      // Also done by cleanup() in finally.
      cleanupRelation();
    }
    finally
    {
      cleanup();
    }

    // The result does not depend on what the actions did.
    return true;
  }

  // -------------------- $SET_PRICING_FACTOR --------------------

  private void setPriceFactor(final Expr varCondExpr, final Expr priceFactorExpr)
  {
    /* check call context */
    if (!m_context.areVariantConditionsEnabled())
    {
      // we're not in a price relation
      log().warn("$SET_PRICING_FACTOR must be used in price relations only");
      return;
    }

    /* evaluate variant condition identifier */

    PropValue varCond;
    try
    {
      varCond = evalExpr(varCondExpr);
    }
    catch (EvalException x)
    {
      if (Constants.OCD_REL_DEBUG != 0)
      {
        log().info(x.getMessage());
        log().info("failed to evaluate variant condition argument of $SET_PRICING_FACTOR function in relation '%s' of '%s'", m_parsedRel.getName(), m_prodDb.getPackageId());
      }
      return;
    }

    /* evaluate price factor */

    PropValue priceFactor;
    try
    {
      priceFactor = evalExpr(priceFactorExpr);
    }
    catch (EvalException x)
    {
      if (Constants.OCD_REL_DEBUG != 0)
      {
        log().info(x.getMessage());
        log().info("failed to evaluate price factor argument of $SET_PRICING_FACTOR function in relation '%s' of '%s'", m_parsedRel.getName(), m_prodDb.getPackageId());
      }
      return;
    }

    String varCondId = "";
    // A quoted identifier arrives as a string value.
    if (varCond.isString())
      varCondId = varCond.getString();
    else
    {
      // special support for variant condition names given without quotes
      if (varCond.isInvalid() && (varCondExpr.type() == ExprType.PropRef))
      {
        final PropRef ref = varCondExpr.propRef();
        if (ref.type() == PropRefType.PropName)
        {
          final String name = ref.propName();
          final List<VarCond> varConds = m_context.getVariantConditions();

          VarCond varCond1 = null;
          for (VarCond it : varConds)
          {
            if (it.getVarCondId().equals(name))
            {
              varCond1 = it;
              break;
            }
          }

          if (varCond1 != null)
          {
            varCondId = varCond1.getVarCondId();
            log().info("variant condition argument of $SET_PRICING_FACTOR in relation '%s' of '%s' should be enclosed in single quotes (')", m_parsedRel.getName(), m_prodDb.getPackageId());
          }
        }
      }
    }
    // Without a usable id the statement is ignored.
    if (varCondId.isEmpty())
    {
      if (Constants.OCD_REL_DEBUG != 0)
        log().info("invalid variant condition argument (%s) of $SET_PRICING_FACTOR in relation '%s' of '%s'", varCond, m_parsedRel.getName(), m_prodDb.getPackageId());
      return;
    }

    // Only numeric factors are stored; other values are logged and dropped.
    if (priceFactor.isNumber())
    {
      final Decimal64 factor = priceFactor.getNumber();
      m_context.setPriceFactor(varCondId, factor);
    }
    else
    {
      if (Constants.OCD_REL_DEBUG != 0)
        log().info("invalid price factor argument (%s) of $SET_PRICING_FACTOR in relation '%s' of '%s'", priceFactor, m_parsedRel.getName(), m_prodDb.getPackageId());
    }
  }

  // -------------------- EVALUATION --------------------

  /*
   * evaluate logical expression; it's assumed that the top-level expression has
   * already been recognized as logical expression; the return value may be:
   *   -1: the expression is neither true nor false; it's undefined
   *   0: the expression is false
   *   1: the expression is true
   */
  private int evalLogicalExpr(final Expr expr)
    throws EvalException, DataAccessException
  {
    final ExprType type = expr.type();
    switch (type)
    {
    case In:
    {
      // An undefined left side makes the whole IN undefined. Otherwise any true item gives 1, and
      // if no item is true, any undecided item gives -1.
      final PropValue v = evalExpr(expr.expr(0));
      if (v.isUndefined())
        return -1;

      boolean undef = false;
      Expr rhsIn = expr.expr(1);
      while (rhsIn != null)
      {
        final int c = compareInExpr(v, rhsIn.expr(0));
        if (c == 1)
          return 1;
        if (c == -1)
          undef = true;

        rhsIn = rhsIn.expr(1);
      }

      return undef ? -1 : 0;
    }

    // Three-valued AND: a false left side returns 0 without evaluating the right side. Example: -1
    // AND 0 is 0, -1 AND 1 is -1.
    case And:
    {
      final int c1 = evalLogicalExpr(expr.expr(0));
      if (c1 == 0)
        return 0;

      final int c2 = evalLogicalExpr(expr.expr(1));
      if (c2 == 0)
        return 0;

      if ((c1 == 1) && (c2 == 1))
        return 1;

      return -1;
    }

    // Three-valued OR: a true left side returns 1 without evaluating the right side; -1 OR 0 is
    // -1.
    case Or:
    {
      final int c1 = evalLogicalExpr(expr.expr(0));
      if (c1 == 1)
        return 1;

      final int c2 = evalLogicalExpr(expr.expr(1));
      if (c2 == 1)
        return 1;

      if ((c1 == 0) && (c2 == 0))
        return 0;

      return -1;
    }

    case Not:
    {
      final int c = evalLogicalExpr(expr.expr(0));
      // Swaps 0 and 1 and keeps -1.
      return c == -1 ? -1 : 1 - c;
    }

    case EQ:
    case NE:
    case LT:
    case LE:
    case GE:
    case GT:
    {
      // Either operand undefined makes the comparison undefined; otherwise _compare decides.
      PropValue v = evalExpr(expr.expr(0));
      if (v.isUndefined())
        return -1;

      PropValue v1 = evalExpr(expr.expr(1));
      if (v1.isUndefined())
        return -1;

      if (!v.isUndefined() && !v1.isUndefined())
        return this._compare(type, v, v1);

      boolean equ = v.isUndefined() && v1.isUndefined();
      if (equ)
        equ = (type == ExprType.EQ) || (type == ExprType.LE) || (type == ExprType.GE);
      else
        equ = (type == ExprType.NE);

      return equ ? 1 : 0;
    }

    // Checks low <= value <= high with the same three values. A false lower bound returns 0 before
    // the upper bound is evaluated.
    case Between:
    {
      // BETWEEN at EQ operator precedence

      final PropValue v = evalExpr(expr.expr(0));
      final PropValue v1 = evalExpr(expr.expr(1));
      final int c1 = compare(ExprType.GE, v, v1);
      if (c1 == 0)
        return 0;

      final PropValue v2 = evalExpr(expr.expr(2));
      final int c2 = compare(ExprType.LE, v, v2);
      if (c2 == 0)
        return 0;

      return ((c1 == 1) && (c2 == 1)) ? 1 : -1;
    }

    case Specified:
    {
      final PropRef pr = expr.propRef();
      final int idx = getPropIdx(pr);
      // An unknown property is reported as not specified rather than undefined.
      if (idx < 0)
        return 0;
      return isSpecified(m_context.getVarValue(idx)) ? 1 : 0;
    }

    case TypeOf:
    {
      // Tests whether a property class exists in the given scope.
      final AbapScope scope = expr.scope();
      final String cls = expr.propClass();
      return m_context.hasPropertyClass(scope, cls) ? 1 : 0;
    }

    case Table:
      return evalTableExpr(expr);

    case Boolean:
    {
      // A null boolean literal is undefined.
      final Boolean b = expr.booleanValue();
      if (b == null)
        return -1;
      return b ? 1 : 0;
    }

    default:
      log().err("relation %s(%s): unexpected operator %s processing logical expression", getRelationName(), getPackageId(), type);
      throw new EvalException("relation %s(%s): internal error", getRelationName(), getPackageId());
    }
  }

  /**
   * Orders table arguments for lookupKey. Non-restrictable keys get 0, restrictable columns get
   * 100000000 plus their position, non-restrictable results 999999998 and the rest 999999999.
   * Example: constant key 0, restrictable at position 3 gives 100000003, result 999999998.
   * Restrictable columns that are also keys sort by position, not with the keys.
   */
  private static final Comparator<TableArg> TABLE_ARG_SORT_COMP = new Comparator<TableArg>()
  {
    @Override public int compare(final TableArg arg1, final TableArg arg2)
    {
      return ord(arg1) - ord(arg2);
    }

    /* deterministic order: keys first, then restrictable properties by position, then results */
    private int ord(final TableArg arg)
    {
      if (!arg.restrictable)
        return arg.isKey ? 0 : arg.isResult ? 999999998 : 999999999;
      else
        return 1000 * 1000 * 100 + arg.prop.getPosition();
    }
  };

  /**
   * State of one TABLE column during a lookup: its classification, the values used to filter
   * lines, and the values found for it.
   */
  private static final class TableArg implements Cloneable
  {
    String colName;
    Column col;
    /**
     * Null and index -1 for constant columns.
     */
    Property prop;
    int propIdx;
    boolean restrictable;
    boolean inference;
    boolean isKey;
    boolean isResult;
    /**
     * Value that matching lines must contain in this column; UNDEFINED unless the column is a key.
     */
    PropValue key;
    /**
     * Values read from matching lines for a result column.
     */
    final ArrayList<PropValue> results;
    /**
     * Current value list of a restrictable property, used as the filter set.
     */
    final ArrayList<PropValue> currValues;
    /**
     * Lines left after this column's restrictable filter step.
     */
    int[] lineNumbers;
    /**
     * Single result for a non-restrictable column.
     */
    PropValue newValue;
    /**
     * Narrowed list for a restrictable column, written in the second phase of lookupKey.
     */
    final ArrayList<PropValue> newValues;

    TableArg(final String colName, final Column col)
    {
      assert colName != null;
      assert col != null;

      this.colName = colName;
      this.col = col;
      this.propIdx = -1;
      this.key = PropValue.UNDEFINED;
      this.results = new ArrayList<PropValue>();
      this.currValues = new ArrayList<PropValue>();
      this.lineNumbers = new int[0];
      this.newValue = PropValue.UNDEFINED;
      this.newValues = new ArrayList<PropValue>();
    }
  };

  // returns -1 if it cannot be decided whether the table contains the requested row
  private int evalTableExpr(final Expr expr)
    throws EvalException, DataAccessException
  {
    if (expr.type() != ExprType.Table)
    {
      log().warn("relation %s(%s): expression has wrong type", getRelationName(), getPackageId());
      throw new EvalException("relation %s(%s): internal error", getRelationName(), getPackageId());
    }

    final Table table = expr.table();
    final int nCols = table.numCols();
    final ArrayList<TableArg> args = new ArrayList<TableArg>(nCols);
    for (int i = 0; i < nCols; i++)
    {
      final Column col = table.column(i);

      final Expr ce = col.constExpr();
      if (ce != null)
      {
        /* column references constant value */

        final PropValue v = evalExpr(ce);
        if (v.isUndefined())
        {
          log().warn("relation %s(%s): const expression is undefined", getRelationName(), getPackageId());
          // An undefined constant is logged and the column is left out of the lookup.
          continue;
        }

        final TableArg arg = new TableArg(table.colName(i), col);
        args.add(arg);

        arg.restrictable = false;
        arg.inference = false;
        arg.isKey = true;
        arg.isResult = false;
        arg.key = v;
      } // if (col is constant)
      else
      {
        final PropRef pr = col.propRef();
        if (pr == null)
        {
          log().err("relation %s(%s): column has neither expression nor property reference", getRelationName(), getPackageId());
          throw new EvalException("relation %s(%s): internal error", getRelationName(), getPackageId());
        }

        final int idx = getPropIdx(pr);
        if (idx < 0)
        {
          if (Constants.OCD_REL_DEBUG != 0)
            log().info("TABLE parameter %s references non-existing property in relation '%s' of '%s'", col.name(), m_parsedRel.getName(), m_prodDb.getPackageId());
          return -1;
        }

        final PropValue v = m_context.getVarValue(idx);
        if (v.isUndefined())
          return -1;
        final Property prop = m_context.getProperty(idx);

        final TableArg arg = new TableArg(table.colName(i), col);
        args.add(arg);
        arg.prop = prop;
        arg.propIdx = idx;

        arg.restrictable = false;
        arg.inference = false;
        arg.isKey = true;
        arg.isResult = false;
        arg.key = v;
      } // if (column is property reference)
    } // for (i in table columns)

    return lookupKey(table, args, /*reType =*/ true) == 1 ? 1 : 0;
  }

  /**
   * Computes the value of a non-logical expression. An undefined operand makes the result
   * undefined, and type errors or arithmetic failures throw EvalException.
   */
  private PropValue evalExpr(final Expr expr)
    throws EvalException
  {
    final ExprType type = expr.type();
    switch (type)
    {
    case String:
    case Number:
      return expr.value();

    case Plus:
    case Minus:
    case Mul:
    case Div:
    case IMod:
    case IDiv:
    case Power:
    {
      PropValue v = evalExpr(expr.expr(0));
      if (v.isUndefined())
        return PropValue.UNDEFINED;

      PropValue v1 = evalExpr(expr.expr(1));
      if (v1.isUndefined())
        return PropValue.UNDEFINED;

      // Plus with a string on the left concatenates and requires a string on the right; the result
      // ignores case if either operand does.
      if ((type == ExprType.Plus) && v.isString())
      {
        if (!v1.isString())
          invalidValueTypes(ExprType.Plus, v, v1);

        final boolean icase = v.getIgnoreCase() || v1.getIgnoreCase();
        return PropValue.valueOf(v.getString() + v1.getString(), icase);
      }

      if (!v.isNumber() || !v1.isNumber())
        invalidValueTypes(type, v, v1);

      Decimal64 n = v.getNumber();
      Decimal64 n1 = v1.getNumber();
      Decimal64 z = null;

      switch (type)
      {
      case Plus: z = n.add(n1); break;
      case Minus: z = n.subtract(n1); break;
      case Mul: z = n.multiply(n1); break;

      // 0/0 yields 0; any other division by zero throws.
      case Div:
        if (!n1.isZero())
          z = n.divide(n1);
        else if (n.isZero())
          z = Decimal64.ZERO;
        else
          throw new EvalException("relation %s(%s): operator %s: division by zero", getRelationName(), getPackageId(), type);
        break;

      case IMod:
      case IDiv:
      {
        // Both operands are rounded first, and the quotient is truncated toward zero. Example: 7
        // IMOD -2 gives q = -3.5, truncated to -3, and 7 - (-3 * -2) = 1.
        final Decimal64 my_n = PropValue.round(n);
        final Decimal64 my_n1 = PropValue.round(n1);

        if (!my_n1.isZero())
        {
          z = my_n.divide(my_n1).roundDown();
          if (type == ExprType.IMod)
            z = my_n.subtract(z.multiply(my_n1));
        }
        else if (my_n.isZero())
          z = Decimal64.ZERO;
        else
          throw new EvalException("relation %s(%s): operator %s: division by zero", getRelationName(), getPackageId(), type);

        break;
      }

      case Power:
      {
        // The exponent must be an integer that fits into an int, otherwise the evaluation throws.
        final int exp = n1.intValueDown();
        if (!n1.isEqual(Decimal64.valueOf(exp)))
          throw new EvalException("relation %s(%s): operator %s: non-integral or out-of-range power: %s", getRelationName(), getPackageId(), type, n1);

        z = Decimal64.ONE;
        if (exp != 0)
        {
          // Note: the following algo for power calculation will have a problem if exp==INT_MAX or exp==INTMIN. The problem with INT_MIN is that the abs(INT_MIN) results above INT_MAX, and for INT_MAX it leads to a useless overflow.
          final boolean neg = exp < 0;
          int e = Math.abs(exp); // notice known INT_MIN problem!
          int x = 1;
          // Binary exponentiation: n is squared for each bit, and z is multiplied in where the bit
          // is set. Example 3^5 (binary 101): bit 1 gives z = 3 and n becomes 9, bit 2 is clear
          // and n becomes 81, bit 4 gives z = 243 and e becomes 0. A negative exponent inverts at
          // the end, so 2^-2 = 1/4.
          while (true)
          {
            if ((e & x) != 0)
            {
              z = z.multiply(n);
              e &= ~x;
              if (e == 0)
              {
                if (neg)
                  z = Decimal64.ONE.divide(z);
                break;
              }
            }
            n = n.multiply(n);
            x <<= 1;
          } // while (true)
        } // if (power != 0)
        break;
      }

      } // switch (operator)

      // Infinite results are reported as overflow and NaN results as a domain error.
      if (!z.isFinite())
      {
        if (z.isInfinite())
          throw new EvalException("relation %s(%s): operator %s: arithmetic overflow", getRelationName(), getPackageId(), type);
        assert z.isNaN();
        throw new EvalException("relation %s(%s): operator %s: domain error", getRelationName(), getPackageId(), type);
      }

      return PropValue.valueOf(z);
    } // binary operators

    case Neg:
    {
      PropValue u = evalExpr(expr.expr(0));
      if (u.isUndefined())
        return PropValue.UNDEFINED;

      if (!u.isNumber())
        invalidValueType(type, u);

      final Decimal64 n = u.getNumber();
      return PropValue.valueOf(n.negate());
    }

    case Func:
    {
      // Operand 0 of a function node is not an argument, so the arguments are operands 1 to
      // opCnt-1.
      final int nArgs = expr.opCnt() - 1;
      final ArrayList<PropValue> args = new ArrayList<PropValue>(nArgs);
      for (int i = 0; i < nArgs; i++)
      {
        final Expr ae = expr.expr(1 + i);
        final PropValue av = evalExpr(ae);
        args.add(av);
      }

      return evalFunc(expr.funcId(), args);
    } // function call

    case PropRef:
    {
      final PropRef pr = expr.propRef();
      final int idx = getPropIdx(pr);
      // Unknown properties evaluate as undefined instead of failing.
      return (idx < 0) ? PropValue.UNDEFINED : m_context.getVarValue(idx);
    }

    default:
      log().err("relation %s(%s): unexpected operator %s processing expression", getRelationName(), getPackageId(), type);
      throw new EvalException("relation %s(%s): internal error", getRelationName(), getPackageId());
    } // switch (op)
  }

  /**
   * Checks the argument count, then returns undefined if any argument is undefined. Each argument
   * type must match the declared type of the function. Numeric functions go through Decimal64 or
   * double math, and ArithmeticException is turned into EvalException.
   */
  private PropValue evalFunc(final FuncId funcId, final ArrayList<PropValue> args) throws EvalException
  {
    final int nArgs = args.size();
    if (nArgs != funcId.argumentCount())
      throw new EvalException("relation %s(%s): function %s has wrong number of arguments", getRelationName(), getPackageId(), funcId);

    /* check argument values and types */

    for (int i = 0; i < nArgs; i++)
      if (args.get(i).isUndefined())
        return PropValue.UNDEFINED;

    for (int i = 0; i < nArgs; i++)
      if (args.get(i).getType() != funcId.argumentType(i))
        invalidArgumentType(funcId, args);

    /* extract argument values */

    final Decimal64 a1 = args.get(0).getNumber();
    // Missing second and third arguments default to zero.
    final Decimal64 a2 = (nArgs < 2) ? Decimal64.ZERO : args.get(1).getNumber();
    final Decimal64 a3 = (nArgs < 3) ? Decimal64.ZERO : args.get(2).getNumber();

    /* evaluate function */

    Decimal64 result = null;
    try
    {
      switch (funcId)
      {
      case Abs:
        result = a1.abs();
        break;

      case Sign:
        // Zero and NaN map to 0; all other values to -1 or +1 by sign.
        result = (a1.isZero() || a1.isNaN()) ? Decimal64.ZERO : Decimal64.valueOf(a1.isSignMinus() ? -1 : +1);
        break;

      case Ceil:
        result = a1.roundCeiling();
        break;

      case Floor:
        result = a1.roundFloor();
        break;

      case Trunc:
        result = a1.roundDown();
        break;

      // Example: Frac(-2.75) is -2.75 - (-2) = -0.75.
      case Frac: // frac --> whole = trunc; frac = a1-whole;
        result = a1.subtract(a1.roundDown());
        break;

      case ACos:
      case ASin:
      {
        double a = decimalToDouble(a1);
        // A value that gCompare reports as equal in magnitude to 1 is replaced by exactly ±1
        // before the call; a NaN result means the argument is out of range.
        if (Algorithm.gCompare(Math.abs(a), 1.0) == 0)
          a = (a > 0) ? 1.0 : -1.0;
        double x = (funcId == FuncId.ACos) ? Math.acos(a) : Math.asin(a);
        if (Double.isNaN(x))
          throw new ArithmeticException("argument out of range");
        result = Decimal64.valueOf(x);
        break;
      }

      case ATan:
      {
        final double a = decimalToDouble(a1);
        final double x = Math.atan(a);
        result = Decimal64.valueOf(x);
        break;
      }

      case Cos:
      {
        final double a = decimalToDouble(a1);
        final double x = Math.cos(a);
        result = Decimal64.valueOf(x);
        break;
      }

      case Sin:
      {
        final double a = decimalToDouble(a1);
        final double x = Math.sin(a);
        result = Decimal64.valueOf(x);
        break;
      }

      case Tan:
      {
        final double a = decimalToDouble(a1);
        final double x = Math.tan(a);
        result = Decimal64.valueOf(x);
        break;
      }

      case Cosh:
      case Sinh:
      {
        final double a = decimalToDouble(a1);
        final double x = (funcId == FuncId.Cosh) ? Math.cosh(a) : Math.sinh(a);
        // Infinite results from cosh, sinh and exp are reported as out of range.
        if (Double.isInfinite(x))
          throw new ArithmeticException("result out of range");
        result = Decimal64.valueOf(x);
        break;
      }

      case Tanh:
      {
        final double a = decimalToDouble(a1);
        final double x = Math.tanh(a);
        result = Decimal64.valueOf(x);
        break;
      }

      case Exp:
      {
        final double a = decimalToDouble(a1);
        final double x = Math.exp(a);
        if (Double.isInfinite(x))
          throw new ArithmeticException("result out of range");
        result = Decimal64.valueOf(x);
        break;
      }

      case Log:
      case Log10:
      {
        double a = decimalToDouble(a1);
        // A value that gCompare reports as equal to 0 becomes exactly 0. Log then gives -infinity,
        // which fails as out of range, and negative arguments give NaN.
        if (Algorithm.gCompare(a, 0.0) == 0)
          a = 0.0;
        final double x = (funcId == FuncId.Log) ? Math.log(a) : Math.log10(a);
        if (Double.isNaN(x))
          throw new ArithmeticException("argument out of range");
        if (Double.isInfinite(x))
          throw new ArithmeticException("result out of range");
        result = Decimal64.valueOf(x);
        break;
      }

      case Sqrt:
      {
        double a = decimalToDouble(a1);
        if (Algorithm.gCompare(a, 0.0) == 0)
          a = 0.0;
        final double x = Math.sqrt(a);
        if (Double.isNaN(x))
          throw new ArithmeticException("argument out of range");
        result = Decimal64.valueOf(x);
        break;
      }

      case Pow:
      {
        double a = decimalToDouble(a1);
        double b = decimalToDouble(a2);
        if (Algorithm.gCompare(a, 0.0) == 0)
          a = 0.0;
        // For a negative base, an exponent that gCompare reports as integral is replaced by its
        // rounded value.
        if (a < 0)
        {
          double c = Math.rint(b);
          if (Algorithm.gCompare(c, b) == 0)
            b = c;
        }
        final double x = Math.pow(a, b);
        if (Double.isNaN(x))
          throw new ArithmeticException("argument out of range");
        if (Double.isInfinite(x))
          throw new ArithmeticException("result out of range");
        result = Decimal64.valueOf(x);
        break;
      }

      case String:
        // Drops trailing zeros after the point, and the point itself if nothing is left. Example:
        // "12.500" has its last non-zero digit at index 3, so q becomes 4 and the result is
        // "12.5"; for "12.000" the last non-'0' is the point at index 2 = p, so the result is
        // "12".
        String ss = a1.toPlainString(); // use plain string in place of scientific notation
        final int p = ss.indexOf('.');
        if (p != -1)
        {
          // skip trailing '0' after decimal point
          int q = Strings.gFindLastNotOf(ss, '0');
          if (q > p)
            q++;
          ss = ss.substring(0, q);
        }
        // Returns directly, so the result check below is not reached.
        return PropValue.valueOf(ss, /*ignoreCase =*/ false);

      case SubStr:
        PropValue s1 = args.get(0);
        // Zero-based start a2 and length a3, where 0 means to the end; non-string or negative
        // arguments give an empty string.
        if (!s1.isString() || !args.get(1).isNumber() || a2.isSignMinus() || !args.get(2).isNumber() || a3.isSignMinus())
          return PropValue.EMPTY_STRING;
        String my_str1 = s1.getString();
        // Example: "ABCDEF", 2, 3 gives subLen 6 - 2 = 4, min(4, 3) = 3, so "CDE". A start at or
        // past the end gives an empty string.
        Decimal64 subLen = Decimal64.valueOf(my_str1.length()).subtract(a2);
        if (subLen.isLessEqual(Decimal64.ZERO))
          return PropValue.EMPTY_STRING;
        int subPos = a2.intValue();
        if (a3.isZero())
          my_str1 = my_str1.substring(subPos);
        else
          my_str1 = my_str1.substring(subPos, subPos + subLen.minNum(a3).intValue());
        return PropValue.valueOf(my_str1, s1.getIgnoreCase());
      }
    }
    catch (ArithmeticException x)
    {
      throw new EvalException("relation %s(%s): function %s: %s", getRelationName(), getPackageId(), funcId, x.getMessage());
    }
    // A null result means the switch has no case for this function id.
    if (result == null)    /* unhandled function ID: programmatic error */
    {
      log().err("relation %s(%s): internal ABAP proessor error (undefined function ID %s)", getRelationName(), getPackageId(), funcId);
      throw new EvalException("relation %s(%s): internal error", getRelationName(), getPackageId());
    }

    return PropValue.valueOf(result);
  }

  // -------------------- SUPPORT --------------------

  private ArrayList<TableArg> setupTableStmtArgs(final TableStmt stmt) throws EvalException
  {
    final Table table = stmt.table();
    final boolean dynKeys = stmt.dynKeys();
    final int nCols = table.numCols();
    int nKeys = 0;
    final ArrayList<TableArg> args = new ArrayList<TableArg>(nCols);

    for (int i = 0; i < nCols; i++)
    {
      final Column col = table.column(i);

      int idx;
      PropValue v;
      Property prop;
      boolean isKey;
      boolean isResult;

      final Expr ce = col.constExpr();
      if (ce != null)
      {
        /* column references constant value */
        idx = -1;
        prop = null;
        v = evalExpr(ce);
        if (v.isUndefined())
        {
          log().warn("relation %s(%s): const value is undefined", getRelationName(), getPackageId());
          continue;
        }
        isKey = true;
        isResult = false;
      } // column references constant value
      else
      {
        /* column references property */

        final PropRef pr = col.propRef();
        if (pr == null)
        {
          log().err("relation %s(%s): column has neither expression nor property reference", getRelationName(), getPackageId());
          throw new EvalException("relation %s(%s): internal error", getRelationName(), getPackageId());
        }

        idx = getPropIdx(pr);
        if (idx < 0)
        {
          if (Constants.OCD_REL_DEBUG != 0)
            log().info("TABLE parameter %s references non-existing property in relation '%s' of '%s'", col.name(), m_parsedRel.getName(), m_prodDb.getPackageId());
          continue;
        }

        v = m_context.getVarValue(idx);
        prop = m_context.getProperty(idx);
        final boolean isVarDef = !v.isUndefined();
        // With dynamic keys, defined properties act as keys and undefined ones become outputs.
        if (dynKeys)
        {
          isKey = isVarDef;
          isResult = !isVarDef;
        }
        else
        {
          // Otherwise the column mode decides: In is a key and Out a result. An In column without
          // a value cancels the whole statement.
          isResult = col.mode() == ColumnMode.Out;
          isKey = col.mode() == ColumnMode.In;
          if (isKey && !isVarDef)
            return null;
        }
      } // column references property

      final TableArg arg = new TableArg(table.colName(i), col);
      args.add(arg);
      arg.prop = prop;
      arg.propIdx = idx;

      arg.restrictable = false;
      arg.inference = false;
      arg.isKey = isKey;
      arg.isResult = isResult;
      if (isKey)
      {
        arg.key = v;
        ++nKeys;
      }
    } // for (i in table columns)

    return nKeys == 0 ? null : args;
  }

  private boolean isSpecified(final PropValue v)
  {
    /*
     * This function implements the SPECIFIED logical operator and the $SPECIFIED() function.
     * The operator and function return true if the valiable is specified, false otherwise.
     * Thie results of this function depends on the type of the variable:
     * - for a single-value variable, return true if its value is defined
     * - for a multiple-value variable, return true if its list of values is not empty
     */

    if (v.isUndefined())
      return false;
    if (v.isList())
      return !v.isEmptyList();
    return true;
  }

  private int compare(final ExprType op, PropValue v1, PropValue v2)
    throws EvalException
  {
    /* return value:
     *   -1: comparison cannot be decided
     *   0: comparison is false
     *   1: comparison is true
     */

    if (v1.isUndefined())
      return -1;
    if (v2.isUndefined())
      return -1;

    if (!v1.isUndefined() && !v2.isUndefined())
      return _compare(op, v1, v2);

    boolean equ = v1.isUndefined() && v2.isUndefined();
    if (equ)
      equ = (op == ExprType.EQ) || (op == ExprType.LE) || (op == ExprType.GE);
    else
      equ = (op == ExprType.NE);
    return equ ? 1 : 0;
  }

  private int _compare(final ExprType op, final PropValue v1, final PropValue v2)
    throws EvalException
  {
    /* return value:
     *   0: comparison is false
     *   1: comparison is true
     */

    /* both values must be defined */

    final BooleanHolder validPair = new BooleanHolder();
    // The BooleanHolder reports whether the two value types can be compared; if not,
    // invalidValueTypes throws.
    final int c = v1.compare(v2, validPair);
    if (!validPair.value)
    {
      final boolean equality_op = (op == ExprType.EQ) || (op == ExprType.NE);
      invalidValueTypes(op, v1, v2);
    }

    switch (op)
    {
    case EQ:
      return c == 0 ? 1 : 0;
    case NE:
      return c != 0 ? 1 : 0;
    case LT:
    // Boundary operators from IN lists compare like their plain counterparts.
    case Boundary_LT:
      return c < 0 ? 1 : 0;
    case LE:
    case Boundary_LE:
      return c <= 0 ? 1 : 0;
    case GE:
    case Boundary_GE:
      return c >= 0 ? 1 : 0;
    case GT:
    case Boundary_GT:
      return c > 0 ? 1 : 0;

    default:
      log().err("relation %s(%s): invalid expression type %s in comparison", getRelationName(), getPackageId(), op);
      throw new EvalException("relation %s(%s): internal error", getRelationName(), getPackageId());
    }
  }

  /**
   * Tests one IN list item: a boundary such as "< 10" compares with its operator, a Range needs
   * both of its boundaries, and any other expression is tested for equality.
   */
  private int compareInExpr(final PropValue v1, /*const*/ Expr expr)
    throws EvalException
  {
    /* return value:
     *   -1: comparison cannot be decided
     *   0: comparison is false
     *   1: comparison is true
     */

    final ExprType op = expr.type();
    switch (op)
    {
    case Boundary_LT:
    case Boundary_LE:
    case Boundary_GE:
    case Boundary_GT:
    {
      final PropValue v2 = evalExpr(expr.expr(0));
      return compare(op, v1, v2);
    }

    case Range:
    {
      // A false lower boundary returns 0 before the upper one is evaluated, as in BETWEEN.
      final int c1 = compareInExpr(v1, expr.expr(0));
      if (c1 == 0)
        return 0;

      final int c2 = compareInExpr(v1, expr.expr(1));
      if (c2 == 0)
        return 0;

      return ((c1 == 1) && (c2 == 1)) ? 1 : -1;
    }

    default:
    {
      final PropValue v2 = evalExpr(expr);
      return compare(ExprType.EQ, v1, v2);
    }
    }
  }

  /**
   * Always throws; it returns void, so callers still compile code after the call.
   */
  private void invalidValueTypes(final ExprType op, final PropValue v1, final PropValue v2)
    throws EvalException
  {
    throw new EvalException("relation %s(%s): binary operator with incompatible types (%s %s %s)",
      getRelationName(), getPackageId(), v1.getType(), op, v2.getType());
  }

  private void invalidValueType(final ExprType op, final PropValue v)
    throws EvalException
  {
    throw new EvalException("relation %s(%s): unary operator with incompatible type (%s %s)",
      getRelationName(), getPackageId(), op, v.getType());
  }

  private void invalidArgumentType(final FuncId funcId, final ArrayList<PropValue> args)
    throws EvalException
  {
    final StringBuilder typesStr = new StringBuilder();
    for (PropValue arg : args)
    {
      if (typesStr.length() != 0)
        typesStr.append(", ");
      typesStr.append(arg.getType());
    }

    throw new EvalException("relation %s(%s): function %s has invalid argument type(s): %s",
      getRelationName(), getPackageId(), funcId, typesStr);
  }

  /**
   * Converts to double and raises ArithmeticException when the value does not fit, which evalFunc
   * turns into an EvalException.
   */
  private static double decimalToDouble(final Decimal64 z) throws ArithmeticException
  {
    final double x = z.doubleValue();
    if (Double.isInfinite(x))
      throw new ArithmeticException("argument out of range");
    return x;
  }

  /**
   * Resolves a reference through the context's underscore lookups, which isInference uses.
   * Property and class variables are resolved against the current relation and the property
   * classes of the context; -1 means unresolved.
   */
  private int _getPropIdx(final PropRef propRef)
  {
    switch (propRef.type())
    {
    case PropName:
      return m_context._getPropIdx(propRef.propName());
    case ObjectProp:
      return m_context._getPropIdx(propRef.scope(), propRef.propName());
    case ClassNameProp:
      return m_context._getPropIdx(propRef.className(), propRef.propName());
    case PropVar:
    {
      final List<String> ca = m_context.getPropClasses();
      final PropId id = m_parsedRel.resolvePropertyVar(propRef.propVar(), ca);
      if (id == null)
        break;
      return m_context._getPropIdx(id);
    }
    case ClassVarProp:
    {
      final List<String> ca = m_context.getPropClasses();
      final String cls = m_parsedRel.resolveClassVar(propRef.classVar(), ca);
      if (cls == null)
        break;
      return m_context._getPropIdx(cls, propRef.propName());
    }
    default:
      break;
    }
    return -1;
  }

  /**
   * Same resolution as _getPropIdx but through the context's regular lookups; used for reading and
   * writing values. Returns -1 for ignored or unknown properties.
   */
  private int getPropIdx(final PropRef propRef)
  {
    switch (propRef.type())
    {
    case PropName:
      return m_context.getPropIdx(propRef.propName());
    case ObjectProp:
      return m_context.getPropIdx(propRef.scope(), propRef.propName());
    case ClassNameProp:
      return m_context.getPropIdx(propRef.className(), propRef.propName());
    case PropVar:
    {
      final List<String> ca = m_context.getPropClasses();
      final PropId id = m_parsedRel.resolvePropertyVar(propRef.propVar(), ca);
      if (id == null)
        break;
      return m_context.getPropIdx(id);
    }
    case ClassVarProp:
    {
      final List<String> ca = m_context.getPropClasses();
      final String cls = m_parsedRel.resolveClassVar(propRef.classVar(), ca);
      if (cls == null)
        break;
      return m_context.getPropIdx(cls, propRef.propName());
    }
    default:
      break;
    }
    return -1;
  }

  /**
   * Yields an id only for class-qualified and variable references; plain and object-scoped names
   * give null, since they have no class.
   */
  private PropId getPropId(final PropRef propRef)
  {
    switch (propRef.type())
    {
    case ClassNameProp:
      return new PropId(propRef.className(), propRef.propName());
    case PropVar:
    {
      final List<String> ca = m_context.getPropClasses();
      return m_parsedRel.resolvePropertyVar(propRef.propVar(), ca);
    }
    case ClassVarProp:
    {
      final List<String> ca = m_context.getPropClasses();
      final String cls = m_parsedRel.resolveClassVar(propRef.classVar(), ca);
      if (cls == null)
        break;
      return new PropId(cls, propRef.propName());
    }
    default:
      break;
    }
    return null;
  }

  /**
   * Text form used in warnings; unknown reference kinds print as "???".
   */
  private String propRefToString(final PropRef propRef)
  {
    switch (propRef.type())
    {
    case PropName:
      return propRef.propName();
    case ObjectProp:
      return propRef.scope().toString() + '.' + propRef.propName();
    case ClassNameProp:
      return propRef.className() + '.' + propRef.propName();
    case PropVar:
      return propRef.propVar();
    case ClassVarProp:
      return propRef.classVar() + '.' + propRef.propName();
    default:
      return "???";
    }
  }

  // -------------------- DIAG --------------------

  private void dumpRelation(final OCDRelation rel)
  {
    final String code = rel.getCode();
    final ILogger log = this.log();

    log.info("  REL: [%s] ========================================", rel.getName());
    int p = 0;
    // Logs one entry per source line. A final line without a newline is still printed, and p moves
    // past each '\n'.
    final int length1 = code.length();
    while (p < length1)
    {
      int p1 = code.indexOf('\n', p);
      if (p1 == -1)
        p1 = length1;
      log.info("  REL: %s", code.substring(p, p1));
      p = p1;
      if (p < length1)
        ++p;
    }
  }
}
