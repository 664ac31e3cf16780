/*
 * Lists the available pricing procedures by name, resolves a name to its display name or to a
 * loaded IPricingProcedure, and reports the configuration file paths; unknown names raise
 * NameNotFoundException and bad data PricingProcedureDataException.
 */
package egr.eai.basket.pricing;

import egr.eai.exceptions.InvalidUnicodeIdentifierException;
import egr.eai.exceptions.NameNotFoundException;
import egr.generic.LanguageList;

import java.nio.file.Path;
import java.util.Collection;

public interface IPricingProcedureLoader {

    Collection<String> listPricingProcedures();

    String getPricingProcedureDisplayName(String name, LanguageList lang) throws NameNotFoundException;

    IPricingProcedure getPricingProcedure(String name)
            throws InvalidUnicodeIdentifierException, NameNotFoundException, PricingProcedureDataException;

    Collection<Path> getConfigFiles();
}
