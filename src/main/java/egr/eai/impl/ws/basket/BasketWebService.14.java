package egr.eai.impl.ws.basket;

import egr.eai.basket.ArtSpecType;
import egr.eai.basket.BItemId;
import egr.eai.basket.BasketException;
import egr.eai.basket.IArticleItem;
import egr.eai.basket.IArticleViewItem;
import egr.eai.basket.IBasket;
import egr.eai.basket.IBasketArticleItem;
import egr.eai.basket.IBasketItem;
import egr.eai.basket.IBasketView;
import egr.eai.basket.IBasketViewItem;
import egr.eai.basket.IPropertySupport;
import egr.eai.basket.InconsistentStateException;
import egr.eai.basket.ItemType;
import egr.eai.basket.UnknownItemIdException;
import egr.eai.basket.VItemId;
import egr.eai.basket.pricing.GroupCalculationFlag;
import egr.eai.basket.pricing.ICalculation;
import egr.eai.basket.pricing.IDocumentCalculation;
import egr.eai.basket.pricing.IGroupCalculation;
import egr.eai.dsr.DataRegistrationException;
import egr.eai.exceptions.ArgumentException;
import egr.eai.exceptions.DataProcessingException;
import egr.eai.exceptions.DatabaseException;
import egr.eai.exceptions.FeatureNotEnabledException;
import egr.eai.exceptions.InvalidUnicodeIdentifierException;
import egr.eai.exceptions.NameNotFoundException;
import egr.eai.exceptions.OperationNotSupportedException;
import egr.eai.fw.IApplication;
import egr.eai.fw.IThroughputThrottle;
import egr.eai.http.IOFMLDataServer;
import egr.eai.http.ISimpleHttpServer;
import egr.eai.impl.http.OFMLDataServer;
import egr.eai.impl.http.SimpleHttpServer;
import egr.eai.ofml.OFMLException;
import egr.eai.product.IArticlePackagingInfo;
import egr.eai.product.PropId;
import egr.eai.product.PropertyValueException;
import egr.eai.product.ofml.IPropDef;
import egr.eai.server.ISessionManager;
import egr.eai.util.ORI;
import egr.eai.util.xml.AppDataAccess;
import egr.eai.ws.BasicWebService;
import egr.eai.ws.BasketWebServiceFactory;
import egr.generic.DispRef;
import egr.generic.Flags;
import egr.generic.Immutable;
import egr.generic.Pair;
import egr.generic.Strings;
import egr.generic.Util;
import java.net.URI;
import java.text.CharacterIterator;
import java.text.ParseException;
import java.text.StringCharacterIterator;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.ListIterator;
import java.util.Set;
import javax.jws.WebService;

import org.w3c.dom.Element;

/**
 * name, targetNamespace and serviceName make up the published JAX-WS contract. Changing them
 * changes the WSDL that clients are bound to.
 */
@WebService(
        name = "Basket",
        targetNamespace = "http://basket.ws.eai.egr/",
        serviceName = "BasketService"
)
public class BasketWebService
    extends BasicWebService<BasketServiceFault> {

    public static final class Factory extends BasketWebServiceFactory {

        @Override
        protected BasketWebService _newInstance(
                IApplication app, IThroughputThrottle throttle, ISessionManager session_manager,
                IOFMLDataServer ofml_data_server, ISimpleHttpServer http_server) {
            // The casts require the concrete OFMLDataServer and SimpleHttpServer implementations.
            // Any other implementation fails with ClassCastException.
            return new BasketWebService(app, throttle, session_manager,
                    (OFMLDataServer)ofml_data_server, (SimpleHttpServer)http_server);
        }
    }

    // /////////////////////////////////////////////////////////////////////////////////////////

    /**
     * If the view's merge mode supports selecting whole composites, additionally selects the
     * main-article items and the sub-article items of the selected article items.
     *
     * @return the new number of selected items
     */
    private static int selectWholeComposite(
            IBasketView view, ArrayList<IBasketViewItem> selected_items, HashSet<VItemId> selected_ids, int count)
            throws InconsistentStateException {

        if (!view.getMergeMode().wholeCompositeSelectSupported()) {
            return count;
        }

        // The catch block names the failed lookup from this value, so step must be set right
        // before each getViewItem call. Any new lookup that can throw UnknownItemIdException needs
        // its own case, or the catch throws AssertionError.
        int step = 0;

        try {
            // Find main article items for all selected items and add/select them.
            for (int i=0; i != count; i++) {
                IBasketViewItem view_item = selected_items.get(i);
                if (view_item instanceof IArticleViewItem) {

                    IBasketItem item = view_item.getBasketItem();
                    if (item instanceof IBasketArticleItem) {
                        IBasketArticleItem main_article_item =
                                ((IBasketArticleItem)item).getMainArticleItem();
                        if (main_article_item != null) {
                            step = 1;
                            IBasketViewItem main_article_view_item =
                                    view.getViewItem(main_article_item.getItemId());
                            count += addSelectedItem(selected_items, selected_ids, main_article_view_item);
                        }
                    }
                }
            }

            // Then find sub-article items for all selected items and add/select them.
            for (int i=0; i != count; i++) {
                IBasketViewItem view_item = selected_items.get(i);
                if (view_item instanceof IArticleViewItem) {

                    IBasketItem item = view_item.getBasketItem();
                    if (item instanceof IBasketArticleItem) {
                        for (IBasketArticleItem sub_article_item : ((IBasketArticleItem)item).getSubArticleItems()) {
                            step = 2;
                            IBasketViewItem sub_article_view_item =
                                    view.getViewItem(sub_article_item.getItemId());
                            count += addSelectedItem(selected_items, selected_ids, sub_article_view_item);
                        }
                    }
                }
            }
        }
        catch (UnknownItemIdException e) {
            String what;
            switch (step) {
                case 1:  what = "view item for main-article item";
                    break;
                case 2:  what = "view item for sub-article item";
                    break;
                default: throw new AssertionError(step);
            }
            throw new InconsistentStateException(e, "%s not found", what);
        }

        return count;
    }

    /**
        Add an item and make it selected, unless it was already selected. Returns 1 if
        the item was added and made selected, 0 otherwise.
     */
    private static int addSelectedItem(
            ArrayList<IBasketViewItem> selected_items, HashSet<VItemId> selected_ids,
            IBasketViewItem view_item) {

        // HashSet.add returns false for an ID already present, which keeps selected_items free of
        // duplicates.
        if (!selected_ids.add(view_item.getItemId())) {
            // item was already selected; do nothing
            return 0;
        }
        selected_items.add(view_item);
        return 1;
    }

    /**
        Returns all the basket items of the specified basket in depth-first pre-order,
        starting with the top folder item.
     */
    private static List<IBasketItem> getAllItems(IBasket basket)
            throws InconsistentStateException {

        // Collect all items of the basket.
        ArrayList<IBasketItem> all_items;
        {
            // Used as a stack, since push and poll both work at the head. That yields depth-first
            // pre-order with the top folder first.
            ArrayDeque<IBasketItem> queue = new ArrayDeque<>();

            // Start with the top folder item.
            try {
                queue.push(basket.getItem(basket.getTopFolderId()));
            }
            catch (UnknownItemIdException e) {
                throw new InconsistentStateException(e, "failed to get top folder item");
            }

            all_items = new ArrayList<>();
            final Set<BItemId> all_item_ids = new HashSet<>();

            // Traverse item tree to find all items.
            for (IBasketItem item; (item = queue.poll()) != null; ) {

                // Rejects any item ID seen twice, whether from a cycle or an item listed under two
                // parents. Without this check a cycle would loop forever.
                if (!all_item_ids.add(item.getItemId())) {
                    throw new InconsistentStateException("cycle in item tree");
                }

                all_items.add(item);

                // Push children in reverse order so that they are polled in their original order.
                List<IBasketItem> children = item.getChildren();
                for (ListIterator it=children.listIterator(children.size()); it.hasPrevious(); ) {
                    IBasketItem child_item = (IBasketItem)it.previous();
                    queue.push(child_item);
                }
            }
        }

        return all_items;
    }


    private static List<IBasketViewItem> getAllViewItems(IBasketView view)
            throws InconsistentStateException {

        // Collect all view items of the basket view.
        ArrayList<IBasketViewItem> all_view_items;
        {
            ArrayDeque<IBasketViewItem> queue = new ArrayDeque<>();

            // Start with the top folder item.
            try {
                queue.push(view.getItem(view.getTopFolderId()));
            }
            catch (UnknownItemIdException e) {
                throw new InconsistentStateException(e, "failed to get top folder view item");
            }

            all_view_items = new ArrayList<>();
            final Set<VItemId> all_item_ids = new HashSet<>();

            // Traverse view item tree to find all view items.
            for (IBasketViewItem view_item; (view_item = queue.poll()) != null; ) {

                // Same rule as for basket items: a repeated view item ID fails instead of looping.
                if (!all_item_ids.add(view_item.getItemId())) {
                    throw new InconsistentStateException("cycle in view item tree");
                }

                all_view_items.add(view_item);

                // Push children in reverse order so that they are polled in their original order.
                List<IBasketViewItem> children = view_item.getChildren();
                for (IBasketViewItem child : Util.gNewReverseIterable(children)) {
                    queue.push(child);
                }
            }
        }

        return all_view_items;
    }

    private static ORI getIcon(
            IPropertySupport context, PropId prop_id, IPropDef.Value value_def)
            throws DataRegistrationException, DatabaseException,
            DataProcessingException, PropertyValueException, OFMLException, BasketException {

        // A cached icon in the value definition takes precedence over the "Picture" property info.
        if (value_def.iconValid) {
            return value_def.icon;
        }

        String picName = context.getPropInfo(prop_id, value_def.value, "Picture");

        // An empty or unparsable picture name yields null, so a bad name never fails the request.
        if (picName.isEmpty()) {
            return null;
        }
        else try {
            return ORI.parseQualifiedName(picName);
        }
        catch (ParseException e) {
            return null;
        }
    }

    private static String toString(URI uri) {
        // Maps a null URI to the empty string.
        return uri != null ? uri.toString() : "";
    }

    /**
     * Database and data-processing failures are logged at debug and give null, so one unreadable
     * article spec does not fail the whole call.
     */
    private String getArtNr(
            CallContext ctx, IArticleItem article_item, ArtSpecType spec_type) {
        try {
            return article_item.getArticleSpec(spec_type);
        }
        catch (DatabaseException | DataProcessingException e) {
            log(ctx).debug(e);
        }
        return null;
    }

    private static WSPackagingInfo getPackagingInfo(IArticleItem article_item)
            throws InconsistentStateException {

        // Set articles have no packaging info and yield null. For other articles
        // OperationNotSupportedException is treated as impossible.
        if (article_item.getItemType() == ItemType.SetArticle) {
            return null;
        }

        try {
            IArticlePackagingInfo packaging_info = article_item.getArticlePackagingInfo();
            return new WSPackagingInfo(packaging_info);
        }
        catch (OperationNotSupportedException e) {
            throw new AssertionError(e);
        }
    }

    private static List<WSArticleClassification> getArticleClassifications(IArticleItem article_item) {
        // Set articles have no classifications and yield null, which differs from an empty list.
        if (article_item.getItemType() == ItemType.SetArticle) {
            return null;
        }

        try {
            return Immutable.map(article_item.getArticleClassifications(), WSArticleClassification::new);
        }
        catch (OperationNotSupportedException e) {
            throw new AssertionError(e);
        }
    }

    /**
     * Same rule as the basket-item variant. View items may also report an inconsistent state,
     * which is passed on.
     */
    private String getArtNr(
            CallContext ctx, IArticleViewItem article_item, ArtSpecType spec_type)
            throws InconsistentStateException {

        try {
            return article_item.getArticleSpec(spec_type);
        }
        catch (DatabaseException | DataProcessingException e) {
            log(ctx).debug(e);
        }
        return null;
    }

    private static WSPackagingInfo getPackagingInfo(IArticleViewItem article_item)
            throws InconsistentStateException {

        if (article_item.getItemType() == ItemType.SetArticle) {
            return null;
        }

        try {
            IArticlePackagingInfo packaging_info = article_item.getArticlePackagingInfo();
            return new WSPackagingInfo(packaging_info);
        }
        catch (OperationNotSupportedException e) {
            throw new AssertionError(e);
        }
    }

    private static List<WSArticleClassification> getArticleClassifications(IArticleViewItem article_item)
            throws InconsistentStateException {

        if (article_item.getItemType() == ItemType.SetArticle) {
            return null;
        }

        try {
            return Immutable.map(article_item.getArticleClassifications(), WSArticleClassification::new);
        }
        catch (OperationNotSupportedException e) {
            throw new AssertionError(e);
        }
    }

    // /////////////////////////////////////////////////////////////////////////////////////////

    /**
     * Extracts the specified option, as in "Option=Value", from the list of option strings and
     * removes the matching entries from the list.
     *
     * @return the trimmed value of the last matching entry, or the empty string if no entry
     * matches.
     */
    private static String extractOption(ArrayList<String> options, String option) {

        final int option_len = option.length();
        String value = "";

        for(Iterator<String> it = options.iterator(); it.hasNext(); ) {
            String s = it.next();
            int eq_pos = s.indexOf('=');
            // Matches only if the first '=' sits right after the option name and the name matches
            // exactly, case-sensitively. With option "Mode", "Mode=fast" has eq_pos 4 == 4 and
            // gives "fast", while "Modes=x" (eq_pos 5) and "Mode =x" do not match. "Mode=a=b"
            // gives "a=b".
            if (eq_pos == option_len && s.startsWith(option)) {
                // found the option
                value = Strings.gTrim(s.substring(eq_pos+1));
                // Every matching entry is removed, and later matches overwrite earlier ones, so
                // the last "Mode=..." wins.
                it.remove();
            }
        }
        return value;
    }

    /**
        Parses application data paths and values strings and converts them into paths and
        values pairs. If a path turns out to be syntactically wrong, an exception is thrown.
     */
    private static List<Pair<AppDataAccess.Path, String>> parseAppData(
            AppDataAccess appdata, List<String> data) throws ArgumentException {

        // The cardinality of the data array is the same as the resulting list.
        List<Pair<AppDataAccess.Path, String>> result = new ArrayList<>(data.size());

        for (String data_str : data) {
            CharacterIterator iter = new StringCharacterIterator(data_str);
            try {
                // Path is on the left side of the '=' character, value on the right.
                AppDataAccess.Path path = appdata.parsePath(iter);

                // parsePath stops at the first character that does not belong to the path. At the
                // end of the string current() is CharacterIterator.DONE, so an entry without '='
                // is rejected.
                if (iter.current() != '=') {
                    throw new ParseException("'=' expected", iter.getIndex());
                }

                // Everything after the '=' is taken as the value.
                String value = data_str.substring(iter.getIndex()+1); // rest of string

                result.add(new Pair<>(path, value));
            }
            catch (ParseException e) {
                // One bad entry fails the whole request. No partial list is returned.
                throw new ArgumentException("data", e, "invalid path: %s", data_str);
            }
        }

        return result;
    }

    private static List<AppDataAccess.Path> parseAppDataPaths(
            AppDataAccess access, List<String> paths) throws ArgumentException {

        // The cardinality of the paths array is the same as the resulting list.
        List<AppDataAccess.Path> result = new ArrayList<>(paths.size());
        for (String path_str : paths) {
            try {
                result.add(access.parsePath(path_str));
            }
            catch (ParseException e) {
                throw new ArgumentException("paths", e, "invalid path: %s", path_str);
            }
        }
        return result;
    }

    private static void setAppData(
            AppDataAccess access, Element app_data, List<Pair<AppDataAccess.Path, String>> data) {

        for (Pair<AppDataAccess.Path, String> p : data) {
            access.set(app_data, p.getFirst(), p.getSecond());
        }
    }

    private static List<String> getAppData(
            AppDataAccess access, Element app_data, List<AppDataAccess.Path> paths) {

        int cardinality = paths.size();

        if (app_data == null) {
            // There is no application data. All of the results are null.
            return Collections.nCopies(cardinality, null);
        }

        List<String> result = new ArrayList<>(cardinality);
        for (AppDataAccess.Path p : paths) {
            result.add(access.get(app_data, p));
        }
        return result;
    }

    private DispRef<? extends ICalculation>
    getCalculation(
            CallContext ctx, List<String> item_ids, String procedure,
            ItemSelectionOptions options, Flags<GroupCalculationFlag> group_calc_flags)
            throws BasketServiceFault {

        IBasket basket = ctx.getBasket();
        IBasketView view = getView(basket, options);

        try {
            // A null view means the request addresses basket items directly, and item IDs are
            // parsed as BItemIds. Otherwise they are parsed as VItemIds of the view.
            if (view == null) {
                return getCalculation(basket, item_ids, procedure, options, group_calc_flags);
            }
            else {
                return getCalculation(view, item_ids, procedure, options, group_calc_flags);
            }
        }
        catch (FeatureNotEnabledException e) {
            throw new BasketServiceFault(e.getMessage());
        }
        catch (InconsistentStateException e) {
            // Logged at debug only. The client gets a generic message without internal details.
            log(ctx).debug(e);
            throw new BasketServiceFault(e, "inconsistent basket state");
        }
    }

    private DispRef<? extends ICalculation>
    getCalculation(
            IBasket basket, List<String> item_ids, String procedure,
            ItemSelectionOptions options, Flags<GroupCalculationFlag> group_calc_flags)
            throws BasketServiceFault, FeatureNotEnabledException, InconsistentStateException {

        List<BItemId> item_id_list = parseIdList(item_ids, BItemId::fromString, "itemIds");

        // A list holding just one null ID stands for the whole document. The document price
        // calculation is used, and options and flags are ignored.
        if (item_id_list.size() == 1 && item_id_list.getFirst().isNull()) {
            return getDocumentCalculation(basket, procedure);
        }

        List<IBasketItem> selected_items = selectItems(basket, item_id_list, options);

        // A single article item uses its own calculation unless the flags require group pricing.
        // Everything else, including several items, a non-article item or an empty selection, goes
        // to a group calculation.
        if (selected_items.size() == 1 && selected_items.getFirst() instanceof IArticleItem item) {
            if (!forceUseOfGroupCalc(group_calc_flags, item)) {
                return getItemCalculation(item, procedure);
            }
        }

        return newGroupCalculation(basket, Immutable.map(selected_items, IBasketItem::getItemId),
                procedure, group_calc_flags);
    }

    private DispRef<? extends ICalculation>
    getCalculation(
            IBasketView view, List<String> item_ids, String procedure,
            ItemSelectionOptions options, Flags<GroupCalculationFlag> group_calc_flags)
            throws BasketServiceFault, FeatureNotEnabledException, InconsistentStateException {

        List<VItemId> item_id_list = parseIdList(item_ids, VItemId::fromString, "itemIds");

        if (item_id_list.size() == 1 && item_id_list.getFirst().isNull()) {
            // Document calculations always belong to the underlying basket, even when a view is in
            // use.
            return getDocumentCalculation(view.getBasket(), procedure);
        }

        List<IBasketViewItem> selected_items = selectItems(view, item_id_list, options);

        if (selected_items.size() == 1 && selected_items.getFirst() instanceof IArticleViewItem item) {
            if (!forceUseOfGroupCalc(group_calc_flags, item)) {
                return getItemCalculation(item, procedure);
            }
        }

        return newGroupCalculation(view, Immutable.map(selected_items, IBasketViewItem::getItemId),
                procedure, group_calc_flags);
    }

    private static boolean forceUseOfGroupCalc(Flags<GroupCalculationFlag> flags, IArticleItem item) {
        // && binds tighter than ||. AMOUNT_PER_UNIT or GroupSubArticles always force group
        // calculation, and GroupPseudoArticleParts does so only for pseudo articles.
        return    flags.test(GroupCalculationFlag.AMOUNT_PER_UNIT)
                || flags.test(GroupCalculationFlag.GroupSubArticles)
                || flags.test(GroupCalculationFlag.GroupPseudoArticleParts) && item.isPseudoArticle();
    }

    private static boolean forceUseOfGroupCalc(Flags<GroupCalculationFlag> flags, IArticleViewItem item)
            throws InconsistentStateException {

        return    flags.test(GroupCalculationFlag.AMOUNT_PER_UNIT)
                || flags.test(GroupCalculationFlag.GroupSubArticles)
                || flags.test(GroupCalculationFlag.GroupPseudoArticleParts) && item.isPseudoArticle();
    }

    private static DispRef<IDocumentCalculation>
    getDocumentCalculation(IBasket basket, String procedure) throws BasketServiceFault {

        try {
            return DispRef.wrap(basket.getPriceCalculation(procedure));
        }
        catch (InvalidUnicodeIdentifierException e) {
            throw new BasketServiceFault(e, "invalid pricing procedure name: %s", procedure);
        }
        catch (NameNotFoundException e) {
            throw new BasketServiceFault(e, "unknown or inactive pricing procedure");
        }
    }

    private static DispRef<ICalculation>
    getItemCalculation(IArticleItem item, String procedure) throws BasketServiceFault {

        try {
            return DispRef.wrap(item.getCalculation(procedure));
        }
        catch (InvalidUnicodeIdentifierException e) {
            throw new BasketServiceFault(e, "invalid pricing procedure name: %s", procedure);
        }
        catch (NameNotFoundException e) {
            throw new BasketServiceFault(e, "unknown or inactive pricing procedure");
        }
    }

    private static DispRef<? extends ICalculation>
    getItemCalculation(IArticleViewItem item, String procedure)
            throws BasketServiceFault, FeatureNotEnabledException, InconsistentStateException {

        try {
            return item.getCalculation(procedure);
        }
        catch (InvalidUnicodeIdentifierException e) {
            throw new BasketServiceFault(e, "invalid pricing procedure name: %s", procedure);
        }
        catch (NameNotFoundException e) {
            throw new BasketServiceFault(e, "unknown or inactive pricing procedure");
        }
    }

    private static DispRef<IGroupCalculation>
    newGroupCalculation(
            IBasket basket, Collection<BItemId> item_ids, String procedure,
            Flags<GroupCalculationFlag> flags)
                    throws BasketServiceFault, FeatureNotEnabledException, InconsistentStateException {
        try {
            return basket.newGroupCalculation(item_ids, procedure, flags);
        }
        catch (NameNotFoundException e) {
            throw new BasketServiceFault(e, "unknown or inactive pricing procedure");
        }
        catch (InvalidUnicodeIdentifierException e) {
            // Unlike the other pricing methods, this message omits the procedure name.
            throw new BasketServiceFault(e, "invalid pricing procedure name");
        }
        catch (UnknownItemIdException e) {
            // The IDs come from items just selected in this basket, so an unknown ID here means a
            // broken selection step, not bad input.
            throw new AssertionError(e);
        }
    }

    private static DispRef<IGroupCalculation>
    newGroupCalculation(
            IBasketView view, Collection<VItemId> item_ids, String procedure,
            Flags<GroupCalculationFlag> flags)
                    throws BasketServiceFault, FeatureNotEnabledException, InconsistentStateException {
        try {
            return view.newGroupCalculation(item_ids, procedure, flags);
        }
        catch (NameNotFoundException e) {
            throw new BasketServiceFault(e, "unknown or inactive pricing procedure");
        }
        catch (InvalidUnicodeIdentifierException e) {
            throw new BasketServiceFault(e, "invalid pricing procedure name");
        }
        catch (UnknownItemIdException e) {
            // The IDs come from view items just selected in this view, so an unknown ID is not
            // expected.
            throw new AssertionError(e);
        }
    }

    private static Set<BItemId> getAllItemIds(IBasketItem item)
            throws InconsistentStateException {

        final BItemId item_id = item.getItemId();
        final List<IBasketItem> children = item.getChildren();

        if (children.isEmpty()) {
            // Leaves get an immutable singleton, so callers must not modify the returned set.
            return Immutable.singletonSet(item_id);
        }

        HashSet<BItemId> all_ids = new HashSet<>();
        all_ids.add(item_id);

        // Breadth-first order is fine here because only the set of IDs is returned.
        ArrayDeque<IBasketItem> queue = new ArrayDeque<>(children);
        for (IBasketItem i; (i = queue.poll()) != null; ) {
            BItemId id = i.getItemId();
            // The root ID is added first, so a descendant carrying the root's ID is also caught.
            if (!all_ids.add(id)) {
                throw new InconsistentStateException("item ID %s encountered twice", id);
            }
            queue.addAll(i.getChildren());
        }

        return all_ids;
    }

    private static Set<VItemId> getAllItemIds(IBasketViewItem item)
            throws InconsistentStateException {

        final VItemId item_id = item.getItemId();
        final List<IBasketViewItem> children = item.getChildren();

        if (children.isEmpty()) {
            return Immutable.singletonSet(item_id);
        }

        HashSet<VItemId> all_ids = new HashSet<>();
        all_ids.add(item_id);

        ArrayDeque<IBasketViewItem> queue = new ArrayDeque<>(children);
        for (IBasketViewItem i; (i = queue.poll()) != null; ) {
            VItemId id = i.getItemId();
            if (!all_ids.add(id)) {
                throw new InconsistentStateException("item ID %s encountered twice", id);
            }
            queue.addAll(i.getChildren());
        }

        return all_ids;
    }

    /**
        Returns the basket items referenced by the specified view item.

        If the view has a compact merge mode, the sub-article basket items of the referenced
        article items are included as well, and a basket item referenced twice is treated as
        an inconsistent state.

        @param view the view from which the view item was obtained or derived
        @param view_item a view item from this view
     */
    private static Collection<IBasketItem>
    getReferencedBasketItems(IBasketView view, IBasketViewItem view_item)
            throws InconsistentStateException {

        try {
            final IBasket basket = view.getBasket();

            final Collection<BItemId> basket_item_ids = view_item.getBasketItemIds();
            final ArrayDeque<IBasketItem> items = new ArrayDeque<>(basket_item_ids.size());

            for (BItemId id : basket_item_ids) {
                items.add(basket.getItem(id));
            }

            if (!view.getMergeMode().isCompact()) {
                // In non-compact mode the referenced items are returned as they are, in ID order.
                // Duplicates are not checked and sub-articles are not added.
                return items;
            }

            final LinkedHashMap<BItemId, IBasketItem> unique_items = new LinkedHashMap<>();

            for (IBasketItem item; (item = items.poll()) != null; ) {
                // A basket item reached twice, either directly or as a sub-article of another
                // referenced item, is an inconsistent state.
                if (unique_items.putIfAbsent(item.getItemId(), item) != null) {
                    throw new InconsistentStateException("duplicate reference to basket item");
                }

                if (!(item instanceof IBasketArticleItem)) {
                    continue;
                }

                IBasketArticleItem article_item = (IBasketArticleItem)item;
                List<BItemId> sub_article_item_ids = article_item.getSubArticleItemIds();

                if (sub_article_item_ids.isEmpty()) {
                    continue;
                }

                // Push in reverse order so that sub-articles are polled in their original order.
                ListIterator<BItemId> it = sub_article_item_ids.listIterator(sub_article_item_ids.size());
                // The do-while is safe only because the empty list returned above. previous() on
                // an empty list would throw NoSuchElementException.
                do {
                    BItemId sub_article_item_id = it.previous();
                    items.push(basket.getItem(sub_article_item_id));
                }
                while (it.hasPrevious());
            }

            // Returns the map's values view, in first-encounter order.
            return unique_items.values();
        }
        catch (UnknownItemIdException e) {
            throw new InconsistentStateException(e, "referenced basket item not found");
        }
    }

    private static boolean isGenerated(URI uri) {
        // Scheme comparison is case-sensitive, and a URI without a scheme gives false. The URI
        // itself must not be null.
        return "gen".equals(uri.getScheme());
    }

    private static boolean isImported(URI uri) {
        return "imp".equals(uri.getScheme());
    }
}
