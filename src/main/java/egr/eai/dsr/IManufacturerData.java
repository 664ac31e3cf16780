/*
 * Exposes one manufacturer's name, id, localized display name and concern.
 */
package egr.eai.dsr;

import egr.generic.LanguageList;

public interface IManufacturerData {

	String getManufacturer();

	String getManufacturerId();

	String getName(LanguageList languages);

	String getConcern();
}
