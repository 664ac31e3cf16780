/*
 * Wraps one remote planning object, addressed by an ObjectPath inside a GFContext, as the Planning
 * interface. Most public methods forward straight to inherited Impl helpers, covering selection,
 * visibility, placement, bounds and properties. The planning-specific methods further down check
 * their arguments locally, then issue a named remote call through callMethod and turn the reply
 * into a typed result or an OFML exception. initialize checks with an isA query that the remote
 * object supports planning, and reports a missing object differently from a failed call.
 * articleToClass changes the context's active package as a side effect, so later calls on that
 * context see the new package.
 */
package egr.eai.impl.gf;

import egr.eai.dsr.PackageNotFoundException;
import egr.eai.exceptions.ArgumentException;
import egr.eai.fapi.FApiException;
import egr.eai.ofml.InvalidOFMLResultException;
import egr.eai.ofml.Name;
import egr.eai.ofml.NoSuchInterfaceException;
import egr.eai.ofml.OFMLException;
import egr.eai.ofml.ObjectNotFoundException;
import egr.eai.ofml.ObjectPath;
import egr.eai.ofml.Symbol;
import egr.eai.ofml.oi.ArticleCodeType;
import egr.eai.ofml.oi.ArticleInsertMode;
import egr.eai.ofml.oi.ChoiceValueSpec;
import egr.eai.ofml.oi.Deletability;
import egr.eai.ofml.oi.NamedPropSpec;
import egr.eai.ofml.oi.Planning;
import egr.eai.ofml.oi.PlanningDirection;
import egr.eai.ofml.oi.PropDef;
import egr.eai.ofml.oi.PropGroupDescr;
import egr.eai.ofml.oi.PropGroupSpec;
import egr.eai.ofml.oi.PropSpec;
import egr.eai.ofml.oi.PropState;
import egr.eai.ofml.oi.PropType;
import egr.eai.ofml.oi.PropValueRange;
import egr.eai.ofml.oi.SpatialPlanningDirection;
import egr.eai.types.Axis;
import egr.eai.types.Bounds3;
import egr.eai.types.Direction;
import egr.eai.types.Vector3;
import egr.eai.util.IDCheck;
import egr.eai.util.PackageId;
import egr.generic.Flags;
import egr.generic.LanguageList;
import egr.generic.NullArgumentException;
import egr.generic.Pair;
import egr.generic.Strings;
import egr.generic.gdr.GDRValue;

import java.util.List;

/**
 * Package-private, so only code in egr.eai.impl.gf can construct it; no fields are declared here,
 * so every call below works through state held by the superclass.
 */
class GFPlanning extends GFObject implements Planning {

  GFPlanning(GFContext gfCtx, ObjectPath obj) {
    super(gfCtx, obj);
  }

  /**
   * Each public method from here through getDefaultPropGroupSpecs passes its arguments unchanged
   * to the inherited method of the same name with an Impl suffix, adding no checks or conversions
   * of its own; most are final, so subclasses cannot redirect them.
   */
  public final void setSelectable(boolean select) {

    setSelectableImpl(select);
  }

  public final boolean isSelectable() {

    return isSelectableImpl();
  }

  public final void setHierarchySelectable(boolean hierarchySelectable) {

    setHierarchySelectableImpl(hierarchySelectable);
  }

  public final void setDeletability(Deletability deletability) {

    setDeletabilityImpl(deletability);
  }

  public final Deletability getDeletability() throws OFMLException {

    return getDeletabilityImpl();
  }

  public final boolean isRemovable() {

    return isRemovableImpl();
  }

  public final void hide() throws OFMLException {

    hideImpl();
  }

  public final void show() throws OFMLException {

    showImpl();
  }

  public final boolean isHidden() throws OFMLException {

    return isHiddenImpl();
  }

  public final void setResolution(float resolution) {

    setResolutionImpl(resolution);
  }

  public final float getResolution() {

    return getResolutionImpl();
  }

  public final void setChanged() {

    setChangedImpl();
  }

  public final void setUnchanged() {

    setUnchangedImpl();
  }

  public final void setCollisionDetectionEnabled(boolean enabled) {

    setCollisionDetectionEnabledImpl(enabled);
  }

  public final boolean isCollisionDetectionEnabled() {

    return isCollisionDetectionEnabledImpl();
  }

  public final void setPosition(Vector3 position) throws OFMLException {

    setPositionImpl(position);
  }

  public final Vector3 getPosition() throws OFMLException {

    return getPositionImpl();
  }

  public final void translate(Vector3 offset) throws OFMLException {

    translateImpl(offset);
  }

  public final void moveTo(Vector3 destination) throws OFMLException {

    moveToImpl(destination);
  }

  public final void setTranslationAxes(Flags<Axis> axes) throws OFMLException {

    setTranslationAxesImpl(axes);
  }

  public final Flags<Axis> getTranslationAxes() throws OFMLException {

    return getTranslationAxesImpl();
  }

  public final void rotate(Axis axis, double rotation) throws OFMLException {

    rotateImpl(axis, rotation);
  }

  public final double getRotation(Axis axis) throws OFMLException {

    return getRotationImpl(axis);
  }

  public final void setRotationAxes(Flags<Axis> axes) throws OFMLException {

    setRotationAxesImpl(axes);
  }

  public final Flags<Axis> getRotationAxes() throws OFMLException {

    return getRotationAxesImpl();
  }

  public final Bounds3 getLocalBounds() {

    return getLocalBoundsImpl();
  }

  public final Bounds3 getLocalGeoBounds() {

    return getLocalGeoBoundsImpl();
  }

  public final Bounds3 getWorldBounds() {

    return getWorldBoundsImpl();
  }

  public final Bounds3 getWorldGeoBounds() {

    return getWorldGeoBoundsImpl();
  }

  public final double getDistance(Direction direction) throws OFMLException {

    return getDistanceImpl(direction);
  }

  public final double getWidth() throws OFMLException {

    return getWidthImpl();
  }

  public final double getHeight() throws OFMLException {

    return getHeightImpl();
  }

  public final double getDepth() throws OFMLException {

    return getDepthImpl();
  }

  public final Vector3 checkAdd(Name src, ObjectPath dstGroup, Object[] hints, Object mode) throws OFMLException {

    return checkAddImpl(src, dstGroup, hints, mode);
  }

  public final void setPasteMode(String pMode) throws OFMLException {

    setPasteModeImpl(pMode);
  }

  public final String getPasteMode() throws OFMLException {

    return getPasteModeImpl();
  }

  public final void setTempArticleSpec(String articleNo, String varNo, ArticleCodeType codeType, String userCode) throws OFMLException {

    setTempArticleSpecImpl(articleNo, varNo, codeType, userCode);
  }

  public final Pair<String, String> getTempArticleSpec() throws OFMLException {

    return getTempArticleSpecImpl();
  }

  public final void setMethod(String methodName) throws OFMLException {

    setMethodImpl(methodName);
  }

  public final String getMethod() throws OFMLException {

    return getMethodImpl();
  }

  public final void clearMethod() throws OFMLException {

    clearMethodImpl();
  }

  public final ObjectPath addPart(String partRef, Object partInfo) throws OFMLException {

    return addPartImpl(partRef, partInfo);
  }

  public final boolean checkElementPosition(ObjectPath element, Vector3 position) throws OFMLException {

    return checkElementPositionImpl(element, position);
  }

  /**
   * The underscore-prefixed cache accessors and the property queries after them form the same set
   * that GFPropertySupport exposes, and both classes call the same-named Impl methods.
   */
  public final Object _getPropertyCache() throws OFMLException {

    return _getPropertyCacheImpl();
  }

  public final void _setPropertyCache(Object newCache) {

    _setPropertyCacheImpl(newCache);
  }

  public final String getPropTitle() throws OFMLException {

    return getPropTitleImpl();
  }

  public final boolean hasProperties() throws OFMLException {

    return hasPropertiesImpl();
  }

  public final boolean hasProperty(String propName) throws OFMLException {

    return hasPropertyImpl(propName);
  }

  public final List<String> getPropKeys() throws OFMLException {

    return getPropKeysImpl();
  }

  public final PropDef getPropDef(String propName) throws OFMLException {

    return getPropDefImpl(propName);
  }

  public final String getPropName(String propName) throws OFMLException {

    return getPropNameImpl(propName);
  }

  public final int getPropPos(String propName) throws OFMLException {

    return getPropPosImpl(propName);
  }

  public final Flags<PropState> getPropState(String propName) throws OFMLException {

    return getPropStateImpl(propName);
  }

  public final void setPropState(String propName, Flags<PropState> state) throws OFMLException {

    setPropStateImpl(propName, state);
  }

  public final String getPropHintText(String propName) throws OFMLException {

    return getPropHintTextImpl(propName);
  }

  public final List<PropValueRange> getPropRanges(String propName) throws OFMLException {

    return getPropRangesImpl(propName);
  }

  public final List<ChoiceValueSpec> getPropChoiceList(String propName, PropDef propDef) throws OFMLException {

    return getPropChoiceListImpl(propName, propDef);
  }

  public final GDRValue getPropValue(String propName) throws OFMLException {

    return getPropValueImpl(propName);
  }

  public final boolean setPropValue(String propName, GDRValue value) throws ArgumentException, OFMLException {

    return setPropValueImpl(propName, value);
  }

  public final String getPropClass(String classType) throws OFMLException {

    return getPropClassImpl(classType);
  }

  public final List<String> getPropClasses() throws OFMLException {

    return getPropClassesImpl();
  }

  public final List<PropGroupDescr> getPropGroupDescriptions(String propName) throws OFMLException {

    return getPropGroupDescriptionsImpl(propName);
  }

  public final boolean updateProperties(LanguageList dstLangs) throws OFMLException {

    return updatePropertiesImpl(dstLangs);
  }

  public final Object getPropInfo(String propName, GDRValue value, String binding) throws OFMLException {

    return getPropInfoImpl(propName, value, binding);
  }

  public final String getChLPropValueText(String propName, GDRValue value, String binding) throws OFMLException {

    return getChLPropValueTextImpl(propName, value, binding);
  }

  public final PropSpec getPropSpec(String propName) throws OFMLException {

    return getPropSpecImpl(propName);
  }

  /**
   * getPropType is not final, and neither are getAllPropSpecs, getAllPropValueInfos and
   * getDefaultPropGroupSpecs below, so a subclass may override these four while the other
   * forwarders stay fixed.
   */
  public PropType getPropType(String propName) throws OFMLException {

    return getPropTypeImpl(propName);
  }

  public final List<NamedPropSpec> getPropSpecs() throws OFMLException {

    return getPropSpecsImpl();
  }

  public final List<ChoiceValueSpec> getPropChoiceList2(String propName, PropDef propDef) throws OFMLException {

    return getPropChoiceList2Impl(propName, propDef);
  }

  public List<NamedPropSpec> getAllPropSpecs(int mode) throws OFMLException {

    return getAllPropSpecsImpl(mode);
  }

  public List<ChoiceValueSpec> getAllPropValueInfos(String prop, String reserved, PropDef listSpec) throws OFMLException {

    return getAllPropValueInfosImpl(prop, reserved, listSpec);
  }

  public List<PropGroupSpec> getDefaultPropGroupSpecs() throws OFMLException {

    return getDefaultPropGroupSpecsImpl();
  }

  // internal methods

  @Override
  void initialize() throws ObjectNotFoundException, NoSuchInterfaceException, OFMLException {

    // The remote isA test is asked for a boolean against OI_Planning; a false answer means the
    // object answered but lacks the planning interface, which is reported as
    // NoSuchInterfaceException naming Planning.
    try {
      if (m_gfCtx.<Boolean> callObject(boolean.class, m_obj, "isA", OI_Planning).booleanValue() == false) {

        throw new NoSuchInterfaceException(m_obj, Planning.class);
      }
    } catch (FApiException e) {

      // A failed remote call is sorted out afterwards: if objectExists reports false the caller
      // gets ObjectNotFoundException, otherwise the original FApiException is rethrown with its
      // details kept; for example a path to an object that was removed fails the isA call and ends
      // here as ObjectNotFoundException.
      if (m_gfCtx.objectExists(m_obj) == false) {

        throw new ObjectNotFoundException(m_obj);
      } else {

        throw e;
      }
    }
  }

  @Override
  public void setLanguage(String lang) throws OFMLException {

    // Null is rejected before the format check, so IDCheck never sees null and the remote
    // setLanguage only ever receives a non-null string that IDCheck accepted.
    if (lang == null) {

      throw new NullArgumentException("lang");
    } else if (IDCheck.isValidISOLanguageCode(lang) == false) {

      throw new IllegalArgumentException("lang: not a valid ISO language code: " + lang);
    }

    callMethod("setLanguage", lang);
  }

  public String getLanguage() throws OFMLException {

    return Strings.gEnsureNonNull(callMethod(String.class, "getLanguage"));
  }

  @Deprecated
  public void setPDLanguages(LanguageList languages) throws OFMLException {

    // Only explicit language lists are passed on: a list whose isWithDefault() is true is refused
    // with IllegalArgumentException before anything is sent.
    if (languages == null) {

      throw new NullArgumentException("languages");
    } else if (languages.isWithDefault()) {

      throw new IllegalArgumentException("languages: must not contain default languages");
    }

    callMethod("setPDLanguages", languages);
  }

  @Override
  public void changedPDLanguages() throws OFMLException {

    callMethod("changedPDLanguages");
  }

  public Pair<Vector3, Vector3> getBorder() throws OFMLException {

    // The reply must be an array of at least two vectors whose second entry is non-null; a null
    // reply or a one-element array becomes InvalidOFMLResultException carrying the raw reply, and
    // with three or more entries only the first two form the returned pair.
    Vector3[] vecs = callMethod(Vector3[].class, "getBorder");

    if (vecs == null || vecs.length < 2 || vecs[1] == null) {

      throw new InvalidOFMLResultException(getPath(), "getBorder()", vecs);
    }

    return new Pair<Vector3, Vector3>(vecs[0], vecs[1]);
  }

  public Name articleToClass(PackageId pid, String variant, boolean root) throws PackageNotFoundException, OFMLException {

    // The package is made active on the shared context before the remote call and is not restored
    // afterwards, so later calls on the same context also run with pid active.
    getGFContext().setActivePackage(pid);
    // variant and the autoboxed root flag are kept in one array so that exactly the same arguments
    // can be reported if the reply cannot be parsed.
    Object[] args = { variant, root };
    String res = callMethod(String.class, "article2Class", args);

    // A null or empty reply means no class was found and yields null instead of an exception, so
    // callers must handle a null Name.
    if (res == null || res.isEmpty() == true) {

      return null;
    }

    // A non-empty reply that the Name constructor rejects with IllegalArgumentException is turned
    // into InvalidOFMLResultException with the method name, the argument array and the raw reply,
    // passing the parse error along.
    try {

      return new Name(res);
    } catch (IllegalArgumentException e) {

      throw newInvalidOFMLResultException(e, "article2Class", args, res);
    }
  }

  @Override
  public void setCreationMode(int creationMode) throws OFMLException {

    callMethod("setCreationMode", creationMode);
  }

  @Override
  public void assignDefaultPropValues(ObjectPath obj) throws OFMLException {

    if (obj == null) {

      throw new NullArgumentException("obj");
    }

    callMethod("assignDefaultPropValues", obj);
  }

  @Override
  public void articleInserted(ObjectPath newObj, ObjectPath parentObj, ArticleInsertMode insertMode) throws OFMLException {

    // Only newObj is checked; parentObj and insertMode reach the remote articleInserted exactly as
    // given, null included.
    if (newObj == null) {

      throw new NullArgumentException("newObj");
    }

    callMethod("articleInserted", newObj, parentObj, insertMode);
  }

  public String checkObjConsistency(ObjectPath group) throws OFMLException {

    // The group path is sent followed by two fixed integer arguments, and the reply string is
    // returned without further checks.
    return callMethod(String.class, "checkObjConsistency", group, 1, 0);
  }

  public ObjectPath getDeletableObj(ObjectPath obj) {

    throw new UnsupportedOperationException("Not supported yet.");
  }

  public ObjectPath orderID2Obj(String orderID) throws OFMLException {

    // Null and empty IDs are refused locally, and a valid ID is wrapped in a Symbol, so the remote
    // side receives a symbol rather than a plain string; orderID2Item below applies the same
    // checks and differs only in the remote method it calls.
    if (orderID == null) {

      throw new NullArgumentException("orderId");
    } else if (orderID.isEmpty() == true) {

      throw new IllegalArgumentException("orderId: is empty");
    }

    return callMethod(ObjectPath.class, "orderID2Obj", new Symbol(orderID));
  }

  public ObjectPath orderID2Item(String orderID) throws OFMLException {

    if (orderID == null) {

      throw new NullArgumentException("orderId");
    } else if (orderID.isEmpty() == true) {

      throw new IllegalArgumentException("orderId: is empty");
    }

    return callMethod(ObjectPath.class, "orderID2Item", new Symbol(orderID));
  }

  public ObjectPath getPDManager() throws OFMLException {

    return callMethod(ObjectPath.class, "getPDManager");
  }

  public SpatialPlanningDirection getSpatialPlanningDirection() throws OFMLException {

    // The spatial direction maps to the remote getPlanDirS and setPlanDirS pair, while
    // PlanningDirection below maps to getPlanDirXZ and setPlanDirXZ; both setters reject null
    // before calling.
    return callMethod(SpatialPlanningDirection.class, "getPlanDirS");
  }

  public void setSpatialPlanningDirection(SpatialPlanningDirection spatialPlanDir) throws OFMLException {

    if (spatialPlanDir == null) {

      throw new NullArgumentException("spatialPlanDir");
    }

    callMethod("setPlanDirS", spatialPlanDir);
  }

  public PlanningDirection getPlanningDirection() throws OFMLException {

    return callMethod(PlanningDirection.class, "getPlanDirXZ");
  }

  public void setPlanningDirection(PlanningDirection planDir) throws OFMLException {

    if (planDir == null) {

      throw new NullArgumentException("planDir");
    }

    callMethod("setPlanDirXZ", planDir);
  }
}
