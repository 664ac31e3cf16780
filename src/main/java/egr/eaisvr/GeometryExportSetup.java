/*
 * Turns a list of "key=value" export options into a geometry export configuration and serves it to
 * the export pipeline as a digest-based id, converter command-line arguments, output file names
 * and OBX, zip and compression decisions. checkFormat picks the format from the first "format="
 * option and returns the option keys that format accepts. setFormat stores both and applies format
 * defaults, then the constructor parses every other option into fields and reconciles dependent
 * settings. getId and appendConverterArguments both walk the stored key list with matching
 * switches, so a new option key must be added to checkFormat, the constructor switch and both of
 * those switches, or an AssertionError follows. setGLDFInfo must run before the first getId call.
 */
package egr.eaisvr;

import egr.eai.basket.export.AbstractExportSetup;
import egr.eai.basket.export.IGeometryExportSetup;
import egr.eai.basket.export.IImageExportSetup;
import egr.eai.basket.export.ImageExportSetup;
import egr.eai.exceptions.ArgumentException;
import egr.eai.exceptions.ArgumentOutOfRangeException;
import egr.eai.product.gldf.info.GLDFInfo;
import egr.eai.product.gldf.info.LightEmittingObject;
import egr.eai.server.FileAccessMode;
import egr.eai.server.ServerBase;
import egr.eai.types.Vector3;
import egr.epr.Checksum;
import egr.epr.MDChecksum;
import egr.generic.Algorithm;
import egr.generic.CType;
import egr.generic.Flags;
import egr.generic.Immutable;
import egr.generic.ImmutableList;
import egr.generic.Pair;
import egr.generic.SortedArraySet;
import egr.generic.Strings;
import egr.generic.Util;
import egr.generic.io.Paths;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.AccessDeniedException;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.InvalidPathException;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.text.CharacterIterator;
import java.text.ParseException;
import java.text.StringCharacterIterator;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Set;

/**
 * Cloneable so setHideSubArticles can return a modified copy. Object.clone copies fields
 * shallowly, so a copy shares its lists, its preview setup and its session with the source.
 */
final class GeometryExportSetup extends AbstractExportSetup
	implements Cloneable, IGeometryExportSetup
{
	/**
	 * Uses an empty option list, so the format is DEFAULT_FORMAT and every other setting keeps its
	 * field default. The server base stays null. With no "format=" option, checkFormat cannot
	 * throw, which is why an ArgumentException is turned into an AssertionError here.
	 */
	GeometryExportSetup(final Session session)
	{
		assert session != null;
		m_session = session;
		try {
			final Pair<Format,List<String>> formatAndSuppOptKeys =
				checkFormat(Collections.emptyList());
			setFormat(formatAndSuppOptKeys.getFirst(),
				formatAndSuppOptKeys.getSecond());
		}
		catch (ArgumentException exc) {
			throw new AssertionError("unexpected exception", exc);
		}
	}

	/**
	 * Each option must have the form "key=value". The key must appear in the chosen format's
	 * supported list. A failure raises an ArgumentException that names the offending key.
	 */
	GeometryExportSetup(final Session session, final List<String> options,
		final ServerBase serverBase) throws ArgumentException
	{
		assert session != null;
		m_session = session;
		final Pair<Format,List<String>> formatAndSuppOptKeys =
			checkFormat(options);
		setFormat(formatAndSuppOptKeys.getFirst(),
			formatAndSuppOptKeys.getSecond());
		// Assigned before the loop, so a "serverBase=" option in the list replaces the value
		// passed in.
		m_serverBase = serverBase;
		// Nullable so the rules after the loop can tell an explicit value from an absent one. A
		// null here lets the other option, or the format default, decide.
		Boolean textures = null;
		Boolean materials = null;
		// Options are applied in order, so a repeated key keeps its last value. Every "format="
		// entry is skipped here, although checkFormat used only the first one.
		for (String option : options) {
			if (option.startsWith("format=")) {
				continue;
			}
			final var eq = option.indexOf('=');
			if (eq == -1) {
				throw new ArgumentException("options",
					"invalid option ('=' missing): %s", option);
			}
			var key = option.substring(0, eq);
			// The key is not trimmed, so " scale=2" is reported as unknown. A key valid for
			// another format is rejected too: "edwg=true" with format OBJ fails here.
			if (!m_suppOptKeys.contains(key)) {
				throw new ArgumentException("options", "unknown option: %s",
					option);
			}
			var valueStr = Strings.gTrim(option.substring(eq + 1));
			try {
				// Every key in any list returned by checkFormat needs a case here, unless it is a
				// PEC preview option or a deprecated key.
				switch (key) {
				case "hideSubArticles":
					m_hideSubArticles = parseBoolean(valueStr);
					break;
				case "layerControl":
					m_layerControl = parseLayerControl(valueStr);
					break;
				case "centerXZ":
					m_centerXZ = parseBoolean(valueStr);
					break;
				case "scale":
					m_scale = parseDouble(valueStr);
					break;
				case "textures":
					textures = parseBoolean(valueStr);
					break;
				case "materials":
					materials = parseBoolean(valueStr);
					break;
				case "staticMaterials":
					m_staticMaterials = parseBoolean(valueStr);
					break;
				case "ofmlMaterials":
					m_ofmlMaterials = parseBoolean(valueStr);
					break;
				case "layers":
					m_layers = parseBoolean(valueStr);
					break;
				case "compactJSON":
					m_compactJSON = parseBoolean(valueStr);
					break;
				case "jsonArrays":
					m_jsonArrays = parseBoolean(valueStr);
					break;
				case "crc128":
					m_crc128 = parseBoolean(valueStr);
					break;
				case "basketIds":
					m_basketIds = parseBoolean(valueStr);
					break;
				case "maxImageSize":
					m_maxImageSize = parseMaxImageSize(valueStr);
					break;
				case "scaleFilter":
					// Needs the exact enum constant name. Any other text throws
					// IllegalArgumentException, which the catch below wraps.
					m_scaleFilter = ScaleFilter.valueOf(valueStr);
					break;
				case "textureToColor":
					m_textureToColor = parseBoolean(valueStr);
					break;
				case "no2D":
					m_no2D = parseBoolean(valueStr);
					break;
				case "no3D":
					m_no3D = parseBoolean(valueStr);
					break;
				case "dwgSymbol":
					m_dwgSymbol = parseBoolean(valueStr);
					break;
				case "duplicateFaces":
					m_duplicateFaces = parseBoolean(valueStr);
					break;
				case "resolution":
					m_resolution = parseResolution(valueStr);
					break;
				case "empty":
					m_empty = parseBoolean(valueStr);
					break;
				case "use3DProxies":
					m_use3DProxies = parseBoolean(valueStr);
					break;
				case "r17":
					m_saveR17Format = parseBoolean(valueStr);
					break;
				case "dxf":
					m_saveDXF = parseBoolean(valueStr);
					break;
				case "annotation":
					m_annotation = parseBoolean(valueStr);
					break;
				case "acadColorIndex":
					m_acadColorIndex = parseBoolean(valueStr);
					break;
				case "edwg":
					m_edwg = parseBoolean(valueStr);
					break;
				case "layerRules":
					m_layerRules = parseLayerRulesPath(valueStr);
					break;
				case "skpVersion":
					m_skpVersion = checkSKPVersion(valueStr);
					break;
				case "shortMaterialNames":
					m_shortMatNames = parseBoolean(valueStr);
					break;
				case "geometryExtensions":
					m_geoExts = parseExtensions(valueStr);
					break;
				case "imageExtensions":
					m_imgExts = parseExtensions(valueStr);
					break;
				case "hierarchyMode":
					m_hierarchyMode = parseHierarchyMode(valueStr);
					break;
				case "obx.enabled":
					m_obxEnabled = parseBoolean(valueStr);
					break;
				case "obx.encoding":
					m_obxEncoding = parseEncoding(valueStr);
					break;
				case "omitPriceData":
					m_omitPriceData = parseBoolean(valueStr);
					break;
				case "serverBase":
					m_serverBase = ServerBase.parse(valueStr);
					break;
				case "edges":
					m_edges = parseBoolean(valueStr);
					break;
				case "preview":
					m_preview = parseURItoPath(valueStr);
					break;
				case "preview.enabled":
					m_previewEnabled = parseBoolean(valueStr);
					break;
				case "dwg.enabled":
					m_dwgEnabled = parseBoolean(valueStr);
					break;
				case "camera":
					m_pecCamera = validatePECCamera(valueStr);
					break;
				case "cameras":
					m_cameras = parseBoolean(valueStr);
					break;
				case "revit":
					m_revit = parseBoolean(valueStr);
					break;
				case "compression":
					// Accepts either a digit string or a boolean; see parseCompression.
					m_comprLevel = parseCompression(key, valueStr);
					break;
				case "egm.verbose":
					m_egmVerbose = parseBoolean(valueStr);
					break;
				case "egm.indent":
					m_egmIndent = parseEGMIndent(valueStr);
					break;
				case "ascii":
					m_ascii = parseBoolean(valueStr);
					break;
				case "texTrans":
					m_texTrans = parseBoolean(valueStr);
					break;
				default:
					// The whole "key=value" text is kept unchanged and later handed to the preview
					// image setup built in makePreviewSetup.
					if (isPECPreviewOption(key)) {
						addPreviewOption(option);
					}
					else if (!isDeprecatedOption(m_format, key)) {
						throw new AssertionError(
							"option '" + key + "' not handled in switch");
					}
				}
			}
			catch (ArgumentException exc) {
				// The helper's own parameter name, for example "uriStr", is replaced with the
				// option key so the error points at the option the user wrote.
				exc.setParamName(key);
				throw exc;
			}
			catch (IllegalArgumentException | ParseException | URISyntaxException | AccessDeniedException exc) {
				throw new ArgumentException(key, exc, "invalid option value: %s",
					option);
			}
		}

		// Implement precedence rules ************************************************************

		if (textures != null && textures && materials == null) {
			materials = true;
		}
		// materials=false alone implies textures=false. This keeps the DWG default of
		// textures=true from clashing with the check below.
		if (materials != null && !materials && textures == null) {
			textures = false;
		}
		// With textureToColor, textures default to off and materials default to on, unless
		// acadColorIndex is also set.
		if (m_textureToColor) {
			if (textures == null) {
				textures = false;
			}
			if (!m_acadColorIndex && materials == null) {
				materials = true;
			}
		}
		// acadColorIndex defaults both textures and materials to off, because it excludes both in
		// the check below.
		if (m_acadColorIndex) {
			if (textures == null) {
				textures = false;
			}
			if (materials == null) {
				materials = false;
			}
		}
		// Only explicit or derived values override the defaults from the field initializers and
		// setFormat. For example, IGXC keeps materials=false when no materials option is given.
		if (textures != null) {
			m_textures = textures;
		}
		if (materials != null) {
			m_materials = materials;
		}
		// Runs after every default is resolved, so only explicit combinations can fail here. For
		// example, "textures=true,materials=false" fails, while "materials=false" alone does not.
		if (!m_materials && m_textures) {
			throw new ArgumentException("options",
				"textures=true and materials=false are mutually exclusive");
		}
		if (m_textureToColor && m_textures) {
			throw new ArgumentException("options",
				"textures=true and textureToColor=true are mutually exclusive");
		}
		if (m_textureToColor && !m_acadColorIndex && !m_materials) {
			throw new ArgumentException("options",
				"materials=false and textureToColor=true are mutually exclusive unless acadColorIndex=true");
		}
		if (m_acadColorIndex && (m_textures || m_materials)) {
			throw new ArgumentException("options",
				"%s=true and acadColorIndex=true are mutually exclusive",
				m_textures ? "textures" : "materials");
		}
		// Dynamic materials take priority: staticMaterials is cleared without an error when
		// materials end up true.
		if (m_materials && m_staticMaterials) {
			m_staticMaterials = false;
		}
		// Zero, negative and tiny values all fall back to 1. For example, scale=0 or scale=-2
		// gives 1, which appendConverterArguments then omits.
		if (m_scale < 1e-10) {
			m_scale = 1;
		}
		// Every GFJ-based format defaults to OBJ geometry when no geometryExtensions option was
		// given.
		if (m_format.isGFJBased() && m_geoExts.isEmpty()) {
			m_geoExts = Immutable.singletonList(".obj");
		}
		// Only plain GFJ gets default image extensions, not other GFJ-based formats.
		if (m_format == Format.GFJ && m_imgExts.isEmpty()) {
			m_imgExts = Immutable.asList(".jpg", ".png");
		}
		// no2D() defaults to true for GFJ, so only an explicit no2D=false reaches this check.
		// ".obj,.gltf" selects ".gltf" and passes; ".obj" alone fails.
		if (m_format == Format.GFJ && !no2D()) {
			final var fileExt = selectGeneratedGFJGeometryFormat(m_geoExts);
			if (!fileExt.equals(".glb") && !fileExt.equals(".gltf")) {
				throw new ArgumentException("options",
					"no2D=false requires '.glb' or '.gltf' in 'geometryExtensions");
			}
		}
		// Reads the raw field, so only an explicit no2D=true conflicts with dwgSymbol; the format
		// default does not.
		if (Boolean.TRUE.equals(m_no2D) && m_dwgSymbol) {
			throw new ArgumentException("options",
				"no2D=true and dwgSymbol=true are mutually exclusive");
		}
		// -1 means the option was not given. It stays -1 ("use default") for PEC, L3D and GLDF;
		// every other format gets 0, meaning no compression.
		if (m_comprLevel == -1) {
			if (m_format != Format.PEC && m_format != Format.L3D && m_format != Format.GLDF) {
				m_comprLevel = 0;
			}
		}
		else {
			// Only the binary variants (GLB, USDZ) reject a nonzero level. With ascii=true the
			// output goes into a zip container, where a compression level applies.
			if (m_format == Format.GLTF && !m_ascii && m_comprLevel != 0) {
				throw new ArgumentException("options",
					"GLB and compression are mutually exclusive");
			}
			if (m_format == Format.USD && !m_ascii && m_comprLevel != 0) {
				throw new ArgumentException("options",
					"USDZ and compression are mutually exclusive");
			}
		}
		// Runs last because makePreviewSetup copies the already parsed hideSubArticles value into
		// the preview options.
		if (m_previewEnabled) {
			m_previewSetup = makePreviewSetup();
		}
	}

	/**
	 * Computed lazily and cached in m_id. It is an MD5 over the class name, the format and each
	 * supported option's value in key-list order, followed by the preview and GLDF or light data.
	 * The result is "gxo:" plus 32 lowercase hex digits. Fields of options the format does not
	 * support do not affect the id.
	 */
	@Override
	public URI getId()
	{
		if (m_id != null) {
			return m_id;
		}
		try {
			var md = Util.gNewMD5MessageDigest();
			mdUpdate(md, this.getClass().getName());
			mdUpdate(md, m_format.toString());
			for (var key : m_suppOptKeys) {
				switch (key) {
				case "hideSubArticles":
					mdUpdate(md, m_hideSubArticles);
					break;
				case "scale":
					mdUpdate(md, m_scale);
					break;
				case "textures":
					mdUpdate(md, m_textures);
					break;
				case "materials":
					mdUpdate(md, m_materials);
					break;
				case "staticMaterials":
					mdUpdate(md, m_staticMaterials);
					break;
				case "ofmlMaterials":
					mdUpdate(md, m_ofmlMaterials);
					break;
				case "layers":
					mdUpdate(md, m_layers);
					break;
				case "compactJSON":
					mdUpdate(md, m_compactJSON);
					break;
				case "jsonArrays":
					mdUpdate(md, m_jsonArrays);
					break;
				case "crc128":
					mdUpdate(md, m_crc128);
					break;
				case "basketIds":
					mdUpdate(md, m_basketIds);
					break;
				case "duplicateFaces":
					mdUpdate(md, m_duplicateFaces);
					break;
				case "empty":
					mdUpdate(md, m_empty);
					break;
				case "use3DProxies":
					mdUpdate(md, m_use3DProxies);
					break;
				case "no2D":
					// Hashes the effective value, including the format default, rather than the
					// nullable raw field.
					mdUpdate(md, no2D());
					break;
				case "no3D":
					mdUpdate(md, m_no3D);
					break;
				case "dwgSymbol":
					mdUpdate(md, m_dwgSymbol);
					break;
				case "r17":
					mdUpdate(md, m_saveR17Format);
					break;
				case "dxf":
					mdUpdate(md, m_saveDXF);
					break;
				case "annotation":
					mdUpdate(md, m_annotation);
					break;
				case "acadColorIndex":
					mdUpdate(md, m_acadColorIndex);
					break;
				case "edwg":
					mdUpdate(md, m_edwg);
					break;
				case "layerRules":
					mdUpdate(md, m_layerRules);
					break;
				case "geometryExtensions":
					mdUpdate(md, m_geoExts);
					break;
				case "imageExtensions":
					mdUpdate(md, m_imgExts);
					break;
				case "hierarchyMode":
					// The ordinal is hashed, so reordering the HierarchyMode constants changes
					// every id. The field is set in setFormat for each format that lists this key.
					mdUpdate(md, m_hierarchyMode.ordinal());
					break;
				case "obx.enabled":
					mdUpdate(md, m_obxEnabled);
					break;
				case "obx.encoding":
					mdUpdate(md, m_obxEncoding.name());
					break;
				case "omitPriceData":
					// only contributes to the digest when set
					if (m_omitPriceData) {
						// A fixed marker value; with the option off, nothing is hashed for this
						// key.
						mdUpdate(md, 1186102770);
					}
					break;
				case "serverBase":
					mdUpdate(md, m_serverBase);
					break;
				case "layerControl":
					mdUpdate(md, m_layerControl);
					break;
				case "centerXZ":
					mdUpdate(md, m_centerXZ);
					break;
				case "edges":
					mdUpdate(md, m_edges);
					break;
				case "textureToColor":
					mdUpdate(md, m_textureToColor);
					break;
				case "preview":
					mdUpdate(md, m_preview);
					break;
				case "preview.enabled":
					mdUpdate(md, m_previewEnabled);
					break;
				case "dwg.enabled":
					mdUpdate(md, m_dwgEnabled);
					break;
				case "camera":
					mdUpdate(md, m_pecCamera);
					break;
				case "cameras":
					mdUpdate(md, m_cameras);
					break;
				case "revit":
					mdUpdate(md, m_revit);
					break;
				case "compression":
					mdUpdate(md, m_comprLevel);
					break;
				case "egm.verbose":
					mdUpdate(md, m_egmVerbose);
					break;
				case "egm.indent":
					mdUpdate(md, m_egmIndent);
					break;
				case "resolution":
					mdUpdate(md, m_resolution.ordinal());
					break;
				case "skpVersion":
					mdUpdate(md, m_skpVersion);
					break;
				case "shortMaterialNames":
					mdUpdate(md, m_shortMatNames);
					break;
				case "ascii":
					mdUpdate(md, m_ascii);
					break;
				case "texTrans":
					mdUpdate(md, m_texTrans);
					break;
				case "maxImageSize":
					mdUpdate(md, m_maxImageSize);
					break;
				case "scaleFilter":
					// Goes through the Enum overload, so a null filter hashes as -1.
					mdUpdate(md, m_scaleFilter);
					break;
				default:
					if (isPECPreviewOption(key)) {
						// special handling is below
					}
					else if (!isDeprecatedOption(m_format, key)) {
						throw new AssertionError(
							"option '" + key + "' not handled in switch");
					}
				}
			}
			// Covers the PEC preview options that the switch above skips.
			if (m_previewSetup != null) {
				m_previewSetup.updateDigest(md);
			}
			// GLDF info takes priority over light-emitting objects. Doubles are rounded to float
			// first, so values that are equal as floats give the same id.
			if (m_gldfInfo != null || m_lightEmittingObjects != null) {
				Checksum cs = new MDChecksum(md);
				cs.setRoundDoubleToFloat(true);
				if (m_gldfInfo != null) {
					m_gldfInfo.update(cs);
				}
				else {
					cs.update(m_lightEmittingObjects,
						(s, light) -> light.update(s));
				}
			}
			// MD5 yields 16 bytes, and each becomes two hex digits. For example, byte 0xA3 (-93):
			// (-93 >> 4) & 15 = 10 gives 'a', and -93 & 15 = 3 gives '3', so the pair is "a3".
			final var digest = md.digest();
			final var hexDigest = new StringBuilder(2 * 16);
			for (int i = 0; i < 16; i++) {
				final var val = digest[i];
				final var d2 = (val >> 4) & 15;
				final var d1 = val & 15;
				hexDigest.append(Character.forDigit(d2, 16));
				hexDigest.append(Character.forDigit(d1, 16));
			}
			// The assignment caches the URI. Any later change to an option that feeds the hash
			// must reset m_id.
			return m_id = new URI("gxo", hexDigest.toString(), null);
		}
		catch (URISyntaxException exc) {
			throw new AssertionError(
				"failed to produce URI for geometry export options", exc);
		}
	}

	@Override
	public boolean getHideSubArticles()
	{
		return m_hideSubArticles;
	}

	/**
	 * Returns this when the value is unchanged. Otherwise it returns a modified clone with its
	 * cached id cleared, and the receiver stays as it was.
	 */
	@Override
	public GeometryExportSetup setHideSubArticles(final boolean value)
	{
		if (m_hideSubArticles == value) {
			return this;
		}
		var that = clone();
		that.m_hideSubArticles = value;
		that.m_id = null;
		return that;
	}

	/**
	 * True for exactly the formats whose option list contains "serverBase".
	 */
	public boolean dependsOnServerBase()
	{
		switch (m_format) {
		case GFX:
		case CCL:
		case IGXC:
		case GFJ:
			return true;
		default:
			return false;
		}
	}

	@Override
	public ServerBase getServerBase()
	{
		return m_serverBase;
	}

	@Override
	public Format getFormat()
	{
		return m_format;
	}

	/**
	 * Returns the extension without a dot. DWG, GLTF and USD pick it from the dxf or ascii option,
	 * GLDF maps to "l3d", and any other format uses its name in lower case.
	 */
	@Override
	public String getExportedGeometryFileExtension()
	{
		switch (m_format) {
		case DWG:
			return m_saveDXF ? "dxf" : "dwg";
		case GLTF:
			return m_ascii ? "gltf" : "glb";
		case USD:
			return m_ascii ? "usda" : "usdz";
		case GLDF:
			return "l3d"; // not m_format.toString(), which is GLDF
		default:
			return Strings.gToLower(m_format.toString());
		}
	}

	/**
	 * PEC reuses the given geometry file. Other formats write to a fixed name in workDir, for
	 * example "geometry.glb" for binary glTF.
	 */
	@Override
	public Path getExportedGeometryFile(Path geometryFile, final Path workDir)
	{
		if (m_format == Format.PEC) {
			return geometryFile;
		}
		else {
			return workDir.resolve(
				"geometry." + getExportedGeometryFileExtension());
		}
	}

	@Override
	public List<String> getGeometryExtensions()
	{
		return Immutable.wrap(m_geoExts);
	}

	@Override
	public List<String> getImageExtensions()
	{
		return Immutable.wrap(m_imgExts);
	}

	/**
	 * Appends converter flags to the caller's list in supported-key order, then the format's fixed
	 * flags. The nested format switches throw AssertionError for formats they do not list, so
	 * adding a key to a format in checkFormat also means adding that format to the key's case
	 * here.
	 */
	@Override
	public void appendConverterArguments(final List<String> arguments)
	{
		for (var key : m_suppOptKeys) {
			switch (key) {
			case "scale":
				if (m_scale != 1) {
					arguments.add("-scale");
					arguments.add(Strings.gFastDoubleToString(m_scale));
				}
				break;
			case "textures":
				// The first group gets a flag only when textures are on, the second only when they
				// are off.
				switch (m_format) {
				case SKP:
				case FBX:
				case OBJ:
				case DAE:
					if (m_textures) {
						arguments.add("-tex");
					}
					break;
				case DWG:
				case GLDF:
				case _3DS:
				case L3D:
					if (!m_textures) {
						arguments.add("-noTex");
					}
					break;
				default:
					throw new AssertionError(m_format);
				}
				break;
			case "materials":
				switch (m_format) {
				case IGXC:
				case SKP:
				case FBX:
				case DAE:
					if (m_materials) {
						arguments.add("-mat");
					}
					break;
				case OBJ:
					if (m_materials) {
						arguments.add("-mtl");
					}
					break;
				case DWG:
				case GLDF:
				case L3D:
					if (!m_materials) {
						arguments.add("-noMat");
					}
					break;
				default:
					throw new AssertionError(m_format);
				}
				break;
			case "staticMaterials":
				if (m_staticMaterials) {
					arguments.add("-staticMat");
				}
				break;
			case "ofmlMaterials":
				if (m_ofmlMaterials) {
					arguments.add("-omats");
				}
				break;
			case "layers":
				if (m_layers) {
					arguments.add("-layer");
				}
				break;
			case "compactJSON":
				if (m_compactJSON) {
					arguments.add("-compact");
				}
				break;
			case "jsonArrays":
				if (m_jsonArrays) {
					arguments.add("-arrays");
				}
				break;
			case "crc128":
				if (m_crc128) {
					arguments.add("-crc128");
				}
				break;
			case "duplicateFaces":
				switch (m_format) {
				case _3DS:
					if (m_duplicateFaces) {
						arguments.add("-dupFaces");
					}
					break;
				case FBX:
				case DAE:
					if (m_duplicateFaces) {
						arguments.add("-dup");
					}
					break;
				default:
					throw new AssertionError(m_format);
				}
				break;
			case "empty":
				if (m_empty) {
					arguments.add("-empty");
				}
				break;
			case "use3DProxies":
				if (!m_use3DProxies) {
					arguments.add("-no3DProxies");
				}
				break;
			// DWG gets -no2D when 2D is excluded. The other formats get -2d when 2D is included,
			// unless dwgSymbol is set, in which case it emits -2ddwg instead.
			case "no2D":
				if (m_format == Format.DWG) {
					if (no2D()) {
						arguments.add("-no2D");
					}
				}
				else if (!no2D() && !m_dwgSymbol) {
					arguments.add("-2d");
				}
				break;
			case "no3D":
				if (m_no3D) {
					// The flag is spelled differently for DWG ("-no3D") than for the other formats
					// ("-no3d").
					arguments.add(m_format == Format.DWG ? "-no3D" : "-no3d");
				}
				break;
			case "dwgSymbol":
				if (m_dwgSymbol) {
					arguments.add("-2ddwg");
				}
				break;
			case "r17":
				if (!m_saveR17Format) {
					arguments.add("-noR17");
				}
				break;
			case "dxf":
				if (m_saveDXF) {
					arguments.add("-dxf");
				}
				break;
			case "annotation":
				if (m_annotation) {
					arguments.add("-annot");
				}
				break;
			case "acadColorIndex":
				if (m_acadColorIndex) {
					arguments.add("-aci");
				}
				break;
			case "edwg":
				if (m_edwg) {
					arguments.add("-edwg");
				}
				break;
			case "layerRules":
				if (m_layerRules != null) {
					arguments.add("-layerRules");
					arguments.add(m_layerRules.toString());
				}
				break;
			case "hierarchyMode":
				addNonEmpty(arguments,
					m_hierarchyMode.getGeometryExportOption(m_format));
				break;
			case "edges":
				if (m_edges) {
					arguments.add("-edges");
				}
				break;
			case "textureToColor":
				switch (m_format) {
				case DWG:
				case SKP:
				case FBX:
				case DAE:
					if (m_textureToColor) {
						arguments.add("-tex2col");
					}
					break;
				case E3D:
					if (m_textureToColor) {
						arguments.add("-textureToColor");
					}
					break;
				default:
					throw new AssertionError(m_format);
				}
				break;
			case "preview":
				if (m_preview != null) {
					arguments.add("-preview");
					arguments.add(m_preview.toString());
				}
				break;
			case "dwg.enabled":
				if (m_dwgEnabled) {
					arguments.add("-dwg");
				}
				break;
			case "cameras":
				if (m_cameras) {
					arguments.add("-cam");
				}
				break;
			case "omitPriceData":
				// Passed only when edwg or dwg.enabled is also set. Otherwise the value reaches
				// the exporter only through getOmitPriceData and the id.
				if (m_omitPriceData && (m_edwg || m_dwgEnabled)) {
					arguments.add("-omitPriceData");
				}
				break;
			case "revit":
			case "hideSubArticles":
			case "serverBase":
			case "obx.enabled":
			case "obx.encoding":
			case "compression":
			case "basketIds":
			case "centerXZ":
			case "preview.enabled":
			case "camera":
				// These keys add no converter flag here. They work through other methods, and
				// revit is read again in the format block at the end.
				break; // nop
			case "resolution":
				addNonEmpty(arguments, m_resolution.getGeometryExportOption());
				break;
			case "skpVersion":
				if (!m_skpVersion.isEmpty()) {
					arguments.add("-version");
					arguments.add(m_skpVersion);
				}
				break;
			case "shortMaterialNames":
				if (m_shortMatNames) {
					arguments.add("-shortMatNames");
				}
				break;
			case "geometryExtensions":
				// ".glb" or ".gltf" adds "-gltf", and ".gltf" also adds "-noBin". For example,
				// ".gltf,.obj" gives "-gltf -noBin"; ".obj" alone adds nothing.
				if (m_format.isGFJBased()) {
					final var fileExt = selectGeneratedGFJGeometryFormat(m_geoExts);
					final var isGLTF = fileExt.equals(".gltf");
					if (isGLTF || fileExt.equals(".glb")) {
						arguments.add("-gltf");
					}
					if (isGLTF) {
						arguments.add("-noBin");
					}
				}
				break;
			case "imageExtensions":
				// Keeps only .png, .jpg and .tga, in their configured order, joined by commas. For
				// example, ".jpg,.webp,.png" gives "-imageExtensions .jpg,.png". If none remain,
				// the reduction stays null and no flag is added.
				final var imageExts = m_imgExts.stream()
					.filter(
						ext -> ext.equals(".png") || ext.equals(".jpg") || ext.equals(".tga"))
					.reduce((String)null,
						(s, ext) -> s == null ? ext : s + "," + ext);
				if (imageExts != null) {
					arguments.add("-imageExtensions");
					arguments.add(imageExts);
				}
				break;
			case "layerControl":
				// if non-empty, add the layer control to the arguments list
				if (!m_layerControl.isEmpty()) {
					arguments.add("-layerControl");
					arguments.add(m_layerControl);
				}
				break;
			case "egm.verbose":
				{
					// Always emitted, as an explicit 1 or 0, for every format that accepts
					// egm.verbose.
					arguments.add("-verbose");
					arguments.add(m_egmVerbose ? "1" : "0");
				}
				break;
			case "egm.indent":
				{
					arguments.add("-indent");
					arguments.add(Integer.toString(m_egmIndent));
				}
				break;
			case "maxImageSize":
				// 0 means the option was not set, so no flag is added.
				if (m_maxImageSize != 0) {
					arguments.add("-maxImageSize");
					arguments.add(Integer.toString(m_maxImageSize));
				}
				break;
			case "scaleFilter":
				if (m_scaleFilter != null) {
					arguments.add("-scaleFilter");
					arguments.add(m_scaleFilter.toString());
				}
				break;
			case "ascii":
				if (m_ascii) {
					arguments.add("-ascii");
				}
				break;
			case "texTrans":
				if (m_texTrans) {
					arguments.add("-texTrans");
				}
				break;
			default:
				if (isPECPreviewOption(key)) {
					// handled by the preview image setup
				}
				else if (!isDeprecatedOption(m_format, key)) {
					throw new AssertionError("option '" + key + "' not handled in switch");
				}
			}
		}
		// These are added for every export in these formats, whatever the options: GFX always gets
		// -omats plus either -revit or -universal, and DWG always gets -olayers.
		switch (m_format) {
		case GFX:
			arguments.add("-omats");
			arguments.add(m_revit ? "-revit" : "-universal");
			break;
		case DWG:
			arguments.add("-olayers");
			break;
		default:
			break;
		}
	}

	/**
	 * Return the state for the -layerControl export setting.
	 */
	public String getLayerControl()
	{
		return m_layerControl;
	}

	@Override
	public boolean isDWGEnabled()
	{
		return m_dwgEnabled;
	}

	@Override
	public boolean isSetArticleExportSupported()
	{
		return m_format != Format.L3D && m_format != Format.GLDF;
	}

	@Override
	public boolean isOCDArticleExportSupported()
	{
		return m_format != Format.L3D && m_format != Format.GLDF;
	}

	@Override
	public boolean isOBXSupportRequired()
	{
		// PEC always needs OBX support. Otherwise it is needed when DWG's edwg or GFX's
		// obx.enabled is set.
		return m_format == Format.PEC || m_edwg || m_obxEnabled;
	}

	@Override
	public boolean getOBXEnabled()
	{
		return m_obxEnabled;
	}

	@Override
	public Charset getOBXEncoding()
	{
		return m_obxEncoding;
	}

	@Override
	public boolean isExportingOBX()
	{
		switch (m_format) {
		case GFX:
			return m_obxEnabled;
		case DWG:
			return m_edwg;
		case PEC:
			return true;
		default:
			return false;
		}
	}

	/**
	 * For PEC, each call creates a new empty temporary file in workDir. With obx.enabled, it
	 * returns the relative path "1.obx" on workDir's file system, not resolved against workDir.
	 * Otherwise it returns null.
	 */
	@Override
	public Path getOBXPath(Path workDir) throws IOException
	{
		if (m_format == Format.PEC) {
			return Files.createTempFile(workDir, null, ".obx");
		}
		else if (m_obxEnabled) {
			return workDir.getFileSystem().getPath("1.obx");
		}
		else {
			return null;
		}
	}

	@Override
	public boolean getOmitPriceData()
	{
		return m_omitPriceData;
	}

	/**
	 * Return whether the result of the export operation includes CRC128s.
	 */
	@Override
	public boolean isCRC128Enabled()
	{
		// GFJ and PEC always include CRC128s. The other formats follow the crc128 option, which
		// only IGXC accepts.
		switch (m_format) {
		case GFJ:
		case PEC:
			return true;
		default:
			return m_crc128;
		}
	}

	/**
	 * GFJ always yields exactly one id type, chosen by basketIds. PEC yields both types, and the
	 * other listed formats yield basket ids only when their OBX or basketIds option is on.
	 */
	@Override
	public Flags<IdMapType> getIdMapType()
	{
		switch (m_format) {
		case GFX:
			return m_obxEnabled ? IdMapType.BasketIds.flags() : Flags.empty();
		case DWG:
			return m_edwg ? IdMapType.BasketIds.flags() : Flags.empty();
		case IGXC:
			return m_basketIds ? IdMapType.BasketIds.flags() : Flags.empty();
		case GFJ:
			return (m_basketIds ? IdMapType.BasketIds : IdMapType.GeometryIds).flags();
		case PEC:
			return new Flags<IdMapType>(IdMapType.BasketIds, IdMapType.GeometryIds);
		default:
			return Flags.empty();
		}
	}

	@Override
	public boolean getRevit()
	{
		return m_revit;
	}

	@Override
	public boolean isZipContainerRequired()
	{
		switch (m_format) {
		case GFX:
			return m_obxEnabled || m_revit;
		case OBJ:
			return m_materials;
		case _3DS:
		case DAE:
			return m_textures;
		case PEC:
			return true;
		case GLTF:
		case USD:
			return m_ascii;
		default:
			return false;
		}
	}

	@Override
	public String getZipContainerSuffix()
	{
		assert isZipContainerRequired();
		// PEC uses "pec", GFX with revit uses "rgfx", and every other case uses "zip". Only valid
		// when a zip container is required, as the assertion states.
		return m_format == Format.PEC ? "pec" : m_format == Format.GFX && m_revit ? "rgfx" : "zip";
	}

	/**
	 * Return the compression level to be applied to the entry specified by its file name. Levels
	 * range from 0-9 and <code>-1</code> stands for "use default".
	 */
	@Override
	public int getCompressionLevel(final Path fileName)
	{
		// A level of 0 stays 0. For already compressed images (jpg, jpeg, png, in any case), both
		// -1 and 1–9 become 0. For example, level 4 with "Tex.PNG" gives 0, and with
		// "geometry.obj" it stays 4.
		var level = m_comprLevel;
		if (level != 0) {
			final var name = fileName.getFileName().toString();
			final var ext = name.lastIndexOf('.');
			if (ext != -1) {
				final var suffix = Strings.gToLower(name.substring(ext + 1));
				if (NO_COMPRESSION_SUFFIXES.contains(suffix)) {
					level = 0;
				}
			}
		}
		return level;
	}

	@Override
	public boolean getCenterXZ()
	{
		return m_centerXZ;
	}

	/**
	 * Return the {@link IImageExportSetup} for the preview image. Return <code>null</code> if not
	 * available.
	 */
	@Override
	public IImageExportSetup getPreviewImageSetup()
	{
		return m_previewSetup;
	}

	/**
	 * Return the camera specification of the "camera" setting for the PEC export.
	 */
	@Override
	public String getPECCameraSpecification()
	{
		return m_pecCamera;
	}

	@Override
	public boolean isCacheableGFJ()
	{
		// For GFJ, CRC128s are always on, so only basketIds decides. Other GFJ-based formats also
		// need crc128=true.
		return m_format.isGFJBased() && !m_basketIds && isCRC128Enabled();
	}

	@Override
	public GLDFInfo getGLDFInfo()
	{
		return m_gldfInfo;
	}

	@Override
	public void setGLDFInfo(final GLDFInfo gldfInfo)
	{
		// The GLDF info feeds the id, so setting it after getId has cached a value would leave a
		// stale id.
		if (m_id != null) {
			throw new IllegalStateException(
				"can't set GLDF info after call of getID()");
		}
		m_gldfInfo = gldfInfo;
	}

	@Override
	public List<LightEmittingObject> getLightEmittingObjects()
	{
		// Returns an empty list when nothing was set, never null.
		var light_emitting_objects = m_lightEmittingObjects;
		return light_emitting_objects != null ? light_emitting_objects : Immutable.emptyList();
	}

	@Override
	public void setLightEmittingObjects(
		final List<LightEmittingObject> lightEmittingObjects)
	{
		m_lightEmittingObjects = Immutable.copy(lightEmittingObjects);
	}

	// #region Overrides of Object
	@Override
	protected GeometryExportSetup clone()
	{
		try {
			// A shallow copy, because Object.clone copies field references.
			return (GeometryExportSetup)super.clone();
		}
		catch (CloneNotSupportedException exc) {
			throw new AssertionError(exc);
		}
	}
	// #endregion

	private void setFormat(final Format format, final List<String> suppOptKeys)
	{
		// Called before the options are parsed, so these defaults apply only until an option
		// overrides them. For example, IGXC and OBJ start with materials=false, GFJ with
		// basketIds=true and DWG with textures=true. m_hierarchyMode stays null for formats other
		// than GFX, IGXC and FBX, which are the only formats that accept that key.
		m_format = format;
		m_suppOptKeys = Immutable.copy(suppOptKeys);
		switch (m_format) {
		case GFX:
			m_hierarchyMode = HierarchyMode.MatrixStack;
			break;
		case CCL:
			break;
		case IGXC:
			m_hierarchyMode = HierarchyMode.Path;
			m_materials = false;
			break;
		case GFJ:
			m_basketIds = true;
			break;
		case DWG:
			m_textures = true;
			break;
		case FBX:
			m_hierarchyMode = HierarchyMode.Flat;
			break;
		case OBJ:
			m_materials = false;
			break;
		case DAE:
			break;
		default:
			break;
		}
	}

	/**
	 * An explicit value wins. Otherwise GFJ, SKP, FBX and DAE default to true and DWG to false. It
	 * is only called for GFJ or for formats whose list contains "no2D", so any other format
	 * reaching here is a logic error.
	 */
	private boolean no2D()
	{
		var no2D = m_no2D;
		if (no2D != null) {
			return no2D.booleanValue();
		}
		switch (m_format) {
		case GFJ:
		case SKP:
		case FBX:
		case DAE:
			return true;
		case DWG:
			return false;
		default:
			throw new AssertionError(m_format);
		}
	}

	private Path getEtcSubdir(final String name)
	{
		return this.m_session.getApplication().getEtcDir().resolve(name);
	}

	/**
	 * The fixed preview format and the hideSubArticles value are appended after any preview
	 * options collected from the user.
	 */
	private ImageExportOptions makePreviewSetup() throws ArgumentException
	{
		// We always export JPG images.
		addPreviewOption("preview.format=JPG");
		addPreviewOption("preview.hideSubArticles="
			+ Boolean.toString(m_hideSubArticles));
		return new ImageExportOptions(m_session, m_previewOptions, 8);
	}

	/**
	 * The list is created on first use, so m_previewOptions stays null when there are no preview
	 * options.
	 */
	private void addPreviewOption(final String opt)
	{
		var list = m_previewOptions;
		if (list == null) {
			list = new ArrayList<>();
			m_previewOptions = list;
		}
		list.add(opt);
	}

	/**
	 * The first "format=" option decides, and later ones are ignored because of the break. Seven
	 * is the length of "format=". Without such an option, DEFAULT_FORMAT applies. The returned key
	 * list is both the set of accepted options and the iteration order used by getId and
	 * appendConverterArguments.
	 */
	private static Pair<Format,List<String>> checkFormat(final List<String> options)
		throws ArgumentException
	{
		var format = DEFAULT_FORMAT;
		for (var option : options) {
			if (!option.startsWith("format=")) {
				continue;
			}
			var valueStr = Strings.gTrim(option.substring(7));
			try {
				format = Format.fromString(valueStr);
			}
			catch (IllegalArgumentException exc) {
				throw new ArgumentException("options", "unknown 3D format: %s",
					valueStr);
			}
			break;
		}
		List<String> suppOptKeys;
		switch (format) {
		case GFX:
			suppOptKeys = Immutable.asList(
				"hideSubArticles",
				"layerControl",
				"centerXZ",
				"serverBase",
				"geometryExtensions",
				"imageExtensions",
				"hierarchyMode",
				"obx.enabled",
				"obx.encoding",
				"omitPriceData",
				"compression",
				"revit");
			break;
		case CCL:
			suppOptKeys = Immutable.asList(
				"serverBase",
				"geometryExtensions",
				"imageExtensions");
			break;
		case IGXC:
			suppOptKeys = Immutable.asList(
				"hideSubArticles",
				"layerControl",
				"centerXZ",
				"serverBase",
				"geometryExtensions",
				"imageExtensions",
				"hierarchyMode",
				"materials",
				"staticMaterials",
				"ofmlMaterials",
				"layers",
				"compactJSON",
				"jsonArrays",
				"crc128",
				"basketIds",
				"maxImageSize",
				"scaleFilter");
			break;
		case GFJ:
			suppOptKeys = Immutable.asList(
				"hideSubArticles",
				"layerControl",
				"centerXZ",
				"no2D",
				"no3D",
				"dwgSymbol",
				"serverBase",
				"geometryExtensions",
				"imageExtensions",
				"basketIds",
				"maxImageSize",
				"scaleFilter");
			break;
		case DWG:
			suppOptKeys = Immutable.asList(
				"hideSubArticles",
				"layerControl",
				"centerXZ",
				"scale",
				"use3DProxies",
				"textures",
				"materials",
				"textureToColor",
				"acadColorIndex",
				"no2D",
				"no3D",
				"olayers",
				"r17",
				"dxf",
				"annotation",
				"edwg",
				"layerRules",
				"omitPriceData");
			break;
		case GLTF:
			suppOptKeys = Immutable.asList(
				"hideSubArticles",
				"layerControl",
				"centerXZ",
				"compression",
				"scale",
				"ascii",
				"texTrans");
			break;
		case USD:
			suppOptKeys = Immutable.asList(
				"hideSubArticles",
				"layerControl",
				"centerXZ",
				"compression",
				"scale",
				"ascii",
				"texTrans");
			break;
		case GLDF:
			suppOptKeys = Immutable.asList(
				"textures",
				"materials",
				"compression");
			break;
		case _3DS:
			suppOptKeys = Immutable.asList(
				"hideSubArticles",
				"layerControl",
				"centerXZ",
				"scale",
				"textures",
				"duplicateFaces",
				"keepNames", // deprecated
				"empty",
				"compression");
			break;
		case L3D:
			suppOptKeys = Immutable.asList(
				"textures",
				"materials",
				"compression");
			break;
		case SKP:
			suppOptKeys = Immutable.asList(
				"hideSubArticles",
				"layerControl",
				"centerXZ",
				"scale",
				"textures",
				"materials",
				"textureToColor",
				"no2D",
				"resolution",
				"skpVersion");
			break;
		case FBX:
			suppOptKeys = Immutable.asList(
				"hideSubArticles",
				"layerControl",
				"centerXZ",
				"scale",
				"textures",
				"materials",
				"textureToColor",
				"no2D",
				"duplicateFaces",
				"resolution",
				"hierarchyMode",
				"shortMaterialNames");
			break;
		case OBJ:
			suppOptKeys = Immutable.asList(
				"hideSubArticles",
				"layerControl",
				"centerXZ",
				"scale",
				"textures",
				"materials",
				"compression");
			break;
		case DAE:
			suppOptKeys = Immutable.asList(
				"hideSubArticles",
				"layerControl",
				"centerXZ",
				"scale",
				"textures",
				"materials",
				"textureToColor",
				"no2D",
				"duplicateFaces",
				"resolution",
				"edges",
				"compression");
			break;
		case E3D:
			suppOptKeys = Immutable.asList(
				"hideSubArticles",
				"layerControl",
				"centerXZ",
				"edges",
				"textureToColor",
				"preview");
			break;
		case PEC:
			// PEC also accepts every preview option key. These are forwarded to the preview image
			// setup rather than stored in fields.
			suppOptKeys = Immutable.concat(Immutable.asList(
				"centerXZ",
				"maxImageSize",
				"scaleFilter",
				"omitPriceData",
				"preview.enabled",
				"camera",
				"dwg.enabled",
				"compression"), s_pecPreviewOptions);
			break;
		case EGMS:
			suppOptKeys = Immutable.asList(
				"hideSubArticles",
				"layerControl",
				"egm.verbose",
				"egm.indent");
			break;
		default:
			throw new AssertionError(format);
		}
		return new Pair<Format,List<String>>(format, suppOptKeys);
	}

	/**
	 * Return the geometry file extension generated by the GFJ converter: ".glb" if present,
	 * otherwise ".gltf", ".obj" or an empty string.
	 */
	private static String selectGeneratedGFJGeometryFormat(final List<String> extensions)
	{
		// ".glb" wins as soon as it is seen, wherever it appears. Otherwise ".gltf" beats ".obj".
		// Matching is exact and case-sensitive. For example, [".obj", ".gltf"] gives ".gltf", and
		// [".png"] or [] gives "".
		var hasGLTF = false;
		var hasOBJ = false;
		for (final var ext : extensions) {
			switch (ext) {
			case ".glb":
				return ext;
			case ".gltf":
				hasGLTF = true;
				break;
			case ".obj":
				hasOBJ = true;
				break;
			}
		}
		return hasGLTF ? ".gltf" : hasOBJ ? ".obj" : "";
	}

	private static boolean isDeprecatedOption(
		final Format format, final String key)
	{
		switch (format) {
		case DWG:
			return key.equals("olayers");
		case _3DS:
			return key.equals("keepNames");
		default:
			return false;
		}
	}

	/**
	 * Parse a boolean value.
	 */
	private static boolean parseBoolean(final String valueStr)
		throws ParseException
	{
		// Only the exact lowercase words are accepted, so "True", "1" and "" all throw.
		switch (valueStr) {
		case "true":
			return true;
		case "false":
			return false;
		default:
			throw new ParseException("invalid boolean value", 0);
		}
	}

	/**
	 * Parse a comma separated list of file extensions (each starting with a '.'), possibly
	 * surrounded by blanks.
	 */
	private static ImmutableList<String> parseExtensions(final String valueStr)
		throws ParseException
	{
		// Blanks around items are skipped, and each item is a '.' followed by ASCII letters and
		// digits. For example, " .jpg , .png" gives [".jpg", ".png"]. An empty string gives an
		// empty list, and a trailing comma is accepted. "." fails the length check, and ".j-pg"
		// fails at the '-'. Duplicates are kept.
		final var valueSet = new ArrayList<String>(4);
		final var it = new StringCharacterIterator(valueStr);
		var c = it.current();
		for (;;) {
			if (CType.isAsciiSpace(c)) {
				c = it.next();
				continue;
			}
			if (c != '.') {
				if (c != CharacterIterator.DONE) {
					throw new ParseException("file extension must start with '.'",
						it.getIndex());
				}
				break; // normal termination
			}
			final var start = it.getIndex();
			while (CType.isAsciiAlNum(c = it.next()));
			final var end = it.getIndex();
			if (end - start < 2) {
				throw new ParseException(
					"file extension must contain at least one alphanumeric character",
					end);
			}
			valueSet.add(valueStr.substring(start, end));
			while (CType.isAsciiSpace(c)) {
				c = it.next();
			}
			if (c == ',') {
				c = it.next();
				continue;
			}
			else if (c != CharacterIterator.DONE) {
				throw new ParseException(
					"file extensions must be separated by ','",
					it.getIndex());
			}
			break; // normal termination
		}
		return Immutable.wrap(valueSet);
	}

	/**
	 * Parse the setting of the hierarchyMode setting. Check its applicability for the selected
	 * file format.
	 *
	 * @param str The string to be parsed.
	 * @throws IllegalArgumentException The string contains an invalid value or the parsed value
	 * conflicts with the selected output format.
	 */
	private HierarchyMode parseHierarchyMode(final String str)
		throws IllegalArgumentException
	{
		// valueOf needs the exact constant name. The mode must also be allowed for the already
		// chosen format, which is why setFormat runs before option parsing.
		final var mode = HierarchyMode.valueOf(str);
		if (!mode.isValidForFormat(m_format)) {
			throw new IllegalArgumentException(String.format(Locale.ROOT,
				"hierarchy mode '%s' not allowed with format '%s'", mode,
				m_format));
		}
		return mode;
	}

	/**
	 * Parse the character encoding specified by <code>value</code>.
	 *
	 * @throws IllegalArgumentException The supplied character encoding is not supported by this
	 * platform.
	 */
	private static Charset parseEncoding(String value)
		throws IllegalArgumentException
	{
		// Both unknown and malformed charset names throw an IllegalArgumentException subtype,
		// which the constructor wraps as an invalid option value.
		return Charset.forName(value);
	}

	/**
	 * Resolve the layer rules file relative to the "elayer" subdirectory of the etc directory and
	 * check that it is a regular file.
	 */
	private Path parseLayerRulesPath(final String uriStr)
		throws ArgumentException
	{
		// The file must exist as a regular file when the option is parsed, not only later at
		// export time.
		try {
			var rulesPath = Paths.gResolveRelativePath(
				getEtcSubdir("elayer"), uriStr);
			if (!Files.isRegularFile(rulesPath)) {
				throw new ArgumentException("uriStr",
					"not found or not a regular file");
			}
			return rulesPath;
		}
		catch (InvalidPathException exc) {
			throw new ArgumentException("uriStr", "invalid path: %s",
				exc.getReason());
		}
	}

	/**
	 * The URI must be absolute and hierarchical, with no query or fragment. The session maps it to
	 * a path for reading, and the path must lie on the default file system, because the converter
	 * receives it as a plain string.
	 */
	private Path parseURItoPath(final String uriStr)
		throws URISyntaxException, ArgumentException, AccessDeniedException
	{
		var uri = new URI(uriStr);
		validateURI(uri);
		var path = m_session.getFilePath(uri, FileAccessMode.READ);
		if (path.getFileSystem() != FileSystems.getDefault()) {
			throw new ArgumentException("uri",
				"resulting path does not belong to default file system");
		}
		return path;
	}

	private static Resolution parseResolution(final String str)
		throws IllegalArgumentException
	{
		return Resolution.valueOf(str);
	}

	private static int parseCompression(final String key, final String valueStr)
		throws ParseException, ArgumentOutOfRangeException
	{
		// A value starting with a digit is read as a level and checked against 0 and 9. Anything
		// else must be a boolean: "true" gives 4 and "false" gives 0. An empty value fails in
		// parseBoolean.
		return valueStr.isEmpty() || !Character.isDigit(valueStr.charAt(0))
			? parseBoolean(valueStr) ? 4 : 0
			: parseInteger(key, valueStr, 0, 9);
	}

	private static int parseEGMIndent(final String valueStr)
		throws ParseException, IllegalArgumentException
	{
		final var value = Strings.gParseInt(valueStr);
		// Indent widths from 0 to 8, inclusive, are accepted.
		if (value < 0 || value > 8) {
			throw new IllegalArgumentException("out of range");
		}
		return value;
	}

	private static int parseMaxImageSize(final String valueStr)
		throws ParseException, ArgumentOutOfRangeException
	{
		// A nonzero size is raised to at least 16. For example, 5 becomes 16, 100 stays 100, and 0
		// stays 0 (unset).
		var value = parseInteger("maxImageSize", valueStr, 0, Integer.MAX_VALUE);
		if (value != 0) {
			value = Math.max(value, 16);
		}
		return value;
	}

	private static boolean isPECPreviewOption(final String option)
	{
		return s_pecPreviewOptions.contains(option);
	}

	/**
	 * Check whether the supplied string contains a valid specification of a camera for a PEC
	 * export operation. Return the argument if its format is valid, otherwise throw a
	 * {@link ParseException}.
	 */
	private static String validatePECCamera(String str)
		throws ParseException
	{
		// The type word is read as letters, digits and '_', and must be exactly "perspective" or
		// "orthographic". The string is returned unchanged, so only its syntax is checked here.
		var it = new StringCharacterIterator(str);
		Strings.gSkipSpace(it);
		var start = it.getIndex();
		Strings.gSkipIf(it, chr -> CType.isAsciiAlNum(chr) || chr == '_');
		var typeStr = str.substring(start, it.getIndex());
		var perspective = typeStr.equals("perspective");
		if (!perspective && !typeStr.equals("orthographic")) {
			throw new ParseException("invalid type", it.getIndex());
		}

		// Expected: type:position:direction:up, followed by :orthoY for orthographic cameras
		for (int i = 0, end = perspective ? 4 : 5; ++i < end;) {
			if (Strings.gSkipSpace(it) != ':') {
				throw new ParseException("':' expected", it.getIndex());
			}
			it.next();
			switch (i) {
			case 1:
				checkPECCameraField(it, false, "position");
				break;
			case 2:
				checkPECCameraField(it, true, "direction");
				break;
			case 3:
				checkPECCameraField(it, true, "up");
				break;
			case 4:
				{
					var orthoY = Strings.gParseDouble(it);
					// orthoY is rejected if Algorithm.gIsNormal rejects it or if it is negative.
					if (!Algorithm.gIsNormal(orthoY) || orthoY < 0) {
						throw new ParseException("invalid 'orthoY'", it.getIndex());
					}
				}
				break;
			}
		}
		if (Strings.gSkipSpace(it) != CharacterIterator.DONE) {
			throw new ParseException("end-of-string expected", it.getIndex());
		}
		return str;
	}

	private static void
		checkPECCameraField(
			CharacterIterator it, boolean direction, String what)
			throws ParseException
	{
		// Every component must be finite. For direction vectors (direction and up), a result of
		// sqdist() below 1e-20 counts as a zero vector and is rejected.
		var vec = Vector3.parse(it);
		if (!Algorithm.gIsFinite(vec.x) || !Algorithm.gIsFinite(vec.y) || !Algorithm.gIsFinite(vec.z)) {
			throw new ParseException("invalid '" + what + "\"", it.getIndex());
		}
		if (direction && vec.sqdist() < 1e-20) {
			throw new ParseException("'" + what + "' must not be zero",
				it.getIndex());
		}
	}

	/**
	 * Check the format an SKP version string.
	 */
	private static String checkSKPVersion(final String str)
		throws IllegalArgumentException
	{
		// Rejects an empty string and any character that fails CType.isAsciiGraph. The checked
		// string is later passed to the converter after "-version".
		final int len = str.length();
		if (len == 0) {
			throw new IllegalArgumentException("empty SKP version");
		}
		for (int i = 0; i < len; ++i) {
			if (!CType.isAsciiGraph(str.charAt(i))) {
				throw new IllegalArgumentException(
					"invalid character in SKP version");
			}
		}
		return str;
	}

	private static void validateURI(final URI uri)
		throws ArgumentException
	{
		if (!uri.isAbsolute()) {
			throw new ArgumentException("uri", "URI must be absolute");
		}
		if (uri.isOpaque()) {
			throw new ArgumentException("uri", "URI must be hierarchical");
		}
		if (uri.getQuery() != null) {
			throw new ArgumentException("uri",
				"URI must not have a query component");
		}
		if (uri.getFragment() != null) {
			throw new ArgumentException("uri",
				"URI must not have a fragment component");
		}
	}

	private static void
		addNonEmpty(final List<String> arguments, final String str)
	{
		if (!str.isEmpty()) {
			arguments.add(str);
		}
	}

	private static void mdUpdate(final MessageDigest md, boolean v)
	{
		// Booleans are hashed as a single byte, 1 or 0.
		md.update((byte)(v ? 1 : 0));
	}

	private static void mdUpdate(final MessageDigest md, int v)
	{
		// Four bytes, big-endian. For example, 0x01020304 feeds bytes 01, 02, 03, 04.
		md.update((byte)(v >>> 24));
		md.update((byte)(v >>> (24 - Byte.SIZE)));
		md.update((byte)(v >>> (24 - 2 * Byte.SIZE)));
		md.update((byte)v);
	}

	private static void mdUpdate(final MessageDigest md, double v)
	{
		// Hashes the raw bits, high half first. doubleToLongBits collapses every NaN to one value,
		// but 0.0 and -0.0 still hash differently.
		final long bits = Double.doubleToLongBits(v);
		mdUpdate(md, (int)(bits >>> Integer.SIZE));
		mdUpdate(md, (int)bits);
	}

	private static void mdUpdate(final MessageDigest md, final String v)
	{
		final int len = v.length();
		// The UTF-16 length prefix keeps neighbouring strings apart: ["ab","c"] and ["a","bc"]
		// hash differently. Characters below 128 become single bytes; from the first other
		// character on, the rest of the string is UTF-8 encoded.
		mdUpdate(md, len);
		for (int i = 0; i < len; ++i) {
			final var c = v.charAt(i);
			if (c >= 128) {
				final byte [] bytes = v.substring(i).getBytes(StandardCharsets.UTF_8);
				md.update(bytes);
				break;
			}
			md.update((byte)c);
		}
	}

	private static void mdUpdate(final MessageDigest md, final Enum<?> v)
	{
		// A null enum hashes as -1, which no ordinal can produce.
		mdUpdate(md, v == null ? -1 : v.ordinal());
	}

	private static void mdUpdate(final MessageDigest md, final ServerBase v)
	{
		// A presence byte first, so a null server base cannot collide with any URI string.
		if (v == null) {
			mdUpdate(md, false);
		}
		else {
			mdUpdate(md, true);
			mdUpdate(md, v.toURI().toASCIIString());
		}
	}

	private static void mdUpdate(final MessageDigest md, final List<String> v)
	{
		// The element count comes first, so an empty list and a missing list entry hash
		// differently.
		mdUpdate(md, v.size());
		for (var s : v) {
			mdUpdate(md, s);
		}
	}

	private static void mdUpdate(final MessageDigest md, final Path v)
	{
		// A presence byte first, as for ServerBase, so null differs from any path string.
		if (v == null) {
			mdUpdate(md, false);
		}
		else {
			mdUpdate(md, true);
			mdUpdate(md, v.toString());
		}
	}

	static private final Format DEFAULT_FORMAT = Format._3DS;

	/**
	 * Preview option keys accepted only by PEC. The constructor forwards them to the preview
	 * setup, and getId covers them through that setup's digest.
	 */
	static private final Set<String> s_pecPreviewOptions =
		Immutable.asSet(
			"preview.width",
			"preview.height",
			"preview.resample",
			"preview.quality",
			"preview.ambient",
			"preview.background",
			"preview.renderMode",
			"preview.enableShaders",
			"preview.fadeBorder",
			"preview.shadowPlane",
			"preview.shadowPlane.border",
			"preview.shadowPlane.color",
			"preview.shadowPlane.smoothness",
			"preview.shadowPlane.mirror",
			"preview.shadowPlane.colorMode",
			"preview.shadowPlane.mapSize",
			"preview.shadowPlane.filter",
			"preview.shadowPlane.maxHeight",
			"preview.shadowPlane.radius",
			"preview.shadowPlane.intensity",
			"preview.shadowPlane.samples",
			"preview.zoom",
			"preview.alpha",
			"preview.beta",
			"preview.projectionMode");

	/**
	 * Compared against lower-cased suffixes in getCompressionLevel.
	 */
	static private final Set<String> NO_COMPRESSION_SUFFIXES =
		Collections.unmodifiableSet(new SortedArraySet(
			Arrays.asList("jpg", "jpeg", "png")));

	private final Session m_session;
	private Format m_format;
	private ImmutableList<String> m_suppOptKeys;
	private boolean m_hideSubArticles = false;
	private String m_layerControl = "";
	private boolean m_centerXZ = false;
	/**
	 * A value of 1 means no "-scale" argument is emitted.
	 */
	private double m_scale = 1.0;
	private boolean m_textures = false;
	/**
	 * True by default, but setFormat sets it to false for IGXC and OBJ.
	 */
	private boolean m_materials = true;
	private boolean m_textureToColor = false;
	/**
	 * Null means "use the format default" as computed by no2D().
	 */
	private Boolean m_no2D = null;
	private boolean m_no3D = false;
	private boolean m_dwgSymbol = false;
	/**
	 * -1 means not given. The constructor turns it into 0 for every format except PEC, L3D and
	 * GLDF.
	 */
	private int m_comprLevel = -1;
	private boolean m_duplicateFaces = false;
	private Resolution m_resolution = Resolution.Default;
	private boolean m_empty = true;
	private boolean m_use3DProxies = true;
	private boolean m_saveR17Format = true;
	private boolean m_saveDXF = false;
	private boolean m_annotation = false;
	private boolean m_acadColorIndex = false;
	private boolean m_edwg = false;
	private Path m_layerRules = null;

	/**
	 * Empty means no "-version" argument; a non-empty value has already passed checkSKPVersion.
	 */
	private String m_skpVersion = "";

	private boolean m_shortMatNames = false;

	private ImmutableList<String> m_geoExts = Immutable.emptyList();

	private ImmutableList<String> m_imgExts = Immutable.emptyList();

	private HierarchyMode m_hierarchyMode;

	private boolean m_obxEnabled = false;

	private Charset m_obxEncoding = StandardCharsets.UTF_8;

	private boolean m_omitPriceData = false;

	private boolean m_edges = false;

	private Path m_preview = null;

	private boolean m_previewEnabled = false;

	private boolean m_dwgEnabled = false;

	/**
	 * The raw "key=value" preview options, in order. The list is null until the first one is
	 * added, and clones share it.
	 */
	private ArrayList<String> m_previewOptions;

	/**
	 * Built only when preview.enabled=true; otherwise getPreviewImageSetup returns null.
	 */
	private ImageExportSetup m_previewSetup;

	private String m_pecCamera = "";

	private boolean m_cameras = false;

	private boolean m_revit = false;

	private boolean m_staticMaterials = false;

	private boolean m_ofmlMaterials = false;

	private boolean m_layers = false;

	private boolean m_compactJSON = false;

	private boolean m_jsonArrays = false;

	private boolean m_crc128 = false;

	private boolean m_basketIds = false;

	/**
	 * 0 means unset. Any nonzero value is at least 16.
	 */
	private int m_maxImageSize = 0;

	/**
	 * Null means no "-scaleFilter" argument.
	 */
	private ScaleFilter m_scaleFilter = null;

	private boolean m_egmVerbose = true;

	private int m_egmIndent = 0;

	private boolean m_ascii = false;

	private boolean m_texTrans = false;

	/**
	 * Null unless passed to the constructor or set by a "serverBase=" option.
	 */
	private ServerBase m_serverBase;

	private GLDFInfo m_gldfInfo;

	private ImmutableList<LightEmittingObject> m_lightEmittingObjects;

	/**
	 * The cached result of getId. Null means the id has not been computed yet or was invalidated
	 * by setHideSubArticles.
	 */
	private URI m_id;

}
