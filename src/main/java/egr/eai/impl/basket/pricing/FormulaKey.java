/*
 * Immutable key of formula type, id and calculation level, with value-based equality and a hash
 * combining all three, for hash-based lookups.
 */
package egr.eai.impl.basket.pricing;

import egr.eai.basket.pricing.CalculationLevel;

final class FormulaKey {

    final String type;
    final String id;
    final CalculationLevel level;

    FormulaKey (String type, String id, CalculationLevel level) {
        assert type != null && id != null && level != null;
        this.type = type;
        this.id = id;
        this.level = level;
    }

    @Override
    public String toString () { return '<' + type + ',' + id + ',' + level + '>'; }

    @Override
    public boolean equals (Object other) {
        // The level is compared by identity, the strings by equals.
        return other instanceof FormulaKey key
               && type.equals(key.type) && id.equals(key.id) && level == key.level;
    }

    @Override
    public int hashCode () { return ((623 + type.hashCode()) * 89 + id.hashCode()) * 89 + level.hashCode(); }

}
