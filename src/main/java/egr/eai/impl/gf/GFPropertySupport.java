/*
 * Exposes the property side of one remote object as a standalone PropertySupport interface wrapper
 * built on GFInterface. Every public method passes its arguments unchanged to the inherited Impl
 * method of the same name and returns that result, the same mapping GFPlanning uses for its
 * property methods. The two internal overrides at the end tell GFInterface which Java interface
 * this wrapper stands for and which category Symbol identifies it, both fixed values that never
 * depend on the wrapped object.
 */
package egr.eai.impl.gf;

import egr.eai.exceptions.ArgumentException;
import egr.eai.ofml.OFMLException;
import egr.eai.ofml.ObjectPath;
import egr.eai.ofml.Symbol;
import egr.eai.ofml.oi.ChoiceValueSpec;
import egr.eai.ofml.oi.NamedPropSpec;
import egr.eai.ofml.oi.PropDef;
import egr.eai.ofml.oi.PropGroupDescr;
import egr.eai.ofml.oi.PropGroupSpec;
import egr.eai.ofml.oi.PropSpec;
import egr.eai.ofml.oi.PropState;
import egr.eai.ofml.oi.PropType;
import egr.eai.ofml.oi.PropValueRange;
import egr.eai.ofml.oi.PropertySupport;
import egr.generic.Flags;
import egr.generic.LanguageList;
import egr.generic.gdr.GDRValue;

import java.util.List;

/**
 * Declared final, so the forwarding mapping below cannot be changed by subclassing, and
 * package-private, so only classes in egr.eai.impl.gf can create it from a context and object
 * path.
 */
final class GFPropertySupport extends GFInterface implements PropertySupport {

  /**
   * Built once when the class loads and returned by getInterfaceCategory, so every instance
   * reports the very same Symbol object.
   */
  private static final Symbol IF_Property = new Symbol("IF_Property");

  GFPropertySupport(GFContext gfCtx, ObjectPath obj) {

    super(gfCtx, obj);
  }

  /**
   * The underscore-prefixed cache pair forwards like the other methods here; only the getter is
   * declared to throw OFMLException.
   */
  public Object _getPropertyCache() throws OFMLException {

    return _getPropertyCacheImpl();
  }

  public void _setPropertyCache(Object newCache) {

    _setPropertyCacheImpl(newCache);
  }

  public String getPropTitle() throws OFMLException {

    return getPropTitleImpl();
  }

  public boolean hasProperties() throws OFMLException {

    return hasPropertiesImpl();
  }

  public boolean hasProperty(String propName) throws OFMLException {

    return hasPropertyImpl(propName);
  }

  public List<String> getPropKeys() throws OFMLException {

    return getPropKeysImpl();
  }

  public PropDef getPropDef(String propName) throws OFMLException {

    return getPropDefImpl(propName);
  }

  public String getPropName(String propName) throws OFMLException {

    return getPropNameImpl(propName);
  }

  public int getPropPos(String propName) throws OFMLException {

    return getPropPosImpl(propName);
  }

  public Flags<PropState> getPropState(String propName) throws OFMLException {

    return getPropStateImpl(propName);
  }

  public void setPropState(String propName, Flags<PropState> state) throws OFMLException {

    setPropStateImpl(propName, state);
  }

  public String getPropHintText(String propName) throws OFMLException {

    return getPropHintTextImpl(propName);
  }

  public List<PropValueRange> getPropRanges(String propName) throws OFMLException {

    return getPropRangesImpl(propName);
  }

  public List<ChoiceValueSpec> getPropChoiceList(String propName, PropDef propDef) throws OFMLException {

    return getPropChoiceListImpl(propName, propDef);
  }

  public GDRValue getPropValue(String propName) throws OFMLException {

    return getPropValueImpl(propName);
  }

  @Override
  public boolean setPropValue(String propName, GDRValue value) throws ArgumentException, OFMLException {

    return setPropValueImpl(propName, value);
  }

  public String getPropClass(String classType) throws OFMLException {

    return getPropClassImpl(classType);
  }

  public List<String> getPropClasses() throws OFMLException {

    return getPropClassesImpl();
  }

  public List<PropGroupDescr> getPropGroupDescriptions(String propName) throws OFMLException {

    return getPropGroupDescriptionsImpl(propName);
  }

  public boolean updateProperties(LanguageList dstLangs) throws OFMLException {

    return updatePropertiesImpl(dstLangs);
  }

  public Object getPropInfo(String propName, GDRValue value, String binding) throws OFMLException {

    return getPropInfoImpl(propName, value, binding);
  }

  public String getChLPropValueText(String propName, GDRValue value, String binding) throws OFMLException {

    return getChLPropValueTextImpl(propName, value, binding);
  }

  public PropSpec getPropSpec(String propName) throws OFMLException {

    return getPropSpecImpl(propName);
  }

  public PropType getPropType(String propName) throws OFMLException {

    return getPropTypeImpl(propName);
  }

  public List<NamedPropSpec> getPropSpecs() throws OFMLException {

    return getPropSpecsImpl();
  }

  public List<ChoiceValueSpec> getPropChoiceList2(String propName, PropDef propDef) throws OFMLException {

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
  Class<PropertySupport> getInterface() {

    // Returns the PropertySupport class literal, so GFInterface can match this wrapper against the
    // PropertySupport interface it implements.
    return PropertySupport.class;
  }

  @Override
  Symbol getInterfaceCategory() {

    // Returns the shared static Symbol rather than creating a new one on each call.
    return IF_Property;
  }
}
