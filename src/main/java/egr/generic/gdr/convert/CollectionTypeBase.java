/*
 * Shares encode, decode and close logic among collection datatypes. The element Datatype is not
 * known at construction; it is bound in resolveReferencedTypes, which must run before encode,
 * decode or autoClose. Subclasses supply newInstance, which decode fills one element at a time.
 */
package egr.generic.gdr.convert;

import egr.generic.gdr.GDRDecoder;
import egr.generic.gdr.GDRDecodingException;
import egr.generic.gdr.GDREncoder;
import egr.generic.gdr.GDREncodingException;

import java.util.Collection;
import java.util.Iterator;

abstract class CollectionTypeBase<E,T extends Collection<E>> extends TemplateType<T> {
	private final CollectionTypeInfoBase<E,T> m_collTypeInfo;
	private final TypeInfo<E> m_elemTypeInfo;
	/**
	 * Null until resolveReferencedTypes sets it from the build context.
	 */
	private Datatype<E> m_elemType;
	
	protected CollectionTypeBase(CollectionTypeInfoBase<E,T> tinfo) {
		super(tinfo);
		
		TypeInfo<E> elemTypeInfo = tinfo.getElementTypeInfo();

		m_collTypeInfo = tinfo;
		m_elemTypeInfo = elemTypeInfo;
	}


	/**
	 * Closes each element through the element Datatype. After a failure it still tries the rest,
	 * then rethrows the first failure; the element that failed is not retried.
	 */
	@Override public final void autoClose(T coll) throws Exception {
		Iterator<E> it = coll.iterator();
		try {
			while(it.hasNext()) {
				m_elemType.autoClose(it.next());
			}
		} catch(Throwable thr) {
			// still close the remaining elements, keeping their failures as suppressed
			while(it.hasNext()) {
				try {
					m_elemType.autoClose(it.next());
				} catch(Throwable thr2) {
					thr.addSuppressed(thr2);
				}
			}
			throw thr;
		}
	}
	@Override public final void encode(GDREncoder encoder, T rawValue) throws GDREncodingException {
		encoder.encodeArray(rawValue,m_elemType);
	}
	@Override public T decode(GDRDecoder decoder) throws GDRDecodingException {
		T coll = newInstance();
		Datatype<E> elemType = m_elemType;
		
		decoder.beginOfArray();
		// Elements are added in array order until the decoder reports the end, so an empty array
		// yields an empty new instance.
		while(!decoder.tryEndOfArray()) {
			coll.add(elemType.decode(decoder));
		}
		
		return coll;
	}


	abstract protected T newInstance() throws GDCInstantiationException;
	
	@Override final void resolveReferencedTypes(GDCContext.Builder ctx) throws GDCException {
		// Obtains the element Datatype from the context, registering it there if it is not yet
		// known.
		m_elemType = ctx.getOrAddTypeImpl(m_elemTypeInfo);
	}
	
	protected final TypeInfo<E> getElementTypeInfo() {
		return m_elemTypeInfo;
	}
	protected final Datatype<E> getElementType() {
		return m_elemType;
	}
}
