/*
 * Turns the definitions gathered from a Root into the typed lists held by its GeneralDefinitions.
 * run asks a Collector for one DefinitionSet per DefinitionKind, picks the static Builder for that
 * kind, and lets it fill a new list and store it through the matching GeneralDefinitions setter.
 * The nine builders keep no state beyond what their constructor receives, and differ only in the
 * setter, list constructor and element cast they hold. A kind absent from the collected map gets
 * no list written by this class.
 */
package egr.eai.impl.product.gldf;

import egr.eai.impl.product.gldf.model.Root;
import egr.eai.impl.product.gldf.model.gendefs.ControlGear;
import egr.eai.impl.product.gldf.model.gendefs.ControlGears;
import egr.eai.impl.product.gldf.model.gendefs.EmitterDefinition;
import egr.eai.impl.product.gldf.model.gendefs.Emitters;
import egr.eai.impl.product.gldf.model.gendefs.Equipment;
import egr.eai.impl.product.gldf.model.gendefs.Equipments;
import egr.eai.impl.product.gldf.model.gendefs.FileDefinition;
import egr.eai.impl.product.gldf.model.gendefs.FileDefinitions;
import egr.eai.impl.product.gldf.model.gendefs.GeneralDefinition;
import egr.eai.impl.product.gldf.model.gendefs.GeneralDefinitions;
import egr.eai.impl.product.gldf.model.gendefs.Geometries;
import egr.eai.impl.product.gldf.model.gendefs.GeometryDefinition;
import egr.eai.impl.product.gldf.model.gendefs.LightSource;
import egr.eai.impl.product.gldf.model.gendefs.LightSources;
import egr.eai.impl.product.gldf.model.gendefs.Photometries;
import egr.eai.impl.product.gldf.model.gendefs.Photometry;
import egr.eai.impl.product.gldf.model.gendefs.Sensor;
import egr.eai.impl.product.gldf.model.gendefs.Sensors;
import egr.eai.impl.product.gldf.model.gendefs.Spectrum;
import egr.eai.impl.product.gldf.model.gendefs.Spectrums;
import egr.eai.impl.product.gldf.model.types.XMLList;
import egr.eai.product.gldf.GLDFException;

import java.util.Optional;
import java.util.function.Function;
import java.util.function.Supplier;

final class GeneralDefinitionListsBuilder
{
	/**
	 * run dereferences this to reach the collected definitions and the GeneralDefinitions that
	 * receive the lists, so it must not be null.
	 */
	private final Root m_root;

	/**
	 * Each builder pairs a GeneralDefinitions setter with its list type's constructor and a
	 * Class::cast, so a definition of the wrong class fails with ClassCastException when it is
	 * added.
	 */
	private static final Builder<?, ?> FILES_BUILDER = new Builder
		<>(GeneralDefinitions::setFiles, FileDefinitions::new, FileDefinition.class::cast);
	private static final Builder<?, ?> SENSORS_BUILDER = new Builder
		<>(GeneralDefinitions::setSensors, Sensors::new, Sensor.class::cast);
	private static final Builder<?, ?> PHOTOMETRIES_BUILDER = new Builder
		<>(GeneralDefinitions::setPhotometries, Photometries::new, Photometry.class::cast);
	private static final Builder<?, ?> SPECTRUMS_BUILDER = new Builder
		<>(GeneralDefinitions::setSpectrums, Spectrums::new, Spectrum.class::cast);
	private static final Builder<?, ?> LIGHT_SOURCES_BUILDER = new Builder
		<>(GeneralDefinitions::setLightSources, LightSources::new, LightSource.class::cast);
	private static final Builder<?, ?> CONTROL_GEARS_BUILDER = new Builder
		<>(GeneralDefinitions::setControlGears, ControlGears::new, ControlGear.class::cast);
	private static final Builder<?, ?> EQUIPMENT_BUILDER = new Builder
		<>(GeneralDefinitions::setEquipments, Equipments::new, Equipment.class::cast);
	private static final Builder<?, ?> EMITTERS_BUILDER = new Builder
		<>(GeneralDefinitions::setEmitters, Emitters::new, EmitterDefinition.class::cast);
	private static final Builder<?, ?> GEOMETRIES_BUILDER = new Builder
		<>(GeneralDefinitions::setGeometries, Geometries::new, GeometryDefinition.class::cast);

	GeneralDefinitionListsBuilder(Root root)
	{
		m_root = root;
	}

	void run()
	{
		// genDefs is fetched once, and the list for every collected kind is written into that same
		// object.
		var collectedDefs = new Collector(m_root).collect();
		var genDefs = m_root.getGeneralDefinitions();

		// Create and add definition lists.
		for (var entry: collectedDefs.entrySet()) {
			GeneralDefinition.DefinitionKind kind = entry.getKey();
			Collector.DefinitionSet defSet = entry.getValue();
			// The switch expression has no default, so the compiler requires a case for every
			// DefinitionKind constant; a new kind will not compile until it is given a builder
			// here.
			Builder<?, ?> builder = switch (kind) {
				case File -> FILES_BUILDER;
				case Sensor -> SENSORS_BUILDER;
				case Photometry -> PHOTOMETRIES_BUILDER;
				case Spectrum -> SPECTRUMS_BUILDER;
				case LightSource -> LIGHT_SOURCES_BUILDER;
				case ControlGear -> CONTROL_GEARS_BUILDER;
				case Equipment -> EQUIPMENT_BUILDER;
				case Emitter -> EMITTERS_BUILDER;
				case Geometry -> GEOMETRIES_BUILDER;
			};
			((Builder<?, ?>)builder).build(genDefs, defSet);
		}
	}

	/**
	 * Shaped like a BiConsumer but allowed to throw GLDFException, so setters declaring that
	 * checked exception can be used as method references.
	 */
	@FunctionalInterface
	private interface Setter<ArgT> {
		void accept(GeneralDefinitions genDefs, ArgT arg) throws GLDFException;
	}

	/**
	 * ListT is the list type for one kind and DefT its element type; the bound XMLList<ListT,
	 * DefT> ties the two together so that addElement takes exactly what m_defCast produces.
	 */
	private static final class Builder
		<
		ListT extends XMLList<ListT, DefT>,
		DefT extends GeneralDefinition<?>
		>
	{
		private final Setter<Optional<ListT>> m_setter;
		private final Supplier<ListT> m_listCtor;
		private final Function<GeneralDefinition<?>, DefT> m_defCast;

		Builder(
			Setter<Optional<ListT>> setter,
			Supplier<ListT> listCtor,
			Function<GeneralDefinition<?>, DefT> defCast)
		{
			m_setter = setter;
			m_listCtor = listCtor;
			m_defCast = defCast;
		}

		@SuppressWarnings("unchecked")
		void build(GeneralDefinitions genDefs, Collector.DefinitionSet defSet)
		{
			// A fresh list on every call, so nothing carries over between runs through the shared
			// static builder.
			ListT list = m_listCtor.get();
			for (Collector.Definition def: defSet.get()) {
				// def.get() is cast to GeneralDefinition<?> and then narrowed to DefT; entries
				// must already belong to this builder's kind, and they are added in the order the
				// set yields them.
				list.addElement(m_defCast.apply((GeneralDefinition<?>)def.get()));
			}
			try {
				// The Optional is always present, even for an empty set, so such a kind receives
				// an empty list rather than none.
				m_setter.accept(genDefs, Optional.of(list));
			}
			catch (GLDFException e) {
				// Cannot happen!
				throw new AssertionError(e);
			}
		}
	}
}
