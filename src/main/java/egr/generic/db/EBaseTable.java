/*
 * Wraps one eBase Table as a read-only GDbTable. It describes the table's fields and indices as a
 * GDbStructure, finds records by key, and reads records one at a time through a cursor that holds
 * the next record number. Values from eBase records are copied into GDbRecord objects by the
 * copyOut helpers, which key lookups and sequential reads share. eBase error codes map to
 * GDbStatus values, and inserts and deletes are rejected.
 */
package egr.generic.db;

import egr.ebase.db.EBaseException;
import egr.ebase.db.Field;
import egr.ebase.db.FieldDescription;
import egr.ebase.db.IndexDescription;
import egr.ebase.db.Key;
import egr.ebase.db.Table;
import egr.ebase.db.TableDescription;
import egr.ebase.db.ValueType;

import java.util.Arrays;
import java.util.List;

final class EBaseTable extends GDbTable
{
	// ==================== Member Data ========================================
	
	private final Table	m_ebTable;
	
	// ==================== Construction ====================
	
	EBaseTable(EBaseDatabase db, String name, Table ebTable)
	{
		super(db, name);
		assert ebTable != null;
		
		m_ebTable = ebTable;
	} // EBaseTable
	
	// ==================== Inherited Methods ====================
	
	@Override
	public void closeTable() throws GDbException
	{
		super.closeTable();
	} // closeTable


	@Override
	public int getFieldId(String name) throws GDbException
	{
		// Returns the position in the eBase field list, the same id lookupKeys passes on; names
		// match ignoring case, and the first match wins.
		List<FieldDescription> fields = m_ebTable.getDescription().getFields();
		
		for(int i = 0, n = fields.size(); i < n; i++)
		{
			if(fields.get(i).getName().equalsIgnoreCase(name))
				return i;
		} // for
		
		throw new GDbException(GDbStatus.ErrInvFieldName);
	} // getFieldId


	@Override
	public GDbStructure getStructure() throws GDbException
	{
		TableDescription desc = m_ebTable.getDescription();
		List<FieldDescription> fields;
		
		fields = desc.getFields();
		
		GDbStructure structure = new GDbStructure();
		
		for(FieldDescription field: desc.getFields())
		{
			String name = field.getName();
			GDbFieldType type = GDbFieldType.Undef;
			int width = 0, dec = 0;
			
			// Width is the character count of the longest signed value: Int8 -128 gives 4, Int16
			// -32768 gives 6, and Int32 -2147483648 gives 11.
			switch(field.getValueType())
			{
				case Int:
					type = GDbFieldType.Int;
					switch(field.getFieldType())
					{
						case Int8:  width = 4; break;
						case Int16: width = 6; break;
						case Int32: width = 11; break;
						default: break;
					}
					break;
	
				case UInt:
					type = GDbFieldType.UInt;
					// Unsigned maxima set the width: 255 gives 3, 65535 gives 5, and 4294967295
					// gives 10.
					switch(field.getFieldType())
					{
						case Int8:  width = 3; break;
						case Int16: width = 5; break;
						case Int32: width = 10; break;
						default: break;
					}
					break;
	
				case Float:
					type = GDbFieldType.Float;
					switch(field.getFieldType())
					{
						case Float32: width = 12; break;
						case Float64: width = 22; break;
						default: break;
					}
					// Float fields get dec -1 whatever their size.
					dec = -1;
					break;
	
				case String:
					type = GDbFieldType.String;
					switch(field.getFieldType())
					{
						// A fixed string's width is its storage size minus one, so size 21 gives
						// 20, and VString gets -1.
						case String:  width = field.getSize() - 1; break;
						case VString: width = -1; break;
						default: break;
					}
					break;
	
				// Date is reported as UInt with width 8, matching copyOut, which stores dates
				// through addUIntField.
				case Date:
					type = GDbFieldType.UInt;
					width = 8;
					break;
	
				// Any other value type still appends an Undef field of width 0, so structure
				// positions keep matching the eBase field list.
				default: break;
			} // switch
			
			structure.appendField(new GDbField(name, type, width, dec));
		} // for

		for(IndexDescription index: desc.getIndices())
		{
			String name = index.getName();
			boolean unique = index.isUnique();
			String[] columns;
			
			// Column ids are positions in the field list and are translated to names; for example,
			// ids {2, 0} give the third and first field names, and every index is built
			// non-descending.
			int[] colIds = index.getColumnIds();
			columns = new String[colIds.length];
			for(int i = 0, n = columns.length; i < n; i++)
				columns[i] = fields.get(colIds[i]).getName();

			structure.addIndex(new GDbIndex(name, columns, unique));
		} // for
		
		return structure;
	} // getStructure


	@Override
	public List<GDbRecord> lookupKeys(GDbKey[] keys) throws GDbException
	{
		Key[] ebKeys = new Key[keys.length];
		
		for(int i = 0, n = keys.length; i < n; i++)
		{
			GDbKey key = keys[i];
			int fieldId = key.getFieldId();
			
			// One Undef or BLOB key rejects the whole call with ErrInvArg before any lookup is
			// made.
			switch(key.getFieldType())
			{
				case Int:
					ebKeys[i] = new Key(fieldId, key.getIntValue());
					break;
				
				case UInt:
					// UInt keys name ValueType.UInt and box the value as a Long, unlike the other
					// types, which use typed Key constructors.
					ebKeys[i] = new Key(fieldId, ValueType.UInt, Long.valueOf(key.getUIntValue()));
					break;
				
				case Float:
					ebKeys[i] = new Key(fieldId, key.getFloatValue());
					break;
				
				case String:
					ebKeys[i] = new Key(fieldId, key.getStringValue());
					break;
				
				case Undef:
				case BLOB:
				default:
					throw new GDbException(GDbStatus.ErrInvArg);
			} // switch
		} // for
		
		try
		{
			return copyOut(m_ebTable.lookupKeys(ebKeys, 0));
		} // try
		catch(EBaseException ex)
		{
			switch(ex.getErrorCode())
			{
				case ErrInvArg: throw new GDbException(GDbStatus.ErrInvArg, ex);
				case ErrNoIndex: throw new GDbException(GDbStatus.ErrNoIndex, ex);
				case ErrRead: throw new GDbException(GDbStatus.ErrIO, ex);
				default: throw new GDbException(GDbStatus.ErrUnknown, ex);
			} // switch
		} // catch
	} // lookupKeys


	@Override
	public void insertRecords(List<GDbRecord> records) throws GDbException
	{
		throw new GDbException(GDbStatus.ErrInsertNotSupported);
	} // insertRecords
	

	@Override
	public void deleteKeys(GDbKey[] keys) throws GDbException
	{
		throw new GDbException(GDbStatus.ErrDeleteNotSupported);
	} // deleteKeys


	@Override
	public GDbCursor getCursor() throws GDbException
	{
		return new EBaseCursor();
	} // getCursor


	@Override
	public GDbRecord readNextRecord(GDbCursor cursor) throws GDbException
	{
		EBaseCursor ebCursor;
		
		// Only EBaseCursor instances are accepted; any other GDbCursor fails with ErrInvArg.
		if(cursor instanceof EBaseCursor)
			ebCursor = (EBaseCursor)cursor;
		else
			throw new GDbException(GDbStatus.ErrInvArg);
		
		int recno = ebCursor.nextRecno;
		
		// A negative number marks a cursor that already ran past the last record, so further reads
		// fail.
		if(recno < 0)
			throw new GDbException(GDbStatus.ErrUnknownRecno);
		
		try
		{
			// read one record beginning with record No. 'recno'
			List<egr.ebase.db.Record> ebRecords = m_ebTable.lookupRecords(recno, 1, 0);
			
			// An empty result means the end of the table: the cursor is set to -1 and null is
			// returned.
			if(ebRecords.isEmpty())
			{
				ebCursor.nextRecno = -1;
				return null;
			} // if
			
			// Example: reading at recno 5 returns that record and leaves the cursor at 6.
			ebCursor.nextRecno = recno + 1;
			return copyOut(ebRecords.get(0));
		} // try
		catch(EBaseException ex)
		{
			switch(ex.getErrorCode())
			{
				case ErrInvArg: throw new GDbException(GDbStatus.ErrInvArg, ex);
				case ErrNoIndex: throw new GDbException(GDbStatus.ErrNoIndex, ex);
				case ErrRead: throw new GDbException(GDbStatus.ErrIO, ex);
				default: throw new GDbException(GDbStatus.ErrUnknown, ex);
			} // switch
		} // catch
	} // readNextRecord


	// ==================== Internal Methods ====================
	
	private List<GDbRecord> copyOut(List<egr.ebase.db.Record> ebRecords)
	{
		// Arrays.asList gives a fixed-size list backed by the array, so callers can replace
		// elements but can't add or remove them.
		GDbRecord[] records = new GDbRecord[ebRecords.size()];
		
		for(int i = 0, n = records.length; i < n; i++)
			records[i] = copyOut(ebRecords.get(i));

		return Arrays.asList(records);
	} // copyOut
	
	
	private GDbRecord copyOut(egr.ebase.db.Record ebRecord)
	{
		int n = ebRecord.getNumberOfFields();
		// GDbRecord rounds the capacity up to a power of two of at least 4, so 5 fields give
		// capacity 8 and no growth happens while copying.
		GDbRecord record = new GDbRecord(n);
		
		for(int i = 0; i < n; i++)
		{
			Field field = ebRecord.getField(i);
			
			switch(field.getType())
			{
				case Int:
					record.addIntField(field.getIntValue());
					break;
				
				case UInt:
					record.addUIntField(field.getUIntValue());
					break;
				
				case Float:
				{
					double value = field.getFloatValue();
					// Single-precision values are added as float, so the record keeps a Float
					// object, which getDecimal64Field converts from float.
					if(field.isBinary32())
						record.addFloatField((float)value);
					else
						record.addFloatField(value);
					break;
				} // block
				
				case String:
					record.addStringField(field.getStringValue());
					break;
				
				case Date:
					record.addUIntField(field.getUIntValue());
					break;

				// Other field types are skipped, so the record gets fewer fields and later values
				// shift down one index.
				default: break;
			} // switch
		} // for

		return record;
	} // copyOut

} // EBaseTable
