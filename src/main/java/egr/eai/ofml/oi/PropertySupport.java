/*
 * Declares how a model object exposes its properties. Each property is addressed by a string key,
 * through which its definition, display data, state, allowed values and current value are read or
 * changed. Other methods return whole PropSpec sets, choice lists and group descriptions at once.
 * Every method except the cache setter declares OFMLException.
 */
package egr.eai.ofml.oi;

import egr.eai.exceptions.ArgumentException;
import egr.eai.ofml.OFMLException;
import egr.generic.Flags;
import egr.generic.LanguageList;
import egr.generic.gdr.GDRValue;

import java.util.List;

public interface PropertySupport extends MObject {

    /**
     * The property cache is an untyped Object, so its content and when it is refreshed are left
     * entirely to the implementation.
     */
    Object _getPropertyCache() throws OFMLException;

    void _setPropertyCache(Object cache);


    String getPropTitle() throws OFMLException;


    boolean hasProperties() throws OFMLException;

    boolean hasProperty(String propKey) throws OFMLException;

    List<String> getPropKeys() throws OFMLException;

    PropDef getPropDef(String propKey) throws OFMLException;

    String getPropName(String propKey) throws OFMLException;

    int getPropPos(String propKey) throws OFMLException;


    Flags<PropState> getPropState(String propKey) throws OFMLException;

    void setPropState(String propKey, Flags<PropState> state) throws OFMLException;

    
    String getPropHintText(String propKey) throws OFMLException;


    List<PropValueRange> getPropRanges(String propKey) throws OFMLException;

    List<ChoiceValueSpec> getPropChoiceList(String propKey, PropDef propDef) throws OFMLException;


    GDRValue getPropValue(String propKey) throws OFMLException;
    
    /**
     * This is the only method that also declares ArgumentException besides OFMLException.
     */
    boolean setPropValue(String propKey, GDRValue value) throws ArgumentException, OFMLException;


    String getPropClass(String propKey) throws OFMLException;

    List<String> getPropClasses() throws OFMLException;
    
    
    List<PropGroupDescr> getPropGroupDescriptions(String propKey) throws OFMLException;


    boolean updateProperties(LanguageList languages) throws OFMLException;
    
    
    /**
     * The value to describe and the language code are passed in as arguments.
     */
    Object getPropInfo(String propKey, GDRValue value, String languageCode) throws OFMLException;

    String getChLPropValueText(String propKey, GDRValue value, String languageCode) throws OFMLException;


    PropSpec getPropSpec(String propKey) throws OFMLException;
    
    PropType getPropType(String propKey) throws OFMLException;
    
    List<NamedPropSpec> getPropSpecs() throws OFMLException;
    
    List<ChoiceValueSpec> getPropChoiceList2(String propKey, PropDef propDef) throws OFMLException;
    
    
    List<NamedPropSpec> getAllPropSpecs(int mask) throws OFMLException;
    
    List<ChoiceValueSpec> getAllPropValueInfos(String propKey, String valueKey, PropDef propDef) throws OFMLException;
    
    
    List<PropGroupSpec> getDefaultPropGroupSpecs() throws OFMLException;

}
