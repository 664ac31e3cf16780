package egr.eaisvr;

import egr.eai.dsr.PackageNotFoundException;
import egr.eai.exceptions.NameNotFoundException;
import egr.eai.fw.ILogger;
import egr.eai.gf.DataCategory;
import egr.eai.util.Logger;
import egr.eai.util.MsgStr;
import egr.eai.util.Notification;
import egr.eai.util.Translator;

import jakarta.json.Json;
import jakarta.json.JsonException;
import jakarta.json.stream.JsonGenerator;
import jakarta.json.stream.JsonGeneratorFactory;
import jakarta.json.stream.JsonParser;
import jakarta.json.stream.JsonParserFactory;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.ParseException;
import java.util.NoSuchElementException;

/**
 * Base class for rewriters for GFJ data. If relative file names require to be
 * resolved, the resolution needs to be implemented by {@link #resolve(DataCategory, String, String)}
 * in a subclass.
 */
abstract class GFJRewriter
{

    /**
     * Provides a session context.
     */
    private final Session m_session;
    /**
     * JSON parser.
     */
    private JsonParser m_parser;
    /**
     * JSON generator.
     */
    private JsonGenerator m_generator;
    /**
     * How deep are we in the "Geometries" container?
     */
    private int m_inGeoemtries;
    /**
     * How deep are we in the "Materials" container?
     */
    private int m_inMaterials;
    /**
     * Shared JSON parser factory.
     */
    private static final JsonParserFactory s_parserFactory = Json.createParserFactory(null);
    /**
     * Shared JSON generator factory.
     */
    private static final JsonGeneratorFactory s_generatorFactory = Json.createGeneratorFactory(null);

    /**
     * Constructor.
     *
     * @param session Session.
     */
    GFJRewriter(Session session)
    {
        m_session = session;
    }

    /**
     * Rewrite the GFJ input data in the specified import cache resource. The
     * result is placed in the cache, but will <em>not</em> be imported. It can
     * be referenced using the returned local path.
     *
     * @param uri the cache URI of the underlying import cache resource.
     * @param resultObjectName the name to assign to the result object.
     *
     * @return The local path of the cached object; {@code null} upon error.
     */
    final Path rewrite(URI uri, String resultObjectName)
    {
        // A null URI yields null at once, without any notification.
        if (uri == null) return null;
        Path cachepath = m_session.getCachedObjectQPath(uri, null).getPath();
        try (InputStream is = Files.newInputStream(cachepath))
        {
            // The cache path string serves only as the input name in diagnostics.
            return rewrite(cachepath.toString(), is, resultObjectName);
        }
        catch (IOException ex)
        {
            var fmt = i18n("IO-error rewriting GFJ (can't open %1 for reading)");
            Notification.error(log(), ex, fmt.arg(cachepath));
            return null;
        }
    }

    /**
     * Rewrite GFJ data from the specified input stream. The result is placed in
     * the cache, but will <em>not</em> be imported. It can be referenced using
     * the returned local path.
     *
     * @param inName name of the input object; used only for diagnostics.
     * @param is the input stream providing the GFJ data to be rewritten.
     * @param resultObjectName the name to assign to the result object.
     *
     * @return The local path of the cached object; {@code null} upon error.
     */
    final Path rewrite(String inName, InputStream is, String resultObjectName)
    {
        // Open the local output file.
        Path resultPath = m_session.getNewObjectPath(resultObjectName);
        // This starts as the output path and is set to null by any failure below. The null check
        // further down then decides whether the partial file is deleted.
        Path result = resultPath;
        try (OutputStream os = Files.newOutputStream(resultPath))
        {
            // Construct JSON parser and generator.
            m_parser = s_parserFactory.createParser(is, StandardCharsets.UTF_8);
            // The generator is only flushed, never closed. The output stream is closed by the
            // surrounding try-with-resources instead.
            m_generator = s_generatorFactory.createGenerator(os, StandardCharsets.UTF_8);
            // Now all preparations are done, so try to rework the GFJ.
            try
            {
                // Perform the rewriting.
                rewrite();
                // The generator buffers its output. Without this flush, buffered JSON would not
                // reach the stream before it is closed, because the generator itself is never
                // closed.
                m_generator.flush();
            }
            catch (IOException ex)
            {
                MsgStr fmt = i18n("IO-error rewriting GFJ (in=%1, out=%2)");
                Notification.error(log(), ex, fmt.arg(inName, resultPath.toString()));
                result = null;
            }
            catch (JsonException | NoSuchElementException ex)
            {
                // JsonParser.next() throws NoSuchElementException when the input ends before the
                // document is complete. Truncated input therefore lands here as a JSON error.
                MsgStr fmt = i18n("failed to parse/produce JSON while rewriting GFJ");
                Notification.error(log(), ex, fmt);
                result = null;
            }
            catch (ParseException ex)
            {
                MsgStr fmt = i18n("failed to rewrite GFJ");
                Notification.error(log(), ex, fmt);
                result = null;
            }
            catch (PackageNotFoundException | NameNotFoundException ex)
            {
                // No message is issued here, but the result is still discarded and the partial
                // output deleted.
                result = null;
            }
            // If processing has failed, attempt to delete the (partial) result
            // object.
            if (result == null)
            {
                // A failed delete only warns. The method still returns null, so callers never see
                // a partial result.
                try
                {
                    Files.deleteIfExists(resultPath);
                }
                catch (IOException ex)
                {
                    MsgStr fmt = i18n("failed to delete output file '%1' after failed rewrite of GFJ");
                    Notification.warning(log(), ex, fmt.arg(resultPath));
                }
            }
        }
        catch (IOException ex)
        {
            // Reached when the output file cannot be created, and also when closing the output
            // stream throws.
            MsgStr fmt = i18n("IO-error rewriting GFJ (can't open %1 for writing)");
            Notification.error(log(), ex, fmt.arg(resultPath));
            result = null;
        }
        // Return the result object's local path, or null upon error.
        return result;
    }

    /**
     * Resolve a file name to an absolute ORI name. The specified
     * {@code name} parameter is either
     * <ul>
     * <li>a non-relative URI for the {@code imp:} or {@code gen:} scheme,</li>
     * <li>or a name starting with {@code "::"} which is not of the
     * {@code ::egr::afml::} style.</li>
     * </ul>
     * The data category and attribute name are passed for further
     * information and possible special treatment.
     *
     * @param category type of data category this attribute corresponds to.
     * @param attrname attribute name where this file name came from.
     * @param name file name or ORI name; may not be {@code null}, but otherwise
     * arbitrary.
     *
     * @return The resolved ORI name, or {@code null} to write a JSON null
     * value instead.
     *
     * @throws ParseException when the name is invalid or malformed.
     * @throws PackageNotFoundException when the name is for an unknown (or
     * inaccessible) package.
     * @throws NameNotFoundException when the name does not identify an item.
     */
    protected abstract String resolve(DataCategory category, String attrname, String name)
      throws ParseException, PackageNotFoundException, NameNotFoundException;

    /**
     * Retrieve the session.
     *
     * @return The session.
     */
    protected final Session getSession()
    {
        return m_session;
    }

    /**
     * Retrieve the logger to use.
     *
     * @return The logger.
     */
    protected final ILogger log()
    {
        return Logger.get(m_session, LOG_FACILITY.get());
    }

    /**
     * Scan/rewrite the input.
     *
     * @throws IOException when I/O errors occurred.
     * @throws ParseException passed on from {@link #resolve(DataCategory, String, String)}.
     * @throws PackageNotFoundException passed on from {@link #resolve(DataCategory, String, String)}.
     * @throws NameNotFoundException passed on from {@link #resolve(DataCategory, String, String)}.
     */
    private void rewrite()
      throws IOException, ParseException, PackageNotFoundException, NameNotFoundException
    {
        try
        {
            // The first event should be either the start of an array or of an
            // object. Anything else is malformed.
            var event = m_parser.next();
            // Only an array or object is accepted at top level. The AssertionError for anything
            // else is an Error, not one of the exceptions handled by the public rewrite method.
            switch (event)
            {
                case START_ARRAY:
                    rewriteArray();
                    break;
                case START_OBJECT:
                    rewriteObject();
                    break;
                default:
                    throw new AssertionError(event);
            }
        }
        catch (JsonException ex)
        {
            // For I/O errors, the JSON API wraps their exception into a JsonException.
            // So unwrap it to be able to react on I/O errors.
            if (ex.getCause() instanceof IOException ioex) throw ioex;
            // For all other errors, don't touch.
            throw ex;
        }
    }

    /**
     * Load/store an array. Upon entry the parser's current event is START_ARRAY.
     *
     * @throws ParseException passed on from {@link #resolve(DataCategory, String, String)}.
     * @throws PackageNotFoundException passed on from {@link #resolve(DataCategory, String, String)}.
     * @throws NameNotFoundException passed on from {@link #resolve(DataCategory, String, String)}.
     */
    private void rewriteArray()
      throws ParseException, PackageNotFoundException, NameNotFoundException
    {
        // Store the opening bracket.
        m_generator.writeStartArray();
        // Identical to rewriting elements of an outer array.
        rewriteArrayElements();
    }

    /**
     * Load/store an array. Upon entry the parser's current event is START_ARRAY
     * for the array associated with the named key.
     *
     * @param key JSON key for the array.
     *
     * @throws ParseException passed on from {@link #resolve(DataCategory, String, String)}.
     * @throws PackageNotFoundException passed on from {@link #resolve(DataCategory, String, String)}.
     * @throws NameNotFoundException passed on from {@link #resolve(DataCategory, String, String)}.
     */
    private void rewriteArray(String key)
      throws ParseException, PackageNotFoundException, NameNotFoundException
    {
        // Store the opening bracket.
        m_generator.writeStartArray(key);
        // Identical to rewriting elements of an outer array.
        rewriteArrayElements();
    }

    /**
     * Load/store an object. Upon entry the parser's current event is START_OBJECT.
     *
     * @throws ParseException passed on from {@link #resolve(DataCategory, String, String)}.
     * @throws PackageNotFoundException passed on from {@link #resolve(DataCategory, String, String)}.
     * @throws NameNotFoundException passed on from {@link #resolve(DataCategory, String, String)}.
     */
    private void rewriteObject()
      throws ParseException, PackageNotFoundException, NameNotFoundException
    {
        // Store the opening brace.
        m_generator.writeStartObject();
        // Identical to rewriting elements of an outer object.
        rewriteObjectElements();
    }

    /**
     * Load/store an object. Upon entry the parser's current event is START_OBJECT
     * for the object associated with the named key.
     *
     * @param key JSON key for the object.
     *
     * @throws ParseException passed on from {@link #resolve(DataCategory, String, String)}.
     * @throws PackageNotFoundException passed on from {@link #resolve(DataCategory, String, String)}.
     * @throws NameNotFoundException passed on from {@link #resolve(DataCategory, String, String)}.
     */
    private void rewriteObject(String key)
      throws ParseException, PackageNotFoundException, NameNotFoundException
    {
        // Store the opening brace.
        m_generator.writeStartObject(key);
        // Mark the begin/end of the "Geometries" and "Materials" sections.
        switch (key)
        {
            // A counter rather than a flag, so nested "Geometries" objects don't clear the state
            // when the inner one ends. Only object values count; an array keyed "Geometries" goes
            // through rewriteArray(String) and does not increment. Objects nested in arrays below
            // this key still count, because the counter stays raised until this object ends.
            case "Geometries":
                m_inGeoemtries++;
                try
                {
                    // The finally block restores the depth even when resolve() throws part-way
                    // through.
                    rewriteObjectElements();
                }
                finally
                {
                    m_inGeoemtries--;
                }
                break;
            case "Materials":
                // Same depth handling as for "Geometries", used to recognise texture keys.
                m_inMaterials++;
                try
                {
                    rewriteObjectElements();
                }
                finally
                {
                    m_inMaterials--;
                }
                break;
            default:
                rewriteObjectElements();
        }
    }

    /**
     * Rewrite elements of an array. Upon entry the parser's current event is
     * START_ARRAY for the array.
     *
     * @throws ParseException passed on from {@link #resolve(DataCategory, String, String)}.
     * @throws PackageNotFoundException passed on from {@link #resolve(DataCategory, String, String)}.
     * @throws NameNotFoundException passed on from {@link #resolve(DataCategory, String, String)}.
     */
    private void rewriteArrayElements()
      throws ParseException, PackageNotFoundException, NameNotFoundException
    {
        // Cache frequently needed references in local variables.
        JsonParser p = m_parser;
        JsonGenerator g = m_generator;
        // Process all elements until this array ends.
        for (;;)
        {
            // Premature end of input throws NoSuchElementException here, which the public rewrite
            // method reports as a JSON error.
            JsonParser.Event event = p.next();
            switch (event)
            {
                case START_ARRAY:
                    rewriteArray();
                    break;
                case START_OBJECT:
                    rewriteObject();
                    break;
                // Strings that are array elements are copied unchanged. Only string values
                // directly under an object key are checked for rewriting.
                case VALUE_STRING:
                    g.write(p.getString());
                    break;
                case VALUE_NUMBER:
                    // Copying the number through BigDecimal keeps its digits, e.g. 1.50 stays 1.50
                    // and 3 stays 3. Going through double would round or reformat them.
                    g.write(p.getBigDecimal());
                    break;
                case VALUE_TRUE:
                    g.write(true);
                    break;
                case VALUE_FALSE:
                    g.write(false);
                    break;
                case VALUE_NULL:
                    g.writeNull();
                    break;
                case END_ARRAY:
                    // Store the closing bracket.
                    g.writeEnd();
                    // We're done with the array.
                    return;
                // KEY_NAME and END_OBJECT cannot occur directly inside an array.
                default:
                    throw new AssertionError(event);
            }
        }
    }

    /**
     * Rewrite elements of an object. Upon entry the parser's current event is
     * START_OBJECT for the object.
     *
     * @throws ParseException passed on from {@link #resolve(DataCategory, String, String)}.
     * @throws PackageNotFoundException passed on from {@link #resolve(DataCategory, String, String)}.
     * @throws NameNotFoundException passed on from {@link #resolve(DataCategory, String, String)}.
     */
    private void rewriteObjectElements()
      throws ParseException, PackageNotFoundException, NameNotFoundException
    {
        // Cache frequently needed references in local variables.
        JsonParser p = m_parser;
        JsonGenerator g = m_generator;
        // Process all elements until this object ends.
        for (;;)
        {
            JsonParser.Event event = p.next();
            switch (event)
            {
                case KEY_NAME:
                    // The key must be read before the next call to next(), which moves getString()
                    // on to the value.
                    String key = p.getString();
                    // After KEY_NAME the parser always delivers the value event for that key.
                    JsonParser.Event valueEvent = p.next();
                    switch (valueEvent)
                    {
                        case START_ARRAY:
                            rewriteArray(key);
                            break;
                        case START_OBJECT:
                            rewriteObject(key);
                            break;
                        case VALUE_STRING:
                            String value = p.getString();
                            // Only the Image and Geometry categories are resolved; anything else,
                            // including None, is written unchanged.
                            DataCategory category = checkRewriteValue(key, value);
                            if (category != DataCategory.Image && category != DataCategory.Geometry)
                            {
                                // Write value as-is.
                                g.write(key, value);
                            }
                            else
                            {
                                // Resolve the name. The result may be null, which is
                                // written as a JSON null; otherwise write the
                                // replacement resource name.
                                value = resolve(category, key, value);
                                // A null from resolve() becomes a JSON null under the same key, so
                                // the key is never dropped.
                                if (value == null)
                                    g.writeNull(key);
                                else
                                    g.write(key, value);
                            }
                            break;
                        case VALUE_NUMBER:
                            g.write(key, p.getBigDecimal());
                            break;
                        case VALUE_TRUE:
                            g.write(key, true);
                            break;
                        case VALUE_FALSE:
                            g.write(key, false);
                            break;
                        case VALUE_NULL:
                            g.writeNull(key);
                            break;
                        default:
                            // END_OBJECT or another KEY_NAME cannot directly follow a key.
                            throw new AssertionError(valueEvent);
                    }
                    break;
                case END_OBJECT:
                    // Store the closing brace.
                    g.writeEnd();
                    // We're done with the object.
                    return;
                default:
                    // VALUE_* and START_* events are consumed in the KEY_NAME branch, so only a
                    // key or the closing brace can appear here.
                    throw new AssertionError(event);
            }
        }
    }

    /**
     * Check the specified string value for rewriting. If the string does not
     * appear to need rewriting, a value of {@code DataCategory.None} is
     * returned. Otherwise, a supported data category is returned.
     * <p>
     * {@link #resolve(DataCategory, String, String)} will be called for values
     * belonging to a supported category.
     *
     * @param key JSON key of the string value.
     * @param value string value.
     *
     * @return Geometry or image; or {@code DataCategory.None}
     * indicating the value does not need to be rewritten.
     */
    private DataCategory checkRewriteValue(String key, String value)
    {
        // Check if the string value at least looks like it's worth
        // examining.
        if (!value.startsWith("imp:")
        &&  !value.startsWith("gen:")
        && (!value.startsWith("::") || value.startsWith("::egr::afml::")))
        {
            // All cases which definitely do not need to be rewritten.
            return DataCategory.None;
        }
        // Geometry is simple: anything within the "Geometries" section.
        if (m_inGeoemtries != 0) return DataCategory.Geometry;
        // Textures may appear in the "Materials" section.
        if (m_inMaterials != 0)
        {
            // Within "Materials", only these exact, case-sensitive keys mark images. For example,
            // "texture" in lower case yields None.
            switch (key)
            {
                case "Texture":
                case "Map":
                case "tex":
                case "bumps":
                case "metallicTex":
                case "roughnessTex":
                    return DataCategory.Image;
            }
        }
        // Candidate strings outside both sections are never rewritten.
        return DataCategory.None;
    }

    /**
     * Create a msgstr with the specified format.
     *
     * @param fmt message format.
     *
     * @return msgstr with specified format.
     */
    private static MsgStr i18n(String fmt)
    {
        // The message format is looked up for this class, so translations are kept per class.
        return Translator.i18n(GFJRewriter.class, fmt);
    }

}
