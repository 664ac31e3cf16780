package egr.eai.basket.tax;

import egr.generic.NullArgumentException;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlType;

@XmlType(name = "OrderedTax")
public final class OrderedTax {

    private final String m_typeId;
    private final short m_order;

    /**
     * Creates a new ordered tax instance.
     * @param typeId A non-null, non-empty tax types identifier.
     * @param order A order value between 0 and 32767.
     *
     * @throws NullArgumentException If typeId is null.
     * @throws IllegalArgumentException If typeId is empty or order is out of range.
     */
    public OrderedTax(String typeId, int order) {
        super();
        if (typeId == null) {
            throw new NullArgumentException("taxType");
        }
        if (typeId.isEmpty()) {
            throw new IllegalArgumentException("typeId: must not be empty");
        }
        // Range check keeps the narrowing cast lossless; 40000, for example, would otherwise wrap
        // to -25536.
        if (order < 0 || order > Short.MAX_VALUE) {
            throw new IllegalArgumentException("order: out of range");
        }
        m_typeId = typeId;
        m_order = (short) order;
    }


    @XmlAttribute(required = true)
    public String getTypeId() {
        return m_typeId;
    }

    /**
     * Not marked required, unlike the type identifier.
     */
    @XmlAttribute
    public int getOrder() {
        return m_order;
    }
}
