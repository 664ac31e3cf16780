/*
 * Parses line-oriented configuration text into named sections of key=value entries, and reports
 * problems as FormatException messages carrying the source name and current line. Every load
 * overload ends in load(URI, LineNumberReader), which records the URI, runs loadImpl, and then
 * calls finishedLoading with whether parsing finished. loadImpl hands each header to an already
 * known Section or to newSection. Each entry goes to the current section's newEntry or, before any
 * header, to the file's own newEntry. Subclasses supply those factories and may override the hook
 * methods called during the parse.
 */
package egr.generic;

import egr.epr.LanguageTag;
import egr.generic.io.Paths;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.LineNumberReader;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.IllegalFormatException;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public abstract class ConfigFile {

	public static class FormatException extends Exception {

		private static final long serialVersionUID = -8054777684927171673L;

		/**
		 * Stays -1 until setLineNumber is called.
		 */
		private int m_lineNo = -1;

		public FormatException(String msg) {
			super(msg);
		}

		public FormatException(String msg, Throwable cause) {
			super(msg, cause);
		}

		public void setLineNumber(int lineNo) {
			m_lineNo = lineNo;
		}

		public int getLineNumber() {
			return m_lineNo;
		}
	}

	/**
	 * Receives its entries through newEntry; the parse helpers turn value text into typed values
	 * or throw a FormatException with a fixed message.
	 */
	public abstract class Section {

		private String m_name;

		public Section(String name) {

			if (name == null)
				throw new IllegalArgumentException();

			m_name = name;
		}

		public ConfigFile getConfigFile() {
			return ConfigFile.this;
		}

		public String getSectionName() {
			return m_name;
		}

		protected abstract void newEntry(String key, String val) throws FormatException;

		protected boolean parseBoolean(String val) throws FormatException {

			// The value is passed through Strings.gToLower and matched against the listed words;
			// anything else, including an empty value, throws.
			switch (Strings.gToLower(val)) {
			case "yes":
			case "on":
			case "true":
			case "1":
				return true;

			case "no":
			case "off":
			case "false":
			case "0":
				return false;

			default:
				throw new FormatException("boolean value expected");
			}
		}

		protected int parseInteger(String val) throws FormatException {

			try {
				return Strings.gParseInt(val);

			} catch (OutOfRangeException e) {
				throw new FormatException("integer value out of range", e);

			} catch (ParseException e) {
				throw new FormatException("integer value expected", e);
			}
		}

		protected double parseDouble(String val) throws FormatException {

			try {
				return Strings.gParseDouble(val);

			} catch (OutOfRangeException e) {
				throw new FormatException("floating point value out of range", e);

			} catch (ParseException e) {
				throw new FormatException("floating point value expected", e);
			}
		}

		protected void invalidKey(String key) throws FormatException {
			throw new FormatException("invalid key: " + key);
		}
	}

	/**
	 * The section name is parsed once as a language tag in the constructor, and that tag is handed
	 * to every entry of the section.
	 */
	protected abstract class AbstractLanguageSection extends Section {

		private final LanguageTag m_langTag;

		protected AbstractLanguageSection(String name) throws FormatException {
			super(name);

			try {
				m_langTag = LanguageTag.getInstance(name);

			} catch (IllegalArgumentException e) {
				throw new FormatException(fmtErrMsg("'%s' is not a valid language tag", name), e);
			}

			// Only tags whose language subtag is exactly two characters long are accepted.
			if (m_langTag.getLanguageSubtag().length() != 2)
				throw new FormatException(fmtErrMsg("only ISO 639-1 language codes supported"));
		}

		@Override
		public final void newEntry(String key, String val) throws FormatException {
			newEntry(key, val, m_langTag);
		}

		protected abstract void newEntry(String key, String val, LanguageTag locale) throws FormatException;
	}

	private URI                  m_uri;
	private LineNumberReader     m_reader;
	private List<Section>        m_sectionList = new ArrayList<>();
	private Map<String,Section>  m_sectionMap  = new HashMap<>();
	private Section              m_currSection;

	public final void load(Path file) throws IOException, FormatException {

		try (InputStream is = Files.newInputStream(file)) {
			load(Paths.gPathToURI(file), is);

		}
	}

	public final void load(Path file, LineNumberReader reader) throws IOException, FormatException {
		load(Paths.gPathToURI(file), reader);
	}

	public final void load(URL url) throws IOException, URISyntaxException, FormatException {

		try (InputStream is = url.openStream()) {
			load(url.toURI(), is);

		}
	}

	public void load(URI uri, InputStream input) throws IOException, FormatException {
		load(uri, new LineNumberReader(new InputStreamReader(input)));
	}

	public void load(URI uri, LineNumberReader reader) throws IOException, FormatException {
		// loadingComplete stays false when loadImpl throws, so finishedLoading, which runs in both
		// cases, learns whether the whole text was parsed.
		boolean loadingComplete = false;
		m_uri = uri;

		try {
			loadImpl(reader);
			loadingComplete = true;

		} finally {
			finishedLoading(loadingComplete);
		}
	}

	public final URI getConfigFileURI() {
		return m_uri;
	}

	public String getConfigFileName() {
		return m_uri.toString();
	}

	public Section getSection(String name) {
		// The name goes through Strings.gToLower, as in addSection and loadImpl, so all three use
		// the same map key.
		return m_sectionMap.get(Strings.gToLower(name));
	}

	public List<Section> getSections() {
		return Collections.unmodifiableList(m_sectionList);
	}

	protected final void setConfigFileURI(URI uri) {

		if (uri == null)
			throw new NullArgumentException("uri");

		if (uri.getScheme() == null)
			throw new IllegalArgumentException("uri: must be absolute");

		if (m_uri != null)
			throw new IllegalStateException("URI already set");

		m_uri = uri;
	}

	// != null
	protected String fmtErrMsg(String baseMsg) {
		StringBuilder sb = new StringBuilder(80);
		String        tmp;

		tmp = getConfigFileName();
		if (!tmp.isEmpty())
			sb.append(tmp);

		if (m_reader != null)
			sb.append('[').append(getLineNumber()).append(']');

		if (sb.length() != 0)
			sb.append(": ");

		sb.append(baseMsg);
		return sb.toString();
	}

	// != null
	protected String fmtErrMsg(String formatString, Object... args) {
		
		try {
			// Formats with Locale.ROOT so output does not follow the default locale; if the format
			// string and arguments do not match, the unformatted string is used.
			return fmtErrMsg(String.format(Locale.ROOT, formatString, args));

		} catch (IllegalFormatException e) {
			return fmtErrMsg(formatString);
		}
	}

	protected String readLine(LineNumberReader reader) throws IOException {
		return reader.readLine();
	}

	protected final int getLineNumber() {
		// During a parse this is the count of lines read so far, so it is 1 after the first line,
		// the number of the line just read; outside a parse it is 0.
		return m_reader == null ? 0 : m_reader.getLineNumber();
	}

	protected void finishedLoading(boolean complete) throws FormatException {
		// nop
	}

	protected void commentOrEmptyLine(String line) {
		// nop
	}

	protected abstract Section newSection(String name) throws FormatException;

	protected abstract void newEntry(String key, String val) throws FormatException;

	/**
	 * Lets a subclass register sections ahead of time; a later header with the same name then
	 * reaches switchToSection instead of newSection.
	 */
	protected final void addSection(Section section) {
		String name = Strings.gToLower(section.getSectionName());

		assert m_sectionMap.get(name) == null;
		m_sectionList.add(section);
		m_sectionMap.put(name, section);
	}

	protected void switchToSection(Section section) {
		// nop
	}

	protected void loadImpl(LineNumberReader reader) throws IOException, FormatException {
		int i;
		int j;
		String line;
		String key;
		String val;
		String name;

		try {
			// m_reader is set only for the parse, so error messages include line numbers; the
			// finally block resets it even when parsing throws.
			m_reader = reader;

			while ((line = readLine(reader)) != null) {
				j = line.length();

				// Skips leading ASCII whitespace; i == j then means a blank line.
				for (i = 0; i < j && CType.isAsciiSpace(line.charAt(i)); ++i)
					;

				if (i == j || line.charAt(i) == '#') {
					commentOrEmptyLine(line);

				} else if (line.charAt(i) == '[') {
					i++;
					// The section name runs to the first ']' after '[' and is trimmed; only
					// whitespace may follow, so "[a]b" fails with "garbage after ']'".
					j = line.indexOf(']', i);

					if (j == -1)
						throw new FormatException(fmtErrMsg("missing ']'"));

					name = Strings.gTrim(line.substring(i, j));

					if (name.isEmpty())
						throw new FormatException(fmtErrMsg("empty section name"));

					for (i = j + 1, j = line.length(); i < j; ++i)
						if (!CType.isAsciiSpace(line.charAt(i)))
							throw new FormatException(fmtErrMsg("garbage after ']'"));

					name = Strings.gToLower(name);
					m_currSection = m_sectionMap.get(name);

					if (m_currSection != null) {
						switchToSection(m_currSection);

					} else if ((m_currSection = newSection(name)) != null) {
						m_sectionList.add(m_currSection);
						m_sectionMap.put(name, m_currSection);

					} else {
						throw new FormatException(fmtErrMsg("unknown section name: " + name));
					}

				} else {
					// Key
					j = line.indexOf('=', i);

					if (j == -1)
						throw new FormatException(fmtErrMsg("missing '='"));

					// The key is the trimmed text before the first '=', so a value may itself
					// contain '='. For "a = b=c", the key comes from "a " and the value from "
					// b=c". The entry goes to the file-level newEntry while no section header has
					// been seen.
					key = Strings.gTrim(line.substring(i, j));

					if (key.isEmpty())
						throw new FormatException(fmtErrMsg("unexpected '='"));

					// Value
					val = Strings.gTrim(line.substring(j + 1));

					// Set
					if (m_currSection == null)
						newEntry(key, val);

					else
						m_currSection.newEntry(key, val);
				}
			}

		} finally {
			m_reader = null;
		}
	}
}
