/*
 * Simplifies a list of AND-ed clauses by comparing each pair and looking up a rule keyed by both
 * operators and the sign of comparing their right-hand values. A rule drops one clause, drops one
 * and rebuilds the survivor with a new operator through FilterBuilder.newCmpOperator, reorders the
 * pair, drops both, or declares the whole conjunction unsatisfiable. The table is filled once in
 * the static initializer; addOperatorOptimization also stores the mirrored entry, so each pair of
 * operators is written only once. findOperatorOptimization looks only at operators, case flags and
 * right-hand values.
 */
package egr.eai.impl.project.db.jdbc;

import egr.eai.project.store.PFOperator;
import egr.eai.project.store.PFValueNode;
import egr.generic.Pair;
import egr.generic.Triple;

import java.util.HashMap;
import java.util.List;

// Simplifies the clauses of a conjunction using a static table of pairwise operator rules.
final class FilterOptimizer {

    // Removes redundant clauses of a conjunction. Returns false (and clears the list) when the clauses
    // can never be satisfied together.
    static boolean optimizeAndExprAttrRef(FilterBuilder fb, List<FilterBuilder.FilterNode> clauses) {
        // size is kept in step with the list by decrementing it after each single removal.
        int size = clauses.size();
        int i = 0;
        // A continue of label0 keeps i, rechecks the bound and restarts the inner scan at i + 1
        // against whatever clause now sits at i.
        label0:
        while (i + 1 < size) {
            FilterBuilder.FilterNode node0 = clauses.get(i);
            int j = i + 1;
            while (j < size) {
                FilterBuilder.FilterNode node1 = clauses.get(j);
                // Example: for [x < 5, x < 3], if the lookup key is (Less, Less, 1), the table
                // gives KeepSecond and clause i is removed, leaving [x < 3].
                Pair<OptMode, PFOperator> pair = findOperatorOptimization(node0, node1);
                switch (pair.getFirst()) {
                    // Restarts from i with the clauses exchanged; the comparison then yields -1,
                    // where a missing table entry defaults to KeepBoth, so a pair without a rule
                    // is not swapped back.
                    case Swap:
                        clauses.set(i, node1);
                        clauses.set(j, node0);
                        continue label0;
                    case KeepFirst:
                        // j stays unchanged because the removal shifts the next clause into
                        // position j.
                        clauses.remove(j);
                        --size;
                        if (pair.getSecond() != null) {
                            FilterBuilder.CmpFilter cmp = (FilterBuilder.CmpFilter) node0;
                            // The surviving first clause is rebuilt with the new operator and
                            // compared again from the start, since the new operator may match
                            // other rules.
                            FilterBuilder.FilterNode refAttr = fb.newCmpOperator(pair.getSecond(), cmp);
                            clauses.set(i, refAttr);
                            continue label0;
                        }
                        continue;
                    case KeepSecond:
                        if (pair.getSecond() != null) {
                            FilterBuilder.CmpFilter rhs = (FilterBuilder.CmpFilter) node1;
                            FilterBuilder.FilterNode refAttr = fb.newCmpOperator(pair.getSecond(), rhs);
                            clauses.set(j, refAttr);
                        }
                        // Restart at the same position, which now holds a different clause.
                        clauses.remove(i);
                        --size;
                        continue label0;
                    // No rule applies, so move on to the next partner for clause i.
                    case KeepBoth:
                        ++j;
                        continue;
                    case True:
                        clauses.remove(j);
                        clauses.remove(i);
                        continue label0;
                    case False:
                        // One contradicting pair makes the whole conjunction false, so no clause
                        // is kept.
                        clauses.clear();
                        return false;
                    default:
                        throw new AssertionError();
                }
            }
            ++i;
        }
        return true;
    }

    private static final Pair<OptMode, PFOperator>  KEEP_BOTH = new Pair<>(OptMode.KeepBoth, null);
    private static final Pair<OptMode, PFOperator>  SWAP = new Pair<>(OptMode.Swap, null);

    private FilterOptimizer() {
    }

    /**
     * Define and undefine checks pair only with each other: the same check twice keeps one,
     * opposite checks give False, and a mix with a comparison keeps both. Comparisons differing in
     * case sensitivity, or with values compare cannot order, are left alone.
     */
    private static Pair<OptMode, PFOperator> findOperatorOptimization(FilterBuilder.FilterNode fn0, FilterBuilder.FilterNode fn1) {
        PFOperator op0 = fn0.getOperator();
        PFOperator op1 = fn1.getOperator();
        if (isDefOrUndef(op0) || isDefOrUndef(op1)) {
            if (isDefOrUndef(op0) && isDefOrUndef(op1))
                return new Pair<>((op0 == op1) ? OptMode.KeepFirst : OptMode.False, null);
            else
                return KEEP_BOTH;
        }

        FilterBuilder.CmpFilter cmp0 = (FilterBuilder.CmpFilter) fn0;
        FilterBuilder.CmpFilter cmp1 = (FilterBuilder.CmpFilter) fn1;
        if (cmp0.getIgnoreCase() != cmp1.getIgnoreCase())
            return KEEP_BOTH;

        Integer cmp = PFValueNode.compare(cmp0.getRHS(), cmp1.getRHS());
        if (cmp == null)                                // values are not comparable
            return KEEP_BOTH;
        // Only the sign matters for the table; for example a result of 7 becomes 1 and -3 becomes
        // -1.
        int result = (cmp < -1) ? -1 : (cmp > 1) ? 1 : cmp;                                // clamp to -1, 0, 1

        // Without an entry, an equal or lower first value keeps both, and a higher first value
        // asks for a swap.
        Pair<OptMode, PFOperator> pair = s_operatorOptimizationTable.getOrDefault(new Triple<>(op0, op1, result),
                        (result <= 0) ? KEEP_BOTH : SWAP);
        return pair;
    }

    private static boolean isDefOrUndef(PFOperator op) {
        return op == PFOperator.IsDefined || op == PFOperator.IsUndefined;
    }

    /**
     * Registers a rule that keeps or drops clauses without changing any operator.
     */
    private static void addOperatorOptimization(PFOperator op0, PFOperator op1, Integer cmp, OptMode mode) {
        addOperatorOptimization(op0, op1, cmp, mode, null);
    }

    /**
     * A replacement operator is only allowed when the values compare equal. Example: (Equal, Less,
     * -1, KeepFirst) also stores (Less, Equal, 1, KeepSecond). Registering a key twice throws
     * AssertionError while the class loads.
     */
    private static void addOperatorOptimization(PFOperator op0, PFOperator op1, Integer cmp, OptMode mode, PFOperator newOp) {
        if (cmp == null) {
            // null stands for both -1 and +1.
            addOperatorOptimization(op0, op1, -1, mode, newOp);
            addOperatorOptimization(op0, op1, 1, mode, newOp);
            return;
        }

        assert cmp >= -1 && cmp <= 1;
        assert mode != null;
        assert cmp == 0 || newOp == null;

        Triple<PFOperator, PFOperator, Integer> key = new Triple<>(op0, op1, cmp);
        Pair<OptMode, PFOperator> prev = s_operatorOptimizationTable.put(key, new Pair<>(mode, newOp));
        if (prev != null)
            throw new AssertionError();

        // For identical operators the mirror of cmp 0 is the same key, so it is not stored again;
        // their -1 and 1 entries are listed one by one.
        if (op0 != op1) {

            key = new Triple<>(op1, op0, -cmp);

            // Register the mirrored entry; reversing the operators also swaps which clause is kept.
            if (mode == OptMode.KeepFirst)
                mode = OptMode.KeepSecond;
            else if (mode == OptMode.KeepSecond)
                mode = OptMode.KeepFirst;

            prev = s_operatorOptimizationTable.put(key, new Pair<>(mode, newOp));
            if (prev != null)
                throw new AssertionError();
        }
    }

    private static enum OptMode {
        False,          // The clauses can never be satisfied together.
        True,           // Both clauses are dropped.
        /**
         * Drop the second clause; a paired operator rebuilds the first.
         */
        KeepFirst,
        /**
         * Drop the first clause; a paired operator rebuilds the second.
         */
        KeepSecond,
        KeepBoth,       // No optimization exists.
        Swap,           // Keeps both, exchanging their positions.
    }

    /**
     * Keyed by (first operator, second operator, clamped comparison of the right-hand values),
     * with the mode and optional replacement operator as value.
     */
    private static final HashMap<Triple<PFOperator, PFOperator, Integer>, Pair<OptMode, PFOperator>>   s_operatorOptimizationTable
            = new HashMap<>();

    static {
        // The cmp value is negated when the operators are swapped so that the same table can be used.

        addOperatorOptimization(PFOperator.Equal, PFOperator.Equal, 0, OptMode.KeepFirst);
        // Identical clauses with equal values: keep only the first.
        addOperatorOptimization(PFOperator.NotEqual, PFOperator.NotEqual, 0, OptMode.KeepFirst);
        addOperatorOptimization(PFOperator.Distinct, PFOperator.Distinct, 0, OptMode.KeepFirst);
        addOperatorOptimization(PFOperator.NotDistinct, PFOperator.NotDistinct, 0, OptMode.KeepFirst);
        addOperatorOptimization(PFOperator.Less, PFOperator.Less, 0, OptMode.KeepFirst);
        addOperatorOptimization(PFOperator.LessEqual, PFOperator.LessEqual, 0, OptMode.KeepFirst);
        addOperatorOptimization(PFOperator.Greater, PFOperator.Greater, 0, OptMode.KeepFirst);
        addOperatorOptimization(PFOperator.GreaterEqual, PFOperator.GreaterEqual, 0, OptMode.KeepFirst);
        addOperatorOptimization(PFOperator.Like, PFOperator.Like, 0, OptMode.KeepFirst);
        addOperatorOptimization(PFOperator.NotLike, PFOperator.NotLike, 0, OptMode.KeepFirst);

        // A null cmp stores the rule for both -1 and 1, here for the case where the two values
        // differ.
        addOperatorOptimization(PFOperator.Equal, PFOperator.NotEqual, null, OptMode.KeepFirst);
        addOperatorOptimization(PFOperator.Equal, PFOperator.Distinct, null, OptMode.KeepFirst);
        // Equal and NotDistinct on the same value keep the NotDistinct clause; on different values
        // they contradict.
        addOperatorOptimization(PFOperator.Equal, PFOperator.NotDistinct, 0, OptMode.KeepSecond);
        addOperatorOptimization(PFOperator.Equal, PFOperator.NotDistinct, null, OptMode.False);
        addOperatorOptimization(PFOperator.Equal, PFOperator.Less, -1, OptMode.KeepFirst);
        addOperatorOptimization(PFOperator.Equal, PFOperator.LessEqual, 0, OptMode.KeepFirst);
        addOperatorOptimization(PFOperator.Equal, PFOperator.LessEqual, -1, OptMode.KeepFirst);
        addOperatorOptimization(PFOperator.Equal, PFOperator.Greater, 1, OptMode.KeepFirst);
        addOperatorOptimization(PFOperator.Equal, PFOperator.GreaterEqual, 0, OptMode.KeepFirst);
        addOperatorOptimization(PFOperator.Equal, PFOperator.GreaterEqual, 1, OptMode.KeepFirst);

        addOperatorOptimization(PFOperator.NotEqual, PFOperator.Distinct, 0, OptMode.KeepFirst);
        addOperatorOptimization(PFOperator.NotEqual, PFOperator.NotDistinct, 0, OptMode.False);
        addOperatorOptimization(PFOperator.NotEqual, PFOperator.NotDistinct, null, OptMode.KeepSecond);
        addOperatorOptimization(PFOperator.NotEqual, PFOperator.Less, 0, OptMode.KeepSecond);
        addOperatorOptimization(PFOperator.NotEqual, PFOperator.Less, 1, OptMode.KeepSecond);
        // Example: x <> 5 with x <= 5 keeps the second clause rebuilt as x < 5.
        addOperatorOptimization(PFOperator.NotEqual, PFOperator.LessEqual, 0, OptMode.KeepSecond, PFOperator.Less);
        addOperatorOptimization(PFOperator.NotEqual, PFOperator.LessEqual, 1, OptMode.KeepSecond);
        addOperatorOptimization(PFOperator.NotEqual, PFOperator.Greater, 0, OptMode.KeepSecond);
        addOperatorOptimization(PFOperator.NotEqual, PFOperator.Greater, -1, OptMode.KeepSecond);
        addOperatorOptimization(PFOperator.NotEqual, PFOperator.GreaterEqual, 0, OptMode.KeepSecond, PFOperator.Greater);
        addOperatorOptimization(PFOperator.NotEqual, PFOperator.GreaterEqual, -1, OptMode.KeepSecond);

        addOperatorOptimization(PFOperator.Distinct, PFOperator.NotDistinct, 0, OptMode.False);
        addOperatorOptimization(PFOperator.Distinct, PFOperator.NotDistinct, null, OptMode.KeepSecond);
        addOperatorOptimization(PFOperator.Distinct, PFOperator.Less, 0, OptMode.KeepSecond);
        addOperatorOptimization(PFOperator.Distinct, PFOperator.Less, 1, OptMode.KeepSecond);
        addOperatorOptimization(PFOperator.Distinct, PFOperator.LessEqual, 0, OptMode.KeepSecond, PFOperator.Less);
        addOperatorOptimization(PFOperator.Distinct, PFOperator.LessEqual, 1, OptMode.KeepSecond);
        addOperatorOptimization(PFOperator.Distinct, PFOperator.Greater, 0, OptMode.KeepSecond);
        addOperatorOptimization(PFOperator.Distinct, PFOperator.Greater, -1, OptMode.KeepSecond);
        addOperatorOptimization(PFOperator.Distinct, PFOperator.GreaterEqual, 0, OptMode.KeepSecond, PFOperator.Greater);
        addOperatorOptimization(PFOperator.Distinct, PFOperator.GreaterEqual, -1, OptMode.KeepSecond);

        // Two NotDistinct clauses on different values cannot both hold.
        addOperatorOptimization(PFOperator.NotDistinct, PFOperator.NotDistinct, null, OptMode.False);
        addOperatorOptimization(PFOperator.NotDistinct, PFOperator.Less, 0, OptMode.False);
        addOperatorOptimization(PFOperator.NotDistinct, PFOperator.Less, -1, OptMode.KeepFirst);
        addOperatorOptimization(PFOperator.NotDistinct, PFOperator.Less, 1, OptMode.False);
        addOperatorOptimization(PFOperator.NotDistinct, PFOperator.LessEqual, 0, OptMode.KeepFirst);
        addOperatorOptimization(PFOperator.NotDistinct, PFOperator.LessEqual, -1, OptMode.KeepFirst);
        addOperatorOptimization(PFOperator.NotDistinct, PFOperator.LessEqual, 1, OptMode.False);
        addOperatorOptimization(PFOperator.NotDistinct, PFOperator.Greater, 0, OptMode.False);
        addOperatorOptimization(PFOperator.NotDistinct, PFOperator.Greater, -1, OptMode.False);
        addOperatorOptimization(PFOperator.NotDistinct, PFOperator.Greater, 1, OptMode.KeepFirst);
        addOperatorOptimization(PFOperator.NotDistinct, PFOperator.GreaterEqual, 0, OptMode.KeepFirst);
        addOperatorOptimization(PFOperator.NotDistinct, PFOperator.GreaterEqual, -1, OptMode.False);
        addOperatorOptimization(PFOperator.NotDistinct, PFOperator.GreaterEqual, 1, OptMode.KeepFirst);

        // With two upper bounds of the same kind, the rules keep one clause in either order, so
        // both signs are listed.
        addOperatorOptimization(PFOperator.Less, PFOperator.Less, -1, OptMode.KeepFirst);
        addOperatorOptimization(PFOperator.Less, PFOperator.Less, 1, OptMode.KeepSecond);
        addOperatorOptimization(PFOperator.Less, PFOperator.LessEqual, 0, OptMode.KeepFirst);
        addOperatorOptimization(PFOperator.Less, PFOperator.LessEqual, -1, OptMode.KeepFirst);
        addOperatorOptimization(PFOperator.Less, PFOperator.LessEqual, 1, OptMode.KeepSecond);

        addOperatorOptimization(PFOperator.LessEqual, PFOperator.LessEqual, -1, OptMode.KeepFirst);
        addOperatorOptimization(PFOperator.LessEqual, PFOperator.LessEqual, 1, OptMode.KeepSecond);
        // <= v together with >= v reduces to = v.
        addOperatorOptimization(PFOperator.LessEqual, PFOperator.GreaterEqual, 0, OptMode.KeepFirst, PFOperator.Equal);

        // The same treatment for lower bounds, with the kept side reversed relative to the
        // upper-bound rules.
        addOperatorOptimization(PFOperator.Greater, PFOperator.Greater, -1, OptMode.KeepSecond);
        addOperatorOptimization(PFOperator.Greater, PFOperator.Greater, 1, OptMode.KeepFirst);
        addOperatorOptimization(PFOperator.Greater, PFOperator.GreaterEqual, 0, OptMode.KeepFirst);
        addOperatorOptimization(PFOperator.Greater, PFOperator.GreaterEqual, -1, OptMode.KeepSecond);
        addOperatorOptimization(PFOperator.Greater, PFOperator.GreaterEqual, 1, OptMode.KeepFirst);

        addOperatorOptimization(PFOperator.GreaterEqual, PFOperator.GreaterEqual, -1, OptMode.KeepSecond);
        // Any operator pair not listed here falls back to the defaults in
        // findOperatorOptimization.
        addOperatorOptimization(PFOperator.GreaterEqual, PFOperator.GreaterEqual, 1, OptMode.KeepFirst);
    }
}
