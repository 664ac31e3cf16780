/*
 * Base for the four parameter kinds, each an immutable map from parameter name to a list of
 * values. The constructor rejects null keys and values and copies the insertion-ordered map, and
 * lookups and entry iteration go straight to that copy. update writes the set to a checksum with
 * keys sorted, so the same parameters in any insertion order give the same checksum; each value
 * element is written as a type tag followed by its data, recursing into nested lists.
 */
package egr.eai.product.gldf.info;

import egr.eai.ofml.Name;
import egr.eai.ofml.Symbol;
import egr.epr.Checksum;
import egr.epr.ieee754.Decimal64;
import egr.generic.Immutable;
import egr.generic.ImmutableMap;
import egr.generic.NullArgumentException;
import egr.generic.SortedArrayMap;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public abstract sealed class ParameterSet<T extends ParameterSet<T>> permits HeaderParams, GeneralDefParams,
        ProductMetadataParams, VariantParams {

    private final ImmutableMap<String, List<?>> m_params;

    public boolean hasParameter(final String name) {
        return m_params.containsKey(name);
    }

    public List<?> getParameter(final String name) {
        return m_params.get(name);
    }

    public Set<Map.Entry<String, List<?>>> getParameterSet() {
        return m_params.entrySet();
    }

    protected ParameterSet() {
        m_params = Immutable.emptyMap();
    }

    protected ParameterSet(final LinkedHashMap<String, List<?>> params) {
        if (params == null) throw new NullArgumentException("params");
        // Every entry is checked before the copy is made, so a bad entry fails construction and no
        // set is built.
        params.entrySet().stream().forEach((ent) -> {
            if (ent.getKey() == null) throw new NullArgumentException("params[?].key");
            if (ent.getValue() == null) throw new NullArgumentException("params[?].value");
        });

        m_params = Immutable.copyMap(params);
    }

    void update(final Checksum cksum) {
        // Sort by key so the checksum does not depend on insertion order.
        final var sm = new SortedArrayMap<String, List<?>>();

        for (final var ent : m_params.entrySet()) {
            sm.put(ent.getKey(), ent.getValue());
        }

        // The entry count is written first, ahead of the sorted key and value pairs.
        cksum.updateInt32(sm.size());
        for (final var ent : sm.entrySet()) {
            cksum.updateUTF8(ent.getKey());
            cksum.update(ent.getValue(), ParameterSet::update);
        }
    }

    /**
     * Writes one value as a tag byte from 0x00 to 0x09 identifying its type, followed by its data.
     * Booleans carry no data because true and false get separate tags. Any type not listed fails
     * with AssertionError.
     */
    private static void update(final Checksum cksum, final Object element) {
        switch (element) {
            case null -> cksum.update(0x00);
            case Boolean b -> cksum.update(b ? 0x01 : 0x02);
            case Integer i -> {
                cksum.update(0x03);
                cksum.updateInt32(i);
            }
            case Double d -> {
                cksum.update(0x04);
                // A Double is narrowed to float before hashing, so doubles that differ only beyond
                // float precision give the same bytes.
                cksum.updateInt32(Float.floatToIntBits((float) d.doubleValue()));
            }
            case Decimal64 d -> {
                cksum.update(0x05);
                cksum.updateInt64(d.normalize(0).getBits());
            }
            case String s -> {
                cksum.update(0x06);
                cksum.updateUTF8(s);
            }
            case Symbol s -> {
                cksum.update(0x07);
                cksum.updateUTF8(s.toString());
            }
            case Name n -> {
                cksum.update(0x08);
                cksum.updateUTF8(n.toString());
            }
            // Nested lists recurse through this method, so a list inside a list writes tag 0x09
            // and then its own tagged elements.
            case List l -> {
                cksum.update(0x09);
                cksum.update(l, ParameterSet::update);
            }
            default -> throw new AssertionError();
        }
    }
}
