/*
 * Represents a relation object of the product database, identified by id, relation type and
 * domain, and holds its relations in the order they were added. CacheKey combines the product
 * database instance with the same three values so that equal lookups find one cached object.
 */
package egr.eai.impl.product.ocd;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

final class OCDRelationObj
{
	private final OCDProductDb m_prodDb;
	private final int m_relObjId;
	private final RelType m_type;
	private final RelDomain m_domain;
	
	private final ArrayList<OCDRelation> m_relations;
	
	OCDRelationObj(OCDProductDb prodDb, int relObjId, RelType type, RelDomain domain)
	{
		assert prodDb != null;
		assert type != null;
		assert domain != null;
		
		m_prodDb=prodDb;
		m_relObjId=relObjId; m_type=type; m_domain=domain;
		
		m_relations=new ArrayList<>();
	}
	
	OCDProductDb getProductDb() { return m_prodDb; }
	
	int getRelObjId() { return m_relObjId; }
	RelType getType() { return m_type; }
	RelDomain getDomain() { return m_domain; }
	
	boolean hasRelations() { return !m_relations.isEmpty(); }
	/**
	 * A read-only view of the live list, so relations added later appear in it.
	 */
	List<OCDRelation> getRelations() { return Collections.unmodifiableList(m_relations); }
	
	
	// ************************************************************************
	// ***** Special package-local methods
	// ************************************************************************
	
	void _addRelation(OCDRelation r)
	{
		assert r != null;
		m_relations.add(r);
	}
	
	
	// ************************************************************************
	// ***** Cache key
	// ************************************************************************
	
	static final class CacheKey
	{
		private final OCDProductDb m_prodDb;
		private final int m_relObjId;
		private final RelType m_type;
		private final RelDomain m_domain;
		
		CacheKey(OCDProductDb prodDb, int relObjId, RelType type, RelDomain domain)
		{
			assert prodDb != null;
			assert type != null;
			assert domain != null;
			m_prodDb=prodDb; m_relObjId=relObjId;
			m_type=type; m_domain=domain;
		}
		
		@Override
		public boolean equals(Object other)
		{
			if ((other instanceof CacheKey)==false) return false;
			CacheKey that=(CacheKey)other;
			// All four fields must match, with the database compared by identity and the type and
			// domain by reference.
			return (m_prodDb==that.m_prodDb && m_relObjId==that.m_relObjId
				&& m_type==that.m_type && m_domain==that.m_domain);
		}
		
		@Override
		public int hashCode()
		{
			// Combines the fields with multiplier 23 starting from 5; the id enters as its raw int
			// value.
			int hash=5;
			hash=23*hash+m_prodDb.hashCode();
			hash=23*hash+m_relObjId;
			hash=23*hash+m_type.hashCode();
			hash=23*hash+m_domain.hashCode();
			return hash;
		}
	
	} // class CacheKey

}
