/*
 * Defines the host hooks passed to DocumentCalculationFactory.newCalculation: languages, a
 * currency converter and named access-method parameters.
 */
package egr.eai.basket.pricing;

import egr.eai.basket.currency.ICurrencyConverter;
import egr.generic.LanguageList;

public interface IDocumentCallbacks {
  LanguageList getLanguages();

  ICurrencyConverter getCurrencyConverter();

  Object getAccessMethodParameter(final String parameterName) throws ParameterAccessException;
}
