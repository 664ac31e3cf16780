/*
 * Records, as an immutable value, the vendor key, application key and application version,
 * together with the basket XML version and basket version a basket refers to. The public
 * constructor takes the three application values from an IApplication. The private reader
 * constructor takes all five from attributes of the current XML element. write emits them as one
 * single-line element and read builds an instance back from such an element. EMPTY is the instance
 * with every value absent.
 */
package egr.eai.basket;

import egr.eai.exceptions.XMLSchemaException;
import egr.eai.fw.IApplication;
import egr.eai.types.Version;
import egr.eai.util.xml.AttributeParser;
import egr.eai.util.xml.XML;
import egr.eai.xml.ElementFormat;
import egr.eai.xml.IXMLWriter;
import egr.generic.NullArgumentException;

import java.io.IOException;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

/**
*Contains version information related to a basket
*/
public final class
VersionInfo
{
    //
    //constants
    //
    public static final VersionInfo EMPTY = new VersionInfo();
    
    //
    //members
    //
    private final String m_vendorKey, m_appKey;
    private final Version m_appVersion, m_bskXmlVersion, m_bskVersion;
    
    //
    //construction
    //
    public
    VersionInfo(IApplication app, Version bskXmlVersion, Version bskVersion)
    {
        // Only app and the two basket versions are checked for null. The values fetched from app
        // are stored exactly as returned.
        if (app == null) throw new NullArgumentException("app");
        
        if (bskXmlVersion == null) throw new NullArgumentException("bskXmlVersion");
        if (bskVersion == null) throw new NullArgumentException("bskVersion");

        // The keys and version are copied out of app now. No reference to app is kept.
        m_vendorKey = app.getVendorKey();
        m_appKey = app.getApplicationKey();
        m_appVersion = app.getVersion();
        m_bskXmlVersion = bskXmlVersion;
        m_bskVersion = bskVersion;
    }//new

    /**
     * Called only to create EMPTY: empty keys and Version.NULL for all three versions, the state
     * that isEmpty reports as true.
     */
    private
    VersionInfo()
    {
        m_vendorKey = "";
        m_appKey = "";
        m_appVersion = Version.NULL;
        m_bskXmlVersion = Version.NULL;
        m_bskVersion = Version.NULL;
    }//new

    /**
     * Fills every field from attributes through XML.getAttribute. Moving past the element is left
     * to read.
     */
    private
    VersionInfo(XMLStreamReader in) throws XMLSchemaException
    {
        AttributeParser<Version> vp = Version.parser();
        // What write leaves out, an empty key or a null version, reads back as "" or Version.NULL.
        m_vendorKey = XML.getAttribute(in, "vendorKey", "");
        m_appKey = XML.getAttribute(in, "appKey", "");
        m_appVersion = XML.getAttribute(in, "appVersion", vp, Version.NULL);
        m_bskXmlVersion = XML.getAttribute(in, "bskXmlVersion", vp, Version.NULL);
        m_bskVersion = XML.getAttribute(in, "bskVersion", vp, Version.NULL);
    }//new

    //
    //public methods
    //
    public boolean
    isEmpty()
    {
        // True only when all five fields hold their absent value, as for EMPTY or for an element
        // read with none of the five attributes.
        return
        m_vendorKey.isEmpty() &&
        m_appKey.isEmpty() &&
        m_appVersion.isNull() &&
        m_bskXmlVersion.isNull() &&
        m_bskVersion.isNull();
    }//isEmpty
    
    public String
    getVendorKey()
    {
        return m_vendorKey;
    }//getVendorKey
    
    public String
    getApplicationKey()
    {
        return m_appKey;
    }//getApplicationKey

    public Version
    getApplicationVersion()
    {
        return m_appVersion;
    }//getApplicationVersion

    public Version
    getBasketXmlVersion()
    {
        return m_bskXmlVersion;
    }//getBasketXmlVersion

    public Version
    getBasketVersion()
    {
        return m_bskVersion;
    }//getBasketVersion

    public void
    write(IXMLWriter out, String elmTag) throws IOException
    {
        // The tag name comes from the caller, so the same layout can be written under different
        // element names.
        out.startElement(elmTag, ElementFormat.SingleLine);
        // Empty keys and null versions are left out, matching the "" and Version.NULL defaults used
        // when they are read back.
        if (!m_vendorKey.isEmpty()) out.attribute("vendorKey", m_vendorKey);
        if (!m_appKey.isEmpty()) out.attribute("appKey", m_appKey);
        // All three versions are written with format(4), and the reader parses them back with
        // Version.parser().
        if (!m_appVersion.isNull()) out.attribute("appVersion", m_appVersion.format(4));
        if (!m_bskXmlVersion.isNull()) out.attribute("bskXmlVersion", m_bskXmlVersion.format(4));
        if (!m_bskVersion.isNull()) out.attribute("bskVersion", m_bskVersion.format(4));
        out.endElement();
    }//write

    //
    //static methods
    //
    public static VersionInfo
    read(XMLStreamReader in) throws XMLStreamException, XMLSchemaException
    {
        // The one-argument form always skips the element after reading its attributes.
        return read(in, true);
    }//read
    
    public static VersionInfo
    read(XMLStreamReader in, boolean skipElm) throws XMLStreamException, XMLSchemaException
    {
        // Attributes are taken while the reader is still on this element, and only then does
        // XML.skipElement run when skipElm is true. With false, where the reader goes next is up
        // to the caller.
        VersionInfo f = new VersionInfo(in);
        if (skipElm) XML.skipElement(in);
        return f;
    }//read

}//class VersionInfo
