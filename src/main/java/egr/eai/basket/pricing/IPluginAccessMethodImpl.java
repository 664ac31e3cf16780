package egr.eai.basket.pricing;

import egr.generic.LanguageList;

import java.util.Collection;
import java.util.List;
import java.util.Map;

/**
 * Plugin access point that supplies, per condition type, the parameter values and the matching
 * condition records.
 */
public interface IPluginAccessMethodImpl {

    /**
     * Liefert die Parameterwerte f&uuml;r den entsprechenden Konditionstyp.
     */
    Collection<String> getParameterSet(String conditionType);

    /**
     * @param pkgContext  Die PackageContext-Map
     */
    List<? extends IConditionRecord> fetchConditionRecords(
            String conditionType, LanguageList languages, Map<String,Object> pkgContext
    );
}
