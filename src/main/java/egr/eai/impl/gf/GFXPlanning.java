/*
 * Exposes an OFML planning object through the XPlanning interface by passing each call to a named
 * remote method through the inherited callMethod helper. initialize must succeed first: it
 * confirms that the object answers isA for the planning interface. Most public methods check their
 * arguments locally (null, empty, ISO language code) before calling, so bad input fails with a
 * Java exception and no remote call is made. Some results are checked for null and turned into
 * invalid-result exceptions. getOAPManager first checks the installed ofml::xoi package version
 * and returns null if it is too old or missing.
 */
package egr.eai.impl.gf;

import egr.eai.dsr.IPackageManager;
import egr.eai.dsr.PackageNotFoundException;
import egr.eai.fapi.FApiException;
import egr.eai.ofml.NoSuchInterfaceException;
import egr.eai.ofml.OFMLException;
import egr.eai.ofml.ObjectNotFoundException;
import egr.eai.ofml.ObjectPath;
import egr.eai.ofml.Symbol;
import egr.eai.ofml.oap.OAPManager;
import egr.eai.ofml.oi.Article;
import egr.eai.ofml.xoi.ArticleConfiguration;
import egr.eai.ofml.xoi.ArticleDisplayData;
import egr.eai.ofml.xoi.ArticlePriceInfo;
import egr.eai.ofml.xoi.ExtraArticleData;
import egr.eai.ofml.xoi.OrderData;
import egr.eai.ofml.xoi.XPlanning;
import egr.eai.util.IDCheck;
import egr.eai.util.PackageId;
import egr.generic.Immutable;
import egr.generic.LanguageList;
import egr.generic.NullArgumentException;

import java.time.LocalDate;
import java.util.List;
import java.util.Set;

class GFXPlanning extends GFPlanning implements XPlanning
{
    /**
     * Passed as the last argument of both getSingleOrderData overloads.
     */
    private static final Symbol Extended2 = new Symbol("Extended2");
    /**
     * Package whose installed version decides whether getOAPManager queries the object at all.
     */
    private static final PackageId OFML_XOI = PackageId.of("ofml", "xoi");


    /* Constructor */

    GFXPlanning(GFContext gfCtx, ObjectPath obj)
    {
	super(gfCtx, obj);
    }


    /* Overrides */

    @Override
    void initialize() throws ObjectNotFoundException, NoSuchInterfaceException, OFMLException
    {
	try {
	    // A false answer means the object exists but lacks the interface, so it is reported as a
	    // missing interface and not as a missing object.
	    if (!m_gfCtx.callObject(boolean.class, m_obj, "isA", XOI_Planning)) {
		throw new NoSuchInterfaceException(m_obj, XPlanning.class);
	    }
	} catch(FApiException e) {
	    // A failed isA call may mean the object is gone; objectExists separates that case into
	    // ObjectNotFoundException, and any other failure is rethrown unchanged.
	    if (!m_gfCtx.objectExists(m_obj)) {
		throw new ObjectNotFoundException(m_obj);
	    } else {
		throw e;
	    }
	}
    }


    /* Implements XPlanning */

    @Override
    public OrderData getSingleOrderData(ObjectPath obj, String lang) throws OFMLException
    {
	if(obj == null) throw new NullArgumentException("obj");
	if(lang == null) throw new NullArgumentException("lang");
	// The language code is checked before the remote call, so a value such as "xx1" fails here
	// with IllegalArgumentException.
	if(!IDCheck.isValidISOLanguageCode(lang)) throw new IllegalArgumentException("lang: not a valid ISO language code: " + lang);

	return callMethod(OrderData.class, "getSingleOrderData", obj, lang, Extended2);
    }


    @Override
    public OrderData getSingleOrderData(String orderId_fo, String lang) throws OFMLException
    {
	if(orderId_fo == null) throw new NullArgumentException("orderId");
	if(lang == null) throw new NullArgumentException("lang");
	if(orderId_fo.isEmpty()) throw new IllegalArgumentException("orderId: is emtpy");
	if(!IDCheck.isValidISOLanguageCode(lang)) throw new IllegalArgumentException("lang: not a valid ISO language code: " + lang);

	// The order id is sent as a Symbol, whereas the other overload sends an ObjectPath to the same
	// remote method, along with the same language and Extended2 arguments.
	return callMethod(OrderData.class, "getSingleOrderData", new Symbol(orderId_fo), lang, Extended2);
    }


    @Override
    public ArticleConfiguration getArticleConfiguration(Article article, boolean async) throws OFMLException
    {
	if(article == null) throw new NullArgumentException("article");

	String func = "getArticleConfiguration";
	Object[] args = new Object[] {
	    article.getPath(), 
	    async 
	};
	// The args array is kept in a variable so that, on a null result, the exception reports
	// exactly what was sent.
	ArticleConfiguration ac = callMethod(ArticleConfiguration.class, func, args);
	if (ac == null) {
            throw newInvalidOFMLResultException(func, args, ac);
	}
	return ac;
    }


    /**
     * Uses the same null-result rule as getArticleConfiguration, but sends only the article path.
     */
    public ExtraArticleData getExtraArticleData(Article article) throws OFMLException
    {
	if(article == null) throw new NullArgumentException("article");

	String func = "getExtraArticleData";
	Object[] args = new Object[] {
	    article.getPath()
	};


	ExtraArticleData ade = callMethod(ExtraArticleData.class, func, args);
	if (ade == null) {
            throw newInvalidOFMLResultException(func, args, ade);
	}
	return ade;
    }


    @Override
    public ArticleDisplayData getArticleDisplayData(Article article, String lang) throws OFMLException
    {
	if(article == null)            throw new NullArgumentException("article");
	if(lang == null)               throw new NullArgumentException("lang");
	if(!IDCheck.isValidISOLanguageCode(lang)) throw new IllegalArgumentException("lang: not a valid ISO language code: " + lang);
	
	ObjectPath obj = article.getPath();
	return callMethod(ArticleDisplayData.class, "getArticleDisplayData", obj, lang);
    }


    @Override
    public ArticlePriceInfo getArticlePriceInfo(Article article, LanguageList languages) throws OFMLException
    {
	if(article == null)   throw new NullArgumentException("article");
	if(languages == null) throw new NullArgumentException("languages");
	// An empty list, or one that includes the default language, is rejected before any remote
	// call.
	if(languages.isEmpty()) throw new IllegalArgumentException("languages: must not be empty");
	if(languages.isWithDefault()) throw new IllegalArgumentException("languages: must not contain default language");

	ObjectPath obj = article.getPath();
	return callMethod(ArticlePriceInfo.class, "getArticlePriceInfo", obj, languages);
    }



    @Override
    public LocalDate getPriceDate() throws OFMLException
    {
	// Casting null to Symbol makes it a single varargs element, so the remote method gets one null
	// argument rather than a null argument array.
	return callMethod(LocalDate.class, "getPriceDate", (Symbol) null);
    }


    @Override
    public void setPriceDate(LocalDate date) throws OFMLException
    {
	callMethod("setPriceDate", date);
    }


    @Override
    public void hideElements(ObjectPath obj, List<String> elements) throws OFMLException
    {
	// Element names are sent as symbols; an empty list sends an empty symbol list.
	callMethod("hideElements", obj, strToSymList(elements));
    }


    @Override
    public void showElements(ObjectPath obj, List<String> elements) throws OFMLException
    {
	callMethod("showElements", obj, strToSymList(elements));
    }


    @Override
    public boolean prepareBasket(String docType, int copies) throws OFMLException
    {
	// The short form always passes affectOrderData as true.
	return prepareBasket(docType, copies, true);
    }


    @Override
    public boolean prepareBasket(String docType, int copies, boolean affectOrderData) throws OFMLException
    {
	return callMethod(boolean.class, "prepareBasket", new Symbol(docType), copies, affectOrderData);
    }


    @Override
    public void finishBasket() throws OFMLException
    {
	callMethod("finishBasket");
    }

    @Override
    public OAPManager getOAPManager() throws OFMLException
    {
        IPackageManager pkgMan = m_gfCtx.getGFManager().getPackageManager();
	try {
	    // Example: an installed version 1.47 compares below 1.48 and gives null, as does a missing
	    // package, so callers must handle a null manager.
	    if (pkgMan.resolvePartialPackageId(OFML_XOI, null).getVersion().compare(1, 48) < 0)
                return null;
	} catch(PackageNotFoundException ex) {
            return null;
	}

	// The remote side returns only an object path, which toObject wraps as an OAPManager.
	ObjectPath obj = callMethod(ObjectPath.class, "getOAPManager");
	return toObject(OAPManager.class, obj);
    }

    @Override
    public void setDebugInfo(Set<Symbol> virtualDataClasses,
                             int nDebugDepth, int nDebugStack, String flags)
        throws OFMLException
    {
	// The flag value "log" is sent as "dialog", and any other value is sent unchanged; the
	// (Object) cast below stops Java from spreading the four values into separate varargs.
	if("log".equals(flags))
	    flags = "dialog";
	// the whole debug info is passed as a single array argument
	callMethod("setDebugInfo", (Object) new Object []{
	    virtualDataClasses,
	    nDebugDepth,
            nDebugStack,
	    flags
	});
    }

    @Override
    public void clearDebugInfo() throws OFMLException
    {
	// Here the (Object[]) cast makes the array the varargs array itself, so the remote
	// setDebugInfo receives a single null argument.
	callMethod("setDebugInfo", (Object[]) new Object []{null});
    }

    @Override
    public void setDebugClasses(Set<String> logicalDebugClasses, boolean clearOldSet) throws OFMLException
    {
	// The boolean is sent as the integer 1 or 0.
	callMethod("setDebugClasses", logicalDebugClasses, clearOldSet ? 1 : 0);
    }


    private static List<Symbol> strToSymList(List<String> strings)
    {
	// The array is sized from the list, so an empty list gives an empty immutable list, and a null
	// list throws NullPointerException here.
	Symbol[] buffer = new Symbol[strings.size()];
	int idx = 0;
	for(String s: strings) {
	    buffer[idx++] = new Symbol(s);
	}
	return Immutable.wrap(buffer);
    }


}
