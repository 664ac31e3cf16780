/*
 * Holds optional flags for a batch insert and turns them into PasteFlag values. validate fills the
 * primitive fields with defaults for omitted attributes and must run before getPasteFlags, which
 * reads only those fields.
 */
package egr.eai.impl.ws.basket;

import egr.eai.basket.PasteFlag;
import egr.eai.exceptions.ArgumentException;
import egr.generic.Flags;
import egr.generic.Util;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlType;

@XmlType(name = "BatchInsertOptions")
final public class WSBatchInsertOptions {

    /**
     * Should item IDs be reused?
     */
    @XmlAttribute
    public Boolean reuseItemIds;

    /**
     * Should the original item IDs be returned?
     */
    @XmlAttribute
    public Boolean returnOriginalItemIds;

    /**
     * Should geometries that are not composable be ignored?
     */
    @XmlAttribute
    public Boolean ignoreComposableGeometries;

    boolean _reuseItemIds;
    boolean _returnOriginalItemIds;
    boolean _ignoreComposableGeometries;

    /**
     * A null options object stands for "all defaults", so callers always get an instance with its
     * fields filled in.
     */
    static WSBatchInsertOptions validate(WSBatchInsertOptions options) throws ArgumentException {
        if (options == null) {
            options = new WSBatchInsertOptions();
        }
        options.validate();
        return options;
    }

    /**
     * Defaults: item IDs are reused, original IDs are not returned, and geometries that cannot be
     * composed are not ignored.
     */
    void validate() throws ArgumentException {
        _reuseItemIds = Util.gEnsureNonNull(reuseItemIds, true);
        _returnOriginalItemIds = Util.gEnsureNonNull(returnOriginalItemIds, false);
        _ignoreComposableGeometries = Util.gEnsureNonNull(ignoreComposableGeometries, false);
    }

    /**
     * Builds the flag set from the checked fields; for example, if everything is omitted, only
     * ReuseItemIds is set.
     */
    Flags<PasteFlag> getPasteFlags() {
        return Flags.<PasteFlag>empty()
                .set(PasteFlag.ReuseItemIds, _reuseItemIds)
                .set(PasteFlag.ReturnOriginalItemIds, _returnOriginalItemIds)
                .set(PasteFlag.IgnoreComposableGeometries, _ignoreComposableGeometries);
    }
}
