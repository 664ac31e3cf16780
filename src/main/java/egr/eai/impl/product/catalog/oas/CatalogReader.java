/*
 * Serves as the abstract base for readers of one package's catalog directory. initFiles resolves
 * the given file names against that directory and records a FileInfo for each regular file found.
 * Later, getFile looks a file up by name and getFileInfos exposes the recorded entries. Static
 * helpers check the syntax of method-call contexts, method and function calls, and workflow ids,
 * each returning true when the string is invalid.
 */
package egr.eai.impl.product.catalog.oas;

import egr.eai.dsr.IPackage;
import egr.eai.fw.IApplication;
import egr.eai.fw.ILogger;
import egr.eai.product.catalog.CatalogDataAccessException;
import egr.eai.util.IDCheck;
import egr.eai.util.Logger;
import egr.generic.CType;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.CharacterIterator;
import java.text.ParseException;
import java.text.StringCharacterIterator;
import java.util.Collection;
import java.util.HashMap;

/*package*/ abstract class CatalogReader
{
	abstract void initialize() throws CatalogDataAccessException;
	abstract void readCatalog(CatalogBuilder.CatalogData catData) throws IOException, CatalogDataException;
	Collection<FileInfo> getFileInfos() { return m_catFiles.values(); }
	abstract char getNodeNameDelimiter();
	
	private final IApplication m_app;
	private final IPackage m_pkg;
	private final Path m_catDir;
	private final HashMap<String, FileInfo> m_catFiles;
	
	CatalogReader(IApplication app, IPackage pkg, Path catDir)
	{
		assert app != null && pkg != null && catDir != null;
		m_app = app;
		m_pkg = pkg;
		m_catDir = catDir;
		m_catFiles = new HashMap<>();
	}
	
	protected final IApplication getApp() { return m_app; }
	protected final ILogger log() { return Logger.get(m_app, LOG_FACILITY.get()); }
	protected final IPackage getPackage() { return m_pkg; }
	protected final Path getCatalogDir() { return m_catDir; }
	
	/**
	 * Mandatory files are checked before optional ones; the first missing mandatory file throws,
	 * so files after it are not recorded. A missing optional file is just left out, and getFile
	 * then returns null for it.
	 */
	protected final void initFiles(String[] mandatoryFiles, String[] optionalFiles) throws CatalogDataAccessException
	{
		for (String filename: mandatoryFiles) {
			this.checkFile(filename, true);
		}
		
		for (String filename: optionalFiles) {
			this.checkFile(filename, false);
		}
	}
	
	protected final Path getFile(String name)
	{
		FileInfo fi = m_catFiles.get(name);
		return (fi != null) ? fi.file : null;
	}
	
	/**
	 * Valid forms are a whole qualified name starting with ':' or an '@' followed by a plain
	 * identifier; an empty string or any other first character is invalid.
	 */
	static boolean isInvalidMethodCallContext(final String context)
	{
		if (context.isEmpty()) {
			return true;
		}
		
		switch (context.charAt(0)) {
		case ':':
			return !IDCheck.isValidCobraQualifiedName(context); // qualified name
		case '@':
			return !IDCheck.isValidCobraIdentifier(context.substring(1)); // unqualified simple name, prefixed by '@'
		default:
			return true;
		}
	}
	
	/**
	 * Requires an identifier, optional ASCII spaces, then '(' with the last character of the
	 * string being ')'; the text between the parentheses is not checked. "run (x)" passes, while
	 * "run" fails because nothing follows the identifier.
	 */
	static boolean isInvalidMethodCall(final String method)
	{
		try {
			CharacterIterator it = new StringCharacterIterator(method);
			IDCheck.parseCobraIdentifier(it); // method (!= function)
			
			char c;
			
			while (CType.isAsciiSpace(c=it.current())) {
				it.next();
			}
			
			if ((c != '(') || (method.charAt(method.length()-1) != ')')) {
				return true;
			}
			
			return false;
		} catch (ParseException ex) {
			return true;
		}
	}
	
	/**
	 * Like isInvalidMethodCall, but the name may be qualified by components joined with "::" and
	 * optional spaces around it: "m :: f(x)" passes, while "m:f()" fails at the single colon.
	 */
	static boolean isInvalidFunctionCall(final String function)
	{
		try {
			CharacterIterator it = new StringCharacterIterator(function);
			
			char c;
			
			for (;;) {
				// This may be (part of) a function-qualifying module instance
				IDCheck.parseCobraIdentifier(it);
				
				while (CType.isAsciiSpace(c=it.current())) {
					it.next();
				}
				
				if (c != ':') break;
				
				if (it.next() != ':') {
					return true; // The separator of the qualifier's components must be exactly two colon characters
				}
				
				// Seek to the next component of the module path
				while (CType.isAsciiSpace(it.next())) {
					// loop
				}
			}
			
			// We may have encountered a simple function call
			if ((c != '(') || (function.charAt(function.length()-1) != ')')) {
				return true;
			}
			
			return false;
		} catch (ParseException ex) {
			return true;
		}
	}
	
	static boolean isInvalidWorkflow(final String workflowId)
	{
		try {
			CharacterIterator it = new StringCharacterIterator(workflowId);
			
			while (it.current() == ':' && it.next() == ':') {
				char firstChar = it.next();
				
				if (firstChar == '@') {
					it.next();
					IDCheck.parseCobraIdentifier(it);
					
					return it.current() != CharacterIterator.DONE; // This must be the last component of a fully-qualified workflow ID
				}
				
				IDCheck.parseCobraIdentifier(it);
			}
			
			return true;
		} catch (ParseException ex) {
			return true;
		}
	}
	
	/**
	 * Only regular files are recorded, keyed by the name as given rather than by the resolved
	 * path.
	 */
	private void checkFile(String name, boolean mandatory) throws CatalogDataAccessException
	{
		Path filePath = m_catDir.resolve(name);
		
		if (Files.isRegularFile(filePath)) {
			m_catFiles.put(name, new FileInfo(filePath));
		} else if (mandatory) {
			throw new CatalogDataAccessException("required catalog file '%s' is missing", filePath);
		}
	}
}
