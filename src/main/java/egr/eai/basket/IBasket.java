/*
 * Declares the contract for a basket: a tree of items addressed by BItemId, rooted at the item
 * returned by getTopFolderId. A basket can be loaded from and saved to a path. Its items can be
 * inserted, moved, deleted, cut, copied and pasted, and it is priced through named price
 * calculations. It also exposes managers for packages, catalogs, OFML, texts and currency
 * conversion, and accepts IBasketChangeListener registrations. Parent and child queries take an
 * IBasketViewConfig, so the structure they report depends on the view passed in. cut and copy take
 * a map of exactly the type that prepareForCutOrCopy returns.
 */
package egr.eai.basket;

import egr.eai.basket.currency.IBasketCurrencyConverter;
import egr.eai.basket.pricing.GroupCalculationFlag;
import egr.eai.basket.pricing.IDocumentCalculation;
import egr.eai.basket.pricing.IGroupCalculation;
import egr.eai.basket.pricing.PricingProcedureDataException;
import egr.eai.dsr.DataRegistrationException;
import egr.eai.dsr.IPackage;
import egr.eai.dsr.IPackageManager;
import egr.eai.exceptions.ArgumentException;
import egr.eai.exceptions.DataProcessingException;
import egr.eai.exceptions.DatabaseException;
import egr.eai.exceptions.FeatureNotEnabledException;
import egr.eai.exceptions.InvalidUnicodeIdentifierException;
import egr.eai.exceptions.NameNotFoundException;
import egr.eai.exceptions.XMLSchemaException;
import egr.eai.ofml.IArticleInfo;
import egr.eai.ofml.IOFMLManager;
import egr.eai.ofml.NoInsertPositionFoundException;
import egr.eai.ofml.OFMLException;
import egr.eai.ofml.ObjectPath;
import egr.eai.product.IConfigProfileManager;
import egr.eai.product.InvalidVariantCodeException;
import egr.eai.product.catalog.ICatalogManager;
import egr.eai.product.catalog.ICatalogNode;
import egr.eai.product.ocd.DataNotFoundException;
import egr.eai.product.ocd.NoDatabaseException;
import egr.eai.project.IProject;
import egr.eai.types.PMLText;
import egr.eai.util.CatalogId;
import egr.generic.DispRef;
import egr.generic.Flags;
import egr.generic.Pair;

import java.io.IOException;
import java.io.InputStream;
import java.io.Writer;
import java.net.URI;
import java.nio.file.Path;
import java.time.LocalDate;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.SortedSet;

import javax.xml.stream.XMLStreamException;

import org.w3c.dom.Element;

/**
 * Extends ITextManagerData, so every basket can be passed wherever that type is expected.
 */
public interface IBasket extends ITextManagerData
{
	IProject getProject();

	/**
	 * Listeners are added and removed as a pair. Each one receives the item-level callbacks
	 * declared in IBasketChangeListener.
	 */
	void addChangeListener(IBasketChangeListener listener);
	void removeChangeListener(IBasketChangeListener listener);

	void _notifyUpdate();

	void recreate();

	/**
	 * Reading from a path can fail in several separate ways, each of which the caller must handle:
	 * a disabled feature, I/O errors, XML stream errors, XML schema errors, a failed basket
	 * initialization, or an inconsistent state.
	 */
	void load(Path path) throws FeatureNotEnabledException, IOException, XMLStreamException, XMLSchemaException,
		BasketInitializationException, InconsistentStateException;

	/**
	 * Saving takes BasketSaveOptions. It can fail on pricing procedure grounds through
	 * UneligiblePricingProcedureException, as well as on I/O and argument errors.
	 */
	void save(Path path, BasketSaveOptions options) throws ArgumentException, UneligiblePricingProcedureException,
		IOException, InconsistentStateException;

	boolean isChanged();

	void setActive(boolean active);

	boolean isActive();

	/**
	 * Takes the caller's changed flag, returns a boolean, and may raise OFMLException.
	 */
	boolean prepare(boolean isChanged) throws OFMLException;

	/**
	 * A ViewId that cannot be resolved is reported through ArgumentException.
	 */
	IBasketView getView(ViewId viewId) throws ArgumentException;

	/**
	 * The wildcard element type means callers cannot add views to the returned collection; only
	 * null could be inserted.
	 */
	Collection<? extends IBasketView> getViews();

	void viewChanged(IBasketView view);

	IBasketCurrencyConverter getCurrencyConverter();

	IPackageManager getPackageManager();

	ICatalogManager getCatalogManager();

	IOFMLManager getOFMLManager();

	IBasketTextManager getBasketTextManager();

	IArticleTextManager getArticleTextManager();

	/**
	 * The checked UnknownItemIdException forces callers to handle an unknown id.
	 */
	IBasketItem getItem(BItemId itemId) throws UnknownItemIdException;

	/**
	 * Declares no exception, so use it when an id may not be present. What it returns in that case
	 * is left to the implementation.
	 */
	IBasketItem tryGetItem(BItemId itemId);

	BItemId getTopFolderId();

	/**
	 * The father depends on the view configuration passed in, so the same item can report
	 * different fathers under different views.
	 */
	BItemId getFatherId(IBasketViewConfig viewConfig, BItemId itemId)
		throws UnknownItemIdException, InconsistentStateException;

	List<BItemId> getSubItemIds(IBasketViewConfig viewConfig, BItemId itemId)
		throws UnknownItemIdException, InconsistentStateException;

	/**
	 * Inserts an article described by an IArticleInfo plus a text under fatherId at positionId. Of
	 * the two overloads, only this one declares NoInsertPositionFoundException.
	 */
	BItemId insertOFMLArticle(BItemId fatherId, BItemId positionId, IArticleInfo articleInfo, String text,
		InsertArticleOptions options) throws UnknownItemIdException, ArgumentException, InvalidInsertPositionException,
		FeatureNotEnabledException, DataRegistrationException, DatabaseException, NoInsertPositionFoundException,
		OFMLException, ArticleInstantiationException, ArticleDataNotFoundException, ArticleMigrationRequiredException,
		InconsistentStateException;

	/**
	 * Overload driven by an InsertInfo instead of an IArticleInfo and text. It declares the same
	 * article, OFML and registration failures, but not NoInsertPositionFoundException.
	 */
	BItemId insertOFMLArticle(BItemId fatherId, BItemId positionId, InsertInfo insertInfo,
		InsertArticleOptions options) throws UnknownItemIdException, ArgumentException, InvalidInsertPositionException,
		FeatureNotEnabledException, DataRegistrationException, DatabaseException, ArticleDataNotFoundException,
		OFMLException, ArticleInstantiationException, ArticleMigrationRequiredException, InconsistentStateException;

	BItemId insertUserArticle(BItemId fatherId, BItemId positionId, PMLText name) throws UnknownItemIdException,
		InvalidInsertPositionException, FeatureNotEnabledException, InconsistentStateException;

	/**
	 * Unlike the OFML inserts, this one declares product-data failures: NoDatabaseException,
	 * DataNotFoundException and InvalidVariantCodeException.
	 */
	BItemId insertOCDArticle(BItemId fatherId, BItemId positionId, InsertInfo insertInfo)
		throws UnknownItemIdException, ArgumentException, InvalidInsertPositionException, FeatureNotEnabledException,
		DataRegistrationException, DatabaseException, NoDatabaseException, DataNotFoundException,
		DataProcessingException, InvalidVariantCodeException, ArticleDataNotFoundException,
		InconsistentStateException;

	BItemId insertFolder(BItemId fatherId, BItemId positionId, PMLText name) throws FeatureNotEnabledException,
		UnknownItemIdException, InvalidInsertPositionException, InconsistentStateException;

	BItemId insertAddText(BItemId fatherId, BItemId positionId, PMLText addText) throws FeatureNotEnabledException,
		UnknownItemIdException, InvalidInsertPositionException, InconsistentStateException;

	/**
	 * Deletion is governed by OperationMode flags, returns a boolean result, and may raise
	 * OFMLException.
	 */
	boolean deleteItems(Collection<BItemId> itemIds, Flags<OperationMode> flags)
		throws UnknownItemIdException, InconsistentStateException, OFMLException;

	/**
	 * moveItemsUp, moveItemsDown, indentItems and unindentItems take only the ids and a
	 * Collection, so the target is implied by the operation.
	 */
	MoveItemsResult moveItemsUp(Collection<BItemId> itemIds) throws FeatureNotEnabledException,
		UnknownItemIdException, ArgumentException, InconsistentStateException;

	MoveItemsResult moveItemsDown(Collection<BItemId> itemIds) throws FeatureNotEnabledException,
		UnknownItemIdException, ArgumentException, InconsistentStateException;

	MoveItemsResult indentItems(Collection<BItemId> itemIds) throws FeatureNotEnabledException, UnknownItemIdException,
		ArgumentException, InconsistentStateException;

	MoveItemsResult unindentItems(Collection<BItemId> itemIds) throws FeatureNotEnabledException, UnknownItemIdException,
		ArgumentException, InconsistentStateException;

	/**
	 * Takes an explicit father and position, and a List rather than a Collection, so the caller
	 * fixes the order of the moved ids. Only this move variant declares
	 * InvalidInsertPositionException.
	 */
	MoveItemsResult moveItems(BItemId fatherId, BItemId positionId, List<BItemId> itemIds, MoveItemsOptions options)
		throws FeatureNotEnabledException, UnknownItemIdException, ArgumentException, InvalidInsertPositionException,
		InconsistentStateException;

	/**
	 * Maps one item to its ObjectPath under GetObjectPathFlag flags. getIdFromObjectPath goes the
	 * other way and declares no exceptions.
	 */
	ObjectPath getObjectPath(BItemId itemId, Flags<GetObjectPathFlag> flags) throws ArgumentException,
		UnknownItemIdException, DataRegistrationException, DatabaseException, OFMLException,
		ArticleDataNotFoundException, ArticleMigrationRequiredException, ArticleInstantiationException,
		InconsistentStateException;

	/**
	 * Batch form that takes no flags and declares fewer exceptions than the single-item
	 * getObjectPath.
	 */
	List<ObjectPath> getObjectPaths(List<BItemId> itemIds) throws ArgumentException, UnknownItemIdException,
		DatabaseException, OFMLException, ArticleInstantiationException, InconsistentStateException;

	BItemId getIdFromObjectPath(ObjectPath objectPath);

	Collection<BItemId> getLockedObjects();

	/**
	 * The single-item unlock declares InvalidItemTypeException and the other lookup failures,
	 * while unlockObjects declares none.
	 */
	void unlockObject(BItemId itemId) throws UnknownItemIdException, InvalidItemTypeException,
		InconsistentStateException;

	void unlockObjects(Collection<BItemId> itemIds);

	/**
	 * Its result is a Map from item id to a List of ids, exactly the parameter type of cut and
	 * copy. The withArticleSets argument is passed through as a separate boolean.
	 */
	Map<BItemId, List<BItemId>> prepareForCutOrCopy(Collection<BItemId> itemIds, Flags<OperationMode> flags,
		boolean withArticleSets) throws UnknownItemIdException, ArgumentException, InconsistentStateException;

	/**
	 * Returns a Set, so an id passed more than once appears once in the result.
	 */
	Set<BItemId> makeCutableItemSet(Collection<BItemId> itemIds, boolean reevaluate, Flags<OperationMode> flags)
		throws ArgumentException, UnknownItemIdException, InconsistentStateException;

	/**
	 * Writes the cut items to the given Writer. Of cut and copy, only cut declares OFMLException.
	 */
	boolean cut(Map<BItemId, List<BItemId>> itemIds, BasketCopyOptions options, Writer output)
		throws FeatureNotEnabledException, ArgumentException, UnknownItemIdException, OFMLException,
		InconsistentStateException, IOException;

	boolean copy(Map<BItemId, List<BItemId>> itemIds, BasketCopyOptions options, Writer output)
		throws FeatureNotEnabledException, ArgumentException, UnknownItemIdException, InconsistentStateException,
		IOException;

	/**
	 * Declares XMLStreamException and XMLSchemaException, so the InputStream is read as XML.
	 * Returns the pasted ids as a List.
	 */
	List<BItemId> paste(BItemId fatherId, BItemId positionId, InputStream input, Flags<PasteFlag> flags)
		throws FeatureNotEnabledException, UnknownItemIdException, InvalidInsertPositionException, XMLStreamException,
		XMLSchemaException, InconsistentStateException;

	/**
	 * Returns a DOM Element keyed by namespace URI. The create argument is passed with the lookup.
	 */
	Element getAppData(String namespaceURI, boolean create);

	BItemId getPlanningArticleItemId(ObjectPath objectPath);

	/**
	 * The Optional<Boolean> parameter carries three cases: empty, true or false. For example,
	 * Optional.empty(), Optional.of(true) and Optional.of(false) are all distinct inputs, separate
	 * from the makeActive boolean.
	 */
	boolean changeInactivePositionState(Collection<BItemId> itemIds, Flags<OperationMode> flags,
		String optionalSetArticleRef, boolean makeActive, Optional<Boolean> optionalNewActiveState) throws FeatureNotEnabledException,
		ArgumentException, UnknownItemIdException, InconsistentStateException;

	IArticleInfo createArticleInfo(IPackage pkg, ICatalogNode node);

	void convertPlanningToBasket(boolean toBasket);

	/**
	 * Declares DigestMismatchException and DigestCollisionException, so callers must handle
	 * digest-related failures when merging.
	 */
	void mergeBasketArticles(List<BItemId> itemIds)
		throws FeatureNotEnabledException, UnknownItemIdException, DigestMismatchException, DigestCollisionException,
		InconsistentStateException;

	/**
	 * A SortedSet, so the URIs come back ordered and without duplicates.
	 */
	SortedSet<URI> collectCachedObjectURIs();

	/**
	 * The article image provider and geometry exporter registrations each come as register and
	 * unregister pairs.
	 */
	void registerArticleImageProvider(IArticleImageProvider provider);

	void unregisterArticleImageProvider(IArticleImageProvider provider);

	void registerGeometryExporter(IGeometryExporter exporter);

	void unregisterGeometryExporter(IGeometryExporter exporter);

	int getInconsistentItemCount();

	boolean applyProfileToArticles(List<BItemId> itemIds, IConfigProfileManager configProfileManager,
		Flags<OperationMode> flags);

	BItemId convertToSetArticle(BItemId itemId, Flags<OperationMode> flags) throws FeatureNotEnabledException,
		UnknownItemIdException, ArgumentException, InconsistentStateException;

	BItemId breakUpSetArticle(BItemId itemId, Flags<OperationMode> flags)
		throws FeatureNotEnabledException, UnknownItemIdException, ArgumentException, InconsistentStateException;

	void collapseSetArticles(Collection<BItemId> itemIds) throws FeatureNotEnabledException, UnknownItemIdException;

	void expandSetArticles(Collection<BItemId> itemIds) throws FeatureNotEnabledException, UnknownItemIdException;

	/**
	 * The single-item update declares article migration, data, instantiation and item type
	 * failures. The batch form declares none of these.
	 */
	void updateBasketArticle(BItemId itemId, LocalDate date) throws UnknownItemIdException, InvalidItemTypeException,
		ArticleMigrationRequiredException, ArticleDataNotFoundException, DataRegistrationException,
		DatabaseException, OFMLException, ArticleInstantiationException, InconsistentStateException;

	/**
	 * Reports each item's outcome as an OFMLUpdateState in the returned map, keyed by BItemId,
	 * filtered by date, catalog ids and OperationMode flags.
	 */
	Map<BItemId, OFMLUpdateState> updateBasketArticles(Collection<BItemId> itemIds, LocalDate date,
		Collection<CatalogId> catalogIds, Flags<OperationMode> flags) throws UnknownItemIdException,
		DataRegistrationException, DatabaseException, OFMLException, InconsistentStateException;

	void convertPlaceholders(List<BItemId> itemIds, int index);

	/**
	 * Returns pairs of item ids as a Map from BItemId to BItemId. splitUpCompositeArticles has the
	 * same shape.
	 */
	Map<BItemId, BItemId> convertToUserArticles(Collection<BItemId> itemIds, Flags<OperationMode> flags)
		throws FeatureNotEnabledException, UnknownItemIdException, InconsistentStateException;

	Map<BItemId, BItemId> splitUpCompositeArticles(List<BItemId> itemIds, Flags<OperationMode> flags)
		throws FeatureNotEnabledException, UnknownItemIdException, InconsistentStateException;

	void markAsChanged();

	boolean addToSetArticle(Collection<BItemId> itemIds, Flags<OperationMode> flags) throws FeatureNotEnabledException,
		UnknownItemIdException, ArgumentException, InconsistentStateException;

	boolean removeFromSetArticle(Collection<BItemId> itemIds, Flags<OperationMode> flags)
		throws FeatureNotEnabledException, UnknownItemIdException, InconsistentStateException;

	boolean regenerateImages(List<BItemId> itemIds, Flags<OperationMode> flags, int mode);

	/**
	 * Paired with getUpdatesEnabled as a boolean setter and getter.
	 */
	void setUpdatesEnabled(boolean update);

	boolean getUpdatesEnabled();

	IBasketRounding getBasketRounding();

	/**
	 * Returns two separate collections of item ids in a Pair for the given items.
	 */
	Pair<? extends Collection<BItemId>, ? extends Collection<BItemId>> updateArticleTaxInfo(List<BItemId> itemIds,
		Flags<OperationMode> flags) throws UnknownItemIdException;

	LocalDate getDefaultPriceDate();

	/**
	 * Declares the unchecked IllegalArgumentException for dates it rejects. IBasketConfig declares
	 * the same pair of methods.
	 */
	void setDefaultPriceDate(LocalDate date) throws IllegalArgumentException;

	/**
	 * Names are tied to identifier syntax and to known names through
	 * InvalidUnicodeIdentifierException and NameNotFoundException. Adding can also fail on pricing
	 * procedure data.
	 */
	void addPriceCalculation(String name)
		throws InvalidUnicodeIdentifierException, ArgumentException, FeatureNotEnabledException,
		NameNotFoundException, PricingProcedureDataException;

	void removePriceCalculation(String priceCalculationName)
		throws InvalidUnicodeIdentifierException, NameNotFoundException;

	Collection<IDocumentCalculation> getPriceCalculations();

	IDocumentCalculation getPriceCalculation(String priceCalculationName)
		throws InvalidUnicodeIdentifierException, NameNotFoundException;

	/**
	 * The default is set by name and can fail with the same two name exceptions as the lookup.
	 * getDefaultPriceCalculation returns it as a String.
	 */
	void setDefaultPriceCalculation(String defaultPriceCalculation)
		throws InvalidUnicodeIdentifierException, NameNotFoundException;

	String getDefaultPriceCalculation();

	/**
	 * Builds an IGroupCalculation over the given items for a named price calculation under
	 * GroupCalculationFlag flags, wrapped in a DispRef.
	 */
	DispRef<IGroupCalculation> newGroupCalculation(Collection<BItemId> basketItemIds, String priceCalculationName,
		Flags<GroupCalculationFlag> flags) throws UnknownItemIdException, InvalidUnicodeIdentifierException,
		NameNotFoundException, FeatureNotEnabledException, InconsistentStateException;

	VersionInfo getOBKVersionInfo();

	/**
	 * Groups the given items into ArticleImageGroup values. Unknown ids and inconsistent state are
	 * declared failures.
	 */
	Collection<ArticleImageGroup> computeArticleImageGroups(Collection<BItemId> itemIds)
		throws UnknownItemIdException, InconsistentStateException;
}
