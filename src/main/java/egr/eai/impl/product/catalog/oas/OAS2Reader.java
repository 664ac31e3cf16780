/*
 * Reads one package's catalog tables, stored as CSV files, into a shared CatalogData and turns
 * each row into builder objects keyed by internal integer IDs. readCatalog fixes the order: texts,
 * images and resources first, then the article, method call and meta planning tables, the catalog
 * item table, structure items, views and their root links, and last tags and the descriptor
 * tables, so each table can check its references against maps filled earlier. cleanup then checks
 * parent links. Each table method opens a CSVReaderOAS, pulls typed records through a static
 * read...Record method that validates the columns, maps string IDs to internal IDs through OASKey,
 * and raises a CatalogDataException from the reader on a bad reference or duplicate key. Only
 * oas_catalogitem.csv is required; an optional table for which getFile returns null is skipped.
 */
package egr.eai.impl.product.catalog.oas;

import egr.eai.dsr.IPackage;
import egr.eai.fw.IApplication;
import egr.eai.impl.product.catalog.oas.CatalogBuilder.CatalogData;
import egr.eai.product.catalog.CatalogDataAccessException;
import egr.eai.product.catalog.DescriptorType;
import egr.eai.product.catalog.ImagePurpose;
import egr.eai.product.catalog.MethodCallType;
import egr.eai.product.catalog.ResourceType;
import egr.eai.product.catalog.TextPurpose;
import egr.eai.product.catalog.VarCodeType;
import egr.eai.util.PackageId;
import egr.epr.LanguageTag;
import egr.generic.SparseIndexMap;
import egr.generic.Strings;

import java.io.IOException;
import java.nio.file.Path;

/**
 * Overrides initialize and readCatalog of OASReader; getFile, getPackage and initFiles, used
 * throughout, come from that base class.
 */
final class OAS2Reader extends OASReader {

    // =========================================================================
    // constants
    // =========================================================================

    private static final String[] REQUIRED_FILES = { "oas_catalogitem.csv" };
    /**
     * Tables that may be absent; each matching read method returns at once when getFile yields
     * null for it. The catalog item table is not listed here, and readCatalogItemTable reads it
     * without that null check.
     */
    private static final String[] OPTIONAL_FILES = {
        "oas_view.csv",
        "oas_view2struct.csv",
        "oas_structureitem.csv",
        "oas_text.csv",
        "oas_image.csv",
        "oas_resource.csv",
        "oas_article.csv",
        "oas_methodcall.csv",
        "oas_metaplanning.csv",
        "oas_tag.csv",
        "oas_descriptor.csv",
        "oas_synonym.csv",
        "oas_category.csv",
        "oas_descriptorrel.csv"
    };


    // =========================================================================
    // constructor / initialization
    // =========================================================================

    OAS2Reader(IApplication application, IPackage ip, Path path) {
        super(application, ip, path);
    }

    @Override
    void initialize() throws CatalogDataAccessException {
        // The read methods pass these same strings to getFile, so a new table needs its name added
        // here and the identical string in its read method.
        initFiles(REQUIRED_FILES, OPTIONAL_FILES);
    }


    // =========================================================================
    // read
    // =========================================================================

    @Override
    void readCatalog(CatalogData data) throws IOException, CatalogDataException {
        // Texts, images and resources come first because every later table that names a text,
        // image or resource ID checks it against data.texts, data.images or data.resources.
        readTextTable(data);
        readImageTable(data);
        readResourceTable(data);
        // Article, method call and meta planning rows must be in data.items before
        // readCatalogItemTable runs, because it takes items of those three types from what is
        // already there and rejects rows of those types that were not read here.
        readArticleTable(data);
        readMethodCallTable(data);
        readMetaPlanningTable(data);
        // Catalog items come before structure items, which check proxy targets in data.items, and
        // before tags, which attach descriptors to items in data.items.
        readCatalogItemTable(data);
        // Structure items and views must both be loaded before readView2StructTable, which looks
        // up nodes in data.nodes and skips rows whose view is not in data.views.
        readStructureItemTable(data);
        readViewTable(data);
        readView2StructTable(data);
        readTagTable(data);
        // These three tables work on descriptors fetched with data.getDescriptor by descriptor ID,
        // and none of them checks data.items.
        readDescriptorTable(data);
        readSynonymTable(data);
        readCategoryTable(data);
        // Parent links are checked only after every structure item is in data.nodes, so a child's
        // row may come before its parent's row in the file.
        cleanup(data);
    }

    /**
     * Builds one View per row of oas_view.csv, keyed by view name in data.views; the text and
     * image it names must already be loaded. Root nodes are added later by readView2StructTable.
     */
    private void readViewTable(CatalogData data) throws IOException,
                                                        CatalogDataException
    {
        final Path file = getFile("oas_view.csv");
        if (file == null) {
            return;
        }
        final PackageId packageId = getPackage().getPackageId();
        // The 3 matches the three columns readViewRecord indexes (0 to 2); try-with-resources
        // closes the reader even when a row throws.
        try (CSVReaderOAS oas = new CSVReaderOAS(file, 3)) {
            for (ViewRecord rec; (rec = readViewRecord(oas)) != null;) {
                // An empty text or image column yields 0, which means no reference and skips the
                // existence checks below.
                final int localTextId = getInternalTextId(
                                            data, packageId, rec.textId);
                final int localImageId = getInternalImageId(
                                             data, packageId, rec.imageId);
                if (localTextId != 0 && !data.texts.containsKey(localTextId)) {
                    throw oas.newCatalogDataException(
                          "text ID not found in text table");
                }
                if (localImageId != 0 && !data.images.containsKey(localImageId)) {
                    throw oas.newCatalogDataException(
                          "image ID not found in image table");
                }
                final CatalogBuilder.View view = new CatalogBuilder.View(
                                                     rec.name,
                                                     localTextId,
                                                     localImageId);
                // put returns the view already stored under this name; on a duplicate the first
                // view is put back, so the map keeps the earlier row before the exception is
                // raised. Example: two rows named V leave the first V in data.views and fail on
                // the second.
                final CatalogBuilder.View oldView
                      = data.views.put(rec.name, view);
                if (oldView != null) {
                    data.views.put(rec.name, oldView);
                    throw oas.newCatalogDataException("duplicate key");
                }
            }
        }
    }

    /**
     * Links views to their top structure items from oas_view2struct.csv. A row naming a view
     * absent from data.views is skipped silently, while an unknown top item is an error.
     */
    private void readView2StructTable(CatalogData data) throws IOException,
                                                               CatalogDataException
    {
        final Path file = getFile("oas_view2struct.csv");
        if (file == null) {
            return;
        }
        final PackageId packageId = getPackage().getPackageId();
        try (CSVReaderOAS oas = new CSVReaderOAS(file, 2)) {
            for (View2StructRecord rec;
                 (rec = readView2StructRecord(oas)) != null;) {
                final CatalogBuilder.View view = data.views.get(rec.viewName);
                if (view == null) {
                    continue;
                }
                // The top item ID is mapped with the structure item key ('.' delimiter), the same
                // kind of key readStructureItemTable used, so the lookup in data.nodes finds the
                // node built there.
                final int localItemId = data.getInternalId(
                                            OASKey.newStructureItemKey(
                                                packageId,
                                                rec.topItemId));
                final CatalogBuilder.Node node = data.nodes.get(localItemId);
                if (node == null) {
                    throw oas.newCatalogDataException(
                          "top item id not found in structure item table");
                }
                // The node's order is passed along with its ID; a false result from addRootNodeId
                // is reported as a duplicate key.
                if (!view.addRootNodeId(localItemId, node.getOrder())) {
                    throw oas.newCatalogDataException("duplicate key");
                }
            }
        }
    }

    /**
     * Turns each oas_structureitem.csv row into a folder or proxy node in data.nodes. Parent IDs
     * are mapped but not checked here; cleanup checks them once all nodes exist.
     */
    private void readStructureItemTable(CatalogData data) throws IOException,
                                                                 CatalogDataException
    {
        final Path file = getFile("oas_structureitem.csv");
        if (file == null) {
            return;
        }
        final PackageId packageId = getPackage().getPackageId();
        // Numeric form of this package's ID, stored only on folder nodes below.
        final short localPkgId = data.getNumericPackageId(packageId);
        try (CSVReaderOAS oas = new CSVReaderOAS(file, 7)) {
            for (StructureItemRecord rec;
                 (rec = readStructureItemRecord(oas)) != null;) {
                final OASKey itemKey = OASKey.newStructureItemKey(
                                          packageId,
                                          rec.structItemId);
                final int localItemId = data.getInternalId(itemKey);
                // An empty parent column gives 0, which cleanup treats as a root node with no
                // parent to check.
                final int localParentId = getInternalStructureItemId(
                                             data,
                                             packageId,
                                             rec.parentId);
                // readStructureItemRecord rejects a non-empty catalog item column on folders, so
                // for folders this is 0; proxies carry the ID of the catalog item they point to.
                final int localCatItemId = getInternalCatalogItemId(
                                              data,
                                              packageId,
                                              rec.catItemId);
                final int localTextId = getInternalTextId(
                                            data, packageId, rec.textId);
                final int localImageId = getInternalImageId(
                                             data, packageId, rec.imageId);
                // Checks data.items, so readCatalogItemTable must have run first; a proxy whose
                // item is not listed in the catalog item table fails here.
                if (localCatItemId != 0) {
                    if (data.items.get(localCatItemId) == null) {
                        throw oas.newCatalogDataException(
                              "catalog item ID not found in catalog items table");
                    }
                }
                if (localTextId != 0 && !data.texts.containsKey(localTextId)) {
                    throw oas.newCatalogDataException(
                          "text ID not found in text table");
                }
                if (localImageId != 0 && !data.images.containsKey(localImageId)) {
                    throw oas.newCatalogDataException(
                          "image ID not found in image table");
                }
                // Structure item keys use '.', so getExternalId returns program, dot, ID; for
                // example program P and item F1 give "P.F1". The node name is the raw ID.
                final String extId = itemKey.getExternalId();
                final String name = itemKey.getNodeName();
                final CatalogBuilder.Node node;
                // Only the two node types handled below are expected from validateNodeType; any
                // other value ends in the AssertionError.
                switch (rec.type) {
                    case Folder:
                        node = new CatalogBuilder.FolderNode(
                                  localItemId,
                                  extId,
                                  name,
                                  localParentId,
                                  rec.order,
                                  localTextId,
                                  localImageId,
                                  localPkgId);
                        break;
                    case CatItemProxy:
                        node = new CatalogBuilder.ProxyNode(
                                  localItemId,
                                  extId,
                                  name,
                                  localParentId,
                                  rec.order,
                                  localTextId,
                                  localImageId,
                                  localCatItemId);
                        break;
                    default:
                        throw new AssertionError(rec.type);
                }
                // Same put-and-restore pattern as for views: on a repeated structure item ID the
                // first node stays in data.nodes and the row fails.
                final CatalogBuilder.Node oldNode
                      = data.nodes.put(localItemId, node);
                if (oldNode != null) {
                    data.nodes.put(localItemId, oldNode);
                    throw oas.newCatalogDataException("duplicate key");
                }
            }
        }
    }

    /**
     * Rebuilds data.items from oas_catalogitem.csv. Info and Graphics items are created here,
     * while Article, MethodCall and MetaPlanning items must already have been read from their own
     * tables and are reused once their type is checked.
     */
    private void readCatalogItemTable(CatalogData data) throws IOException,
                                                               CatalogDataException
    {
        // No null check: this is the one table passed to initFiles as required.
        final Path file = getFile("oas_catalogitem.csv");
        final PackageId packageId = getPackage().getPackageId();
        final short localPkgId = data.getNumericPackageId(packageId);
        // items already read from the article, method call and meta planning
        // tables; only those listed in the catalog item table are kept
        final SparseIndexMap<CatalogBuilder.Item> oldItems
              = new SparseIndexMap<>(data.items);
        // The copy is taken before the clear, because the Article, MethodCall and MetaPlanning
        // cases look their items up in oldItems, not in data.items.
        data.items.clear();
        try (CSVReaderOAS oas = new CSVReaderOAS(file, 5)) {
            for (CatalogItemRecord rec;
                    (rec = readCatalogItemRecord(oas)) != null;) {
                final OASKey itemKey
                        = OASKey.newCatalogItemKey(packageId, rec.catItemId);
                // Built with the catalog item key ('~'), the same kind of key readArticleTable,
                // readMethodCallTable and readMetaPlanningTable used; the oldItems lookup below
                // relies on equal keys giving the same internal ID.
                final int localItemId = data.getInternalId(itemKey);
                final String extId = itemKey.getExternalId();
                final CatalogBuilder.Item item;
                switch (rec.type) {
                    case Info:
                        item = new CatalogBuilder.InfoItem(
                                false,
                                localItemId,
                                extId,
                                localPkgId);
                        break;
                    case Graphics:
                        item = new CatalogBuilder.GraphicsItem(
                                false,
                                localItemId,
                                extId,
                                localPkgId);
                        break;
                    case Article:
                    case MethodCall:
                    case MetaPlanning:
                        // Example: a row typed Article for ID A1 needs A1 to have been read from
                        // oas_article.csv; if A1 came from oas_methodcall.csv instead, the type
                        // check below fails.
                        item = oldItems.get(localItemId);
                        if (item == null) {
                            throw oas.newCatalogDataException(
                                    "item not found in %s table",
                                    rec.type);
                        }
                        if (item.getType() != rec.type) {
                            throw oas.newCatalogDataException(
                                    "item type mismatch (type is %s, but found "
                                            + "in %s table)",
                                    rec.type,
                                    item.getType());
                        }
                        break;
                    default:
                        throw new AssertionError(rec.type);
                }
                final int localTextId = getInternalTextId(
                                            data, packageId, rec.textId);
                final int localImageId = getInternalImageId(
                                             data, packageId, rec.imageId);
                final int localResourceId = getInternalResourceId(
                                              data, packageId, rec.resourceId);
                // Text, image and resource references are set on the item only when the column was
                // non-empty and the target was loaded earlier; an unknown ID rejects the row.
                if (localTextId != 0) {
                    if (!data.texts.containsKey(localTextId)) {
                        throw oas.newCatalogDataException(
                              "text ID not found in text table");
                    }
                    item.setTextId(localTextId);
                }
                if (localImageId != 0) {
                    if (!data.images.containsKey(localImageId)) {
                        throw oas.newCatalogDataException(
                              "image ID not found in image table");
                    }
                    item.setImageId(localImageId);
                }
                if (localResourceId != 0) {
                    if (!data.resources.containsKey(localResourceId)) {
                        throw oas.newCatalogDataException(
                              "resource ID not found in resource table");
                    }
                    item.setResourceId(localResourceId);
                }
                // put-and-restore again; for reused item types this also catches the same ID
                // listed twice in this table, because the first row already put the item back into
                // the cleared map.
                final CatalogBuilder.Item oldItem
                      = data.items.put(localItemId, item);
                if (oldItem != null) {
                    data.items.put(localItemId, oldItem);
                    throw oas.newCatalogDataException("duplicate key");
                }
            }
        }
    }

    /**
     * Loads oas_text.csv into data.texts through addText; whether two rows with the same ID clash
     * is decided by CatalogBuilder.Text.add.
     */
    private void readTextTable(CatalogData data) throws IOException,
                                                        CatalogDataException
    {
        final Path file = getFile("oas_text.csv");
        if (file == null) {
            return;
        }
        final PackageId packageId = getPackage().getPackageId();
        // Four columns: ID, purpose, language and text, as indexed by readTextRecord.
        try (CSVReaderOAS oas = new CSVReaderOAS(file, 4)) {
            for (TextRecord rec; (rec = readTextRecord(oas)) != null;) {
                final OASKey key = OASKey.newTextKey(packageId, rec.id);
                final int localId = data.getInternalId(key);
                addText(oas, data, localId, rec);
            }
        }
    }

    /**
     * Loads oas_image.csv into data.images through addImage, recording this package's numeric ID
     * on each image.
     */
    private void readImageTable(CatalogData data) throws IOException,
                                                         CatalogDataException
    {
        final Path file = getFile("oas_image.csv");
        if (file == null) {
            return;
        }
        final PackageId packageId = getPackage().getPackageId();
        final short localPkgId = data.getNumericPackageId(packageId);
        // Seven columns, matching record[0] to record[6] in readImageRecord.
        try (CSVReaderOAS oas = new CSVReaderOAS(file, 7)) {
            for (ImageRecord rec; (rec = readImageRecord(oas)) != null;) {
                final OASKey key = OASKey.newImageKey(packageId, rec.id);
                final int localId = data.getInternalId(key);
                addImage(oas, data, localPkgId, localId, rec);
            }
        }
    }

    /**
     * Loads oas_resource.csv into data.resources through addResource; the value column was already
     * checked against the resource type in readResourceRecord.
     */
    private void readResourceTable(CatalogData data) throws IOException,
                                                            CatalogDataException
    {
        final Path file = getFile("oas_resource.csv");
        if (file == null) {
            return;
        }
        final PackageId packageId = getPackage().getPackageId();
        try (CSVReaderOAS oas = new CSVReaderOAS(file, 4)) {
            for (ResourceRecord rec; (rec = readResourceRecord(oas)) != null;) {
                final OASKey key = OASKey.newResourceKey(packageId, rec.id);
                final int localId = data.getInternalId(key);
                addResource(oas, data, localId, rec);
            }
        }
    }

    /**
     * Creates one ArticleItem per row and puts it in data.items under the catalog item key, ahead
     * of readCatalogItemTable, which must list the same ID again with type Article.
     */
    private void readArticleTable(CatalogData data) throws IOException,
                                                           CatalogDataException
    {
        final Path file = getFile("oas_article.csv");
        if (file == null) {
            return;
        }
        final PackageId packageId = getPackage().getPackageId();
        final short localPkgId = data.getNumericPackageId(packageId);
        try (CSVReaderOAS oas = new CSVReaderOAS(file, 7)) {
            for (ArticleRecord rec; (rec = readArticleRecord(oas)) != null;) {
                final OASKey key = OASKey.newCatalogItemKey(
                                       packageId,
                                       rec.catItemId);
                final int localId = data.getInternalId(key);
                final String extId = key.getExternalId();
                // The article's own package comes from column 3 and is converted to a numeric ID
                // separately from localPkgId, the package being read.
                final short artPkgId
                        = data.getNumericPackageId(rec.artPkgId);
                addItem(oas, data, new CatalogBuilder.ArticleItem(
                                        false,
                                        localId,
                                        extId,
                                        localPkgId,
                                        rec.manuId,
                                        rec.seriesId,
                                        artPkgId,
                                        rec.articleNr,
                                        rec.varCodeType,
                                        rec.variantCode));
            }
        }
    }

    /**
     * Creates one MethodCallItem per row under the catalog item key; like articles, these must be
     * listed again as MethodCall in the catalog item table.
     */
    private void readMethodCallTable(CatalogData data) throws IOException,
                                                              CatalogDataException
    {
        final Path file = getFile("oas_methodcall.csv");
        if (file == null) {
            return;
        }
        final PackageId packageId = getPackage().getPackageId();
        final short localPkgId = data.getNumericPackageId(packageId);
        try (CSVReaderOAS oas = new CSVReaderOAS(file, 4)) {
            for (MethodCallRecord rec;
                 (rec = readMethodCallRecord(oas)) != null;) {
                final OASKey key = OASKey.newCatalogItemKey(
                                      packageId,
                                      rec.catItemId);
                final int localId = data.getInternalId(key);
                final String extId = key.getExternalId();
                addItem(oas, data, new CatalogBuilder.MethodCallItem(
                                        false,
                                        localId,
                                        extId,
                                        localPkgId,
                                        rec.type,
                                        rec.context,
                                        rec.call));
            }
        }
    }

    /**
     * Creates one MetaPlanningItem per row under the catalog item key; these too must be listed
     * again as MetaPlanning in the catalog item table.
     */
    private void readMetaPlanningTable(CatalogData data) throws IOException,
                                                                CatalogDataException
    {
        final Path file = getFile("oas_metaplanning.csv");
        if (file == null) {
            return;
        }
        final PackageId packageId = getPackage().getPackageId();
        final short localPkgId = data.getNumericPackageId(packageId);
        try (CSVReaderOAS oas = new CSVReaderOAS(file, 4)) {
            for (MetaPlanningRecord rec;
                 (rec = readMetaPlanningRecord(oas)) != null;) {
                final OASKey key = OASKey.newCatalogItemKey(
                                       packageId,
                                       rec.catItemId);
                final int localId = data.getInternalId(key);
                final String extId = key.getExternalId();
                addItem(oas, data, new CatalogBuilder.MetaPlanningItem(
                                        false,
                                        localId,
                                        extId,
                                        localPkgId,
                                        rec.workflow,
                                        rec.mpClass,
                                        rec.argument));
            }
        }
    }

    /**
     * Attaches descriptor IDs to catalog items from oas_tag.csv. Rows whose item is unknown, or
     * was dropped by readCatalogItemTable, are skipped instead of rejected.
     */
    private void readTagTable(CatalogData data) throws IOException,
                                                       CatalogDataException
    {
        final Path file = getFile("oas_tag.csv");
        if (file == null) {
            return;
        }
        final PackageId packageId = getPackage().getPackageId();
        try (CSVReaderOAS oas = new CSVReaderOAS(file, 2)) {
            for (TagRecord rec; (rec = readTagRecord(oas)) != null;) {
                final OASKey itemKey
                        = OASKey.newCatalogItemKey(packageId, rec.catItemId);
                // lookupInternalId is used here instead of getInternalId, and a result of 0 is
                // taken as an unknown item.
                final int localItemId = data.lookupInternalId(itemKey);
                if (localItemId == 0) {
                    continue;
                }
                // An ID can be known yet have no item, for example one read only from the article
                // table and not listed in oas_catalogitem.csv.
                final CatalogBuilder.Item item = data.items.get(localItemId);
                if (item == null) {
                    continue;
                }
                // A false result from addDescriptorId, as for the same descriptor tagged twice on
                // one item, is reported as an error.
                if (!item.addDescriptorId(rec.descriptorId)) {
                    throw oas.newCatalogDataException("duplicate descriptor ID");
                }
            }
        }
    }

    /**
     * Sets the type of each descriptor named in oas_descriptor.csv; a false result from setType is
     * reported as conflicting descriptor types.
     */
    private void readDescriptorTable(CatalogData data) throws IOException,
                                                              CatalogDataException
    {
        final Path file = getFile("oas_descriptor.csv");
        if (file == null) {
            return;
        }
        try (CSVReaderOAS oas = new CSVReaderOAS(file, 2)) {
            for (DescriptorRecord rec;
                    (rec = readDescriptorRecord(oas)) != null;) {
                final CatalogBuilder.Descriptor descr
                          = data.getDescriptor(rec.descriptorId);
                if (!descr.setType(rec.type)) {
                    throw oas.newCatalogDataException(
                            "conflicting descriptor types");
                }
            }
        }
    }

    /**
     * Adds language-specific synonyms, each with its standard flag, to descriptors; a false result
     * from addSynonym rejects the row as conflicting.
     */
    private void readSynonymTable(CatalogData data) throws IOException,
                                                           CatalogDataException
    {
        final Path file = getFile("oas_synonym.csv");
        if (file == null) {
            return;
        }
        try (CSVReaderOAS oas = new CSVReaderOAS(file, 4)) {
            for (SynonymRecord rec;
                 (rec = readSynonymRecord(oas)) != null;) {
                final CatalogBuilder.Descriptor descr
                          = data.getDescriptor(rec.descriptorId);
                if (!descr.addSynonym(
                        rec.language,
                        rec.synonym,
                        rec.isStandard)) {
                    throw oas.newCatalogDataException("conflicting synonym");
                }
            }
        }
    }

    /**
     * Records base categories for descriptors; addBaseCategory returns nothing that is checked, so
     * no row of this table is rejected here for a repeat.
     */
    private void readCategoryTable(CatalogData data) throws IOException,
                                                            CatalogDataException
    {
        final Path file = getFile("oas_category.csv");
        if (file == null) {
            return;
        }
        try (CSVReaderOAS oas = new CSVReaderOAS(file, 2)) {
            for (CategoryRecord rec;
                 (rec = readCategoryRecord(oas)) != null;) {
                final CatalogBuilder.Descriptor descr
                          = data.getDescriptor(rec.descriptorId);
                descr.addBaseCategory(rec.baseCatId);
            }
        }
    }

    /**
     * Runs after all tables are read and fails on the first node whose non-zero parent ID is not a
     * key of data.nodes.
     */
    private void cleanup(CatalogData data) throws CatalogDataException {
        for (CatalogBuilder.Node node : data.nodes.values()) {
            final int parentId = node.getParentId();
            // 0 marks a root node, set when the parent column was empty.
            if (parentId == 0) {
                continue;
            }
            // Example: a node whose parent column says F9, with no structure item row defining F9,
            // carries F9's internal ID, which is not a key of data.nodes, so this check fails and
            // names the child.
            if (!data.nodes.containsKey(parentId)) {
                // Thrown directly instead of through a reader, because no CSV file is open at this
                // point.
                throw new CatalogDataException(
                        "parent node of %s not found",
                        node.getName());
            }
        }
    }

    /**
     * Wraps a text record in a CatalogBuilder.Text and hands it to Text.add, whose boolean result
     * says whether data.texts accepted it; the reader is passed only to create the exception.
     */
    private void addText(
            CSVReaderOAS   oas,
            CatalogData    data,
            int            localId,
            TextRecord     rec) throws CatalogDataException
    {
        final CatalogBuilder.Text text = new CatalogBuilder.Text(
                                             localId,
                                             rec.purpose,
                                             rec.language,
                                             rec.text);
        if (!CatalogBuilder.Text.add(data.texts, localId, text)) {
            throw oas.newCatalogDataException("duplicate text");
        }
    }

    /**
     * Same as addText for images; localPkgId, the numeric ID of the package being read, is stored
     * with each image along with its file path.
     */
    private void addImage(
            CSVReaderOAS   oas,
            CatalogData    data,
            short          localPkgId,
            int            localId,
            ImageRecord    rec) throws CatalogDataException
    {
        final CatalogBuilder.Image image = new CatalogBuilder.Image(
                                              localId,
                                              rec.purpose,
                                              rec.language,
                                              rec.highRes,
                                              rec.width,
                                              rec.height,
                                              rec.file,
                                              localPkgId);
        if (!CatalogBuilder.Image.add(data.images, localId, image)) {
            throw oas.newCatalogDataException("duplicate image");
        }
    }

    /**
     * Same as addText for resources; the resource type and its validated value are stored
     * together.
     */
    private void addResource(
            CSVReaderOAS      oas,
            CatalogData       data,
            int               localId,
            ResourceRecord    rec) throws CatalogDataException
    {
        final CatalogBuilder.Resource resource
              = new CatalogBuilder.Resource(
                     localId,
                     rec.language,
                     rec.type,
                     rec.value);
        if (!CatalogBuilder.Resource.add(data.resources, localId, resource)) {
            throw oas.newCatalogDataException("duplicate resource");
        }
    }

    /**
     * Used by the article, method call and meta planning tables, which share the '~' key space. An
     * ID already present is restored and reported as a duplicate when the types match, or as
     * already found as the other type. Example: ID M1 in both oas_article.csv and
     * oas_methodcall.csv fails while reading the method call table, naming the article type.
     */
    private void addItem(
            CSVReaderOAS             oas,
            CatalogData              data,
            CatalogBuilder.Item      item) throws CatalogDataException
    {
        final int id = item.getId();
        final CatalogBuilder.Item oldItem = data.items.put(id, item);
        if (oldItem != null) {
            data.items.put(id, oldItem);
            final ItemType oldType = oldItem.getType();
            if (oldType == item.getType()) {
                throw oas.newCatalogDataException("duplicate id");
            }
            throw oas.newCatalogDataException("already found as %s item", oldType);
        }
    }


    // =========================================================================
    // utility methods
    // =========================================================================

    private static int getInternalStructureItemId(
            CatalogData    data,
            PackageId      packageId,
            String         id)
    {
        // An empty ID, the default for optional columns, maps to 0, the value callers treat as no
        // reference; any other ID goes through the structure item key.
        return id.isEmpty()
                ? 0
                : data.getInternalId(OASKey.newStructureItemKey(packageId, id));
    }

    private static int getInternalCatalogItemId(
            CatalogData    data,
            PackageId      packageId,
            String         id)
    {
        // Same empty-to-0 rule, using the catalog item key; used for the proxy target of structure
        // items.
        return id.isEmpty()
                ? 0
                : data.getInternalId(OASKey.newCatalogItemKey(packageId, id));
    }

    private static int getInternalTextId(
            CatalogData    data,
            PackageId      packageId,
            String         id)
    {
        // Same empty-to-0 rule for text IDs, which use the zero-delimiter key.
        return id.isEmpty()
                ? 0
                : data.getInternalId(OASKey.newTextKey(packageId, id));
    }

    private static int getInternalImageId(
            CatalogData    data,
            PackageId      packageId,
            String         id)
    {
        // Same empty-to-0 rule for image IDs, which use the zero-delimiter key.
        return id.isEmpty()
                ? 0
                : data.getInternalId(OASKey.newImageKey(packageId, id));
    }

    private static int getInternalResourceId(
            CatalogData    data,
            PackageId      packageId,
            String         id)
    {
        // Same empty-to-0 rule for resource IDs, which use the zero-delimiter key.
        return id.isEmpty()
                ? 0
                : data.getInternalId(OASKey.newResourceKey(packageId, id));
    }


    // =========================================================================
    // read records
    // =========================================================================

    private static ViewRecord readViewRecord(CSVReaderOAS oas) throws IOException,
                                                                      CatalogDataException
    {
        // A null record ends the table; each table method loops until its read...Record returns
        // null.
        final String[] record = oas.readRecord();
        if (record == null) {
            return null;
        }
        // The view name is required; the text and image columns are read with a default of "" and
        // may be empty.
        final String name = oas.validateId(record[0]);
        final String textId = oas.validateId(record[1], "");
        final String imageId = oas.validateId(record[2], "");
        return new ViewRecord(name, textId, imageId);
    }

    private static View2StructRecord readView2StructRecord(CSVReaderOAS oas) throws IOException,
                                                                                    CatalogDataException
    {
        final String[] record = oas.readRecord();
        if (record == null) {
            return null;
        }
        // Both columns are required; neither is given a default.
        final String viewName = oas.validateId(record[0]);
        final String topItemId = oas.validateId(record[1]);
        return new View2StructRecord(viewName, topItemId);
    }

    private static StructureItemRecord readStructureItemRecord(CSVReaderOAS oas) throws IOException,
                                                                                        CatalogDataException
    {
        final String[] record = oas.readRecord();
        if (record == null) {
            return null;
        }
        // Column 1 picks the node type, which governs column 4: a folder must leave it empty, a
        // proxy must carry a valid ID.
        final String structItemId = oas.validateId(record[0]);
        final NodeType type = oas.validateNodeType(record[1]);
        final String parentId = oas.validateId(record[2], "");
        // The order column is validated as an unsigned int, with 0 passed as second argument, as
        // "" is for the defaulted ID columns.
        final int order = oas.validateUnsignedInt(record[3], 0);
        // Left unvalidated at first, because whether it may be empty depends on the node type.
        String catItemId = record[4];
        switch (type) {
            case Folder:
                if (!catItemId.isEmpty()) {
                    throw oas.newCatalogDataException(
                            "folder items can not have a catalog item ID");
                }
                break;
            case CatItemProxy:
                catItemId = oas.validateId(catItemId);
                break;
            default:
                throw new AssertionError(type);
        }
        final String textId = oas.validateId(record[5], "");
        final String imageId = oas.validateId(record[6], "");
        return new StructureItemRecord(
                   structItemId,
                   type,
                   parentId,
                   order,
                   catItemId,
                   textId,
                   imageId);
    }

    private static CatalogItemRecord readCatalogItemRecord(CSVReaderOAS oas) throws IOException,
                                                                                    CatalogDataException
    {
        final String[] record = oas.readRecord();
        if (record == null) {
            return null;
        }
        // Only the ID and type are required; the text, image and resource columns are defaulted to
        // "" and resolved to 0 by the getInternal...Id helpers when empty.
        final String catItemId = oas.validateId(record[0]);
        final ItemType type = oas.validateItemType(record[1]);
        final String textId = oas.validateId(record[2], "");
        final String imageId = oas.validateId(record[3], "");
        final String resourceId = oas.validateId(record[4], "");
        return new CatalogItemRecord(
                    catItemId,
                    type,
                    textId,
                    imageId,
                    resourceId);
    }

    private static TextRecord readTextRecord(CSVReaderOAS oas) throws IOException,
                                                                      CatalogDataException
    {
        final String[] record = oas.readRecord();
        if (record == null) {
            return null;
        }
        // ID, purpose and language are validated before the text, because the purpose decides how
        // the text column is treated.
        final String id = oas.validateId(record[0]);
        final TextPurpose purpose = oas.validateTextPurpose(record[1]);
        final LanguageTag language = oas.validateLanguage(record[2]);
        String text = record[3];
        // Only long catalog texts pass through replaceTextFormatting; texts of every other purpose
        // keep the raw column.
        if (purpose.equals(TextPurpose.CatTextLong)) {
            text = oas.replaceTextFormatting(text);
        }
        return new TextRecord(id, purpose, language, text);
    }

    private static ImageRecord readImageRecord(CSVReaderOAS oas) throws IOException,
                                                                         CatalogDataException
    {
        final String[] record = oas.readRecord();
        if (record == null) {
            return null;
        }
        final String id = oas.validateId(record[0]);
        final ImagePurpose purpose = oas.validateImagePurpose(record[1]);
        final LanguageTag language = oas.validateLanguage(record[2]);
        final boolean highRes = oas.validateBool(record[3]);
        final int width = oas.validateUnsignedInt(record[4]);
        final int height = oas.validateUnsignedInt(record[5]);
        final String file = oas.validateRelativePath(record[6]);
        // Both zero or both set: 640 by 480 and 0 by 0 pass, 640 by 0 fails.
        if ((width != 0) != (height != 0)) {
            throw oas.newCatalogDataException(
                    "width and height must be either both zero or both non-zero");
        }
        // Takes what follows the last dot: "a.b.png" gives "png", which passes, while a name with
        // no dot gives "" and fails.
        final int extPos = file.lastIndexOf('.');
        switch (extPos == -1 ? "" : Strings.gToLower(file.substring(extPos+1))) {
            case "jpg":
            case "jpeg":
            case "png":
                break;
            default:
                throw oas.newCatalogDataException(
                      "image file suffix must be .jpg, .jpeg or .png");
        }
        return new ImageRecord(
                    id,
                    purpose,
                    language,
                    highRes,
                    width,
                    height,
                    file);
    }

    private static ResourceRecord readResourceRecord(CSVReaderOAS oas) throws IOException,
                                                                              CatalogDataException
    {
        final String[] record = oas.readRecord();
        if (record == null) {
            return null;
        }
        final String id = oas.validateId(record[0]);
        final LanguageTag language = oas.validateLanguage(record[1]);
        final ResourceType type = oas.validateResourceType(record[2]);
        final String value;
        // The value column is checked according to the resource type: HTML and Graphics as
        // relative paths, URL as a URL, MIME as a MIME value; any other name ends in the
        // AssertionError.
        switch (type.getOASResourceName()) {
            case "HTML":
            case "Graphics":
                value = oas.validateRelativePath(record[3]);
                break;
            case "URL":
                value = oas.validateURL(record[3]);
                break;
            case "MIME":
                value = oas.validateMIME(record[3]);
                break;
            default:
                throw new AssertionError(type);
        }
        return new ResourceRecord(id, language, type, value);
    }

    private static ArticleRecord readArticleRecord(CSVReaderOAS oas) throws IOException,
                                                                            CatalogDataException
    {
        final String[] record = oas.readRecord();
        if (record == null) {
            return null;
        }
        final String catItemId = oas.validateId(record[0]);
        final String manuId = oas.validateManufacturerId(record[1]);
        final String seriesId = oas.validateSeriesId(record[2]);
        final PackageId artPkgId = oas.validatePackageId(record[3]);
        final String articleNr = oas.validateArticleNr(record[4]);
        final VarCodeType varCodeType = oas.validateVarCodeType(record[5]);
        final String variantCode;
        // With no variant code type the variant column is ignored and stored as empty; the other
        // two types require a validated code.
        switch (varCodeType) {
            case None:
                variantCode = "";
                break;
            case Manufacturer:
            case OFML:
                variantCode = oas.validateVariantCode(record[6]);
                break;
            default:
                throw new AssertionError(varCodeType);
        }
        return new ArticleRecord(
                    catItemId,
                    manuId,
                    seriesId,
                    artPkgId,
                    articleNr,
                    varCodeType,
                    variantCode);
    }

    private static MethodCallRecord readMethodCallRecord(CSVReaderOAS oas) throws IOException,
                                                                                  CatalogDataException
    {
        final String[] record = oas.readRecord();
        if (record == null) {
            return null;
        }
        final String catItemId = oas.validateId(record[0]);
        final MethodCallType type = oas.validateMethodCallType(record[1]);
        // Context and call are both validated against the call type, so the type column must be
        // read first.
        final String context = oas.validateMethodCallContext(type, record[2]);
        final String call = oas.validateMethodCall(type, record[3]);
        return new MethodCallRecord(
                    catItemId,
                    type,
                    context,
                    call);
    }

    private static MetaPlanningRecord readMetaPlanningRecord(CSVReaderOAS oas) throws IOException,
                                                                                       CatalogDataException
    {
        final String[] record = oas.readRecord();
        if (record == null) {
            return null;
        }
        final String catItemId = oas.validateId(record[0]);
        // Workflow, class and argument each have their own validator; all four columns must pass
        // before a record is returned.
        final String workflow = oas.validateMPWorkflow(record[1]);
        final String mpClass = oas.validateMPClass(record[2]);
        final String argument = oas.validateMPArgument(record[3]);
        return new MetaPlanningRecord(
                    catItemId,
                    workflow,
                    mpClass,
                    argument);
    }

    private static TagRecord readTagRecord(CSVReaderOAS oas) throws IOException,
                                                                    CatalogDataException
    {
        final String[] record = oas.readRecord();
        if (record == null) {
            return null;
        }
        // Both IDs are required; the descriptor ID is not checked against the descriptor table at
        // this point.
        final String catItemId = oas.validateId(record[0]);
        final String descriptorId = oas.validateId(record[1]);
        return new TagRecord(catItemId, descriptorId);
    }

    private static DescriptorRecord readDescriptorRecord(CSVReaderOAS oas) throws IOException,
                                                                                  CatalogDataException
    {
        final String[] record = oas.readRecord();
        if (record == null) {
            return null;
        }
        final String descriptorId = oas.validateId(record[0]);
        // The type goes to setType in readDescriptorTable, where a conflicting type fails.
        final DescriptorType type = oas.validateDescriptorType(record[1]);
        return new DescriptorRecord(descriptorId, type);
    }

    private static SynonymRecord readSynonymRecord(CSVReaderOAS oas) throws IOException,
                                                                             CatalogDataException
    {
        final String[] record = oas.readRecord();
        if (record == null) {
            return null;
        }
        final String descriptorId = oas.validateId(record[0]);
        final LanguageTag language = oas.validateLanguage(record[1]);
        // The synonym passes through Strings.gTrimWhiteSpace and is rejected below if the result
        // is empty; the flag column is validated before that check.
        final String synonym = Strings.gTrimWhiteSpace(record[2]);
        final boolean isStandard = oas.validateBool(record[3]);
        if (synonym.isEmpty()) {
            throw oas.newCatalogDataException("empty synonym");
        }
        return new SynonymRecord(
                    descriptorId,
                    language,
                    synonym,
                    isStandard);
    }

    private static CategoryRecord readCategoryRecord(CSVReaderOAS oas) throws IOException,
                                                                               CatalogDataException
    {
        final String[] record = oas.readRecord();
        if (record == null) {
            return null;
        }
        final String descriptorId = oas.validateId(record[0]);
        // Both columns are required IDs; the base category ID is stored as given, without mapping.
        final String baseCatId = oas.validateId(record[1]);
        return new CategoryRecord(descriptorId, baseCatId);
    }


    // =========================================================================
    // inner classes
    // =========================================================================

    /**
     * Key for entries of the OAS tables. Keys of structure items and catalog
     * items also have an external ID referencable from other packages.
     *
     */
    private static final class OASKey {

        // =====================================================================
        // instance variables
        // =====================================================================

        final PackageId pkgId;
        /**
         * '.' for structure items, '~' for catalog items, the zero char for texts, images and
         * resources; it is part of equality, so the same ID string yields distinct keys in the
         * structure and catalog item spaces.
         */
        final char delim;
        final String id;
        /**
         * Lazily cached hash; 0 means not yet computed, so a key whose hash is really 0 is
         * recomputed on each call, with the same result.
         */
        private int m_hashCode;


        // =====================================================================
        // constructor
        // =====================================================================

        private OASKey(
                PackageId    pkgId,
                char         delim,
                String       id) {
            this.pkgId = pkgId;
            this.delim = delim;
            this.id = id;
        }


        // =====================================================================
        // equality
        // =====================================================================

        @Override
        public boolean equals(Object obj) {
            if (!(obj instanceof OASKey)) {
                return false;
            }
            final OASKey o = (OASKey)obj;
            // Equal keys need the same delimiter, ID and package; texts, images and resources
            // share the zero delimiter, so their keys compare equal for the same ID and package.
            return delim == o.delim
                    && id.equals(o.id)
                    && pkgId.equals(o.pkgId);
        }

        @Override
        public int hashCode() {
            int hashCode = m_hashCode;
            if (hashCode == 0) {
                hashCode = 5;
                // Example for a structure item key: start at 5, then 59*5 + 46 = 341 for '.', then
                // 59*341 plus the package hash, then that times 59 plus the ID hash, with int
                // overflow wrapping.
                hashCode = 59 * hashCode + delim;
                hashCode = 59 * hashCode + pkgId.hashCode();
                hashCode = 59 * hashCode + id.hashCode();
                m_hashCode = hashCode;
            }
            return hashCode;
        }


        // =====================================================================
        // methods
        // =====================================================================

        String getNodeName() {
            // The raw ID within the package, without program or delimiter.
            return id;
        }

        String getExternalId() {
            // Only structure and catalog item keys have an external ID; text, image and resource
            // keys use the zero delimiter and throw here.
            if (delim == '\0') {
                throw new UnsupportedOperationException();
            }
            final StringBuilder buf = new StringBuilder();
            // Example: program P, delimiter '~' and ID 42 give "P~42".
            buf.append(pkgId.getProgram());
            buf.append(delim);
            buf.append(id);
            return buf.toString();
        }

        static OASKey newStructureItemKey(PackageId pkgId, String id) {
            return new OASKey(pkgId, '.', id);
        }

        static OASKey newCatalogItemKey(PackageId pkgId, String id) {
            return new OASKey(pkgId, '~', id);
        }

        static OASKey newTextKey(PackageId pkgId, String id) {
            return new OASKey(pkgId, '\0', id);
        }

        static OASKey newImageKey(PackageId pkgId, String id) {
            return new OASKey(pkgId, '\0', id);
        }

        static OASKey newResourceKey(PackageId pkgId, String id) {
            return new OASKey(pkgId, '\0', id);
        }

    }

    /**
     * Record for oas_view.csv.
     *
     */
    private static final class ViewRecord {

        // =====================================================================
        // instance variables
        // =====================================================================

        final String name;
        /**
         * Empty when the text column was blank; getInternalTextId then gives 0.
         */
        final String textId;
        final String imageId;


        // =====================================================================
        // constructor
        // =====================================================================

        ViewRecord(String name, String textId, String imageId) {
            this.name = name;
            this.textId = textId;
            this.imageId = imageId;
        }

    }

    /**
     * Record for oas_view2struct.csv.
     *
     */
    private static final class View2StructRecord {

        // =====================================================================
        // instance variables
        // =====================================================================

        final String viewName;
        /**
         * Required; resolved to a node through the structure item key.
         */
        final String topItemId;


        // =====================================================================
        // constructor
        // =====================================================================

        View2StructRecord(String viewName, String topItemId) {
            this.viewName = viewName;
            this.topItemId = topItemId;
        }

    }

    /**
     * Record for oas_structureitem.csv.
     *
     */
    private static final class StructureItemRecord {

        // =====================================================================
        // instance variables
        // =====================================================================

        final String structItemId;
        final NodeType type;
        /**
         * Empty for a root item; then mapped to parent ID 0.
         */
        final String parentId;
        final int order;
        /**
         * Empty for folders, a validated ID for proxies, as enforced in readStructureItemRecord.
         */
        final String catItemId;
        final String textId;
        final String imageId;


        // =====================================================================
        // constructor
        // =====================================================================

        StructureItemRecord(
                String structItemId,
                NodeType type,
                String parentId,
                int order,
                String catItemId,
                String textId,
                String imageId) {
            this.structItemId = structItemId;
            this.type = type;
            this.parentId = parentId;
            this.order = order;
            this.catItemId = catItemId;
            this.textId = textId;
            this.imageId = imageId;
        }

    }

    /**
     * Record for oas_catalogitem.csv.
     *
     */
    private static final class CatalogItemRecord {

        // =====================================================================
        // instance variables
        // =====================================================================

        final String catItemId;
        /**
         * Decides whether readCatalogItemTable creates a new item or reuses one from the article,
         * method call or meta planning tables.
         */
        final ItemType type;
        final String textId;
        final String imageId;
        final String resourceId;


        // =====================================================================
        // constructor
        // =====================================================================

        CatalogItemRecord(
                String catItemId,
                ItemType type,
                String textId,
                String imageId,
                String resourceId) {
            this.catItemId = catItemId;
            this.type = type;
            this.textId = textId;
            this.imageId = imageId;
            this.resourceId = resourceId;
        }

    }

    /**
     * Record for oas_text.csv.
     *
     */
    private static final class TextRecord {

        // =====================================================================
        // instance variables
        // =====================================================================

        final String id;
        final TextPurpose purpose;
        final LanguageTag language;
        /**
         * Already passed through replaceTextFormatting when the purpose is CatTextLong.
         */
        final String text;


        // =====================================================================
        // constructor
        // =====================================================================

        TextRecord(String id, TextPurpose purpose, LanguageTag language, String text) {
            this.id = id;
            this.purpose = purpose;
            this.language = language;
            this.text = text;
        }

    }

    /**
     * Record for oas_image.csv.
     *
     */
    private static final class ImageRecord {

        // =====================================================================
        // instance variables
        // =====================================================================

        final String id;
        final ImagePurpose purpose;
        final LanguageTag language;
        final boolean highRes;
        /**
         * Width and height are both zero or both non-zero, as checked in readImageRecord.
         */
        final int width;
        final int height;
        /**
         * Validated relative path whose suffix is jpg, jpeg or png.
         */
        final String file;


        // =====================================================================
        // constructor
        // =====================================================================

        ImageRecord(
                String id,
                ImagePurpose purpose,
                LanguageTag language,
                boolean highRes,
                int width,
                int height,
                String file) {
            this.id = id;
            this.purpose = purpose;
            this.language = language;
            this.highRes = highRes;
            this.width = width;
            this.height = height;
            this.file = file;
        }

    }

    /**
     * Record for oas_resource.csv.
     *
     */
    private static final class ResourceRecord {

        // =====================================================================
        // instance variables
        // =====================================================================

        final String id;
        final LanguageTag language;
        final ResourceType type;
        /**
         * A relative path, a URL or a MIME value, depending on type.
         */
        final String value;


        // =====================================================================
        // constructor
        // =====================================================================

        ResourceRecord(String id, LanguageTag language, ResourceType type, String value) {
            this.id = id;
            this.language = language;
            this.type = type;
            this.value = value;
        }

    }

    /**
     * Record for oas_article.csv.
     *
     */
    private static final class ArticleRecord {

        // =====================================================================
        // instance variables
        // =====================================================================

        final String catItemId;
        final String manuId;
        final String seriesId;
        /**
         * Package of the article itself, converted to its own numeric ID in readArticleTable.
         */
        final PackageId artPkgId;
        final String articleNr;
        final VarCodeType varCodeType;
        /**
         * Empty when varCodeType is None.
         */
        final String variantCode;


        // =====================================================================
        // constructor
        // =====================================================================

        ArticleRecord(
                String catItemId,
                String manuId,
                String seriesId,
                PackageId artPkgId,
                String articleNr,
                VarCodeType varCodeType,
                String variantCode) {
            this.catItemId = catItemId;
            this.manuId = manuId;
            this.seriesId = seriesId;
            this.artPkgId = artPkgId;
            this.articleNr = articleNr;
            this.varCodeType = varCodeType;
            this.variantCode = variantCode;
        }

    }

    /**
     * Record for oas_methodcall.csv.
     *
     */
    private static final class MethodCallRecord {

        // =====================================================================
        // instance variables
        // =====================================================================

        final String catItemId;
        final MethodCallType type;
        final String context;
        /**
         * Validated against type, as is context.
         */
        final String call;


        // =====================================================================
        // constructor
        // =====================================================================

        MethodCallRecord(
                String catItemId,
                MethodCallType type,
                String context,
                String call) {
            this.catItemId = catItemId;
            this.type = type;
            this.context = context;
            this.call = call;
        }

    }

    /**
     * Record for oas_metaplanning.csv.
     *
     */
    private static final class MetaPlanningRecord {

        // =====================================================================
        // instance variables
        // =====================================================================

        final String catItemId;
        final String workflow;
        final String mpClass;
        final String argument;


        // =====================================================================
        // constructor
        // =====================================================================

        MetaPlanningRecord(
                String catItemId,
                String workflow,
                String mpClass,
                String argument) {
            this.catItemId = catItemId;
            this.workflow = workflow;
            this.mpClass = mpClass;
            this.argument = argument;
        }

    }

    /**
     * Record for oas_tag.csv.
     *
     */
    private static final class TagRecord {

        // =====================================================================
        // instance variables
        // =====================================================================

        final String catItemId;
        final String descriptorId;


        // =====================================================================
        // constructor
        // =====================================================================

        TagRecord(
                String catItemId,
                String descriptorId) {
            this.catItemId = catItemId;
            this.descriptorId = descriptorId;
        }

    }

    /**
     * Record for oas_descriptor.csv.
     *
     */
    private static final class DescriptorRecord {

        // =====================================================================
        // instance variables
        // =====================================================================

        final String descriptorId;
        final DescriptorType type;


        // =====================================================================
        // constructor
        // =====================================================================

        DescriptorRecord(
                String descriptorId,
                DescriptorType type) {
            this.descriptorId = descriptorId;
            this.type = type;
        }

    }

    /**
     * Record for oas_synonym.csv.
     *
     */
    private static final class SynonymRecord {

        // =====================================================================
        // instance variables
        // =====================================================================

        final String descriptorId;
        final LanguageTag language;
        final String synonym;
        /**
         * Passed to addSynonym with the language and synonym text.
         */
        final boolean isStandard;


        // =====================================================================
        // constructor
        // =====================================================================

        SynonymRecord(
                String descriptorId,
                LanguageTag language,
                String synonym,
                boolean isStandard) {
            this.descriptorId = descriptorId;
            this.language = language;
            this.synonym = synonym;
            this.isStandard = isStandard;
        }

    }

    /**
     * Record for oas_category.csv.
     *
     */
    private static final class CategoryRecord {

        // =====================================================================
        // instance variables
        // =====================================================================

        final String descriptorId;
        /**
         * Passed unchanged to addBaseCategory.
         */
        final String baseCatId;


        // =====================================================================
        // constructor
        // =====================================================================

        CategoryRecord(
                String descriptorId,
                String baseCatId) {
            this.descriptorId = descriptorId;
            this.baseCatId = baseCatId;
        }

    }

}
