package egr.eai.impl.fw.datastore.bdb;

import egr.eai.fw.datastore.ColumnTypeMismatchException;
import egr.eai.impl.fw.datastore.common.ColumnData;
import egr.eai.impl.fw.datastore.common.DBColumn;

/**
 * Pairs the column metadata with the data binding used to read and write its field values.
 */
final class BDBColumn<T> extends DBColumn<T> {
	
	private final DataBinding<T> m_binding;
	
	BDBColumn(ColumnData<T> data, DataBinding<T> binding) {
		super(data);
		m_binding = binding;
	}

	/**
	 * Creates and initializes a new BDB column from the column data.
	 * @param <T> the column data field type.
	 * @param data the column data.
	 * @return the new column.
	 */
	static <T> BDBColumn<T> newInstance(ColumnData<T> data) {
	    // The binding is chosen once, from the field type and nullability, when the column is
	    // created.
	    return new BDBColumn<>(data, Bindings.getInstance(data.getType(), data.isNullable()));  
	}
	
	/** Implemented as {@code getType() == type ? this : null}. */
	@Override
	@SuppressWarnings("unchecked")
	public <T> BDBColumn<T> tryWithFieldType(Class<T> type) {
		// The types are compared by Class identity. A subtype, or int.class versus Integer.class,
		// does not match.
		return getType() == type ? (BDBColumn<T>) this : null;
	}
	
	/**
     * Implemented as {@code getType() == type ? this : throw new ColumnTypeMismatchException(this, type)}.
     */
	@Override
	@SuppressWarnings("unchecked")
	public <T> BDBColumn<T> withFieldType(Class<T> type) throws ColumnTypeMismatchException {
		if (getType() == type)
			return (BDBColumn<T>) this;
		
		throw new ColumnTypeMismatchException(this, type);
	}
	
	DataBinding<T> getBinding() {
		return m_binding;
	}	
}
