/*
 * Imports images into the session cache and attaches them to basket items, keyed by item ID and
 * image tag. Each addImageInfo call validates one request entry and records it, and entries with
 * the same source share one ImportJob whose key is a digest of the URL plus, for generated images,
 * the sorted attributes. Once every entry is added, execute runs the jobs in phases: it resolves
 * all file paths, prepares every importer and finishes every import, then optionally resets the
 * items' images, sets the new ones and deletes the source files. Both maps are LinkedHashMaps, so
 * every phase runs in insertion order, and subclasses supply the fault type through newFault.
 */
package egr.eai.impl.ws.basket;

import egr.eai.basket.ArtSpecType;
import egr.eai.basket.BItemId;
import egr.eai.basket.IArticleItem;
import egr.eai.basket.IBasket;
import egr.eai.basket.IBasketItem;
import egr.eai.basket.IOFMLArticleItem;
import egr.eai.basket.IProductInfo;
import egr.eai.basket.InconsistentStateException;
import egr.eai.basket.UnknownItemIdException;
import egr.eai.exceptions.ArgumentException;
import egr.eai.exceptions.DataProcessingException;
import egr.eai.exceptions.DatabaseException;
import egr.eai.fw.ICacheImporter;
import egr.eai.fw.ILogger;
import egr.eai.fw.ServiceNotSupportedException;
import egr.eai.fw.fscache.FileCacheIOException;
import egr.eai.impl.http.SimpleHttpServer;
import egr.eai.ofml.CatalogInfo;
import egr.eai.server.FileAccessMode;
import egr.eai.server.IServerSession;
import egr.eai.util.Logger;
import egr.eai.util.PackageId;
import egr.eai.ws.BasicWebService;
import egr.epr.Checksum;
import egr.epr.MurmurHash3_128;
import egr.generic.Digest;
import egr.generic.FileFormatException;
import egr.generic.Flags;
import egr.generic.Immutable;
import egr.generic.ImmutableMap;
import egr.generic.Pair;
import egr.generic.Strings;
import egr.generic.Util;

import java.io.IOException;
import java.net.URI;
import java.nio.file.AccessDeniedException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

abstract class SetImagesOperation<FaultT extends Throwable> {
    SetImagesOperation(BasicWebService<BasketServiceFault>.CallContext ctx, SimpleHttpServer httpServer, WSSetImagesOptions options) throws BasketServiceFault {
        m_session = ctx.session;
        m_basket = ctx.getBasket();
        m_httpServer = httpServer;
        boolean resetExisting = false;
        boolean deleteAfterImport = false;
        if (options != null) {
            // A missing or null options object leaves both flags false.
            resetExisting = Util.gEnsureNonNull(options.resetExisting, resetExisting);
            deleteAfterImport = Util.gEnsureNonNull(options.deleteAfterImport, deleteAfterImport);
        }
        m_resetExisting = resetExisting;
        m_deleteAfterImport = deleteAfterImport;
    }

    void addImageInfo(ImageInfo info, int imgInfoIdx) throws ArgumentException, UnknownItemIdException, FaultT {
        // Validation comes first so that the item ID, tag and URL read below have already been
        // checked.
        info.validate();
        BItemId itemId = info.getItemId();
        IBasketItem item = m_basket.getItem(itemId);
        ImageImportData imgData = new ImageImportData(info.getTag(), item);
        // Registering the (item, tag) pair first rejects a second entry for the same item and tag,
        // even when the two entries name different images.
        if (m_imgData.putIfAbsent(new Pair<>(itemId, info.getTag()), imgData) != null) {
            throw newFault("duplicate combination of item ID and image tag");
        }
        // An empty tag means the configuration-specific article image, which is accepted only for
        // a generated image on an OFML article item.
        if (info.getTag().isEmpty()) {
            if (info.isGenerated()) {
                if (!imgData.isOFMLArticleItem()) {
                    throw newFault("configuration-specific article images can only be set for OFML article items");
                }
            } else {
                throw newFault("cannot use imported image as configuration-specific article image");
            }
        }
        URI srcURL = info.getURL();
        // URLs with the scheme "gen" or "imp" already point into the session cache, so they get no
        // import job; a generated one on an OFML item only has its cached attributes compared with
        // the item.
        if (isGenerated(srcURL) || isImported(srcURL)) {
            if (info.isGenerated() && (item instanceof IOFMLArticleItem)) {
                checkArticleAttributes(srcURL, m_session.getCachedObjectAttributes(srcURL), (IOFMLArticleItem)item);
            }
        } else {
            HashMap<String, String> attributes = info.getAttributes();
            boolean generated = info.isGenerated();
            // For a generated image, the article identity attributes are written into the map
            // returned by info.getAttributes() before it is used for the job key.
            if (generated) {
                if (item instanceof IOFMLArticleItem) {
                    setArticleAttributes(attributes, (IOFMLArticleItem)item);
                } else {
                    throw newFault("generated images can be imported for OFML articles only");
                }
            }
            // Entries with the same key share one job, and that job keeps the index of the first
            // entry for its error prefixes; for example, entries 0 and 3 with the same
            // non-generated URL give one job whose errors read "imageInfos[0]".
            ImportJob importJob = m_importJobs.computeIfAbsent(
                ImportJob.computeKey(srcURL, attributes, generated),
                (Digest key) -> new ImportJob(srcURL, attributes, generated, imgInfoIdx)
            );
            imgData.setImportJob(importJob);
        }
    }

    void execute() throws ArgumentException, AccessDeniedException, IOException, ServiceNotSupportedException,
        FileCacheIOException, InconsistentStateException
    {
        final boolean deleteFile = m_deleteAfterImport;
        final Flags<FileAccessMode> fileAccessMode = deleteFile ? FileAccessMode.READ_DELETE : FileAccessMode.READ;
        // Every path is resolved before any importer is prepared, so a bad URL or denied access
        // fails before any import work starts.
        for (ImportJob job : m_importJobs.values()) {
            job.initImportedFilePath(fileAccessMode);
        }
        for (ImportJob job : m_importJobs.values()) {
            job.prepareImport();
        }
        {
            // If any finishImport throws, every job is cleaned up, cleanup errors are attached as
            // suppressed exceptions, and the first error is rethrown before any item is changed.
            try {
                for (ImportJob job : m_importJobs.values()) {
                    job.finishImport();
                }
            } catch (Throwable t) {
                for (ImportJob job : m_importJobs.values()) {
                    try {
                        job.cleanup();
                    } catch (Throwable tt) {
                        t.addSuppressed(tt);
                    }
                }
                throw t;
            }
        }
        // Existing images are reset only after all imports have succeeded, so a failed import
        // leaves the items as they were.
        if (m_resetExisting) {
            for (ImageImportData ii : m_imgData.values()) {
                ii.getItem().resetImages();
            }
        }
        for (ImageImportData ii : m_imgData.values()) {
            ii.setImageOnItem();
        }
        // Source files are deleted last, after the items refer to the imported URIs; a failed
        // delete is only logged.
        if (deleteFile) {
            for (ImportJob job : m_importJobs.values()) {
                job.deleteImportedFile();
            }
        }
    }

    protected abstract FaultT newFault(String format, Object... args);

    /**
     * Builds the expected attributes with setArticleAttributes and compares each key in turn,
     * treating a missing cached attribute as an empty string; the first mismatch raises a fault
     * that names the key and both values.
     */
    private void checkArticleAttributes(URI url, Map<String, String> attrs, IOFMLArticleItem item) throws FaultT {
        LinkedHashMap<String, String> expected = new LinkedHashMap<>();
        setArticleAttributes(expected, item);
        for (Map.Entry<String, String> e : expected.entrySet()) {
            String key = e.getKey();
            String expectedVal = e.getValue();
            String actualVal = Strings.gEnsureNonNull(attrs.get(key));
            if (!actualVal.equals(expectedVal)) {
                throw newFault(
                    "attribute '%s' of generated image %s doesn't match article item (image: '%s', item: '%s')",
                    key, url, actualVal, expectedVal);
            }
        }
    }

    /**
     * Writes the six identity keys; catId and progId become empty strings when the catalog or
     * product info is missing, and artNo and varCode are null when the article lookup fails.
     */
    private void setArticleAttributes(Map<String, String> attrs, IOFMLArticleItem item) {
        PackageId catId = null;
        PackageId progId = null;
        CatalogInfo catInfo = item.getCatalogInfo();
        if (catInfo != null) {
            catId = catInfo.getCatalogPackage();
        }
        IProductInfo prod = item.getProductInfo();
        if (prod != null) {
            progId = prod.getProgId();
        }
        attrs.put("catId", toProgIdString(catId));
        attrs.put("progId", toProgIdString(progId));
        attrs.put("manuId", item.getManufacturerId());
        attrs.put("seriesId", item.getSeriesId());
        attrs.put("artNo", getArtNr(item, ArtSpecType.Base));
        attrs.put("varCode", getArtNr(item, ArtSpecType.VarCode));
    }

    private String getArtNr(IArticleItem item, ArtSpecType spec) {
        try {
            return item.getArticleSpec(spec);
        } catch (DatabaseException | DataProcessingException ex) {
            log().debug(ex);
        }
        return null;
    }

    private ILogger log() {
        return Logger.get(m_session, LOG_FACILITY.get());
    }

    private static String toProgIdString(PackageId pkgId) {
        // Formats the package ID with ProgId version detail, or gives an empty string for null.
        return pkgId != null ? pkgId.toString(PackageId.VersionDetail.ProgId) : "";
    }

    private static boolean isGenerated(URI u) {
        return "gen".equals(u.getScheme());
    }

    private static boolean isImported(URI u) {
        return "imp".equals(u.getScheme());
    }

    /**
     * Holds one (item, tag) entry; the OFML cast is stored once so that setImageOnItem can use it
     * for the empty tag.
     */
    private final class ImageImportData {
        ImageImportData(String tag, IBasketItem item) {
            m_tag = tag;
            m_item = item;
            m_ofmlArt = item instanceof IOFMLArticleItem ? (IOFMLArticleItem)item : null;
        }

        IBasketItem getItem() {
            return m_item;
        }

        boolean isOFMLArticleItem() {
            return m_ofmlArt != null;
        }

        void setImportJob(ImportJob job) {
            m_importJob = job;
        }

        /**
         * An empty tag sets the generated article image on the OFML item, which addImageInfo
         * required; any other tag sets a tagged image with the job's imported URI.
         */
        void setImageOnItem() throws ArgumentException, InconsistentStateException {
            final String tag = m_tag;
            final URI url = m_importJob.getImportedURI();
            if (tag.isEmpty())
                m_ofmlArt.setGeneratedImage(url);
            else
                m_item.setImage(tag, url);
        }

        private final String m_tag;
        private final IBasketItem m_item;
        private final IOFMLArticleItem m_ofmlArt;
        private ImportJob m_importJob;
    }

    /**
     * Fills m_path, m_importer and m_uri in that order across execute's phases, so each method
     * expects the earlier phases to have run.
     */
    private final class ImportJob {
        ImportJob(URI srcURL, Map<String, String> attributes, boolean generated, int imgInfoIdx) {
            m_url = srcURL;
            m_attributes = Immutable.copyMap(attributes);
            m_generated = generated;
            m_imgInfoIdx = imgInfoIdx;
        }

        void initImportedFilePath(Flags<FileAccessMode> fileAccessMode)
            throws ArgumentException, AccessDeniedException
        {
            try {
                m_path = m_session.getFilePath(m_url, fileAccessMode);
            } catch (ArgumentException ex) {
                // Prefixes the parameter with the entry's position so the caller can see which
                // request entry failed.
                throw ex.addParamPrefix("imageInfos[%d]", m_imgInfoIdx);
            }
        }

        void prepareImport() throws ArgumentException, FileFormatException, IOException {
            try {
                Path path = m_path;
                ImmutableMap<String, String> attributes = m_attributes;
                // Generated images and plain files use different session importers, and both get
                // the stored attributes.
                if (m_generated) {
                    m_importer = m_session.prepareGeneratedImageImport(path, attributes);
                } else {
                    m_importer = m_session.prepareFileImport(path, attributes);
                }
            } catch (ArgumentException ex) {
                throw ex.addParamPrefix("imageInfos[%d]", m_imgInfoIdx);
            }
        }

        void finishImport() throws ServiceNotSupportedException, FileCacheIOException {
            m_uri = m_importer.finishImport();
        }

        /**
         * Only jobs that got a URI from finishImport are cleaned up; jobs that did not reach it,
         * or got null, are skipped.
         */
        void cleanup() {
            if (m_uri != null) {
                m_importer.cleanup();
            }
        }

        URI getImportedURI() {
            return m_uri;
        }

        void deleteImportedFile() {
            try {
                // The HTTP server is told before the file is removed; an IOException from either
                // step is logged and does not stop the remaining deletions.
                m_httpServer.fileAboutToBeDeleted(m_path);
                Files.delete(m_path);
            } catch (IOException ex) {
                log().err("failed to delete %s after import: %s", m_path, ex.getMessage());
            }
        }

        /**
         * Hashes the URL with 128-bit MurmurHash3; for generated images it adds the attribute
         * count and each key and value in key order, so {b=2, a=1} and {a=1, b=2} give the same
         * key. Non-generated images are keyed by URL alone, so the same URL with other attributes
         * shares the first job.
         */
        static Digest computeKey(URI url, Map<String, String> attributes, boolean isGenerated) {
            Checksum crc = new MurmurHash3_128();
            crc.updateUTF8(url.toString());
            if (isGenerated) {
                ArrayList<Map.Entry<String, String>> sortedAttr = new ArrayList<>(attributes.entrySet());
                sortedAttr.sort((Map.Entry<String, String> e1, Map.Entry<String, String> e2) -> e1.getKey().compareTo(e2.getKey()));
                crc.updateInt32(sortedAttr.size());
                for (Map.Entry<String, String> e : sortedAttr) {
                    crc.updateUTF8(e.getKey());
                    crc.updateUTF8(e.getValue());
                }
            }
            return new Digest(crc);
        }

        private final URI m_url;
        private final ImmutableMap<String, String> m_attributes;
        private final boolean m_generated;
        private final int m_imgInfoIdx;
        private Path m_path;
        private ICacheImporter m_importer;
        private URI m_uri;
    }

    private final IServerSession m_session;
    private final IBasket m_basket;
    private final SimpleHttpServer m_httpServer;
    private final boolean m_resetExisting;
    private final boolean m_deleteAfterImport;
    /**
     * Maps (item ID, tag) to its entry, in the order that addImageInfo added them.
     */
    private final Map<Pair<BItemId, String>, ImageImportData> m_imgData = new LinkedHashMap<>();
    /**
     * Maps the computeKey digest to its shared import job, in first-seen order.
     */
    private final Map<Digest, ImportJob> m_importJobs = new LinkedHashMap<>();
}
