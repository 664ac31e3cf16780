/*
 * Describes a basket column: its ColumnId, type, name, title, item attribute, default value,
 * sizing hints and read-only state.
 */
package egr.eai.basket;

import egr.eai.exceptions.ArgumentException;
import egr.eai.exceptions.ReadOnlyException;

import java.util.UUID;

public interface IBasketColumn
{
	/**
	 * Each built-in column has a fixed UUID literal, so its ColumnId is identical in every run and
	 * can be compared across saved data.
	 */
	public static final ColumnId CID_MANUFACTURER = new ColumnId(UUID.fromString("69ec3fa0-795a-11d6-9c21-00e029099a4b"));
	public static final ColumnId CID_SERIES = new ColumnId(UUID.fromString("6d302258-795a-11d6-9c21-00e029099a4b"));
	public static final ColumnId CID_ARTNR = new ColumnId(UUID.fromString("71803794-795a-11d6-9c21-00e029099a4b"));
	public static final ColumnId CID_DESCR = new ColumnId(UUID.fromString("745802e4-795a-11d6-9c21-00e029099a4b"));
	public static final ColumnId CID_QUANTITY = new ColumnId(UUID.fromString("76eda34c-795a-11d6-9c21-00e029099a4b"));
	public static final ColumnId CID_SINGLE_PURCHASE_PRICE = new ColumnId(UUID.fromString("7d21a60a-795a-11d6-9c21-00e029099a4b"));
	public static final ColumnId CID_TOTAL_PURCHASE_PRICE = new ColumnId(UUID.fromString("7fe484fc-795a-11d6-9c21-00e029099a4b"));
	public static final ColumnId CID_SINGLE_SALES_PRICE = new ColumnId(UUID.fromString("82efa014-795a-11d6-9c21-00e029099a4b"));
	public static final ColumnId CID_TOTAL_SALES_PRICE = new ColumnId(UUID.fromString("8541eb1a-795a-11d6-9c21-00e029099a4b"));
	public static final ColumnId CID_SINGLE_NET_PRICE = new ColumnId(UUID.fromString("8831eeec-795a-11d6-9c21-00e029099a4b"));
	public static final ColumnId CID_TOTAL_NET_PRICE = new ColumnId(UUID.fromString("8b51fbe4-795a-11d6-9c21-00e029099a4b"));
	public static final ColumnId CID_SINGLE_GROSS_PRICE = new ColumnId(UUID.fromString("8dcf0592-795a-11d6-9c21-00e029099a4b"));
	public static final ColumnId CID_TOTAL_GROSS_PRICE = new ColumnId(UUID.fromString("90895bc0-795a-11d6-9c21-00e029099a4b"));
	public static final ColumnId CID_POSITION = new ColumnId(UUID.fromString("81d12edc-853a-11d6-9c21-00e029099a4b"));
	public static final ColumnId CID_CAT_IMAGE = new ColumnId(UUID.fromString("9c9ea8ea-20ce-11d7-9c21-00e029099a4b"));
	public static final ColumnId CID_GEN_IMAGE = new ColumnId(UUID.fromString("6a66160c-da62-11d8-b9d6-00e081513ada"));
	public static final ColumnId CID_ART_IMAGE = new ColumnId(UUID.fromString("73bd68f4-da62-11d8-b9d6-00e081513ada"));

	ColumnId getId();

	/**
	 * Each setter declares ReadOnlyException, so a column in read-only state can refuse changes.
	 */
	void setColumnType(ColumnType columnType) throws ReadOnlyException;

	ColumnType getColumnType();

	void setName(String name) throws ReadOnlyException;

	String getName();

	void setTitle(String title) throws ReadOnlyException;

	String getTitle();

	BasketItemAttrId getItemAttrId();

	boolean isRemovable();

	boolean isEditable();

	/**
	 * Also declares ArgumentException for a ColumnId it rejects as the source of default values.
	 */
	void setDefaultValueColumnId(ColumnId defaultValueColumnId)
		throws ArgumentException, ReadOnlyException;

	ColumnId getDefaultValueColumnId();

	void setDefaultValue(String text) throws ReadOnlyException;

	String getDefaultValue();

	/**
	 * getMinWidth and getWeight return the boxed Integer and Double types, which leaves room for
	 * no value at all.
	 */
	Integer getMinWidth();

	Double getWeight();

	/**
	 * Declares ReadOnlyException itself, so the read-only flag may not always be changeable.
	 */
	void setReadOnly(boolean readOnly) throws ReadOnlyException;

	boolean isReadOnly();

	/**
	 * Takes raw field text and returns a String. Input it rejects is reported through
	 * ArgumentException.
	 */
	String validateFieldData(String fieldData) throws ArgumentException;
}
