/*
 * Parses a line-oriented schema text and builds the database description on an EBaseWriter:
 * database name, comment, character sets, tables, fields and indexes. read pulls one line at a
 * time from a TextFile, picks a directive by the line's first token, and hands the remaining
 * tokens to a process method. Directives fall into two scopes: name, comment, encoding and table
 * are accepted only before any table, while comment_char, fields, field and index are accepted
 * only after a table line. A Table being built is held locally and passed to the writer when the
 * next table line or the end of file is reached. Errors carry the file path and current line
 * number, and the caller must close the instance after reading.
 */
package egr.ebase.writer;

import egr.ebase.db.FieldType;
import egr.ebase.db.IndexType;
import egr.ebase.internal.Utilities;

import java.io.Closeable;
import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.charset.UnsupportedCharsetException;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.IllegalFormatException;
import java.util.List;
import java.util.Locale;
import java.util.StringTokenizer;

/**
 * Parser for the input description file.
 */
final class InputDescription implements Closeable {
	/**
	 * Receives every parsed setting and each finished Table; also consulted for already added
	 * tables when checking table names.
	 */
	private final EBaseWriter m_writer;
	/**
	 * Opened by the constructor and kept open until close; supplies lines plus the path and line
	 * number used in every diagnostic and exception.
	 */
	private final TextFile m_file;

	/**
	 * Creates a parser for an input description file.
	 * <p>
	 * The file will be opened and it is necessary to call {@link #close()} after reading this 
	 * input description in order to close the file.
	 * </p><p>
	 * The passed in {@link EBaseWriter} instance will be used to set database parameters like the 
	 * database name, character set, or comment, as well as tables and their fields.  
	 * </p>
	 * @param writer The EBaseWriter instance where the tables will be created.
	 * @param schemaPath The file path to the input description to load.
	 * @param defaultEncoding Character set used to read the input description file.
	 * @throws NoSuchFileException No such filesystem object: <I>schemaPath</I>
	 * @throws IOException Failed to open or read the input description file.
	 */
	InputDescription(EBaseWriter writer, Path schemaPath, Charset defaultEncoding) throws NoSuchFileException, IOException {
		// Only checked when assertions are enabled; with them off a null writer fails later, on
		// first use.
		assert(writer != null && schemaPath != null);

		m_writer = writer;
		// Opening here means a failed open throws from the constructor, so no instance exists to
		// close.
		m_file = new TextFile(schemaPath, defaultEncoding);
	}
	
	/**
	 * Closes the schema file.
	 * <p>
	 * This methods forwards the request to the peer implementation ({@link TextFile#close()}).
	 * </p>
	 * @throws IOException I/O error while closing the input description file.
	 */
	@Override public void close() throws IOException {
		m_file.close();
	}
	
	/**
	 * Reads the entire input description file.
	 * <p>
	 * This methods reads and parses the entire input description file into memory, and adds the
	 * resulting tables and their fields to the target writer passed in to the constructor.
	 * </p>
	 * @param diagnosticLog Log diagnostic messages to this list.
	 * @throws IOException I/O error while reading the input description file.
	 * @throws InvalidEBaseSchemaException Invalid input description file syntax.
	 * @throws EBaseLimitException Invalid schema element count.
	 */
	void read(ArrayList<String> diagnosticLog) throws IOException, InvalidEBaseSchemaException, EBaseLimitException {
		String token;
		boolean found = false;
		Table table = null;
		
		// The loop ends only at end of file; any schema error leaves through an exception, and the
		// table still being built is then never added.
		while(true) {
			String line = m_file.readLine(0x1B);
			if (line == null)
				break;
			

			StringTokenizer tokenizer = new StringTokenizer(line, " \t");
			token = tokenizer.nextToken();

			// A new table line closes the current table first, so the writer already holds it when
			// processTableDirective checks for duplicate names.
			if (table != null && token.equals("table")) {
				m_writer.addTable(table);
				table = null;
			}

			// Reset for every line, so a token that matches no case in the active scope raises the
			// unknown or misplaced directive error below. For example, 'fields' before any 'table'
			// line fails this way.
			found=false;
			if (table==null) { // in database scope
				switch(token) {
					case "name": 		processNameDirective(tokenizer); found=true; break;
					case "comment": 	processCommentDirective(tokenizer, diagnosticLog); found=true; break;
					case "encoding":	processEncodingDirective(tokenizer); found=true; break;
					case "table": 		table=processTableDirective(tokenizer); found=true; break;
				}
			}
			else { // in table scope
				switch(token) {
					case "comment_char":processCommentCharDirective(table, tokenizer); found=true; break;
					case "fields": 		processFieldsDirective(table, tokenizer); found=true; break;
					case "field": 		processFieldDirective(table, tokenizer); found=true; break;
					case "index": 		processIndexDirective(table, tokenizer); found=true; break;
				}
			}
			if (!found) throw newInvalidSchemaException("unknown or misplaced directive '%s'", token);

			// Surplus tokens are reported only once, and only as a warning. The comment directive
			// drains its own tokens, so it never triggers this message.
			if (tokenizer.hasMoreTokens()) diagnosticLog.add(String.format(Locale.ROOT,
				"%s[%d]: unexpected token '%s' at end of '%s' directive (ignored)",
				m_file.getPath(), m_file.getLineNumber(), tokenizer.nextToken(), token
			));
		}

		// The last table has no following 'table' line to close it, so it is added here at end of
		// file.
		if (table != null) m_writer.addTable(table);
	}
	
	private void processNameDirective(StringTokenizer tokenizer) throws InvalidEBaseSchemaException, EBaseLimitException {
		if (!tokenizer.hasMoreTokens()) 
			throw newInvalidSchemaException("expecting database name after 'name' directive");
		m_writer.setDatabaseName(tokenizer.nextToken());
	}
	
	/**
	 * Consumes the following lines up to a matching 'end comment' line, not just the current one.
	 * Tokens after 'comment' are logged once and then discarded so that read does not report them
	 * again.
	 */
	private void processCommentDirective(StringTokenizer tokenizer, ArrayList<String> diagnosticLog) throws IOException, InvalidEBaseSchemaException, EBaseLimitException {
		if (tokenizer.hasMoreTokens()) {
			diagnosticLog.add(String.format(Locale.ROOT, 
				"%s[%d]: unexpected token '%s' at end of 'comment' directive",
				m_file.getPath(), m_file.getLineNumber(), tokenizer.nextToken()));
			while(tokenizer.hasMoreTokens()) tokenizer.nextToken();
		}
		StringBuilder comment = new StringBuilder();
		while(true) {
			// Comment text is read with a different argument than directive lines in read.
			String comment_line = m_file.readLine(0x10);
			// A file that ends inside the comment block is a schema error, and the writer's
			// comment is then left unset.
			if (comment_line == null)
				throw newInvalidSchemaException("unexpected end of file (expected 'end comment' directive)");
			if (isEndOfComment(comment_line, diagnosticLog)) {
				m_writer.setDatabaseComment(comment.toString());
				break; // we're at end of comment.
			}
			// Each line gets a trailing newline, so two comment lines "a" and "b" yield "a\nb\n",
			// while an immediately closed block yields an empty string.
			comment.append(comment_line).append('\n');
		}
	}
	
	/**
	 * Uses StringTokenizer's default delimiters, so leading or repeated blanks are allowed: "  end
	 * comment" ends the block, but "ending comment" or a lone "end" is kept as comment text.
	 */
	private boolean isEndOfComment(String line, ArrayList<String> diagnosticLog) {
		StringTokenizer tokenizer = new StringTokenizer(line);
		if (!tokenizer.hasMoreTokens() || !tokenizer.nextToken().equals("end")) return false;
		if (!tokenizer.hasMoreTokens() || !tokenizer.nextToken().equals("comment")) return false;
		if (tokenizer.hasMoreTokens()) 
			diagnosticLog.add(String.format(Locale.ROOT, 
				"%s[%d]: unexpected token '%s' at end of 'end comment' directive",
				m_file.getPath(), m_file.getLineNumber(), tokenizer.nextToken()));
		return true;
	}
	
	private void processEncodingDirective(StringTokenizer tokenizer) throws InvalidEBaseSchemaException {
		if (!tokenizer.hasMoreTokens())
			throw newInvalidSchemaException("expecting encoding name after 'encoding' directive");
		
		String src_name = tokenizer.nextToken();
		String dst_name;
		// With one name the same charset is used for both reading the sources and the database.
		// With two names, as in "encoding ISO-8859-1 UTF-8", the first is the source set and the
		// second the database set.
		if (!tokenizer.hasMoreTokens()) dst_name=src_name;
		else dst_name=tokenizer.nextToken();
		
		Charset src_cs, dst_cs;
		// Only UnsupportedCharsetException is translated into a schema error with the offending
		// name; the first name is resolved before the second.
		try { src_cs = Charset.forName(src_name); }
		catch(UnsupportedCharsetException e) {
			throw newInvalidSchemaException(e, "unknown encoding '%s' in 'encoding' directive", src_name);
		}
		try { dst_cs = Charset.forName(dst_name); }
		catch(UnsupportedCharsetException e) {
			throw newInvalidSchemaException(e, "unknown encoding '%s' in 'encoding' directive", dst_name);
		}
		
		m_writer.setSourceCharacterSet(src_cs);
		m_writer.setDatabaseCharacterSet(dst_cs);
	}
	
	private Table processTableDirective(StringTokenizer tokenizer) throws InvalidEBaseSchemaException, EBaseLimitException {
		if (!tokenizer.hasMoreTokens())  throw newInvalidSchemaException("expecting table name after 'table' directive");
		String str=tokenizer.nextToken();

		// Compared only with tables already handed to the writer; the table being built was added
		// at the start of this line's handling.
		for (Table table : m_writer.getTables())
			if (table.getName().equals(str))
				throw newInvalidSchemaException("duplicate table name: %s", str);
		String table_name=str;

		if (!tokenizer.hasMoreTokens()) throw newInvalidSchemaException("expecting filename after table name");
		String filename=tokenizer.nextToken();

		if (!tokenizer.hasMoreTokens()) 
			throw newInvalidSchemaException("expecting table format after filename");
		str=tokenizer.nextToken();

		InputFormat format;
		// "csv" and "variable_width" are two spellings of the same format.
		switch(str) {
			case "fixed_width": format=InputFormat.FixedWidth; break;
			case "csv":
			case "variable_width":
										format=InputFormat.CSV; break;
			case "mscsv":
										format=InputFormat.MS_CSV; break;
			default: throw newInvalidSchemaException("invalid input format: %s", str);
		}

		return new Table(m_writer, table_name, filename, format);
	}
	
	private void processCommentCharDirective(Table table, StringTokenizer tokenizer) throws InvalidEBaseSchemaException {
		// Zero means no comment character was set, which is also why zero doubles as the rejection
		// marker below.
		if (table.getCommentChar() != 0)
			throw newInvalidSchemaException("duplicate 'comment_char' directive");

		char c = '\0';

		if(tokenizer.hasMoreTokens()) {
			String str = tokenizer.nextToken();
			// Only a one-character token is accepted, so "#" passes and "##" or "\t" fails. A
			// control or space character is reset to zero so that it falls into the same error.
			if (str.length() == 1) {
				c = str.charAt(0);
				if (Character.isISOControl(c) || Character.isSpaceChar(c) || Character.isWhitespace(c))
					c = '\0'; // control and space characters are not allowed
			}
		}

		if (c == '\0')
			throw newInvalidSchemaException("expecting a single non-space character after 'comment_char' directive");

		table.setCommentChar(c);
	}
	
	private void processFieldsDirective(Table table, StringTokenizer tokenizer) throws InvalidEBaseSchemaException {
		// A successful 'fields' directive stores a count greater than zero because the lower bound
		// 1 is passed to the parser, so a second one is detected here.
		if (table.getDeclaredNumberOfFields() > 0)
			throw newInvalidSchemaException("duplicate 'fields' directive");

		if (!tokenizer.hasMoreTokens())
			throw newInvalidSchemaException("expecting number of fields after 'fields' directive");
		final String COUNT = tokenizer.nextToken();

		// The bounds 1 and 0xFFFF are passed to the parser, and its NumberFormatException message
		// becomes part of the schema error.
		try { table.setDeclaredNumberOfFields(Utilities.parseUInt(COUNT, 1, 0xFFFF)); } 
		catch (NumberFormatException e) { throw newInvalidSchemaException("invalid number of fields: %s", e.getMessage()); }
	}

	private void processFieldDirective(Table table, StringTokenizer tokenizer) throws InvalidEBaseSchemaException, EBaseLimitException {
		// The list size is treated as the declared field count, with null entries standing for
		// fields not yet defined.
		List<FieldDescription> fields = table.getFields();
		final int FIELD_DECLARED_COUNT = fields.size();

		if (FIELD_DECLARED_COUNT==0) throw newInvalidSchemaException("'field' directive must be preceeded by 'fields' directive");

		if (!tokenizer.hasMoreTokens()) throw newInvalidSchemaException("expecting field number after 'field' directive");
		final String INDEX = tokenizer.nextToken();

		int field_index;
		// Field numbers in the schema are 1-based and become 0-based slots. For example, "field 3
		// price float64 10 2" fills slot 2, and the upper bound rejects numbers above the declared
		// count.
		try { field_index = Utilities.parseUInt(INDEX, 1, FIELD_DECLARED_COUNT)-1; } 
		catch (NumberFormatException e) { throw newInvalidSchemaException("invalid field index: %s", e.getMessage()); }

		if (fields.get(field_index) != null) throw newInvalidSchemaException("duplicate field definition");

		if (!tokenizer.hasMoreTokens()) throw newInvalidSchemaException("field name expected after field number");
		String final_name=tokenizer.nextToken();

		// Scans every slot and skips undefined ones, so names must be unique whatever order the
		// field numbers are given in.
		for (int i=0; i<FIELD_DECLARED_COUNT; i++) { // Check if this field name is already taken.
			FieldDescription it;
			if ((it=fields.get(i))!=null && it.getName().equals(final_name))
				throw newInvalidSchemaException("duplicate field name: %s", final_name);
		}

		if (!tokenizer.hasMoreTokens()) throw newInvalidSchemaException("field type expected after field name");
		String str=tokenizer.nextToken();
		FieldType type;
		switch (str) {
			case "int8": 		type=FieldType.Int8;	break;
			case "uint8": 		type=FieldType.UInt8;	break;
			case "int16": 		type=FieldType.Int16;	break;
			case "uint16": 		type=FieldType.UInt16; break;
			case "int32": 		type=FieldType.Int32;  break;
			case "uint32": 		type=FieldType.UInt32; break;
			case "float32": 	type=FieldType.Float32; break;
			case "float64": 	type=FieldType.Float64; break;
			case "string": 		type=FieldType.String; break;
			case "vstring": 	type=FieldType.VString; break;
			case "date": 		type=FieldType.Date; break;
			default:
				throw newInvalidSchemaException("'%s' is not a valid field type", str);
		}
		FieldDescription fd = new FieldDescription(m_writer, field_index, final_name, type);
		// Added before its options are read: an 'hidx' or 'sidx' option attaches its index to it.
		table.addField(fd);
		
		// Check if there are more tokens and process type specific parameters
		switch (type) {
			case Int8: 
			case UInt8: 
			case Int16: 
			case UInt16: 
			case Int32: 
			case UInt32: getIntFieldParams(tokenizer, table, fd); break;
			case Float32:
			case Float64: getFloatFieldParams(tokenizer, table, fd); break;
			case String: 
			case VString: getStringFieldParams(tokenizer, table, fd); break;
			case Date: getDateFieldParams(tokenizer, table, fd); break;
			}
	}
	
	/**
	 * Fixed-width tables need an explicit input width; other formats take none, and the remaining
	 * tokens go to the common options.
	 */
	private void getIntFieldParams(StringTokenizer tokenizer, Table table, FieldDescription fd) throws InvalidEBaseSchemaException, EBaseLimitException {
		if (table.getInputFormat() == InputFormat.FixedWidth) {
			if (!tokenizer.hasMoreTokens()) 
				throw newInvalidSchemaException("expected input field size after field name");
			try {
				fd.setInputWidth(Utilities.parseUInt(tokenizer.nextToken(), 1, 0xFFFF));
			} catch (NumberFormatException e) {
				throw newInvalidSchemaException("invalid input field size: %s", e.getMessage());
			}
		}
		fd.setInputAlignment(1);
		getCommonFieldParams(tokenizer, table, fd);
	}
	
	private void getFloatFieldParams(StringTokenizer tokenizer, Table table, FieldDescription fd) throws InvalidEBaseSchemaException, EBaseLimitException {
		if (table.getInputFormat() == InputFormat.FixedWidth) {
			if (!tokenizer.hasMoreTokens()) 
				throw newInvalidSchemaException("expected input field size after field name");
			try {
				fd.setInputWidth(Utilities.parseUInt(tokenizer.nextToken(), 1, 0xFFFF));
			} catch (NumberFormatException e) {
				throw newInvalidSchemaException("invalid input field size: %s", e.getMessage());
			}
		}
		fd.setInputAlignment(1);
		// Outside fixed-width tables the fraction digit count is set to -1. In fixed width it is
		// required, from -1 up to the input width: "float64 10 2" gives width 10 and 2 digits.
		if (table.getInputFormat() != InputFormat.FixedWidth) {
			fd.setInputFractionDigits(-1);
		}  
		else {
			if (!tokenizer.hasMoreTokens()) 
				throw newInvalidSchemaException("expected number of fraction digits after input field size");
			try {
				fd.setInputFractionDigits(Utilities.parseInt(tokenizer.nextToken(), -1, fd.getInputWidth()));
			} catch (NumberFormatException e) {
				throw newInvalidSchemaException("invalid number of fraction digits: %s", e.getMessage());
			}
		}
		getCommonFieldParams(tokenizer, table, fd);
	}
	
	private void getStringFieldParams(StringTokenizer tokenizer, Table table, FieldDescription fd) throws InvalidEBaseSchemaException, EBaseLimitException {
		// A 'string' field always needs a width, even in CSV tables, while a 'vstring' needs one
		// only in fixed-width tables.
		if (table.getInputFormat() == InputFormat.FixedWidth || fd.getType() == FieldType.String) {
			if (!tokenizer.hasMoreTokens()) 
				throw newInvalidSchemaException("expected input field size after field name");
			try {
				fd.setInputWidth(Utilities.parseUInt(tokenizer.nextToken(), 1, 0xFFFF));
			} catch (NumberFormatException e) {
				throw newInvalidSchemaException("invalid input field size: %s", e.getMessage());
			}
		}
		fd.setInputAlignment(1);
		getCommonFieldParams(tokenizer, table, fd);
	}
	
	private void getDateFieldParams(StringTokenizer tokenizer, Table table, FieldDescription fd) throws InvalidEBaseSchemaException, EBaseLimitException {
		if (table.getInputFormat() == InputFormat.FixedWidth) {
			// The width is optional for dates; it defaults to 8, and an explicit width below 8 is
			// rejected.
			if (!tokenizer.hasMoreTokens()) 
				fd.setInputWidth(8);
			else {
				try {
					fd.setInputWidth(Utilities.parseUInt(tokenizer.nextToken(), 8, 0xFFFF));
				} catch (NumberFormatException e) {
					throw newInvalidSchemaException("invalid input field size: %s", e.getMessage());
				}
			}
		}
		fd.setInputAlignment(1);
		getCommonFieldParams(tokenizer, table, fd);
	}
	
	/**
	 * Options may appear in any order, except that 'link' must come after 'hidx'. 'hidx' and
	 * 'sidx' exclude each other: hidx takes only string types and sidx only non-string types.
	 */
	private void getCommonFieldParams(StringTokenizer tokenizer, Table table, FieldDescription fd) throws InvalidEBaseSchemaException, EBaseLimitException {
		boolean is_hash_index=false, is_sorted_index=false, link=false;

		String str;
		while (tokenizer.hasMoreTokens()){
			str = tokenizer.nextToken();
			switch(str) {
			case "hidx":
				if (is_hash_index||is_sorted_index)
					throw newInvalidSchemaException("duplicate index specification");
				FieldType type = fd.getType();
				if (type != FieldType.String && type != FieldType.VString)
					throw newInvalidSchemaException("hash index is only supported for string fields");
				is_hash_index = true;
				break;
			case "sidx":
				if (is_hash_index||is_sorted_index)
					throw newInvalidSchemaException("duplicate index specification");
				type = fd.getType();
				if (type == FieldType.String || type == FieldType.VString) 
					throw newInvalidSchemaException("sorted index is not supported for string fields");
				is_sorted_index = true;
				break;
			case "link":
				if (!is_hash_index)
					throw newInvalidSchemaException("'link' can only be used after 'hidx'");
				link = true;
				break;
			case "delim":
				if (table.getInputFormat() == InputFormat.FixedWidth)
					throw newInvalidSchemaException("delimiters can't be specified for fixed witdth tables");
				if(!tokenizer.hasMoreTokens())
					throw newInvalidSchemaException("delimiter expected after 'delim'");
				char c;
				// Accepts either a name or the literal character for comma, semicolon and colon;
				// space, tab and whitespace have names only, and 'whitespace' is stored as '\n'.
				switch (tokenizer.nextToken()) {
					case "comma": case ",":		c = ','; break;
					case "semicolon": case ";":	c = ';'; break;
					case "colon": case ":":		c = ':'; break;
					case "space":						c = ' '; break;
					case "tab":							c = '\t'; break;
					case "whitespace":					c = '\n'; break;
					default:
						throw newInvalidSchemaException(
							"invalid delimiter, allowed are semicolon, comma, colon, space, tab, and whitespace");
				}
				fd.setInputDelimiter(c);
				break;
			case "trim":
				fd.setTrimInput(true);
				break;
			default:
				throw newInvalidSchemaException("invalid field parameter: %s", str);
			}
		} // end of parameter loop
		
		// Zero means no delimiter was given, so a non-fixed-width field without 'delim' gets ';'.
		if (table.getInputFormat() != InputFormat.FixedWidth && fd.getInputDelimiter() == '\0') fd.setInputDelimiter(';');
		
		// The index is named after the field and covers its single column; a 'link' flag without
		// 'hidx' cannot reach this point.
		if (is_hash_index || is_sorted_index) {
			int index = fd.getColumnIndex();
			int[] columns = {index};
			
			String name = fd.getName();
			
			Index idx;
			if (is_hash_index) idx = new HashIndex(table, name, columns, link);
			else idx = new SortedIndex(table, name, columns);

			table.addIndex(idx);
		}
	}
	
	@SuppressWarnings("unchecked")
	private void processIndexDirective(Table table, StringTokenizer tokenizer) throws InvalidEBaseSchemaException, EBaseLimitException {
		List<FieldDescription> fields = table.getFields();
		// Every declared slot must be filled first, since names are resolved against the full list
		// and column indices are used as list positions below.
		if (fields.isEmpty() || fields.indexOf(null)!=-1) {
			throw newInvalidSchemaException("'index' directive must follow after all 'field' directives of this table");
		}
		
		if (!tokenizer.hasMoreTokens())
			throw newInvalidSchemaException("index type expected after 'index' directive");
		String str=tokenizer.nextToken();
		IndexType index_type;
		switch(str) {
			case "btree": index_type = IndexType.BTree; break;
			case "hash": index_type = IndexType.Hashed; break;
			default: throw newInvalidSchemaException("invalid index type '%s' in 'index' directive", str);
		}
		
		int[] field_indices = {};
		// collect the indices of all the fields specified in the 'index' statement
		while (tokenizer.hasMoreTokens()) {
			String field_name = tokenizer.nextToken();
			int field_index = -1;
			for (FieldDescription fd : fields) {
				if (field_name.equals(fd.getName())) {
					field_index = fd.getColumnIndex();
					break;
				}
			}
			if (field_index==-1)
				throw newInvalidSchemaException("table has no field '%s'", field_name);
			// The array grows by one element per field name, as many names may follow the index
			// type.
			field_indices = Arrays.copyOf(field_indices, field_indices.length+1);
			field_indices[field_indices.length-1] = field_index;
		}
		// Sorting puts repeated columns next to each other for the check below and also fixes the
		// order of the generated name. For example, "index btree b a", with a at column 0, is
		// named "a+b".
		Arrays.sort(field_indices);

		if (field_indices.length == 0) {
			throw newInvalidSchemaException("at least one index field must be specified in 'index' directive");
		}
		
		for (int i=1; i<field_indices.length; i++) {
			if (field_indices[i-1]==field_indices[i]) {
				throw newInvalidSchemaException("field '%s' is mentioned more than once",
						fields.get(field_indices[i]).getName());
			}
		}

		StringBuilder index_name_builder = new StringBuilder();
		for (int i=0; i<field_indices.length; i++) {
			String fname = fields.get(field_indices[i]).getName();
			if (index_name_builder.length()!=0) index_name_builder.append('+');
			index_name_builder.append(fname);
		}
		String index_name = index_name_builder.toString();
		
		Index index;
		switch(index_type) {
		// Hash indexes here are limited to one string field that has no index of either kind yet,
		// including one given through a field's 'hidx' or 'sidx' option.
		case Hashed:
			/* A hash index covers exactly one field */
			if (field_indices.length > 1) {
				throw newInvalidSchemaException("an index of type 'hash' can't have more than one index field");
			}
			FieldDescription fi = fields.get(field_indices[0]);
			if (fi.getHashIndex()!=null || fi.getSortedIndex()!=null) {
				throw newInvalidSchemaException("can't have more than one index for this field");
			}
			FieldType type = fi.getType();
			if (type != FieldType.String && type != FieldType.VString) {
				throw newInvalidSchemaException("hash index is only supported for string fields");
			}
			// hash indices declared by an 'index' directive are always linked
			boolean is_linked = true;
			index = new HashIndex(table, index_name, field_indices, is_linked);
			break;
		case BTree:
			// A single-column btree may use any field type; several columns are allowed only when
			// all of them are string types.
			if (field_indices.length > 1) {
				for (int i=0; i<field_indices.length; i++) {
					type = fields.get(field_indices[i]).getType();
					if (type != FieldType.String && type != FieldType.VString) {
						throw newInvalidSchemaException(
							"btree indices over multiple columns are only supported for string columns");
					}
				}
			}
			index = new BTreeIndex(table, index_name, field_indices);
			break;
		default: throw new AssertionError();
		}
		table.addIndex(index);
	}
	
	private InvalidEBaseSchemaException newInvalidSchemaException(String msg, Object... args) {
		if (args.length > 0) 
			try { msg = String.format(Locale.ROOT, msg, args); } 
			catch (IllegalFormatException e) { /* Use the original msg string */ }
		return new InvalidEBaseSchemaException("%s[%d]: %s", m_file.getPath(), m_file.getLineNumber(), msg);
	}
	
	/**
	 * Same as the other overload, but it keeps the cause, which lets unknown charset errors retain
	 * the original exception.
	 */
	private InvalidEBaseSchemaException newInvalidSchemaException(Throwable cause, String msg, Object... args) {
		if (args.length > 0) 
			try { msg = String.format(Locale.ROOT, msg, args); } 
			catch (IllegalFormatException e) { /* Use the original msg string */ }
		return new InvalidEBaseSchemaException(cause, "%s[%d]: %s", m_file.getPath(), m_file.getLineNumber(), msg);
	}

}
