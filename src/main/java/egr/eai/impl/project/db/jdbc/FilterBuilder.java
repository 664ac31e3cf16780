/*
 * Turns a ProjectFilter tree into a tree of inner filter nodes that can print themselves as
 * readable text or append parameterized SQL to a StmtBuilder, and can derive an index expression
 * that selects project ids from the filter index tables. The constructor runs three passes in a
 * fixed order: rewriteNode builds the nodes, rewriteKeywordComparison turns Keywords comparisons
 * into LIKE patterns, and optimize pushes NOT inward, flattens AND/OR and groups arguments by
 * attribute. getIndex then builds an IndexNode, orders and prunes it using row-count estimates
 * from the database's index statistics, and, when the result is selective enough, strips the
 * comparisons it covers from the filter. All node classes are inner classes, so they share the
 * builder's options, domain id and attribute-to-column map. Callers that need both parts should
 * call getIndex before getFilter, because getIndex can replace the filter.
 */
package egr.eai.impl.project.db.jdbc;

import egr.eai.exceptions.ArgumentException;
import egr.eai.impl.project.Keyword;
import egr.eai.impl.project.db.ProjectDatabase;
import egr.eai.impl.project.db.jdbc.IndexStats.Data;
import egr.eai.impl.project.db.jdbc.IndexStats.RowCount;
import egr.eai.project.ProjectState;
import egr.eai.project.store.ListProjectsOptions;
import egr.eai.project.store.PFAttributeNode;
import egr.eai.project.store.PFNode;
import egr.eai.project.store.PFOperator;
import egr.eai.project.store.PFValueNode;
import egr.eai.project.store.ProjectAttribute;
import egr.eai.project.store.ProjectDatabaseException;
import egr.eai.project.store.ProjectFilter;
import egr.epr.unicode.UCD;
import egr.generic.CodePointIterator;
import egr.generic.Immutable;

import java.text.CharacterIterator;
import java.text.StringCharacterIterator;
import java.time.Instant;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.EnumMap;
import java.util.EnumSet;
import java.util.IllegalFormatException;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.Locale;
import java.util.Map;
import java.util.function.Predicate;

/**
 * Holds one filter for one list request: the optimized filter tree, plus the index tree that is
 * derived lazily from it. Instances are not thread-aware, since getIndex mutates both fields
 * without synchronization.
 */
final class FilterBuilder {
    /**
     * Binding strengths for parenthesization: a node wraps itself in parentheses when the priority
     * passed in by its parent is higher than its own. For example, an OR nested in an AND receives
     * PRIO_AND = 2, which is greater than PRIO_OR = 1, so it is printed as "(x OR y)". A
     * comparison nested in an AND receives 2, which is below PRIO_CMP = 4, so it stays bare.
     */
    static final int PRIO_OR = 1;
    static final int PRIO_AND = 2;
    static final int PRIO_NOT = 3;
    static final int PRIO_CMP = 4;

    private final JDBCProjectDatabase m_projDb;
    private final ListProjectsOptions m_options;
    /**
     * Bound as the ddom_id argument in every index subquery and passed to the index statistics
     * lookup.
     */
    private final short m_ddomId;
    /**
     * Consulted by appendAttribute to map each attribute to the SQL column that is emitted in the
     * main query.
     */
    private final Map<ProjectAttribute, String> m_attrColMap;
    /**
     * Null when the options carry no filter. getIndex may replace it with a smaller tree, or with
     * null once every comparison is covered by the index.
     */
    private FilterNode m_filter;
    /**
     * Cache for getIndex. It stays null until an index expression has been found.
     */
    private IndexNode m_index;

    /**
     * Any IllegalArgumentException raised while rewriting is rethrown as an ArgumentException
     * tagged "filter". That covers attribute checks, operand validation in the node constructors,
     * and the keyword rewrite.
     */
    FilterBuilder(JDBCProjectDatabase projDb, ListProjectsOptions options, short ddomId, Map<ProjectAttribute, String> attrColMap)
        throws ArgumentException, ProjectDatabaseException
    {
        assert projDb != null;
        assert options != null;
        assert attrColMap != null;
        m_projDb = projDb;
        m_options = options;
        m_ddomId = ddomId;
        m_attrColMap = attrColMap;
        FilterNode filter = null;
        try {
            ProjectFilter opts = options.getFilter();
            if (opts != null) {
                // The cast holds because rewriteNode always returns a FilterNode for a
                // ProjectFilter root. The keyword rewrite runs before optimize, so BETWEEN and
                // other operators on Keywords are rejected while they are still in their original
                // form.
                filter = ((FilterNode)rewriteNode(opts)).rewriteKeywordComparison().optimize();
            }
        } catch (IllegalArgumentException xcp) {
            throw new ArgumentException("filter", xcp.getMessage());
        }
        m_filter = filter;
    }

    ListProjectsOptions getOptions() {
        return m_options;
    }

    IndexNode getIndex() throws ProjectDatabaseException {
        IndexNode index = m_index;
        FilterNode filter;
        // The assignment inside the condition reads m_filter only when no index is cached yet.
        if (index == null && (filter = m_filter) != null) {
            if ((index = filter.getIndexExpression()) != null) {
                // The estimate is taken after optimize because optimize can reorder, drop and
                // complement sub-indices, which changes the row count.
                index = index.optimize();
                if (index.estimateRowCount().score() <= 0.9f) {
                    m_filter = filter.removeIndexExpressions(index);
                }
                m_index = index;
            }
        }
        // Index expressions are extracted once and cached in m_index. They are removed from
        // m_filter, and the index is handed out, only when its estimate scores at most 0.9,
        // otherwise null is returned. When the filter yields no index expression nothing is
        // cached, and the search runs again on the next call.
        return index != null && index.estimateRowCount().score() <= 0.9f ? index : null;
    }

    FilterNode getFilter() {
        return m_filter;
    }

    /**
     * Copies the ignore-case flag and both operands, and swaps in the given operator. The
     * arguments are typed PFAttributeNode and PFValueNode, so overload resolution picks
     * CmpFilter's private constructor: the operands are not swapped again and the LIKE pattern is
     * not normalized again.
     */
    CmpFilter newCmpOperator(PFOperator op, CmpFilter cmpOp)
    {
        return new CmpFilter(op, cmpOp.getIgnoreCase(), cmpOp.getLHS(), cmpOp.getRHS());
    }

    /**
     * Rewrites bottom-up: the arguments are rewritten first, so each new logic or comparison node
     * receives FilterNode children. Value nodes pass through unchanged. Attribute nodes are only
     * validated against the list options, and each ProjectFilter is replaced by the matching
     * FilterNode subclass.
     */
    private PFNode rewriteNode(PFNode node)
    {
        if (node instanceof PFValueNode) {
            return node;
        }
        if (node instanceof PFAttributeNode) {
            ProjectAttribute attr = ((PFAttributeNode)node).getAttribute();
            // Address and contact attributes are stored per address type, so a reference to one is
            // meaningless without that type in the options.
            if (attr.isAddressOrContactAttribute() && m_options.getAddressType() == null) {
                throw new IllegalArgumentException(
                    "address or contact attribute reference requires specification of address type");
            }
            if (attr.isContactAttribute() && m_options.getContactType() == null) {
                throw new IllegalArgumentException(
                    "contact attribute reference requires specificaton of contact type");
            }
        } else if (node instanceof ProjectFilter) {
            ProjectFilter filter = (ProjectFilter)node;
            PFOperator type = filter.getOperator();
            ArrayList<PFNode> args = new ArrayList<>(4);
            for (PFNode arg: filter.getArguments()) {
                args.add(rewriteNode(arg));
            }
            // The arity check guards the fixed args.get(0..2) indexing in the switch below.
            assert args.size() == type.getArity();
            FilterNode replacement;
            switch (type) {
            case IsDefined:
            case IsUndefined:
                replacement = new IsDefinedFilter(type, args.get(0));
                break;
            case Between:
            case NotBetween:
                replacement = new BetweenFilter(type, filter.getIgnoreCase(), args.get(0), args.get(1), args.get(2));
                break;
            case Not:
                replacement = new NotFilter(args.get(0));
                break;
            case Equal:
            case NotEqual:
            case Distinct:
            case NotDistinct:
            case Less:
            case LessEqual:
            case Greater:
            case GreaterEqual:
            case Like:
            case NotLike:
                replacement = new CmpFilter(type, filter.getIgnoreCase(), args.get(0), args.get(1));
                break;
            case And:
                replacement = new AndFilter(args.get(0), args.get(1));
                break;
            case Or:
                replacement = new OrFilter(args.get(0), args.get(1));
                break;
            default:
                throw new AssertionError(type);
            }
            return replacement;
        } else {
            throw new AssertionError(node.getClass());
        }
        // Only attribute nodes reach this point, and they come back unchanged once validated.
        return node;
    }

    /**
     * Builds the human-readable form used by toString. Attributes print as schema column names and
     * values print through their own toString, so nothing is parameterized here.
     */
    private static void formatNode(StringBuilder builder, PFNode node, int priority)
    {
        if (node instanceof FilterNode) {
            ((FilterNode)node).format(builder, priority);
        } else if (node instanceof PFAttributeNode) {
            builder.append(JDBCProjectSchema.getColumnName(((PFAttributeNode)node).getAttribute()));
        } else if (node instanceof PFValueNode) {
            builder.append(((PFValueNode<?>)node).toString());
        } else {
            throw new AssertionError(node.getClass());
        }
    }

    /**
     * Builds the SQL form. Unlike formatNode, attributes go through the column map and values
     * become bound "?" placeholders.
     */
    private void appendNode(StmtBuilder builder, PFNode node, int priority)
    {
        if (node instanceof FilterNode) {
            ((FilterNode)node).append(builder, priority);
        } else if (node instanceof PFAttributeNode) {
            appendAttribute(builder, (PFAttributeNode)node);
        } else if (node instanceof PFValueNode) {
            appendValue(builder, (PFValueNode<?>)node);
        } else {
            throw new AssertionError(node.getClass());
        }
    }

    /**
     * LOWER() is applied only when case-insensitivity is requested and the attribute is a String.
     * For example, an ignore-case comparison on an Instant attribute emits the bare column.
     */
    private void appendAttribute(StmtBuilder builder, PFAttributeNode node, boolean tolower)
    {
        if (tolower && node.getAttribute().getType() == String.class) {
            builder.append("LOWER(");
            appendAttribute(builder, node);
            builder.append(")");
        } else {
            appendAttribute(builder, node);
        }
    }

    private void appendAttribute(StmtBuilder builder, PFAttributeNode node)
    {
        builder.append(m_attrColMap.get(node.getAttribute()));
    }

    /**
     * Mirrors the attribute variant so that both sides of an ignore-case string comparison are
     * lowered.
     */
    private void appendValue(StmtBuilder builder, PFValueNode<?> node, boolean tolower)
    {
        if (tolower && node.getType() == String.class) {
            builder.append("LOWER(");
            appendValue(builder, node);
            builder.append(")");
        } else {
            appendValue(builder, node);
        }
    }

    /**
     * The placeholder and its argument are added in the same call, which keeps the order of "?"
     * marks in the text aligned with the order of bound arguments. Only String, Instant, LocalDate
     * and ProjectState values are supported; any other value type throws AssertionError.
     */
    private void appendValue(StmtBuilder builder, PFValueNode<?> node)
    {
        builder.append("?");
        Object value = node.getValue();
        if (value instanceof String) {
            builder.addArg((String)value);
        } else if (value instanceof Instant) {
            builder.addArg((Instant)value);
        } else if (value instanceof LocalDate) {
            builder.addArg((LocalDate)value);
        } else if (value instanceof ProjectState) {
            builder.addArg((ProjectState)value);
        } else {
            throw new AssertionError(value.getClass());
        }
    }

    /**
     * Rejects non-string LIKE operands. The original node is kept when normalization leaves the
     * text unchanged, so a new node is created only when the pattern actually changes.
     */
    private static PFValueNode<String> normalizePattern(PFValueNode<?> value)
    {
        PFValueNode<String> sval = value.as(String.class);
        if (sval == null) {
            throw newIAE("RHS of (NOT) LIKE must be string value");
        }
        String normPattern = ProjectDatabase.normalizePattern(sval.getValue());
        if (!sval.getValue().equals(normPattern)) {
            sval = PFValueNode.getValue(normPattern);
        }
        return sval;
    }

    /**
     * Returns -1 for non-string values. CmpFilter.getIndexExpression treats any result of 0 or
     * less as not indexable.
     */
    private static int patternPrefixLength(PFValueNode<?> value)
    {
        PFValueNode<String> sval = value.as(String.class);
        return (sval != null) ? ProjectDatabase.patternPrefixLength(sval.getValue()) : -1;
    }

    /**
     * String.format is used only when arguments are given. If the format is malformed, the raw
     * format plus the formatter's message is used instead, so building the exception never throws
     * IllegalFormatException itself. Every caller in this class passes no arguments.
     */
    private static IllegalArgumentException newIAE(String format, Object... args)
    {
        if (args.length != 0) {
            try {
                format = String.format(Locale.ROOT, format, args);
            } catch (IllegalFormatException xcp) {
                format = format + " (" + xcp.getMessage() + ")";
            }
        }
        return new IllegalArgumentException(format);
    }

    //#################################################################################################################
    // Nested Types
    //#################################################################################################################

    abstract class FilterNode extends PFNode
    {
        FilterNode() {
            super();
        }

        /**
         * AND and OR report And/Or here, and normalizeArguments relies on that to recognize nested
         * nodes of the same kind and flatten them.
         */
        abstract PFOperator getOperator();

        @Override
        public final Class<?> getType() {
            return Boolean.class;
        }

        /**
         * Returns this when nothing changed and a new node otherwise. Callers compare identity to
         * decide whether to replace a child.
         */
        abstract FilterNode rewriteKeywordComparison();

        /**
         * May return a different node, as NotFilter and BetweenFilter do, so callers must always
         * use the returned value.
         */
        abstract FilterNode optimize();

        /**
         * Null means that no part of this node can be served from the filter index.
         */
        abstract IndexNode getIndexExpression() throws ProjectDatabaseException;

        /**
         * Null means the index covers this node entirely and the parent should drop it.
         */
        abstract FilterNode removeIndexExpressions(IndexNode index);

        abstract void format(StringBuilder builder, int priority);

        abstract void append(StmtBuilder builder, int priority);

        @Override
        public final String toString()
        {
            // Priority 0 is below every PRIO constant, so the outermost node is never
            // parenthesized.
            StringBuilder builder = new StringBuilder();
            format(builder, 0);
            return builder.toString();
        }

        /**
         * Null by default. Logic nodes and NOT therefore count as referencing no single attribute,
         * and ArgumentGrouping leaves them out of every group.
         */
        ProjectAttribute getReferencedAttribute() {
            return null;
        }

        /**
         * Returns the logical negation, or null when it cannot be expressed. A null result leaves
         * an enclosing NOT in place.
         */
        protected abstract FilterNode getComplement();
    }

    abstract class LogicFilter extends FilterNode
    {
        /**
         * Mutable and edited in place by keyword rewriting, flattening, grouping, attribute
         * optimization and index removal.
         */
        protected final ArrayList<PFNode> m_args;

        /**
         * Starts with capacity 4 because flattening commonly adds arguments.
         */
        protected LogicFilter(PFNode lhs, PFNode rhs) {
            ArrayList<PFNode> args = new ArrayList<PFNode>(4);
            args.add(lhs);
            args.add(rhs);
            m_args = args;
        }

        /**
         * Stores the given list itself rather than a copy, so the caller hands over ownership of
         * it.
         */
        protected LogicFilter(ArrayList<PFNode> args) {
            m_args = args;
        }

        @Override
        public final void getReferencedAttributes(EnumSet<ProjectAttribute> attrs) {
            for (PFNode node: m_args) {
                node.getReferencedAttributes(attrs);
            }
        }

        @Override
        final LogicFilter rewriteKeywordComparison() {
            // Children are replaced in place through the iterator, so this node itself is always
            // returned.
            for (ListIterator<PFNode> iter = m_args.listIterator(); iter.hasNext();) {
                PFNode arg = iter.next();
                if (arg instanceof FilterNode) {
                    FilterNode rewritten = ((FilterNode)arg).rewriteKeywordComparison();
                    if (rewritten != arg) {
                        iter.set(rewritten);
                    }
                }
            }
            return this;
        }

        @Override
        final FilterNode removeIndexExpressions(IndexNode index)
        {
            // Drops each child the index fully covers and replaces children that shrank.
            for (ListIterator<PFNode> iter = m_args.listIterator(); iter.hasNext();) {
                PFNode arg = iter.next();
                if (arg instanceof FilterNode) {
                    FilterNode rewritten = ((FilterNode)arg).removeIndexExpressions(index);
                    if (rewritten == null) {
                        iter.remove();
                    } else if (rewritten != arg) {
                        iter.set(rewritten);
                    }
                }
            }
            // Collapses the result. No children left means this whole node is covered, so null is
            // returned. A single FilterNode child replaces this node: for example, AND(a, b) with
            // a covered becomes b.
            switch (m_args.size()) {
            case 0:
                return null;
            case 1:
                PFNode arg = m_args.get(0);
                if (arg instanceof FilterNode) {
                    return (FilterNode)arg;
                }
            // A single remaining child that is not a FilterNode, such as a constant value, falls
            // through here and keeps this node.
            default:
            }
            return this;
        }

        /**
         * Optimizes each filter child and splices in the arguments of any child with the same
         * operator. For example, AND(a, AND(b, c)) becomes AND(a, b, c). The index is stepped back
         * after a splice so that the first spliced element is visited, and flattened again if
         * needed.
         */
        protected final void normalizeArguments(PFOperator type)
        {
            final ArrayList<PFNode> args = m_args;
            int idx = 0;
            while (idx < args.size()) {
                PFNode arg = args.get(idx);
                if (arg instanceof FilterNode) {
                    FilterNode filter = ((FilterNode)arg).optimize();
                    if (filter.getOperator() != type) {
                        args.set(idx, filter);
                    } else {
                        args.remove(idx);
                        // The cast is valid because only AndFilter and OrFilter report And or Or
                        // as their operator.
                        args.addAll(idx, ((LogicFilter)filter).m_args);
                        --idx;
                    }
                }
                ++idx;
            }
        }

        /**
         * Wraps each argument in NotFilter for De Morgan's laws. The wrappers are pushed further
         * inward when the caller optimizes the resulting AND or OR, since normalizeArguments
         * optimizes every child.
         */
        protected final ArrayList<PFNode> getNegatedArguments()
        {
            final ArrayList<PFNode> args = m_args;
            final int size = args.size();
            ArrayList<PFNode> negArgs = new ArrayList<PFNode>(size);
            for (int idx = 0; idx < size; ++idx) {
                negArgs.add(new NotFilter(args.get(idx)));
            }
            return negArgs;
        }
    }

    /**
     * Conjunction of two or more arguments. Its index is the intersection of the index sets of its
     * arguments.
     */
    final class AndFilter extends LogicFilter
    {
        AndFilter(PFNode lhs, PFNode rhs) {
            super(lhs, rhs);
        }

        AndFilter(ArrayList<PFNode> args) {
            super(args);
        }

        @Override
        PFOperator getOperator() {
            return PFOperator.And;
        }

        /**
         * Flattening has to come first, so that comparisons from nested ANDs join the
         * same-attribute groups that optimizeAttributeReferences examines.
         */
        @Override
        FilterNode optimize()
        {
            normalizeArguments(PFOperator.And);
            optimizeAttributeReferences();
            return this;
        }

        @Override
        IndexNode getIndexExpression() throws ProjectDatabaseException
        {
            // Intersect the indices of the arguments that can be accelerated by an index.
            ArgumentGrouping grouping = new ArgumentGrouping(m_args);
            assert grouping.isGroupedByAttributeReference();
            // Walks each same-attribute group. Every CmpFilter yields an IndexReference, and a
            // Greater or GreaterEqual directly followed in its group by a Less or LessEqual with
            // the same ignore-case flag yields a single range reference.
            ArrayList<IndexNode> nodes = new ArrayList<IndexNode>(m_args.size());
            for (;;) {
                List<FilterNode> argGroup = grouping.nextGroup(false);
                if (argGroup.isEmpty()) {
                    break;
                }
                int idx = 0;
                for (int max = argGroup.size(); idx < max; ++idx) {
                    FilterNode exprNode = argGroup.get(idx);
                    if (!(exprNode instanceof CmpFilter)) {
                        ++idx;
                        continue;
                    }
                    IndexReference lastRange = null;
                    switch (((CmpFilter)exprNode).getOperator()) {
                    case Equal:
                    case NotEqual:
                    case Distinct:
                    case NotDistinct:
                    case Like:
                    case NotLike:
                        break;
                    case Greater:
                    case GreaterEqual:
                        lastRange = tryRangeLowerBound(argGroup, idx, (CmpFilter)exprNode);
                        if (lastRange != null) {
                            // When a range is formed, the upper-bound comparison at idx + 1 is
                            // part of it, so it is stepped over.
                            ++idx;
                        }
                        break;
                    case Less:
                    case LessEqual:
                        lastRange = tryRangeUpperBound(argGroup, idx, (CmpFilter)exprNode);
                        break;
                    default:
                        assert false;
                        ++idx;
                        continue;
                    }
                    if (lastRange == null) {
                        // Without a range, the comparison is referenced on its own; its estimate
                        // comes from the index statistics for its operator and value.
                        lastRange = new IndexReference((CmpFilter)exprNode);
                    }
                    nodes.add(lastRange);
                }
            }
            // OR arguments reference no single attribute, so they are never in a group. Each
            // contributes an index only when all of its branches are indexable.
            for (PFNode arg: m_args) {
                if (arg instanceof OrFilter) {
                    IndexNode index = ((OrFilter)arg).getIndexExpression();
                    if (index != null) {
                        nodes.add(index);
                    }
                }
            }
            // Null when no argument is indexable; otherwise the indexes are combined by
            // intersection.
            return nodes.isEmpty() ? null : new IndexAndOperator(nodes);
        }

        @Override
        void format(StringBuilder builder, int priority) {
            // Assumes at least one argument, which optimizeAttributeReferences guarantees by
            // inserting a constant when the list would be empty.
            if (priority > PRIO_AND) {
                builder.append('(');
            }
            Iterator<PFNode> iter = m_args.iterator();
            FilterBuilder.formatNode(builder, iter.next(), PRIO_AND);
            while (iter.hasNext()) {
                builder.append(" AND ");
                FilterBuilder.formatNode(builder, iter.next(), PRIO_AND);
            }
            if (priority > PRIO_AND) {
                builder.append(')');
            }
        }

        @Override
        void append(StmtBuilder builder, int priority) {
            // Same layout as format, but the children are emitted as SQL with bound values.
            if (priority > PRIO_AND) {
                builder.append("(");
            }
            Iterator<PFNode> iter = m_args.iterator();
            appendNode(builder, iter.next(), PRIO_AND);
            while (iter.hasNext()) {
                builder.append(" AND ");
                appendNode(builder, iter.next(), PRIO_AND);
            }
            if (priority > PRIO_AND) {
                builder.append(")");
            }
        }

        @Override
        protected FilterNode getComplement() {
            // De Morgan: NOT(a AND b) is NOT a OR NOT b.
            return new OrFilter(getNegatedArguments());
        }

        /**
         * Groups arguments by attribute and passes each group of two or more to FilterOptimizer.
         * The group is a subList view of m_args, so any change it makes edits this node's
         * arguments directly. A false result makes the whole conjunction the constant false, and
         * an emptied list becomes the constant true.
         */
        private void optimizeAttributeReferences()
        {
            ArgumentGrouping grouping = new ArgumentGrouping(m_args);
            grouping.groupByAttributeReference();
            List<FilterNode> filters;
            while (!(filters = grouping.nextGroup(true)).isEmpty()) {
                if (!FilterOptimizer.optimizeAndExprAttrRef(FilterBuilder.this, filters)) {
                    m_args.clear();
                    m_args.add(PFValueNode.getValue(false));
                    return;
                }
            }
            if (m_args.isEmpty()) {
                m_args.add(PFValueNode.getValue(true));
            }
        }

        private IndexReference tryRangeUpperBound(List<FilterNode> filters, int idx, CmpFilter lhs)
            throws ProjectDatabaseException
        {
            // filters is one same-attribute group, and idx is the position of lhs within it.
            assert filters.get(idx) == lhs;
            if (idx == 0) {
                return null;
            }
            PFNode lowerArg = filters.get(idx - 1);
            if (!(lowerArg instanceof CmpFilter)) {
                return null;
            }
            CmpFilter rhs = (CmpFilter)lowerArg;
            if (rhs.getIgnoreCase() != lhs.getIgnoreCase()) {
                return null;
            }
            PFOperator type = rhs.getOperator();
            // A preceding NotEqual or Distinct does not bound the values from below, so it is not
            // paired.
            if (type == PFOperator.NotEqual || type == PFOperator.Distinct) {
                return null;
            }
            return null;
        }

        /**
         * Pairs a lower bound with the comparison right after it in the same group. For example,
         * the group [A >= 1, A < 5] gives one IndexReference covering both. Only the adjacent
         * element is examined, so the result depends on the order inside the group.
         */
        private IndexReference tryRangeLowerBound(List<FilterNode> filters, int idx, CmpFilter lhs)
            throws ProjectDatabaseException
        {
            assert filters.get(idx) == lhs;
            // The last element of a group has no following comparison to pair with.
            if (idx + 1 == filters.size()) {
                return null;
            }
            PFNode higherArg = filters.get(idx + 1);
            if (!(higherArg instanceof CmpFilter)) {
                return null;
            }
            CmpFilter lhs1 = lhs, rhs = (CmpFilter)higherArg;
            if (lhs1.getIgnoreCase() != rhs.getIgnoreCase()) {
                return null;
            }
            PFOperator type = rhs.getOperator();
            // A following NotEqual or Distinct does not bound the values from above, so it does
            // not close the range.
            if (type == PFOperator.NotEqual || type == PFOperator.Distinct) {
                return null;
            } else if (type != PFOperator.Less && type != PFOperator.LessEqual) {
                return null;
            }
            return new IndexReference(lhs1, rhs);
        }
    }

    /**
     * Disjunction of two or more arguments. Its index is the union of the index sets of its
     * branches.
     */
    final class OrFilter extends LogicFilter
    {
        OrFilter(PFNode lhs, PFNode rhs) {
            super(lhs, rhs);
        }

        OrFilter(ArrayList<PFNode> args) {
            super(args);
        }

        @Override
        PFOperator getOperator() {
            return PFOperator.Or;
        }

        @Override
        FilterNode optimize()
        {
            // Flattens nested ORs and moves same-attribute arguments next to each other. Unlike
            // AND, no per-attribute simplification follows.
            normalizeArguments(PFOperator.Or);
            ArgumentGrouping grouping = new ArgumentGrouping(m_args);
            grouping.groupByAttributeReference();
            return this;
        }

        @Override
        IndexNode getIndexExpression() throws ProjectDatabaseException
        {
            // All or nothing: one branch without an index, or a non-filter branch such as a
            // constant, makes the whole OR unindexable. A union that lacks a branch could not
            // supply that branch's rows.
            ArrayList<IndexNode> nodes = new ArrayList<IndexNode>(m_args.size());
            for (PFNode arg: m_args) {
                if (!(arg instanceof FilterNode)) {
                    return null;
                }
                IndexNode index = ((FilterNode)arg).getIndexExpression();
                if (index == null) {
                    return null;
                }
                nodes.add(index);
            }
            return new IndexOrOperator(nodes);
        }

        @Override
        void format(StringBuilder builder, int priority) {
            // An OR nested in any AND, NOT or comparison context is parenthesized, because PRIO_OR
            // is the lowest priority.
            if (priority > PRIO_OR) {
                builder.append('(');
            }
            Iterator<PFNode> iter = m_args.iterator();
            FilterBuilder.formatNode(builder, iter.next(), PRIO_OR);
            while (iter.hasNext()) {
                builder.append(" OR ");
                FilterBuilder.formatNode(builder, iter.next(), PRIO_OR);
            }
            if (priority > PRIO_OR) {
                builder.append(')');
            }
        }

        @Override
        void append(StmtBuilder builder, int priority) {
            if (priority > PRIO_OR) {
                builder.append("(");
            }
            Iterator<PFNode> iter = m_args.iterator();
            appendNode(builder, iter.next(), PRIO_OR);
            while (iter.hasNext()) {
                builder.append(" OR ");
                appendNode(builder, iter.next(), PRIO_OR);
            }
            if (priority > PRIO_OR) {
                builder.append(")");
            }
        }

        @Override
        protected FilterNode getComplement() {
            // De Morgan: NOT(a OR b) is NOT a AND NOT b.
            return new AndFilter(getNegatedArguments());
        }
    }

    /**
     * Negation of one operand. optimize normally dissolves it by pushing the negation into the
     * operand.
     */
    final class NotFilter extends FilterNode
    {
        private final PFNode m_arg;

        NotFilter(PFNode arg) {
            super();
            m_arg = arg;
        }

        @Override
        public void getReferencedAttributes(EnumSet<ProjectAttribute> attrs) {
            m_arg.getReferencedAttributes(attrs);
        }

        @Override
        PFOperator getOperator() {
            return PFOperator.Not;
        }

        @Override
        FilterNode rewriteKeywordComparison()
        {
            // A new NOT is built only when the operand actually changed, so identity comparison by
            // the parent keeps working.
            PFNode arg = m_arg;
            if (arg instanceof FilterNode) {
                FilterNode rewritten = ((FilterNode)arg).rewriteKeywordComparison();
                if (rewritten != arg) {
                    return new NotFilter(rewritten);
                }
            }
            return this;
        }

        @Override
        FilterNode optimize()
        {
            // !(A AND B) <=> !A OR !B
            // !(A OR B) <=> !A AND !B
            // !(!A) <=> A
            // !(A rel B) <=> A !rel B
            PFNode arg = m_arg;
            // Pushes the negation into the operand and optimizes the result. For example, NOT(NOT
            // x) yields x, NOT(a AND b) yields OR(NOT a, NOT b) with each NOT pushed further, and
            // NOT(A BETWEEN l AND r) ends up as A < l OR A > r. A bare value or attribute operand
            // keeps this node.
            if (arg instanceof FilterNode) {
                final FilterNode filter = ((FilterNode)arg).getComplement();
                if (filter != null) {
                    return filter.optimize();
                }
            }
            return this;
        }

        /**
         * Returning null makes an enclosing OR unindexable, and an enclosing AND simply gets no
         * index from this argument.
         */
        @Override
        IndexNode getIndexExpression() {
            // TODO[optimize]: Support NOT operator by negating index expression if the index is large enough.
            return null;
        }

        @Override
        FilterNode removeIndexExpressions(IndexNode index) {
            // TODO[optimize]: Remove covered index expressions.
            return this;
        }

        /**
         * The operand is formatted at PRIO_NOT, so a nested AND or OR is parenthesized while a
         * comparison is not.
         */
        @Override
        void format(StringBuilder builder, int priority) {
            if (priority > PRIO_NOT) {
                builder.append('(');
            }
            builder.append("NOT ");
            FilterBuilder.formatNode(builder, m_arg, PRIO_NOT);
            if (priority > PRIO_NOT) {
                builder.append(')');
            }
        }

        @Override
        void append(StmtBuilder builder, int priority) {
            if (priority > PRIO_NOT) {
                builder.append("(");
            }
            builder.append("NOT ");
            // The operand is appended at PRIO_NOT, so a nested AND or OR gets parentheses while a
            // comparison does not.
            appendNode(builder, m_arg, PRIO_NOT);
            if (priority > PRIO_NOT) {
                builder.append(")");
            }
        }

        @Override
        protected FilterNode getComplement() {
            // The complement of NOT x is x itself. Null is returned when x is not a filter, which
            // keeps the NOT.
            final PFNode arg = m_arg;
            return (arg instanceof FilterNode) ? (FilterNode)arg : null;
        }
    }

    final class IsDefinedFilter extends FilterNode
    {
        /**
         * True for IsUndefined, which is emitted as IS NULL in SQL.
         */
        private final boolean m_negate;
        private final PFNode m_arg;

        IsDefinedFilter(PFOperator type, PFNode arg) {
            super();
            assert type == PFOperator.IsDefined || type == PFOperator.IsUndefined;
            m_negate = (type == PFOperator.IsUndefined);
            m_arg = arg;
        }

        /**
         * Used by keyword rewriting and complementing, where the flag is already known and no
         * operator needs checking.
         */
        private IsDefinedFilter(boolean negate, PFNode arg) {
            super();
            m_negate = negate;
            m_arg = arg;
        }

        @Override
        public void getReferencedAttributes(EnumSet<ProjectAttribute> attrs) {
            m_arg.getReferencedAttributes(attrs);
        }

        @Override
        PFOperator getOperator() {
            return m_negate ? PFOperator.IsUndefined : PFOperator.IsDefined;
        }

        @Override
        FilterNode rewriteKeywordComparison()
        {
            PFNode arg = m_arg;
            if (arg instanceof FilterNode) {
                FilterNode rewritten = ((FilterNode)arg).rewriteKeywordComparison();
                if (rewritten != arg) {
                    return new IsDefinedFilter(m_negate, rewritten);
                }
            }
            return this;
        }

        @Override
        FilterNode optimize() {
            // TODO[optimize]: Negate operands: A IS DEFINED <=> A IS NOT UNDEFINED; A IS UNDEFINED <=> A IS NOT DEFINED
            return this;
        }

        @Override
        IndexNode getIndexExpression() {
            // TODO[optimize]: Support nullness tests.
            return null;
        }

        @Override
        FilterNode removeIndexExpressions(IndexNode index) {
            // TODO[optimize]: Remove covered index expressions.
            return this;
        }

        @Override
        void format(StringBuilder builder, int priority)
        {
            if (priority > PRIO_CMP) {
                builder.append('(');
            }
            // The readable form is a prefix, as in "IS DEFINED col", whereas the SQL form is a
            // postfix.
            builder.append("IS ");
            builder.append(m_negate ? "UNDEFINED " : "DEFINED ");
            FilterBuilder.formatNode(builder, m_arg, PRIO_CMP);
            if (priority > PRIO_CMP) {
                builder.append(')');
            }
        }

        @Override
        void append(StmtBuilder builder, int priority) {
            if (priority > PRIO_CMP) {
                builder.append("(");
            }
            appendNode(builder, m_arg, PRIO_CMP);
            // Undefined maps to SQL NULL. For example, IsUndefined on attribute A appends "<col>
            // IS NULL".
            builder.append(m_negate ? " IS NULL" : " IS NOT NULL");
            if (priority > PRIO_CMP) {
                builder.append(")");
            }
        }

        @Override
        ProjectAttribute getReferencedAttribute()
        {
            // Only a direct attribute operand counts, so a nested filter operand leaves this node
            // out of attribute grouping.
            PFNode arg = m_arg;
            if (arg instanceof PFAttributeNode) {
                return ((PFAttributeNode)arg).getAttribute();
            }
            return null;
        }

        @Override
        protected FilterNode getComplement() {
            // IS DEFINED and IS UNDEFINED are exact complements, so flipping the flag suffices.
            return new IsDefinedFilter(!m_negate, m_arg);
        }
    }

    /**
     * A comparison between one attribute and one value, always stored with the attribute on the
     * left.
     */
    final class CmpFilter extends FilterNode
    {
        /**
         * May differ from the operator passed to the constructor: it is mirrored when the operands
         * are swapped.
         */
        private final PFOperator m_op;
        private final boolean m_ignCase;
        private final PFAttributeNode m_lhs;
        /**
         * For Like and NotLike this holds the normalized pattern. It is translated to SQL syntax
         * only when appended.
         */
        private final PFValueNode<?> m_rhs;

        CmpFilter(PFOperator op, boolean ignCase, PFNode lhs, PFNode rhs) {
            super();
            assert op == PFOperator.Equal || op == PFOperator.NotEqual || op == PFOperator.Distinct ||
                   op == PFOperator.NotDistinct || op == PFOperator.Less || op == PFOperator.LessEqual ||
                   op == PFOperator.Greater || op == PFOperator.GreaterEqual || op == PFOperator.Like ||
                   op == PFOperator.NotLike;
            PFAttributeNode lhsNode;
            PFValueNode<?> rhsValue;
            // Mirrors the ordering operators when swapping. For example, 5 < A becomes A > 5. All
            // other operators are kept unchanged by the swap.
            if (lhs instanceof PFAttributeNode && rhs instanceof PFValueNode) {
                lhsNode = (PFAttributeNode)lhs;
                rhsValue = (PFValueNode<?>)rhs;
            } else if (lhs instanceof PFValueNode && rhs instanceof PFAttributeNode) {
                switch (op) {
                case Less:
                    op = PFOperator.Greater;
                    break;
                case LessEqual:
                    op = PFOperator.GreaterEqual;
                    break;
                case Greater:
                    op = PFOperator.Less;
                    break;
                case GreaterEqual:
                    op = PFOperator.LessEqual;
                    break;
                default:
                    break;
                }
                lhsNode = (PFAttributeNode)rhs;
                rhsValue = (PFValueNode<?>)lhs;
            } else {
                // Attribute-to-attribute and value-to-value comparisons are rejected.
                throw newIAE("one operand of comparison operator must be an attribute reference, " +
                        "the other one a value");
            }
            if (op == PFOperator.Like || op == PFOperator.NotLike) {
                // The pattern is normalized once here. A non-string right-hand side makes
                // normalizePattern throw.
                rhsValue = normalizePattern(rhsValue);
            }
            m_op = op;
            m_ignCase = ignCase;
            m_lhs = lhsNode;
            m_rhs = rhsValue;
        }

        /**
         * Skips all validation and normalization. Callers must pass an operator and operands that
         * are already in stored form.
         */
        private CmpFilter(PFOperator op, boolean ignCase, PFAttributeNode lhs, PFValueNode<?> rhs) {
            super();
            m_op = op;
            m_ignCase = ignCase;
            m_lhs = lhs;
            m_rhs = rhs;
        }

        @Override
        public void getReferencedAttributes(EnumSet<ProjectAttribute> attrs) {
            m_lhs.getReferencedAttributes(attrs);
            m_rhs.getReferencedAttributes(attrs);
        }

        @Override
        PFOperator getOperator() {
            return m_op;
        }

        @Override
        FilterNode rewriteKeywordComparison()
        {
            // Rewrite keyword list comparison to LIKE operator.
            // The LIKE pattern is always *"<keywords>"* and is compiled from all keywords contained in the single
            // string-valued operand.
            if (m_lhs.getAttribute() != ProjectAttribute.Keywords)
            {
                return this;
            }
            // Equal and NotEqual become Like and NotLike on the keyword list, Like and NotLike
            // keep their operator, and every other operator is rejected.
            PFOperator op = m_op;
            switch (op) {
            case Equal:
                op = PFOperator.Like;
                break;
            case NotEqual:
                op = PFOperator.NotLike;
                break;
            case Like:
            case NotLike:
                break;
            default:
                throw new IllegalArgumentException("invalid operation on keyword list");
            }
            String keywords = m_rhs.as(String.class).getValue();
            CodePointIterator iter = new CodePointIterator(new StringCharacterIterator(keywords));
            // Leading white space is skipped before the pattern is built.
            int cp = iter.current();
            while (UCD.isWhiteSpace(cp)) {
                cp = iter.next();
            }
            StringBuilder likeBuilder = new StringBuilder();
            likeBuilder.append("*\"");
            assert Keyword.isKeywordChar('?') == false;
            assert Keyword.isKeywordChar('*') == false;
            assert Keyword.isKeywordChar('\\') == false;
            assert Keyword.isKeywordChar('.') == false;
            // A changed operator means the input was a plain Equal or NotEqual string. Runs of
            // white space collapse to one space, emitted only before a following character, so
            // trailing blanks vanish. Every non-keyword character becomes '.'. For example, two
            // keywords separated by three blanks and followed by one blank give *"k1 k2"*,
            // provided both consist of keyword characters.
            if (op != m_op) {
                boolean append = false;
                while (cp != CharacterIterator.DONE) {
                    if (UCD.isWhiteSpace(cp)) {
                        append = true;
                    } else {
                        if (append) {
                            likeBuilder.append(' ');
                            append = false;
                        }
                        if (!Keyword.isKeywordChar(cp)) {
                            cp = '.';
                        }
                        likeBuilder.appendCodePoint(cp);
                    }
                    cp = iter.next();
                }
            } else {
                // The input was already a pattern, so '?' and '*' are kept as they are. A
                // backslash is kept and escapes the next character: an escaped keyword character
                // stays, while an escaped non-keyword character becomes '.'. Any other non-keyword
                // character also becomes '.'. For example, \* becomes \. and \a stays \a.
                boolean append = false, quoted = false;
                while (cp != CharacterIterator.DONE) {
                    if (UCD.isWhiteSpace(cp)) {
                        append = true;
                    } else {
                        if (append) {
                            likeBuilder.append(' ');
                            append = false;
                        }
                        if (Keyword.isKeywordChar(cp)) {
                            quoted = false;
                        } else if (quoted) {
                            cp = '.';
                            quoted = false;
                        } else {
                            if (cp == '\\') {
                                quoted = true;
                            } else if (cp != '?' && cp != '*') {
                                cp = '.';
                            }
                        }
                        likeBuilder.appendCodePoint(cp);
                    }
                    cp = iter.next();
                }
                // Complete a trailing escape character.
                if (quoted) {
                    likeBuilder.append('.');
                }
            }
            likeBuilder.append("\"*");
            // The four arguments are typed PFAttributeNode and PFValueNode, so the private
            // constructor is used and the built pattern is not passed through normalizePattern.
            PFValueNode<?> rhs = PFValueNode.getValue(likeBuilder.toString());
            return new CmpFilter(op, m_ignCase, m_lhs, rhs);
        }

        @Override
        FilterNode optimize()
        {
            // TODO[optimize]: Rewrite (NOT) NOTEQ|DISTINCT|LIKE operator with (NOT) EQ|(IS)DISTINCT operator.
            return this;
        }

        @Override
        IndexNode getIndexExpression() throws ProjectDatabaseException
        {
            // Equal, NotDistinct and the four ordering operators are indexable. Like is indexable
            // only when patternPrefixLength reports a positive length. NotEqual, Distinct and
            // NotLike give null.
            switch (m_op) {
            case Equal:
            case NotDistinct:
            case Less:
            case LessEqual:
            case Greater:
            case GreaterEqual:
                return new IndexReference(this);
            case Like:
                if (FilterBuilder.patternPrefixLength(m_rhs) <= 0) {
                    return null;
                }
                return new IndexReference(this);
            default:
                return null;
            }
        }

        @Override
        FilterNode removeIndexExpressions(IndexNode index) {
            // Coverage is checked by object identity inside the index, so only this exact node is
            // dropped, never an equal copy of it.
            return index.coversExpression(this) ? null : this;
        }

        boolean getIgnoreCase() {
            return m_ignCase;
        }

        PFAttributeNode getLHS() {
            return m_lhs;
        }

        PFValueNode<?> getRHS() {
            return m_rhs;
        }

        @Override
        void format(StringBuilder builder, int priority)
        {
            if (priority > PRIO_CMP) {
                builder.append('(');
            }
            FilterBuilder.formatNode(builder, m_lhs, PRIO_CMP);
            // These readable spellings differ from the SQL ones in s_opNames. For example,
            // Distinct prints " IS NOT " here but emits " IS DISTINCT FROM " in SQL.
            switch (m_op) {
            case Equal:
                builder.append(" = ");
                break;
            case NotEqual:
                builder.append(" <> ");
                break;
            case Distinct:
                builder.append(" IS NOT ");
                break;
            case NotDistinct:
                builder.append(" IS ");
                break;
            case Less:
                builder.append(" < ");
                break;
            case LessEqual:
                builder.append(" <= ");
                break;
            case Greater:
                builder.append(" > ");
                break;
            case GreaterEqual:
                builder.append(" >= ");
                break;
            case Like:
                builder.append(" LIKE ");
                break;
            case NotLike:
                builder.append(" NOT LIKE ");
                break;
            default:
                throw new AssertionError(m_op);
            }
            FilterBuilder.formatNode(builder, m_rhs, PRIO_CMP);
            if (priority > PRIO_CMP) {
                builder.append(')');
            }
        }

        @SuppressWarnings("null")
        @Override
        void append(StmtBuilder builder, int priority) {
            if (priority > PRIO_CMP) {
                builder.append("(");
            }
            // When the ignore-case flag is set, a String attribute and its value are both wrapped
            // in LOWER().
            appendAttribute(builder, m_lhs, m_ignCase);
            PFOperator op = m_op;
            builder.append(s_opNames.get(op));
            PFValueNode<?> rhs = m_rhs;
            // The stored pattern stays in normalized form, which toString prints. Schema converts
            // it to SQL LIKE syntax only at emission time, and a new value node is created only
            // when the text differs.
            if (op == PFOperator.Like || op == PFOperator.NotLike) {
                String pattern = rhs.as(String.class).getValue();
                String rewritten = Schema.rewriteAsSQLPattern(pattern);
                if (!rewritten.equals(pattern)) {
                    rhs = PFValueNode.getValue(rewritten);
                }
            }
            appendValue(builder, rhs, m_ignCase);
            if (priority > PRIO_CMP) {
                builder.append(")");
            }
        }

        @Override
        ProjectAttribute getReferencedAttribute()
        {
            return m_lhs.getAttribute();
        }

        @Override
        protected FilterNode getComplement() {
            // Complements the operator but keeps both operands and the ignore-case flag.
            return newCmpOperator(m_op.complement(), this);
        }
    }

    /**
     * A range test, which optimize always expands into comparisons.
     */
    final class BetweenFilter extends FilterNode
    {
        private final boolean m_negate, m_ignCase;
        private final PFAttributeNode m_lhs;
        private final PFValueNode<?> m_low, m_high;

        /**
         * Validates that the left operand is an attribute and that both bounds are values of one
         * comparable type with low <= high. For example, A BETWEEN 5 AND 3 is rejected, and so are
         * bounds whose types PFValueNode.compare cannot order, for which it returns null.
         */
        BetweenFilter(PFOperator op, boolean ignCase, PFNode lhs, PFNode low, PFNode high) {
            super();
            assert op == PFOperator.Between || op == PFOperator.NotBetween;
            // TODO[feature]: Support expressions. Support BLOB attribute comparison?
            if (!(lhs instanceof PFAttributeNode)) {
                throw newIAE("first operand of (NOT) BETWEEN must be an attribute reference");
            }
            if (!(low instanceof PFValueNode) || !(high instanceof PFValueNode)) {
                throw newIAE("second and third operands of (NOT) BETWEEN must be values");
            }
            PFValueNode<?> lowValue = (PFValueNode<?>)low, highValue = (PFValueNode<?>)high;
            Integer cmp = PFValueNode.compare(lowValue, highValue);
            if (cmp == null) {
                throw newIAE("second and third operands of (NOT) BETWEEN must be of same type");
            }
            if (cmp.intValue() > 0) {
                throw newIAE("second operand of (NOT) BETWEEN must be less than or equal to third operand");
            }
            m_negate = (op == PFOperator.NotBetween);
            m_ignCase = ignCase;
            m_lhs = (PFAttributeNode)lhs;
            m_low = lowValue;
            m_high = highValue;
        }

        /**
         * Used by getComplement, where the operands have already been validated.
         */
        private BetweenFilter(boolean negate, boolean ignCase, PFAttributeNode lhs, PFValueNode<?> low,
                                            PFValueNode<?> high) {
            super();
            m_negate = negate;
            m_ignCase = ignCase;
            m_lhs = lhs;
            m_low = low;
            m_high = high;
        }

        @Override
        public void getReferencedAttributes(EnumSet<ProjectAttribute> attrs) {
            m_lhs.getReferencedAttributes(attrs);
            m_low.getReferencedAttributes(attrs);
            m_high.getReferencedAttributes(attrs);
        }

        @Override
        PFOperator getOperator() {
            return m_negate ? PFOperator.NotBetween : PFOperator.Between;
        }

        @Override
        FilterNode rewriteKeywordComparison()
        {
            // A keyword list has no ordering, so a range test on it is rejected.
            if (m_lhs.getAttribute() == ProjectAttribute.Keywords) {
                throw new IllegalArgumentException("invalid operation on keyword list");
            }
            return this;
        }

        @Override
        FilterNode optimize()
        {
            // The result goes through the private CmpFilter constructor because the operands are
            // already an attribute and a value, so they are not re-checked.
            final boolean ignCase = m_ignCase;
            final PFAttributeNode lhs = m_lhs;
            if (!m_negate) {
                // A BETWEEN l AND r <=> A GE l AND A LE r
                return new AndFilter(
                        new CmpFilter(PFOperator.GreaterEqual, ignCase, lhs, m_low),
                        new CmpFilter(PFOperator.LessEqual, ignCase, lhs, m_high));
            } else {
                // A NOT BETWEEN l AND r <=> A LT l OR A GT r
                return new OrFilter(
                        new CmpFilter(PFOperator.Less, ignCase, lhs, m_low),
                        new CmpFilter(PFOperator.Greater, ignCase, lhs, m_high));
            }
        }

        /**
         * Throws instead of answering. Index extraction relies on optimize having replaced this
         * node with comparisons.
         */
        @Override
        IndexNode getIndexExpression()
        {
            throw new UnsupportedOperationException();
        }

        @Override
        FilterNode removeIndexExpressions(IndexNode index)
        {
            throw new UnsupportedOperationException();
        }

        @Override
        void format(StringBuilder builder, int priority)
        {
            if (priority > PRIO_CMP) {
                builder.append('(');
            }
            FilterBuilder.formatNode(builder, m_lhs, PRIO_CMP);
            // The readable form keeps BETWEEN with an optional NOT between the attribute and the
            // keyword.
            if (m_negate) {
                builder.append(" NOT");
            }
            builder.append(" BETWEEN ");
            FilterBuilder.formatNode(builder, m_low, PRIO_CMP);
            builder.append(" AND ");
            FilterBuilder.formatNode(builder, m_high, PRIO_CMP);
            if (priority > PRIO_CMP) {
                builder.append(')');
            }
        }

        @Override
        void append(StmtBuilder builder, int priority) {
            if (priority > PRIO_CMP) {
                builder.append("(");
            }
            // When ignore-case is set, both bounds are lowered together with the attribute, so the
            // range is compared in one case.
            appendAttribute(builder, m_lhs, m_ignCase);
            if (m_negate) {
                builder.append(" NOT");
            }
            builder.append(" BETWEEN ");
            appendValue(builder, m_low, m_ignCase);
            builder.append(" AND ");
            appendValue(builder, m_high, m_ignCase);
            if (priority > PRIO_CMP) {
                builder.append(")");
            }
        }

        @Override
        ProjectAttribute getReferencedAttribute() {
            return m_lhs.getAttribute();
        }

        @Override
        protected FilterNode getComplement() {
            // Flipping the flag gives the exact complement, and optimize later expands it as a NOT
            // BETWEEN.
            return new BetweenFilter(!m_negate, m_ignCase, m_lhs, m_low, m_high);
        }
    }

    /**
     * A set expression over project ids that renders as nested SELECT, INTERSECT, UNION and EXCEPT
     * subqueries.
     */
    abstract class IndexNode
    {
        IndexNode() {
            super();
        }

        /**
         * The score of the returned RowCount is what getIndex and the optimizers compare against
         * their thresholds.
         */
        abstract RowCount estimateRowCount();

        abstract IndexNode optimize();

        /**
         * Returns the negated set expression, or null when it cannot be formed.
         */
        abstract IndexNode complement();

        /**
         * Tells removeIndexExpressions whether a filter node is fully answered by this index.
         */
        abstract boolean coversExpression(FilterNode expr);

        /**
         * Appends one parenthesized subquery that yields proj_dbid values, indented by the given
         * number of columns.
         */
        abstract void build(StmtBuilder builder, int indent);
    }

    /**
     * Intersection of its children. IndexNotOperator children are subtracted with EXCEPT rather
     * than intersected.
     */
    private final class IndexAndOperator extends IndexNode
    {
        private final ArrayList<IndexNode> m_nodes;

        IndexAndOperator(ArrayList<IndexNode> nodes)
        {
            assert nodes != null && !nodes.isEmpty();
            m_nodes = nodes;
        }

        @Override
        RowCount estimateRowCount() {
            // Starts from ONE and combines each positive child with and(). Negated children are
            // left out of the estimate.
            RowCount estRowCnt = RowCount.ONE;
            for (IndexNode node: m_nodes) {
                if (node instanceof IndexNotOperator) {
                    continue;
                }
                estRowCnt = estRowCnt.and(node.estimateRowCount());
            }
            return estRowCnt;
        }

        @Override
        IndexNode optimize()
        {
            final ArrayList<IndexNode> nodes = m_nodes;
            // Optimize sub-indices if necessary.
            for (int idx = 0, max = nodes.size(); idx < max; ++idx) {
                IndexNode node = nodes.get(idx);
                IndexNode opt = node.optimize();
                if (opt != node) {
                    nodes.set(idx, opt);
                }
            }
            // Move negated index expressions and those with a high estimated row count to the complements.
            // TODO[now]: Can uncomplicated NOT operator expressions be transformed?
            sort(nodes);
            ArrayList<IndexNode> compNodes = new ArrayList<IndexNode>();
            for (int idx = 1; idx < nodes.size(); ++idx) {
                IndexNode index = nodes.get(idx);
                if (index instanceof IndexNotOperator) {
                    compNodes.add(index.complement());
                    // NOT children move to compNodes in positive form. Decrementing idx revisits
                    // the element that shifted into this slot.
                    nodes.remove(idx--);
                    continue;
                }
                RowCount estRowCnt = index.estimateRowCount();
                // A child scoring above 0.5 is replaced by its complement when one exists, and is
                // later subtracted instead of intersected.
                if (estRowCnt.score() > 0.5f) {
                    index = index.complement();
                    if (index != null) {
                        compNodes.add(index);
                        nodes.remove(idx--);
                    }
                }
            }
            // Drop the remaining index expressions once one doesn't reduce the estimated row count enough.
            RowCount estRowCnt = RowCount.ONE;
            for (int idx = 0, max = nodes.size(); idx < max; ++idx) {
                IndexNode index = nodes.get(idx);
                RowCount nextEstRowCnt = index.estimateRowCount(),
                         nextProdRowCnt = estRowCnt.and(nextEstRowCnt);
                // Keeps a prefix of children while each one lowers the running score enough. For
                // example, with a running score of 0.2, a next child scoring 0.5 and a combined
                // score of 0.18, (0.2 - 0.18) * 10 = 0.2 < 0.5, so that child and all after it are
                // dropped.
                if ((estRowCnt.score() - nextProdRowCnt.score()) * 10.0f < nextEstRowCnt.score()) {
                    nodes.subList(idx, max).clear();
                    break;
                }
                estRowCnt = nextProdRowCnt;
            }
            // TODO[now]: Consolidate negated IndexesOrOperator objects by removing duplicates.
            // Add complements.
            if (!nodes.isEmpty()) {
                sort(compNodes);
                for (int idx = 0, max = compNodes.size(); idx < max; ++idx) {
                    IndexNode index = compNodes.get(idx);
                    RowCount nextEstRowCnt = index.estimateRowCount();
                    IndexNode comp = new IndexNotOperator(index);
                    RowCount nextProdRowCnt = estRowCnt.and(comp.estimateRowCount());
                    if ((estRowCnt.score() - nextProdRowCnt.score()) * 10.0f > nextEstRowCnt.score()) {
                        nodes.add(comp);
                        estRowCnt = nextProdRowCnt;
                    }
                }
            }
            return this;
        }

        @Override
        IndexNode complement() {
            // TODO[now]: Complement supported indices and intersect them.
            return null;
        }

        @Override
        boolean coversExpression(FilterNode expr) {
            // One child covering the expression suffices, since the intersection is then no larger
            // than that child's set.
            return m_nodes.stream().anyMatch(node -> node.coversExpression(expr));
        }

        @Override
        void build(StmtBuilder builder, int indent)
        {
            // Produces "( ( p1 INTERSECT p2 ) EXCEPT ( n1 INTERSECT n2 ) )" when negated children
            // exist, and "( p1 INTERSECT p2 )" otherwise. The negated children render their inner
            // sets.
            builder.append(indent, "(\n");
            boolean negative = m_nodes.stream().anyMatch(node -> node instanceof IndexNotOperator);
            if (negative) {
                indent += 2;
                builder.append(indent, "(\n");
            }
            intersect(builder, indent + 2, node -> !(node instanceof IndexNotOperator));
            if (negative) {
                builder.append("\n").append(indent, ") EXCEPT (\n");
                intersect(builder, indent + 2, node -> node instanceof IndexNotOperator);
                builder.append("\n").append(indent, ")");
                indent -= 2;
            }
            builder.append("\n").append(indent, ")");
        }

        private void sort(ArrayList<? extends IndexNode> nodes)
        {
            // Ascending order of RowCount, so the smallest estimate comes first.
            nodes.sort((a, b) -> a.estimateRowCount().compareTo(b.estimateRowCount()));
        }

        private void intersect(StmtBuilder builder, int indent, Predicate<IndexNode> predicate)
        {
            // Joins the children accepted by the predicate with INTERSECT. If none match, nothing
            // is appended.
            boolean first = true;
            for (IndexNode index: m_nodes) {
                if (!predicate.test(index)) {
                    continue;
                }
                if (first) {
                    first = false;
                } else {
                    builder.append(" INTERSECT\n");
                }
                index.build(builder, indent);
            }
        }
    }

    /**
     * Union of its children, built from the branches of an OR.
     */
    private final class IndexOrOperator extends IndexNode
    {
        private final ArrayList<IndexNode> m_nodes;

        IndexOrOperator(ArrayList<IndexNode> nodes) {
            assert nodes != null && !nodes.isEmpty();
            m_nodes = nodes;
        }

        @Override
        RowCount estimateRowCount() {
            // Starts from ZERO and accumulates each branch with or().
            RowCount estRowCnt = RowCount.ZERO;
            for (IndexNode index: m_nodes) {
                estRowCnt = estRowCnt.or(index.estimateRowCount());
            }
            return estRowCnt;
        }

        @Override
        IndexNode optimize()
        {
            final ArrayList<IndexNode> nodes = m_nodes;
            // Optimize sub-indices if necessary.
            for (int idx = 1, max = nodes.size(); idx < max; ++idx) {
                nodes.set(idx, nodes.get(idx).optimize());
            }
            return this;
        }

        @Override
        IndexNode complement()
        {
            // De Morgan on sets: the complement of a union is the intersection of the complements.
            // Null is returned as soon as any branch cannot be complemented.
            final ArrayList<IndexNode> nodes = m_nodes;
            ArrayList<IndexNode> negNodes = new ArrayList<IndexNode>(nodes.size());
            for (IndexNode node: nodes) {
                if ((node = node.complement()) == null) {
                    return null;
                }
                negNodes.add(node);
            }
            return new IndexAndOperator(negNodes);
        }

        @Override
        boolean coversExpression(FilterNode expr) {
            return m_nodes.stream().anyMatch(node -> node.coversExpression(expr));
        }

        @Override
        void build(StmtBuilder builder, int indent)
        {
            builder.append(indent, "(\n");
            boolean first = true;
            for (IndexNode node: m_nodes) {
                if (first) {
                    first = false;
                } else {
                    builder.append(" UNION\n");
                }
                node.build(builder, indent + 2);
            }
            builder.append("\n").append(indent, ")");
        }
    }

    /**
     * Marks a set that the enclosing IndexAndOperator subtracts. It renders only its inner set.
     */
    private final class IndexNotOperator extends IndexNode
    {
        private final IndexNode m_node;

        IndexNotOperator(IndexNode node) {
            assert node != null;
            m_node = node;
        }

        @Override
        RowCount estimateRowCount() {
            // The estimate is the complement of the inner estimate, matching the rows that remain
            // after subtraction.
            return m_node.estimateRowCount().complement();
        }

        @Override
        IndexNode optimize()
        {
            IndexNode node = m_node, opt = node.optimize();
            return (opt != node) ? new IndexNotOperator(opt) : this;
        }

        @Override
        IndexNode complement() {
            // Complementing a negation yields the inner node itself.
            return m_node;
        }

        @Override
        boolean coversExpression(FilterNode expr) {
            return m_node.coversExpression(expr);
        }

        @Override
        void build(StmtBuilder builder, int indent) {
            // The exclusion is expressed by the parent's EXCEPT, so only the positive set is
            // emitted here.
            m_node.build(builder, indent);
        }
    }

    /**
     * A leaf that selects the projects matching either one comparison or one range on a single
     * attribute, together with its estimated row count.
     */
    final class IndexReference extends IndexNode
    {
        private final FilterNode m_expr;
        /**
         * Both are set only for ranges. m_low is then emitted first and m_high is appended with
         * AND.
         */
        private final CmpFilter m_low, m_high;
        private final RowCount m_estRowCnt;

        IndexReference(CmpFilter node)
            throws ProjectDatabaseException
        {
            super();
            m_expr = node;
            m_low = m_high = null;
            ListProjectsOptions options = m_options;
            // Statistics are looked up per domain, attribute, address type, contact type and case
            // mode, and then asked for the operator and value of this comparison.
            m_estRowCnt = m_projDb.getIndexStatistics(m_ddomId, node.getLHS().getAttribute(),
                options.getAddressType(), options.getContactType(), node.getIgnoreCase())
                    .estimateRowCount(node.getOperator(), node.getRHS());
        }

        IndexReference(CmpFilter low, CmpFilter high)
            throws ProjectDatabaseException
        {
            super();
            assert low.getOperator() == PFOperator.GreaterEqual || low.getOperator() == PFOperator.Greater;
            assert high.getOperator() == PFOperator.LessEqual || high.getOperator() == PFOperator.Less;
            assert low.getLHS().getAttribute() == high.getLHS().getAttribute();
            assert low.getIgnoreCase() == high.getIgnoreCase();
            // A new AND node wraps the pair, so coversExpression also matches the two original
            // comparisons through m_low and m_high.
            m_expr = new AndFilter(low, high);
            m_low = low;
            m_high = high;
            ListProjectsOptions options = m_options;
            Data stats = m_projDb.getIndexStatistics(m_ddomId, low.getLHS().getAttribute(),
                options.getAddressType(), options.getContactType(), low.getIgnoreCase());
            RowCount lc = stats.estimateRowCount(PFOperator.Less, low.getRHS()),
                     hc = stats.estimateRowCount(PFOperator.LessEqual, high.getRHS());
            // The estimate is the rows at or below the upper value minus the rows below the lower
            // value. Both bounds are treated as inclusive whatever their operators are.
            m_estRowCnt = hc.minus(lc);
        }

        /**
         * Used by complement, whose estimate is derived from an existing one without another
         * statistics lookup.
         */
        private IndexReference(CmpFilter expr, RowCount estRowCnt)
        {
            super();
            m_expr = expr;
            m_low = m_high = null;
            m_estRowCnt = estRowCnt;
        }

        @Override
        RowCount estimateRowCount() {
            return m_estRowCnt;
        }

        @Override
        IndexNode optimize() {
            return this;
        }

        @Override
        IndexNode complement()
        {
            FilterNode filter = m_expr;
            // Ranges, whose expression is an AND node, cannot be complemented and give null.
            if (!(filter instanceof CmpFilter)) {
                // TODO[now]: Negate BETWEEN expressions. What about index ranges?
                return null;
            }
            CmpFilter cmp = (CmpFilter)filter;
            cmp = new CmpFilter(cmp.getOperator().complement(), cmp.getIgnoreCase(), cmp.getLHS(), cmp.getRHS());
            return new IndexReference(cmp, m_estRowCnt.complement());
        }

        @Override
        boolean coversExpression(FilterNode expr) {
            // Identity comparison only. removeIndexExpressions drops exactly the objects
            // referenced here.
            return m_expr == expr || m_low == expr || m_high == expr;
        }

        @Override
        void build(StmtBuilder builder, int indent)
        {
            CmpFilter cmp = m_low != null ? m_low : (CmpFilter)m_expr;
            ProjectAttribute attr = cmp.getReferencedAttribute();
            // String attributes are looked up in the text index table and all other types in the
            // numeric one.
            String tabName = attr.getType() == String.class ? "filter_index_txt" : "filter_index_num";
            builder.append(indent, "( SELECT DISTINCT proj_dbid FROM project_store.").append(tabName).append("\n");
            // The domain and attribute arguments are added right after their placeholders, which
            // keeps the bound arguments in text order.
            builder.append(indent, "   WHERE ddom_id = ? AND attr_type = ?").addArg(m_ddomId).addArg(attr);
            // Only the text table has address and contact columns. They must match the requested
            // types, or be NULL for attributes that are not address or contact attributes.
            if (attr.getType() == String.class) {
                if (!attr.isAddressOrContactAttribute()) {
                    builder.append(" AND addr_type IS NULL");
                } else {
                    builder.append(" AND addr_type = ?").addArg(m_options.getAddressType());
                }
                if (!attr.isContactAttribute()) {
                    builder.append(" AND contact_type IS NULL");
                } else {
                    builder.append(" AND contact_type = ?").addArg(m_options.getContactType());
                }
            }
            builder.append(" AND ");
            build(builder, cmp);
            if (m_high != null) {
                builder.append(" AND ");
                build(builder, m_high);
            }
            builder.append(" )");
        }

        // TODO[variant]: Rewrite as a LIKE operator if applicable.
        private void build(StmtBuilder builder, CmpFilter node)
        {
            ProjectAttribute attr = node.getReferencedAttribute();
            boolean ignCase = (attr.getType() == String.class && node.getIgnoreCase());
            PFOperator op = node.getOperator();
            String opName = s_opNames.get(op);
            builder.append(ignCase ? "field_value_lc" : "field_value").append(opName).append("?");
            PFValueNode<?> rhs = node.getRHS();
            if (attr.getType() == String.class) {
                String sval = rhs.as(String.class).getValue();
                if (ignCase) {
                    sval = JDBCProjectSchema.normalizeCase(sval);
                }
                // LIKE patterns are translated to SQL syntax after case normalization, so the
                // escape characters added by the translation are not case-normalized.
                if (op == PFOperator.Like || op == PFOperator.NotLike) {
                    sval = Schema.rewriteAsSQLPattern(sval);
                }
                builder.addArg(sval);
            } else {
                long lval;
                if (attr.getType() == Instant.class) {
                    lval = rhs.as(Instant.class).getValue().toEpochMilli();
                } else if (attr.getType() == LocalDate.class) {
                    lval = rhs.as(LocalDate.class).getValue().toEpochDay();
                } else if (attr.getType() == ProjectState.class) {
                    lval = rhs.as(ProjectState.class).getValue().getDBValue();
                } else {
                    throw new AssertionError(attr.getType());
                }
                builder.addArg(lval);
            }
        }
    }

    /**
     * Reorders and slices an argument list in place. It shares the list with the owning logic
     * node, so all edits are visible there.
     */
    private static final class ArgumentGrouping
    {
        private final ArrayList<PFNode> m_args;
        /**
         * Start position of the group returned last. The next search begins at this position plus
         * that group's current size.
         */
        private int m_lastIdx;
        /**
         * The last returned group, a subList view. Its size reflects any edits made through it
         * before the next call.
         */
        private List<PFNode> m_lastGroup = Immutable.emptyList();

        ArgumentGrouping(ArrayList<PFNode> args) {
            m_args = args;
        }

        void groupByAttributeReference()
        {
            final ArrayList<PFNode> args = m_args;
            int idx0 = 0;
            // Moves each later argument on the same attribute to just after the current one. For
            // example, [A1, B, A2] becomes [A1, A2, B]. The check starts at idx0 + 2 because an
            // equal neighbour at idx0 + 1 is already in place.
            for (int max = args.size(); idx0 < max - 2; ++idx0) {
                // Move arguments with the same referenced attribute together.
                ProjectAttribute idxAttr = getReferencedAttribute(args.get(idx0));
                if (idxAttr == null) {
                    continue;
                }
                for (int idx1 = idx0 + 2; idx1 < max; ++idx1) {
                    PFNode arg = args.get(idx1);
                    if (getReferencedAttribute(arg) == idxAttr) {
                        // Removing and then inserting at a smaller index restores the shifted
                        // positions, so idx1 continues with the next unexamined argument.
                        args.remove(idx1);
                        args.add(++idx0, arg);
                    }
                }
            }
        }

        /**
         * True when each attribute occupies one contiguous run. Arguments without an attribute
         * split runs, so [A, x, A] gives false.
         */
        boolean isGroupedByAttributeReference()
        {
            ArrayList<PFNode> args = m_args;
            EnumSet<ProjectAttribute> attrSet = EnumSet.noneOf(ProjectAttribute.class);
            int idx = 0, max = args.size();
            while (idx < max) {
                ProjectAttribute attr = getReferencedAttribute(args.get(idx));
                if (attr == null) {
                    ++idx;
                    continue;
                }
                if (!attrSet.add(attr)) {
                    return false;
                }
                // The empty body skips over the rest of the current run.
                while (++idx < max && getReferencedAttribute(args.get(idx)) == attr) { }
            }
            return true;
        }

        /**
         * Returns the next run of same-attribute arguments after the previous group, as a view
         * into the shared list, or an empty list at the end. With skipSingular set, runs of one
         * are passed over. The unchecked cast holds because only FilterNode arguments report an
         * attribute.
         */
        @SuppressWarnings({"unchecked", "rawtypes"})
        List<FilterNode> nextGroup(boolean skipSingular)
        {
            assert isGroupedByAttributeReference();
            ArrayList<PFNode> args = m_args;
            int start, end;
            start = m_lastIdx + m_lastGroup.size();
            List<FilterNode> nextGroup = Immutable.emptyList();
            for (int max = args.size(); start < max; start = end) {
                ProjectAttribute attr = getReferencedAttribute(args.get(start));
                // Arguments without an attribute are stepped over one at a time and never start a
                // group.
                if (attr == null) {
                    end = start + 1;
                    continue;
                }
                end = start + 1;
                while (end < max && getReferencedAttribute(args.get(end)) == attr) {
                    ++end;
                }
                if (!skipSingular || end - start > 1) {
                    nextGroup = (List)args.subList(start, end);
                    break;
                }
            }
            // Recorded even when nothing is found, so later calls continue returning the empty
            // list.
            m_lastIdx = start;
            m_lastGroup = (List)nextGroup;
            return nextGroup;
        }

        private static ProjectAttribute getReferencedAttribute(PFNode node) {
            // Non-filter nodes, such as constants, never join a group.
            return (node instanceof FilterNode) ? ((FilterNode)node).getReferencedAttribute() : null;
        }
    }

    //#################################################################################################################
    // Static Data
    //#################################################################################################################

    private static final EnumMap<PFOperator, String> s_opNames;

    //#################################################################################################################
    // Static Initialization
    //#################################################################################################################

    static {
        // SQL operator spellings padded with spaces, shared by the main WHERE clause and the index
        // subqueries. Between, Not and the logic operators have no entry, because they are emitted
        // elsewhere.
        EnumMap<PFOperator, String> opNames = new EnumMap<PFOperator, String>(PFOperator.class);
        opNames.put(PFOperator.Equal, " = ");
        opNames.put(PFOperator.NotEqual, " <> ");
        opNames.put(PFOperator.Less, " < ");
        opNames.put(PFOperator.LessEqual, " <= ");
        opNames.put(PFOperator.Greater, " > ");
        opNames.put(PFOperator.GreaterEqual, " >= ");
        opNames.put(PFOperator.Distinct, " IS DISTINCT FROM ");
        opNames.put(PFOperator.NotDistinct, " IS NOT DISTINCT FROM ");
        opNames.put(PFOperator.Like, " LIKE ");
        opNames.put(PFOperator.NotLike, " NOT LIKE ");
        s_opNames = opNames;
    }
}
