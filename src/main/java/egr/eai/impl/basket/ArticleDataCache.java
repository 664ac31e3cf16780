/*
 * Caches extra article data and per-language display data, keyed by the configuration's digest, in
 * weak-reference caches. Configurations that are not cacheable bypass both caches: lookups return
 * null and inserts hand back the data they were given.
 */
package egr.eai.impl.basket;

import egr.eai.ofml.xoi.ArticleConfiguration;
import egr.eai.ofml.xoi.ArticleDisplayData;
import egr.eai.ofml.xoi.ExtraArticleData;
import egr.generic.Digest;
import egr.generic.Pair;
import egr.generic.WeakReferenceCache;

final class ArticleDataCache
{
	private final WeakReferenceCache<Digest, ExtraArticleData> m_extraData =
		new WeakReferenceCache<Digest, ExtraArticleData>(true);

	private final WeakReferenceCache<Pair<Digest, String>, ArticleDisplayData> m_displayData =
		new WeakReferenceCache<Pair<Digest, String>, ArticleDisplayData>(true);

	ExtraArticleData getExtraData(ArticleConfiguration config)
	{
		return config.isCacheable() ? m_extraData.get(config.getDigest()) : null;
	}

	ExtraArticleData insertExtraData(ArticleConfiguration config, ExtraArticleData extraData)
	{
		if (config.isCacheable()) return m_extraData.insert(config.getDigest(), extraData);
		else return extraData;
	}

	ArticleDisplayData getDisplayData(ArticleConfiguration config, String language)
	{
		// The language is part of the key, so one configuration has separate display data per
		// language.
		assert language != null;
		return config.isCacheable() ?
			m_displayData.get(new Pair<Digest, String>(config.getDigest(), language)) :
			null;
	}

	/**
	 * For cacheable configs the result is whatever the cache's insert returns; otherwise the given
	 * data comes back unchanged.
	 */
	ArticleDisplayData insertDisplayData(ArticleConfiguration config, String language, ArticleDisplayData data)
	{
		assert language != null;
		return config.isCacheable() ?
			m_displayData.insert(new Pair<Digest, String>(config.getDigest(), language), data) :
			data;
	}
}
