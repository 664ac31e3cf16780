/*
 * Parses an OAP geometry, a two-element sequence whose first element, a GeometryType, decides how
 * the second is read. A point takes one Vector3 and a point list takes a sequence of Vector3.
 * Rectangles and polylines take a nested sequence of outline points, a RasterType and raster data
 * whose shape depends on that raster type. Each branch builds the matching Geometry subclass,
 * constructor null rejections become ParseExceptions, and formatting is not supported.
 */
package egr.eai.impl.gf.cobra.oap;

import egr.eai.impl.gf.cobra.CobraFormat;
import egr.eai.impl.gf.cobra.Vector2Format;
import egr.eai.impl.gf.cobra.Vector3Format;
import egr.eai.ofml.IOFMLParseContext;
import egr.eai.ofml.oap.Geometry;
import egr.eai.ofml.oap.GeometryType;
import egr.eai.ofml.oap.PointGeometry;
import egr.eai.ofml.oap.PointListGeometry;
import egr.eai.ofml.oap.PolyLineGeometry;
import egr.eai.ofml.oap.RasterType;
import egr.eai.ofml.oap.RectangleGeometry;
import egr.eai.types.Vector3;
import egr.generic.NullArgumentException;
import egr.generic.Strings;

import java.nio.charset.Charset;
import java.text.ParseException;
import java.util.List;

import javax.annotation.Nonnull;

// [ geometry-type , data ]
//   Point:              Vector3
//   Points:             [Vector3]
//   Rectangle/PolyLine: [ [Vector3] , raster-type , raster-data ]

public final class OAPGeometryFormat extends CobraFormat<Geometry> {
	//
	// singleton
	//
	
	public static final OAPGeometryFormat INSTANCE = new OAPGeometryFormat();

	private OAPGeometryFormat () {
		super(Geometry.class);
	}
	
	//
	// OAPGeometry parsing
	//
	
	public static Geometry parse (final @Nonnull IOFMLParseContext context) throws ParseException {
		if (consumeNULL(context)) {
			return null;
		}

		Geometry geometry;

		final char sequenceStart = parseBeginOfSequence(context);

		final GeometryType geometryType        = parse(GeometryType.class, context, false);
		
		// The type has to be known before the data can be read, so a NULL type fails at once, with
		// the context giving the position.
		if (geometryType == null) {
			throw newParseException(context, "geometry type must not be NULL");
		}

		skipToNextSequenceElement(context);

		try {
			switch (geometryType) {
				case Point:
					// A single point is one vector, passed straight to PointGeometry.
					final Vector3 coordinate = Vector3Format.parse(context);
					geometry = new PointGeometry(coordinate);
				break;
				case Points:
					// A point list is a plain sequence of vectors with no raster part.
					final List<Vector3> coordinates = parseSequence(Vector3.class, context, false);
					geometry = new PointListGeometry(coordinates);
				break;
				case Rectangle: case PolyLine:
					// Rectangle and PolyLine share one nested reader and differ only when the
					// geometry object is built, so their data has the same layout.
					final char geometryDataStart = parseBeginOfSequence(context);

					final List<Vector3> points                       = parseSequence(Vector3.class, context, false);
					skipToNextSequenceElement(context);
			
					final RasterType rasterType           = parse(RasterType.class, context, false);
					
					if (rasterType == null) {
						// The raster type selects the shape of the raster data, so it cannot be
						// NULL either.
						throw newParseException(context, "raster type must not be NULL");
					}
	
					switch(rasterType) {
						// With no raster, nothing is read after the raster type; the
						// skipToEndOfSequence below moves past whatever remains.
						case None:
							switch (geometryType) {
								case Rectangle:
									geometry = new RectangleGeometry(points);
								break;
								case PolyLine:
									geometry = new PolyLineGeometry(points);
								break;
								// Unreachable, because the outer case admits only Rectangle and
								// PolyLine.
								default: throw new AssertionError(geometryType);
							}
						break;
						case Fixed:
							// A fixed raster reads different data for each geometry: a Vector2 for
							// a rectangle and a single double, read by Strings.gParseDouble from
							// the context, for a polyline.
							skipToNextSequenceElement(context);
							switch (geometryType) {
								case Rectangle:
									geometry = new RectangleGeometry(points, Vector2Format.parse(context));
								break;
								case PolyLine:
									geometry = new PolyLineGeometry(points, Strings.gParseDouble(context));
								break;
								default: throw new AssertionError(geometryType);
							}
						break;
						case List:
							// A list raster reads an explicit sequence of Vector3 raster points
							// for either geometry.
							skipToNextSequenceElement(context);
							final List<Vector3> rasterPoints = parseSequence(Vector3.class, context, false);
							switch (geometryType) {
								case Rectangle:
									geometry = new RectangleGeometry(points, rasterPoints);
								break;
								case PolyLine:
									geometry = new PolyLineGeometry(points, rasterPoints);
								break;
								default: throw new AssertionError(geometryType);
							}
						break;
						default: throw new AssertionError(rasterType);
					}

					// The nested data sequence is closed before the outer one; the outer close is
					// reached only after the whole switch has succeeded.
					skipToEndOfSequence(context, geometryDataStart);
				break;
				default: throw new AssertionError(geometryType);
			}
		}
		catch (final NullArgumentException ex) {
			// Constructor null rejections from any branch are reported with the argument name.
			throw newParseException(null, "invalid NULL value in OAP Geometry (%s)", ex.getArgumentName());
		}

		// Moves past the rest of the outer sequence after the data element has been read.
		skipToEndOfSequence(context, sequenceStart);
		
		return geometry;
	}

	@Override
	protected Geometry doParse (final @Nonnull IOFMLParseContext context) throws ParseException {
		return parse(context);
	}

	//
	// OAPGeometry formatting
	//
	
	@Override
	protected void doFormat (final @Nonnull Charset charset, final @Nonnull Geometry geometry, final @Nonnull StringBuilder output) {
		throw new UnsupportedOperationException();
	}
}
