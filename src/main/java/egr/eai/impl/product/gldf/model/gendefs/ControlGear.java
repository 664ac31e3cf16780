/*
 * Models a control gear definition whose only required child is Name, with ten further optional
 * children held as Optional values. Fields can be filled two ways that share the same names:
 * readElement, called once per child tag by the content loop inherited from ComplexDefinition, and
 * setParameter, which looks a name up in the static PARAMS table and lets the matching parameter
 * pull a value from a Decoder. writeElements emits the fields in a fixed order, and validation
 * calls findMissingElement to require Name. The gear is not a scope and contributes no traceable
 * elements.
 */
package egr.eai.impl.product.gldf.model.gendefs;

import egr.eai.exceptions.XMLSchemaException;
import egr.eai.impl.product.gldf.model.GLDFReader;
import egr.eai.impl.product.gldf.model.GLDFWriter;
import egr.eai.impl.product.gldf.model.types.Decoder;
import egr.eai.impl.product.gldf.model.types.Description;
import egr.eai.impl.product.gldf.model.types.GenericParameter;
import egr.eai.impl.product.gldf.model.types.Name;
import egr.eai.impl.product.gldf.model.types.OptionalGenericParameter;
import egr.eai.impl.product.gldf.model.types.Parameter;
import egr.eai.impl.product.gldf.model.types.ParameterizedElement;
import egr.eai.impl.product.gldf.model.types.TraceableElement;
import egr.eai.impl.product.gldf.model.types.XMLBooleanElement;
import egr.eai.impl.product.gldf.model.types.XMLDoubleElement;
import egr.eai.ofml.OFMLObjectIteratorException;
import egr.generic.Immutable;

import java.io.IOException;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import javax.xml.stream.XMLStreamException;

public final class ControlGear extends ComplexDefinition<ControlGear> implements ParameterizedElement {
	public static final String TAG_NAME = "ControlGear";

	private Name m_name;
	/**
	 * Every optional field starts empty rather than null, so an absent child is represented as
	 * Optional.empty.
	 */
	private Optional<Description> m_description = Optional.empty();
	private Optional<NominalVoltage> m_nominalVoltage = Optional.empty();
	private Optional<StandbyPower> m_standbyPower = Optional.empty();
	private Optional<ConstantLightOutputStartPower> m_constantLightOutputStartPower = Optional.empty();
	private Optional<ConstantLightOutputEndPower> m_constantLightOutputEndPower = Optional.empty();
	private Optional<PowerConsumptionControls> m_powerConsumptionControls = Optional.empty();
	private Optional<Dimmable> m_dimmable = Optional.empty();
	private Optional<ColorControllable> m_colorControllable = Optional.empty();
	private Optional<Interfaces> m_interfaces = Optional.empty();
	private Optional<EnergyLabels> m_energyLabels = Optional.empty();

	@SuppressWarnings("unchecked")
	private static final Map<String, Parameter<ControlGear>> PARAMS;
	static {
		// Built once when the class loads. Each entry pairs a name with a constructor and a setter
		// lambda that stores into one field, and the keys match the tag names in readElement, so
		// both input paths fill the same fields. Optional entries hand their setter an Optional,
		// matching the Optional fields.
		PARAMS = ParameterizedElement.makeParameterMap(
				new GenericParameter<>("Name", Name::new,
						(gear, name) -> gear.m_name = name),
				new OptionalGenericParameter<>("Description", Description::new,
						(gear, desc) -> gear.m_description = desc),
				new OptionalGenericParameter<>("NominalVoltage", NominalVoltage::new,
						(gear, voltage) -> gear.m_nominalVoltage = voltage),
				new OptionalGenericParameter<>(StandbyPower.TAG_NAME, StandbyPower::new,
						(gear, power) -> gear.m_standbyPower = power),
				new OptionalGenericParameter<>(ConstantLightOutputStartPower.TAG_NAME, ConstantLightOutputStartPower::new,
						(gear, power) -> gear.m_constantLightOutputStartPower = power),
				new OptionalGenericParameter<>(ConstantLightOutputEndPower.TAG_NAME, ConstantLightOutputEndPower::new,
						(gear, power) -> gear.m_constantLightOutputEndPower = power),
				new OptionalGenericParameter<>(PowerConsumptionControls.TAG_NAME, PowerConsumptionControls::new,
						(gear, control) -> gear.m_powerConsumptionControls = control),
				new OptionalGenericParameter<>(Dimmable.TAG_NAME, Dimmable::new,
						(gear, dimmable) -> gear.m_dimmable = dimmable),
				new OptionalGenericParameter<>(ColorControllable.TAG_NAME, ColorControllable::new,
						(gear, contoll) -> gear.m_colorControllable = contoll),
				new OptionalGenericParameter<>("Interfaces", Interfaces::new,
						(gear, interfaces) -> gear.m_interfaces = interfaces),
				new OptionalGenericParameter<>("EnergyLabels", EnergyLabels::new,
						(gear, labels) -> gear.m_energyLabels = labels));
	}

	/** {@inheritDoc} */
	@Override
	public ControlGear clone() {
		return super.clone();
	}

	/** {@inheritDoc} */
	@Override
	public DefinitionKind getKind() {
		// Identifies this definition as a control gear to code that switches on DefinitionKind.
		return DefinitionKind.ControlGear;
	}

	/** {@inheritDoc} */
	@Override
	public void collectTraceableElements(TraceableElement.Collector collector) {
	}

	@Override
	public boolean hasParameter(String name) {
		// Answers from PARAMS alone, so it is true for exactly the names setParameter can handle.
		return PARAMS.containsKey(name);
	}

	@Override
	public boolean setParameter(String name, Decoder decoder) throws OFMLObjectIteratorException {
		// An unknown name yields null, and the short-circuit returns false without calling apply,
		// so the decoder is not touched; otherwise the result is whatever the parameter's apply
		// reports.
		Parameter<ControlGear> param = PARAMS.get(name);
		return param != null && param.apply(this, decoder);
	}

	/** {@inheritDoc} */
	@Override
	public List<String> getScopes() {
		// Not a scope
		return Immutable.emptyList();
	}

	/** {@inheritDoc} */
	@Override
	public ParameterizedElement resolveScopeReference(String scopeId, boolean isMandatory) {
		// Not a scope
		return null;
	}

	/**
	 * Get the name of this control gear
	 *
	 * @return The control gear name
	 */
	public Name getName() {
		// Returns null if no Name has been read or decoded yet.
		return m_name;
	}

	@Override
	protected void readElement(GLDFReader reader, String elementName) throws XMLStreamException, XMLSchemaException {
		// Each recognised tag overwrites its field, so a repeated tag keeps the last value;
		// unrecognised tags fall to ComplexDefinition, which skips them.
		switch (elementName) {
		case "Name" ->
			m_name = reader.readElement(Name::new);
		case "Description" ->
			m_description = reader.readOptElement(Description::new);
		case "NominalVoltage" ->
			m_nominalVoltage = reader.readOptElement(NominalVoltage::new);
		case StandbyPower.TAG_NAME ->
			m_standbyPower = reader.readOptElement(StandbyPower::new);
		case ConstantLightOutputStartPower.TAG_NAME ->
			m_constantLightOutputStartPower = reader.readOptElement(ConstantLightOutputStartPower::new);
		case ConstantLightOutputEndPower.TAG_NAME ->
			m_constantLightOutputEndPower = reader.readOptElement(ConstantLightOutputEndPower::new);
		case PowerConsumptionControls.TAG_NAME ->
			m_powerConsumptionControls = reader.readOptElement(PowerConsumptionControls::new);
		case Dimmable.TAG_NAME ->
			m_dimmable = reader.readOptElement(Dimmable::new);
		case ColorControllable.TAG_NAME ->
			m_colorControllable = reader.readOptElement(ColorControllable::new);
		case "Interfaces" ->
			m_interfaces = reader.readOptElement(Interfaces::new);
		case "EnergyLabels" ->
			m_energyLabels = reader.readOptElement(EnergyLabels::new);
		default ->
			super.readElement(reader, elementName);
		}
	}

	@Override
	protected void writeElements(GLDFWriter writer) throws IOException {
		// The write order here fixes the child order in the output, Name first; only Description
		// goes through writeOptionalText, while the other Optional fields are passed directly to
		// the writer.
		writer.writeElement(m_name);
		writeOptionalText(writer, m_description);
		writer.writeElement(m_nominalVoltage);
		writer.writeElement(m_standbyPower);
		writer.writeElement(m_constantLightOutputStartPower);
		writer.writeElement(m_constantLightOutputEndPower);
		writer.writeElement(m_powerConsumptionControls);
		writer.writeElement(m_dimmable);
		writer.writeElement(m_colorControllable);
		writer.writeElement(m_interfaces);
		writer.writeElement(m_energyLabels);
	}

	/** {@inheritDoc} */
	@Override
	protected String findMissingElement() {
		String missing = super.findMissingElement();
		if (missing != null) {
			return missing;
		}
		// Name is the only child enforced here; a gear holding just a Description makes validation
		// throw "Name element missing".
		if (m_name == null) {
			return "Name";
		}
		return null;
	}

	/**
	 * Numeric children parsed as doubles; none of these four classes restricts the value range.
	 */
	public static final class StandbyPower extends XMLDoubleElement {
		public static final String TAG_NAME = "StandbyPower";
	}

	public static final class ConstantLightOutputStartPower extends XMLDoubleElement {
		public static final String TAG_NAME = "ConstantLightOutputStartPower";
	}

	public static final class ConstantLightOutputEndPower extends XMLDoubleElement {
		public static final String TAG_NAME = "ConstantLightOutputEndPower";
	}

	public static final class PowerConsumptionControls extends XMLDoubleElement {
		public static final String TAG_NAME = "PowerConsumptionControls";
	}

	/**
	 * Boolean flag children with no extra rules.
	 */
	public static final class Dimmable extends XMLBooleanElement {
		public static final String TAG_NAME = "Dimmable";
	}

	public static final class ColorControllable extends XMLBooleanElement {
		public static final String TAG_NAME = "ColorControllable";
	}
}
