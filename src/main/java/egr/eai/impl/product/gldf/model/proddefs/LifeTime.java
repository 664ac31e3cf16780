package egr.eai.impl.product.gldf.model.proddefs;

import egr.eai.impl.product.gldf.model.types.XMLStringElement;

import java.util.regex.Pattern;

/**
 * Validation for lifetime values such as "L80B10 50000h 25°C"
 */
public abstract class LifeTime extends XMLStringElement {
/**
 * The whole string must match. L and B each take 2 or 3 digits, single whitespace separates the
 * parts, and the temperature is optional. "L8B10 50000h" fails.
 */
private static final Pattern s_pattern = Pattern.compile("L\\d{2,3}B\\d{2,3}\\s\\d+h(\\s\\d+°C)?");

@Override
protected boolean isValidValue(String value) {
   return s_pattern.matcher(value).matches();
}
}
