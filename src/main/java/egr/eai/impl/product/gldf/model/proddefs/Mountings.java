/*
 * Holds a product's mounting options in up to four optional groups (Ceiling, Wall, WorkingPlane
 * and Ground), each holding optional leaf elements for individual mounting styles. Content arrives
 * either from XML, where each class's readElement fills its Optional fields as child tags appear,
 * or from decodeData. decodeData reads a list of entries keyed by a type string such as
 * "Ground/PoleTop", creates the needed group on first use through getOrSet, and calls that group's
 * private setter. Recessed styles also carry an optional Cutout, rectangular or circular, whose
 * required size children are checked by findMissingElement. writeElements in each class emits its
 * fields in a fixed order.
 */
package egr.eai.impl.product.gldf.model.proddefs;

import egr.eai.exceptions.XMLSchemaException;
import egr.eai.impl.product.gldf.model.GLDFReader;
import egr.eai.impl.product.gldf.model.GLDFWriter;
import egr.eai.impl.product.gldf.model.types.DecodableElement;
import egr.eai.impl.product.gldf.model.types.Decoder;
import egr.eai.impl.product.gldf.model.types.XMLComplexElement;
import egr.eai.impl.product.gldf.model.types.XMLIntElement;
import egr.eai.ofml.OFMLObjectIteratorException;

import java.io.IOException;
import java.util.HashSet;
import java.util.Optional;
import java.util.OptionalInt;
import java.util.function.Consumer;
import java.util.function.Supplier;

import javax.xml.stream.XMLStreamException;

public final class Mountings extends XMLComplexElement implements DecodableElement {
	
	// **********************************************************************
	// * CONSTANTS
	// **********************************************************************
	
	public static final String TAG_NAME = "Mountings";
	
	// **********************************************************************
	// * CLASS FIELDS
	// **********************************************************************
	
	private Optional<Ceiling> m_ceiling = Optional.empty();			//optional
	/**
	 * Each group stays empty until a matching child tag is read or a decoded entry first needs it.
	 * Distinct decoded types under one prefix, such as "Ceiling/Recessed" and "Ceiling/Pendant",
	 * share one Ceiling instance.
	 */
	private Optional<Wall> m_wall = Optional.empty();				//optional
	private Optional<WorkingPlane> m_workingPlane = Optional.empty();	//optional
	private Optional<Ground> m_ground = Optional.empty();			//optional

	// **********************************************************************
	// * METHODS
	// **********************************************************************

	@Override
	public void decodeData(Decoder decoder) throws OFMLObjectIteratorException {

		// Records every type string seen during this call. A second entry with the same string,
		// for example "Wall/SurfaceMounted" twice, throws InvalidValue with "duplicate" instead of
		// silently replacing the first leaf.
		final HashSet<String> UsedTypes = new HashSet<>();
		
		// Each pass handles one entry, which is its own sublist. The do-while form reads one entry
		// before atEndOfList is first checked, so at least one entry is read.
		do {
			decoder.beginOfList();
			// The first value of an entry selects the case below, and the number and kind of
			// values after it depend on that case.
			String mountingType = decoder.nextString();
			if( !UsedTypes.add( mountingType ) ) throw new OFMLObjectIteratorException.InvalidValue( "mountingType", "duplicate" );
			
			switch( mountingType ) {
			// Recessed entries read the depth and then the cutout, in that order. For example,
			// ("Ceiling/Recessed", 80, null) gives a Ceiling whose Recessed has depth 80 and no
			// cutout, because decodeCutout returns empty when consumeNull reports a null.
			case "Ceiling/Recessed": ceiling().setRecessed( decoder.nextInt("recessedDepth", 0), decodeCutout( decoder ) ); break;
			case "Ceiling/SurfaceMounted": ceiling().setSurfaceMounted(); break;
			// Pendant entries carry a single length value after the type string.
			case "Ceiling/Pendant": ceiling().setPendant( decoder.nextInt("pendantLength", 0) ); break;
			
			case "Wall/Recessed": wall().setRecessed( decoder.nextInt("recessedDepth", 0), decodeCutout( decoder ) ); break;
			case "Wall/SurfaceMounted": wall().setSurfaceMounted(); break;
			
			case "WorkingPlane/FreeStanding": workingPlane().setFreeStanding(); break;
			
			// Pole heights are read with nextOptionalInt and passed on as an OptionalInt, so a
			// PoleTop or PoleIntegrated built here can hold an empty height.
			case "Ground/PoleTop": ground().setPoleTop( decoder.nextOptionalInt("poleHeight", 0) ); break;
			case "Ground/PoleIntegrated": ground().setPoleIntegrated( decoder.nextOptionalInt("poleHeight", 0) ); break;
			case "Ground/FreeStanding": ground().setFreeStanding(); break;
			case "Ground/SurfaceMounted": ground().setSurfaceMounted(); break;
			case "Ground/Recessed": ground().setRecessed( decoder.nextInt("recessedDepth", 0), decodeCutout( decoder ) ); break;
			// Any type string not listed above, including an unknown prefix or a different letter
			// case, throws InvalidValue, since a Java string switch matches by equals.
			default: throw new OFMLObjectIteratorException.InvalidValue( "mountingType" );
			}
			// Moves the decoder past the end of this entry's sublist, so the next pass or the
			// atEndOfList check starts after it.
			decoder.skipPastEndOfList();
		} while( !decoder.atEndOfList() );
		
	}
	
	@Override
	protected void readElement(GLDFReader reader, String elementName) throws XMLStreamException, XMLSchemaException {
		switch( elementName ) {
		// Each group tag replaces the field with what readOptElement returns, so if a tag repeats
		// only the last one is kept. Unknown names go to the superclass.
		case Ceiling.TAG_NAME: m_ceiling = reader.readOptElement( Ceiling::new ); break;
		case Wall.TAG_NAME: m_wall = reader.readOptElement( Wall::new ); break;
		case WorkingPlane.TAG_NAME: m_workingPlane = reader.readOptElement( WorkingPlane::new ); break;
		case Ground.TAG_NAME: m_ground = reader.readOptElement( Ground::new ); break;
		default: super.readElement( reader, elementName ); break;
		}
	}
	
	@Override
	protected void writeElements(GLDFWriter writer) throws IOException {
		// Groups are written in the fixed order Ceiling, Wall, WorkingPlane, Ground, whatever
		// order they were read or decoded in.
		writer.writeElement( m_ceiling );
		writer.writeElement( m_wall );
		writer.writeElement( m_workingPlane );
		writer.writeElement( m_ground );
	}
	
	/**
	 * These four accessors return the existing group, or create, store and return a new one. Only
	 * decodeData uses them, so the XML path never creates groups this way.
	 */
	private Ceiling ceiling() { return getOrSet( () -> m_ceiling, Ceiling::new, m_ceiling -> this.m_ceiling = m_ceiling ); }
	private Wall wall() { return getOrSet( () -> m_wall, Wall::new, m_wall -> this.m_wall = m_wall ); }
	private WorkingPlane workingPlane() { return getOrSet( () -> m_workingPlane, WorkingPlane::new, m_workingPlane -> this.m_workingPlane = m_workingPlane ); }
	private Ground ground() { return getOrSet( () -> m_ground, Ground::new, m_ground -> this.m_ground = m_ground ); }
	
	/**
	 * getOpt reads the current field, create builds a new instance and set stores it wrapped in
	 * Optional.of. A second call for the same group finds it present and returns that same object,
	 * which is how several decoded entries end up in one group.
	 */
	private <T extends XMLComplexElement> T getOrSet( Supplier<Optional<T>> getOpt, Supplier<T> create, Consumer<Optional<T>> set ) {
		Optional<T> optT = getOpt.get();
		if( optT.isPresent() ) return optT.get();
		T t = create.get();
		set.accept( Optional.of( t ) );
		return t;
	}

	/**
	 * Reads either a null, which gives an empty result, or a sublist whose first value names the
	 * cutout kind and whose following ints are its sizes. For example, ("CircularCutout", 150, 60)
	 * yields diameter 150 and depth 60, while a RectangularCutout reads width, length and depth in
	 * that order.
	 */
	private Optional<Cutout> decodeCutout(Decoder decoder) throws OFMLObjectIteratorException {
		
		if( decoder.consumeNull() ) return Optional.empty();
		
		decoder.beginOfList();
		
		// Each switch case that does not throw assigns this, so Optional.of below never receives
		// null.
		Cutout cutout = null;
		
		String cutoutType = decoder.nextString();
		
		switch( cutoutType ) {
		case "RectangularCutout": cutout = new RectangularCutout( decoder.nextInt("width", 0), decoder.nextInt("length", 0), decoder.nextInt("depth", 0) ); break;
		case "CircularCutout": cutout = new CircularCutout( decoder.nextInt("diameter", 0), decoder.nextInt("depth", 0) ); break;
		// Any other kind throws before the cutout sublist is closed.
		default: throw new OFMLObjectIteratorException.InvalidValue( "cutoutType" );
		}
		
		// Closes the cutout sublist, so the caller continues with the enclosing mounting entry.
		decoder.endOfList();
		
		return Optional.of( cutout );
	}
	
	// **********************************************************************
	// * SUB-CLASSES
	// **********************************************************************

	// **********************************************************************
	// * SUB-CLASS Ceiling
	
	public static final class Ceiling extends XMLComplexElement {
				
		// **********************************************************************
		// * CONSTANTS
		// **********************************************************************
		
		public static final String TAG_NAME = "Ceiling";
		
		// **********************************************************************
		// * CLASS FIELDS
		// **********************************************************************
	
		private Optional<Recessed> m_recessed = Optional.empty();			//optional
		/**
		 * The three styles are independent fields, so one Ceiling can hold recessed,
		 * surface-mounted and pendant leaves together.
		 */
		private Optional<SurfaceMounted> m_surfaceMounted = Optional.empty();	//optional
		private Optional<Pendant> m_pendant = Optional.empty();			//optional

		// **********************************************************************
		// * METHODS
		// **********************************************************************
		
		@Override
		protected void readElement(GLDFReader reader, String elementName) throws XMLStreamException, XMLSchemaException {
			// A repeated style tag replaces the earlier value. Unknown names go to the superclass.
			switch( elementName ) {
			case Recessed.TAG_NAME: m_recessed = reader.readOptElement( Recessed::new ); break;
			case SurfaceMounted.TAG_NAME: m_surfaceMounted = reader.readOptElement( SurfaceMounted::new ); break;
			case Pendant.TAG_NAME: m_pendant = reader.readOptElement( Pendant::new ); break;
			default: super.readElement( reader, elementName ); break;
			}
		}

		@Override
		protected void writeElements(GLDFWriter writer) throws IOException {
			// Written in the order Recessed, SurfaceMounted, Pendant.
			writer.writeElement( m_recessed );
			writer.writeElement( m_surfaceMounted );
			writer.writeElement( m_pendant );
		}
		
		/**
		 * These setters build a fresh leaf and replace any existing one. decodeData calls each at
		 * most once per call because it rejects duplicate type strings.
		 */
		private void setRecessed(int recesseedDepth, Optional<Cutout> cutout) { m_recessed = Optional.of( new Recessed( recesseedDepth, cutout ) ); }
		private void setSurfaceMounted() { m_surfaceMounted = Optional.of( new SurfaceMounted() ); }
		private void setPendant(int pendantLength) { m_pendant = Optional.of( new Pendant( pendantLength ) ); }
			
	}
	
	// **********************************************************************
	// * SUB-CLASS Wall

	public static final class Wall extends XMLComplexElement {

		// **********************************************************************
		// * CONSTANTS
		// **********************************************************************
		
		public static final String TAG_NAME = "Wall";
		
		// **********************************************************************
		// * CLASS FIELDS
		// **********************************************************************
	
		private int m_mountingHeight;	//optional
		/**
		 * Besides these two style fields, Wall carries the mountingHeight int above. decodeData
		 * never sets it, so a Wall built from decoded data keeps the int's initial 0.
		 */
		private Optional<Recessed> m_recessed = Optional.empty();			//optional
		private Optional<SurfaceMounted> m_surfaceMounted = Optional.empty();	//optional

		// **********************************************************************
		// * METHODS
		// **********************************************************************
		
		@Override
		protected void readAttributes(GLDFReader reader) throws XMLSchemaException {
			// Superclass attributes are read first, then the wall's own height.
			super.readAttributes( reader );
			m_mountingHeight = reader.getIntAttribute( "mountingHeight", 0 );
		}
		
		@Override
		protected void readElement(GLDFReader reader, String elementName) throws XMLStreamException, XMLSchemaException {
			switch( elementName ) {
			case Recessed.TAG_NAME: m_recessed = reader.readOptElement( Recessed::new ); break;
			case SurfaceMounted.TAG_NAME: m_surfaceMounted = reader.readOptElement( SurfaceMounted::new ); break;
			default: super.readElement( reader, elementName ); break;
			}
		}

		@Override
		protected void writeAttributes(GLDFWriter writer) throws IOException {
			super.writeAttributes(writer);
			// The height is passed to the writer even when it is still the initial 0.
			writer.writeAttribute( "mountingHeight", m_mountingHeight );
		}
		
		@Override
		protected void writeElements(GLDFWriter writer) throws IOException {
			writer.writeElement( m_recessed );
			writer.writeElement( m_surfaceMounted );
		}
		
		/**
		 * These replace any existing leaf, as Ceiling's setters do.
		 */
		private void setRecessed(int recesseedDepth, Optional<Cutout> cutout) { m_recessed = Optional.of( new Recessed( recesseedDepth, cutout ) ); }
		private void setSurfaceMounted() { m_surfaceMounted = Optional.of( new SurfaceMounted() ); }
			
	}
	
	// **********************************************************************
	// * SUB-CLASS WorkingPlane

	public static final class WorkingPlane extends XMLComplexElement {

		// **********************************************************************
		// * CONSTANTS
		// **********************************************************************
		
		public static final String TAG_NAME = "WorkingPlane";
		
		// **********************************************************************
		// * CLASS FIELDS
		// **********************************************************************
	
		private Optional<FreeStanding> m_freeStanding = Optional.empty();	//optional
		
		// **********************************************************************
		// * METHODS
		// **********************************************************************
		
		@Override
		protected void readElement(GLDFReader reader, String elementName) throws XMLStreamException, XMLSchemaException {
			// FreeStanding is the only style a WorkingPlane holds. Other names go to the
			// superclass.
			switch( elementName ) {
			case FreeStanding.TAG_NAME: m_freeStanding = reader.readOptElement( FreeStanding::new ); break;
			default: super.readElement( reader, elementName ); break;
			}
		}
		
		@Override
		protected void writeElements(GLDFWriter writer) throws IOException {
			// The single optional leaf is the only child handed to the writer.
			writer.writeElement( m_freeStanding );
		}
		
		/**
		 * Called from decodeData for "WorkingPlane/FreeStanding". The leaf it creates carries no
		 * data.
		 */
		private void setFreeStanding() { m_freeStanding = Optional.of( new FreeStanding() ); }
			
	}
	
	// **********************************************************************
	// * SUB-CLASS Ground

	public static final class Ground extends XMLComplexElement {

		// **********************************************************************
		// * CONSTANTS
		// **********************************************************************
		
		public static final String TAG_NAME = "Ground";
		
		// **********************************************************************
		// * CLASS FIELDS
		// **********************************************************************
	
		private Optional<PoleTop> m_poleTop = Optional.empty();			//optional
		/**
		 * Five independent style fields, so one Ground can combine several. Ground is the only
		 * group with pole styles.
		 */
		private Optional<PoleIntegrated> m_poleIntegrated = Optional.empty();	//optional
		private Optional<FreeStanding> m_freeStanding = Optional.empty();		//optional
		private Optional<SurfaceMounted> m_surfaceMounted = Optional.empty();	//optional
		private Optional<Recessed> m_recessed = Optional.empty();			//optional
		
		// **********************************************************************
		// * METHODS
		// **********************************************************************
		
		@Override
		protected void readElement(GLDFReader reader, String elementName) throws XMLStreamException, XMLSchemaException {
			// Each style tag sets its own field, and a repeated tag keeps only the last.
			switch( elementName ) {
			case PoleTop.TAG_NAME: m_poleTop = reader.readOptElement( PoleTop::new ); break;
			case PoleIntegrated.TAG_NAME: m_poleIntegrated = reader.readOptElement( PoleIntegrated::new ); break;
			case FreeStanding.TAG_NAME: m_freeStanding = reader.readOptElement( FreeStanding::new ); break;
			case SurfaceMounted.TAG_NAME: m_surfaceMounted = reader.readOptElement( SurfaceMounted::new ); break;
			case Recessed.TAG_NAME: m_recessed = reader.readOptElement( Recessed::new ); break;
			default: super.readElement( reader, elementName ); break;
			}
		}

		@Override
		protected void writeElements(GLDFWriter writer) throws IOException {
			// Written in the order PoleTop, PoleIntegrated, FreeStanding, SurfaceMounted,
			// Recessed.
			writer.writeElement( m_poleTop );
			writer.writeElement( m_poleIntegrated );
			writer.writeElement( m_freeStanding );
			writer.writeElement( m_surfaceMounted );
			writer.writeElement( m_recessed );
		}
		
		/**
		 * Pole setters take the OptionalInt exactly as decoded, so an empty height stays empty in
		 * the leaf.
		 */
		private void setPoleTop(OptionalInt poleHeight) { m_poleTop = Optional.of( new PoleTop( poleHeight ) ); }
		private void setPoleIntegrated(OptionalInt poleHeight) { m_poleIntegrated = Optional.of( new PoleIntegrated( poleHeight ) ); }
		private void setFreeStanding() { m_freeStanding = Optional.of( new FreeStanding() ); }
		private void setSurfaceMounted() { m_surfaceMounted = Optional.of( new SurfaceMounted() ); }
		private void setRecessed(int recesseedDepth, Optional<Cutout> cutout) { m_recessed = Optional.of( new Recessed( recesseedDepth, cutout ) ); }
		
	}
	
	// **********************************************************************
	// * SUB-CLASS Recessed
	
	public static final class Recessed extends XMLComplexElement {

		// **********************************************************************
		// * CONSTANTS
		// **********************************************************************
		
		public static final String TAG_NAME = "Recessed";
		
		// **********************************************************************
		// * CLASS FIELDS
		// **********************************************************************
	
		private int m_recessedDepth;
		/**
		 * There is one cutout slot, typed by the abstract Cutout, so it holds either the
		 * rectangular or the circular kind.
		 */
		private Optional<Cutout> m_cutout = Optional.empty();	//optional

		// **********************************************************************
		// * CONSTRUCTORS
		// **********************************************************************

		public Recessed() {
		}
		
		/**
		 * Private, so only the group setters inside Mountings build a recessed leaf with values.
		 * The public no-argument constructor is what readOptElement receives as Recessed::new.
		 */
		private Recessed(int recessedDepth, Optional<Cutout> cutout) {
			m_recessedDepth = recessedDepth;
			m_cutout = cutout;
		}
		
		// **********************************************************************
		// * METHODS
		// **********************************************************************
		
		@Override
		protected void readAttributes(GLDFReader reader) throws XMLSchemaException {
			super.readAttributes(reader);
			// The depth comes from the recessedDepth attribute of the Recessed tag itself.
			m_recessedDepth = reader.getIntAttribute("recessedDepth", 0);
		}
		
		@Override
		protected void readElement(GLDFReader reader, String elementName) throws XMLStreamException, XMLSchemaException {
			switch( elementName ) {
			// Both cutout tags write to the same field, so when both appear the later one wins.
			case RectangularCutout.TAG_NAME: m_cutout = reader.readOptElement(RectangularCutout::new); break;
			case CircularCutout.TAG_NAME: m_cutout = reader.readOptElement(CircularCutout::new); break;
			default: super.readElement(reader, elementName); break;
			}
		}
		
		@Override
		protected void writeAttributes(GLDFWriter writer) throws IOException {
			super.writeAttributes(writer);
			// Written under the same attribute name readAttributes reads, so the depth survives a
			// write-then-read.
			writer.writeAttribute( "recessedDepth", m_recessedDepth );
		}

		@Override
		protected void writeElements(GLDFWriter writer) throws IOException {
			// The cutout is the only child element handed to the writer.
			writer.writeElement( m_cutout );
		}

	}

	// **********************************************************************
	// * SUB-CLASS SurfaceMounted
	
	public static final class SurfaceMounted extends XMLComplexElement {
		
		// **********************************************************************
		// * CONSTANTS
		// **********************************************************************
		
		public static final String TAG_NAME = "SurfaceMounted";

		// **********************************************************************
		// * METHODS
		// **********************************************************************
		
		@Override
		protected void writeElements(GLDFWriter writer) { }
		
	}

	// **********************************************************************
	// * SUB-CLASS Pendant
	
	public static final class Pendant extends XMLComplexElement {
		
		// **********************************************************************
		// * CONSTANTS
		// **********************************************************************
		
		public static final String TAG_NAME = "Pendant";
		
		// **********************************************************************
		// * CLASS FIELDS
		// **********************************************************************
		
		private int m_pendantLength;	//optional
		
		// **********************************************************************
		// * CONSTRUCTORS
		// **********************************************************************

		public Pendant() {
		}
		
		/**
		 * Used by Ceiling.setPendant. On the XML path the length is filled in readAttributes
		 * instead.
		 */
		private Pendant(int pendantLength) { m_pendantLength = pendantLength; }
		
		// **********************************************************************
		// * METHODS
		// **********************************************************************
		
		@Override
		protected void readAttributes(GLDFReader reader) throws XMLSchemaException {
			super.readAttributes( reader );
			// Reads the length from the pendantLength attribute after the superclass attributes.
			m_pendantLength = reader.getIntAttribute( "pendantLength", 0 );
		}
		
		@Override
		protected void writeAttributes(GLDFWriter writer) throws IOException {
			super.writeAttributes(writer);
			// Uses the same pendantLength name as readAttributes, so the value survives a
			// write-then-read.
			writer.writeAttribute( "pendantLength", m_pendantLength );
		}
		
		/**
		 * Pendant has only an attribute and no child elements.
		 */
		@Override
		protected void writeElements(GLDFWriter writer) { }
		
	}

	// **********************************************************************
	// * SUB-CLASS FreeStanding
	
	public static final class FreeStanding extends XMLComplexElement {
		
		// **********************************************************************
		// * CONSTANTS
		// **********************************************************************
		
		public static final String TAG_NAME = "FreeStanding";

		// **********************************************************************
		// * METHODS
		// **********************************************************************
		
		@Override
		protected void writeElements(GLDFWriter writer) { }
		
	}

	// **********************************************************************
	// * SUB-CLASS PoleTop
	
	public static final class PoleTop extends XMLComplexElement {
		
		// **********************************************************************
		// * CONSTANTS
		// **********************************************************************
		
		public static final String TAG_NAME = "PoleTop";
		
		// **********************************************************************
		// * CLASS FIELDS
		// **********************************************************************
		
		private OptionalInt m_poleHeight = OptionalInt.empty();	//optional
		
		// **********************************************************************
		// * CONSTRUCTORS
		// **********************************************************************

		public PoleTop() {
		}
		
		/**
		 * Used by Ground.setPoleTop and stores the OptionalInt as given.
		 */
		private PoleTop(OptionalInt poleHeight) { m_poleHeight = poleHeight; }
		
		// **********************************************************************
		// * METHODS
		// **********************************************************************
		
		@Override
		protected void readAttributes(GLDFReader reader) throws XMLSchemaException {
			super.readAttributes( reader );
			// Kept as an OptionalInt here as well, matching the decoded path.
			m_poleHeight = reader.getOptIntAttribute( "poleHeight", 0 );
		}
		
		@Override
		protected void writeAttributes(GLDFWriter writer) throws IOException {
			super.writeAttributes(writer);
			// The OptionalInt overload of writeAttribute receives the height, whether empty or
			// not.
			writer.writeAttribute( "poleHeight", m_poleHeight );
		}
		
		/**
		 * No child elements. All data sits in the poleHeight attribute.
		 */
		@Override
		protected void writeElements(GLDFWriter writer) { }
		
	}

	// **********************************************************************
	// * SUB-CLASS PoleIntegrated
	
	public static final class PoleIntegrated extends XMLComplexElement {
		
		// **********************************************************************
		// * CONSTANTS
		// **********************************************************************
		
		public static final String TAG_NAME = "PoleIntegrated";
		
		// **********************************************************************
		// * CLASS FIELDS
		// **********************************************************************
		
		private OptionalInt m_poleHeight = OptionalInt.empty();	//optional
		
		// **********************************************************************
		// * CONSTRUCTORS
		// **********************************************************************

		public PoleIntegrated() {
		}
		
		/**
		 * Used by Ground.setPoleIntegrated and stores the OptionalInt as given.
		 */
		private PoleIntegrated(OptionalInt poleHeight) { m_poleHeight = poleHeight; }
		
		// **********************************************************************
		// * METHODS
		// **********************************************************************
		
		@Override
		protected void readAttributes(GLDFReader reader) throws XMLSchemaException {
			super.readAttributes( reader );
			// Same attribute handling as PoleTop, under the same name.
			m_poleHeight = reader.getOptIntAttribute( "poleHeight", 0 );
		}
		
		@Override
		protected void writeAttributes(GLDFWriter writer) throws IOException {
			super.writeAttributes(writer);
			// The OptionalInt overload of writeAttribute receives the height, whether empty or
			// not.
			writer.writeAttribute( "poleHeight", m_poleHeight );
		}
		
		/**
		 * No child elements, as with PoleTop.
		 */
		@Override
		protected void writeElements(GLDFWriter writer) { }
		
	}

	// **********************************************************************
	// * SUB-CLASS Cutout
	
	public static abstract class Cutout extends XMLComplexElement {

	}

	// **********************************************************************
	// * SUB-CLASS RectangularCutout
	
	public static final class RectangularCutout extends Cutout {
		
		// **********************************************************************
		// * CONSTANTS
		// **********************************************************************
		
		public static final String TAG_NAME = "RectangularCutout";
		
		// **********************************************************************
		// * CLASS FIELDS
		// **********************************************************************
		
		private Width m_width;	//required
		/**
		 * All three sizes are required. After the public constructor they stay null until
		 * readElement sets them, which findMissingElement checks.
		 */
		private Length m_length;	//required
		private Depth m_depth;	//required
		
		// **********************************************************************
		// * CONSTRUCTORS
		// **********************************************************************

		public RectangularCutout() {
		}
		
		/**
		 * Used only by decodeCutout. It wraps each int in its own element type.
		 */
		private RectangularCutout(int width, int length, int depth) {
			m_width = new Width( width );
			m_length = new Length( length );
			m_depth = new Depth( depth );
		}

		// **********************************************************************
		// * METHODS
		// **********************************************************************
		
		@Override
		protected void readElement(GLDFReader reader, String elementName) throws XMLStreamException, XMLSchemaException {
			// Each size tag sets its field, and a repeated tag replaces the earlier value.
			switch( elementName ) {
			case Width.TAG_NAME: m_width = reader.readElement( Width::new ); break;
			case Length.TAG_NAME: m_length = reader.readElement( Length::new ); break;
			case Depth.TAG_NAME: m_depth = reader.readElement( Depth::new ); break;
			default: super.readElement( reader, elementName ); break;
			}
		}

		@Override
		protected void writeElements(GLDFWriter writer) throws IOException {
			// Sizes are written in the order Width, Length, Depth.
			writer.writeElement( m_width );
			writer.writeElement( m_length );
			writer.writeElement( m_depth );
		}
		
		/**
		 * Returns the tag name of the first missing required child, or null when all are set. The
		 * superclass result is checked first. For example, a cutout with Width and Depth but no
		 * Length returns "Length", and one missing all three returns "Width".
		 */
		@Override
		protected String findMissingElement() {
			
			String s = super.findMissingElement();
			if( s != null ) return s;
			
			if( m_width == null ) return Width.TAG_NAME;
			if( m_length == null ) return Length.TAG_NAME;
			if( m_depth == null ) return Depth.TAG_NAME;
			return null;
			
		}

		// **********************************************************************
		// * SUB-CLASS Width
		
		public static final class Width extends XMLIntElement {
			
			// **********************************************************************
			// * CONSTANTS
			// **********************************************************************
			
			public static final String TAG_NAME = "Width";
			
			// **********************************************************************
			// * CONSTRUCTORS
			// **********************************************************************

			
			public Width() { }
			/**
			 * Private, so only RectangularCutout builds a Width from a value. Its isValidValue
			 * accepts zero and above.
			 */
			private Width(int value) { super( value ); }
			
			// **********************************************************************
			// * ABSTRACT METHOD OVERRIDES
			// **********************************************************************

			@Override
			protected boolean isValidValue(int value) { return value >= 0; }
			
		}
		
		// **********************************************************************
		// * SUB-CLASS Length
		
		public static final class Length extends XMLIntElement {
			
			// **********************************************************************
			// * CONSTANTS
			// **********************************************************************
			
			public static final String TAG_NAME = "Length";
			
			// **********************************************************************
			// * CONSTRUCTORS
			// **********************************************************************

			
			public Length() { }
			/**
			 * Private, used by the RectangularCutout value constructor. Length also accepts zero
			 * and above.
			 */
			private Length(int value) { super( value ); }
			
			// **********************************************************************
			// * ABSTRACT METHOD OVERRIDES
			// **********************************************************************

			@Override
			protected boolean isValidValue(int value) { return value >= 0; }
			
		}
		
		// **********************************************************************
		// * SUB-CLASS Depth
		
		public static final class Depth extends XMLIntElement {
		
			/**
			 * This Depth is nested in RectangularCutout and is a separate class from
			 * CircularCutout.Depth, though both use the tag "Depth" and both accept only values of
			 * zero and above.
			 */
			public static final String TAG_NAME = "Depth";
			
			// **********************************************************************
			// * CONSTRUCTORS
			// **********************************************************************
	
			
			public Depth() { }
			/**
			 * Used by the RectangularCutout value constructor.
			 */
			private Depth(int value) { super( value ); }
			
			// **********************************************************************
			// * ABSTRACT METHOD OVERRIDES
			// **********************************************************************
	
			@Override
			protected boolean isValidValue(int value) { return value >= 0; }
		
		}
		
	}
	
	// **********************************************************************
	// * SUB-CLASS CircularCutout
	
	public static final class CircularCutout extends Cutout {
		
		// **********************************************************************
		// * CONSTANTS
		// **********************************************************************
		
		public static final String TAG_NAME = "CircularCutout";
		
		// **********************************************************************
		// * CLASS FIELDS
		// **********************************************************************
		
		private Diameter m_diameter;	//required
		/**
		 * Both sizes are required and stay null until set, which findMissingElement checks.
		 */
		private Depth m_depth;			//required
		
		// **********************************************************************
		// * CONSTRUCTORS
		// **********************************************************************

		public CircularCutout() {
		}
		
		/**
		 * Used only by decodeCutout, which reads the diameter before the depth.
		 */
		private CircularCutout(int diameter, int depth) {
			m_diameter = new Diameter( diameter );
			m_depth = new Depth( depth );
		}

		// **********************************************************************
		// * METHODS
		// **********************************************************************
		
		@Override
		protected void readElement(GLDFReader reader, String elementName) throws XMLStreamException, XMLSchemaException {
			// Each size tag sets its field, and unknown names go to the superclass.
			switch( elementName ) {
			case Diameter.TAG_NAME: m_diameter = reader.readElement( Diameter::new ); break;
			case Depth.TAG_NAME: m_depth = reader.readElement( Depth::new ); break;
			default: super.readElement( reader, elementName ); break;
			}
		}

		@Override
		protected void writeElements(GLDFWriter writer) throws IOException {
			// Written in the order Diameter, Depth.
			writer.writeElement( m_diameter );
			writer.writeElement( m_depth );
		}
		
		/**
		 * Checks the superclass first, then reports Diameter before Depth when both are missing. A
		 * null result means the cutout is complete.
		 */
		@Override
		protected String findMissingElement() {
			
			String s = super.findMissingElement();
			if( s != null ) return s;
			
			if( m_diameter == null ) return Diameter.TAG_NAME;
			if( m_depth == null ) return Depth.TAG_NAME;
			return null;
			
		}

		// **********************************************************************
		// * SUB-CLASS Diameter
		
		public static final class Diameter extends XMLIntElement {
			
			// **********************************************************************
			// * CONSTANTS
			// **********************************************************************
			
			public static final String TAG_NAME = "Diameter";
			
			// **********************************************************************
			// * CONSTRUCTORS
			// **********************************************************************

			
			public Diameter() { }
			/**
			 * Private, so only CircularCutout builds one from a value. The value check accepts
			 * zero and above, so a diameter of 0 passes.
			 */
			private Diameter(int value) { super( value ); }
			
			// **********************************************************************
			// * ABSTRACT METHOD OVERRIDES
			// **********************************************************************

			@Override
			protected boolean isValidValue(int value) { return value >= 0; }
			
		}
		
		// **********************************************************************
		// * SUB-CLASS Depth
		
		public static final class Depth extends XMLIntElement {
		
			/**
			 * Separate from RectangularCutout.Depth, with the same tag and the same non-negative
			 * rule.
			 */
			public static final String TAG_NAME = "Depth";
			
			// **********************************************************************
			// * CONSTRUCTORS
			// **********************************************************************
	
			
			public Depth() { }
			/**
			 * Used by the CircularCutout value constructor.
			 */
			private Depth(int value) { super( value ); }
			
			// **********************************************************************
			// * ABSTRACT METHOD OVERRIDES
			// **********************************************************************
	
			@Override
			protected boolean isValidValue(int value) { return value >= 0; }
		
		}
		
	}
	
}
