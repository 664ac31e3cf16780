/*
 * Resolves names such as P3 or M0 in ODB expressions to values set by setValues. P<N> selects the
 * N-th argument and M<N> the N-th material, counting from zero. getValue returns a pair: either a
 * value with a null error, or a null value with an error message. setValues must run before
 * lookups, since both lists start empty.
 */
package egr.eai.impl.product.odb;

import egr.generic.Algorithm;
import egr.generic.CType;
import egr.generic.Pair;
import egr.generic.Tuple;
import egr.generic.rpn.RpnParamSet;
import egr.generic.rpn.RpnValue;

import java.util.ArrayList;
import java.util.List;

/********************************************************************************************************************************************************
 * ODB3D expressions executor: RpnParamSet for ODB expressions (i.e. values referred with P<N> and M<N>).
 * 
 */
class Odb3DOdbRefParamSet implements RpnParamSet {

    private final Odb3DProcessor m_gen; // Owner
    private final ArrayList<RpnValue> m_args = new ArrayList<RpnValue>(); // 'arg' parameters (P<N>)
    private final ArrayList<RpnValue> m_materials = new ArrayList<RpnValue>(); // 'material' parameters (M<N>)

    // Setup

    Odb3DOdbRefParamSet(Odb3DProcessor gen) {
        assert gen != null;
        m_gen = gen;
    }

    // Public inherited methods

    public Pair<RpnValue, String> getValue(String valueName) {
        int vnameLen = valueName.length();
        // A name needs a letter plus at least one digit, so 'P' alone is rejected.
        if (vnameLen < 2) {
            return invalidName(valueName);
        }
        // The digits after the first character are read as a decimal number, so 'M12' gives 1 and
        // then 12. Very long digit strings wrap around int, and a negative result lands in the
        // out-of-range branch.
        int i = 1, index = 0;
        for (; i < vnameLen; ++i) { // => 'parameter index' string
            char c = valueName.charAt(i);
            if (!CType.isAsciiDigit(c)) {
                return invalidName(valueName);
            }
            index = (index * 10) + (c - '0');
        }

        // The prefix letter is checked only after the digits; any other letter, such as in 'Q1',
        // ends as an unknown parameter.
        switch (valueName.charAt(0)) {
            case 'P': // parameter
                try {
                    return Tuple.create(m_args.get(index), (String) null);
                }
                catch (IndexOutOfBoundsException e) {
                    return Tuple.create((RpnValue) null, "parameter index ouf of range: " + valueName);
                }

            case 'M': // material
                try {
                    return Tuple.create(m_materials.get(index), (String) null);
                }
                catch (IndexOutOfBoundsException e) {
                    return Tuple.create((RpnValue) null, "material index out of range: " + valueName);
                }
        }

        return invalidName(valueName);
    }

    // Public methods

    void setValues(List<RpnValue> args, List<RpnValue> materials) {
        Algorithm.gCopy(m_args, args);

        // A single vector material is expanded to its elements
        if (materials.size() == 1 && materials.get(0).getType() == RpnValue.Type.Vector) {
            // For example, materials = [vector(a, b)] gives M0 = a and M1 = b. Two or more values,
            // or a single non-vector, are taken as given, so M0 is then the first value.
            Algorithm.gCopy(m_materials, materials.get(0).getVector());
        }
        else {
            Algorithm.gCopy(m_materials, materials);
        }
    }

    // Private methods

    private Pair<RpnValue, String> invalidName(String valueName) {
        return Tuple.create((RpnValue) null, "unknown ODB parameter: " + valueName);
    }
}
