/*
 * Evaluates a pricing line's value formula as a script and keeps its results. The variable set is
 * fixed per instance by whether the line's calculation level aggregates. evaluate borrows the
 * document calculation's script engine and binds each variable to a subclass-supplied start value.
 * It then runs the script and reads amount, qtyrel and value back, and releases the engine at the
 * end. Callers read the stored results through the getters after evaluate.
 */
package egr.eai.impl.basket.pricing;

import egr.eai.basket.pricing.LineKey;
import egr.eai.fw.ILogger;
import egr.eai.fw.ISession;
import egr.eai.types.Money;
import egr.eai.types.Quantity;
import egr.eai.types.Value;
import egr.eai.util.Logger;

import java.util.Arrays;
import java.util.Collections;
import java.util.Locale;
import java.util.Set;
import java.util.TreeSet;

import javax.script.Bindings;
import javax.script.ScriptEngine;
import javax.script.ScriptException;

abstract class ValueFormulaEvaluator {

  private final CalculationLine m_line;
  private final Formula m_formula;
  /**
   * Decides which variables are bound, which results are read back and which result getters may be
   * called.
   */
  private final Set<String> m_varNames;

  private Value m_amount;
  private Quantity m_qtyRel;
  private Money m_value;

  private static final Set<String> s_itemVarNames;

  private static final Set<String> s_aggrVarNames;

  static {
    s_itemVarNames = Collections.unmodifiableSortedSet(new TreeSet<>(
        Arrays.asList("inval", "base", "amount", "qtyrel", "value", "qty", "unitsz", "netval")));

    s_aggrVarNames = Collections.unmodifiableSortedSet(new TreeSet<>(
        Arrays.asList("amount", "value", "netval")));
  }

  ValueFormulaEvaluator(CalculationLine line, Formula formula) {
    assert line != null;
    assert formula != null;
    m_line = line;
    m_formula = formula;
    // Aggregating levels bind only amount, value and netval, so qtyrel is never set and
    // getQuantityRelationResult throws.
    m_varNames = line.getCalculation().getCalculationLevel().isAggregating()
        ? s_aggrVarNames : s_itemVarNames;
  }

  final void evaluate() {
    DocumentCalculation docCalc = m_line.getDocumentCalculation();
    ScriptEngine engine = docCalc.getScriptEngine();
    try {
      Bindings bindings = initializeBindings(engine);
      // Results are reset before the script runs, so a failed evaluation leaves amount null and
      // qtyrel and value INVALID rather than results of an earlier call.
      m_amount = null;
      m_qtyRel = Quantity.INVALID;
      m_value = Money.INVALID;
      engine.eval(m_formula.getScript(), bindings);
      try {
        // All three are read into locals and stored together, so one bad variable leaves every
        // field at its reset value. For example, an item-level formula that sets value to null
        // makes the third read throw, and amount and qtyrel are not stored either.
        Value amount = getScriptVariable(Value.class, bindings, "amount");
        Quantity qtyRel = getScriptVariable(Quantity.class, bindings, "qtyrel");
        Money value = getScriptVariable(Money.class, bindings, "value");
        m_amount = amount;
        m_qtyRel = qtyRel;
        m_value = value;
      } catch (NullPointerException | ClassCastException ex) {
        log().errp("line %s: invalid result of formula evaluation: %s",
            new Object[]{getLineKey(), ex.getMessage()});
      }
    } catch (ScriptException ex) {
      log().errp("line %s: formula evaluation failed: %s",
          new Object[]{getLineKey(), ex.getMessage()});
    } finally {
      // Runs after success, after a logged failure and when an unchecked exception escapes, so the
      // borrowed engine goes back to the document calculation each time.
      docCalc.releaseScriptEngine(engine);
    }
  }

  final Value getAmountResult() {
    if (!m_varNames.contains("amount")) {
      throw new IllegalStateException("amount not evaluated by formula");
    }
    // Null after a failed evaluation, or when the formula left amount null.
    return m_amount;
  }

  final Quantity getQuantityRelationResult() {
    if (!m_varNames.contains("qtyrel")) {
      throw new IllegalStateException("quantity relation not evaluated by formula");
    }
    return m_qtyRel;
  }

  final Money getValueResult() {
    if (!m_varNames.contains("value")) {
      throw new IllegalStateException("value not evaluated by formula");
    }
    return m_value;
  }

  static boolean hasFormula(CalculationLine line) {
    return line.getPricingProcedureLine()
        .getValueFormula(line.getCalculation().getCalculationLevel()) != null;
  }

  /**
   * Called once for each name in the variable set on every evaluate; the returned object is what
   * the script sees before it runs.
   */
  protected abstract Object getInitialValue(String varName);

  private Bindings initializeBindings(ScriptEngine engine) {
    Bindings bindings = engine.createBindings();
    for (String varName : m_varNames) {
      bindings.put(varName, getInitialValue(varName));
    }
    return bindings;
  }

  private ISession getSession() {
    return m_line.getDocumentCalculation().getSession();
  }

  private ILogger log() {
    return Logger.get(getSession(), LOG_FACILITY.get());
  }

  private LineKey getLineKey() {
    return m_line.getLineKey();
  }

  private <T> T getScriptVariable(Class<T> type, Bindings bindings, String varName)
      throws NullPointerException, ClassCastException {
    // Lets evaluate read qtyrel on aggregating levels, where it yields null instead of an error.
    if (!m_varNames.contains(varName)) {
      return null;
    }
    Object value = bindings.get(varName);
    if (!type.isInstance(value)) {
      if (value != null) {
        String msg = String.format(Locale.ROOT, "%s: unable to convert %s to %s",
            varName, value.getClass().getName(), type.getName());
        throw new ClassCastException(msg);
      }
      // Only amount may come back null; a null Quantity or Money is raised as NullPointerException
      // and logged by evaluate.
      if (type != Value.class) {
        throw new NullPointerException(varName + ": set to null by formula");
      }
    }
    return type.cast(value);
  }

}
