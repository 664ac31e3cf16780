/*
 * Builds a GLDF product package from a template product XML. loadTemplate parses the template into
 * an XMLDocument whose ID registry is shared by every later step, and it must run first:
 * setLanguages, applyGLDFInfo, writeProductXML and writeGLDF throw IllegalStateException until it
 * has succeeded. applyGLDFInfo fills the header, clones and parameterizes general definitions,
 * fills product metadata and the variant, and gives the variant its geometry with emitter
 * references. It then rebuilds and checks the general definition lists. writeProductXML writes
 * only the XML, while writeGLDF writes a ZIP holding every referenced local file plus product.xml.
 */
package egr.eai.impl.product.gldf;

import egr.eai.exceptions.ArgumentException;
import egr.eai.exceptions.XMLSchemaException;
import egr.eai.fw.IApplication;
import egr.eai.fw.ILogger;
import egr.eai.fw.ISession;
import egr.eai.fw.LOG_FACILITY;
import egr.eai.fw.LogFacility;
import egr.eai.impl.product.gldf.model.GLDFReader;
import egr.eai.impl.product.gldf.model.GLDFWriter;
import egr.eai.impl.product.gldf.model.Root;
import egr.eai.impl.product.gldf.model.gendefs.ControlGear;
import egr.eai.impl.product.gldf.model.gendefs.ControlGears;
import egr.eai.impl.product.gldf.model.gendefs.EmitterDefinition;
import egr.eai.impl.product.gldf.model.gendefs.FileDefinition;
import egr.eai.impl.product.gldf.model.gendefs.FileDefinitions;
import egr.eai.impl.product.gldf.model.gendefs.FileType;
import egr.eai.impl.product.gldf.model.gendefs.GeneralDefinition;
import egr.eai.impl.product.gldf.model.gendefs.GeneralDefinition.DefinitionKind;
import egr.eai.impl.product.gldf.model.gendefs.GeneralDefinitions;
import egr.eai.impl.product.gldf.model.gendefs.GeometryFileReference;
import egr.eai.impl.product.gldf.model.gendefs.LightSource;
import egr.eai.impl.product.gldf.model.gendefs.LightSources;
import egr.eai.impl.product.gldf.model.gendefs.ModelGeometry;
import egr.eai.impl.product.gldf.model.header.Header;
import egr.eai.impl.product.gldf.model.proddefs.Geometry;
import egr.eai.impl.product.gldf.model.proddefs.ModelEmitterReference;
import egr.eai.impl.product.gldf.model.proddefs.ModelGeometryReference;
import egr.eai.impl.product.gldf.model.proddefs.ProductDefinitions;
import egr.eai.impl.product.gldf.model.proddefs.ProductMetaData;
import egr.eai.impl.product.gldf.model.proddefs.ProductNumber;
import egr.eai.impl.product.gldf.model.proddefs.Variant;
import egr.eai.impl.product.gldf.model.proddefs.Variants;
import egr.eai.impl.product.gldf.model.types.Decoder;
import egr.eai.impl.product.gldf.model.types.Description;
import egr.eai.impl.product.gldf.model.types.Name;
import egr.eai.impl.product.gldf.model.types.ParameterizedElement;
import egr.eai.impl.product.gldf.model.types.XMLDocument;
import egr.eai.impl.product.gldf.model.types.XMLElement;
import egr.eai.ofml.OFMLObjectIteratorException;
import egr.eai.product.gldf.ContentType;
import egr.eai.product.gldf.GLDFException;
import egr.eai.product.gldf.GLDFExporterFactory;
import egr.eai.product.gldf.GeometryFile;
import egr.eai.product.gldf.IGLDFExporter;
import egr.eai.product.gldf.ILocalFileResolver;
import egr.eai.product.gldf.IProductData;
import egr.eai.product.gldf.IVariantData;
import egr.eai.product.gldf.info.GLDFInfo;
import egr.eai.product.gldf.info.GeneralDefSpec;
import egr.eai.product.gldf.info.LightEmittingObject;
import egr.eai.product.gldf.info.ParameterSet;
import egr.eai.product.gldf.info.ProductMetadataParams;
import egr.eai.product.gldf.info.VariantParams;
import egr.eai.util.Logger;
import egr.eai.util.TranslationMap;
import egr.eai.util.xml.XML;
import egr.eai.util.xml.XMLWriter;
import egr.eai.util.xml.XSDateTime;
import egr.epr.LanguageTag;
import egr.epr.MDChecksum;
import egr.generic.Digest;
import egr.generic.DispRef;
import egr.generic.Immutable;
import egr.generic.LanguageTags;
import egr.generic.NullArgumentException;
import egr.generic.Pair;
import egr.generic.SortedArraySet;
import egr.generic.Util;
import egr.generic.io.MemoryInputStream;
import egr.generic.io.MemoryOutputStream;
import egr.generic.io.Paths;
import egr.generic.zip.ZipArchiveIOException;
import egr.generic.zip.ZipEntry;
import egr.generic.zip.ZipEntryIOException;
import egr.generic.zip.ZipEntryNameException;
import egr.generic.zip.ZipFormatException;
import egr.generic.zip.ZipWriter;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.channels.FileChannel;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.OptionalInt;
import java.util.UUID;
import java.util.function.Function;
import java.util.zip.Deflater;

import javax.xml.stream.XMLStreamException;

public class GLDFExporter implements IGLDFExporter {
	
	private final IApplication m_app;
	private final ISession m_session;
	private final ILogger m_logger;
	
	/**
	 * Starts as the application's effective product data languages without their default, and is
	 * replaced by setLanguages; every ProductNumber, Name and Description built here uses this
	 * list.
	 */
	private LanguageTags m_languages;
	/**
	 * Starts as the first entry of m_languages; applyGLDFInfo writes it into the header.
	 */
	private LanguageTag m_defaultLanguage;
	/**
	 * Null until loadTemplate succeeds; holds the root element and the ID registry that
	 * resolveIdRef, registerID and allocateNewId work on.
	 */
	private XMLDocument<Root> m_productDoc;
	/**
	 * Serial counter for allocateNewId, shared by every generated ID and never reset, so serials
	 * keep rising across applyGLDFInfo calls on the same instance.
	 */
	private int m_nextIdSerial = 1;

	/**
	 * Private, so instances come only from Factory, which wraps them in a DispRef.
	 */
	private GLDFExporter(IApplication app, ISession session)
	{
		m_app = app;
		m_session = session;
		m_languages = LanguageTags.fromStrings(app.getLocale().getEffectiveProductDataLanguages().withoutDefault().iterator());
		m_defaultLanguage = m_languages.get(0);
		LogFacility logFacility = LOG_FACILITY.get();
		// The logger is bound to the session when there is one, otherwise to the application.
		m_logger = (session != null ? Logger.get(m_session, logFacility) : Logger.get(m_app, logFacility));
		
	}
	
	private void dispose() {
		
	}

	@Override
	public void loadTemplate(Path templatePath) throws GLDFException {
		
		// The path must name a file; a null path or an empty file name is rejected before any I/O.
		if (templatePath == null)
			throw new NullArgumentException("path");
		else if (templatePath.getFileName() == null || Paths.gIsEmptyPath(templatePath))
			throw new IllegalArgumentException("path: no or empty file name");

		try (InputStream input = Files.newInputStream(templatePath)) {
			XMLDocument<Root> doc = new XMLDocument<Root>();
			GLDFReader reader = new GLDFReader(doc, XML.newXMLStreamReader(input));
			String tag;
			// An input without any start element skips straight to validation with no root element
			// set.
			if ((tag = reader.nextStartElementTag()) != null) {
				switch (tag) {
				 
				case "Root":
					doc.setRootElement(reader.readElement(Root::new));
					// After Root only miscellaneous content may follow up to the end of the
					// document.
					reader.skipMiscToEndOfDocument();
					break;
					
				default:
	                throw reader.newSchemaException("unexpected root element");
				}
			}
			doc.validate(reader);
			
			// Assigned only after parsing and validation succeed, so a failed load keeps any
			// previously loaded template.
			m_productDoc = doc;

		} catch (IOException | XMLStreamException | XMLSchemaException e) {
			throw new GLDFException(e, "failed to load template %s", templatePath);
		}
	} 
	
	@Override
	public void setLanguages(LanguageTags languages, Optional<LanguageTag> defaultLanguage)
			throws ArgumentException 
	{
		// The template check comes last because the fallback below reads the template header's
		// default language.
		if (languages == null)
			throw new NullArgumentException("languages");
		else if (defaultLanguage == null)
			throw new NullArgumentException("defaultLanguage");
		else if (languages.isEmpty())
			throw new ArgumentException("languages", "must not be empty");
		else if (m_productDoc == null)
			throw new IllegalStateException("template not loaded yet");
		
		if (defaultLanguage.isPresent()) {
			if (!languages.contains(defaultLanguage.get()))
				throw new ArgumentException("defaultLanguage", "not found in 'languages'");
			
		} else {
			// Without an explicit default, the header's default is kept if it is in the list, else
			// the first language is used; e.g. languages [de, en] with header default fr gives de,
			// with header en gives en.
			Optional<LanguageTag> fallbackDefaultLanguage = getHeader().getDefaultLanguage();
			
			if (!fallbackDefaultLanguage.isPresent() || !languages.contains(fallbackDefaultLanguage.get()))
				fallbackDefaultLanguage = Optional.of(languages.get(0));
			
			defaultLanguage = fallbackDefaultLanguage;
		}

		m_languages = languages;
		m_defaultLanguage = defaultLanguage.get();
	}

	@Override
	public void applyGLDFInfo(GLDFInfo gldfInfo, IProductData productData, IVariantData variantData)
			throws GLDFException 
	{
		if (gldfInfo == null)
			throw new NullArgumentException("gldfInfo");
		else if (variantData == null)
			throw new NullArgumentException("variantData");
		else if (m_productDoc == null)
			throw new IllegalStateException("template not loaded yet");

		// These header fields are overwritten on every call; the unique GLDF ID is a fresh random
		// UUID, so two exports of the same data never share it.
		Header header = getHeader();
		header.setFormatVersion(1, 0, OptionalInt.of(3));
		header.setCreatedWithApplication(getApplicationNameAndVersion());
		header.setDefaultLanguage(Optional.of(m_defaultLanguage));
		header.setGldfCreationTimeCode(XSDateTime.now());
		header.setUniqueGldfId(UUID.randomUUID().toString());

		setParameters(getHeader(), gldfInfo.getHeaderInfo());
		// General definitions are processed before the variants because constructEmitterReference
		// resolves LEO emitter IDs through the registry, including IDs of clones registered here.
		processGeneralDefSpecs(gldfInfo.getGeneralDefSpecs());
		processProductMetadata(productData, gldfInfo.getProductMetadata());
		// The single variant is wrapped in one-element lists because processVariants takes
		// parallel lists of variant data and parameters.
		processVariants(Immutable.singletonList(variantData), Immutable.singletonList(gldfInfo.getVariantData()));
		
		Root root = m_productDoc.getRootElement();
		// The definition lists are emptied and every GeneralDefinition ID is dropped from the
		// registry before Deduplicator and GeneralDefinitionListsBuilder run over the root.
		root.getGeneralDefinitions().clear();
		m_productDoc.unregisterIf((String id, XMLElement elem) -> elem instanceof GeneralDefinition);
		new Deduplicator(this, root).run();
		new GeneralDefinitionListsBuilder(root).run();
		
		// Runs only after the lists are rebuilt, so it checks the definitions as they will be
		// written.
		validateDefinitions(root.getGeneralDefinitions());
	}
	
	@Override
	public void writeProductXML(Path path) {
		
		if (m_productDoc == null)
			throw new IllegalStateException("template not loaded yet");
		
		// Resources close in reverse order, so the XMLWriter is closed before the file stream.
		try (OutputStream output = Files.newOutputStream(path);
				XMLWriter writer = new XMLWriter(output)) 
		{
			new GLDFWriter(writer).writeElement(getRoot());

		} catch (IOException e) {
			// I/O failures are logged and not rethrown, so the caller gets no error signal from
			// this method.
			log().err(e, "failed to write product XML");
		}
	}

	@Override
	public void writeGLDF(Path path, ILocalFileResolver resolver, int compressionLevel) 
			throws ArgumentException, GLDFException 
	{
		if (path == null)
			throw new NullArgumentException("path");
		else if (path.getFileName() == null || Paths.gIsEmptyPath(path))
			throw new IllegalArgumentException("path: no or empty file name");
		else if (resolver == null)
			throw new NullArgumentException("resolver");
		else if (m_productDoc == null)
			throw new IllegalStateException("template not loaded yet");
		
		// A bare file name has no parent, so the temporary file goes into the current directory.
		Path dirPath = path.getParent();
		if (dirPath == null)
			dirPath = Paths.gGetCurrentDirectory();
		else if (!Files.isDirectory(dirPath))
			throw new ArgumentException("path", "parent is not a directory");
		
		Path temporaryPath;
		try {
			// The temporary file sits in the target's directory so the final move is a rename on
			// the same file system and the target is replaced only by a complete archive.
			temporaryPath = Files.createTempFile(dirPath, "gldf-", null);

		} catch (IOException e1) {
			throw new GLDFException(e1, "failed to create temporary (GLDF) file in %s", dirPath); 
		}
		
		try {

			try (ZipWriter zw = createZip(temporaryPath)) {
				// The caller's level replaces the best-compression default set in createZip.
				zw.setDefaultCompressionLevel(compressionLevel);
				writeGLDF(zw, resolver);
				
			} catch (ZipFormatException e1) {
				throw new GLDFException("ZIP format limit exceeded: %s", e1.getMessage()); 

			} catch (ZipArchiveIOException e1) {
				// Closing the writer at the end of the try finishes the archive; failures while
				// doing so arrive here.
				throw new GLDFException(e1, "failed to finish writing %s", temporaryPath); 
			}

			try {
				Files.move(temporaryPath, path, StandardCopyOption.REPLACE_EXISTING);

			} catch (IOException e1) {
				throw new GLDFException(e1, "failed to move/rename %s to %s", temporaryPath, path); 
			}
			
		} catch (GLDFException | RuntimeException | Error e1) {
			try {
				Files.delete(temporaryPath);

			} catch (IOException e2) {
				e1.addSuppressed(e2);
			}
			throw e1;

		}

	}
	
	/**
	 * Entries are applied in iteration order and the first failure stops the loop, leaving earlier
	 * parameters already set on the target.
	 */
	public void setParameters(ParameterizedElement target, ParameterSet<?> params) throws GLDFException {
		
		for (Map.Entry<String, List<?>> paramSet: params.getParameterSet())
			setParameter(target, paramSet.getKey(), paramSet.getValue());		
	}
	
	/**
	 * Registers the definition under its own current ID.
	 */
	public void register(GeneralDefinition<?> definition) {
		
		registerID(definition.getId(), definition);
	}

	/**
	 * These public registry wrappers exist because this exporter is handed to Decoder and to
	 * GeneralDefinition.setParameters, which work on the same registry.
	 */
	public void registerID(String id, XMLElement elem) {
		
		m_productDoc.registerID(id, elem);
	}
	
	public void unregisterID(String id, XMLElement elem) {
		
		m_productDoc.unregisterID(id, elem);
	}

	public XMLElement resolveIdRef(String id) {
		
		return m_productDoc.resolveIdRef(id);
	}

	public <ElemT extends XMLElement> ElemT resolveIdRef(String id, Class<ElemT> type) throws ClassCastException {
		
		return m_productDoc.resolveIdRef(id, type);
	}
	
	/**
	 * Only the last path component is used as the local file name, so files in different folders
	 * with the same name get the same name here.
	 */
	public FileDefinition newFileDefinition(Path localPath, ContentType contentType) throws ArgumentException {
		
		return newFileDefinition(localPath.getFileName().toString(), 
				contentType, FileType.LocalFileName, Optional.empty());
	}

	public FileDefinition newFileDefinition(String nameOrURL, ContentType contentType, 
			Optional<FileType> fileType, Optional<LanguageTag> language) 
			throws ArgumentException 
	{
		if (fileType.isEmpty()) {
			if (nameOrURL.indexOf('/') == -1)
				fileType = Optional.of(FileType.LocalFileName);
			
			else if (nameOrURL.regionMatches(true, 0, "https://", 0, 8)
					|| nameOrURL.regionMatches(true, 0, "http://", 0, 7))
				fileType = Optional.of(FileType.URL);
			
			else 
				throw new ArgumentException("type", "unable to guess");
		}
		
		return newFileDefinition(nameOrURL, contentType, fileType.get(), language);
	}
	
	public FileDefinition newFileDefinition(String nameOrURL, ContentType contentType, 
			FileType fileType, Optional<LanguageTag> language) 
			throws ArgumentException 
	{
		String fileNameOrURL;
		try {
			// A validation error is relabelled with this method's parameter name before it is
			// rethrown.
			fileNameOrURL = FileDefinition.validate(fileType, nameOrURL, false);

		} catch (ArgumentException e) {
			e.setParamName("nameOrURL");
			throw e;
		}
		
		// The ID is the content type's category, then "-file", then a serial, so category c yields
		// c-file.N.
		String id = allocateNewId(contentType.getCategory(), "-file");
		FileDefinition fd = new FileDefinition(id, contentType, fileType, fileNameOrURL);
		m_productDoc.registerID(id, fd);
		
		return fd;
	}
	
	/**
	 * The factory receives the freshly allocated ID, which is registered together with the
	 * returned definition; with prefix "geometry" and serial 1 free this gives "geometry.1".
	 */
	public <DefT extends GeneralDefinition<DefT>> DefT newDefinition(
			String idPrefix, Function<String, DefT> factory) 
	{
		String id = allocateNewId(idPrefix, "");
		DefT def = factory.apply(id);
		m_productDoc.registerID(id, def);
		return def;
	}

	/**
	 * The definition's current ID becomes the prefix, so an ID x is replaced by x.N, and the new
	 * ID is registered.
	 */
	public void ensureUniqueId(GeneralDefinition<?> def) {
		
		String idPrefix = def.getId();
		String id = allocateNewId(idPrefix, "");
		def._setId(id);
		m_productDoc.registerID(id, def);
	}
	
	
//
// Processing helpers
//
	
	private void processGeneralDefSpecs(List<GeneralDefSpec> gds) throws GLDFException {
		
		// Sorting also checks IDs, templates and duplicates, so errors of that kind surface before
		// anything is cloned.
		List<GeneralDefSpec> defSpecs = getSortedGeneralDefSpecs(gds);
		
		// IDs of specs that clone a template must not exist yet; all of them are checked before
		// the first clone, so a clash leaves the document unchanged.
		for (GeneralDefSpec spec: defSpecs) {
			String tmplID = spec.getTemplateId();
			if (!tmplID.isEmpty()) {
				String headerID = spec.getId();	
				XMLElement elem = m_productDoc.resolveIdRef(headerID);
				if (elem != null)
					throw new GLDFException("ID '%s' alread in use by element of type %s", headerID, elem.getClass().getSimpleName());				
			}
		}
		
		// In sorted order a clone's template spec always comes first, so a template defined by
		// another spec is already cloned and parameterized when it is cloned in turn.
		for (GeneralDefSpec spec: defSpecs) {
			String id = spec.getId();
			String tmplId = spec.getTemplateId();
			GeneralDefinition<?> target;
			
			if (tmplId.isEmpty())
				target = getGeneralDefinition(id); 
			else {
				// The clone takes the spec's ID and is registered at once so later specs can use
				// it as their template.
				target = getGeneralDefinition(tmplId).clone(id);
				m_productDoc.registerID(id, target);
			}
			
			target.setParameters(this, spec.getParameterSets());
		}
		
	}
	
	
	/**
	 * Orders specs so every template comes before its clones and then groups them by
	 * DefinitionKind; zero or one spec is returned unchecked.
	 */
	private List<GeneralDefSpec> getSortedGeneralDefSpecs(List<GeneralDefSpec> gds) throws GLDFException {
		
		int size = gds.size();
		if (size <= 1)
			return gds;
		
		ArrayList<Pair<GeneralDefSpec, DefinitionKind>> visited = new ArrayList<>(); 
		ArrayList<GeneralDefSpec> unvisited = new ArrayList<>(gds);
		HashMap<String, DefinitionKind> seenIDs = new HashMap<>();

		// First pass: specs without a template ID modify an existing definition, whose kind is
		// read from the document; a repeated ID is an error.
		for (Iterator<GeneralDefSpec> it = unvisited.iterator(); it.hasNext();) {
			GeneralDefSpec spec = it.next();
			if (spec.getTemplateId().isEmpty()) {
				String id = spec.getId();
				GeneralDefinition<?> def = getGeneralDefinition(id);
				DefinitionKind defKind = def.getKind();
				if (seenIDs.putIfAbsent(id, defKind) != null)
					throw new GLDFException("duplicate ID '%s'", id);
				visited.add(new Pair<GeneralDefSpec, DefinitionKind>(spec, defKind));
				it.remove();
			}
		}
		
		// Second pass: specs whose template ID already exists in the template document.
		for (Iterator<GeneralDefSpec> it = unvisited.iterator(); it.hasNext();) {
			GeneralDefSpec spec = it.next();			
			String tmplID = spec.getTemplateId();
			if (m_productDoc.isKnownID(tmplID)) {				
				GeneralDefinition<?> def = getGeneralDefinition(tmplID);
				DefinitionKind defKind = def.getKind();
				String id = spec.getId();
				if (seenIDs.putIfAbsent(id, defKind) != null)
					throw new GLDFException("duplicate ID '%s'", id);
				visited.add(new Pair<GeneralDefSpec, DefinitionKind>(spec, defKind));
				it.remove();
			}
		}
		
		// Remaining specs clone another spec's definition and are taken in repeated passes as
		// their template's ID becomes known; e.g. C on B and B on A with A done takes B in one
		// pass and C in the next.
		while (!unvisited.isEmpty()) {
			boolean progress = false;
			
			for (Iterator<GeneralDefSpec> it = unvisited.iterator(); it.hasNext();) {
				GeneralDefSpec spec = it.next();
				DefinitionKind defKind = seenIDs.get(spec.getTemplateId());
				if (defKind == null)
					continue;
				
				String id = spec.getId();
				if (seenIDs.putIfAbsent(id, defKind) != null)
					throw new GLDFException("duplicate ID '%s'", id);
				visited.add(new Pair<GeneralDefSpec, DefinitionKind>(spec, defKind));
				it.remove();
				progress = true;
			}
			
			// A pass that takes nothing means a template ID names neither a document element nor a
			// spec, or the specs form a cycle.
			if (!progress)
				throw new GLDFException("unknown ID '%s'", unvisited.get(0).getTemplateId());
		}
		
		// List.sort is stable, so within one kind the dependency order built above is kept.
		visited.sort((Pair<GeneralDefSpec, DefinitionKind> l, Pair<GeneralDefSpec, DefinitionKind> r) -> {
			return l.getSecond().compareTo(r.getSecond());
		});
		
		return Immutable.map(visited, Pair::getFirst);
	}
	
	/**
	 * Fields already set in the template win; product data only fills empty ones, and the metadata
	 * parameters are applied last.
	 */
	private void processProductMetadata(IProductData productData, ProductMetadataParams mdParams) throws GLDFException {

		ProductMetaData md = getProductDefinitions().getProductMetaData();
		
		if (!md.getProductNumber().hasContent()) {
			String productNumber = productData.getProductNumber();
			md.setProductNumber(new ProductNumber(m_languages, productNumber));
		}
		
		if (!md.getName().hasContent()) {
			TranslationMap productName = productData.getName();
			md.setName(new Name(m_languages, productName));
		}
		
	 	Optional<Description> mdDescription = md.getDescription();
	 	if ((mdDescription.isEmpty()) || !(mdDescription.get().hasContent())) {
	 		TranslationMap description = productData.getDescription();
	 		try {
		 		// A description that Description rejects is dropped silently and the field stays
		 		// empty.
		 		md.setDescription(Optional.of(new Description(m_languages, description)));
	 		} catch (GLDFException ignore){ /* description content invalid, do not set */ }
	 	}
	 	
	 	if (md.getUniqueProductId().isEmpty()) {
	 		String uniqueProductId = productData.getUniqueProductId();
	 		// Without a unique ID from the product data, one is hashed from the brand and the
	 		// product numbers, which are already filled in above.
	 		if (uniqueProductId.isEmpty())
	 			uniqueProductId = computeUniqueProductId(md, productData.getBrand());
	 		
	 		md.setUniqueProductId(uniqueProductId);
	 	}
	 	
		setParameters(md, mdParams);
	}
	
	private void processVariants(List<IVariantData> allVariantData, List<VariantParams> allVariantParams) throws GLDFException {
		
		int variantCount = allVariantParams.size();
		// Checked only when assertions are enabled.
		assert(allVariantData.size() == variantCount);
		Variants variants = m_productDoc.getRootElement().getProductDefinitions().getVariants();
		// The callback returns a registered clone of the Variant it is given, with that variant's
		// ID plus a fresh serial as ID.
		variants.adjustVariantCount(variantCount, (Variant v) -> {
			String id = allocateNewId(v.getId(), "");
			Variant newVariant = v.clone(id);
			m_productDoc.registerID(id, newVariant);
			return newVariant;
		});
		
		// Variant data and parameters are paired by index with the variant elements.
		for (int i = 0; i < variantCount; i++)
			processVariant(variants.getElement(i), allVariantData.get(i), allVariantParams.get(i));		
	}
	
	private void processVariant(Variant variant, IVariantData varData, VariantParams varParams) throws GLDFException {
		
		{
			Optional<ProductNumber> productNumber = variant.getProductNumber();
			if (productNumber.isEmpty() 
					|| !productNumber.get().hasContent()) 
			{
				String pn = varData.getProductNumber();
				Optional<ProductNumber> newPN;

				// An empty product number leaves the variant with no product number element.
				if (pn.isEmpty())
					newPN = Optional.empty();
				else
					newPN = Optional.of(new ProductNumber(m_languages, pn));
				
				variant.setProductNumber(newPN);
			}
		}
		
		if (!variant.getName().hasContent()) {
			TranslationMap name = varData.getName();
			variant.setName(new Name(m_languages, name));
		}
		
		{ 
	 		Optional<Description> descriptionOpt = variant.getDescription();
	 		if (descriptionOpt.isEmpty() 
	 				|| !descriptionOpt.get().hasContent()) 
	 		{
		 		TranslationMap description = varData.getDescription();
		 		try {
		 			variant.setDescription(Optional.of(
		 					new Description(m_languages, description)));

		 		} catch (GLDFException ignore) {
		 			// description content invalid, do not set
		 		}
	 		}
		}
		
		// Parameters are applied after the defaults, so they act on the filled fields.
		setParameters(variant, varParams);
	
		List<LightEmittingObject> leos;
		try {
			leos = varParams.getLightEmittingObjects();
			
		} catch (OFMLObjectIteratorException e) {
			throw new GLDFException(e, "failed to decode LEO");
		}
			
		List<GeometryFile> gfs = varData.getGeometryFiles();
		try {
			// The validated list replaces the original and is used from here on.
			gfs = GeometryFile.validate(gfs);

		} catch (NullArgumentException | IllegalArgumentException e) {
			throw new GLDFException("invalid list of geometry files: %s", e.getMessage());
		}
		
		// Geometry files and LEOs must come together: both present or both absent.
		if (gfs.isEmpty() != leos.isEmpty())
			throw new GLDFException(leos.isEmpty() 
					? "geometry file(s) without LEO(s)" 
					: "LEO(s) without geometry file(s)");
	
		if (!gfs.isEmpty()) {
												
			ArrayList<GeometryFileReference> fileRefs = new ArrayList<>(gfs.size());
			for (GeometryFile gf: gfs) {
				FileDefinition fileDef;
				try {
					// Each geometry file gets its own file definition; identical path and content
					// type pairs are written only once later in writeGLDF.
					fileDef = newFileDefinition(gf.path(), gf.contentType());
					
				} catch (ArgumentException e) {
					throw new GLDFException("geometry file has invalid file name ()");
				}
				fileRefs.add(new GeometryFileReference(fileDef, gf.levelOfDetail()));
			}
			
			// One ModelGeometry per variant holds references to all of its geometry files.
			ModelGeometry mg = newDefinition("geometry", (String id) -> {
				return new ModelGeometry(id, fileRefs);
			});
			
			ArrayList<ModelEmitterReference> emitterRefs = new ArrayList<>();
			// Emitter references follow the LEO order.
			for (LightEmittingObject leo: leos)
				emitterRefs.add(constructEmitterReference(leo));
			
			ModelGeometryReference mgr = new ModelGeometryReference(mg, emitterRefs);
			
			variant.setGeometry(new Geometry(mgr));
		}
				
	}
	
	private ModelEmitterReference constructEmitterReference(LightEmittingObject leo) 
			throws GLDFException 
	{
		String leoName = leo.getEmitterObjectExternalName();
		String emitterID = leo.getEmitterId();
		EmitterDefinition emitterDef;
		try {
			// A missing ID yields null, while an element of another type makes the typed lookup
			// throw ClassCastException, reported with the actual type.
			emitterDef = resolveIdRef(emitterID, EmitterDefinition.class);
			if (emitterDef == null)
				throw new GLDFException("LEO '%s' references unknwon emitter ID '%s'", leoName, emitterID);
		} catch (ClassCastException e) {
			throw new GLDFException("emitter ID '%s' specified by LEO '%s' references element of type %s",
					emitterID, leoName, resolveIdRef(emitterID).getClass().getSimpleName()); 
		}
		 
		return new ModelEmitterReference(emitterDef, Optional.empty(), leoName);
	}
	
	private void setParameter(ParameterizedElement ctx, String name, List<?> values) 
			throws GLDFException 
	{
		final char scopeDelimiter = ':';
		
		{
			// A qualified name such as "a:b:p" resolves scope "a", then "b" from it, and leaves
			// "p"; the loop stops once the delimiter found is the last one.
			int lastDel = name.lastIndexOf(scopeDelimiter);
			if (lastDel != -1) {
				// resolve each scope of the qualified name up to the last delimiter
				for (int begin = 0;;) {
					int end = name.indexOf(scopeDelimiter, begin);
					
					String ns = name.substring(begin, end);
					ctx = ctx.resolveScopeReference(ns, true); 
					if (ctx == null)
						throw new GLDFException("%s: unknown scope '%s'", name, ns);
					
					if (end >= lastDel)
						break;
					begin = end + 1;
				}
					
				name = name.substring(lastDel + 1);
			}
		}
		
		// A name not on the current element is looked up in nested scopes; the search fails unless
		// exactly one scope holds it.
		if (!ctx.hasParameter(name)) {
			Deque<String> stack = findScopeForUnqualifiedName(ctx, name);
			for (String ns: stack)
				ctx = ctx.resolveScopeReference(ns, true);
		}
		 
		try {

			// The Decoder walks the value list between beginOfList and endOfList; setParameter
			// returning false means the element has no such parameter.
			Decoder decoder = new Decoder(this, values);
			decoder.beginOfList();
			if (!ctx.setParameter(name, decoder))
				throw new GLDFException("%s: parameter '%s' not found", ctx.getTagName(), name);
			decoder.endOfList();

		} catch (OFMLObjectIteratorException e) {
			throw new GLDFException(e, "%s, parameter %s: invalid value", ctx.getTagName(), name);
		}
	}
	
	/**
	 * Breadth-first search over the scope tree below ctx for elements having the parameter,
	 * returning the scope path from ctx to the single match.
	 */
	private Deque<String> findScopeForUnqualifiedName(ParameterizedElement ctx, String name) 
			throws GLDFException 
	{
		// Each node keeps its parent and the scope name used to reach it, so the path can be
		// rebuilt from the match.
		class Node {
			
			Node(ParameterizedElement target) {
				m_parent = null;
				m_scope = null;
				m_target = target;
			}
			
			Node(Node parent, String scope, ParameterizedElement target) {
				m_parent = parent;
				m_scope = scope;
				m_target = target;
			}
			
			ParameterizedElement getTarget() {
				return m_target;
			}

			String getScope() {
				return m_scope;
			}

			Node getParent() {
				return m_parent;
			}
			
			Node resolve(String scope) {
				// The false flag is passed in place of the true used when setParameter resolves
				// scopes.
				ParameterizedElement target = m_target.resolveScopeReference(scope, false);
				if (target != null)
					return new Node(this, scope, target);
				else
					return null;
			}
			
			private final Node m_parent;
			private final String m_scope;
			private final ParameterizedElement m_target;
		 
		};
		
		Node found = null;
		ArrayDeque<Node> q = new ArrayDeque<>();
		q.add(new Node(ctx));
		
		// Every reachable node is visited even after a match, so a second match at any depth
		// reports ambiguity.
		for (Node node; (node = q.poll()) != null;) {
			ParameterizedElement target = node.getTarget();
			if (target.hasParameter(name)) {
				if (found != null)
					throw new GLDFException("parameter name '%s' is ambigous", name);
					
				found = node;
			}
			
			for (String scope: target.getScopes()) {
				Node newNode = node.resolve(scope);
				if (newNode != null)
					q.add(newNode);
			}
		}
		
		if (found == null)
			throw new GLDFException("unknown parameter name '%s'", name);
		
		ArrayDeque<String> stack = new ArrayDeque<>(4);
	
		// Pushing from the match upward leaves the outermost scope at the head; e.g. ctx to x to y
		// pushes y then x and iterates x, y, the order setParameter resolves them.
		for (Node node = found; node.getParent() != null; node = node.getParent())
			stack.push(node.getScope());
		
		return stack;
	}
	
	private void validateDefinitions(GeneralDefinitions defs) throws GLDFException {
	// validateDefinitions() is called after model building.
		
		Optional<FileDefinitions> fileDefsOpt = defs.getFiles();
		// File definitions need a name or URL, while light sources and control gears need a name
		// with content.
		if (fileDefsOpt.isPresent()) {
			FileDefinitions fileDefs = fileDefsOpt.get();
			for (FileDefinition fd: fileDefs)
				if (fd.getNameOrURL().isEmpty())
					throw new GLDFException("file definition '%s' has no name or URL", fd.getId());
		}
		
		Optional<LightSources> lsDefsOpt = defs.getLightSources();
		if (lsDefsOpt.isPresent()) {
			LightSources lsDefs = lsDefsOpt.get();
			for (LightSource lsd: lsDefs)
				if (!lsd.getName().hasContent())
					throw new GLDFException("light source '%s' has no name", lsd.getId());
		}
		
		Optional<ControlGears> cgDefsOpt = defs.getControlGears();
		if (cgDefsOpt.isPresent()) {
			ControlGears cgDefs = cgDefsOpt.get();
			for (ControlGear cgd: cgDefs)
				if (!cgd.getName().hasContent())
					throw new GLDFException("control gear '%s' has no name", cgd.getId());
		}	
	}
	
	private String allocateNewId(String prefix, String suffix) {
		
		for (;;) {
			// IDs look like prefix, suffix, '.', serial; a serial whose ID is already registered
			// is skipped, e.g. if geometry.5 exists the next try is geometry.6.
			String id = String.format(Locale.ROOT, "%s%s.%d", prefix, suffix, m_nextIdSerial++);
			if (!m_productDoc.isKnownID(id))
				return id;
		}
	}
	
	/**
	 * Gives the application name and version joined by one space.
	 */
	private String getApplicationNameAndVersion() {
		StringBuilder b = new StringBuilder();
		b.append(m_app.getApplicationName());
		b.append(' ');
		b.append(m_app.getVersionName());
		return b.toString();
	}
	
	private String computeUniqueProductId(ProductMetaData md, String brand) {
		
		// The brand and all product numbers in all languages (sorted) are hashed with MD5
		// to compute a unique product ID.
		
		SortedArraySet<String> productNumbers = new SortedArraySet<>();
		// The sorted set drops duplicates and fixes the order, so languages sharing one number add
		// it once and language order does not change the hash.
		for (String pn: (Collection<String>) (Collection<?>) md.getProductNumber().getContent().values())
			productNumbers.add(pn);
		
		MDChecksum checksum = new MDChecksum(Util.gNewMD5MessageDigest());
		checksum.updateUTF8(brand);
		for (String pn: productNumbers)
			checksum.updateUTF8(pn);
		
		return new Digest(checksum).toString();
	}

	
	private ZipWriter createZip(Path targetPath) throws GLDFException {
		
		try {
			// The file is created or truncated; the ZipWriter takes over the channel.
			FileChannel fc = FileChannel.open(targetPath, 
					StandardOpenOption.CREATE,
					StandardOpenOption.TRUNCATE_EXISTING,
					StandardOpenOption.WRITE);

			ZipWriter zip = new ZipWriter(fc);
			zip.setPath(targetPath);
			// Entries default to best compression; writeGLDF then applies the caller's level.
			zip.setDefaultCompression(true);
			zip.setDefaultCompressionLevel(Deflater.BEST_COMPRESSION);
			return zip;
			
		} catch (IOException e) {
			throw new GLDFException(e, "failed to create %s", targetPath);
		}
	}
	
	private void writeGLDF(ZipWriter zip, ILocalFileResolver resolver) throws GLDFException {
	
		// Tracks (local name, content type) pairs so each local file is written once even when
		// several definitions point to it.
		HashSet<Pair<String, ContentType>> seen = new HashSet<>();
		
		Optional<FileDefinitions> defsOpt = getFileDefinitions();
		if (defsOpt.isPresent()) {
			FileDefinitions defs = defsOpt.get();
			for (FileDefinition def: defs) {
				String filePath = def.getLocalFileName();
				// Definitions without a local file name have no archive entry.
				if (filePath.isEmpty())
					continue;
	
				ContentType contentType = def.getContentType();
				if (!seen.add(new Pair<String, ContentType>(filePath, contentType)))
					continue;
					
				InputStream input = resolver.resolveFile(filePath, contentType);
				try {
					writeZipEntry(zip, contentType, filePath, input);
					
				} catch (ZipEntryIOException e) {
					throw new GLDFException(e, "failed to read GLDF resource %s, content type %s", filePath, contentType);
				}
			}
		}
		
		// product.xml is built in memory first so a serialization error never leaves a partial
		// entry in the archive.
		MemoryOutputStream output = new MemoryOutputStream();
		try {
			XMLWriter xmlWriter = new XMLWriter(output);
			new GLDFWriter(xmlWriter).writeElement(getRoot());
			xmlWriter.flush();

		} catch (IOException e) {
			throw new GLDFException(e, "unexpected failure writing product.xml to memory");
		}
		
		try {
			// Written last, at the archive root, with no content type folder.
			writeZipEntry(zip, null, "product.xml", new MemoryInputStream(output));
	
		} catch (ZipEntryIOException e) {
			throw new GLDFException(e, "unexpected failure reading product.xml from memory"); 
		}
	}
	
	private void writeZipEntry(ZipWriter zip, ContentType contentType, String filePath, InputStream content) 
			throws ZipEntryIOException, GLDFException
	{		
		// Typed files go into a folder named after their category, e.g. category c and "lamp.ldt"
		// give "c/lamp.ldt"; a null content type keeps the path unchanged.
		String entryPath = (contentType != null) 
				? String.format(Locale.ROOT, "%s/%s", contentType.getCategory(), filePath)
				: filePath;
				
		try {

			ZipEntry ze = zip.newZipEntry(entryPath, ZipEntry.Type.File);
			// Content known to be compressed is stored without recompressing it.
			if (contentType != null && contentType.isKnownToBeCompressed())
				ze.setCompressed(false);

			zip.writeEntry(ze, content);
			
		} catch (ZipEntryNameException e) {
			// Name errors, size limits and archive write failures each become a GLDFException with
			// their own message.
			throw new GLDFException("%s", e.getMessage());
			/* name error */
		} catch (ZipFormatException e) {
			throw new GLDFException("GLDF entry %s: %s", entryPath, e.getMessage());
			/* too large */
		} catch (ZipArchiveIOException e) {
			throw new GLDFException(e, "failed to write to %s", zip.getPath());
		}
	}
	
	private Header getHeader() {
		
		return getRoot().getHeader();
	}
	
	private Optional<FileDefinitions> getFileDefinitions() {
		
		return getRoot().getGeneralDefinitions().getFiles();
	}
	
	private GeneralDefinition<?> getGeneralDefinition(String id) throws GLDFException {
		
		try {
			// A missing ID yields null and is reported as unknown; an element of another type
			// makes the lookup throw ClassCastException, reported with both type names.
			GeneralDefinition<?> target = m_productDoc.resolveIdRef(id, GeneralDefinition.class);
			if (target == null)
				throw new GLDFException("unknown ID '%s'", id);
			return target;

		} catch (ClassCastException e) {
			throw new GLDFException("element with ID '%s' has wrong type (expected %s, actual %s)", id,
					GeneralDefinition.class.getSimpleName(), m_productDoc.resolveIdRef(id).getClass().getSimpleName());
		}
	}
	
	private ProductDefinitions getProductDefinitions() {
		
		return getRoot().getProductDefinitions();
	}

	private Root getRoot() {

		return m_productDoc.getRootElement();
	}
	
	private ILogger log() {
		
		return m_logger;
	}
	
	/**
	 * Creates exporters bound to an application alone or to a session and its application.
	 */
	public static final class Factory extends GLDFExporterFactory {

		@Override
		protected DispRef<IGLDFExporter> _newInstance(IApplication app) {
			
			if (app == null) throw new NullArgumentException("session");
			
			return makeDispRef(new GLDFExporter(app, null));
		}

		@Override
		protected DispRef<IGLDFExporter> _newInstance(ISession session) {
			
			if (session == null) throw new NullArgumentException("session");
			
			return makeDispRef(new GLDFExporter(session.getApplication(), session));
		}
		
		/**
		 * The wrapper calls dispose when the reference is released.
		 */
		private static DispRef<IGLDFExporter> makeDispRef(GLDFExporter gldfExporter) {
		
			return DispRef.wrap(gldfExporter, GLDFExporter::dispose);
		}
	}
	
}
