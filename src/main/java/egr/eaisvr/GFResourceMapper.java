package egr.eaisvr;

import egr.eai.basket.export.IGeometryExportSetup;
import egr.eai.dsr.PackageNotFoundException;
import egr.eai.exceptions.NameNotFoundException;
import egr.eai.fapi.DataCategory;
import egr.eai.fapi.IDatabaseCallbacks;
import egr.eai.fapi.IFApiBase;
import egr.eai.fw.ILogger;
import egr.eai.gf.IORIResolver;
import egr.eai.util.CatalogId;
import egr.eai.util.Logger;
import egr.eai.util.ORI;

import java.nio.file.Path;
import java.text.ParseException;

/**
 * FAPI-based resource mapper for generation of GF data.
 */
final class GFResourceMapper implements IDatabaseCallbacks, AutoCloseable
{

    /**
     * Session.
     */
    private final Session m_session;
    /**
     * Geometry export format setup.
     */
    private final IGeometryExportSetup m_setup;
    /**
     * Catalog used as base for name resolution.
     */
    private final CatalogId m_catId;
    /**
     * FAPI implementation.
     */
    private final IFApiBase m_fapi;
    /**
     * ORI resolver to use for resolving names. Might be {@code null} for result
     * type {@link ResultType#None} and {@link ResultType#PassThrough}.
     */
    private final IORIResolver m_oriRes;
    /**
     * Type of resource name resulting from resource name lookup.
     */
    private final ResultType m_resultType;

    /**
     * Constructor.
     *
     * @param session the session.
     * @param setup geometry export format setup; may be {@code null}.
     * @param fapi FAPI implementation.
     * @param catId catalog used as base for resource name resolution.
     * @param oriRes ORI resolver; might be {@code null}.
     * @param resultType type of resource name resulting from resource name lookup.
     */
    GFResourceMapper(Session session, IGeometryExportSetup setup, IFApiBase fapi, CatalogId catId, IORIResolver oriRes, ResultType resultType)
    {
        // The asserts only run with assertions enabled; otherwise the constructor does not check
        // its arguments.
        assert session != null;
        assert fapi != null;
        // URL, Path and ORI results all go through m_oriRes, so it must be non-null for them.
        assert !resultType.needsORIResolver() || oriRes != null;

        m_session = session;
        m_setup = setup;
        m_catId = catId;
        m_fapi = fapi;
        m_oriRes = oriRes;
        m_resultType = resultType;

        // Registration comes last, so callbacks only see fully initialised fields. The instance
        // stays registered until close() is called, so it should be used with try-with-resources.
        fapi.addDatabaseCallbacks(this);
    }

    /**
     * Close this instance and unregister FAPI callbacks.
     */
    @Override
    public void close()
    {
        m_fapi.removeDatabaseCallbacks(this);
    }

    @Override
    public String mapResourceCB(DataCategory category, String ulName)
    {
        // An empty string is the result both for None and for any lookup failure.
        switch (m_resultType)
        {
            case None:
                // Any result is discarded, so return an empty string straight away.
                return "";
            case PassThrough:
                // The resource name is unchanged, so just send it straight back.
                return ulName;
            case Path:
            // "::egr::afml::" names skip the lookup only for Path and ORI results. For URL results
            // they are still resolved.
            case ORI:
                // Names of the "::egr::afml::" style are returned as-is.
                if (ulName.startsWith("::egr::afml::")) return ulName;
                break;
            case URL:
                break;
            default:
                break;
        }
        // Must use GF category for resolution.
        egr.eai.gf.DataCategory eprCategory;
        // FAPI categories are mapped to GF categories for the resolver. Any other category yields
        // "" after a warning.
        switch (category)
        {
            case Geometry:
                eprCategory = egr.eai.gf.DataCategory.Geometry;
                break;
            case Image:
                eprCategory = egr.eai.gf.DataCategory.Image;
                break;
            case DWGSymbol:
                eprCategory = egr.eai.gf.DataCategory.DWGSymbol;
                break;
            default:
                log().warn("invalid or unsupported data category '%s' passed to fMapResourceCB()", category);
                return "";
        }
        // Parse the ULName.
        ORI ori;
        try
        {
            ori = ORI.parse(ulName);
            // Relative OFML names are rejected because there is no base to resolve them against.
            // Other schemes are not checked for relativity.
            if (ori.getScheme() == ORI.Scheme.OFML)
            {
                if (ori.isRelative())
                {
                    log().warn("relative name '%s' passed to fMapResourceCB()", ulName);
                    return "";
                }
            }
        }
        catch (ParseException ex)
        {
            log().warn("invalid name '%s' passed to fMapResourceCB()", ulName);
            return "";
        }
        // Perform the resource lookup.
        try
        {
            // The URL result is the URI's ASCII form, with non-ASCII characters escaped.
            if (m_resultType == ResultType.URL) return m_oriRes.getURI(eprCategory, ori, m_catId).toASCIIString();
            // Obtain the filesystem path for the specified object.
            Path path = m_oriRes.getPath(eprCategory, ori, m_catId);
            // The lookup has succeeded, so return the ORI or the retrieved filesystem path.
            if (m_resultType == ResultType.ORI) return ori.toString();
            assert m_resultType == ResultType.Path;
            return path.toString();
        }
        catch (PackageNotFoundException ex)
        {
            // Lookup failures are logged at info level at most, and may be suppressed entirely by
            // shouldLogLookupFailure.
            logLookupFailure(eprCategory, ori, "name passed to fMapResourceCB() contains unknown package: %s", ulName);
        }
        catch (NameNotFoundException ex)
        {
            logLookupFailure(eprCategory, ori, "name passed to fMapResourceCB() contains unknown local name: %s", ex.getMessage());
        }
        // If we reach this point, name lookup has failed.
        return "";
    }

    /**
     * Retrieve the logger to use.
     *
     * @return The logger.
     */
    private ILogger log()
    {
        return Logger.get(m_session, LOG_FACILITY.get());
    }

    /**
     * Log an informational description about a failed lookup request.
     *
     * @param category data category the ORI seems to belong to.
     * @param ori parsed ORI.
     * @param format message format.
     * @param args message arguments.
     */
    private void logLookupFailure(egr.eai.gf.DataCategory category, ORI ori, String format, Object... args)
    {
        if (shouldLogLookupFailure(category, ori)) log().info(format, args);
    }

    /**
     * Decide if lookup failures should be logged or be kept silent.
     *
     * @param category data category the ORI seems to belong to.
     * @param ori parsed ORI.
     *
     * @return {@code true} if lookup failures should be logged at the
     * "information" level; {@code false} if they should be ignored.
     */
    private boolean shouldLogLookupFailure(egr.eai.gf.DataCategory category, ORI ori)
    {
        // Always log failures if we don't know the actual export format.
        if (m_setup == null) return true;

        // Only GFJ-based formats are filtered.
        if (!m_setup.getFormat().isGFJBased()) return true;

        // This point is reached only when the export format is known and GFJ-based.
        switch (category)
        {
            case Geometry:
                // Failed geometry references are not logged.
                return false;
            case Image:
                // Try deriving an image extension from the ORI. If that fails, log it.
                String imgname;
                switch (ori.getScheme())
                {
                    case Path:
                        imgname = ori.getPath().getFileName().toString();
                        break;
                    case OFML:
                        imgname = ori.getLocalName();
                        int pos = imgname.lastIndexOf("::");
                        // Only the last segment of the local name is kept, e.g. "a::b::wood.jpg"
                        // becomes "wood.jpg".
                        if (pos != -1) imgname = imgname.substring(pos + "::".length());
                        break;
                    default:
                        return true;
                }
                // The extension keeps its dot, e.g. ".jpg", so it must match the set entries in
                // that form. A name without a dot is always logged.
                int pos = imgname.lastIndexOf('.');
                if (pos == -1) return true;
                String ext = imgname.substring(pos);

                // Check the extension against the list of supported image extensions,
                // if found, log it.
                return m_setup.getImageExtensions().contains(ext);
            default:
                // Other types of unresolvable resource names are logged.
                return true;
        }
    }

    /**
     * Type of resource name resulting from resource name lookup.
     */
    static enum ResultType
    {

        /**
         * Any result is discarded.
         */
        None,

        /**
         * The input resource name is passed through.
         */
        PassThrough,

        /**
         * The result is an absolute URL.
         */
        URL,

        /**
         * The result is an absolute local path.
         */
        Path,

        /**
         * The result is an absolute ORI.
         */
        ORI;

        /**
         * Does this result type need resolution of geometry references with the
         * help of an {@link IORIResolver}?
         *
         * @return {@code true} if this type of result needs an ORI resolver for
         * it to work; {@code false} if no ORI resolver is needed.
         */
        boolean needsORIResolver()
        {
            // Kept in line with the constructor assertion and with the ORI resolver uses in
            // mapResourceCB.
            return this != None && this != PassThrough;
        }

    }

}
