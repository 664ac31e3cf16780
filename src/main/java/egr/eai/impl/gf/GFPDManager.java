/*
 * Adapts a remote OFML product-data manager to the PDManager interface. initialize probes a fixed
 * list of manager classes in order and records the first one that the remote object reports being
 * an instance of. The query methods validate country, region and price-list arguments locally.
 * Where a package id is given, they make that package active in the shared context and then call
 * the remote method of the same name. Array results pass through wrapSequenceResult together with
 * the call's name and arguments.
 */
package egr.eai.impl.gf;

import egr.eai.dsr.PackageNotFoundException;
import egr.eai.fapi.FApiException;
import egr.eai.ofml.Name;
import egr.eai.ofml.NoSuchInterfaceException;
import egr.eai.ofml.OFMLException;
import egr.eai.ofml.ObjectNotFoundException;
import egr.eai.ofml.ObjectPath;
import egr.eai.ofml.oi.ArticleCodeType;
import egr.eai.ofml.oi.ArticlePackagingInfo;
import egr.eai.ofml.oi.ArticleTaxInfo;
import egr.eai.ofml.oi.PDManager;
import egr.eai.ofml.oi.Planning;
import egr.eai.ofml.oi.SearchArticleResult;
import egr.eai.ofml.oi.UpdateState;
import egr.eai.types.Version;
import egr.eai.util.IDCheck;
import egr.eai.util.PackageId;
import egr.generic.NullArgumentException;
import egr.generic.Strings;

import java.util.List;

/**
 * EAI wrapper for a PDManager object.
 */
final class GFPDManager extends GFObject implements PDManager {
	/**
	 * Order matters: the loop in initialize stops at the first match, so a class listed earlier
	 * wins when the object matches several.
	 */
	private static final Name[] s_pdManagerClasses = {XOI_PDManager02, XOI_PDManager01, XOI_PDManager, OI_PDManager};

	/**
	 * Set only by initialize, to the first class in s_pdManagerClasses that the object matches; it
	 * stays null until then.
	 */
	private Name m_pdManagerClass;

	/**
	 * Creates a new EAI PDManager object.
	 * 
	 * @param ctx			Context the object belongs to
	 * @param obj			The object path
	 */
	GFPDManager(GFContext ctx, ObjectPath obj) {
		super(ctx, obj);
	}

	/**
	 * Validate the wrapper.
	 */
	@Override
	void initialize() throws ObjectNotFoundException, NoSuchInterfaceException, OFMLException {
		try {
			for (Name clsName : s_pdManagerClasses) {
				if (m_gfCtx.<Boolean>callObject(boolean.class, m_obj, "isA", clsName)) {
					m_pdManagerClass = clsName;
					return;
				}
			}
			// Reached only when the object matches none of the listed classes.
			throw new NoSuchInterfaceException(m_obj, Planning.class);
		} catch (FApiException e) {
			// An FApiException raised while probing becomes ObjectNotFoundException only when the
			// object is missing; any other failure is rethrown as is.
			if (! m_gfCtx.objectExists(m_obj)) {
				throw new ObjectNotFoundException(m_obj);
			} else {
				throw e;
			}
		}
	}
	
	@Override
	public UpdateState checkUpdatability(PackageId masterProgram, String articleSpec, Version newMasterVersion,
			String country, String region, ArticleCodeType specificationType) throws PackageNotFoundException, OFMLException {
		// The package id combines the master program's manufacturer and program, the major number
		// of the new version and the article spec. For example, a new master version with major 3
		// selects that program's major-3 package. That package is made active before the remote
		// call, which receives the version in its string form.
		PackageId ccpId = PackageId.of(masterProgram.getManufacturer(), masterProgram.getProgram(), newMasterVersion.major(), articleSpec);
		getGFContext().setActivePackage(ccpId);
		return callMethod(UpdateState.class, "checkUpdatability", masterProgram, articleSpec, newMasterVersion.toString(), country, region, specificationType);
	}

	@Override
	public List<ArticleTaxInfo> getArticleTaxInfo(ObjectPath crcArticle, String country, String region) throws OFMLException {
		checkCountryArgument(country);
		checkRegionArgument(region);
		final Object[] args = {crcArticle, country, region};
		final ArticleTaxInfo[] taxInfos = callMethod(ArticleTaxInfo[].class, "getArticleTaxInfo", args);
		return wrapSequenceResult(taxInfos, "getArticleTaxInfo", args);
	}

	@Override
	public List<ArticleTaxInfo> getArticleTaxInfo(PackageId ccpId,
							String articleSpec, String configuration, String country, String region) throws PackageNotFoundException, OFMLException {
		checkCountryArgument(country);
		checkRegionArgument(region);
		// A partial package id is resolved to a full one first; the resolved id is both activated
		// and passed on, so the remote call and the active package agree.
		final PackageId realCcpId = m_gfCtx.resolvePartialPackageId(ccpId);
		m_gfCtx.setActivePackage(realCcpId);
		final Object[] args1 = {realCcpId, articleSpec, configuration};
		// The remote call takes a nested argument: the package, article spec and configuration
		// travel as one array in the first position, followed by country and region.
		final Object[] args2 = {args1, country, region};
		final ArticleTaxInfo[] taxInfos = callMethod(ArticleTaxInfo[].class, "getArticleTaxInfo", args2);
		return wrapSequenceResult(taxInfos, "getArticleTaxInfo", args2);
	}
	
	@Override
	public ArticlePackagingInfo getArticlePackagingInfo(ObjectPath crcArticle) throws OFMLException {
		return callMethod(ArticlePackagingInfo.class, "getArticlePackagingInfo", crcArticle);
	}

	@Override
	public List<SearchArticleResult> searchArticles(String criteria, List<PackageId> ccpIds, String priceList) throws OFMLException {
		// A null list and null elements are rejected before any remote call; an empty list passes
		// through.
		if (ccpIds == null) {
			throw new NullArgumentException("programs");
		}
		if (ccpIds.stream().anyMatch((id) -> (id == null))) {
			throw new NullArgumentException("element of 'programs'");
		}
		// An empty price list is treated like null, meaning no price list; a non-empty one is
		// checked with checkLanguageArgument before it is sent.
		if (priceList != null) {
			if (priceList.isEmpty()) {
				priceList = null;
			} else {
				checkLanguageArgument(priceList);
			}
		}
		final Object[] args = {criteria, ccpIds, priceList};
		final SearchArticleResult[] results = callMethod(SearchArticleResult[].class, "searchArticles", args);
		return wrapSequenceResult(results, "searchArticles", args);
	}

	static void checkRegionArgument(String region) {
		// A null or empty region is accepted and skips validation; any other value must be a valid
		// region code, or IllegalArgumentException is thrown.
		if (! Strings.gIsNullOrEmpty(region)) {
			if (! IDCheck.isValidRegionCode(region)) {
				throw new IllegalArgumentException("region: invalid region code: " + region);
			}
		}
	}
}
