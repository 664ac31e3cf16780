package egr.eai.util;

import egr.eai.fw.IConfigFileSet;
import egr.generic.Immutable;
import egr.generic.ImmutableList;
import egr.generic.ImmutableSet;
import egr.generic.Strings;
import egr.generic.Util;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.LineNumberReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.text.CharacterIterator;
import java.text.ParseException;
import java.text.StringCharacterIterator;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;

/**
 * A reader for UTF-8 encoded CSV (comma separated values) files. The character to use as a field separator can be one
 * of the following: a comma, a semicolon, a colon, a tab character or a space. The delimiter is determined by the
 * first delimiter found in the header line; it is an error if the header line uses different delimiter characters.
 * The parser requires a header line in the input file which must contain unique identifier strings for each column.
 * These identifiers must comprise letters, digits and underscores, but may not start with a digit.
 */

public final class CSVReader implements Closeable
{
	/** The path of the CSV file read by this reader. */
	private final Path m_path;

	/** The underlying reader. */
	private final LineNumberReader m_reader;

	/** List of column names to return values for. */
	private final ImmutableList<String> m_columnNames;

	/** Set of &quot;optional&quot; column names that may not occur in the CSV header. */
	private final ImmutableSet<String> m_optColumnNames;

	/**
	 * Maps the index of a column name in <code>m_columnNames</code> (i.e., the index in the fields list returned by
	 * <code>readRecord()</code>) to the index of the corresponding column in the CSV file (as given by the position in
	 * the header line). If an optional column name does not occur in the CSV file's header, its index is mapped to -1.
	 */
	private final int[] m_columnIndices;

	/** The delimiter character used for the CSV file ('\uffff' indicates that the header hasn't been read yet). */
	private char m_delim = '\uffff';

	/**
	 * Buffers parsed field values of the current line. The buffer is cleared and refilled by the
	 * <code>readRecord()</code> method.
	 */
	private List<String> m_fieldBuffer;

	/**
	 * Creates a new CSV reader. The header line is not read by this constructor.
	 * The list of column names must not contain any <code>null</code> elements.
	 *
	 * @param path The path of the CSV file to read.
	 * @param cfgFiles Used to obtain an input stream to read the file contents from.
	 * @param columnNames The list of columns to return records of. The column names passed in here must consist of
	 *                    letters, digits and underscores; but the first character may not be a digit.
	 * @param optColumnNames A set of column names appearing in <code>columnNames</code> indicating optional columns, or
	 *                       an empty set if all columns in <code>columnNames</code> are mandatory.
	 * @throws IOException If I/O failed.
	 */

	private CSVReader(final Path path, final IConfigFileSet cfgFiles, final List<String> columnNames,
		final Set<String> optColumnNames) throws IOException
	{
		assert path != null;
		assert columnNames.stream().noneMatch(head -> head == null);
		assert optColumnNames.stream().noneMatch(head -> head == null);

		m_path = path;
		final int n = columnNames.size();
		m_columnNames = Immutable.copy(columnNames);
		m_optColumnNames = Immutable.copySet(optColumnNames);
		m_columnIndices = new int[n];
		// Pre-filled with -1, the marker for an optional column absent from the header; readHeader
		// overwrites each entry.
		Arrays.fill(m_columnIndices, -1);
		// The stream opened here is owned by this reader and released by close(); newInstance
		// closes it if the header cannot be read.
		final InputStream inStream = cfgFiles.newInputStream(path);
		final InputStreamReader inReader = new InputStreamReader(inStream, StandardCharsets.UTF_8);
		m_reader = new LineNumberReader(inReader);
	}

	/**
	 * Creates a new CSV reader for the given column names. All column names in <code>columnNames</code> are assumed to
	 * be mandatory and must occur in the header line of the CSV file, or <code>newInstance()</code> throws a
	 * <code>ParseException</code>. The file is opened using <code>IConfigFileSet.getDefault()</code>.
	 *
	 * @param path The path of the CSV file to read.
	 * @param columnNames The list of columns to return records of. The column names passed in here must consist of
	 *                    letters, digits and underscores; but the first character may not be a digit.
	 * @return The CSV reader ready for reading records. The header line has already been read.
	 * @throws ParseException If the header line cannot be parsed.
	 * @throws IOException If I/O failed.
	 */

	public static CSVReader newInstance(final Path path, final List<String> columnNames) throws IOException, ParseException
	{
		return newInstance(IConfigFileSet.getDefault(), path, columnNames, Immutable.emptySet());
	}

	/**
	 * Creates a new CSV reader for the given column names. Any column name contained in <code>columnNames</code> that
	 * is not found in <code>optColumnNames</code> is mandatory and must occur in the header line of the CSV file,
	 * otherwise <code>newInstance()</code> throws a <code>ParseException</code>. Column names in
	 * <code>optColumnNames</code> that do not appear in <code>columnNames</code> are ignored. The file is opened using
	 * <code>IConfigFileSet.getDefault()</code>.
	 *
	 * @param path The path of the CSV file to read.
	 * @param columnNames The list of columns to return records of. The column names passed in here must consist of
	 *                    letters, digits and underscores; but the first character may not be a digit.
	 * @param optColumnNames A set of column names appearing in <code>columnNames</code> indicating optional columns, or
	 *                       an empty set if all columns in <code>columnNames</code> are mandatory.
	 * @return The CSV reader ready for reading records. The header line has already been read.
	 * @throws ParseException If the header line cannot be parsed.
	 * @throws IOException If I/O failed.
	 */

	public static CSVReader newInstance(final Path path, final List<String> columnNames, final Set<String> optColumnNames)
		throws IOException, ParseException
	{
		return newInstance(IConfigFileSet.getDefault(), path, columnNames, optColumnNames);
	}

	/**
	 * Creates a new CSV reader for the given column names. All column names in <code>columnNames</code> are assumed to
	 * be mandatory and must occur in the header line of the CSV file, or <code>newInstance()</code> throws a
	 * <code>ParseException</code>.
	 *
	 * @param cfgFiles Used to obtain an input stream to read the file contents from.
	 * @param path The path of the CSV file to read.
	 * @param columnNames The list of columns to return records of. The column names passed in here must consist of
	 *                    letters, digits and underscores; but the first character may not be a digit.
	 * @return The CSV reader ready for reading records. The header line has already been read.
	 * @throws ParseException If the header line cannot be parsed.
	 * @throws IOException If I/O failed.
	 */

	public static CSVReader newInstance(final IConfigFileSet cfgFiles, final Path path, final List<String> columnNames)
		throws IOException, ParseException
	{
		return newInstance(cfgFiles, path, columnNames, Immutable.emptySet());
	}

	/**
	 * Creates a new CSV reader for the given column names. Any column name contained in <code>columnNames</code> that
	 * is not found in <code>optColumnNames</code> is mandatory and must occur in the header line of the CSV file,
	 * otherwise <code>newInstance()</code> throws a <code>ParseException</code>. Column names in
	 * <code>optColumnNames</code> that do not appear in <code>columnNames</code> are ignored.
	 *
	 * @param cfgFiles Used to obtain an input stream to read the file contents from.
	 * @param path The path of the CSV file to read.
	 * @param columnNames The list of columns to return records of. The column names passed in here must consist of
	 *                    letters, digits and underscores; but the first character may not be a digit.
	 * @param optColumnNames A set of column names appearing in <code>columnNames</code> indicating optional columns, or
	 *                       an empty set if all columns in <code>columnNames</code> are mandatory.
	 * @return The CSV reader ready for reading records. The header line has already been read.
	 * @throws ParseException If the header line cannot be parsed.
	 * @throws IOException If I/O failed.
	 */

	public static CSVReader newInstance(final IConfigFileSet cfgFiles, final Path path, final List<String> columnNames,
		final Set<String> optColumnNames) throws IOException, ParseException
	{
		final CSVReader reader = new CSVReader(path, cfgFiles, columnNames, optColumnNames);
		try
		{
			// Read the header line now; the reader is closed if this fails.
			reader.readHeader();
			return reader;
		}
		catch (final Throwable t)
		{
			// Closes the reader before rethrowing, so a failed header read does not leave the
			// stream open.
			Util.gCatchAll(t, reader::close);
			throw t;
		}
	}

	@Override
	public void close() throws IOException
	{
		m_reader.close();
	}

	/**
	 * Returns the path of the CSV file parsed by this reader.
	 *
	 * @return The file path.
	 */

	public Path getPath()
	{
		return m_path;
	}

	/**
	 * Returns the list of columns for which the records returned by <code>readRecord()</code> provide the values. The
	 * list is an immutable copy of the column names passed to the <code>newInstance()</code> function. Even optional
	 * column names are included in this list, no matter whether the corresponding column appeared in the parsed CSV
	 * file's header line.
	 *
	 * @return The list of column names.
	 */

	public List<String> getColumnNames()
	{
		return m_columnNames;
	}

	/**
	 * Returns the column name corresponding to the given index.
	 *
	 * @param columnIndex The column index.
	 * @return The column name.
	 * @exception IndexOutOfBoundsException Thrown if <code>columnIndex</code> is less than zero or greater than or equal
	 *                                      to the number of columns reported by <code>getColumnNames()</code>.
	 */

	public String getColumnName(final int columnIndex)
	{
		return m_columnNames.get(columnIndex);
	}

	/**
	 * Returns the current line number of the reader. The first line has number zero. The number of the line that has
	 * just been read by <code>readRecord()</code> method can be obtained by decrementing the value returned by this
	 * method by one.
	 *
	 * @return The current line number.
	 */

	public int getLineNumber()
	{
		// LineNumberReader counts the lines read so far, so after the header and one record have
		// been read this returns 2.
		return m_reader.getLineNumber();
	}

	/**
	 * Reads a single record of the CSV file. The returned list contains the <strong>strings</strong> of all fields.
	 * Optional columns are included; if an optional column is missing from the header line, the corresponding
	 * list element's value is set to <code>null</code>. The string values are parsed according to the conventions of
	 * the <code>Strings.gParseCSVField()</code> method.
	 *
	 * @return The list of field values for a single record, or an empty list to indicate the end of stream.
	 * @throws ParseException If a syntax error is encountered in a column.
	 * @throws IOException If I/O failed.
	 */

	public List<String> readRecord() throws IOException, ParseException
	{
		// m_delim keeps its sentinel until readHeader succeeds, which also covers a failed header
		// read.
		if (m_delim == '\uffff') throw new IllegalStateException("header line must be read first");
		final String line = m_reader.readLine();
		if (line == null)
		{
			return Immutable.emptyList();
		}

		m_fieldBuffer.clear();
		try
		{
			final CharacterIterator it = new StringCharacterIterator(line);
			// Each pass parses one field, then steps over the character it stopped at; the loop
			// ends once a field reaches the end of the line.
			for (; ; )
			{
				m_fieldBuffer.add(Strings.gParseCSVField(it, m_delim, false));
				final char c = it.current();
				if (c == CharacterIterator.DONE) break;
				it.next();
			}
		}
		catch (final ParseException e)
		{
			throw new ParseException(e.getMessage(), e.getErrorOffset());
		}

		final int[] colIndices = m_columnIndices;
		final String[] values = new String[colIndices.length];
		final int bufLen = m_fieldBuffer.size();
		// Maps requested columns to file columns; fields of columns that were not requested are
		// ignored, and an absent optional column leaves null.
		for (int i = 0; i < colIndices.length; ++i)
		{
			final int csvIndex = colIndices[i];
			if (csvIndex >= 0)
			{
				// Raised only for a file column that is actually requested; a short line is
				// accepted if it still covers every requested column. Example: requested columns
				// at file indices 0 and 3 need at least 4 fields.
				if (csvIndex >= bufLen) throw new ParseException("line has insufficient fields", line.length());
				values[i] = m_fieldBuffer.get(csvIndex);
			}
		}

		return Immutable.wrap(values);
	}

	/**
	 * Reads the first line of the CSV file. This line must consist of the column names. It determines the delimiter
	 * and the position of each requested column.
	 *
	 * @throws ParseException If parsing the header line failed.
	 * @throws IOException If I/O failed.
	 */

	private void readHeader() throws IOException, ParseException
	{
		if (m_delim != '\uffff') throw new IllegalStateException("header line already read");
		// A non-null buffer with the sentinel delimiter means an earlier readHeader call failed
		// part way; a second attempt is refused since the first line has already been consumed.
		if (m_fieldBuffer != null) throw new IllegalStateException("attempt to read header line already failed");
		// Set before reading so that any failure below leaves the marker checked above.
		m_fieldBuffer = Immutable.emptyList();

		final String line = m_reader.readLine();
		if (line == null) throw new ParseException("header line missing", 0);

		char delim = '\uffff';
		final List<String> parsedColumnNames = new ArrayList<>(m_columnNames.size());
		final CharacterIterator it = new StringCharacterIterator(line);
		// Each pass reads one name and the character after it; that character becomes the
		// delimiter the first time and must match it later, except at the end of the line.
		while (it.current() != CharacterIterator.DONE)
		{
			final String name = parseColumnName(it);
			final char c = it.current();
			if (delim == '\uffff')
			{
				delim = c;
			}
			else if (c != delim && c != CharacterIterator.DONE)
			{
				throw new ParseException("delimiter mismatch", it.getIndex());
			}
			// Reported at the position of the delimiter following the repeated name.
			if (parsedColumnNames.contains(name)) throw new ParseException("duplicate column name", it.getIndex());
			parsedColumnNames.add(name);
			// Skips the delimiter; a delimiter at the very end of the header ends the loop without
			// another name.
			it.next();
		}
		// Empty when the header line is empty, because no name was parsed.
		if (parsedColumnNames.isEmpty()) throw new ParseException("empty header line", 0);
		// A header with a single column shows no delimiter; a comma is assumed for the data lines.
		if (delim == '\uffff') delim = ',';

		for (int i = 0; i < m_columnNames.size(); ++i)
		{
			final String name = m_columnNames.get(i);
			// The position in the header is the field index in every data line.
			final int csvIndex = parsedColumnNames.indexOf(name);
			// Missing optional columns keep -1, which readRecord turns into a null value.
			if (csvIndex == -1 && !m_optColumnNames.contains(name))
			{
				throw new ParseException("required column not found: " + name, line.length());
			}
			m_columnIndices[i] = csvIndex;
		}

		// Assigned only after every check has passed, so a failed header never leaves the reader
		// ready for readRecord.
		m_delim = delim;
		// Replaces the immutable marker with a buffer sized for one field per header column.
		m_fieldBuffer = new ArrayList<>(parsedColumnNames.size());
	}

	/**
	 * Parses a column name, i.e., an identifier consisting of letters, digits and underscores. If the name starts with
	 * a character other than a letter or underscore, or contains a character that is neither allowed in an identifier
	 * nor a field delimiter, a <code>ParseException</code> is thrown.
	 *
	 * @param it The character iterator.
	 * @return The parsed column name.
	 * @throws ParseException If parsing failed.
	 */

	private String parseColumnName(final CharacterIterator it) throws ParseException
	{
		final StringBuilder s = new StringBuilder();
		final char c = it.current();
		// Character.isLetter accepts any Unicode letter, not only ASCII.
		if (Character.isLetter(c) || c == '_')
		{
			s.append(c);
		}
		else
		{
			throw new ParseException("column name must start with letter or underscore", it.getIndex());
		}
		char c2;
		for (c2 = it.next(); c2 != CharacterIterator.DONE; c2 = it.next())
		{
			if (Character.isLetterOrDigit(c2) || c2 == '_')
			{
				s.append(c2);
			}
			else if (isFieldDelimiter(c2))
			{
				// Stops at the first delimiter without consuming it, so the caller sees it as
				// it.current().
				break;
			}
			else
			{
				throw new ParseException("character not allowed in identifier or as delimiter", it.getIndex());
			}
		}
		return s.toString();
	}

	/**
	 * Returns a value indicating whether the given character is one of the allowed field delimiters (comma, semicolon,
	 * colon, tab or space).
	 *
	 * @param c The character.
	 * @return <code>true</code> iff <code>c</code> is either a comma, a semicolon, a colon, a tab or a space.
	 */

	private static boolean isFieldDelimiter(final char c)
	{
		return c == ',' || c == ';' || c == ':' || c == '\t' || c == ' ';
	}

}
