/*
 * Represents one numeric range allowed for a property, with a relational operator and value on
 * each side and an optional precondition given by ID. contains tests a number against both bounds,
 * and a side whose operator is RelOp.Undefined is open. containedInList accepts a value if any
 * interval in the list holds it. getPrecondition resolves the ID through the property's product
 * database on each call.
 */
package egr.eai.impl.product.ocd;

import egr.eai.product.ocd.DataAccessException;
import egr.epr.ieee754.Decimal64;
import egr.generic.Pair;

import java.util.List;

/**
 * Property interval.
 */
final class OCDPropInterval {
    /** Our property. */
    private final OCDProperty m_prop;

    /** ID of precondition or zero. */
    private final int m_relObjId;

    /** Left boundary. */
    private final RelOp m_opFrom;
    private final PropValue m_valueFrom;

    /** Right boundary. */
    private final RelOp m_opTo;
    private final PropValue m_valueTo;

    /** Initialize. */
    OCDPropInterval(final OCDProperty prop,
                    final int relObjId,
                    final RelOp opFrom, final PropValue valueFrom,
                    final RelOp opTo, final PropValue valueTo)
    {
        assert prop != null;
        assert opFrom != null;
        assert valueFrom != null;
        assert opTo != null;
        assert valueTo != null;

        m_prop = prop;
        m_relObjId = relObjId;
        m_opFrom = opFrom;
        m_valueFrom = valueFrom;
        m_opTo = opTo;
        m_valueTo = valueTo;
    }

    /** Get precondition or null. */
    OCDRelationObj getPrecondition() throws DataAccessException {
        // An ID of 0 means no precondition. Any other ID is looked up anew on each call, and a
        // DataAccessException passes to the caller.
        if (m_relObjId == 0) {
            return null;
        } else {
            return m_prop.getProductDb().getRelationObj(m_relObjId, RelType.Precondition, RelDomain.Config);
        }
    }

    /** Get left boundary. */
    Pair<RelOp, PropValue> getLowerBoundary() {
        return new Pair<RelOp, PropValue>(m_opFrom, m_valueFrom);
    }

    /** Get right boundary. */
    Pair<RelOp, PropValue> getUpperBoundary() {
        return new Pair<RelOp, PropValue>(m_opTo, m_valueTo);
    }

    /** Get some default value from interval. */
    PropValue getDefaultValue() {
        // Prefers the lower boundary value, then the upper one, and only falls back to UNDEFINED
        // when neither is numeric.
        if (m_valueFrom.isNumber()) {
            return m_valueFrom;
        } else if (m_valueTo.isNumber()) {
            return m_valueTo;
        } else {
            return PropValue.UNDEFINED;
        }
    }

    /** Does interval contain specified value? */
    boolean contains(final PropValue value) {
        // Any non-numeric value lies outside every interval.
        if (!value.isNumber()) {
            return false;
        }

        final Decimal64 x = value.getNumber();

        if (m_opFrom != RelOp.Undefined) {
            final int fromRes = x.compareTo(m_valueFrom.getNumber());
            // Only GT excludes the boundary itself; any other operator includes it. With GT 5, x =
            // 5 gives fromRes 0 and is outside; with GE 5 it stays in.
            if (m_opFrom == RelOp.GT ? fromRes <= 0 : fromRes < 0)
                return false;
        }

        if (m_opTo != RelOp.Undefined) {
            final int toRes = x.compareTo(m_valueTo.getNumber());
            // Only LT excludes the boundary: x = 20 with LT 20 gives toRes 0 and is outside, while
            // any other operator, such as LE 20, keeps it.
            if (m_opTo == RelOp.LT ? toRes >= 0 : toRes > 0)
                return false;
        }

        return true;
    }

    /** Does interval list contain specified value? */
    static boolean containedInList(final List<OCDPropInterval> intervals, final PropValue value) {
        // An empty list contains nothing and returns false.
        for (OCDPropInterval interval : intervals) {
            if (interval.contains(value)) {
                return true;
            }
        }
        return false;
    }
}
