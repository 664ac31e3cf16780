/*
 * Gives access to an OFML OAP manager object, fetching article data, interactors, actions and
 * attach-area placement by remote calls through the inherited callMethod. Every public method
 * first checks its required arguments and throws NullArgumentException before any call is made,
 * then packs the arguments in the layout the remote method expects. Unlike the interface wrappers,
 * it extends GFObject directly, and initialize verifies the object with isA instead of an isCat
 * category test.
 */
package egr.eai.impl.gf;

import egr.eai.fapi.FApiException;
import egr.eai.ofml.NoSuchInterfaceException;
import egr.eai.ofml.OFMLException;
import egr.eai.ofml.ObjectNotFoundException;
import egr.eai.ofml.ObjectPath;
import egr.eai.ofml.oap.Action;
import egr.eai.ofml.oap.ArticleData;
import egr.eai.ofml.oap.AttachAreasPosRot;
import egr.eai.ofml.oap.Interactor;
import egr.eai.ofml.oap.OAPContext;
import egr.eai.ofml.oap.OAPException;
import egr.eai.ofml.oap.OAPManager;
import egr.eai.util.PackageId;
import egr.generic.NullArgumentException;

import java.util.List;

/**
 * Implementation of the interface XOI {@code IF_OAPManager}.
 *
 * @exclude
 */
final class GFOAPManager extends GFObject implements OAPManager {

    GFOAPManager(GFContext gfCtx, ObjectPath obj) {
        super(gfCtx, obj);
    }

    @Override
    void initialize() throws ObjectNotFoundException, NoSuchInterfaceException, OFMLException {
        try {
            if (!m_gfCtx.callObject(Boolean.TYPE, m_obj, "isA", XOI_OAPManager)) {
                throw new NoSuchInterfaceException(m_obj, OAPManager.class);
            }
        } catch (FApiException fex) {
            // An FApiException from isA leads to an existence check: a missing object becomes
            // ObjectNotFoundException, otherwise the original exception is rethrown unchanged.
            if (!m_gfCtx.objectExists(m_obj))
                throw new ObjectNotFoundException(m_obj);
            throw fex;
        }
    }

    @Override
    public ArticleData getArticleData(PackageId pid, String manufacturer, String series,
                                      String articleNr, String pvc, String subId,
                                      String userId) throws OFMLException {
        if (pid == null)
            throw new NullArgumentException("progId");
        if (manufacturer == null)
            throw new NullArgumentException("manuId");
        if (series == null)
            throw new NullArgumentException("seriesId");
        if (articleNr == null)
            throw new NullArgumentException("articleId");
        if (pvc == null)
            throw new NullArgumentException("propVarCode");

        // An empty sub ID is turned into null, so empty and absent sub IDs reach the remote call
        // alike; userId is not checked and may be null.
        if (subId != null && subId.isEmpty())
            subId = null;

        // The six article values travel as one array, so the remote method receives two arguments:
        // this array and userId.
        Object[] artInfo = new Object[] {pid, manufacturer, series, articleNr, pvc, subId};
        return callMethod(ArticleData.class, "getArticleData", artInfo, userId);
    }

    @Override
    public List<Interactor> getInteractors(OAPContext oapCtx, List<String> interactorIds)
            throws OFMLException {
        if (oapCtx == null)
            throw new NullArgumentException("aiid");
        if (interactorIds == null || interactorIds.stream().anyMatch(id -> id == null))
            throw new NullArgumentException("interactorIds");

        // Because args is an Object[], the varargs call spreads it into two remote arguments, the
        // context and the list itself.
        Object[] args = new Object[] {oapCtx, interactorIds};
        Interactor[] result = callMethod(Interactor[].class, "getInteractors", args);
        return wrapSequenceResult(result, "getInteractors", args);
    }

    @Override
    public Action getActionData(OAPContext oapCtx, String actionId) throws OFMLException {
        if (oapCtx == null)
            throw new NullArgumentException("context");
        if (actionId == null)
            throw new NullArgumentException("actionId");

        // The single ID is wrapped in a one-element array so that the same remote getActionData
        // used for ID lists can serve it.
        Object[] args = new Object[] {oapCtx, new Object[] {actionId}};
        Action[] actionData = callMethod(Action[].class, "getActionData", args);
        if (actionData == null) {
            throw new OAPException("failed to get data for OAP action ID '%s'", actionId);
        } else {
            // An empty answer yields null; when there are several entries, only the first is
            // returned.
            return actionData.length != 0 ? actionData[0] : null;
        }
    }

    @Override
    public Action getPreConfigActionData(OAPContext oapCtx, String actionId) throws OFMLException {
        if (oapCtx == null)
            throw new NullArgumentException("context");
        if (actionId == null)
            throw new NullArgumentException("actionId");

        // Here the context and the ID go as two plain arguments, with no array wrapping.
        return callMethod(Action.class, "getPreConfigActionData", oapCtx, actionId);
    }

    @Override
    public List<Action> getActionData(OAPContext oapCtx, List<String> actionIds)
            throws OFMLException {
        if (oapCtx == null)
            throw new NullArgumentException("context");
        if (actionIds == null)
            throw new NullArgumentException("actionIds");
        // A null list and a null element are reported under different argument names.
        if (actionIds.stream().anyMatch(id -> id == null))
            throw new NullArgumentException("actionId");

        // toArray turns the IDs into an Object[] nested in args, matching the layout of the
        // single-ID overload.
        Object[] args = new Object[] {oapCtx, actionIds.toArray()};
        Action[] actionData = callMethod(Action[].class, "getActionData", args);
        if (actionData == null) {
            throw new OAPException("failed to get action data");
        } else {
            return wrapSequenceResult(actionData, "getActionData", args);
        }
    }

    @Override
    public AttachAreasPosRot getAttachAreasPosRot(String refObj, List<String> refAreas,
                                                  String newObj, String newArea)
            throws OFMLException {
        if (refObj == null)
            throw new NullArgumentException("refObj");
        if (refAreas == null || refAreas.stream().anyMatch(id -> id == null))
            throw new NullArgumentException("refAreaIds");
        if (newObj == null)
            throw new NullArgumentException("newObj");
        if (newArea == null)
            throw new NullArgumentException("newAreaId");

        // All four values, including the list of area IDs, go to the remote call as separate
        // arguments.
        return callMethod(AttachAreasPosRot.class, "getAttachAreasPosRot",
                          refObj, refAreas, newObj, newArea);
    }
}
