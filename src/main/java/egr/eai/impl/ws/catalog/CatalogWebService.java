/*
 * Serves a product catalog as a SOAP web service. Each web method gets the caller's session from
 * its ID. Catalog operations then query the project's catalog manager and turn internal catalogs,
 * nodes, descriptors and packages into client-side types. Lookups read per-session state, such as
 * catalog languages and the preferred icon size set through the setter methods. They build
 * LookupOptions bound to the current request's server base, so the OFML data server can turn icon
 * paths into client URLs. Catalog items are addressed by a path: the first element is a catalog ID
 * and the rest locate a node. getCatalogPath produces such paths; getCatalogItem and
 * listCatalogItems consume them. The three search operations share AbstractSearch, which handles
 * paging defaults, parameter-name mapping and optional duplicate removal.
 */
package egr.eai.impl.ws.catalog;

import egr.eai.dsr.IPackage;
import egr.eai.dsr.IPackageManager;
import egr.eai.exceptions.ArgumentException;
import egr.eai.fw.IApplication;
import egr.eai.fw.ISession;
import egr.eai.fw.IThroughputThrottle;
import egr.eai.fw.LogFacility;
import egr.eai.fw.LogFormatter;
import egr.eai.http.IOFMLDataServer;
import egr.eai.impl.http.OFMLDataServer;
import egr.eai.product.catalog.ArticleLookupResult;
import egr.eai.product.catalog.CatalogDatabaseException;
import egr.eai.product.catalog.CatalogNodeNotFoundException;
import egr.eai.product.catalog.CatalogNodeNotVisibleException;
import egr.eai.product.catalog.CatalogNotFoundException;
import egr.eai.product.catalog.DescriptorType;
import egr.eai.product.catalog.ICatalog;
import egr.eai.product.catalog.ICatalogManager;
import egr.eai.product.catalog.ICatalogNode;
import egr.eai.product.catalog.ICatalogNodeKey;
import egr.eai.product.catalog.ScoredCatalogNode;
import egr.eai.product.catalog.SearchArticleParameterSet;
import egr.eai.product.catalog.SearchFlag;
import egr.eai.product.catalog.SearchParameterSet;
import egr.eai.product.catalog.SearchResourceParameterSet;
import egr.eai.product.catalog.TopCatalogNodes;
import egr.eai.product.catalog.VariantCodes;
import egr.eai.project.IProject;
import egr.eai.server.IServerSession;
import egr.eai.server.ISessionManager;
import egr.eai.server.ServerBase;
import egr.eai.server.ServerBases;
import egr.eai.util.CatalogId;
import egr.eai.util.IDCheck;
import egr.eai.util.PackageId;
import egr.eai.ws.BasicWebService;
import egr.eai.ws.CatalogWebServiceFactory;
import egr.generic.Flags;
import egr.generic.Immutable;
import egr.generic.ImmutableList;
import egr.generic.Predicates;
import egr.generic.Util;

import java.net.URI;
import java.nio.file.Path;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.function.Predicate;

import javax.annotation.Resource;
import javax.jws.WebMethod;
import javax.jws.WebParam;
import javax.jws.WebService;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.ws.WebServiceContext;

@WebService(
    name = "Catalog",
    targetNamespace = "http://catalog.ws.eai.egr/",
    serviceName = "CatalogService")

public class CatalogWebService extends BasicWebService<CatalogServiceFault>
{
    static
{
LogFormatter.addStackBase(CatalogWebService.class);
    }

    /**
     * Injected per request by the JAX-WS runtime; getLookupOptions reads its message context to
     * find the server base of the current request.
     */
    @Resource
    private WebServiceContext m_wsContext;
    /**
     * May be null, since Factory passes whatever data server it receives; getOFMLDataFileURL
     * checks for null and then yields no icon URL.
     */
    private final OFMLDataServer m_dataServer;


    /**
     * Always throws, so working instances come only from Factory through the private constructor
     * that supplies the data server.
     */
    public CatalogWebService()
    {
throw new UnsupportedOperationException();
    }

    private CatalogWebService(
	IApplication application,
	IThroughputThrottle throttle,
	ISessionManager sessionManager,
	OFMLDataServer dataServer)
    {
super(application, throttle, sessionManager);
m_dataServer = dataServer;
    }

    @WebMethod(operationName = "lookupArticle")
    public List<CatalogItem> lookupArticle(
	@WebParam(name = "sessionId")
	@XmlElement(required = true)
	String sessionId,

	@WebParam(name = "manuId")
	@XmlElement(required = true)
	String manuId,

	@WebParam(name = "seriesId")
	@XmlElement(required = true)
	String seriesId,

	@WebParam(name = "baseArtNr")
	@XmlElement(required = true)
	String baseArtNr,

	@WebParam(name = "varCode")
	@XmlElement(required = true)
	String varCode,

	@WebParam(name = "options")
	WSLookupOptions options)

	throws CatalogServiceFault
    {
// The call context is closed when the try block ends, also when a catalog exception is turned into
// a fault in the catch clauses below.
try( var ctx = acquireCallContext(sessionId) )
{
    var session = ctx.session;
    var project = ctx.getProject();
    var opts = getLookupOptions(session, options);
    VariantCodes vcodes;
    Flags flags;

    // An empty variant code means no variant codes plus the ViewItems flag. A non-empty one is
    // passed as both arguments of VariantCodes and carries no flags.
    if( varCode.isEmpty() )
    {
	vcodes = VariantCodes.NONE;
	flags = SearchFlag.ViewItems.flags();
    }
    else
    {
	vcodes = new VariantCodes(varCode, varCode);
	flags = Flags.empty();
    }

    // The catalog manager's result is re-cast through Object to a list of ArticleLookupResult.
    // Each result names a catalog and a node key, which is resolved to a node before conversion.
    @SuppressWarnings("unchecked")
    var results = (List<ArticleLookupResult>)(Object)(
	project.getCatalogManager().lookupArticle(
	    manuId, seriesId, baseArtNr, vcodes, flags));
    var nresults = results.size();
    var citems = new ArrayList<CatalogItem>(nresults);

    for( var result : results )
    {
	var catalog = result.getCatalog();
	var node = catalog.getNodeFromNodeKey(result.getNodeKey());
	var citem = makeCatalogItem(session, opts, node);
	citems.add(citem);
    }

    return citems;
}
catch(ArgumentException|CatalogNodeNotFoundException ex)
{
    // Node-not-found is grouped with argument errors rather than with database errors.
    throw new CatalogServiceFault(
	ex, "invalid argument");
}
catch(CatalogDatabaseException ex)
{
    throw new CatalogServiceFault(
	ex, "failed to lookup article");
}
    }

    @WebMethod(operationName = "searchArticle")
    public TopCatalogItems searchArticle(
	@WebParam(name = "sessionId")
	@XmlElement(required = true)
	String sessionId,

	@WebParam(name = "search")
	@XmlElement(required = true)
	WSSearchArticleParameterSet search,

	@WebParam(name = "options")
	WSLookupOptions options)

	throws CatalogServiceFault
    {
try( var ctx = acquireCallContext(sessionId) )
{
    // ArticleSearch's constructor already parses the requested catalog IDs, so a malformed ID
    // fails with ArgumentException before any query runs.
    return new ArticleSearch(ctx, search, options).search();
}
catch(ArgumentException ex)
{
    throw new CatalogServiceFault(
	ex, "invalid argument");
}
catch(CatalogNotFoundException ex)
{
    throw new CatalogServiceFault(
	ex, "specified catalog not found");
}
catch(CatalogDatabaseException ex)
{
    throw new CatalogServiceFault(
	ex, "failed to search for article items");
}
    }

    @WebMethod(operationName = "searchResource")
    public TopCatalogItems searchResource(

	@WebParam(name = "sessionId")
	@XmlElement(required = true)
	String sessionId,

	@WebParam(name = "search")
	@XmlElement(required = true)
	WSSearchResourceParameterSet search,

	@WebParam(name = "options")
	WSLookupOptions options)

	throws CatalogServiceFault
    {
try( var ctx = acquireCallContext(sessionId) )
{
    // Same flow as searchArticle, but through ResourceSearch and the catalog manager's resource
    // search.
    return new ResourceSearch(ctx, search, options).search();
}
catch(ArgumentException ex)
{
    throw new CatalogServiceFault(
	ex, "invalid argument");
}
catch(CatalogNotFoundException ex)
{
    throw new CatalogServiceFault(
	ex, "specified catalog not found");
}
catch(CatalogDatabaseException ex)
{
    throw new CatalogServiceFault(
	ex, "failed to search for article items");
}
    }

    @WebMethod(operationName = "getCatalogItem")
    public @XmlElement(required = true) CatalogItem getCatalogItem(

	@WebParam(name = "sessionId")
	@XmlElement(required = true)
	String sessionId,

	@WebParam(name = "path")
	List<String> path,

	@WebParam(name = "options")
	WSLookupOptions options)

	throws CatalogServiceFault
    {
try( var ctx = acquireCallContext(sessionId) )
{
    var session = ctx.session;
    var project = ctx.getProject();
    var opts = getLookupOptions(session, options);

    // Path layout: element 0 is a catalog ID and the remaining elements locate a node below it, as
    // returned by getCatalogPath. An empty path has no catalog to start from and is reported
    // through the catch below as an invalid argument.
    if( path.isEmpty() )
    {
	throw new CatalogNodeNotFoundException("empty path");
    }

    // parseCatalogId throws CatalogServiceFault itself, naming path[0] in the message. A malformed
    // ID therefore bypasses the catch clauses below, though the context is still closed.
    var catid = parseCatalogId(path.get(0), "path[0]");
    var catalog = project.getCatalogManager().getCatalog(catid);

    if( catalog == null )
    {
	throw new CatalogNodeNotFoundException(
	    "catalog '%s' not found", catid);
    }

    var size = path.size();

    // A one-element path addresses the catalog as a whole and uses the catalog overload of
    // makeCatalogItem, which attaches no descriptors.
    if( size == 1 )
    {
	return makeCatalogItem(session, opts, catalog);
    }

    // The display mode and item types from the options are passed along with the node path, the
    // same arguments listCatalogItems gives to listNodes.
    var node = catalog.getNode(
	opts.displayMode, opts.itemTypes, path.subList(1, size)
    );

    return makeCatalogItem(session, opts, node);
}
catch(
    ArgumentException|
    CatalogNodeNotFoundException|
    CatalogNodeNotVisibleException ex
){
    throw new CatalogServiceFault(
	ex, "invalid argument");
}
catch(CatalogDatabaseException ex)
{
    throw new CatalogServiceFault(
	ex, "failed to get catalog item");
}
    }

    @WebMethod(operationName = "listCatalogItems")
    public List<CatalogItem> listCatalogItems(

	@WebParam(name = "sessionId")
	@XmlElement(required = true)
	String sessionId,

	@WebParam(name = "path")
	List<String> path,

	@WebParam(name = "options")
	WSLookupOptions options)

	throws CatalogServiceFault
    {
try( var ctx = acquireCallContext(sessionId) )
{
    var session = ctx.session;
    var project = ctx.getProject();
    var opts = getLookupOptions(session, options);
    var catMgr = project.getCatalogManager();
    var citems = new ArrayList<CatalogItem>();

    // An empty path lists the catalogs themselves, in the order the catalog manager gives for the
    // session's languages. A non-empty path lists the nodes under the addressed catalog or node.
    if( path.isEmpty() )
    {
	var catalogs = catMgr.getSortedCatalogs(opts.languages);

	for( var catalog : catalogs )
	{
	    var citem = makeCatalogItem(session, opts, catalog);
	    citems.add(citem);
	}
    }
    else
    {
	var catid = parseCatalogId(path.get(0), "path[0]");
	// The tail is a view on the request list, not a copy; with a one-element path it is empty.
	var tail = path.subList(1, path.size());
	var catalog = catMgr.getCatalog(catid);

	if( catalog == null )
	{
	    throw new CatalogNodeNotFoundException(
		"catalog '%s' not found", catid);
	}

	var nodes = catalog.listNodes(opts.displayMode, opts.itemTypes, tail);

	for( var node : nodes )
	{
	    var citem = makeCatalogItem(session, opts, node);
	    citems.add(citem);
	}
    }

    return citems;
}
catch(
    ArgumentException|
    CatalogNodeNotFoundException|
    CatalogNodeNotVisibleException ex
){
    throw new CatalogServiceFault(
	ex, "invalid argument");
}
catch(CatalogDatabaseException ex)
{
    throw new CatalogServiceFault(
	ex, "failed to list catalog items");
}
    }

    @WebMethod(operationName = "searchCatalogItems")
    public @XmlElement(required = true) TopCatalogItems searchCatalogItems(

	@WebParam(name = "sessionId")
	@XmlElement(required = true)
	String sessionId,

	@WebParam(name = "search")
	@XmlElement(required = true)
	WSSearchParameterSet search,

	@WebParam(name = "options")
	WSLookupOptions options)

	throws CatalogServiceFault
{
try( var ctx = acquireCallContext(sessionId) )
{
    return new CatalogItemSearch(ctx, search, options).search();
}
catch(ArgumentException ex)
{
    throw new CatalogServiceFault(
	ex, "invalid argument");
}
catch(CatalogNotFoundException ex)
{
    throw new CatalogServiceFault(
	ex, "specified catalog not found");
}
catch(CatalogDatabaseException ex)
{
    throw new CatalogServiceFault(
	ex, "failed to search for catalog items");
}
    }

    @WebMethod(operationName = "getCatalogPath")
    public List<String> getCatalogPath(

	@WebParam(name = "sessionId")
	@XmlElement(required = true)
	String sessionId,

	@WebParam(name = "catalogId")
	@XmlElement(required = true)
	String catalogId,

	@WebParam(name = "catNodeKey")
	@XmlElement(required = true)
	String catNodeKey)

	throws CatalogServiceFault
    {
try( var ctx = acquireCallContext(sessionId) )
{
    // getCatalog reports both a malformed and an unknown catalog ID as ArgumentException on
    // catalogId.
    var catalog = getCatalog(ctx.getProject(), catalogId, "catalogId");
    var path = catalog.getPathFromNodeKey(catNodeKey);
    var result = new ArrayList<String>(1 + path.size());

    // The catalog ID is prepended so the result has the layout getCatalogItem expects as its path;
    // a node two levels deep yields three elements.
    result.add(catalog.getCatalogId().toString());
    result.addAll(path);
    return result;
}
catch(CatalogNodeNotFoundException ex)
{
    // An unknown node key is not a fault: the caller gets an empty list, which getCatalogItem
    // would itself reject as an empty path.
    return Immutable.emptyList();
}
catch(ArgumentException ex)
{
    throw new CatalogServiceFault(
	ex, "invalid argument");
}
catch(CatalogDatabaseException ex)
{
    throw new CatalogServiceFault(
	ex, "failed to lookup path of catalog node");
}
    }

    @WebMethod(operationName = "getDescriptorIds")
    public List<String> getDescriptorIds(

	@WebParam(name = "sessionId")
	@XmlElement(required = true)
	String sessionId,

	@WebParam(name = "catalogId")
	@XmlElement(required = true)
	String catalogId,

	@WebParam(name = "descrType")
	@XmlElement(required = true)
	DescriptorType type)

	throws CatalogServiceFault
    {
try( var ctx = acquireCallContext(sessionId) )
{
    return getCatalog(ctx.getProject(), catalogId, "catalogId")
	.getDescriptorIds(type);
}
catch(ArgumentException ex)
{
    throw new CatalogServiceFault(
	ex, "invalid argument");
}
catch(CatalogDatabaseException ex)
{
    throw new CatalogServiceFault(
	ex, "failed to fetch item descriptor IDs");
}
    }

    @WebMethod(operationName = "getItemDescriptors")
    public List<ItemDescriptor> getItemDescriptors(

	@WebParam(name = "sessionId")
	@XmlElement(required = true)
	String sessionId,

	@WebParam(name = "catalogId")
	@XmlElement(required = true)
	String catalogId,

	@WebParam(name = "descrIds")
	List<String> descrIds,

	@WebParam(name = "options")
	WSLookupOptions wsOptions)

	throws CatalogServiceFault
    {
// Defaults are written into the caller's options object before conversion. Absent options become a
// new instance, and subCategories and synonyms become true only when the client left them unset,
// so an explicit false is kept. These defaults apply only to this operation.
if( wsOptions == null )
{
    wsOptions = new WSLookupOptions();
}
if( wsOptions.subCategories == null )
{
    wsOptions.subCategories = Boolean.TRUE;
}
if( wsOptions.synonyms == null )
{
    wsOptions.synonyms = Boolean.TRUE;
}

try( var ctx = acquireCallContext(sessionId) )
{
    var project = ctx.getProject();
    var options = getLookupOptions(ctx.session, wsOptions);
    // Descriptors are fetched for the requested IDs in the option languages, then each one is
    // converted with the same options.
    var internalDescrs = getCatalog(project, catalogId, "catalogId")
	.getDescriptors(options.languages, descrIds);
    var publicDescrs = new ArrayList<ItemDescriptor>(internalDescrs.size());

    for( var internalDescr : internalDescrs )
    {
	var publicDescr = ItemDescriptor.convert(internalDescr, options);
	publicDescrs.add(publicDescr);
    }

    return publicDescrs;
}
catch(ArgumentException ex)
{
    throw new CatalogServiceFault(
	ex, "invalid argument");
}
catch(CatalogDatabaseException ex)
{
    throw new CatalogServiceFault(
	ex, "failed to fetch item descriptors");
}
    }

    @WebMethod(operationName = "setPreferredIconSize")
    public void setPreferredIconSize(
	@WebParam(name = "sessionId")
	@XmlElement(required = true)
	String sessionId,

	@WebParam(name = "size")
	int size)

	throws CatalogServiceFault
    {
// Only the session is needed here, not a project call context.
try( var session = acquireSession(sessionId) )
{
    var iSession = session.getSession();

    // Only a negative size is rejected; zero is stored like any other value.
    if( size < 0 )
    {
	throw new CatalogServiceFault("illegal argument: size");
    }

    // This key must match the one read by the static getPreferredIconSize helper, which
    // makeCatalogItem uses when picking icons.
    iSession.setSessionProperty(
	"egr.eai.ws.catalog.preferred_icon_size", Integer.valueOf(size));
}
catch(ArgumentException ex)
{
    // cannot happen
    throw new AssertionError(ex);
}
    }

    @WebMethod(operationName = "getPreferredIconSize")
    public int getPreferredIconSize(
	@WebParam(name = "sessionId")
	@XmlElement(required = true)
	String sessionId)

	throws CatalogServiceFault
    {
try( var session = acquireSession(sessionId) )
{
    // Delegates to the static helper, which expects the session property to hold an Integer.
    return getPreferredIconSize(session.getSession());
}
    }

    @WebMethod(operationName = "setLanguages")
    public void setLanguages(
	@WebParam(name = "sessionId")
	@XmlElement(required = true)
	String sessionId,

	@WebParam(name = "languages")
	List<String> languages)

	throws CatalogServiceFault
    {
try( var session = acquireSession(sessionId) )
{
    var locale = session.getSession().getLocale();

    try
    {
	// The session locale validates the list; its IllegalArgumentException is the only failure
	// mapped to a fault here.
	locale.setCatalogLanguages(languages);
    }
    catch(IllegalArgumentException ex)
    {
	throw new CatalogServiceFault(
	    ex, "invalid language list");
    }
}
    }

    @WebMethod(operationName = "getLanguages")
    public List<String> getLanguages(
	@WebParam(name = "sessionId")
	@XmlElement(required = true)
	String sessionId)

	throws CatalogServiceFault
    {
try( var session = acquireSession(sessionId) )
{
    var locale = session.getSession().getLocale();

    return locale.getCatalogLanguages();
}
    }

    @WebMethod(operationName = "getPackageInfo")
    public List<WSPackageInfo> getPackageInfo(

	@WebParam(name = "sessionId")
	@XmlElement(required = true)
	final String sessionId,

	@WebParam(name = "manuIds")
	final List<String> manuIds,

	@WebParam(name = "packageIds")
	final List<String> packageIds,

	@WebParam(name = "options")
	GetPackageInfoOptions options)

	throws CatalogServiceFault
    {
try( var ctx = acquireCallContext(sessionId) )
{
    var project = ctx.getProject();
    IPackageManager packageManager = project.getPackageManager();
    var filter = getPackageFilter(manuIds, packageIds);
    // Options are validated against the project before any packages are read.
    var opts = GetPackageInfoOptions.validate(options, project);
    var packages = new ArrayList<IPackage>(
	packageManager.getGlobalPackages().values());

    // Candidates are the global packages plus those of each catalog profile whose package profile
    // is marked as a catalog profile, so the same ID can appear more than once.
    for( var profile : packageManager.getCatalogProfiles() )
    {
	if( profile.getPackageProfile().isCatalogProfile() )
	{
	    packages.addAll(profile.getPackages());
	}
    }

    // Sorting by package ID puts equal IDs next to each other. List.sort is stable, so for equal
    // IDs a global package stays ahead of profile packages and is the one kept below.
    packages.sort((pkg1, pkg2) ->
    {
	return pkg1.getPackageId().compareTo(pkg2.getPackageId());
    });

    // compact the sorted list in place, keeping the first package of each
    // distinct package ID that passes the filter
    PackageId prevId = null;
    PackageId id;
    int j = 0;
    int size = packages.size();

    for( int i = 0; i < size; i++ )
    {
	var pkg = packages.get(i);
	id = pkg.getPackageId();

	// A repeated ID is skipped even when its first occurrence failed the filter, because prevId is
	// updated before the filter test. Example: sorted IDs A, A, B, C with a filter accepting A and
	// C keep A at index 0 and C at index 1, so j ends at 2.
	if( id.equals(prevId) )
	{
	    continue;
	}

	prevId = id;

	if( filter.test(id) )
	{
	    packages.set(j, pkg);
	    j++;
	}
    }

    // Clearing everything from j onward trims the list to the kept packages before they are mapped
    // to WSPackageInfo with the validated options.
    packages.subList(j, size).clear();
    return Immutable.map(packages, ipkg -> new WSPackageInfo(ipkg, opts));
}
catch(ArgumentException ex)
{
    throw new CatalogServiceFault(
	ex, "invalid argument");
}
    }


    protected String getContextPath()
    {
return "EAI/Catalog";
    }

    /**
     * Lets the base class build faults of this service's type from a cause and a message.
     */
    @Override
    protected CatalogServiceFault newWebServiceFault(
	Throwable cause, String message)
    {
return new CatalogServiceFault(cause, message);
    }

    protected LogFacility getLogFacility()
    {
return LOG_FACILITY.get();
    }

    private LookupOptions getLookupOptions(
	ISession session, WSLookupOptions options)
	throws ArgumentException
    {
// The server base is resolved once from the current request's message context and captured by the
// anonymous subclass. Every icon URL built from these options therefore refers to this request's
// server base.
var serverBase = ServerBases.getInstance().get(m_wsContext.getMessageContext());

return new LookupOptions(session, options)
{
    @Override
    URI getOFMLDataFileURL(Path odfRelPath)
    {
	return CatalogWebService.this.getOFMLDataFileURL(serverBase, odfRelPath);
    }
};
    }

    /**
     * Unlike parseCatalogId, which throws a fault directly, this reports both a malformed ID and
     * an unknown catalog as ArgumentException under paramName. Callers map that to an
     * invalid-argument fault.
     */
    private ICatalog getCatalog(
	IProject project, String catalogId, String paramName)
	throws ArgumentException
    {
try
{
    var iCatalogId = CatalogId.parse(catalogId);
    var catalog = project.getCatalogManager().getCatalog(iCatalogId);

    if( catalog == null )
    {
	throw new ArgumentException(paramName, "unknown catalog ID");
    }

    return catalog;
}
catch(ParseException ex)
{
    throw new ArgumentException(paramName, "invalid catalog ID");
}
    }

    /**
     * A null or empty catalogIds list yields an empty list. Otherwise every entry must parse, and
     * the first bad one aborts with ArgumentException under paramName. Since any failure throws, i
     * equals size when the array is wrapped.
     */
    private List<CatalogId> getCatalogIds(
	final WSBasicSearchParameterSet search, final String paramName)
	throws ArgumentException
    {
var catalogIds = search.catalogIds;

if( catalogIds != null )
{
    var size = catalogIds.size();

    if( size != 0 )
    {
	var iCatalogIds = new CatalogId[size];
	var i = 0;

	for( var catalogId : catalogIds )
	{
	    try
	    {
		iCatalogIds[i++] = CatalogId.parse(catalogId);
	    }
	    catch(ParseException ex)
	    {
		throw new ArgumentException(paramName, "invalid catalog ID");
	    }
	}

	return Immutable.wrap(iCatalogIds, i);
    }
}

return Immutable.emptyList();
    }

    private CatalogId parseCatalogId(
	final String catId, final String paramName)
	throws CatalogServiceFault
    {
try
{
    return CatalogId.parse(catId);
}
catch(ParseException ex)
{
    throw new CatalogServiceFault(
	ex, "illegal argument: %s", paramName);
}
    }

    /**
     * Builds the client item for a node. The icon is picked with the option languages and the
     * session's preferred size, then turned into a URL, which is null when getOFMLDataFileURL
     * cannot map it. Descriptors are attached only when the options ask for them.
     */
    private CatalogItem makeCatalogItem(
	IServerSession session, LookupOptions options, ICatalogNode node)
	throws CatalogDatabaseException
    {
var icon = node.getIcon(options.languages, getPreferredIconSize(session));
var item = CatalogItem.newInstance(node, options);

item.setIcon(options.getOFMLDataFileURL(icon));

if( options.descriptors )
{
    item.setDescriptors(getDescriptors(node, options));
}

return item;
    }

    /**
     * Catalog counterpart used for top-level entries: it sets the icon the same way but never
     * attaches descriptors.
     */
    private CatalogItem makeCatalogItem(
	IServerSession session, LookupOptions options, ICatalog catalog)
	throws CatalogDatabaseException
    {
var icon = catalog.getIcon(options.languages, getPreferredIconSize(session));
var item = new CatalogItem(catalog, options);

item.setIcon(options.getOFMLDataFileURL(icon));

return item;
    }

    /**
     * Converts the node's internal descriptors with the lookup options. An empty list returns the
     * shared empty list without allocating an array.
     */
    private ImmutableList<ItemDescriptor> getDescriptors(
	ICatalogNode node, LookupOptions options)
	throws CatalogDatabaseException
    {
var iDescrList = node.getDescriptors();
var size = iDescrList.size();

if( size == 0 )
{
    return Immutable.emptyList();
}

var publicDescrs = new ItemDescriptor[size];
var i = 0;

for( var iDescr : iDescrList )
{
    publicDescrs[i++] = ItemDescriptor.convert(iDescr, options);
}

return Immutable.wrap(publicDescrs, i);
    }

    /**
     * Returns null unless a data server and a server base exist and the path is absolute, so
     * relative or missing paths produce items without an icon URL.
     */
    private URI getOFMLDataFileURL(ServerBase serverBase, Path odfRelPath)
    {
if( m_dataServer != null && serverBase != null
    && odfRelPath != null && odfRelPath.isAbsolute() )
{
    return m_dataServer.getClientAccessibleURL(
	serverBase, odfRelPath, true);
}

return null;
    }

    /**
     * Reads the icon size stored by setPreferredIconSize; the cast assumes the session property
     * holds an Integer.
     */
    private static int getPreferredIconSize(IServerSession session)
    {
return ((Integer)session.getSessionProperty(
    "egr.eai.ws.catalog.preferred_icon_size")).intValue();
    }

    /**
     * Manufacturer IDs and package IDs each form a predicate. When both are given, a package
     * passes if either one matches; when both lists are empty, every package passes. Example:
     * manuIds [X] and packageIds [P] accept packages from manufacturer X as well as those matching
     * P.
     */
    private static Predicate<PackageId> getPackageFilter(
	final List<String> manuIds, final List<String> packageIds)
	throws ArgumentException
    {
Predicate<PackageId> manuFilter, pkgIdFilter;

if( manuIds.isEmpty() )
{
    manuFilter = null;
}
// all manufacturer IDs must be valid OFML manufacturer IDs
else if( !manuIds.stream().allMatch(IDCheck::isValidOFMLManufacturer) )
{
    throw new ArgumentException("manuIds", "invalid ID");
}
else if( manuIds.size() == 1 )
{
    // A single manufacturer ID is compared directly, while several are put into a set for lookup.
    var manuId = manuIds.get(0);

    manuFilter = id ->
    {
	return manuId.equals(id.getManufacturer());
    };
}
else
{
    var manuIdSet = Immutable.asSet(manuIds);

    manuFilter = id ->
    {
	return manuIdSet.contains(id.getManufacturer());
    };
}

if( packageIds.isEmpty() )
{
    pkgIdFilter = null;
}
else
{
    List<PackageId> list;

    try
    {
	// An IllegalArgumentException from PackageId.create on a malformed entry is mapped to
	// ArgumentException on packageIds.
	list = Immutable.map(packageIds, PackageId::create);
    }
    catch(IllegalArgumentException ex)
    {
	throw new ArgumentException("packageIds", "invalid ID");
    }

    // With one package ID, each candidate is passed to that ID's isEqualOrLessSpecific. With
    // several, the candidate's own isContainedIn tests it against the set.
    if( list.size() == 1 )
    {
	var pkgId = list.get(0);

	pkgIdFilter = pkgId::isEqualOrLessSpecific;
    }
    else
    {
	var pkgIdSet = Immutable.asSet(list);

	pkgIdFilter = id ->
	{
	    return id.isContainedIn(pkgIdSet);
	};
    }
}

if( manuFilter != null )
{
    return pkgIdFilter != null
	? manuFilter.or(pkgIdFilter)
	: manuFilter;
}
else if( pkgIdFilter != null )
{
    return pkgIdFilter;
}
else
{
    return Predicates.alwaysTrue();
}
    }

    /**
     * The supplied data server must be an OFMLDataServer or null, otherwise the cast throws
     * ClassCastException.
     */
    public static final class Factory extends CatalogWebServiceFactory
    {
    @Override
	protected CatalogWebService _newInstance(
	    IApplication application,
	    IThroughputThrottle throttle,
	    ISessionManager sessionManager,
	    IOFMLDataServer dataServer)
	{
	    return new CatalogWebService(
		application, throttle, sessionManager, (OFMLDataServer) dataServer);
	}
    }

    /**
     * Common driver for the three search operations. The constructor reads catalog IDs, paging and
     * lookup options from the request. Subclasses supply the query in searchImpl and decide on
     * duplicate removal, and search() converts the resulting nodes into client items. As an inner
     * class it uses the enclosing service's getLookupOptions and makeCatalogItem.
     */
    abstract class AbstractSearch
    {
	private final CallContext m_cctx;
	private final IServerSession m_session;
	private final IProject m_project;
	private final List<CatalogId> m_catalogIds;
	private final int m_firstHitPos, m_numHits;
	private final LookupOptions m_options;

	protected AbstractSearch(
	    final CallContext ctx,
	    final WSBasicSearchParameterSet search,
	    final WSLookupOptions options)
	    throws CatalogServiceFault, ArgumentException
	{
	    m_cctx = ctx;
	    m_session = ctx.session;
	    m_project = ctx.getProject();
	    // Catalog IDs are parsed here, so a malformed one fails during construction, before any
	    // search runs.
	    m_catalogIds = getCatalogIds(search, "search.catalogIds");
	    // 0 and 10 are the values given for an absent first hit position and hit count.
	    m_firstHitPos = Util.gEnsureNonNull(search.firstHitPosition, 0);
	    m_numHits = Util.gEnsureNonNull(search.numberOfHits, 10);
	    m_options = getLookupOptions(m_session, options);
	}

	protected abstract boolean mustRemoveDuplicates();

	protected final LookupOptions getOptions()
	{
	    return m_options;
	}

	/**
	 * Runs the query with the given paging; the duplicate-removing path calls it repeatedly with
	 * its own start position.
	 */
	protected abstract TopCatalogNodes searchImpl(
	    ICatalogManager manager, List<CatalogId> catalogIds,
	    int firstHitPos, int numHits)
	    throws ArgumentException, CatalogNotFoundException, CatalogDatabaseException;

	protected final TopCatalogNodes search(
	    ICatalogManager manager, List<CatalogId> catalogIds,
	    int firstHitPos, int numHits)
	    throws ArgumentException, CatalogNotFoundException, CatalogDatabaseException
	{
	    try
	    {
		return searchImpl(manager, catalogIds, firstHitPos, numHits);
	    }
	    catch(ArgumentException ex)
	    {
		// Renames the parameter in the exception from the catalog manager's argument names to the
		// request field paths the client sent. Names not listed are rethrown unchanged.
		switch( ex.getParamName() )
		{
		case "":        ex.setParamName("search");                break;
		case "catalogIds":  ex.setParamName("search.catalogIds");     break;
		case "firstHitPos": ex.setParamName("search.firstHitPosition"); break;
		case "numHits":     ex.setParamName("search.numberOfHits");   break;
		}

		throw ex;
	    }
	}

	final TopCatalogItems search()
	    throws ArgumentException, CatalogNotFoundException, CatalogDatabaseException
	{
	    final TopCatalogNodes nodes;
	    final ICatalogManager manager = m_project.getCatalogManager();

	    // Only the duplicate-removing path restricts firstHitPosition to zero; the other passes
	    // paging straight through.
	    if( mustRemoveDuplicates() )
	    {
		nodes = searchCatalogNoDups(manager);
	    }
	    else
	    {
		nodes = search(manager, m_catalogIds, m_firstHitPos, m_numHits);
	    }

	    // makeCatalogItem is applied to each node of the result with the same session and options
	    // as in the non-search operations.
	    return TopCatalogItems.convert(nodes, node ->
	    {
		return makeCatalogItem(m_session, m_options, node);
	    });
	}

	private TopCatalogNodes searchCatalogNoDups(
	    final ICatalogManager manager)
	    throws ArgumentException, CatalogNotFoundException, CatalogDatabaseException
	{
	    // Two hits count as duplicates when catalog ID, catalog package ID and node key all match;
	    // the score is not part of the key. Hash example: component hashes 1, 2 and 3 give
	    // (1*15+2)*15+3 = 258.
	    record Key(CatalogId catId, PackageId catPkgId, ICatalogNodeKey nodeKey)
	    {
		@Override
		public boolean equals(Object o)
		{
		    if( o instanceof Key key )
		    {
			return catId.equals(key.catId)
			    && catPkgId.equals(key.catPkgId)
			    && nodeKey.equals(key.nodeKey);
		    }
		    return false;
		}

		@Override
		public int hashCode()
		{
		    return (catId.hashCode() * 15 + catPkgId.hashCode()) * 15 + nodeKey.hashCode();
		}
	    }

	    // Deduplication always starts from the first raw hit, so a non-zero start position is
	    // refused rather than applied to unique hits.
	    if( m_firstHitPos != 0 )
	    {
		throw new ArgumentException("search.firstHitPosition", "must not be non-zero");
	    }

	    // first counts the raw hits consumed so far and also serves as the start of the next page.
	    // total holds the raw hit count reported by the latest page.
	    int first = 0;
	    long total = 0L;
	    var uniqueNodes = new LinkedHashMap<Key, ScoredCatalogNode>();
	    var nodeIter = Collections.<ScoredCatalogNode>emptyIterator();

	    // Fetches pages of m_numHits raw hits until enough unique nodes are collected or a page
	    // comes back empty. putIfAbsent keeps the first occurrence of each key, and LinkedHashMap
	    // preserves arrival order, so the ranking survives.
	    while( uniqueNodes.size() < m_numHits )
	    {
		if( !nodeIter.hasNext() )
		{
		    var tops = search(manager, m_catalogIds, first, m_numHits);

		    total = tops.getTotalNumberOfHits();
		    nodeIter = tops.getScoredNodes().iterator();

		    if( !nodeIter.hasNext() )
		    {
			break;
		    }
		}

		var scoredNode = nodeIter.next();

		first++;

		var node = scoredNode.getNode();
		var nid = node.getCatalog().getCatalogId();
		var cpid = node.getCatalogPackageId();
		var nkey = node.getNodeKey();
		var key = new Key(nid, cpid, nkey);

		uniqueNodes.putIfAbsent(key, scoredNode);
	    }

	    int size = uniqueNodes.size();

	    // If the raw hits ran out before numHits unique nodes were found, the unique count is
	    // exact. Otherwise the raw total is scaled by the unique share seen: with numHits 10, 10
	    // unique nodes after 14 raw hits and a raw total of 100, the estimate is 100 * 10/14 = 71,
	    // never below 10.
	    if( size < m_numHits )
	    {
		total = size;
	    }
	    else
	    {
		// estimate the number of unique hits from the share seen so far
		double ratio = (double) size / first;

		total = Math.max((long) (total * ratio), size);
	    }

	    // Each kept node carries the score of its first occurrence.
	    return new TopCatalogNodes(Immutable.copy(uniqueNodes.values()), total);
	}
    } // end of inner class AbstractSearch

    /**
     * Article search; the RemoveDuplicates flag in the converted parameter set decides whether the
     * duplicate-removing path runs.
     */
    private class ArticleSearch extends AbstractSearch
    {
	private final SearchArticleParameterSet m_search;

	ArticleSearch(
	    BasicWebService.CallContext ctx,
	    WSSearchArticleParameterSet search,
	    WSLookupOptions options)
	    throws CatalogServiceFault, ArgumentException
	{
super(ctx, search, options);
// Runs after the base constructor, so getOptions() already holds the lookup options needed to
// convert the request parameters.
m_search = search.convert(getOptions());
	}

	@Override
	protected boolean mustRemoveDuplicates()
	{
return m_search.getFlags().test(SearchFlag.RemoveDuplicates);
	}

	@Override
	protected TopCatalogNodes searchImpl(
	    ICatalogManager manager, List<CatalogId> catalogIds,
	    int firstHitPos, int numHits)
	    throws ArgumentException, CatalogNotFoundException, CatalogDatabaseException
	{
return manager.searchArticle(
    m_search, catalogIds, firstHitPos, numHits);
	}
    }

    /**
     * Mirrors ArticleSearch for resource parameters and the catalog manager's resource search.
     */
    private class ResourceSearch extends AbstractSearch
    {
	private final SearchResourceParameterSet m_search;

	ResourceSearch(
	    BasicWebService.CallContext ctx,
	    WSSearchResourceParameterSet search,
	    WSLookupOptions options)
	    throws CatalogServiceFault, ArgumentException
	{
super(ctx, search, options);
m_search = search.convert(getOptions());
	}

	@Override
	protected boolean mustRemoveDuplicates()
	{
return m_search.getFlags().test(SearchFlag.RemoveDuplicates);
	}

	@Override
	protected TopCatalogNodes searchImpl(
	    ICatalogManager manager, List<CatalogId> catalogIds,
	    int firstHitPos, int numHits)
	    throws ArgumentException, CatalogNotFoundException, CatalogDatabaseException
	{
return manager.searchResource(
    m_search, catalogIds, firstHitPos, numHits);
	}
    }

    /**
     * General catalog item search. It never removes duplicates, so firstHitPosition is always
     * passed on as given.
     */
    private class CatalogItemSearch extends AbstractSearch
    {
	private final SearchParameterSet m_search;

	CatalogItemSearch(
	    BasicWebService.CallContext ctx,
	    WSSearchParameterSet search,
	    WSLookupOptions options)
	    throws CatalogServiceFault, ArgumentException
	{
super(ctx, search, options);
m_search = search.convert(getOptions());
	}

	@Override
	protected boolean mustRemoveDuplicates()
	{
return false;
	}

	@Override
	protected TopCatalogNodes searchImpl(
	    ICatalogManager manager, List<CatalogId> catalogIds,
	    int firstHitPos, int numHits)
	    throws ArgumentException, CatalogNotFoundException, CatalogDatabaseException
	{
return manager.search(
    m_search, catalogIds, firstHitPos, numHits);
	}
    }

} // end of class CatalogWebService

/* end of file */
