/*
 * Lets an element report its traceable children and its definition references to a Collector.
 * Implementers of Collector need only the single-value addChild and addRef. The default methods
 * skip empty Optionals and walk iterators, rejecting null entries.
 */
package egr.eai.impl.product.gldf.model.types;

import java.util.Iterator;
import java.util.Objects;
import java.util.Optional;

public
interface TraceableElement
{

    public
    interface Collector
    {

        <ElemT extends XMLElement & TraceableElement>
        void addChild(ElemT child);

        default
        <ElemT extends XMLElement & TraceableElement>
        void addChild(final Optional<ElemT> child)
        {
            if (child.isPresent()) addChild(child.get());
        }

        default
        <ElemT extends XMLElement & TraceableElement>
        void addChildren(final Iterator<ElemT> children)
        {
            while (children.hasNext())
            {
                // requireNonNull makes a null entry fail here, with a NullPointerException at the
                // iterator, rather than inside addChild.
                addChild(Objects.requireNonNull(children.next()));
            }
        }


        void addRef(DefinitionReference<?, ?> ref);

        default
        <T extends DefinitionReference<?, ?>>
        void addRef(final Optional<T> ref)
        {
            if (ref.isPresent()) addRef(ref.get());
        }

        default
        <T extends DefinitionReference<?, ?>>
        void addRefs(final Iterator<T> refs)
        {
            while (refs.hasNext())
            {
                // Same rule as addChildren: a null reference from the iterator throws
                // NullPointerException before addRef is called.
                addRef(Objects.requireNonNull(refs.next()));
            }
        }

    }


    void collectTraceableElements(Collector collect);

}  // interface TraceableElement
