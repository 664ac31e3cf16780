/*
 * Walks a GLDF model from its root and gathers the definitions that its references point at,
 * grouped by definition kind. Elements wait in a queue and report their children through addChild
 * and their references through addRef. References are resolved in rounds until no round finds new
 * elements. Within each kind, equal definitions share one Definition entry that lists every
 * reference, with the target slot it fills, so that targets can later be rewritten through
 * Reference.setTarget. The queues are drained by collect, so a Collector is meant for one pass.
 */
package egr.eai.impl.product.gldf;

import egr.eai.impl.product.gldf.model.Root;
import egr.eai.impl.product.gldf.model.gendefs.GeneralDefinition;
import egr.eai.impl.product.gldf.model.types.DefinitionReference;
import egr.eai.impl.product.gldf.model.types.DualDefinitionReference;
import egr.eai.impl.product.gldf.model.types.TraceableElement;
import egr.eai.impl.product.gldf.model.types.XMLElement;
import egr.generic.IdentityHashSet;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

class Collector implements TraceableElement.Collector
{
    private final ArrayDeque<TraceableElement> m_pendingElems
        = new ArrayDeque<>();

    private final ArrayDeque<DefinitionReference<?, ?>> m_pendingRefs
        = new ArrayDeque<>();

    /**
     * Membership uses identity, so separate but equal elements are each visited once.
     */
    private final IdentityHashSet<XMLElement> m_seen = new IdentityHashSet<>();

    /**
     * An EnumMap, so the map returned by collect iterates kinds in declaration order.
     */
    private final EnumMap<GeneralDefinition.DefinitionKind, DefinitionSet> m_defs
        = new EnumMap<>(GeneralDefinition.DefinitionKind.class);

    Collector(final Root root)
    {
        m_pendingElems.add(root);
    }

    @Override
    public <ElemT extends XMLElement & TraceableElement>
        void addChild(final ElemT elem)
    {
        // The add fails for an element already seen, so addChild queues each element at most once.
        if (m_seen.add(elem))
            m_pendingElems.add(elem);
    }

    @Override
    public void addRef(final DefinitionReference<?, ?> ref)
    {
        // References are not deduplicated; a reference reported twice is recorded twice.
        m_pendingRefs.add(ref);
    }

    Map<GeneralDefinition.DefinitionKind, DefinitionSet> collect()
    {
        // Alternate between draining pending elements and pending references
        // until resolving references no longer discovers new elements.
        for (;;)
        {
            TraceableElement elem;

            while ((elem = m_pendingElems.poll()) != null)
                elem.collectTraceableElements(this);

            DefinitionReference<?, ?> ref;

            // Each reference can report further elements into m_pendingElems while it is
            // processed, which forces another round of the outer loop.
            while ((ref = m_pendingRefs.poll()) != null)
            {
                ref.collectTraceableElements(this);

                final GeneralDefinition<?> def1 = ref.getTarget(null);

                addDefinition(def1, ref, false);

                // The second target of a dual reference is recorded with dualRef set, so that
                // retargeting writes the second slot rather than the first.
                if (ref instanceof final DualDefinitionReference<?, ?, ?> dualRef)
                {
                    final GeneralDefinition<?> def2 = dualRef.getTarget2(null);

                    addDefinition(def2, ref, true);
                }
            }

            // m_pendingRefs is already empty here, so an empty element queue means the walk is
            // complete.
            if (m_pendingElems.isEmpty())
                break;
        }

        // Only the outer map is read-only; the DefinitionSets inside it are the collector's own
        // objects.
        return Collections.unmodifiableMap(m_defs);
    }

    private void addDefinition(final GeneralDefinition<?> def, final DefinitionReference<?, ?> ref,
        final boolean dualRef)
    {
        m_defs.computeIfAbsent(def.getKind(), __ -> new DefinitionSet())
            .add(def, ref, dualRef);
    }

    /**
     * A reference paired with the target slot, first or second, that points at a definition.
     */
    static final class Reference
    {
        private final DefinitionReference<?, ?> m_ref;

        private final boolean m_dualRef;

        private Reference(final DefinitionReference<?, ?> ref, final boolean dualRef)
        {
            m_ref = ref;

            m_dualRef = dualRef;
        }

        void setTarget(final GeneralDefinition<?> def)
        {
            if (m_dualRef)
                setTarget2((DualDefinitionReference<?, ?, ?>) m_ref, def);
            else
                setTarget(m_ref, def);
        }

        private <DefT extends GeneralDefinition<DefT>> void setTarget(
            final DefinitionReference<?, DefT> ref, final GeneralDefinition<?> def)
        {
            final var targetType = ref.getTargetType();

            // The definition is cast through the reference's own target type before it is set.
            ref.setTarget(targetType.cast(def));
        }

        private <DefT extends GeneralDefinition<DefT>>
            void setTarget2(final DualDefinitionReference<?, ?, DefT> ref,
                final GeneralDefinition<?> def)
        {
            final var target2Type = ref.getTargetType2();

            ref.setTarget2(target2Type.cast(def));
        }
    }

    /**
     * One definition and every reference to it. The first reference is supplied at construction,
     * so the list of references is never empty.
     */
    static final class Definition
    {
        private final GeneralDefinition<?> m_def;

        private final ArrayList<Reference> m_refs = new ArrayList<>();

        private Definition(final GeneralDefinition<?> def,
            final DefinitionReference<?, ?> ref, final boolean dualRef)
        {
            m_def = def;

            m_refs.add(new Reference(ref, dualRef));
        }

        private void addRef(final DefinitionReference<?, ?> ref, final boolean dualRef)
        {
            m_refs.add(new Reference(ref, dualRef));
        }

        GeneralDefinition<?> get()
        {
            return m_def;
        }

        List<Reference> refs()
        {
            return Collections.unmodifiableList(m_refs);
        }
    }

    static final class DefinitionSet
    {
        private final ArrayList<Definition> m_defs = new ArrayList<>();

        /**
         * Linear search by equals, so the first equal entry gets the reference. Adding three equal
         * definitions, for example, yields one Definition with three references; the cost is
         * quadratic in the set size.
         */
        private void add(final GeneralDefinition<?> def,
            final DefinitionReference<?, ?> ref, final boolean dualRef)
        {
            int index = -1;

            for (int i = 0; i < m_defs.size() && index == -1; i++)
                if (def.equals(m_defs.get(i).m_def))
                    index = i;

            if (index == -1)
            {
                m_defs.add(new Definition(def, ref, dualRef));
            }
            else
            {
                final Definition equivDef = m_defs.get(index);

                equivDef.addRef(ref, dualRef);
            }
        }

        List<Definition> get()
        {
            return Collections.unmodifiableList(m_defs);
        }
    }
}
