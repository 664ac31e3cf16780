/*
 * Builds one validated, immutable node of a boolean project filter expression: an operator applied
 * to argument nodes, which may be attribute nodes, value nodes or nested filters. The convenience
 * constructors wrap a ProjectAttribute in a PFAttributeNode or pack one to three nodes into a
 * list. All of them end in the list constructor, which checks arity and argument types. The node
 * reports Boolean as its type, so it can be an argument of another filter, and it gathers
 * referenced attributes by recursing into its arguments.
 */
package egr.eai.project.store;

import egr.generic.Immutable;
import egr.generic.ImmutableList;
import egr.generic.NullArgumentException;
import egr.generic.gdr.convert.annotation.GDCElement;
import egr.generic.gdr.convert.annotation.GDCType;

import java.util.EnumSet;
import java.util.List;
import java.util.Locale;

@GDCType(
        extensible = false,
        factoryClass = ProjectFilter.GDCFactory.class,
        module = "egr.eai.rpc.project.store",
        uuid = "ce2c0af2-a88b-4d97-8f04-78a446305dac")
public final class ProjectFilter extends PFNode {
    /**
     * Attribute-versus-value shortcut: the attribute, wrapped in a PFAttributeNode, becomes the
     * first argument and the value the second, so only an operator of arity 2 accepts it.
     */
    public ProjectFilter(PFOperator op, ProjectAttribute attr, PFValueNode<?> value) {
        this(op, new PFAttributeNode(attr), value);
    }

    public ProjectFilter(PFOperator op, ProjectAttribute attr, PFValueNode<?> value, boolean ignoreCase) {
        this(op, new PFAttributeNode(attr), value, ignoreCase);
    }

    public ProjectFilter(PFOperator op, ProjectAttribute attr, PFValueNode<?> value0, PFValueNode<?> value1) {
        this(op, new PFAttributeNode(attr), value0, value1);
    }

    public ProjectFilter(PFOperator op, ProjectAttribute attr, PFValueNode<?> value0, PFValueNode<?> value1, boolean ignoreCase) {
        this(op, new PFAttributeNode(attr), value0, value1, ignoreCase);
    }

    public ProjectFilter(PFOperator op, PFNode arg0) {
        this(op, Immutable.singletonList(arg0));
    }

    public ProjectFilter(PFOperator op, PFNode arg0, boolean ignoreCase) {
        this(op, Immutable.singletonList(arg0), ignoreCase);
    }

    public ProjectFilter(PFOperator op, PFNode arg0, PFNode arg1) {
        this(op, Immutable.asList(arg0, arg1));
    }

    public ProjectFilter(PFOperator op, PFNode arg0, PFNode arg1, boolean ignoreCase) {
        this(op, Immutable.asList(arg0, arg1), ignoreCase);
    }

    public ProjectFilter(PFOperator op, PFNode arg0, PFNode arg1, PFNode arg2) {
        this(op, Immutable.asList(arg0, arg1, arg2));
    }

    public ProjectFilter(PFOperator op, PFNode arg0, PFNode arg1, PFNode arg2, boolean ignoreCase) {
        this(op, Immutable.asList(arg0, arg1, arg2), ignoreCase);
    }

    public ProjectFilter(PFOperator op, List<PFNode> args) {
        this(op, args, false);
    }

    /**
     * A null list or a null element is rejected before the arity check. For example, an operator
     * of arity 2 given three nodes fails with "expected 2, got 3".
     */
    public ProjectFilter(PFOperator op, List<PFNode> args, boolean ignoreCase) {
        if (op == null) throw new NullArgumentException("op");
        if (args == null || args.stream().anyMatch(a -> a == null)) throw new NullArgumentException("args");

        if (op.getArity() != args.size()) {
            throw new IllegalArgumentException(String.format(Locale.ROOT, "wrong number of arguments for operator '%s' (expected %d, got %d)",
                    op, op.getArity(), args.size()));
        }

        List<Class<?>> argTypes = op.getArgumentTypes();
        Class<?> commonType = null;
        boolean argTypeMismatch = false;

        // Only the first argument is tested against the operator's argument types, either by exact
        // match or as a subclass of one of them. Each later argument must have exactly the first
        // one's class, so a subclass there is rejected. With no arguments nothing is checked.
        for (PFNode arg : args) {
            if (commonType == null) {
                commonType = arg.getType();
                final Class<?> type = commonType;

                if (argTypes.contains(commonType) == false &&
                        argTypes.stream().anyMatch(t -> t.isAssignableFrom(type)) == false) {
                    // no argument type matches given argument (node)
                    // -> this breaks the loop
                    argTypeMismatch = true;
                    break;
                }
            }
            else if (arg.getType() != commonType) {
                // the argument (node) type is not the same as of the previous nodes
                // -> this breaks the loop
                argTypeMismatch = true;
                break;
            }
        }

        if (argTypeMismatch) {
            // Lists the simple class names of all arguments in order; for example, String and
            // Integer nodes give "(String, Integer)".
            StringBuilder sb = new StringBuilder();
            sb.append("argument type mismatch for operator '").append(op).append("' (");
            boolean first = true;

            for (PFNode arg : args) {
                if (first) first = false;
                else sb.append(", ");

                sb.append(arg.getType().getSimpleName());
            }

            sb.append(")");
            throw new IllegalArgumentException(sb.toString());
        }

        m_op         = op;
        m_args       = Immutable.copy(args);
        m_ignoreCase = ignoreCase;
    }

    /* (non-Javadoc)
     * @see egr.eai.project.store.PFNode#getType()
     */
    @Override
    public Class<?> getType() {return Boolean.class;}

    /* (non-Javadoc)
     * @see egr.eai.project.store.PFNode#getReferencedAttributes(java.util.EnumSet)
     */
    @Override
    public void getReferencedAttributes(EnumSet<ProjectAttribute> attrSet) {
        // Nested filters recurse, so one EnumSet collects the attributes of the whole tree.
        for (PFNode arg : m_args) arg.getReferencedAttributes(attrSet);
    }

    @GDCElement(id = 5)
    public PFOperator getOperator() {return m_op;}

    /**
     * Comes from the operator, so it gives the accepted types, not the types of the actual
     * arguments.
     */
    public List<Class<?>> getArgumentTypes() {return m_op.getArgumentTypes();}

    @GDCElement(id = 6)
    public List<PFNode> getArguments() {return m_args;}

    @GDCElement(id = 7, defaultValue = "false")
    public boolean getIgnoreCase() {return m_ignoreCase;}

    /**
     * Builds through the validating list constructor, so a filter made from these fields passes
     * the same arity and type checks as one built in code.
     */
    static final class GDCFactory {
        public PFOperator operator;
        public List<PFNode> arguments;
        public boolean ignoreCase;

        ProjectFilter createInstance() {
            return new ProjectFilter(operator, arguments, ignoreCase);
        }
    }

    private final PFOperator m_op;
    private final ImmutableList<PFNode> m_args;
    private final boolean m_ignoreCase;
}
