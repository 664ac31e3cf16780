/*
 * Presents a runtime OFML object as a Planning. Construction only hands the context and object to
 * JRTBase. initialize(true) first checks that the object is an instance of the runtime class
 * ofml.oi.OiScene, the class of the configuration scene JRTManager creates, and then runs the base
 * initialization with false. The remaining Planning methods throw UnsupportedOperationException
 * whatever their arguments.
 */
package egr.eai.impl.jrt;

import egr.eai.dsr.PackageNotFoundException;
import egr.eai.exceptions.ArgumentException;
import egr.eai.jrt.JRTReflectionException;
import egr.eai.ofml.Name;
import egr.eai.ofml.NoSuchInterfaceException;
import egr.eai.ofml.OFMLException;
import egr.eai.ofml.ObjectPath;
import egr.eai.ofml.oi.ArticleCodeType;
import egr.eai.ofml.oi.ArticleInsertMode;
import egr.eai.ofml.oi.ChoiceValueSpec;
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
import egr.eai.types.Vector3;
import egr.eai.util.PackageId;
import egr.generic.Flags;
import egr.generic.LanguageList;
import egr.generic.Pair;
import egr.generic.gdr.GDRValue;

import java.util.List;

/**
 * Built through the JRTOFMLContext factory table for Planning requests; the context and runtime
 * object fields are inherited from JRTBase.
 */
class JRTPlanning extends JRTBase implements Planning {

	/* package */ JRTPlanning(JRTContext ctx, Object oiObj) {
		// Performs no checks; the object is validated only in initialize.
		super(ctx, oiObj);
	}

	/*package*/ void initialize(boolean doInit) throws JRTReflectionException, NoSuchInterfaceException {
		// The OiScene check runs only when doInit is true, so initialize(false) accepts any
		// runtime object.
		if (doInit) {
			// a planning requires an OiScene object as configuration root
			JRTContext ctx = m_context;
			// Resolves the class through the context by its dotted runtime name, while JRTManager
			// creates the scene from the Name "::ofml::oi::OiScene".
			Class<?> okCls = ctx.getClass(null, "ofml.oi.OiScene");
			// isInstance also accepts subclasses of OiScene, and a null object fails the test.
			if (!okCls.isInstance(m_oiObject))
				throw new NoSuchInterfaceException(ctx.getPath(m_oiObject), okCls);
		}
		// The base class always receives false, whatever doInit was.
		super.initialize(false);
	}

	/**
	 * This and each method below throw UnsupportedOperationException before looking at their
	 * arguments, so any such call through a Planning from JRTOFMLContext fails at run time.
	 */
	public void setLanguage(String language) throws OFMLException {
		throw new UnsupportedOperationException();
	}

	public String getLanguage() throws OFMLException {
		throw new UnsupportedOperationException();
	}

	@Deprecated
	public void setPDLanguages(LanguageList languageList) throws OFMLException {
		throw new UnsupportedOperationException();
	}

	public void changedPDLanguages() throws OFMLException {
		throw new UnsupportedOperationException();
	}

	public Pair<Vector3, Vector3> getBorder() throws OFMLException {
		throw new UnsupportedOperationException();
	}

	public Name articleToClass(PackageId pid, String articleNo, boolean shelfClass) throws PackageNotFoundException, OFMLException {
		throw new UnsupportedOperationException();
	}

	public void setCreationMode(int mode) throws OFMLException {
		throw new UnsupportedOperationException();
	}

	public void assignDefaultPropValues(ObjectPath p) throws OFMLException {
		throw new UnsupportedOperationException();
	}

	public void articleInserted(ObjectPath obj, ObjectPath origObj, ArticleInsertMode articleInsertMode) throws OFMLException {
		throw new UnsupportedOperationException();
	}

	public String checkObjConsistency(ObjectPath objPath) throws OFMLException {
		throw new UnsupportedOperationException();
	}

	public ObjectPath getDeletableObj(ObjectPath objPath) {
		throw new UnsupportedOperationException();
	}

	public ObjectPath orderID2Obj(String orderId) throws OFMLException {
		throw new UnsupportedOperationException();
	}

	public ObjectPath orderID2Item(String orderId) throws OFMLException {
		throw new UnsupportedOperationException();
	}

	public ObjectPath getPDManager() throws OFMLException {
		throw new UnsupportedOperationException();
	}

	public SpatialPlanningDirection getSpatialPlanningDirection() throws OFMLException {
		throw new UnsupportedOperationException();
	}

	public void setSpatialPlanningDirection(SpatialPlanningDirection spatialPlanningDirection) throws OFMLException {
		throw new UnsupportedOperationException();
	}

	public PlanningDirection getPlanningDirection() throws OFMLException {
		throw new UnsupportedOperationException();
	}

	public void setPlanningDirection(PlanningDirection planningDirection) throws OFMLException {
		throw new UnsupportedOperationException();
	}

	public double getWidth() throws OFMLException {
		throw new UnsupportedOperationException();
	}

	public double getHeight() throws OFMLException {
		throw new UnsupportedOperationException();
	}

	public double getDepth() throws OFMLException {
		throw new UnsupportedOperationException();
	}

	public Vector3 checkAdd(Name className, ObjectPath objClsPath, Object[] oFeatureClass, Object firstObject) throws OFMLException {
		throw new UnsupportedOperationException();
	}

	public void setPasteMode(String pastemode) throws OFMLException {
		throw new UnsupportedOperationException();
	}

	public String getPasteMode() throws OFMLException {
		throw new UnsupportedOperationException();
	}

	public void setTempArticleSpec(String strArticleCode, String strMessage, ArticleCodeType articleCodeType, String language) throws OFMLException {
		throw new UnsupportedOperationException();
	}

	public Pair<String, String> getTempArticleSpec() throws OFMLException {
		throw new UnsupportedOperationException();
	}

	public void setMethod(String strMethodName) throws OFMLException {
		throw new UnsupportedOperationException();
	}

	public String getMethod() throws OFMLException {
		throw new UnsupportedOperationException();
	}

	public void clearMethod() throws OFMLException {
		throw new UnsupportedOperationException();
	}

	public ObjectPath addPart(String itemCode, Object oParam) throws OFMLException {
		throw new UnsupportedOperationException();
	}

	public boolean checkElementPosition(ObjectPath objPath, Vector3 relPos) throws OFMLException {
		throw new UnsupportedOperationException();
	}

	/**
	 * The property cache accessors throw as well, so no cache object is ever stored or returned.
	 */
	public Object _getPropertyCache() {
		throw new UnsupportedOperationException();
	}

	public void _setPropertyCache(Object oCache) {
		throw new UnsupportedOperationException();
	}

	public String getPropTitle() throws OFMLException {
		throw new UnsupportedOperationException();
	}

	public boolean hasProperties() throws OFMLException {
		throw new UnsupportedOperationException();
	}

	public boolean hasProperty(String propName) throws OFMLException {
		throw new UnsupportedOperationException();
	}

	public List<String> getPropKeys() throws OFMLException {
		throw new UnsupportedOperationException();
	}

	public PropDef getPropDef(String propName) throws OFMLException {
		throw new UnsupportedOperationException();
	}

	public String getPropName(String propName) throws OFMLException {
		throw new UnsupportedOperationException();
	}

	public int getPropPos(String propId) throws OFMLException {
		throw new UnsupportedOperationException();
	}

	public Flags<PropState> getPropState(String propName) throws OFMLException {
		throw new UnsupportedOperationException();
	}

	public void setPropState(String propName, Flags<PropState> propState) {
		throw new UnsupportedOperationException();
	}

	public String getPropHintText(String propName) throws OFMLException {
		throw new UnsupportedOperationException();
	}

	public List<PropValueRange> getPropRanges(String propName) throws OFMLException {
		throw new UnsupportedOperationException();
	}

	public List<ChoiceValueSpec> getPropChoiceList(String propName, PropDef defaultType) throws OFMLException {
		throw new UnsupportedOperationException();
	}

	public GDRValue getPropValue(String propName) throws OFMLException {
		throw new UnsupportedOperationException();
	}

	public boolean setPropValue(String propName, GDRValue propVal) throws ArgumentException, OFMLException {
		throw new UnsupportedOperationException();
	}

	public String getPropClass(String propName) throws OFMLException {
		throw new UnsupportedOperationException();
	}

	public List<String> getPropClasses() throws OFMLException {
		throw new UnsupportedOperationException();
	}

	public List<PropGroupDescr> getPropGroupDescriptions(String tabSheet) throws OFMLException {
		throw new UnsupportedOperationException();
	}

	public boolean updateProperties(LanguageList languageList) throws OFMLException {
		throw new UnsupportedOperationException();
	}

	public Object getPropInfo(String propName, GDRValue propVal, String language) throws OFMLException {
		throw new UnsupportedOperationException();
	}

	public String getChLPropValueText(String propName, GDRValue propVal, String language) throws OFMLException {
		throw new UnsupportedOperationException();
	}

	public PropSpec getPropSpec(String propName) throws OFMLException {
		throw new UnsupportedOperationException();
	}

	public PropType getPropType(String propName) throws OFMLException {
		throw new UnsupportedOperationException();
	}

	public List<NamedPropSpec> getPropSpecs() throws OFMLException {
		throw new UnsupportedOperationException();
	}

	public List<ChoiceValueSpec> getPropChoiceList2(String propName, PropDef defaultType) throws OFMLException {
		throw new UnsupportedOperationException();
	}

	public List<NamedPropSpec> getAllPropSpecs(int options) throws OFMLException {
		throw new UnsupportedOperationException();
	}

	public List<ChoiceValueSpec> getAllPropValueInfos(String language, String propName, PropDef defaultType) throws OFMLException {
		throw new UnsupportedOperationException();
	}

	public List<PropGroupSpec> getDefaultPropGroupSpecs() throws OFMLException {
		throw new UnsupportedOperationException();
	}

}
