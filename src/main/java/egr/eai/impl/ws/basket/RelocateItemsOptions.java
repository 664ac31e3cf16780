package egr.eai.impl.ws.basket;

import egr.eai.basket.MoveItemsOptions;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlType;

/**
 * Specifies options that change the behavior of basket's move/copy operations.
 */
@XmlType(name = "RelocateItemsOptions")
public class RelocateItemsOptions {
    /**
     * When set to {@code true}, the items are moved without changing their item ID.
     */
    @XmlAttribute
    public Boolean doNotModify;
    /**
     * When set to {@code true}, structure items are inserted as single items and the structure they
     * represent as well the hierarchy under them is flattened.
     */
    @XmlAttribute
    public Boolean flat;

    /**
     * A null options object or unset attributes give false for both flags, so only an explicit
     * true enables them. A new MoveItemsOptions is always returned.
     */
    static MoveItemsOptions convert(RelocateItemsOptions opt) {
        MoveItemsOptions result = new MoveItemsOptions();
        if (opt != null) {
            result.doNotModify = Boolean.TRUE.equals(opt.doNotModify);
            result.flat = Boolean.TRUE.equals(opt.flat);
        }
        return result;
    }
}
