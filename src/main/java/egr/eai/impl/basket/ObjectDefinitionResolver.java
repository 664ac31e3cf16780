/*
 * Maps an OAP object definition, evaluated for one basket item, to a list of basket item IDs. The
 * constructor fixes four things: the basket, the item acting as self, an OAP context whose self is
 * that item's ID, and the definition. resolve then dispatches on the definition's category. The
 * structural categories follow the item's parent, main-article or sub-article links. SubArticle
 * filters sub-articles by series, base article number and property values. MethodCall runs an OAP
 * action and maps the returned object paths through the basket's article object cache. Each
 * failure path ends in an empty list rather than an exception.
 */
package egr.eai.impl.basket;

import egr.eai.basket.BItemId;
import egr.eai.basket.InconsistentStateException;
import egr.eai.fw.ILogger;
import egr.eai.ofml.ObjectPath;
import egr.eai.ofml.ObjectPaths;
import egr.eai.ofml.PropVarCode;
import egr.eai.ofml.Symbol;
import egr.eai.ofml.oap.MethodCallAction;
import egr.eai.ofml.oap.MethodCallType;
import egr.eai.ofml.oap.OAPContext;
import egr.eai.ofml.oap.ObjectDefinition;
import egr.eai.product.oap.ActionContext;
import egr.eai.product.oap.ActionResult;
import egr.eai.product.oap.ActionState;
import egr.eai.product.oap.IActionValidator;
import egr.eai.product.oap.IOAPManager;
import egr.eai.product.oap.InvalidOAPActionException;
import egr.eai.util.Logger;
import egr.generic.Immutable;

import java.lang.reflect.Modifier;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;

/**
 * Resolves an OAP object definition to the IDs of the basket items it refers to.
 */
final class ObjectDefinitionResolver {

    //------------------------------------------------------------------------
    // Public API
    //-----------
    ObjectDefinitionResolver(Basket basket, BasketItem self, OAPContext context, ObjectDefinition objDef) {
        assert basket != null;
        assert self != null;
        assert context != null;
        assert objDef != null;

        // The context must name this item as self. When it names another item, setSelf is applied
        // to a clone instead of the passed-in context object.
        String selfStr = self.getItemId().toString();
        if (!selfStr.equals(context.getSelf())) {
            context = context.clone();
            context.setSelf(selfStr);
        }
        assert self.getItemId().toString().equals(context.getSelf());

        m_basket = basket;
        m_self = self;
        m_context = context;
        m_objDef = objDef;
    }

    /**
     * Returns the IDs for the definition's category, in the order each strategy produces them. An
     * InconsistentStateException from any strategy is logged at debug level and turned into an
     * empty list. An unsupported category also gives an empty list, after a warning.
     */
    List<BItemId> resolve() {
        try {
            switch (m_objDef.getCategory()) {
            case Self:          return self();
            case ParentArticle: return parentArticle();
            case TopArticle:    return topArticle();
            case SubArticles:   return subArticles();
            case SubArticlesDeep:   return subArticlesDeep();
            case SubArticle:    return subArticle();
            case MethodCall:    return methodCall();
            default:
                log().warnp("object definition category '%s' not supported", m_objDef.getCategory());
                return Immutable.emptyList();
            }
        } catch (InconsistentStateException exc) {
            log().debug(exc);
            return Immutable.emptyList();
        }
    }


    //------------------------------------------------------------------------
    // Implementation
    //-----------
    private List<BItemId> self() {
        return Immutable.singletonList(m_self.getItemId());
    }

    /**
     * Only sub-article items have a parent, so any other item gets an empty result. topArticle
     * follows the same rule but returns the main article item instead of the meta item.
     */
    private List<BItemId> parentArticle() throws InconsistentStateException {
        if (m_self instanceof BasketSubArticleItem) {
            BasketSubArticleItem item = (BasketSubArticleItem) m_self;
            return Immutable.singletonList(item.getMetaItem().getItemId());
        }
        return Immutable.emptyList();
    }

    private List<BItemId> topArticle() throws InconsistentStateException {
        if (m_self instanceof BasketSubArticleItem) {
            BasketSubArticleItem item = (BasketSubArticleItem) m_self;
            return Immutable.singletonList(item.getMainArticleItem().getItemId());
        }
        return Immutable.emptyList();
    }

    /**
     * Returns direct children only, as the article item reports them.
     */
    private List<BItemId> subArticles() {
        if (m_self instanceof BasketArticleItem) {
            BasketArticleItem item = (BasketArticleItem) m_self;
            return item.getSubArticleItemIds();
        }
        return Immutable.emptyList();
    }

    /**
     * Walks the sub-article tree breadth-first, starting with the direct children and appending
     * each visited node's own children to the queue. The LinkedHashSet keeps discovery order. For
     * an article with children A and B, where A has child C, the result is A, B, C.
     */
    private List<BItemId> subArticlesDeep() throws InconsistentStateException {
        if (m_self instanceof BasketArticleItem) {
            BasketArticleItem item = (BasketArticleItem) m_self;
            LinkedHashSet<BItemId> set = new LinkedHashSet<>();
            ArrayDeque<BItemId> ids = new ArrayDeque<>(item.getSubArticleItemIds());
            BItemId id;
            while ((id = ids.poll()) != null) {
                // an ID seen twice means the hierarchy contains a cycle or shared node
                if (!set.add(id)) {
                    throw new InconsistentStateException("invalid sub-article hierarchy");
                }
                // Each queued ID is fetched from the basket as a BasketSubArticleItem to read its
                // own children.
                ids.addAll(m_basket._getItem(BasketSubArticleItem.class, id).getSubArticleItemIds());
            }
            return Immutable.copy(set);
        }
        return Immutable.emptyList();
    }

    /**
     * Selects direct sub-articles that share this article's manufacturer and match the series and
     * base article number given as the first two arguments. A non-empty third argument is parsed
     * once, on the first candidate that reaches it, into a PropVarCode. Each entry of that code
     * must then appear with an equal value in the candidate's own code. An empty third argument
     * skips this check.
     */
    private List<BItemId> subArticle() throws InconsistentStateException {
        if (m_self instanceof BasketArticleItem) {
            BasketArticleItem item = (BasketArticleItem) m_self;

            final List<String> args = m_objDef.getArguments();
            if (args.size() < 3) {
                log().warn(
                    "object definition with category '%s' requires 3 arguments (got %d)",
                     m_objDef.getCategory(), args.size()
                );
                return Immutable.emptyList();
            }

            final String manufId = item.getManufacturerId();
            final String seriesId = args.get(0);
            final String baseArtNr = args.get(1);
            final String arg2 = args.get(2);
            PropVarCode propVarCode = null;

            final List<BasketSubArticleItem> subArticleItems = item.getSubArticleItems();
            // The array is sized for the case where every sub-article matches. count tracks how
            // many slots are filled, and wrap exposes only those.
            BItemId[] subArticleIds = new BItemId[subArticleItems.size()];
            int count = 0;

            NEXT:
            for (BasketSubArticleItem subArticle : subArticleItems) {
                if (!subArticle.getManufacturerId().equals(manufId) ||
                    !subArticle.getSeriesId().equals(seriesId) ||
                    !subArticle.getBaseArtNr().equals(baseArtNr)) {
                    continue;
                }
                if (arg2.isEmpty()) {
                    subArticleIds[count++] = subArticle.getItemId();
                    continue;
                }
                if (propVarCode == null) {
                    propVarCode = new PropVarCode(arg2);
                }
                PropVarCode other = new PropVarCode(subArticle.getPropVarCode());
                // A candidate with fewer entries than the requested code cannot hold all of them,
                // so it is dropped before any comparison. For example, a requested code with two
                // entries rejects a candidate whose code has one.
                if (other.size() < propVarCode.size()) {
                    continue;
                }
                for (Map.Entry<String,Object> entry : propVarCode.entrySet()) {
                    String code = entry.getKey();
                    if (!equalValues(entry.getValue(), other.get(code))) {
                        // One mismatched entry rejects the candidate and moves on to the next
                        // sub-article.
                        continue NEXT;
                    }
                }
                subArticleIds[count++] = subArticle.getItemId();
            }

            return Immutable.wrap(subArticleIds, count);
        }
        return Immutable.emptyList();
    }

    /**
     * Runs the action named by the first argument as a side-effect-free evaluation that returns
     * ObjectPaths, then maps each path to a basket item ID. The result is empty if the action is
     * rejected or does not succeed. It is also empty if the action yields anything other than
     * exactly one method-call result, or returns a path that is null or has no matching item.
     */
    private List<BItemId> methodCall() {
        final List<String> args = m_objDef.getArguments();
        if (args.size() < 1 || (args.get(0)).isEmpty()) {
            log().warn(
                "object definition with category '%s' requires 1 argument (got %d)",
                 m_objDef.getCategory(), args.size()
            );
            return Immutable.emptyList();
        }
        final String action = args.get(0);
        // Rejects any action that is not a method call. Class method calls pass as they are.
        // Instance calls must target exactly one object definition, of category Self,
        // ParentArticle or TopArticle.
        final IActionValidator actionValidator = actionToValidate -> {
            if (!(actionToValidate instanceof MethodCallAction)) {
                throw new InvalidOAPActionException(
                    "action referenced by object definition of category 'MethodCall' must be of type 'MethodCall'"
                );
            } else {
                MethodCallAction methodCallAction = (MethodCallAction) actionToValidate;
                if (methodCallAction.getMethodCallType() == MethodCallType.Class) {
                    return;
                }
                List<ObjectDefinition> objects = methodCallAction.getObjects();
                if (objects.size() != 1) {
                    throw new InvalidOAPActionException(
                        "instance method call action referenced by object definition of category 'MethodCall' must reference exactly one object definition"
                    );
                }
                ObjectDefinition objectDefinition = objects.get(0);
                switch (objectDefinition.getCategory()) {
                case Self:
                case ParentArticle:
                case TopArticle:
                    break;
                default:
                    throw new InvalidOAPActionException(
                        "instance method call action referenced by object definition of category 'MethodCall' must reference object definition of type 'Self', 'ParentArticle' or 'TopArticle'"
                    );
                }
            }
        };
        List<?> methodCallResults;
        try {
            IOAPManager oapManager = m_basket.getOFMLManager().getOAPManager();
            ActionContext ctx = new ActionContext(m_context);
            ctx.setAssumeNoSideEffects(true);
            ctx.setMethodCallResultType(ObjectPaths.class);
            ActionResult res = oapManager.processAction(action, true, ctx, actionValidator);
            if (res.getState() != ActionState.Success) {
                return Immutable.emptyList();
            }
            methodCallResults = res.getMethodCallResults();

        } catch (InvalidOAPActionException exc) {
            log().err(exc.getMessage());
            return Immutable.emptyList();
        }
        if (methodCallResults.size() != 1) {
            return Immutable.emptyList();
        }
        // The cast relies on the ObjectPaths result type requested on the context above.
        ObjectPaths objectPaths = (ObjectPaths) methodCallResults.get(0);
        ArrayList<BItemId> itemIds = new ArrayList<>(objectPaths.size());
        for (ObjectPath objPath : objectPaths) {
            if (objPath == null) {
                log().err("object definition method-call action '%s' returned NULL object", action);
                return Immutable.emptyList();
            }
            BItemId itemId = m_basket.getArticleObjCache().getItemId(objPath);
            // One unmappable path discards the whole list rather than returning a partial result.
            if (itemId.isNull()) {
                log().err("object '%s' returned by object definition method-call action '%s' cannot be mapped to a basket item ID", objPath, action);
                return Immutable.emptyList();
            }
            itemIds.add(itemId);
        }

        return itemIds;
    }

    private ILogger log() {
        return Logger.get(m_basket.getSession(), LOG_FACILITY.get());
    }


    //------------------------------------------------------------------------
    // Auxiliaries
    //-----------
    private static boolean equalValues(Object a, Object b) {
        // Compares property values as follows. Two nulls are equal, and a single null is not.
        // Values of the same class are compared with equals. Values of different classes are equal
        // only as numbers with the same double value.
        assert Modifier.isFinal(Symbol.class.getModifiers());
        if (a == null || b == null) {
            return a == null && b == null;
        }
        if (a.getClass() == b.getClass()) {
            return a.equals(b);
        }
        return sameNumbers(a, b);
    }

    /**
     * Widens both values to double, so Integer 2 and Double 2.0 match, while a Number and a
     * non-Number never do.
     */
    private static boolean sameNumbers(Object a, Object b) {
        return (a instanceof Number) && (b instanceof Number) &&
               (((Number) a).doubleValue() == ((Number) b).doubleValue());
    }


    //------------------------------------------------------------------------
    // Members
    //-----------
    private final Basket m_basket;
    private final BasketItem m_self;
    /**
     * The constructor sets its self to m_self's item ID.
     */
    private final OAPContext m_context;
    private final ObjectDefinition m_objDef;

}
