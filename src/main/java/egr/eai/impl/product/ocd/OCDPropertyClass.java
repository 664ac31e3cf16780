/*
 * Collects the properties of one property class of a product database, keeping them in append
 * order for listing and in a map by name for lookup. After loading, sortProperties orders the list
 * by position, and the flag methods pass mandatory and optional settings on to the contained
 * properties. CacheKey identifies a class by its product database instance and class name.
 */
package egr.eai.impl.product.ocd;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;

final class OCDPropertyClass
{
	private final OCDProductDb m_prodDb;
	private final String m_propClass;
	
	private final ArrayList<OCDProperty> m_ocdProps;
	private final HashMap<String,OCDProperty> m_propMap;
	
	OCDPropertyClass(OCDProductDb prodDb, String propClass)
	{
		assert prodDb != null;
		assert propClass != null;
		
		m_prodDb=prodDb; m_propClass=propClass;
		m_ocdProps=new ArrayList<>();
		m_propMap=new HashMap<>();
	}
	
	
	OCDProductDb getProductDb() { return m_prodDb; }
	String getPropClass() { return m_propClass; }
	/**
	 * A read-only view of the live list, so later appends and sorting show through it.
	 */
	List<OCDProperty> getProperties() { return Collections.unmodifiableList(m_ocdProps); }
	
	
	// ************************************************************************
	// ***** Special package-local methods
	// ************************************************************************
	
	void expectedPropertyCount(int count)
	{
		m_ocdProps.ensureCapacity(count);
	}
	void appendProperty(OCDProperty p)
	{
		m_ocdProps.add(p);
		// A repeated name stays in the list twice, but the map keeps only the last property with
		// that name.
		m_propMap.put(p.getPropName(),p);
	}
	void sortProperties()
	{
		Collections.sort(m_ocdProps,new Comparator<OCDProperty>()
		{
			@Override
			public int compare(OCDProperty propI, OCDProperty propJ)
			{
				// Ascending position; Collections.sort is stable, so equal positions keep their
				// append order.
				return propI.getPosition()-propJ.getPosition();
			}
		});
	}
	
	
	// ************************************************************************
	// ***** Mandatory / Optional Flags
	// ************************************************************************
	
	void resetAllToMandatory()
	{
		for (OCDProperty p : m_ocdProps)
		{
			p.resetToMandatory();
		}
	}
	
	// if property is unknown, then nothing is done
	void setToOptional(String prop, String nSelTextId)
	{
		assert prop != null;
		assert nSelTextId != null;
		
		OCDProperty p=m_propMap.get(prop);
		if (p==null) return;
		p.setToOptional(nSelTextId);
	}
	
	void fixMandatoryFlag()
	{
		for (OCDProperty p : m_ocdProps)
		{
			p.fixMandatoryFlag();
		}
	}


	// ************************************************************************
	// ***** Cache key
	// ************************************************************************
	
	static final class CacheKey
	{
		private final OCDProductDb m_prodDb;
		private final String m_propClass;
		
		CacheKey(OCDProductDb prodDb, String propClass)
		{
			assert prodDb != null;
			assert propClass != null;
			m_prodDb=prodDb; m_propClass=propClass;
		}
		
		@Override
		public boolean equals(Object other)
		{
			if ((other instanceof CacheKey)==false) return false;
			CacheKey that=(CacheKey)other;
			// The database is compared by identity, so the same class name in two database
			// instances gives two different keys; hashCode stays consistent because an identical
			// object has the same hash code.
			return (m_prodDb==that.m_prodDb && m_propClass.equals(that.m_propClass));
		}
		
		@Override
		public int hashCode()
		{
			int hash=5;
			hash=89*hash+m_prodDb.hashCode();
			hash=89*hash+m_propClass.hashCode();
			return hash;
		}
		
	} // class CacheKey

}
