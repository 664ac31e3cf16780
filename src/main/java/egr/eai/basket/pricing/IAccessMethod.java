/*
 * Defines a named lookup that returns condition records for an item calculation, given a session
 * and a language list.
 */
package egr.eai.basket.pricing;

import egr.eai.fw.ISession;
import egr.generic.LanguageList;

import java.util.List;

public interface IAccessMethod {
  String getName();

  List<? extends IConditionRecord> fetchConditionRecords(ISession session, IItemCalculation itemCalculation, LanguageList langs);
}
