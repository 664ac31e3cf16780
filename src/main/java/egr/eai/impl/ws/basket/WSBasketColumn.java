/*
 * Describes a basket column in requests and responses. For output it is built from an
 * IBasketColumn. For input, one of the two check methods fills defaults, validates the fields and
 * parses the ID strings into _columnId and _defaultColumn. checkAddColumnsParams handles a new
 * column; checkSetColumnPropertiesParams handles changes to an existing one, where a null field
 * means "unchanged". hasNewValue then compares the request with an existing column and reads
 * _defaultColumn, so it must run after a check method.
 */
package egr.eai.impl.ws.basket;

import egr.eai.basket.BasketItemAttrId;
import egr.eai.basket.ColumnId;
import egr.eai.basket.ColumnType;
import egr.eai.basket.IBasketColumn;
import egr.eai.basket.IBasketConfig;
import egr.generic.Strings;

import java.util.Set;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

@XmlType(name = "BasketColumn")
public final class WSBasketColumn
{
    @XmlAttribute(required = true)
    public String id;

    @XmlAttribute public ColumnType type;
    @XmlAttribute public BasketItemAttrId itemAttrId;
    @XmlAttribute public Boolean removable;
    @XmlAttribute public Boolean editable;
    @XmlAttribute public String defaultColumn;
    @XmlAttribute public Integer minWidth;
    @XmlAttribute public Double weight;
    @XmlAttribute public Boolean readOnly;

    @XmlElement public String name;
    @XmlElement public String title;
    @XmlElement public String defaultValue;

    // non-public, intermediate parsing result
    ColumnId _columnId;
    /**
     * After checkSetColumnPropertiesParams this stays null when no default column is given, which
     * hasNewValue treats as no change.
     */
    ColumnId _defaultColumn;

//----------------------------------------------------------------------------

    public WSBasketColumn()
    {
    }

    WSBasketColumn(IBasketColumn column)
    {
        this.id = column.getId().toString();
        this.type = column.getColumnType();
        this.itemAttrId = column.getItemAttrId();
        this.removable = column.isRemovable();
        this.editable = column.isEditable();
        // An absent or NULL default column ID is sent as "" rather than null.
        this.defaultColumn = toString(column.getDefaultValueColumnId());
        this.minWidth = column.getMinWidth();
        this.weight = column.getWeight();
        this.readOnly = column.isReadOnly();
        this.name = column.getName();
        this.title = column.getTitle();
        this.defaultValue = column.getDefaultValue();
    }

//----------------------------------------------------------------------------

    boolean hasNewValue(IBasketColumn column)
    {
        // A null request field counts as unchanged, and the first differing field returns true.
        // Only type, name, title, readOnly, default value and default column are compared;
        // removable, editable, minWidth and weight are not.
        if (this.type != null && this.type != column.getColumnType())
            return true;

        if (this.name != null && !this.name.equals(column.getName()))
            return true;

        if (this.title != null && !this.title.equals(column.getTitle()))
            return true;

        if (this.readOnly != null && this.readOnly != column.isReadOnly())
            return true;

        if (this.defaultValue != null && !this.defaultValue.equals(column.getDefaultValue()))
            return true;

        if (_defaultColumn != null && !_defaultColumn.equals(column.getDefaultValueColumnId()))
            return true;

        return false;
    }

    void checkAddColumnsParams()
    throws IllegalArgumentException
    {
        // A null or empty ID maps to ColumnId.NULL, so a column to add may come without an ID.
        if (this.id == null)
            this.id = "";

        if (this.id.isEmpty())
            _columnId = ColumnId.NULL;
        else
            _columnId = ColumnId.fromString(this.id);

        // The type is mandatory and must be a concrete kind other than Builtin.
        if (this.type == null || this.type == ColumnType.Undefined || this.type == ColumnType.Builtin)
            throw new IllegalArgumentException("missing or invalid column type");

        if (this.itemAttrId != null && this.itemAttrId != BasketItemAttrId.UserDefined)
            throw new IllegalArgumentException("item attribute ID must be unspecified or 'UserDefined'");

        if (Strings.gIsNullOrEmpty(this.defaultColumn))
            _defaultColumn = ColumnId.NULL;
        else
            _defaultColumn = ColumnId.fromString(this.defaultColumn);

        // Defaults are filled here: readOnly becomes false and defaultValue becomes "", which lets
        // the last check call isEmpty without a null test.
        if (this.readOnly == null)
            this.readOnly = Boolean.FALSE;

        if (Strings.gIsNullOrEmpty(this.name))
            throw new IllegalArgumentException("missing or empty display name");

        if (Strings.gIsNullOrEmpty(this.title))
            throw new IllegalArgumentException("missing or empty column title");

        if (this.defaultValue == null)
            this.defaultValue = "";

        // For example, defaultColumn "X" with defaultValue "0" is rejected, while either one alone
        // passes.
        if (!_defaultColumn.isNull() && !this.defaultValue.isEmpty())
            throw new IllegalArgumentException("must not specify both default value and column");
    }

    void checkSetColumnPropertiesParams(IBasketConfig basketConfig)
    throws IllegalArgumentException
    {
        Set<ColumnId> columnIds = basketConfig.getColumnIds();

        // The assignment inside the condition parses the ID only for a non-empty string; a null,
        // empty or NULL ID is rejected either way.
        if (Strings.gIsNullOrEmpty(this.id) || (_columnId = ColumnId.fromString(this.id)).isNull())
            throw new IllegalArgumentException("column ID must be specified and must not be NIL");

        if (!columnIds.contains(_columnId))
            throw new IllegalArgumentException("column not found");

        // Unlike when adding, a null type is allowed here and means the type stays unchanged.
        if (this.type == ColumnType.Undefined || this.type == ColumnType.Builtin)
            throw new IllegalArgumentException("invalid column type");

        if (this.itemAttrId != null && this.itemAttrId != BasketItemAttrId.UserDefined)
            throw new IllegalArgumentException("item attribute ID must be unspecified or 'UserDefined'");

        // A given default column must be one of the configuration's column IDs.
        if (!Strings.gIsNullOrEmpty(this.defaultColumn))
        {
            _defaultColumn = ColumnId.fromString(this.defaultColumn);

            if (!columnIds.contains(_defaultColumn))
                throw new IllegalArgumentException("default column not found");
        }

        // A null name or title means unchanged; only an explicitly empty one is rejected.
        if (this.name != null && this.name.isEmpty())
            throw new IllegalArgumentException("empty display name");

        if (this.title != null && this.title.isEmpty())
            throw new IllegalArgumentException("empty column title");

        // _defaultColumn needs the null test because this method assigns it only when a default
        // column string is given.
        if (_defaultColumn != null && !_defaultColumn.isNull() && !Strings.gIsNullOrEmpty(this.defaultValue))
            throw new IllegalArgumentException("must not specify both default value and column");
    }

///// privates ///////////////////////////////////////////////////////////////

    private static String toString(ColumnId id)
    {
        // Both null and a NULL ID render as "".
        return (id == null || id.isNull()) ? "" : id.toString();
    }
}
