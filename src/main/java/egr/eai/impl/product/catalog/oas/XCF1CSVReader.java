/*
 * Reads a catalog package stored as a set of CSV tables into a CatalogBuilder.CatalogData.
 * readCatalog creates one DEFAULT view, then reads structure.csv to build the folder/proxy tree
 * and article.csv to attach typed items. The variant, text and resource tables then annotate those
 * items and nodes, found through an (package, article number, variant key) XCFKey. A line that
 * fails validation raises CatalogDataException and is logged and skipped while the rest of the
 * table is still read. Later tables look up IDs created by earlier ones, so the read order
 * matters. A final cleanup pass drops items and nodes that fail their own checks and registers
 * root nodes with the view.
 */
package egr.eai.impl.product.catalog.oas;

import egr.eai.dsr.IPackage;
import egr.eai.fw.IApplication;
import egr.eai.impl.product.catalog.oas.CatalogBuilder.ArticleItem;
import egr.eai.impl.product.catalog.oas.CatalogBuilder.ContainerItem;
import egr.eai.impl.product.catalog.oas.CatalogBuilder.FolderNode;
import egr.eai.impl.product.catalog.oas.CatalogBuilder.GraphicsItem;
import egr.eai.impl.product.catalog.oas.CatalogBuilder.Image;
import egr.eai.impl.product.catalog.oas.CatalogBuilder.InfoItem;
import egr.eai.impl.product.catalog.oas.CatalogBuilder.Item;
import egr.eai.impl.product.catalog.oas.CatalogBuilder.MetaPlanningItem;
import egr.eai.impl.product.catalog.oas.CatalogBuilder.MethodCallItem;
import egr.eai.impl.product.catalog.oas.CatalogBuilder.Node;
import egr.eai.impl.product.catalog.oas.CatalogBuilder.ProxyNode;
import egr.eai.impl.product.catalog.oas.CatalogBuilder.Resource;
import egr.eai.impl.product.catalog.oas.CatalogBuilder.Text;
import egr.eai.impl.product.catalog.oas.CatalogBuilder.View;
import egr.eai.product.catalog.CatalogDataAccessException;
import egr.eai.product.catalog.ImagePurpose;
import egr.eai.product.catalog.MethodCallType;
import egr.eai.product.catalog.ResourceType;
import egr.eai.product.catalog.TextPurpose;
import egr.eai.product.catalog.VarCodeType;
import egr.eai.util.IDCheck;
import egr.eai.util.PackageId;
import egr.epr.LanguageTag;
import egr.generic.Strings;

import java.io.IOException;
import java.nio.file.Path;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;

/**
 * Reader for the CSV flavour of the XCF1 format; file lookup, logging and the call/workflow
 * validators come from XCF1Reader.
 */
final class XCF1CSVReader extends XCF1Reader {

	/**
	 * Handed to initFiles together with OPTIONAL_FILES; text.csv and structure.csv are opened here
	 * without a null check, while every optional table read below first checks getFile for null
	 * and returns when the file is absent.
	 */
	private static final String[] REQUIRED_FILES = {
		"article.csv",
		"structure.csv",
		"text.csv"
	};

	private static final String[] OPTIONAL_FILES = {
		"variant.csv",
		"resource.csv",
		"resource_ap.csv",
		"resource_fm.csv",
		"resource_zn.csv",
		"addable.csv",
		"addgroup.csv",
		"category.csv",
		"cattext.csv",
		"addon.csv"
	};


	XCF1CSVReader(IApplication application, IPackage pkg, Path path) {
		super(application, pkg, path);
	}


	@Override
	void initialize() throws CatalogDataAccessException {
		initFiles(REQUIRED_FILES, OPTIONAL_FILES);
	}

	/**
	 * The order of the reads is required: structure.csv creates nodes and information items, and
	 * article.csv creates the remaining items and sets folder and information visibility.
	 * Variants, texts and resources only attach to IDs that already exist.
	 */
	@Override
	void readCatalog(CatalogBuilder.CatalogData data) throws IOException {
		String viewName = "DEFAULT";
		data.views.put(viewName, new CatalogBuilder.View(viewName, 0, 0));

		readStructureTable(data);
		readArticleTable(data);
		readVariantTable(data);
		readTextTable(data);
		readResourceTable(data);
		readCoResourceTable(data, "AP", "resource_ap.csv");
		readCoResourceTable(data, "FM", "resource_fm.csv");
		readCoResourceTable(data, "ZN", "resource_zn.csv");

		cleanup(data);
	}

	/**
	 * Keeps the chain of open folders in path, with a root element whose node is null at index 0,
	 * so path.size() is one more than the current folder depth. A record at level L is placed
	 * under path[L-1] after popping deeper entries. Example: a folder at level 1 pushes, giving
	 * size 2; a level-2 record then goes under that folder, and a following level-1 record pops
	 * back to the root.
	 */
	private void readStructureTable(CatalogBuilder.CatalogData data) throws IOException {
		PackageId pkgId = getPackage().getPackageId();
		short pkgNum = data.getNumericPackageId(pkgId);
		ArrayList<OASPathElement> path = new ArrayList<>();
		path.add(new OASPathElement(null));

		Path file = getFile("structure.csv");
		try (CSVReaderXCF reader = new CSVReaderXCF(file, getPackage().getEncoding())) {
			// only the first of several consecutive errors is logged
			boolean parsingError = false;
			while (true) {
				StructureRecord rec;
				try {
					rec = readStructureRecord(reader, path.size());
					if (rec == null)
						break;

					// Popping is what closes folders; a level can never exceed path.size(),
					// because readStructureRecord rejects such records.
					while (path.size() > rec.level) {
						path.remove(path.size() - 1);
					}
					XCFKey nodeKey = new XCFKey(pkgId, rec.artNo, rec.varKey);
					OASPathElement parent = path.get(path.size() - 1);
					// Duplicates are checked per parent only; the same key under two different
					// parents is allowed and gets a second node in addNewNode.
					if (!parent.childKeys.add(nodeKey))
						throw reader.newCatalogDataException("duplicate child node");

					Node node = addNewNode(data, pkgNum, reader, rec, parent.node, nodeKey);
					// Only folders open a new level, so a record one level deeper than an article
					// or information line is rejected as an invalid level.
					if (node.getType() == NodeType.Folder) {
						path.add(new OASPathElement(node));
					}
					// A successful record re-arms logging, so the next error after it is reported
					// again.
					parsingError = false;
				}
				catch (CatalogDataException ex) {
					if (!parsingError) {
						parsingError = true;
						logIgnored(ex);
					}
				}
			}
		}
	}

	/**
	 * Returns null at end of input, recognised by an empty field list. currentLevel is
	 * path.size(), so level must lie in 1..currentLevel (and fit a short). Example: with only the
	 * root open (size 1), any level other than 1 is rejected.
	 */
	private StructureRecord readStructureRecord(CSVReaderXCF reader, int currentLevel)
			throws IOException, CatalogDataException {
		List<String> fields = reader.readRecord();
		int fieldCount = fields.size();
		if (fieldCount == 0)
			return null;
		if (fieldCount < 4 || fieldCount > 5)
			throw reader.newCatalogDataException("wrong number of fields");

		String artNo = fields.get(0);
		String varKey = fields.get(1);

		int level;
		XCFItemType type;
		try {
			level = Strings.gParseInt(fields.get(2), 10);
		}
		catch (ParseException ex) {
			throw reader.newCatalogDataException("invalid level '%s'", fields.get(2));
		}
		try {
			type = XCFItemType.fromXCFValue(fields.get(3));
		}
		catch (IllegalArgumentException ex) {
			throw reader.newCatalogDataException("invalid item type '%s'", fields.get(3));
		}
		if (level < 1 || level > Short.MAX_VALUE || level > currentLevel)
			throw reader.newCatalogDataException("invalid level");

		return new StructureRecord(artNo, varKey, type, level);
	}

	/**
	 * iid is the ID bound to the key; the first node for a key uses it as its node ID. A later
	 * occurrence of the same key must have the same item type and gets a fresh node ID, but still
	 * refers to iid as its item. ipos is the CSV line number for nodes under a folder and 0 for
	 * top-level nodes.
	 */
	private Node addNewNode(
			CatalogBuilder.CatalogData data, short pkgNum, CSVReaderXCF reader,
			StructureRecord rec, Node parent, XCFKey nodeKey
	)
	throws CatalogDataException {
		int iid = data.getInternalId(nodeKey);
		Node existingNode = data.nodes.get(iid);

		int nodeId; // a fresh ID is needed if the key is already used by another node

		if (existingNode == null) {
			nodeId = iid; // no collisions
		}
		else {
			XCFItemType nodeType = getXCFItemType(data, existingNode);
			if (rec.type != nodeType)
				throw reader.newCatalogDataException("item type mismatch (was '%s')", nodeType.getXCFValue());

			nodeId = data.getUniqueInternalId();
		}

		int parentId = (parent != null) ? parent.getId() : 0;
		int ipos = (parentId != 0) ? reader.getLineNumber() : 0;

		String restKey = nodeKey.toItemKey();
		String nodeName = nodeKey.toNodeName();
		Node node;
		switch (rec.type) {
		case Folder:
			node = new FolderNode(nodeId, restKey, nodeName, parentId, ipos, iid, iid, pkgNum);
			break;

		// Only the first node of an information key registers the InfoItem; control then falls
		// through so that information lines also become ProxyNodes, like articles.
		case Information:
			if (nodeId == iid) {
				InfoItem info = new InfoItem(true, iid, nodeKey.toItemKey(), pkgNum);
				data.items.put(iid, info);
			}

		case Article:
			node = new ProxyNode(nodeId, restKey, nodeName, parentId, ipos, iid);
			break;

		default:
			throw new AssertionError(rec.type);
		}
		data.nodes.put(nodeId, node);
		return node;
	}

	/**
	 * Recovers the XCF type of a node created earlier: a proxy counts as Information only if its
	 * item is an InfoItem, so a proxy without an item yet counts as Article.
	 */
	private XCFItemType getXCFItemType(CatalogBuilder.CatalogData data, Node node) {
		switch (node.getType()) {
		case Folder:
			return XCFItemType.Folder;

		case CatItemProxy:
			Item item = data.items.get(node.getItemId());
			return (item == null || !(item instanceof InfoItem))
					? XCFItemType.Article
					: XCFItemType.Information;

		default:
			throw new AssertionError(node.getType());
		}
	}

	/**
	 * Runs after readStructureTable, so for a key the map may already hold an information item or
	 * a folder node. For those, the line only supplies the visibility, and a visibility other than
	 * -1 means it was already set, which is a duplicate. Any other key gets a new item whose class
	 * follows the insert mode.
	 */
	private void readArticleTable(CatalogBuilder.CatalogData data) throws IOException {
		PackageId pkgId = getPackage().getPackageId();
		short pkgNum = data.getNumericPackageId(pkgId);

		Path file = getFile("article.csv");
		try (CSVReaderXCF reader = new CSVReaderXCF(file, getPackage().getEncoding())) {
			while (true) {
				ArticleRecord rec;
				try {
					rec = readArticleRecord(reader);
					if (rec == null)
						break;

					XCFKey key = new XCFKey(pkgId, rec.artNo, rec.varKey);
					int id = data.getInternalId(key);
					Item item = data.items.get(id);
					if (item != null) {
						// Items created in this method always get a visibility in 0..63, so a
						// second article line for the same key also ends up as "duplicate key".
						assert item.getType() == ItemType.Info || item.getXCFVisibility() >= 0;
						if (item.getXCFVisibility() != -1)
							throw reader.newCatalogDataException("duplicate key");
						if (rec.insMode != XCFInsertMode.Standard)
							throw reader.newCatalogDataException("information must have insert mode 'S'");

						item.setXCFVisibility(rec.visibility);
						continue;
					}
					Node n = data.nodes.get(id);
					if (n instanceof FolderNode) {
						FolderNode fn = (FolderNode)n;
						if (fn.getXCFVisibility() != -1)
							throw reader.newCatalogDataException("duplicate key");
						if (rec.insMode != XCFInsertMode.Standard)
							throw reader.newCatalogDataException("folder must have insert mode 'S'");

						fn.setXCFVisibility(rec.visibility);
						continue;
					}

					String itemKey = key.toItemKey();
					ItemType itemType = insertModeToItemType(reader, rec);
					switch (itemType) {
					case Article:
						// A result of 0 (for example when the optional seventh field was empty)
						// falls back to the catalog's own package number.
						short artPkgNum = data.getNumericPackageId(rec.artPkgId);
						if (artPkgNum == 0) {
							artPkgNum = pkgNum;
						}
						item = new ArticleItem(true, id, itemKey, pkgNum, artPkgNum, rec.artNo);
						break;

					case Graphics:
						item = new GraphicsItem(true, id, itemKey, pkgNum);
						break;

					case MethodCall:
						MethodCallType mt;
						// Only FunctionCall and MethodCall map to ItemType.MethodCall in
						// insertModeToItemType, so the default branch is not reached for valid
						// input.
						switch (rec.insMode) {
						case MethodCall:
							mt = MethodCallType.Instance;
							break;

						case FunctionCall:
							mt = MethodCallType.Class;
							break;

						default:
							throw new AssertionError(rec.insMode);
						}
						item = new MethodCallItem(true, id, itemKey, pkgNum, mt);
						break;

					case MetaPlanning:
						item = new MetaPlanningItem(true, id, itemKey, pkgNum);
						break;

					case Container:
						item = new ContainerItem(true, id, itemKey, pkgNum);
						break;

					default:
						throw new AssertionError(itemType);
					}
					assert item != null;

					item.setXCFVisibility(rec.visibility);
					data.items.put(id, item);
				}
				catch (CatalogDataException ex) {
					logIgnored(ex);
				}
			}
		}
	}

	/**
	 * Expects 6 or 7 fields; field 3 is not read. Bad category, insert mode or visibility values
	 * only log a warning and use a default. An unparsable article package in field 6 rejects the
	 * whole line.
	 */
	private ArticleRecord readArticleRecord(CSVReaderXCF reader) throws IOException, CatalogDataException {
		List<String> fields = reader.readRecord();
		int fieldCount = fields.size();
		if (fieldCount == 0)
			return null;
		if (fieldCount < 6 || fieldCount > 7)
			throw reader.newCatalogDataException("wrong number of fields");

		String artNo = fields.get(0);
		String varKey = fields.get(1);

		int category;
		try {
			category = (fields.get(2).isEmpty())
					? 0 // substitute for empty category code
					: Strings.gParseInt(fields.get(2));
		}
		catch (ParseException ex) {
			log().warn("%s, line %d: invalid category '%s'",
					reader.getFile(), reader.getLineNumber(), fields.get(2));
			category = 0;
		}

		XCFInsertMode insMode = null;
		try {
			insMode = XCFInsertMode.fromXCFValue(fields.get(4));
		}
		catch (IllegalArgumentException ex) {
			log().warn("%s, line %d: invalid insert mode '%s'",
					reader.getFile(), reader.getLineNumber(), fields.get(4));
			insMode = XCFInsertMode.Standard;
		}

		byte visibility;
		try {
			int v = Strings.gParseInt(fields.get(5), 10);
			// Accepts only values whose bits fit in the low six bits, that is 0..63. Example: 64 &
			// 0x3F is 0, and -1 & 0x3F is 63, so both differ from v and are rejected.
			if ((v & 0x3F) != v)
				throw new ParseException("visibility out of range", 0);
			visibility = (byte)v;
		}
		catch (ParseException ex) {
			log().warn("%s, line %d: invalid visibility '%s'",
					reader.getFile(), reader.getLineNumber(), fields.get(5));
			// The fallback when the field is missing, unparsable or out of range.
			visibility = (byte)15;
		}

		PackageId artPkgId = null;
		if (fieldCount >= 7) {
			String s = fields.get(6);
			if (!s.isEmpty()) {
				try {
					artPkgId = PackageId.parse(s, PackageId.VersionDetail.Any);
				}
				catch (ParseException ex) {
					throw reader.newCatalogDataException("invalid article package '%s'", s);
				}
			}
		}
		return new ArticleRecord(artNo, varKey, category, insMode, visibility, artPkgId);
	}

	/**
	 * Maps the insert mode to the item class built in readArticleTable. Hierarchy, partial
	 * planning and script modes are rejected as unsupported, and every other mode not listed is
	 * rejected as deprecated.
	 */
	private ItemType insertModeToItemType(CSVReaderXCF reader, ArticleRecord artRec)
			throws CatalogDataException {
		switch (artRec.insMode) {
		case FunctionCall:
		case MethodCall:
			return ItemType.MethodCall;

		case Standard:
			return ItemType.Article;

		case Geometry:
			return ItemType.Graphics;

		case MetaPlanning:
			return ItemType.MetaPlanning;

		case PEContainer:
			return ItemType.Container;

		case Hierarchy:
		case PartialPlanning:
		case AutoLispScript:
			throw reader.newCatalogDataException(
					"unsupported insert mode '%s'", artRec.insMode.getXCFValue());

		default:
			throw reader.newCatalogDataException(
					"deprecated insert mode '%s'", artRec.insMode.getXCFValue());
		}
	}

	/**
	 * Optional table of three fields; the key must already name an ArticleItem from article.csv
	 * (insert mode 'S'), and its third field becomes that item's manufacturer variant code.
	 */
	private void readVariantTable(CatalogBuilder.CatalogData data) throws IOException {
		Path file = getFile("variant.csv");
		if (file == null)
			return;

		PackageId pkgId = getPackage().getPackageId();
		try (CSVReaderXCF reader = new CSVReaderXCF(file, getPackage().getEncoding())) {
			while (true) {
				try {
					List<String> fields = reader.readRecord();
					int fieldCount = fields.size();
					if (fieldCount == 0)
						break;
					if (fieldCount != 3)
						throw reader.newCatalogDataException("wrong number of fields");

					String artNo = fields.get(0);
					String varKey = fields.get(1);
					String varCode = fields.get(2);

					int id = data.lookupInternalId(new XCFKey(pkgId, artNo, varKey));
					Item item = data.items.get(id);
					if (item == null)
						throw reader.newCatalogDataException("item not found in article table");
					if (!(item instanceof ArticleItem))
						throw reader.newCatalogDataException("variant code requires item with insert mode 'S'");

					((ArticleItem)item).setVariantCode(VarCodeType.Manufacturer, varCode);
				}
				catch (CatalogDataException ex) {
					logIgnored(ex);
				}
			}
		}
	}

	/**
	 * Required table of four fields: key, language and short text. The key must already be known
	 * as an item or a node, so folders can carry texts too. The text is decoded for its language
	 * and has non-XML characters filtered out before it is stored.
	 */
	private void readTextTable(CatalogBuilder.CatalogData data) throws IOException {
		Path file = getFile("text.csv");

		PackageId pkgId = getPackage().getPackageId();
		try (CSVReaderXCF reader = new CSVReaderXCF(file, getPackage().getEncoding())) {
			while (true) {
				try {
					List<String> fields = reader.readRecord();
					int fieldCount = fields.size();
					if (fieldCount == 0)
						break;
					if (fieldCount != 4)
						throw reader.newCatalogDataException("wrong number of fields");

					String artNo = fields.get(0);
					String varKey = fields.get(1);
					XCFKey key = new XCFKey(pkgId, artNo, varKey);
					int id = data.lookupInternalId(key);
					if (data.items.containsKey(id) == false && data.nodes.containsKey(id) == false)
						throw reader.newCatalogDataException("line not referenced");

					LanguageTag langTag = getLanguageTag(reader, fields.get(2));
					String text = Strings.gFilterOutNonXMLCharacters(reader.decode(fields.get(3), langTag));

					addText(data, reader, id, TextPurpose.CatTextShort, langTag, text);
				}
				catch (CatalogDataException ex) {
					logIgnored(ex);
				}
			}
		}
	}

	/**
	 * Optional table of five fields, where field 3 names the resource code; all validation and
	 * storage happen in addResource.
	 */
	private void readResourceTable(CatalogBuilder.CatalogData data) throws IOException {
		Path file = getFile("resource.csv");
		if (file == null)
			return;

		PackageId pkgId = getPackage().getPackageId();
		try (CSVReaderXCF reader = new CSVReaderXCF(file, getPackage().getEncoding())) {
			while (true) {
				try {
					List<String> fields = reader.readRecord();
					int fieldCount = fields.size();
					if (fieldCount == 0)
						break;
					if (fieldCount != 5)
						throw reader.newCatalogDataException("wrong number of fields");

					String artNo = fields.get(0);
					String varKey = fields.get(1);

					LanguageTag langTag = getLanguageTag(reader, fields.get(2));
					String resourceCode = fields.get(3);
					String value = reader.decode(fields.get(4), langTag);

					addResource(data, reader, pkgId, artNo, varKey, langTag, resourceCode, value);
				}
				catch (CatalogDataException ex) {
					logIgnored(ex);
				}
			}
		}
	}

	/**
	 * Same as readResourceTable for four-field tables that have no code column; the caller's co
	 * value (AP, FM or ZN) is used as the resource code for every line.
	 */
	private void readCoResourceTable(CatalogBuilder.CatalogData data, String co,
			String filename) throws IOException {
		Path file = getFile(filename);
		if (file == null)
			return;

		PackageId pkgId = getPackage().getPackageId();
		try (CSVReaderXCF reader = new CSVReaderXCF(file, getPackage().getEncoding())) {
			while (true) {
				try {
					List<String> fields = reader.readRecord();
					int fieldCount = fields.size();
					if (fieldCount == 0)
						break;
					if (fieldCount != 4)
						throw reader.newCatalogDataException("wrong number of fields");

					String artNo = fields.get(0);
					String varKey = fields.get(1);

					LanguageTag langTag = getLanguageTag(reader, fields.get(2));
					String value = reader.decode(fields.get(3), langTag);

					addResource(data, reader, pkgId, artNo, varKey, langTag, co, value);
				}
				catch (CatalogDataException ex) {
					logIgnored(ex);
				}
			}
		}
	}

	/**
	 * item is null when the key names only a structure node such as a folder. Such a node can
	 * still take DS, IT and IF, whereas MC, FC, MP, PEC and generic resources require an item and
	 * are rejected.
	 */
	private void addResource(
			CatalogBuilder.CatalogData data, CSVReaderXCF reader, PackageId defaultPkgId,
			String artNo, String varKey, LanguageTag langTag,
			String resourceCode, String value
	)
	throws CatalogDataException {
		XCFKey key = new XCFKey(defaultPkgId, artNo, varKey);
		int id = data.lookupInternalId(key);
		Item item = data.items.get(id);
		if (item == null && !data.nodes.containsKey(id))
			throw reader.newCatalogDataException("line not referenced");

		// Codes that carry a file path are checked with validateRelativePath before dispatch, so
		// the stored value is the validated one; GF, HF, SF and ZF are then stored as generic
		// resources.
		switch (resourceCode) {
		case "GF":
		case "HF":
		case "IF":
		case "IT":
		case "SF":
		case "ZF":
		case "PEC":
			value = reader.validateRelativePath(value);
			break;
		}

		switch (resourceCode) {
		case "DS":
			addText(data, reader, id, TextPurpose.CatTextLong, langTag, value);
			break;

		case "IT":
			addImage(data, reader, id, ImagePurpose.Icon, langTag, value, data.getNumericPackageId(defaultPkgId));
			break;

		case "IF":
			// Image files on information items are stored with the Info purpose; other items and
			// folder nodes get the Image purpose.
			ImagePurpose purpose = (item != null && item.getType() == ItemType.Info)
					? ImagePurpose.Info
					: ImagePurpose.Image;
			addImage(data, reader, id, purpose, langTag, value, data.getNumericPackageId(defaultPkgId));
			break;

		case "MC":
			addMethodCall(data, reader, item, value);
			break;

		case "FC":
			addFunctionCall(data, reader, item, value);
			break;

		case "MP":
			addMetaPlanning(data, reader, item, value);
			break;

		case "PEC":
			addPEContainer(data, reader, item, value);
			break;

		default:
			try {
				// Any code not handled above must be known to ResourceType.getXCFInstance; an
				// unknown code surfaces as IllegalArgumentException and rejects the line.
				addResource(data, reader, item, langTag, ResourceType.getXCFInstance(resourceCode).canonicalize(), value);
			}
			catch (IllegalArgumentException ex) {
				throw reader.newCatalogDataException("invalide resource type");
			}
		}
	}

	/**
	 * Turns each two-character sequence backslash-n into a real line break. Text.add returning
	 * false, which this code treats as a duplicate, makes the line fail.
	 */
	private void addText(CatalogBuilder.CatalogData data, CSVReaderXCF reader, int itemId,
			TextPurpose purpose, LanguageTag langTag, String value)
					throws CatalogDataException {
		if (value.contains("\\n")) {
			value = value.replace("\\n", "\n");
		}
		Text text = new Text(itemId, purpose, langTag, value);
		if (!Text.add(data.texts, itemId, text))
			throw reader.newCatalogDataException("duplicate text or text resource");
	}

	private void addImage(
			CatalogBuilder.CatalogData data, CSVReaderXCF reader,
			int itemId, ImagePurpose purpose, LanguageTag langTag,
			String relPath, short pkgNum
	)
	throws CatalogDataException {
		Image image = new Image(itemId, purpose, langTag, relPath, pkgNum);
		if (!Image.add(data.images, itemId, image))
			throw reader.newCatalogDataException("duplicate image resource");
	}

	private void addResource(CatalogBuilder.CatalogData data, CSVReaderXCF reader, Item item,
			LanguageTag langTag, ResourceType resourceType,
			String value)
					throws CatalogDataException {
		if (item == null)
			throw reader.newCatalogDataException("item not found in article table");

		int itemId = item.getId();
		Resource res = new Resource(itemId, langTag, resourceType, value);
		if (!Resource.add(data.resources, itemId, res))
			throw reader.newCatalogDataException("duplicate resource");
	}

	/**
	 * The value has the form context;call, split at the first ';', so any further semicolons stay
	 * in the call part. Both parts are passed through Strings.gTrim and checked before anything is
	 * stored, so a rejected line leaves the item unchanged. The item must be a MethodCallItem of
	 * type Instance, which comes from insert mode 'MC'.
	 */
	private void addMethodCall(CatalogBuilder.CatalogData data, CSVReaderXCF reader,
			Item item, String value) throws CatalogDataException {
		if (item == null)
			throw reader.newCatalogDataException("item not found in article table");
		if (!(item instanceof MethodCallItem) ||
				((MethodCallItem)item).getMethodCallType() != MethodCallType.Instance) {
			throw reader.newCatalogDataException("resource type 'MC' requires item with insert mode 'MC'");
		}

		int pos = value.indexOf(';');
		if (pos == -1)
			throw reader.newCatalogDataException(
					"invalid 'MC' resource (';' missing)");

		String ctx = Strings.gTrim(value.substring(0, pos));
		if (isInvalidMethodCallContext(ctx)) {
			throw reader.newCatalogDataException("invalid method call context");
		}
		String mcall = Strings.gTrim(value.substring(pos + 1));
		if (isInvalidMethodCall(mcall)) {
			throw reader.newCatalogDataException("invalid method call");
		}
		MethodCallItem mi = (MethodCallItem)item;
		mi.setContext(ctx);
		mi.setMethodCall(mcall);
	}

	/**
	 * Same split as addMethodCall, but for Class-type items (insert mode 'FC'). The part before
	 * ';' must pass IDCheck.isValidCobraQualifiedName and is stored as the context.
	 */
	private void addFunctionCall(CatalogBuilder.CatalogData data, CSVReaderXCF reader,
			Item item, String value) throws CatalogDataException {
		if (item == null)
			throw reader.newCatalogDataException("item not found in article table");
		if (!(item instanceof MethodCallItem) ||
				((MethodCallItem)item).getMethodCallType() != MethodCallType.Class) {
			throw reader.newCatalogDataException("resource type 'FC' requires item with insert mode 'FC'");
		}

		int pos = value.indexOf(';');
		if (pos == -1)
			throw reader.newCatalogDataException(
					"invalid 'FC' resource (';' missing)");

		String pkgName = Strings.gTrim(value.substring(0, pos));
		if (IDCheck.isValidCobraQualifiedName(pkgName) == false) {
			throw reader.newCatalogDataException("invalid package name");
		}
		String fcall = Strings.gTrim(value.substring(pos + 1));
		if (isInvalidFunctionCall(fcall)) {
			throw reader.newCatalogDataException("invalid function call");
		}
		MethodCallItem mi = (MethodCallItem)item;
		mi.setContext(pkgName);
		mi.setMethodCall(fcall);
	}

	/**
	 * The value has the form workflow,class[,argument]: the first comma is required and the second
	 * is optional, and the argument is the whole remainder, commas included. Example: "W,a.B,x,y"
	 * gives workflow W, class a.B and argument "x,y". With "W,a.B", p2 becomes the length, so
	 * Math.min keeps the substring start in range and the argument is empty.
	 */
	private void addMetaPlanning(CatalogBuilder.CatalogData data, CSVReaderXCF reader,
			Item item, String value) throws CatalogDataException {
		if (item == null)
			throw reader.newCatalogDataException("item not found in article table");
		if (!(item instanceof MetaPlanningItem)) {
			throw reader.newCatalogDataException("resource type 'MP' requires item with insert mode 'MP'");
		}

		int p1 = 0;
		int p2 = value.indexOf(',');
		if (p2 == -1)
			throw reader.newCatalogDataException("invalid 'MP' resource (',' missing)");
		String wf = Strings.gTrim(value.substring(p1, p2));
		if (isInvalidWorkflow(wf))
			throw reader.newCatalogDataException("invalid workflow");

		p1 = p2 + 1;
		p2 = value.indexOf(',', p1);
		if (p2 == -1)
			p2 = value.length();
		String plCls = Strings.gTrim(value.substring(p1, p2));
		if (IDCheck.isValidCobraQualifiedName(plCls) == false)
			throw reader.newCatalogDataException("invalid class");

		String plArg = value.substring(Math.min(value.length(), p2 + 1));
		plArg = Strings.gTrim(plArg);

		MetaPlanningItem mi = (MetaPlanningItem)item;
		mi.setWorkflow(wf);
		mi.setMetaPlanningClass(plCls);
		mi.setMetaPlanningArgument(plArg);
	}

	/**
	 * The container path was already validated in addResource. It is stored with an undetermined
	 * language, ignoring the line's language field.
	 */
	private void addPEContainer(CatalogBuilder.CatalogData data, CSVReaderXCF reader,
			Item item, String value) throws CatalogDataException {
		if (item == null)
			throw reader.newCatalogDataException("item not found in article table");
		if (!(item instanceof ContainerItem)) {
			throw reader.newCatalogDataException("resource type 'PEC' requires item with insert mode 'PEC'");
		}

		int id = item.getId();
		Resource res = new Resource(id, LanguageTag.UNDETERMINED, ResourceType.XCF_PEC, value);
		if (!Resource.add(data.resources, id, res))
			throw reader.newCatalogDataException("duplicate resource");
	}

	/**
	 * Items are cleaned before nodes. Removal goes through the iterator so the loop over the live
	 * maps stays valid, and a failing item or node is dropped with a warning. Nodes with parent 0
	 * that survive are registered as roots of the first view in data.views.
	 */
	private void cleanup(CatalogBuilder.CatalogData data) {
		for (Iterator<Item> i = data.items.values().iterator(); i.hasNext();) {
			Item item = i.next();
			try {
				item.cleanup(data);
			}
			catch (CatalogDataException ex) {
				i.remove();
				log().warn("%s: %s (catalog item removed)", item.getExternalId(), ex.getMessage());
			}
		}

		View view = data.views.values().iterator().next();
		for (Iterator<Node> i = data.nodes.values().iterator(); i.hasNext();) {
			Node node = i.next();
			try {
				node.cleanup(data);
				if (node.getParentId() == 0) {
					boolean ok = view.addRootNodeId(node.getId(), -1);
					assert ok;
				}
			}
			catch (CatalogDataException ex) {
				i.remove();
				log().warn("%s: %s (structure item removed)", node.getName(), ex.getMessage());
			}
		}
	}

	/**
	 * Logged at info level because the rest of the table is still read.
	 */
	private void logIgnored(CatalogDataException ex) {
		log().info("%s (line ignored)", ex.getMessage());
	}


	/**
	 * Identity of a catalog line: package, article number and variant key. All three fields are
	 * compared with equals, so none may be null.
	 */
	private static final class XCFKey {

		final PackageId pkgId;
		final String artNo;
		final String varKey;

		private int m_hashCode;

		XCFKey(PackageId pkgId, String artNo, String varKey) {
			this.pkgId = pkgId;
			this.artNo = artNo;
			this.varKey = varKey;
		}


		@Override
		public boolean equals(Object obj) {
			if (!(obj instanceof XCFKey))
				return false;
			XCFKey other = (XCFKey)obj;
			return artNo.equals(other.artNo)
				&& pkgId.equals(other.pkgId)
				&& varKey.equals(other.varKey)
			;
		}

		@Override
		public int hashCode() {
			// Caches the hash lazily; a computed hash of 0 is simply recomputed on each call.
			int h = m_hashCode;
			if (h == 0) {
				h = 291 + pkgId.hashCode();
				h = 97 * h + artNo.hashCode();
				h = 97 * h + varKey.hashCode();
				m_hashCode = h;
			}
			return h;
		}


		/**
		 * Builds artNo$varKey, prefixing each backslash, '$' and '/' with a backslash so the
		 * separator stays unambiguous. Example: artNo "A/1" and varKey "x" give A\/1$x.
		 */
		String toNodeName() {
			StringBuilder sb = new StringBuilder(artNo.length() + varKey.length() + 3);
			appendQuoted(sb, artNo);
			sb.append('$');
			appendQuoted(sb, varKey);
			return sb.toString();
		}

		/**
		 * Builds program/artNo/varKey. An article number or variant key containing '"' or '/' is
		 * written through Strings.gConvertToCString instead of as-is; the capacity is only an
		 * initial size.
		 */
		String toItemKey() {
			String pkgPath = pkgId.getProgram();
			int cap = pkgPath.length() + artNo.length() + varKey.length() + 6;
			StringBuilder sb = new StringBuilder(cap);
			sb.append(pkgPath).append('/');
			if (Strings.gFindFirstOf(artNo, "\"/") == -1) {
				sb.append(artNo);
			}
			else {
				Strings.gConvertToCString(artNo, sb);
			}
			sb.append('/');
			if (Strings.gFindFirstOf(varKey, "\"/") == -1) {
				sb.append(varKey);
			}
			else {
				Strings.gConvertToCString(varKey, sb);
			}
			return sb.toString();
		}

		private static void appendQuoted(StringBuilder dst, String s) {
			for (int i = 0, n = s.length(); i < n; ++i) {
				char c = s.charAt(i);
				if (c == '\\' || c == '$' || c == '/') {
					dst.append('\\');
				}
				dst.append(c);
			}
		}
	}


	/**
	 * One open level of the structure tree; node is null for the root level.
	 */
	private static final class OASPathElement {

		final Node node;

		/**
		 * The {@link XCFKey}s of the children added so far, used to detect duplicate child nodes.
		 */
		final HashSet<XCFKey> childKeys;

		OASPathElement(Node node) {
			this.node = node;
			this.childKeys = new HashSet<>();
		}

	}


	/**
	 * One validated structure.csv line; level is in 1..Short.MAX_VALUE and at most one deeper than
	 * the current folder depth.
	 */
	private static final class StructureRecord {

		final String artNo;

		final String varKey;

		final XCFItemType type;

		final int level;


		StructureRecord(String artNo, String varKey, XCFItemType type, int level) {
			this.artNo = artNo;
			this.varKey = varKey;
			this.type = type;
			this.level = level;
		}

	}

	/**
	 * One parsed article.csv line; visibility is always in 0..63, and artPkgId is null when the
	 * optional seventh field is absent or empty.
	 */
	private static final class ArticleRecord {

		final String artNo;

		final String varKey;

		final int category;

		final XCFInsertMode insMode;

		/** Bit field. */
		final byte visibility;

		final PackageId artPkgId;


		ArticleRecord(String artNo, String varKey, int category, XCFInsertMode insMode,
				byte visibility, PackageId artPkgId) {
			this.artNo = artNo;
			this.varKey = varKey;
			this.category = category;
			this.insMode = insMode;
			this.visibility = visibility;
			this.artPkgId = artPkgId;
		}

	}

}
