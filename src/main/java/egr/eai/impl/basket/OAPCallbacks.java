/*
 * Connects basket planning items to the OAP callback interface: it looks items up by their string
 * IDs, answers queries about them, and carries out OAP actions on the OFML instances behind them.
 * executeAction resolves the action's object IDs to planning items and dispatches on the action
 * type to one handler. For the types that can modify objects it then sends a basket update
 * notification. The method-call, translate and rotate handlers group objects by the main article
 * of their composite, so one property change event goes out per composite rather than per object.
 * Object creation goes through a placement implementation chosen from the placement kind; its
 * validate step must run before createObject because it fills the parent and reference fields that
 * createObject reads.
 */
package egr.eai.impl.basket;

import egr.eai.basket.ArtSpecType;
import egr.eai.basket.BItemId;
import egr.eai.basket.BasketException;
import egr.eai.basket.IBasket;
import egr.eai.basket.IBasketArticleItem;
import egr.eai.basket.IOAPPlanningItem;
import egr.eai.basket.IOFMLArticleItem;
import egr.eai.basket.IProductInfo;
import egr.eai.basket.InconsistentStateException;
import egr.eai.basket.InsertArticleFlag;
import egr.eai.basket.InsertArticleOptions;
import egr.eai.basket.InsertInfo;
import egr.eai.basket.OperationMode;
import egr.eai.basket.UnknownItemIdException;
import egr.eai.dsr.DataRegistrationException;
import egr.eai.exceptions.ArgumentException;
import egr.eai.exceptions.DatabaseException;
import egr.eai.exceptions.EAIException;
import egr.eai.exceptions.FeatureNotEnabledException;
import egr.eai.fw.ILogger;
import egr.eai.fw.ISession;
import egr.eai.gf.afml.Primitive;
import egr.eai.ofml.IOFMLContext;
import egr.eai.ofml.IOFMLManager;
import egr.eai.ofml.Name;
import egr.eai.ofml.OFMLException;
import egr.eai.ofml.OFMLFormat;
import egr.eai.ofml.ObjectPath;
import egr.eai.ofml.Symbol;
import egr.eai.ofml.oap.Action;
import egr.eai.ofml.oap.AttachAreasPlacement;
import egr.eai.ofml.oap.AttachAreasPosRot;
import egr.eai.ofml.oap.CreateObjectAction;
import egr.eai.ofml.oap.DataDefinedPlacement;
import egr.eai.ofml.oap.DeleteObjectAction;
import egr.eai.ofml.oap.MethodCallAction;
import egr.eai.ofml.oap.OAPContext;
import egr.eai.ofml.oap.ObjectDefinition;
import egr.eai.ofml.oap.PropChangeAction;
import egr.eai.ofml.oap.PropChangeType;
import egr.eai.ofml.oap.RotateObjectAction;
import egr.eai.ofml.oap.TranslateObjectAction;
import egr.eai.ofml.oi.Base;
import egr.eai.ofml.oi.MObject;
import egr.eai.ofml.oi.PropState;
import egr.eai.ofml.oi.PropType;
import egr.eai.ofml.oi.PropertyChangeEvent;
import egr.eai.ofml.oi.PropertySupport;
import egr.eai.product.catalog.VariantCodes;
import egr.eai.product.oap.ActionContext;
import egr.eai.product.oap.ActionResult;
import egr.eai.product.oap.ArticleKey;
import egr.eai.product.oap.IOAPCallbacks;
import egr.eai.product.oap.IOFMLArticleProxy;
import egr.eai.product.oap.UICapability;
import egr.eai.types.Axis;
import egr.eai.types.AxisAngle;
import egr.eai.types.Matrix4;
import egr.eai.types.Vector3;
import egr.eai.types.Versor;
import egr.eai.util.Logger;
import egr.eai.util.PackageId;
import egr.generic.Flags;
import egr.generic.Immutable;
import egr.generic.ImmutableList;
import egr.generic.NullArgumentException;
import egr.generic.ObjectKey;
import egr.generic.Strings;
import egr.generic.gdr.GDRBoolean;
import egr.generic.gdr.GDRValue;

import java.util.ArrayList;
import java.util.IllegalFormatException;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Keeps only the session and basket passed at construction; items, the OFML manager and the
 * project are fetched from the basket on every call, so nothing about items is cached between
 * callbacks.
 */
final class OAPCallbacks implements IOAPCallbacks
  {
  // ==============================================================================================
  // Construction
  // ==============================================================================================

  /**
   * Creates and initializes a new <tt>OAPCallbacks</tt> object.
   * @param session Non-<tt>null</tt> (debug check) ISession reference.
   * @param basket  Non-<tt>null</tt> (debug check) IBasket reference.
   */
  //.......................................................................................................
  OAPCallbacks(final ISession session, final IBasket basket)
    {
    // These checks run only with assertions enabled; otherwise a null is stored and surfaces
    // later, at the first logger lookup or basket access.
    assert session != null;
    assert basket != null;

    // The session supplies the logger and the event dispatcher; the basket supplies item lookup,
    // the OFML manager, insertion, deletion and update notification.
    m_session = session;
    m_basket = basket;
    }

  // ==============================================================================================
  // IOAPCallbacks implementation
  // ==============================================================================================

  @Override
  public ArticleKey getArticleKey(final String objId)
    {
    // getOAPItem turns malformed, null, unknown and non-planning IDs into null, so this and the
    // other query callbacks answer null instead of throwing.
    final IOAPPlanningItem item = getOAPItem(objId);
    return item != null ? item.getArticleKey() : null;
    }

  //.......................................................................................................

  @Override
  public IOFMLArticleProxy getOFMLArticleProxy(final String objId)
    {
    final IOAPPlanningItem item = getOAPItem(objId);
    return item != null ? item.getOFMLArticleProxy() : null;
    }

  //.......................................................................................................

  @Override
  public String getPropVarCode(final String objId)
    {
    final IOAPPlanningItem item = getOAPItem(objId);
    return item != null ? item.getPropVarCode() : null;
    }

  //.......................................................................................................

  @Override
  public Boolean isConnected(final String aObjId, final String bObjId)
    {
    final IOAPPlanningItem item = getOAPItem(aObjId);
    // The boxed result lets null mean that the first object is unknown, kept apart from false,
    // which means the two objects are not connected.
    return item != null ? Boolean.valueOf(item.isConnected(bObjId)) : null;
    }

  //.......................................................................................................

  @Override
  public List<String> resolveObjectDefinition(final OAPContext ctx, final ObjectDefinition objDef)
    {
    // Only the context is checked here; the object definition is handed on unchecked to the SELF
    // item's resolver.
    if (ctx == null)
      throw new NullArgumentException("context");

    // Resolution is done by the SELF item, so an unresolvable SELF yields null; the placement
    // validators treat that null as "no item for SELF".
    final IOAPPlanningItem self = getOAPItem(ctx.getSelf());
    if (self == null)
      return null;

    // Item IDs go back as their toString form, the same form getOAPItem parses again with
    // BItemId.fromString.
    return Immutable.map(self.resolveObjectDefinition(ctx, objDef), id -> id.toString());
    }

  //.......................................................................................................

  @Override
  public ActionResult executeAction(final Action action, final ActionContext context)
    {
    //-----------------------------------------------------------------------------------------
    // Resolve the action objects to planning items; unresolvable ones are skipped with a
    // warning.
    //-----------------------------------------------------------------------------------------
    final List<IOAPPlanningItem> objects;
    // With an immutable empty list, allMatch checks in the handlers pass trivially and their loops
    // do nothing.
    if (action.ignoreActionObjects())
      {
      //---------------------------------------------------------------------------------------
      // No need to request the objects.
      //---------------------------------------------------------------------------------------
      objects = Immutable.emptyList();
      }
    else
      {
      // The context's IDs are resolved one by one; an ID that does not resolve is logged as a
      // warning and dropped, so three IDs with one unknown give two objects.
      final List<String> objectIds = context.getObjects();
      objects = new ArrayList<>(objectIds.size());
      for (final String objectId: objectIds)
        {
        final IOAPPlanningItem object = getOAPItem(objectId);
        if (object == null)
          warn(null, action, "failed to get object for '%s'", objectId);
        else
          objects.add(object);
        }
      }

    // notify is set before the handler runs, so the finally block sends the basket update even
    // when the handler returns failure or throws.
    boolean notify = false;
    try
      {
      switch (action.getType())
        {
        case CreateObj:
          // Object creation receives only the context, not the resolved objects, and does not set
          // notify.
          return createObjectAction((CreateObjectAction)action, context);

        case MethodCall:
          notify = true;
          return methodCallAction((MethodCallAction)action, context, objects);

        case PropChange:
          notify = true;
          return propChangeAction((PropChangeAction)action, context, objects);

        case DeleteObj:
          // Deletion also leaves notify unset, so no basket update notification is sent from here.
          return deleteObjectAction((DeleteObjectAction)action, context, objects);

        case Translation:
          notify = true;
          return translateObjectAction((TranslateObjectAction)action, context, objects);

        case Rotation:
          notify = true;
          return rotateObjectAction((RotateObjectAction)action, context, objects);

        default:
          // Action types not listed above are answered as not responsible without touching the
          // basket.
          return context.notResponsible(action);
        }
      }
    catch (final InconsistentStateException e)
      {/*--------------------------------------------------------------------------------------*
        | This seems to be a serious issue in the basket structure.                            |
        `--------------------------------------------------------------------------------------*/
      err(e, action, "failed due to inconsistent basket state");
      // Of the handlers called here, the method-call and property-change handlers let this
      // exception out; the translate and rotate handlers catch it themselves.
      return context.failure(action);
      }
    finally
      {/*--------------------------------------------------------------------------------------*
        | Action types that may modify objects require a basket update notification.           |
        `--------------------------------------------------------------------------------------*/
      if (notify)
        m_basket._notifyUpdate();
      }
    }

  // ==============================================================================================
  // Generic auxiliaries
  // ==============================================================================================

  /*---------------------------------------------------------------------------------
   * Returns a planning item for given item ID.
   * @param id Item ID
   * @return Planning item instance for given <tt>id</tt>.
   *         Non-planning and 'unknown' items are indicated by a <tt>null</tt> return.
   *-------------------------------------------------------------------------------*/
  private IOAPPlanningItem getOAPItem(final String id)
    {
    try
      {
      // A malformed string makes fromString throw IllegalArgumentException, caught below; a null
      // ID is detected by isNull.
      final BItemId itemId = BItemId.fromString(id);
      if (itemId.isNull())
        return null;

      // getItem throws UnknownItemIdException for IDs the basket does not know; items that are not
      // planning items fall through the pattern test to null.
      return m_basket.getItem(itemId) instanceof IOAPPlanningItem oapItem ? oapItem : null;
      }
    catch (final IllegalArgumentException | UnknownItemIdException e)
      {
      return null;
      }
    }

  //---------------------------------------------------------------------------------------------
  // Create-object action
  //---------------------------------------------------------------------------------------------
  
  private ActionResult createObjectAction(final CreateObjectAction action,
                                          final ActionContext context)
    {
    /*-------------------------------------------------------------------------------------*
    | The action implementations do not support all possible combinations of parameters.   |
    | Unsupported placements are rejected before the action is executed.                   |
    `-------------------------------------------------------------------------------------*/
    final PlacementImpl impl;
    // The pattern switch selects the implementation from the placement's runtime type; any other
    // placement kind is answered as not responsible before anything is inserted.
    switch (action.getInitialPlacement())
      {
      case DataDefinedPlacement dataDefPlacement:
        impl = new DataDefPlacementImpl(action, context, dataDefPlacement);
        break;

      case AttachAreasPlacement attachAreasPlacement:
        impl = new AttAreasPlacementImpl(action, context, attachAreasPlacement);
        break;

      default:
        return context.notResponsible(action);
      }


    try
      {
      // validate must come first: it sets the parent and reference fields that createObject uses,
      // and it can reject the action before the basket is changed.
      impl.validate();
      return impl.createObject();
      }
    catch (final NotResponsibleException e)
      {
      // Rejections that mean "not responsible" are logged only at info level, while real failures
      // below are logged as errors with their cause.
      info(action, e.getMessage());
      return context.notResponsible(action);
      }
    catch (final ActionFailedException e)
      {
      // The cause may be null when the exception was built from a message only, as most validation
      // failures are.
      err(e.getCause(), action, e.getMessage());
      return context.failure(action);
      }
    }

  //.......................................................................................................

  private InsertInfo getArticleSpecification(final CreateObjectAction action,
                                             final ActionContext context)
    throws ActionFailedException
    {
    // The insertion data is taken either from the SELF item's own article specification or from
    // fields given explicitly in the action.
    final InsertInfo info = new InsertInfo();
    switch (action.getArticleSpecMode())
      {
      case Self:
        {
        // SELF is resolved again here, at creation time, so it must still exist when the object is
        // inserted.
        final IOAPPlanningItem self = getOAPItem(context.getSelf());
        if (self == null)
          throw new ActionFailedException("no item for SELF (%s)", context.getSelf());

        /*-----------------------------------------------------------------------------------*
          | The SELF item must be an OFML article item providing package ID, base article    |
          | number and variant codes.                                                        |
          `-----------------------------------------------------------------------------------*/
        if (self instanceof IOFMLArticleItem ofmlItem)
          {
          final IProductInfo product = ofmlItem.getProductInfo();
          // A missing product info and a product info without a prog ID both lead to the same
          // failure.
          final PackageId pkgId = product != null ? product.getProgId() : null;
          if (pkgId == null)
            throw new ActionFailedException("SELF (%s) has no product info / prog ID",
                                            context.getSelf());

          final String artId = ofmlItem.getArticleSpec(ArtSpecType.Base);
          if (Strings.gIsNullOrEmpty(artId))
            throw new ActionFailedException("SELF (%s) has no base article number",
                                            context.getSelf());

          // The catalog variant codes pair the item's variant code with its OFML variant code; the
          // OFML code is also stored as its own article spec.
          final String varCode = ofmlItem.getArticleSpec(ArtSpecType.VarCode);
          final String ofmlVarCode = ofmlItem.getArticleSpec(ArtSpecType.OFMLVarCode);
          info.setArticlePackageId(pkgId);
          info.setArticleNumber(artId);
          info.setArticleSpec(ArtSpecType.OFMLVarCode, ofmlVarCode);
          info.setCatalogVarCodes(new VariantCodes(varCode, ofmlVarCode));
          }
        else
          throw new ActionFailedException("SELF (%s) is not an OFML article item",
                                          context.getSelf());
        break;
        }

      // Package and article number are passed on as the action gives them; they are not validated
      // here.
      case Explicit:
        info.setArticlePackageId(action.getOFMLPackage());
        info.setArticleNumber(action.getArticleId());

        /*-----------------------------------------------------------------------------------*
          | Only the OFML variant code is given; the catalog variant code is left empty.     |
          `-----------------------------------------------------------------------------------*/
        final String ofmlVarCode = action.getOFMLVariantCode();
        info.setArticleSpec(ArtSpecType.OFMLVarCode, ofmlVarCode);
        info.setCatalogVarCodes(new VariantCodes("", ofmlVarCode));
        break;

      //-----------------------------------------------------------------------------------------
      default:
        // AssertionError is thrown with new, so it fires whether or not assertions are enabled.
        throw new AssertionError(action.getArticleSpecMode());
      }

    return info;
    }

  //---------------------------------------------------------------------------------------------
  // Method call auxiliaries
  //---------------------------------------------------------------------------------------------

  private ActionResult methodCallAction(final MethodCallAction action,
                                        final ActionContext context,
                                        final List<IOAPPlanningItem> objects)
    throws InconsistentStateException
    {
    // Class calls run once in SELF's OFML context and ignore the resolved objects; instance calls
    // run on each object.
    switch (action.getMethodCallType())
      {
      case Class:
        return classMethodCallAction(action, context);

      case Instance:
        return instanceMethodCallAction(action, context, objects);

      default:
        throw new AssertionError(action.getMethodCallType());
      }
    }

  //---------------------------------------------------------------------------------------------
  // Instance method call
  //---------------------------------------------------------------------------------------------

  private ActionResult instanceMethodCallAction(final MethodCallAction action,
                                                final ActionContext context,
                                                final List<IOAPPlanningItem> objects)
    throws InconsistentStateException
    {
    // Without an OFML manager there are no instances to call, so the action is left to others as
    // not responsible.
    final IOFMLManager mgr = m_basket.getOFMLManager();
    if (mgr == null)
      return context.notResponsible(action);

    // A single non-OFML object makes the whole action not responsible; an empty object list
    // passes.
    if (!objects.stream().allMatch(obj -> obj instanceof IOFMLArticleItem))
      return context.notResponsible(action);

    // A null result type means no results are wanted; the immutable empty list is then never added
    // to, because add happens only when a type is given.
    final Class<?> returnType = context.getMethodCallResultType();
    final List<Object> results = returnType != null ? new ArrayList<>() : Immutable.emptyList();

    // Objects of one composite share a group, so the property change event below is sent once per
    // composite.
    final Map<BItemId, List<IOAPPlanningItem>> groups =
      buildCompositeGroups(objects);

    for (final var group: groups.entrySet())
      {
      // sendEvent is reset for each group, so only groups in which at least one call was attempted
      // get an event.
      boolean sendEvent = false;
      try
        {
        for (final var object: group.getValue())
          {
          final IOFMLArticleProxy info = object.getOFMLArticleProxy();
          try
            {
            final ObjectPath path = info.getObjectPath(true);
            final MObject obj = mgr.getInterface(MObject.class, path);
            // Objects whose class or category does not match the action context are skipped rather
            // than failing the action.
            if (!checkContext(action, obj))
              continue;

            /*---------------------------------------------------------------------------------*
             | Evaluate the arguments in the OFML context of the object.                       |
             `---------------------------------------------------------------------------------*/
            final IOFMLContext cx = mgr.getContext(obj.getPath());
            // Arguments are evaluated again for each object because the OFML context differs per
            // object, even though the SELF and INTERACTOR bindings stay the same.
            final Object[] args = evalOAPExprList(action.getArguments(), context, cx);

            /*---------------------------------------------------------------------------------*
             | Invoke the method; the result is collected only if a result type is requested. |
             `---------------------------------------------------------------------------------*/
            sendEvent = !context.getAssumeNoSideEffects();
            // sendEvent is set before the method is invoked, so a call that throws still counts as
            // a possible change and triggers the group's event in the finally block.
            final String method = action.getMethod();
            if (returnType == null)
              obj._invoke(method, args);
            else
              results.add(obj._invoke(returnType, method, args));
            }
          catch (final DataRegistrationException
                     | DatabaseException
                     | OFMLException
                     | BasketException e)
            {
            // The first failing object aborts all remaining objects and groups; the finally block
            // still sends the event for the current group if a call was reached.
            err(e, action, "failed for item %s", object.getItemId());
            return context.failure(action);
            }
          }
        }
      finally
        {
        if (sendEvent)
          sendPropertyChangeEvent(action, group.getKey());
        }
      }

    // Results are in invocation order; for example, three objects with one skipped by the context
    // check give two results.
    final ActionResult result = context.success(action);
    result.setMethodCallResults(results);
    return result;
    }

  //---------------------------------------------------------------------------------------------
  // Class method call
  //---------------------------------------------------------------------------------------------

  private ActionResult classMethodCallAction(final MethodCallAction action,
                                             final ActionContext context)
    {
    // As in the instance case, a missing OFML manager means not responsible.
    final IOFMLManager mgr = m_basket.getOFMLManager();
    if (mgr == null)
      return context.notResponsible(action);

    // A SELF that cannot be resolved is a failure, while a resolvable SELF that is not an OFML
    // article only means not responsible.
    final IOAPPlanningItem self = getOAPItem(context.getSelf());
    if (self == null)
      {
      err(action, "cannot get item for SELF (%s)", context.getSelf());
      return context.failure(action);
      }
    else if (!(self instanceof IOFMLArticleItem))
      return context.notResponsible(action);

    /*---------------------------------------------------------------------------------*
     | The arguments are evaluated in the OFML context of the SELF object.             |
     `---------------------------------------------------------------------------------*/
    boolean sendEvent = false;
    // These start as null so the catch block can tell the failing stage: no path means the
    // instance lookup failed, no arguments means evaluation failed, otherwise the call itself
    // failed.
    ObjectPath objPath = null;
    Object[] args = null;
    try
      {
      final IOFMLArticleProxy info = self.getOFMLArticleProxy();
      objPath = info.getObjectPath(true);

      final MObject object = mgr.getInterface(MObject.class, objPath);

      final IOFMLContext cx = mgr.getContext(object.getPath());

      args = evalOAPExprList(action.getArguments(), context, cx);

      /*---------------------------------------------------------------------------------*
       | The called function is assumed to have side effects.                            |
       `---------------------------------------------------------------------------------*/
      sendEvent = true;

      // The function is looked up with the action context as its scope and the method name, and
      // any return value is discarded.
      cx._getGFContext().evalFunction(void.class, action.getContext(), action.getMethod(), args);
      return context.success(action);
      }
    catch (final DataRegistrationException
                 | DatabaseException
                 | OFMLException
                 | BasketException e)
      {
      err(e,
          action, objPath == null ? "failed to get OFML instance"
                                  : args == null ? "failed to evaluate method call arguments"
                                                 : "method call failed");
      return context.failure(action);
      }
    finally
      {
      // The event names SELF's object path; it is sent even after a failed call, because sendEvent
      // is raised before the function is evaluated.
      if (sendEvent)
        {
        final ObjectKey projKey = m_basket.getProject().getProjectKey();
        final PropertyChangeEvent event = new PropertyChangeEvent(projKey, objPath);
        m_session.getEventDispatcher().sendEvent(event);
        }
      }
    }

  //.......................................................................................................

  /*--------------------------------------------------------------------------------------*
   | Checks whether the object matches the method call action context: a context starting |
   | with ':' is a class name checked by isA(), a context starting with '@' is a category |
   | checked by isCat(). An empty or invalid context yields false.                        |
   *--------------------------------------------------------------------------------------*/
  private boolean checkContext(final MethodCallAction action, final MObject object)
    throws OFMLException
    {
    // The context string decides the check: '@' selects a category test and ':' a class test;
    // anything else, or an empty string, rejects the object.
    final String ctx = action.getContext();
    if (ctx.isEmpty())
      {
      log().debug("empty method call action context");
      return false;
      }

    final boolean result;
    switch (ctx.charAt(0))
      {
      case '@':
        // The leading '@' is stripped before the symbol is built, so "@Table" checks the category
        // "Table".
        result = object.isCat(new Symbol(ctx.substring(1)));
        if (!result)
          info(action, "%s does not implement %s", object.getPath(), ctx);
        break;

      case ':':
        try
          {
          // For a class test the leading ':' is kept as part of the name; a malformed name raises
          // IllegalArgumentException, which rejects the object with a debug message.
          result = object.isA(new Name(ctx));
          }
        catch (final IllegalArgumentException e)
          {
          log().debug(e, "invalid method call action context '%s'", ctx);
          return false;
          }

        if (!result)
          info(action, "%s is not derived from %s", object.getPath(), ctx);
        break;

      default:
        log().debug("invalid method call action context '%s'", ctx);
        return false;
      }

    return result;
    }

  //---------------------------------------------------------------------------------------------
  // Property change action
  //---------------------------------------------------------------------------------------------
  
  private ActionResult propChangeAction(final PropChangeAction action,
                                        final ActionContext context,
                                        final List<IOAPPlanningItem> objects)
    throws InconsistentStateException
    {
    // Same preconditions as for method calls: an OFML manager must exist and every object must be
    // an OFML article item.
    final IOFMLManager mgr = m_basket.getOFMLManager();
    if (mgr == null)
      return context.notResponsible(action);

    if (!objects.stream().allMatch(obj -> obj instanceof IOFMLArticleItem))
      return context.notResponsible(action);

    final Map<BItemId, List<IOAPPlanningItem>> groups =
      buildCompositeGroups(objects);

    // Groups only fix the order here; this handler sends no property change events itself, and
    // only the basket update from executeAction follows.
    for (final var group: groups.entrySet())
      {
      for (final var object: group.getValue())
        {
        final IOFMLArticleProxy info = object.getOFMLArticleProxy();
        try
          {
          final ObjectPath path = info.getObjectPath(true);

          final PropertySupport props =
            mgr.getInterface(PropertySupport.class, path);

          // The evaluation context is taken from the proxy's path, the same path used for the
          // property interface.
          final IOFMLContext cx = mgr.getContext(path);
          final Object[] values = evalOAPExprList(action.getValue(), context, cx);
          // Exactly one value is required: an empty expression yields zero values and "1, 2"
          // yields two, and both fail.
          if (values.length != 1)
            {
            err(action, "evaluation of new property value produced %d values", values.length);
            return context.failure(action);
            }

          final PropChangeType chgType = action.getPropChangeType();
          final String key = action.getPropertyKey();
          // Value changes write the property value; visibility and editability changes write the
          // property's state flags.
          if (chgType == PropChangeType.Value)
            {
            // The OFML value is converted to a GDR value; a number written to a Boolean property
            // is mapped so that 0 becomes false and any other number, such as 2, becomes true.
            Object newValue = OFMLFormat.fromOFMLValue(values[0]);
            if (((GDRValue)newValue).isNumber() && props.getPropType(key) == PropType.Boolean)
              newValue = ((GDRValue)newValue).asNumber().isZero() ? GDRBoolean.FALSE : GDRBoolean.TRUE;
            props.setPropValue(key, (GDRValue)newValue);
            }
          else
            {
            final Object newValue = values[0];
            boolean state;
            // Integer.equals also compares the type, so only an Integer 0 or 1 is accepted; a Long
            // 1 or a Double 1.0 fails.
            if (Integer.valueOf(0).equals(newValue))
              state = false;
            else if (Integer.valueOf(1).equals(newValue))
              state = true;
            else
              {
              err(action, "new property value/state is neither 0 nor 1");
              return context.failure(action);
              }

            final PropState ps;
            // Any change type other than visibility is taken as editability; the assert checks
            // this only when assertions are enabled.
            if (chgType == PropChangeType.Visibility)
              ps = PropState.Visible;
            else
              {
              assert chgType == PropChangeType.Editability;
              ps = PropState.Editable;
              }

            // An invisible property may not stay editable: hiding a property with flags {Visible,
            // Editable} gives {Editable}, which is then reset to {}, and setting Editable on a
            // hidden property leaves it unchanged.
            final Flags psFlags = props.getPropState(key);
            Flags newPsFlags = psFlags.set(ps, state);
            if (!newPsFlags.test(PropState.Visible) && newPsFlags.test(PropState.Editable))
              newPsFlags = newPsFlags.reset(PropState.Editable);
            // The state is written only when the flags actually change, which avoids needless
            // writes.
            if (!newPsFlags.equals(psFlags))
              props.setPropState(key, newPsFlags);
            }
          }
        catch (final ArgumentException
                   | DataRegistrationException
                   | DatabaseException
                   | OFMLException
                   | BasketException e)
          {
          // The first failing object aborts the action; property changes already made on earlier
          // objects remain.
          err(e, action, "failed for item %s", object.getItemId());
          return context.failure(action);
          }
        }
      }

    return context.success(action);
    }

  //.......................................................................................................

  private Object[] evalOAPExprList(final String exprList,
                                   final ActionContext actionCx,
                                   final IOFMLContext cx)
    throws OFMLException
    {
    /*-------------------------------------------------------------------------------------*
     | An empty expression list evaluates to no values.                                    |
     `-------------------------------------------------------------------------------------*/
    final String exprStr = Strings.gTrim(exprList);
    // A null, blank or whitespace-only list yields an empty array without calling the OFML
    // evaluator.
    if (exprStr.isEmpty())
      return new Object[0];

    /*-------------------------------------------------------------------------------------*
     | SELF and INTERACTOR are passed to the OFML evaluator as key/value bindings.         |
     `-------------------------------------------------------------------------------------*/
    final List<Object> env = new ArrayList<>(2);
    // The environment always has two entries, but an empty SELF or INTERACTOR ID becomes an empty
    // list instead of a binding.
    env.add(makeKeyValueMap("SELF", actionCx.getSelf()));
    env.add(makeKeyValueMap("INTERACTOR", actionCx.getInteractor()));
    // The trimmed expression text and the bindings go to evalMethodCallArgs in the
    // "::egr::app::oap" namespace, evaluated in the given context.
    Object[] result =
      cx._getGFContext().evalFunction(Object[].class, "::egr::app::oap",
                                      "evalMethodCallArgs", exprStr, env);

    // A null result is replaced by an empty array so that callers can always test its length.
    if (result == null)
      {
      log().debug("::egr::app::oap::evalMethodCallArgs() returned NULL");
      result = new Object[0];
      }

    return result;
    }

  //---------------------------------------------------------------------------------------------
  // Delete-object action
  //---------------------------------------------------------------------------------------------
  
  private ActionResult deleteObjectAction(final DeleteObjectAction action,
                                          final ActionContext context,
                                          final List<IOAPPlanningItem> objects)
    {
    // Without an OFML manager the action is not handled here.
    if (m_basket.getOFMLManager() == null)
      return context.notResponsible(action);
    
    try
      {
      // All objects must be sub-article items; the first that is not makes the action not
      // responsible before anything is deleted, and the partly filled ID list is discarded.
      final List<BItemId> itemIds = new ArrayList<>(objects.size());
      if (!getSubArticleItemIds(objects, itemIds))
        return context.notResponsible(action);

      // Sub-articles are deleted together with the items, and the items' deletability is not
      // checked.
      final Flags deleteFlags =
        new Flags(OperationMode.SubArticles, OperationMode._IgnoreDeletability);

      // A false return from the basket is reported as failure without further logging.
      if (!m_basket.deleteItems(itemIds, deleteFlags))
        return context.failure(action);
      else
        return context.success(action);
      }
    catch (final BasketException | OFMLException e)
      {
      err(e, action, "failed to delete items");
      return context.failure(action);
      }
    }

  //---------------------------------------------------------------------------------------------
  // Translate-object action
  //---------------------------------------------------------------------------------------------
  
  private ActionResult translateObjectAction(final TranslateObjectAction action,
                                             final ActionContext context,
                                             final List<IOAPPlanningItem> objects)
    {
    // Same preconditions as the other modifying actions: an OFML manager and only OFML article
    // objects.
    final IOFMLManager mgr = m_basket.getOFMLManager();
    if (mgr == null)
      return context.notResponsible(action);
    
    if (!objects.stream().allMatch(obj -> obj instanceof IOFMLArticleItem))
      return context.notResponsible(action);
    
    try
      {
      final Map<BItemId, List<IOAPPlanningItem>> groups =
        buildCompositeGroups(objects);

      for (final var group: groups.entrySet())
        {
        boolean sendEvent = false;
        try
          {
          for (final var obj: group.getValue())
            {
            // These start as null so the catch block can tell the stage: no base means the
            // instance lookup failed, no offset means the lookup of the primitive or the offset
            // conversion failed, otherwise the translation failed.
            Base base = null;
            Vector3 off = null;
            try
              {
              final ObjectPath path = obj.getOFMLArticleProxy().getObjectPath(true);
              base = mgr.getInterface(Base.class, path);
              final Primitive prim = mgr.getInterface(Primitive.class, path);
              // The action's offset is converted before use; the error text for this stage calls
              // it a local-to-world conversion.
              off = prim.mc2wc(action.getOffset());
              // sendEvent is raised before translating, so a translation that throws still sends
              // the group's event.
              sendEvent = true;
              base.translate(off);
              }
            catch (final DatabaseException
                       | DataRegistrationException
                       | OFMLException
                       | BasketException e)
              {
              // A failing object is only logged and the loop moves on to the next object.
              final BItemId itemId = obj.getItemId();
              if (base == null)
                err(e, action, "failed to get OFML instance for item %s", itemId);
              else if (off == null)
                err(e, action, "failed to convert local to world offset");
              else
                err(e, action, "failed to translate item %s", itemId);
              }
            }
          }
        finally
          {
          if (sendEvent)
            sendPropertyChangeEvent(action, group.getKey());
          }
        }
      }
    catch (final InconsistentStateException e)
      {/*------------------------------------------------------------------------------*
         | This seems to be a serious issue in the basket structure.                    |
         `------------------------------------------------------------------------------*/
      err(e, action, "failed due to inconsistent basket state");
      return context.failure(action);
      }

    // The action succeeds even if some objects failed; those failures are only logged
    return context.success(action);
    }

  //---------------------------------------------------------------------------------------------
  // Rotate-object action
  //---------------------------------------------------------------------------------------------
  
  private ActionResult rotateObjectAction(final RotateObjectAction action,
                                          final ActionContext context,
                                          final List<IOAPPlanningItem> objects)
    {
    final IOFMLManager mgr = m_basket.getOFMLManager();
    if (mgr == null)
      return context.notResponsible(action);
    
    if (!objects.stream().allMatch(obj -> obj instanceof IOFMLArticleItem))
      return context.notResponsible(action);
    
    // The action's angle is given in degrees and converted to radians, so 90 becomes π/2 before
    // the versor is built.
    final Versor versor = new AxisAngle(action.getAxis(), Math.toRadians(action.getAngle())).getVersor();

    /*-------------------------------------------------------------------------------------*
     | The rotation is decomposed into Y-X-Y Euler angles which are applied one after the  |
     | other; negligible angles are skipped.                                               |
     `-------------------------------------------------------------------------------------*/
    final double[] angles = versor.getRotationYXY();
    // The Euler angles are computed once and applied unchanged to every object.
    try
      {
      final Map<BItemId, List<IOAPPlanningItem>> groups =
        buildCompositeGroups(objects);

      for (final var group: groups.entrySet())
        {
        boolean sendEvent = false;
        try
          {
          for (final var obj: group.getValue())
            {
            Base base = null;
            try
              {
              final ObjectPath path = obj.getOFMLArticleProxy().getObjectPath(true);
              base = mgr.getInterface(Base.class, path);
              sendEvent = true;

              // Angles 0 and 2 turn about the Y axis and angle 1 about the X axis; an angle of
              // magnitude 1e-10 radians or less is skipped.
              for (int i = 0; i < 3; ++i)
                {
                final double a = angles[i];
                if (Math.abs(a) > 1e-10)
                  base.rotate(i != 1 ? Axis.Y : Axis.X, a);
                }
              }
            catch (final DatabaseException
                       | DataRegistrationException
                       | OFMLException
                       | BasketException e)
              {
              // As in translation, a failing object is only logged and the rest are still rotated.
              final BItemId itemId = obj.getItemId();
              if (base == null)
                err(e, action, "failed to get OFML instance for item %s", itemId);
              else
                err(e, action, "failed to rotate item %s", itemId);
              }
            }
          }
        finally
          {
          if (sendEvent)
            sendPropertyChangeEvent(action, group.getKey());
          }
        }
      }
    catch (final InconsistentStateException e)
      {/*------------------------------------------------------------------------------*
         | This seems to be a serious issue in the basket structure.                    |
         `------------------------------------------------------------------------------*/
      err(e, action, "failed due to inconsistent basket state");
      return context.failure(action);
      }

    // The action succeeds even if some objects failed; those failures are only logged
    return context.success(action);
    }

  //=============================================================================================
  // Auxiliaries
  //=============================================================================================

  //---------------------------------------------------------------------------------------------
  // Item AUXILIARIES
  //---------------------------------------------------------------------------------------------

  /*.........................................................................................................
   * Builds the composite group map.
   * If the object's item is an article item then its key is the ID of the item's main article or,
   * as fall-back, of the item itself.
   * For non-article items the item's ID is the key.
   */
  private Map<BItemId, List<IOAPPlanningItem>> buildCompositeGroups(
      final List<IOAPPlanningItem> objects)
    throws InconsistentStateException
    {
    // LinkedHashMap keeps composites in the order their first object appears, so events and calls
    // follow the input order.
    final Map<BItemId, List<IOAPPlanningItem>> groups = new LinkedHashMap<>();
    for (final IOAPPlanningItem obj: objects)
      {
      assert obj != null;

      // Article items are grouped by main article; for example, two sub-articles of one composite
      // share one list under the main article's ID.
      if (obj instanceof IBasketArticleItem articleItem)
        {
        final BItemId id = getMainArticleId(articleItem);
        groups.computeIfAbsent(id, key -> new ArrayList<>()).add(obj);
        }
      else
        groups.put(obj.getItemId(), Immutable.singletonList(obj));
      }

    return groups;
    }

  //.......................................................................................................

  private boolean getSubArticleItemIds(final List<IOAPPlanningItem> items,
                                       final List<BItemId> ids)
    {
    // This is all or nothing: it returns false at the first item that is not a sub-article item;
    // earlier IDs may already be in the list by then.
    for (final var item: items)
      {
      if (item instanceof IBasketArticleItem articleItem)
        {
        if (articleItem.isSubArticleItem())
          ids.add(item.getItemId());
        else
          return false;
        }
      else
        return false;
      }

    // An empty item list yields true with an empty ID list.
    return true;
    }

  //---------------------------------------------------------------------------------------------
  // Property change event AUXILIARIES
  //---------------------------------------------------------------------------------------------

  /*.........................................................................................................
   * Sends a property change event if the item with given ID has an instance in the OFML engine instance.
   * This is expected not to fail in order to not suppress or lose other errors!
   */
  private void sendPropertyChangeEvent(final Action action, final BItemId itemId)
    {
    try
      {
      // The group key is a main article ID, so the event carries the main article's known object
      // path; a null path means there is no OFML instance and nothing is sent.
      final ObjectPath path = ((IOFMLArticleItem)m_basket.getItem(itemId)).getKnownObjectPath();
      if (path == null)
        log().debug("no instance");
      else
        {
        final ObjectKey projKey = m_basket.getProject().getProjectKey();
        final PropertyChangeEvent event = new PropertyChangeEvent(projKey, path);
        m_session.getEventDispatcher().sendEvent(event);
        }
      }
    catch (final BasketException e)
      {
      // Basket errors are only warned about, so that a caller's finally block does not replace a
      // pending return or exception.
      warn(e, action, "basket item update failed");
      }
    }

  //---------------------------------------------------------------------------------------------
  // Logging AUXILIARIES
  //---------------------------------------------------------------------------------------------

  private void err(final Action action, final String message, final Object... args)
    {
    log().err(format(action, message, args));
    }

  //.......................................................................................................
  
  private void err(final Throwable t, final Action action, final String message, final Object... args)
    {
    log().err(t, format(action, message, args));
    }

  //.......................................................................................................
  
  private void warn(final Throwable t, final Action action, final String m, final Object... args)
    {
    log().warn(t, format(action, m, args));
    }

  //.......................................................................................................
  
  private void info(final Action action, final String message, final Object... args)
    {
    log().info(format(action, message, args));
    }

  //.......................................................................................................
  
  private String format(final Action action, String m, final Object[] args)
    {
    // Formatting is applied only when arguments are given, so a message containing '%' with no
    // arguments is left as it is.
    if (args.length != 0)
      {
      try
        {
        // A message that does not fit its arguments is logged at debug level and used unformatted.
        m = String.format(Locale.ROOT, m, args);
        }
      catch (final IllegalFormatException e)
        {
        log().debug(e);
        }
      }

    final StringBuilder sb = new StringBuilder();
    // The result looks like "OAP: MethodCallAction 'id': failed for item 7", or without the action
    // part when the action is null.
    sb.append("OAP: ");
    if (action != null)
      sb.append(action.getClass().getSimpleName()).append(" '").append(action.getId())
        .append("': ");

    sb.append(m);
    return sb.toString();
    }

  //.......................................................................................................
  
  private ILogger log()
    {
    // The logger is fetched from the session on every call rather than kept in a field.
    return Logger.get(m_session, LOG_FACILITY.get());
    }

  //---------------------------------------------------------------------------------------------
  // Auxiliaries
  //---------------------------------------------------------------------------------------------
  
  private static BItemId getMainArticleId(final IBasketArticleItem item)
    throws InconsistentStateException
    {
    // Items without a main article stand for their own composite, so the item's own ID is
    // returned.
    IBasketArticleItem main = item.getMainArticleItem();
    if (main == null)
      main = item;
    return main.getItemId();
    }
  
  //.......................................................................................................
  
  /**
   * Builds a list of [symbol, value] pairs from alternating keys and values.
   * Entries with an empty value are skipped.
   * @param mapping Keys and values, alternating; the number of elements must be even.
   * @return List of [symbol, value] pairs.
   */
  private static List<Object> makeKeyValueMap(final String... mapping)
    {
    // Keys and values alternate, so an odd count would leave a key without a value; the check runs
    // only with assertions enabled.
    assert (mapping.length & 1) == 0;

    final int size;
    
    //-----------------------------------------------------------------------------------------
    // Count the number of non-zero-size values.
    //-----------------------------------------------------------------------------------------
    {
    // Counting first lets the no-value case return a shared immutable empty list and sizes the
    // list exactly otherwise.
    int sz = 0;
    for (int i = 1, len = mapping.length; i < len; i += 2)
      {
      if (!mapping[i].isEmpty())
        ++sz;
      }

    size = sz;
    }

    final List<Object> map;
    
    if (size == 0)
      map = Immutable.emptyList();
    else
      {
      map = new ArrayList<>(size);
      // Values sit at odd indices with their key just before, so ("SELF", "42") gives [[SELF,
      // "42"]] and ("SELF", "") gives an empty list.
      for (int i = 1, len = mapping.length; i < len; i += 2)
        {
        final String value = mapping[i];
        if (!value.isEmpty())
          map.add(Immutable.asList(new Symbol(mapping[i - 1]), value));
        }
      }
    
    return map;
    }
  
  //=============================================================================================
  // Member data
  //=============================================================================================

  private final ISession m_session;
  /**
   * Basket through which every item lookup, OFML access, insertion, deletion and update
   * notification runs.
   */
  private final IBasket m_basket;
  
  //=============================================================================================
  // Inner classes
  //=============================================================================================

  /*.........................................................................................................
   * Exception thrown when this implementation is not responsible for the action.
   */
  private static final class NotResponsibleException extends EAIException
    {
    /**
     * Used to reject a creation that this implementation does not handle; createObjectAction maps
     * it to a not-responsible result.
     */
    NotResponsibleException(final String m){super(m);}
    NotResponsibleException(final String m, final Object... args){super(m, args);}
    }
  
  //.......................................................................................................
  
  /*.........................................................................................................
   * Exception thrown when the action failed.
   */
  private static final class ActionFailedException extends EAIException
    {
    /**
     * Used to abort a creation; createObjectAction logs its message and cause and maps it to a
     * failure result.
     */
    ActionFailedException(final String m){super(m);}
    ActionFailedException(final String m, final Object... args){super(m, args);}
    ActionFailedException(final Throwable t, final String m){super(t, m);}
    ActionFailedException(final Throwable t, final String m, final Object... args){super(t, m, args);}
    }

  //.......................................................................................................

  /*.........................................................................................................
   * Object placement implementation base.
   */
  private abstract class PlacementImpl
    {
    /*.......................................................................................................
     * Validates the action parameters.
     */
    abstract void validate() throws NotResponsibleException, ActionFailedException;

    /*.......................................................................................................
     * Creates the object.
     */
    abstract ActionResult createObject() throws ActionFailedException;
    }

  //.......................................................................................................

  private abstract class PlacementImplBase extends PlacementImpl
    {
    /**
     * Action and context shared by both placement kinds, used for resolving definitions and for
     * building the result.
     */
    protected final CreateObjectAction m_action;
    protected final ActionContext m_context;

    protected PlacementImplBase(final CreateObjectAction action, final ActionContext context)
      {
      m_action = action;
      m_context = context;
      }

    /**
     * Does nothing itself; the subclasses call it first and then do their own checks.
     */
    @Override
    void validate() throws NotResponsibleException, ActionFailedException{}

    /**
     * Validates the basket article item a given object definition translates into.
     * @param object Object definition.
     * @return Non-<tt>null</tt> object item.
     * @throws NotResponsibleException Specified parent item is not supported.
     * @throws ActionFailedException Object defintion does not resolve to a single object item.
     */
    protected IBasketArticleItem validateParent(final ObjectDefinition object)
      throws NotResponsibleException, ActionFailedException
      {
      /*-------------------------------------------------------------------------------*
       | We require a parent item.                                                     |
       `-------------------------------------------------------------------------------*/
      final List<String> parents = resolveObjectDefinition(m_context, object);
      // A null list means the SELF item could not be resolved, which is a failure rather than a
      // not-responsible result.
      if (parents == null)
        throw new ActionFailedException("no item for SELF (%s)", m_context.getSelf());
      // Exactly one parent is required; no parent and several parents fail with different
      // messages.
      if (parents.size() != 1)
        throw new ActionFailedException(parents.isEmpty() ? "no parent" : "multiple parents");

      final String id = parents.get(0);
      final IOAPPlanningItem parent = getOAPItem(id);
      if (parent == null)
        throw new ActionFailedException("cannot resolve parent item '%s'", id);

      // Only aggregates and partial plannings may take new objects; a plain article and any other
      // item type are left to others as not responsible.
      switch (parent.getItemType())
        {
        case BasketAggregate:
        case BasketPartialPlanning:
          return (IBasketArticleItem)parent;

        case BasketArticle:
          throw new NotResponsibleException(
              "parent item '%s' is neither an aggregate nor a partial planning", id);

        default:
          throw new NotResponsibleException(
              "parent item '%s' is not an OFML basket article", id);
        }
      }
    
    //.......................................................................................................
    
    /**
     * Validates the basket article item an ObjectDefinition translates into.
     * A <tt>null</tt> object definition, or one resolving to no or several objects, yields
     * <tt>null</tt>.
     * @param object Object definition; may be <tt>null</tt>.
     * @return Reference item or <tt>null</tt>.
     * @throws ActionFailedException Resolved object is unknown or not an OFML basket article.
     */
    protected IBasketArticleItem validateReferenceObject(final ObjectDefinition object)
      throws ActionFailedException
      {
      final String id;
      // A missing definition means no reference object, which this base version accepts.
      if (object == null)
        id = "";
      else
        {
        final List<String> objects = resolveObjectDefinition(m_context, object);
        if (objects == null)
          throw new ActionFailedException("no item for SELF (%s)", m_context.getSelf());
        // One result is used as the reference, none means no reference, and several are ignored
        // with a warning.
        switch (objects.size())
          {
          case 1:
            id = objects.get(0);
            break;
  
          case 0:
            id = "";
            break;
            
          default:
            /*-------------------------------------------------------------------------*
             | Multiple reference objects are ignored.                                 |
             `-------------------------------------------------------------------------*/
            warn(null, m_action, "multiple reference objects");
            id = "";
          }
        }
      
      final IBasketArticleItem result;
      if (id.isEmpty())
        result = null;
      else
        {
        final IOAPPlanningItem object2 = getOAPItem(id);
        if (object2 == null)
          throw new ActionFailedException("cannot resolve reference item '%s'", id);

        // The reference must be both an OFML article item and a basket article item.
        if (!(object2 instanceof IOFMLArticleItem) || !(object2 instanceof IBasketArticleItem))
          throw new ActionFailedException("reference item '%s' is not a OFML basket article", id);

        result = (IBasketArticleItem)object2;
        }
      
      return result;
      }
    }

  //.......................................................................................................

  /*.........................................................................................................
   * Data defined object placement implementation.
   */
  private final class DataDefPlacementImpl extends PlacementImplBase
    {
    DataDefPlacementImpl(final CreateObjectAction action, final ActionContext context,
                         final DataDefinedPlacement placement)
      {
      super(action, context);
      // The attachment point is made non-null here, so it can be passed on without a null check.
      m_refObject = placement.getReferenceObject();
      m_attachPoint = Strings.gEnsureNonNull(placement.getOFMLAttachmentPoint());
      }

    @Override
    void validate() throws NotResponsibleException, ActionFailedException
      {
      // The parent must be set before the reference is validated, because the reference check here
      // compares against the parent's composite.
      super.validate();
      m_parent = validateParent(m_action.getParent());
      m_reference = validateReferenceObject(m_refObject);
      }

    @Override
    ActionResult createObject() throws ActionFailedException
      {
      // The article spec is read only now, so a SELF that became unusable after validation fails
      // here.
      final InsertInfo info = getArticleSpecification(m_action, m_context);
      final BItemId parentId = m_parent.getItemId();
      final BItemId posRefId = getReferenceId();

      /*--------------------------------------------------------------------------------*
       | The attachment point is only set when a reference object is specified.         |
       `--------------------------------------------------------------------------------*/
      final InsertArticleOptions options = new InsertArticleOptions();
      // InsertInComposite is set only for data-defined placement; attach-areas placement inserts
      // without it.
      options.set(InsertArticleFlag.Recreate,
                  InsertArticleFlag.NoAddons,
                  InsertArticleFlag.MetaType,
                  InsertArticleFlag.InsertInComposite);
      // Without a reference the position reference is BItemId.NULL and no attachment point is set.
      if (!posRefId.isNull())
        options.setAttachPoint(m_attachPoint);

      try
        {
        // The new item's ID is not needed here, because the result carries no position or
        // rotation.
        m_basket.insertOFMLArticle(parentId, posRefId, info, options);
        }
      catch (final ArgumentException
                 | FeatureNotEnabledException
                 | DataRegistrationException
                 | DatabaseException
                 | OFMLException
                 | BasketException e)
        {
        throw new ActionFailedException(e, "failed to insert OFML article");
        }

      // Success reports only the outcome; position and rotation come from the data-defined
      // insertion itself.
      return m_context.success(m_action);
      }
    
    //.......................................................................................................
    
    @Override
    protected IBasketArticleItem validateParent(final ObjectDefinition object)
      throws NotResponsibleException, ActionFailedException
      {
      // Data-defined placement always needs a parent definition; without one the action is not
      // handled here.
      if (object == null)
        throw new NotResponsibleException("data-defined placmenet requires parent object definition");

      return super.validateParent(object);
      }

    //.......................................................................................................

    /**
     * Validates the reference item and checks that it belongs to the same composite as the
     * parent item.
     *
     * @param object Object definition; may be <tt>null</tt>.
     * @return Reference item or <tt>null</tt>.
     * @throws ActionFailedException Reference item is invalid or belongs to another composite.
     */
    @Override
    protected IBasketArticleItem validateReferenceObject(final ObjectDefinition object)
        throws ActionFailedException
      {
      // The base version resolves the reference; this override then requires it to share the
      // parent's composite, so a parent in composite A with a reference whose main article is B
      // fails.
      final IBasketArticleItem obj = super.validateReferenceObject(object);
      if (obj != null)
        {
        try
          {
          /*-------------------------------------------------------------------------------*
           | Parent and reference item must belong to the same composite.                  |
           `-------------------------------------------------------------------------------*/
          final BItemId parentId = OAPCallbacks.getMainArticleId(m_parent);
          final BItemId posRefId = OAPCallbacks.getMainArticleId(obj);
          if (!parentId.equals(posRefId))
            throw new ActionFailedException(
                "parent and reference item (%s and %s) do not belong to same composite",
                m_parent.getItemId(), obj.getItemId());
          }
        catch (final InconsistentStateException e)
          {
          throw new ActionFailedException(e, "failed due to inconsistent basket state");
          }
        }
      
      return obj;
      }
    
    //.......................................................................................................

    private BItemId getReferenceId()
      {
      // No reference gives BItemId.NULL, which createObject uses to leave out the attachment
      // point.
      return m_reference != null ? m_reference.getItemId() : BItemId.NULL;
      }
    
    //.......................................................................................................
    
    private final ObjectDefinition m_refObject;
    private final String m_attachPoint;
    
    /**
     * Parent and reference are set by validate and read by createObject, so validate must have run
     * first.
     */
    private IBasketArticleItem m_parent;
    private IBasketArticleItem m_reference;
    }

  //.......................................................................................................

  /*.........................................................................................................
   * Attach-areas object placement implementation.
   */
  private final class AttAreasPlacementImpl extends PlacementImplBase
    {
    AttAreasPlacementImpl(final CreateObjectAction action, final ActionContext context,
                          final AttachAreasPlacement placement)
      {
      super(action, context);
      // The attach area IDs are copied so later changes to the placement's list do not reach this
      // object.
      m_refObject = placement.getReferenceObject();
      m_refObjAttAreas = Immutable.copy(placement.getRefObjectAttachAreaIds());
      m_newObjAttArea = placement.getNewObjectAttachAreaId();
      }

    @Override
    void validate() throws NotResponsibleException, ActionFailedException
      {
      super.validate();
      
      /*-------------------------------------------------------------------------------------*
       | A parent object is not supported.                                                   |
       `-------------------------------------------------------------------------------------*/
      final ObjectDefinition parent = m_action.getParent();
      // Any parent definition makes this placement not responsible, because the new object is
      // always placed under the reference's composite father.
      if (parent != null)
        throw new NotResponsibleException("attach-areas placement with parent object not"
                                          + "supported");

      /*-------------------------------------------------------------------------------------*
       | The user interface must support planning mode.                                      |
       `-------------------------------------------------------------------------------------*/
      final IOFMLManager mgr = m_basket.getOFMLManager();
      // The user interface must report planning mode, since the computed position and rotation are
      // handed back through the result.
      if (!mgr.getOAPManager().getUICapabilities().test(UICapability.PlanningMode))
        throw new NotResponsibleException("attach-areas placement without parent object "
                                          + "not supported by user interface");

      // The override below throws when no single reference resolves, so the reference is non-null
      // after validate.
      m_reference = validateReferenceObject(m_refObject);
      }
    
    //.......................................................................................................
    
    @Override
    ActionResult createObject() throws ActionFailedException
      {
      final InsertInfo info = getArticleSpecification(m_action, m_context);
      final InsertArticleOptions options = new InsertArticleOptions();
      // Inserted without InsertInComposite and with a NULL position reference; the placement is
      // computed afterwards.
      options.set(InsertArticleFlag.Recreate, InsertArticleFlag.NoAddons, InsertArticleFlag.MetaType);
      final BItemId id = m_reference.getItemId();
      BItemId objectId = null;
      AttachAreasPosRot result = null;
      /*-------------------------------------------------------------------------------------*
        | The new article is inserted under the father of the reference's main article; its  |
        | placement is then computed from the attach areas. If that fails, the inserted item |
        | is deleted again.                                                                   |
        `-------------------------------------------------------------------------------------*/
      try
        {
        // The new object goes under the father of the reference's composite, or of the reference
        // itself when it has no main article.
        IBasketArticleItem main = m_reference.getMainArticleItem();
        if (main == null)
          main = m_reference;
        final BItemId parentId = main.getFather().getItemId();
        objectId = m_basket.insertOFMLArticle(parentId, BItemId.NULL, info, options);
        }
      catch (final ArgumentException
                 | FeatureNotEnabledException
                 | DataRegistrationException
                 | DatabaseException
                 | OFMLException
                 | BasketException e)
        {
        throw new ActionFailedException(e, "failed to insert OFML article");
        }

      try
        {
        // Position and rotation are computed by the OAP manager from the reference's and the new
        // object's attach areas, passed as string item IDs.
        result = m_basket.getOFMLManager().getOAPManager()
          .getAttachAreasPosRot(id.toString(), m_refObjAttAreas, objectId.toString(), m_newObjAttArea);
        if (result != null)
          {
          // The transform is: translate to the reference position, rotate, then move back by the
          // new object's attach position; for example, reference (1,0,0), no rotation and attach
          // position (0.5,0,0) give position (0.5,0,0).
          Matrix4 m = Matrix4.IDENTITY;

          /*-------------------------------------------------------------------------------*
           | Translate to the reference object position unless it's 0.                     |
           `-------------------------------------------------------------------------------*/
          final Vector3 refPos = result.getReferenceObjectPosition();
          if (!refPos.isZero())
            m = m.translate(refPos);

          /*-------------------------------------------------------------------------------*
           | Apply the rotation of the new object.                                         |
           `-------------------------------------------------------------------------------*/
          final Versor rot = result.getNewObjectRotation();
          if (!rot.isIdentity())
            m = m.rotate(rot);

          /*-------------------------------------------------------------------------------*
           | Subtract the attach position of the new object.                               |
           `-------------------------------------------------------------------------------*/
          final Vector3 off = result.getNewObjectPosition().negate();
          if (!off.isZero())
            m = m.translate(off);

          final ActionResult actionResult = m_context.success(m_action);
          actionResult.setReferenceObject(m_reference.getItemId().toString());
          // Position and rotation are taken from the combined matrix and given to the caller
          // together with the reference object's ID.
          actionResult.setNewObjectPosition(m.getPosition());
          actionResult.setNewObjectRotation(m.getRotation());
          return actionResult;
          }

        // A null result is a failure; since result stays null, the finally block removes the
        // inserted item.
        throw new ActionFailedException("failed to get attach position/rotation");
        }
      catch (final DataRegistrationException | OFMLException e)
        {
        throw new ActionFailedException(e, "failed to get attach position/rotation");
        }
      finally
        {
        // result stays null after an exception or a null answer, so the just-inserted item is
        // deleted again; on success it stays.
        if (result == null)
          {
          try
            {
            m_basket.deleteItems(Immutable.singletonList(objectId), Flags.empty());
            }
          catch (final UnknownItemIdException
                     | InconsistentStateException
                     | OFMLException e)
            {
            // Cleanup errors are logged only at debug level, so the ActionFailedException already
            // in flight is not replaced.
            log().debug(e,
                        "OAP: failed to clean up after failed call of, or NULL result from, "
                        + "getAttachAreasPosRot()");
            }
          }
        }
      }

    //.......................................................................................................
    
    @Override
    protected IBasketArticleItem validateReferenceObject(final ObjectDefinition object)
      throws ActionFailedException
      {
      // Unlike data-defined placement, a reference definition is required here, and its absence is
      // a failure rather than not responsible.
      if (object == null)
        throw new ActionFailedException("attach-areas placement requires reference object definition");
      IBasketArticleItem obj = super.validateReferenceObject(object);
      if (obj == null)
        throw new ActionFailedException("attach-areas placement requires reference object definition "
                                        + "to resolve to a (single) object");

      return obj;
      }

    //.......................................................................................................

    private final ObjectDefinition m_refObject;
    /**
     * Attach area IDs of the reference object, copied at construction.
     */
    private final ImmutableList<String> m_refObjAttAreas;
    /**
     * Attach area ID of the new object, used with the reference's areas to compute the placement.
     */
    private final String m_newObjAttArea;
    
    /**
     * Set by validate and never null afterwards, since a missing reference makes validation throw.
     */
    private IBasketArticleItem m_reference;

    }

  //.......................................................................................................

  }

//=================================================================================================
// END OF FILE
//=================================================================================================
