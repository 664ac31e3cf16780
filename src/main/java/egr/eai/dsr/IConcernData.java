/*
 * Describes a concern: its identifier, localized name and its member manufacturers as a set.
 */
package egr.eai.dsr;

import egr.generic.LanguageList;

import java.util.Set;

public interface IConcernData {

	String getConcern();

	String getName(LanguageList languages);

	Set<String> getManufacturers();
}
