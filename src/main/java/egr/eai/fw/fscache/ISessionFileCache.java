package egr.eai.fw.fscache;

import egr.eai.exceptions.XMLSchemaException;
import egr.eai.xml.IXMLWriter;

import java.io.IOException;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

/**
 * This interface declares additional methods for a session file cache.
 */
public interface ISessionFileCache extends IFileCache
{
	/**
	 * Write the {@link ISessionFileCache} state to a XML stream.
	 *
	 * @param xmlWriter		XML writer
	 * @param indentation	indentation prefix
	 *
	 * @throws IOException	the I/O error occurred
	 */
	void write(IXMLWriter xmlWriter, String indentation)
		throws IOException
	;

	/**
	 * Read the {@link ISessionFileCache} state from a XML stream.
	 *
	 * @param xmlReader	XML reader
	 *
	 * @throws XMLStreamException	the XML syntax is not valid
	 * @throws XMLSchemaException	a XML validation error occurred
	 */
	void read(XMLStreamReader xmlReader)
		throws XMLStreamException, XMLSchemaException
	;

	/**
	 * This method is called when the session was suspended.
	 *
	 * <b>Note:</b>  {@link ISessionFileCache} must not acquire file locks, but implement a generation or similar scheme against inconsistencies.
	 */
	void sessionSuspended()
	;
}
