/*
 * Accepts only the seven exact strings "1 SDCM" through "7 SDCM"; matching is case-sensitive, so
 * "8 SDCM" or "3 sdcm" fail.
 */
package egr.eai.impl.product.gldf.model.gendefs;

import egr.eai.impl.product.gldf.model.types.XMLEnumElement;

public abstract class ColorTolerance extends XMLEnumElement {
	

	@Override
	protected boolean isValidValue(String value) {
		switch(value) {
		case "1 SDCM":
		case "2 SDCM":
		case "3 SDCM":
		case "4 SDCM":
		case "5 SDCM":
		case "6 SDCM":
		case "7 SDCM":
				return true;
		default: return false;
		}
	}
	
}
