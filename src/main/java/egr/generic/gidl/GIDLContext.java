/*
 * Collects type and program definitions into modules keyed by qualified name and renders them as
 * GIDL text. addType and addProgram file each definition under its own module name, creating the
 * module on first use; getModule does the same after checking the name. writeIDL walks the modules
 * in first-insertion order, skipping the unnamed top-level module, and for each writes its type
 * definitions and then its programs, each group sorted by simple name, through an IDLWriter whose
 * indent level brackets every nested block. Datatype signatures are built with a predicate that
 * tells whether a type belongs to the module being written.
 */
package egr.generic.gidl;

import egr.generic.gdr.GDREncodingException;
import egr.generic.gdr.StringBuilderSink;
import egr.generic.gdr.convert.Datatype;
import egr.generic.gdr.json.JSONEncoder;
import egr.generic.rpc.RPCContext;

import java.io.IOException;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Represents a GIDL (generic IDL) context.
 */
public final class GIDLContext {
    /**
     * Gets the {@link ModuleDefinition} for the module with the specified name.
     *
     * @param name the module name, which must not be {@code null} and must be a
     * valid module name.
     * @return the {@link ModuleDefinition} item for the module, which will be empty if no
     * definitions have been added.
     *
     * @throws IllegalArgumentException if {@code name} does not supply a valid
     * module name.
     */
    public ModuleDefinition getModule(String name)
    {
        // isValidModuleName needs one or more dot-separated identifiers, so "a.b" passes while "",
        // "a." and "1a" fail; the empty top-level module name is therefore unreachable here.
        if (!Util.isValidModuleName(name))
        {
            throw new IllegalArgumentException("invalid module name");
        }
        return getModuleImpl(name);
    }

    /**
     * Adds an RPC program definition to this GIDL context.
     *
     * @param def the new program definition.
     *
     * @throws NullPointerException if {@code def} is {@code null}.
     */
    public void addProgram(ProgramDefinition def)
    {
        // The module key comes from the definition with no name check, so a definition whose
        // module name is empty goes into the top-level module, which writeIDL never writes.
        getModuleImpl(def.getModuleName()).addProgram(def);
    }

    /**
     * Adds a type definition to this GIDL context.
     *
     * @param def the new type definition.
     *
     * @throws NullPointerException if {@code def} is {@code null}.
     */
    public void addType(TypeDefinition def)
    {
        // Same routing as addProgram: the definition's own module name picks or creates the
        // module.
        getModuleImpl(def.getModuleName()).addType(def);
    }

    private Module getModuleImpl(String name)
    {
        // Creates each module at most once per name; the LinkedHashMap keeps first-insertion
        // order, which becomes the module order in the output.
        return m_modules.computeIfAbsent(name,
                                         k -> new Module(k));
    }

    /**
     * Writes this GIDL context to a {@link Writer} in GIDL format.
     *
     * @param writer the {@link Writer}.
     *
     * @throws IOException if an I/O error occurs.
     */
    public void writeIDL(Writer writer)
        throws IOException
    {
        // The wrapper starts at column 0 with no indent, so each module header begins at the left
        // margin.
        IDLWriter idlWriter = new IDLWriter(writer);
        // Cleared only when a module is actually written, so skipping the top-level module never
        // produces a leading blank line.
        boolean first = true;
        for (Module m : m_modules.values())
        {
            // Top-level names are assigned to a module with an empty name,
            // which is not written.
            if (m.getQName().isEmpty())
            {
                continue;
            }
            if (first)
            {
                first = false;
            }
            else
            {
                // Put an empty line between modules
                idlWriter.eol();
            }
            writeIDL(idlWriter, m);
        }
    }

    private void writeIDL(IDLWriter idlWriter,
                          Module module)
        throws IOException
    {
        // Header is "module a.b" with each dotted part keyword-escaped, then '{' alone on the next
        // line.
        idlWriter.append("module ").appendQName(module.getQName())
            .eol().append('{').eol();
        idlWriter.indent();

        // Sorting a copy leaves the module's own insertion order untouched.
        ArrayList<TypeDefinition> tdl = new ArrayList<>(module.getTypeDefinitions());
        // String.compareTo orders by UTF-16 code unit, so "Zeta" is written before "alpha".
        tdl.sort((lhs, rhs) -> lhs.getSimpleName().compareTo(rhs.getSimpleName()));

        // Shared with the program loop below, so one blank line separates every pair of
        // definitions, whether types or programs, with none before the first.
        boolean first = true;
        for (TypeDefinition td : tdl)
        {
            if (first)
            {
                first = false;
            }
            else
            {
                // Put an empty line between definitions
                idlWriter.eol();
            }

            // Cases are tried in order, so a definition implementing both interfaces is written as
            // a struct; any other kind of TypeDefinition raises AssertionError.
            switch (td)
            {
                case StructuredTypeDefinition std:
                    writeIDL(idlWriter, module, std);
                    break;

                case EnumTypeDefinition etd:
                    writeIDL(idlWriter, etd);
                    break;

                default:
                    throw new AssertionError(td.getClass());
            }
        }

        // Programs always follow all type definitions and are sorted the same way.
        ArrayList<ProgramDefinition> pdl = new ArrayList<>(module.getPrograms());
        pdl.sort((lhs, rhs) -> lhs.getSimpleName().compareTo(rhs.getSimpleName()));

        for (ProgramDefinition pd : pdl)
        {
            if (first)
            {
                first = false;
            }
            else
            {
                // Put an empty line between definitions
                idlWriter.eol();
            }
            writeIDL(idlWriter, module, pd);
        }

        // Unindenting before '}' puts the brace at the column of the module keyword, since
        // indentation is applied only when a line's first character is written.
        idlWriter.unindent().append('}').eol();
    }

    private void writeIDL(IDLWriter idlWriter,
                          Module module,
                          StructuredTypeDefinition std)
        throws IOException
    {
        // Attribute line, e.g. "[ uuid(...), extensible ]" for an extensible struct.
        idlWriter.append("[ uuid(").append(std.getTypeId().toString()).append(")");
        if (std.isExtensible())
        {
            idlWriter.append(", extensible");
        }
        idlWriter.append(" ]").eol();

        idlWriter.append("struct ").appendName(std.getSimpleName());
        // A null base, or a base whose qualified name is "Object", adds no inheritance clause.
        StructuredTypeDefinition base = std.getBaseTypeDefinition();
        if (base != null)
        {
            String qn = base.getQName();
            if (!qn.equals("Object"))
            {
                // contains checks both the module name and membership, so a same-named type filed
                // elsewhere still gets its qualified name.
                if (module.contains(base))
                {
                    // The base is in the same module, so use the short name.
                    qn = base.getSimpleName();
                }
                idlWriter.append(" : ").append(qn);
            }
        }
        idlWriter.eol().append('{').eol();
        idlWriter.indent();

        // Elements keep their list order; unlike definitions they are not sorted.
        List<ElementDefinition<?>> elementDefinitions = std.getElementDefinitions();
        for (ElementDefinition<?> elem: elementDefinitions)
        {
            writeIDL(idlWriter, module, elem);
        }

        idlWriter.unindent().append('}').eol();
    }

    private <T> void writeIDL(IDLWriter idlWriter,
                              Module module,
                              ElementDefinition<T> elem)
        throws IOException
    {
        Datatype<T> dt = elem.getType();
        // Produces "type name@id", e.g. "count@3" after the signature.
        idlWriter.append(dt.getSignature(module::contains)).append(' ')
            .appendNameAndId(elem.getName(), elem.getId());
        T defaultValue = elem.getDefaultValue();
        // A default is written only when the datatype reports it present, and then as its JSON
        // encoding after " = ".
        if (dt.isPresent(defaultValue))
        {
            idlWriter.append(" = ").append(encodeAsJSON(dt, defaultValue));
        }

        idlWriter.append(';').eol();
    }

    private void writeIDL(IDLWriter idlWriter,
                          EnumTypeDefinition etd)
        throws IOException
    {
        idlWriter.append("enum ").appendName(etd.getSimpleName()).append(" {").eol();
        idlWriter.indent();

        // Tracks the implicit id, previous id plus one starting from 0; an explicit "= id" is
        // written only when the actual id differs. Ids 0, 1, 5, 6 for A, B, C, D give "A", "B", "C
        // = 5", "D".
        int nextId = 0;
        Iterator<EnumValue> itidlWriter = etd.getEnumValues().iterator();
        while (itidlWriter.hasNext())
        {
            EnumValue ev = itidlWriter.next();
            idlWriter.appendName(ev.getName());
            int id = ev.getId();
            if (id != nextId)
            {
                idlWriter.append(" = ").append(Integer.toString(id));
            }
            nextId = id + 1;

            // Comma after every value but the last.
            if (itidlWriter.hasNext())
            {
                idlWriter.append(',');
            }
            idlWriter.eol();
        }

        idlWriter.unindent().append("}").eol();
    }

    private void writeIDL(IDLWriter idlWriter,
                          Module module,
                          ProgramDefinition program)
        throws IOException
    {
        // The context clause is added only when the program has a request context datatype.
        idlWriter.append("[ uuid(").append(program.getProgramId().toString()).append(')');
        Datatype<? extends RPCContext> dt = program.getRequestContext();
        if (dt != null)
        {
            String contextType = dt.getSignature(module::contains);
            idlWriter.append(", context(").append(contextType).append(")");
        }
        idlWriter.append(" ]").eol();

        idlWriter.append("program ").appendName(program.getSimpleName()).eol();
        idlWriter.append('{').eol();
        idlWriter.indent();

        boolean first = true;
        // Methods keep their list order and are separated by blank lines.
        for (MethodDefinition m : program.getMethods())
        {
            if (first)
            {
                first = false;
            }
            else
            {
                // Put an empty line between definitions
                idlWriter.eol();
            }
            writeIDL(idlWriter, module, m);
        }

        idlWriter.unindent().append('}').eol();
    }

    private void writeIDL(IDLWriter idlWriter,
                          Module module,
                          MethodDefinition m)
        throws IOException
    {
        // Modifiers are written in a fixed order: hidden before oneway.
        if (m.isHidden())
        {
            idlWriter.append("hidden ");
        }
        if (m.isOneWay())
        {
            idlWriter.append("oneway ");
        }
        idlWriter.append(m.getResultType().getSignature(module::contains));
        idlWriter.append(' ').appendNameAndId(m.getName(), m.getId()).append('(');

        Iterator<ParameterDefinition<?>> it = m.getParameterDefinitions().iterator();
        if (it.hasNext())
        {
            // Sets the indent to the column just past '(' so each parameter after a line break
            // aligns under the first; e.g. if '(' ends at column 20, later parameters start at
            // column 20. The returned old indent is restored once the list is done.
            int prevIndent = idlWriter.setIndent(idlWriter.getColumn());
            do
            {
                writeIDL(idlWriter, module, it.next());
                if (it.hasNext())
                {
                    // ',' and a newline separate parameters; the last parameter is followed
                    // directly by ')'.
                    idlWriter.append(',').eol();
                }
            } while (it.hasNext());

            idlWriter.setIndent(prevIndent);
        }

        idlWriter.append(')');

        List<Datatype<? extends Exception>> faultList = m.getUserFaults();
        if (!faultList.isEmpty())
        {
            // "throws" goes on its own line one level deeper than the method, and the indent is
            // then set to the column after "throws " so later fault types line up under the first.
            idlWriter.eol().indent().append("throws ");
            int prevIndent = idlWriter.setIndent(idlWriter.getColumn());
            boolean first = true;
            for (Datatype<? extends Exception> dt : faultList)
            {
                if (first)
                {
                    first = false;
                }
                else
                {
                    idlWriter.append(',').eol();
                }
                idlWriter.append(dt.getSignature(module::contains));
            }
            // Restoring the saved indent and then unindenting undoes the two changes in reverse
            // order, returning to the method's own level.
            idlWriter.setIndent(prevIndent);
            idlWriter.unindent();
        }

        idlWriter.append(';').eol();
    }

    private <T> void writeIDL(IDLWriter idlWriter,
                              Module module,
                              ParameterDefinition<T> pdef)
        throws IOException
    {
        // Only OUT and INOUT get a keyword; every other mode writes none.
        switch (pdef.getMode())
        {
            case OUT:
                idlWriter.append("out ");
                break;

            case INOUT:
                idlWriter.append("inout ");
                break;

            default:
                break;
        }

        idlWriter.append(pdef.getType().getSignature(module::contains))
            .append(' ').appendName(pdef.getName());
    }

    /**
     * Module view that stores programs and types by qualified name in insertion order.
     */
    private final class Module
        implements ModuleDefinition
    {
        @Override
        public String getQName()
        {
            return m_qname;
        }

        @Override
        public Collection<ProgramDefinition> getPrograms()
        {
            return m_programs.values();
        }

        @Override
        public Collection<TypeDefinition> getTypeDefinitions()
        {
            return m_types.values();
        }

        void addProgram(ProgramDefinition def)
        {
            // Adding a second definition with the same qualified name replaces the first but keeps
            // the original map position.
            m_programs.put(def.getQName(),
                           def);
        }

        void addType(TypeDefinition def)
        {
            m_types.put(def.getQName(),
                        def);
        }

        boolean contains(TypeDefinition def)
        {
            // True only when the module name matches and an equal definition is among this
            // module's types; programs are not considered.
            return def.getModuleName().equals(m_qname) &&
                m_types.values().contains(def);
        }

        // For internal use only.
        Module(String qname)
        {
            m_qname = qname;
        }

        private final String m_qname;
        private final Map<String, ProgramDefinition> m_programs = new LinkedHashMap<>();
        private final Map<String, TypeDefinition> m_types = new LinkedHashMap<>();
    }

    private <T> String encodeAsJSON(Datatype<T> dt,
                                    T value)
    {
        // Encodes the value into an in-memory sink, bracketed by beginEncoding and endEncoding,
        // and returns the resulting text.
        StringBuilderSink sink = new StringBuilderSink();

        try
        {
            JSONEncoder enc = new JSONEncoder(sink);
            enc.beginEncoding();
            dt.encode(enc,
                      value);
            enc.endEncoding();
        }
        catch (GDREncodingException ex)
        {
            // An encoding failure surfaces as an unchecked AssertionError, so callers need no
            // GDREncodingException handling.
            throw new AssertionError(ex);
        }

        return sink.toString();
    }

    /**
     * Keyed by module qualified name; the empty name holds top-level definitions.
     */
    private final Map<String, Module> m_modules = new LinkedHashMap<>();
}
