/*
 * Serves object-action (OAP) queries for a project by mapping an instance ID to an article key
 * through the registered callbacks, then finding the OFML OAP manager held by the planning of that
 * article's catalog context and forwarding article, interactor and action queries to it. Actions
 * are executed by offering them to the callbacks until one reports Success or Failure.
 * processActions runs a sequence of actions and attaches the basket changes seen by a change
 * listener to each result. The callbacks and the UI capability flags are the shared state: the
 * flags filter interactors and are saved and restored by writeState and readState. Instances come
 * only from the nested Factory, which calls initialize after construction and ties dispose to the
 * returned reference.
 */
package egr.eai.impl.product.oap;

import egr.eai.basket.BasketException;
import egr.eai.basket.DefaultBasketChangeListener;
import egr.eai.dsr.DataRegistrationException;
import egr.eai.exceptions.DatabaseException;
import egr.eai.exceptions.XMLSchemaException;
import egr.eai.fw.ILogger;
import egr.eai.fw.ISession;
import egr.eai.ofml.IOFMLManager;
import egr.eai.ofml.OFMLException;
import egr.eai.ofml.OFMLRuntime;
import egr.eai.ofml.ObjectPath;
import egr.eai.ofml.oap.Action;
import egr.eai.ofml.oap.ArticleData;
import egr.eai.ofml.oap.AttachAreasPosRot;
import egr.eai.ofml.oap.Interactor;
import egr.eai.ofml.oap.OAPContext;
import egr.eai.ofml.oap.OAPException;
import egr.eai.ofml.oap.ObjectDefinition;
import egr.eai.ofml.xoi.XPlanning;
import egr.eai.product.oap.ActionContext;
import egr.eai.product.oap.ActionResult;
import egr.eai.product.oap.ActionState;
import egr.eai.product.oap.ArticleKey;
import egr.eai.product.oap.IActionValidator;
import egr.eai.product.oap.IOAPCallbacks;
import egr.eai.product.oap.IOAPManager;
import egr.eai.product.oap.IOFMLArticleProxy;
import egr.eai.product.oap.InvalidOAPActionException;
import egr.eai.product.oap.OAPManagerFactory;
import egr.eai.product.oap.UICapability;
import egr.eai.project.IProject;
import egr.eai.util.ListenerSet;
import egr.eai.util.Logger;
import egr.eai.util.xml.XML;
import egr.eai.xml.ElementFormat;
import egr.eai.xml.IXMLWriter;
import egr.generic.DispRef;
import egr.generic.Flags;
import egr.generic.Immutable;
import egr.generic.NullArgumentException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.ListIterator;
import java.util.Set;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

class OAPManager implements IOAPManager
{
    private final ISession m_session;
    private final IProject m_project;
    private final IOFMLManager m_ofmlManager;

    /**
     * Set on the first dispose so that any later dispose returns at once.
     */
    private boolean m_disposed;

    /**
     * Consulted by every lookup (article key, prop var code, object definitions, article proxy)
     * and by action execution; the first callback giving a non-null answer wins, so the set's
     * iteration order decides precedence.
     */
    private final ListenerSet<IOAPCallbacks> m_callbacks = new ListenerSet<>();

    /**
     * Starts empty, so PlanningMode is off and interactors that need planning mode are dropped
     * until setUICapabilities or readState sets it.
     */
    private Flags<UICapability> m_uiCapabilities = Flags.empty();

    /**
     * Constructor
     *
     * @param project
     *            the project to operate on
     * @param ofmlManager
     *            the OFML manager to use
     */
    private OAPManager(IProject project, IOFMLManager ofmlManager)
    {
        if (project == null)
            throw new NullArgumentException("project");
        if (ofmlManager == null)
            throw new NullArgumentException("ofmlManager");

        // The session is used only to pick the logger in log().
        m_session = project.getSession();
        m_project = project;
        m_ofmlManager = ofmlManager;
    }

    /**
     * Initialize the instance
     */
    private void initialize()
    {
    }

    /**
     * Dispose the instance
     */
    private void dispose()
    {
        if (m_disposed)
            return;
        m_disposed = true;

        // With no callbacks left, every article key and proxy lookup returns null, so later
        // queries end in null, empty or Disabled results rather than reaching OFML.
        m_callbacks.clear();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void registerCallbacks(IOAPCallbacks callbacks)
    {
        m_callbacks.add(callbacks);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void unregisterCallbacks(IOAPCallbacks callbacks)
    {
        m_callbacks.remove(callbacks);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public ArticleData getArticleData(String self)
    {
        // Null when no callback knows this instance ID; the method then reports null instead of
        // throwing.
        ArticleKey key = getArticleKey(self);
        if (key == null)
        {
            log().err("OAP: failed to get article key for '%s'", self);
            return null;
        }

        try
        {
            // A null manager is treated as a normal "no OAP data" case and only logged at debug
            // level.
            egr.eai.ofml.oap.OAPManager om = getOfmlOapManager(key);
            if (om == null)
            {
                log().debug("no OFML OAP manager");
                return null;
            }

            return om.getArticleData(key.packageId, key.manufacturerId, key.seriesId, key.articleId, key.propVarCode, key.metaTypeId, self);
        }
        catch (DataRegistrationException | OFMLException e)
        {
            // OFML and registration errors are logged and turned into a null result, so callers
            // see no difference from a missing article.
            log().err(e, "OAP: failed to get OAP article data for '%s'", self);
            return null;
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public List<Interactor> getInteractors(OAPContext context, List<String> interactorIds)
    {
        // The article key is always derived from the context's self; the interactor IDs only
        // select what to fetch.
        String self = context.getSelf();

        ArticleKey key = getArticleKey(self);
        if (key == null)
        {
            log().err("OAP: failed to get article key for '%s'", self);
            return Immutable.emptyList();
        }

        try
        {
            egr.eai.ofml.oap.OAPManager om = getOfmlOapManager(key);
            if (om == null)
            {
                log().debug("no OFML OAP manager");
                return Immutable.emptyList();
            }

            // An empty ID list means all interactors of the article, whose IDs are taken from the
            // article data; if that data is missing the result is empty.
            if (interactorIds.isEmpty())
            {
                ArticleData articleData = om.getArticleData(key.packageId, key.manufacturerId, key.seriesId, key.articleId, key.propVarCode, key.metaTypeId, self);
                if (articleData == null)
                    return Immutable.emptyList();
                interactorIds = articleData.getInteractors();
            }

            List<Interactor> interactors = om.getInteractors(context, interactorIds);
            // Copied so that removing and replacing entries below does not change the list
            // returned by the OFML manager.
            List<Interactor> resultList = new ArrayList<>(interactors);

            // Without the PlanningMode capability, interactors flagged as needing it are removed
            // before direct actions are fetched, so no action data is loaded for them.
            if (!m_uiCapabilities.test(UICapability.PlanningMode))
            {
                Iterator<Interactor> k = resultList.iterator();
                while (k.hasNext())
                {
                    Interactor interactor = k.next();
                    if (interactor.getNeedsPlanningMode())
                        k.remove();
                }
            }

            // Get and process direct actions

            OAPContext c2 = context.clone(); // avoids corruption of callers context
            // The single clone c2 is reused for all interactors; setInteractor below overwrites
            // its interactor on each pass, so object resolution always sees the interactor being
            // processed.
            ListIterator<Interactor> i = resultList.listIterator();
            while (i.hasNext())
            {
                Interactor interactor = i.next();

                List<String> actionIds = interactor.getDirectActionIds();
                // Interactors without direct actions are left in the list unchanged.
                if (actionIds.isEmpty())
                    continue;

                c2.setInteractor(interactor.getId());
                List<Action> actions = om.getActionData(c2, actionIds);

                if (actions.isEmpty())
                    continue;

                List<ActionResult> resultActions = new ArrayList<>(actions.size());

                for (Action action : actions)
                {
                    ActionResult actionResult;

                    // Actions that ignore their object definitions get an empty object set and no
                    // callback resolution is attempted.
                    List<? extends ObjectDefinition> objectDefinitions = action.ignoreActionObjects() ? Immutable.<ObjectDefinition>emptyList() : action.getObjects();

                    Set<String> resolvedObjects;
                    if (objectDefinitions.isEmpty())
                        resolvedObjects = Collections.emptySet();
                    else
                    {
                        // The linked set keeps first-seen order and drops IDs returned by more
                        // than one definition, e.g. definitions resolving to [a, b] and [b, c]
                        // give {a, b, c}.
                        resolvedObjects = new LinkedHashSet<>();
                        for (ObjectDefinition objectDefinition : objectDefinitions)
                        {
                            resolvedObjects.addAll(resolveObjectDefinition(c2, objectDefinition));
                        }
                    }

                    // Direct actions are only described here, never executed, so each result
                    // carries NotResponsible as its state together with the action and its
                    // objects.
                    actionResult = new ActionResult(ActionState.NotResponsible, action, resolvedObjects);
                    resultActions.add(actionResult);
                }

                // The interactor is replaced by a copy carrying the action results; i.set puts it
                // in place of the original in resultList.
                interactor = new Interactor(interactor, resultActions);
                i.set(interactor);
            }

            return resultList;
        }
        catch (DataRegistrationException | OFMLException e)
        {
            // Any registration or OFML error discards the partial result and returns an empty
            // list.
            log().err(e, "OAP: failed to get interactors for '%s'", self);
            return Immutable.emptyList();
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Action getActionData(OAPContext context, String actionId) throws DataRegistrationException, OFMLException
    {
        String self = context.getSelf();

        // Unlike getArticleData, OFML errors from here on propagate to the caller; only an unknown
        // article or a missing manager gives null.
        ArticleKey key = getArticleKey(self);
        if (key == null)
        {
            log().err("OAP: failed to get article key for '%s'", self);
            return null;
        }

        egr.eai.ofml.oap.OAPManager om = getOfmlOapManager(key);
        if (om == null)
        {
            log().debug("no OFML OAP manager");
            return null;
        }

        return om.getActionData(context, actionId);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Action getPreConfigActionData(OAPContext context, String actionId) throws DataRegistrationException, OFMLException
    {
        String self = context.getSelf();

        ArticleKey key = getArticleKey(self);
        if (key == null)
        {
            log().err("OAP: failed to get article key for '%s'", self);
            return null;
        }

        egr.eai.ofml.oap.OAPManager om = getOfmlOapManager(key);
        if (om == null)
        {
            log().debug("no OFML OAP manager");
            return null;
        }

        // The same lookup as getActionData, but asks the OFML manager for the pre-configuration
        // variant of the action.
        return om.getPreConfigActionData(context, actionId);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public AttachAreasPosRot getAttachAreasPosRot(String self, List<String> reserved, String other, String targetArea) throws DataRegistrationException, OFMLException
    {
        // Each side is resolved separately; an unknown key on either side is logged as an error
        // and yields null.
        egr.eai.ofml.oap.OAPManager om1 = getOfmlOapManager(self);
        egr.eai.ofml.oap.OAPManager om2 = getOfmlOapManager(other);

        if (om1 == null || om2 == null)
        {
            log().debug("no OFML OAP manager");
            return null;
        }

        // Only pairs served by one OFML OAP manager are handled, as decided by that manager's
        // equals.
        if (!om1.equals(om2))
        {
            log().err("OAP: '%s' and '%s' managed by different OFML OAP managers", self, other);
            return null;
        }

        return om1.getAttachAreasPosRot(self, reserved, other, targetArea);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public ActionResult processAction(String actionId, boolean execute, ActionContext context, IActionValidator validator) throws InvalidOAPActionException
    {
        // Get correct action data

        Action action;
        try
        {
            // The ActionContext is passed where an OAPContext is expected, so the same self
            // decides the article and manager.
            action = getActionData(context, actionId);
        }
        catch (DataRegistrationException | OFMLException e)
        {
            log().err(e, "OAP: failed to get actions for '%s'", context.getSelf());
            // Lookup errors become a Failure result; the declared InvalidOAPActionException can
            // only come from the validator below.
            return new ActionResult(actionId, ActionState.Failure);
        }

        // An unknown article or a missing OFML manager makes the action Disabled rather than a
        // failure.
        if (action == null)
            return new ActionResult(actionId, ActionState.Disabled);

        // Validate

        if (validator != null)
            validator.check(action);

        // Resolve object definitions

        Set<String> objectIds;

        if (action.ignoreActionObjects())
            objectIds = Collections.emptySet();
        else
        {
            Set<String> resolvedObjects = new LinkedHashSet<>();
            for (ObjectDefinition objectDefinition : action.getObjects())
            {
                resolvedObjects.addAll(resolveObjectDefinition(context, objectDefinition));
            }
            objectIds = resolvedObjects;
        }

        // A dry run stops here and reports Enabled with the resolved objects without calling any
        // callback, so Enabled means only that the action exists and passed validation.
        if (!execute)
            return new ActionResult(ActionState.Enabled, action, objectIds);

        // copy context and assign objects to work on
        context = context.clone();
        // The objects go onto the clone made just above, so the caller's context is not changed
        // across calls such as those made by processActions.
        context.setObjects(objectIds);

        // Try to execute the action. Try callbacks as long as they return NotResponsible
        ActionResult actionResult = null;
        // A null result skips a handler and keeps any earlier result; NotResponsible is remembered
        // but the search goes on; Success or Failure stops it. Example: A returns NotResponsible,
        // B null, C Success gives C's result; A NotResponsible and B null gives A's NotResponsible
        // result.
        CB: for (IOAPCallbacks callbackHandler : m_callbacks)
        {
            ActionResult tmp = callbackHandler.executeAction(action, context);
            if (tmp == null)
                continue;

            actionResult = tmp;
            switch (actionResult.getState())
            {
                case NotResponsible:
                    break;

                case Failure:
                case Success:
                    break CB;

                default:
                    // Any other state also ends the search and is returned; with assertions
                    // enabled an AssertionError is thrown first.
                    assert false;
                    break CB;
            }
        }

        // If no handler responsible at all -> error
        if (actionResult == null)
        {
            // Reached only when there are no callbacks or every callback returned null.
            log().err("OAP: failed to find action handler for '%s'", actionId);
            actionResult = context.notResponsible(action);
        }

        return actionResult;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public List<ActionResult> processActions(List<String> actionIds, boolean execute, ActionContext context)
    {
        ArrayList<ActionResult> resultList = new ArrayList<>(actionIds.size());

        // The listener collects basket changes from its creation or its last clear;
        // try-with-resources closes it when the loop ends, also on an exception.
        try (DefaultBasketChangeListener listener = DefaultBasketChangeListener.newInstance(m_project.getBasket()))
        {
            for (String actionId : actionIds)
            {
                ActionResult actionResult = processAction(actionId, execute, context);
                // Because the listener is cleared after each action that lets the loop continue,
                // each result gets the basket changes made while processing that one action.
                actionResult.setAddedItems(listener.getAddedItems());
                actionResult.setRemovedItems(listener.getRemovedItems());
                actionResult.setMovedItems(listener.getMovedItems());
                actionResult.setUpdatedItems(listener.getUpdatedItems());
                resultList.add(actionResult);

                // The sequence continues only after Disabled or Success; Enabled, Failure or
                // NotResponsible ends it after adding that result. Example: with execute false and
                // ids [x, y] where x exists, only x's Enabled result is returned; with execute
                // true, x Success and y Failure give two results and later IDs are not processed.
                switch (actionResult.getState())
                {
                    case Disabled:
                    case Success:
                        listener.clear();
                        continue;

                    case Enabled:
                    case Failure:
                    case NotResponsible:
                        break;

                    default:
                        // Any state not listed above ends the method with an AssertionError.
                        throw new AssertionError(actionResult.getState());
                }

                break;
            }
        }

        return resultList;
    }

    /**
     * Gets the corresponding article key for a specified instance ID. The instance ID can be a library object ID or an item
     * instance ID.
     *
     * @param self
     *            instance ID
     * @return basic article data or null if unknown instance ID
     */
    public ArticleKey getArticleKey(String self)
    {
        // The first callback that knows the instance ID supplies the key; later callbacks are not
        // asked.
        for (IOAPCallbacks callback : m_callbacks)
        {
            ArticleKey key = callback.getArticleKey(self);
            if (key != null)
                return key;
        }
        return null;
    }

    /**
     * Get or create (if possible) and get the corresponding OFML instance for a specified instance ID. If the corresponding
     * instance does already exist, the existing instance will be returned.
     *
     * @param self
     *            instance ID
     * @param create
     *            allowed to create a new instance if necessary?
     * @return OFML object path to the instance or null on error or if not allowed to create a new instance for this ID
     */
    public ObjectPath getOfmlInstance(String self, boolean create)
    {
        // Without a proxy from any callback there is nothing to look up or create, so null is
        // returned.
        IOFMLArticleProxy afp = getOfmlArticleProxy(self);
        if (afp == null)
            return null;

        try
        {
            // The create flag is passed to the proxy, which decides whether a missing OFML
            // instance is built.
            return afp.getObjectPath(create);
        }
        catch (DataRegistrationException | DatabaseException | OFMLException | BasketException e)
        {
            // All four checked failures are logged as warnings and reported as null, the same as a
            // missing proxy.
            log().warn(e, "failed to %s OFML instance for %s", create ? "create" : "get", self);
            return null;
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getPropVarCode(String self)
    {
        // The first non-null code wins; null means no callback knows the instance.
        for (IOAPCallbacks callback : m_callbacks)
        {
            String propVarCode = callback.getPropVarCode(self);
            if (propVarCode != null)
                return propVarCode;
        }
        return null;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public List<String> resolveObjectDefinition(OAPContext context, ObjectDefinition objectDef)
    {
        // An empty list returned by a callback counts as an answer and ends the search; only null
        // passes on to the next callback.
        List<String> objects = null;
        for (IOAPCallbacks callback : m_callbacks)
        {
            objects = callback.resolveObjectDefinition(context, objectDef);
            if (objects != null)
                break;
        }

        // Never null, so callers can add the result directly to a set.
        return (objects == null) ? Immutable.<String>emptyList() : objects;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void setUICapabilities(Flags<UICapability> uiCapabilities)
    {
        if (uiCapabilities == null)
            throw new NullArgumentException("uiCapabilities");

        // The whole flag set is replaced; later interactor queries and writeState use it.
        m_uiCapabilities = uiCapabilities;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Flags<UICapability> getUICapabilities()
    {
        return m_uiCapabilities;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean startPreConfiguration(OAPContext context, String actionId) throws DataRegistrationException, OFMLException
    {
        // The proxy is checked first, so no OFML lookup happens when no callback offers one.
        IOFMLArticleProxy afp = getOfmlArticleProxy(context.getSelf());
        if (afp == null)
            return false;

        // The action must exist as a pre-configuration action for the article; otherwise false is
        // returned without touching the proxy.
        Action preConfigActionData = getPreConfigActionData(context, actionId);
        if (preConfigActionData == null)
            return false;

        return afp.startPreConfiguration(actionId);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void finishPreConfiguration(OAPContext context, boolean success) throws OAPException
    {
        // Unlike startPreConfiguration, a missing proxy here is reported by throwing instead of
        // returning.
        IOFMLArticleProxy afp = getOfmlArticleProxy(context.getSelf());
        if (afp == null)
            throw new OAPException("no OFML instance factory");

        afp.finishPreConfiguration(success);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void writeState(IXMLWriter w, String elementName) throws IOException
    {
        // The output is the named element holding one single-line uiCapabilities element, with one
        // true attribute for each capability that is set.
        w.startElement(elementName, ElementFormat.MultiLine);

        w.startElement("uiCapabilities", ElementFormat.SingleLine);
        for (UICapability uiCapability : UICapability.values())
        {
            // Cleared capabilities are omitted, and readUICapabilities reads a missing attribute
            // as false, so a save and read restores the same set.
            if (m_uiCapabilities.test(uiCapability))
                w.attribute(uiCapability.toXMLAttributeName(), true);
        }
        w.endElement();

        w.endElement();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void readState(XMLStreamReader reader) throws XMLStreamException, XMLSchemaException
    {
        // read optional sections

        String tagName;
        // Reads child start elements until the helper returns null; unknown sections are skipped
        // whole so their contents are not taken for known tags.
        while ((tagName = XML.readNextStartElementTag(reader)) != null)
        {
            switch (tagName)
            {
                case "uiCapabilities":
                    // The read set replaces the current one; if the section is absent the current
                    // capabilities are kept.
                    m_uiCapabilities = readUICapabilities(reader);
                    break;

                default:
                    XML.skipElement(reader);
                    break;
            }
        }
    }

    /**
     * Gets the OFML OAP manager for target and query parameters specified by an OAP instance id.
     *
     * @param self
     *            instance ID of a possible target
     * @return OAP manager or null in case of some errors
     * @throws DataRegistrationException
     *             on data registration error
     * @throws OFMLException
     *             on any other OFML error
     */
    private egr.eai.ofml.oap.OAPManager getOfmlOapManager(String self) throws DataRegistrationException, OFMLException
    {
        // Shared by callers that start from an instance ID; an unknown key is logged and gives
        // null before any OFML access.
        ArticleKey key = getArticleKey(self);
        if (key == null)
        {
            log().err("OAP: failed to get article key for '%s'", self);
            return null;
        }

        return getOfmlOapManager(key);
    }

	/**
     * Gets the OFML OAP manager for target and query parameters specified by an article key.
     *
     * @param key
     *            the (library object) key of a possible target
     * @return OAP manager
     * @throws DataRegistrationException
     *             on data registration error
     * @throws OFMLException
     *             on any other OFML error
     */
    private egr.eai.ofml.oap.OAPManager getOfmlOapManager(ArticleKey key) throws DataRegistrationException, OFMLException
    {
        // The manager is taken from the planning of the OFML context for the key's catalog in the
        // GF runtime; errors from that lookup propagate to the caller.
        XPlanning planning = m_ofmlManager.getContext(key.catalogId, OFMLRuntime.GF).getPlanning(XPlanning.class);
        // Callers check this for null and treat it as "no OAP data".
        return planning.getOAPManager();
	}

	/**
     * Gets an article and OFML instance factory for the specified instance ID.
     *
     * @param self
     *            instance ID to map to an article object path
     * @return the article proxy or null if none such bound for the specified instance ID
     */
    private IOFMLArticleProxy getOfmlArticleProxy(String self)
    {
        for (IOAPCallbacks callback : m_callbacks)
        {
            // The first callback that offers a proxy for the instance ID is used.
            IOFMLArticleProxy afp = callback.getOFMLArticleProxy(self);
            if (afp != null)
                return afp;
        }
        return null;
    }

    private ILogger log()
    {
        // The logger is looked up on each call from the session and the log facility.
        return Logger.get(m_session, LOG_FACILITY.get());
    }

    private static Flags<UICapability> readUICapabilities(XMLStreamReader reader) throws XMLStreamException, XMLSchemaException
    {
        // Starts empty, so every capability whose attribute is missing or false stays cleared.
        Flags<UICapability> uiCapabilities = Flags.empty();

        for (UICapability uiCapability : UICapability.values())
        {
            if (XML.getBooleanAttribute(reader, uiCapability.toXMLAttributeName(), false))
                uiCapabilities = uiCapabilities.set(uiCapability);
        }
        // Consumes the rest of the uiCapabilities element, including any children, before
        // readState looks for the next section.
        XML.skipElement(reader);

        return uiCapabilities;
    }

    /**
     * Creates a manager through the private constructor and returns it wrapped so that releasing
     * the reference disposes it.
     */
    public static final class Factory extends OAPManagerFactory
    {
        @Override
        protected DispRef<IOAPManager> _newInstance(IProject project, IOFMLManager m)
        {
            OAPManager oap = new OAPManager(project, m);
            // initialize runs before the instance is handed out, so any setup placed there is done
            // before a caller can register callbacks.
            oap.initialize();
            return DispRef.wrap(oap, OAPManager::dispose);
        }
    }
}
