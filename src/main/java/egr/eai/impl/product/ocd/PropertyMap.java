package egr.eai.impl.product.ocd;

import egr.eai.fw.ILogger;
import egr.eai.product.PropId;
import egr.eai.util.Logger;

import java.util.HashMap;

// ///////////////////////////////////////////////////////////////////////////
// PropertyMap

/** Maps properties to property keys. */
final class PropertyMap {
	
	// ==========
	// object functions
	// ==========

	PropertyMap(OCDProductDb prodDb) {
		assert(prodDb != null);

		m_prodDb = prodDb;
		m_propKeys = new HashMap<>();
	}

	// ==========
	// accessor functions
	// ==========

	/** Get the OCDProductDb instance. */
	OCDProductDb getProductDb() {
		return m_prodDb;
	}

	/** Return true if the map is empty. */
	boolean isEmpty() {
		return m_propKeys.isEmpty();
	}

	/** Get the property key of a property (empty string if not mapped). */
	String getPropKey(PropId prop) {
		String key = m_propKeys.get(prop);
		// Unmapped properties give "", never null.
		return (key != null) ? key :  "";
	}

	// ==========
	// input functions
	// ==========

	/** Add a property key for the property given by group and name. */
	void _addMapping(String grpName, String propName, String propKey) {
		assert(grpName != null);
		assert(propName != null);
		assert(propKey != null);

		// put returns the previous key, if any
		String oldId = m_propKeys.put(new PropId(grpName, propName), propKey);

		// Errors (debug)
		if (Constants.OCD_REL_DEBUG != 0 && oldId != null && !oldId.equals(propKey)) {
			ILogger log = (ILogger) Logger.get(m_prodDb.getApp(), LOG_FACILITY.get());
			log.info("property map of '%s' has conflicting property keys for property '%s.%s'",
					m_prodDb.getPackageId(), grpName, propName);
		}
	}
	
	// ==========
	// Data
	// ==========

	private final OCDProductDb m_prodDb;
	private final HashMap<PropId, String> m_propKeys;

	// ==========
	// Helper classes
	// ==========

	static final class CacheKey {
		
		/**
		 * Keyed by class: the article id stays empty, so class keys never equal article keys
		 * unless both strings are empty.
		 */
		CacheKey(OCDProductDb prodDb, String className) {
			assert(prodDb != null);
			assert(className != null);

			m_prodDb = prodDb;
			m_artClass = className;
			m_articleId = "";
		}

		CacheKey(OCDProductDb prodDb, OCDArticle article) {
			assert(prodDb != null);

			m_prodDb = prodDb;
			m_artClass = "";
			m_articleId = article.getArticleId();
		}

		@Override
		public boolean equals(Object arg) {
			if (!(arg instanceof CacheKey)) {
				return false;
			}
			CacheKey key = (CacheKey) arg;

			// The product database is compared by identity, the strings by value.
			return m_prodDb == key.m_prodDb 
				&& m_artClass.equals(key.m_artClass)
				&& m_articleId.equals(key.m_articleId);
		}

		@Override
		public int hashCode() {
			// Combines the three fields as ((7 * 17 + db) * 17 + class) * 17 + article, with int
			// overflow wrapping.
			return 17 * (
				17 * (
				17 * 7
					+ m_prodDb.hashCode()
				) + m_artClass.hashCode()
			) + m_articleId.hashCode();
		}

		// ==========
		// Data
		// ==========

		private final OCDProductDb m_prodDb;
		private final String m_artClass; // empty when keyed by article
		private final String m_articleId; // empty when keyed by class

	} // PropertyMap.CacheKey

} // PropertyMap
