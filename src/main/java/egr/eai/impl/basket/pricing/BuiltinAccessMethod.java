/*
 * Models access methods that take condition records from the item calculation's callbacks, keyed
 * only by name. A name counts as built-in if it is in a fixed set, already cached, or starts with
 * TAX00_ or TAX01_ plus at least one more character. read returns one shared instance per such
 * name and passes other names to UnknownAccessMethod.
 */
package egr.eai.impl.basket.pricing;

import egr.eai.basket.pricing.IConditionRecord;
import egr.eai.basket.pricing.IItemCalculation;
import egr.eai.exceptions.XMLSchemaException;
import egr.eai.fw.ISession;
import egr.eai.util.xml.XML;
import egr.generic.Immutable;
import egr.generic.LanguageList;

import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import javax.xml.stream.XMLStreamException;

/**
 * An access method which simply keeps a string key for the built-in condition types.
 * <p>
 * {@link #fetchConditionRecords} simply delegates to the item callbacks of the
 * {@link ItemCalculation}.
 */
final class BuiltinAccessMethod extends AccessMethod {

    /**
     * Fixed built-in names; the LinkedHashSet keeps insertion order, so getKnownNames lists them
     * in the order added below.
     */
    private final static Set<String> s_knownNames;

    static {
        final var set = new LinkedHashSet<String>();
        set.addAll(Immutable.asList("BPR00", "BPR01", "VAPR00", "VAPR01", "PR00", "PR01"));
        set.addAll(Immutable.asList("TAX00_VAT", "TAX01_VAT", "TAX00_ECO_FR", "TAX01_ECO_FR"));
        set.add("RND00");
        s_knownNames = set;
    }

    /**
     * One instance per name; computeIfAbsent on a ConcurrentHashMap creates each instance at most
     * once even under concurrent calls.
     */
    private final static Map<String, BuiltinAccessMethod> s_instances = new ConcurrentHashMap<>();


    /**
     * Returns a new or cached instance.
     */
    static BuiltinAccessMethod newInstance(String name) {
        assert BuiltinAccessMethod.isKnownBuiltinAccessMethod(name);
        return s_instances.computeIfAbsent(name, BuiltinAccessMethod::new);
    }

    static AccessMethod read(CalculationReader reader, String name, String comment)
            throws XMLStreamException, XMLSchemaException {
        if (!isKnownBuiltinAccessMethod(name))
            return UnknownAccessMethod.read(reader, name, comment);

        // The element carries nothing a built-in method needs, so it is skipped to leave the
        // reader positioned after it.
        XML.skipElement(reader.getStreamReader());
        return BuiltinAccessMethod.newInstance(name);
    }


    private BuiltinAccessMethod(String name) {
        super(name);
    }

    @Override
    public List<? extends IConditionRecord> fetchConditionRecords(ISession session,
                                                                  IItemCalculation calculation,
                                                                  LanguageList languages) {
        // Precondition: calculation must be an ItemCalculation, otherwise the cast throws
        // ClassCastException; this method's name is the key handed to the callbacks.
        var itemCalculation = (ItemCalculation)calculation;
        return itemCalculation.getItemCallbacks().fetchConditionRecords(this.getName(), languages);
    }


    @Override
    String getType() {
        return "builtin";
    }

    @Override
    boolean isBuiltin() {
        return true;
    }


    static boolean isKnownBuiltinAccessMethod(String name) {
        // Names already cached in s_instances also count as known.
        if (s_knownNames.contains(name) || s_instances.containsKey(name))
            return true;

        // Check patterns:

        if (name.length() > 6) {
            // Example: TAX00_DE is 8 long and its prefix TAX00_ matches; a bare TAX00_ is only 6
            // long and falls through to false because it is not in the fixed set.
            String prefix = name.substring(0, 6);
            if (prefix.equals("TAX00_") || prefix.equals("TAX01_"))
                return true;
        }

        return false;
    }

    static Collection<String> getKnownNames() {
        return Collections.unmodifiableCollection(s_knownNames);
    }
}
