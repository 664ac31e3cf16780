/*
 * Web-service form of the pricing ValueKind, published as the XML type CSValueKind. convert maps
 * each pricing kind named in its switch to the constant of the same name. Any other kind becomes
 * Other, so a kind added to ValueKind reaches clients as Other until a case is added here.
 */
package egr.eai.impl.ws.basket;

import egr.eai.basket.pricing.ValueKind;

import javax.xml.bind.annotation.XmlType;

@XmlType(name = "CSValueKind")
public enum WSValueKind {

    /**
     * Returned by convert for every kind that has no case of its own.
     */
    Other,

    /**
     * JAXB writes these constants by name, so renaming one changes the values that clients
     * receive.
     */
    ItemQuantity,
    SalesUnitSize,
    SalesUnitGrossWeight,
    SalesUnitNetWeight,
    SalesUnitVolume,
    InactiveItemFlag,
    SetArticleIdentifier,
    CondRecordAmount,
    Incoming,
    Reference,
    Outgoing,
    CondBase,
    ScaleBase,
    CondAmount,
    DefaultQtyRel,
    QuantityRelation,
    CondBaseQtyRelRatio,
    CondValue,
    SubtotalValue,
    SetArticleQty,
    GroupCondBase,
    AltGroupCondBase,
    GroupScaleBase,
    GroupAmount,
    CondBaseRatio,
    GroupValue,
    GroupValueResidue,

    /**
     * The Aggr kinds are matched by the same name-for-name cases as the rest.
     */
    AggrIncoming,
    AggrReference,
    AggrOutgoing,
    AggrCondBase,
    AggrCondValue,
    AggrSubtotalValue,
    AggrSetArticleQtys;

    /**
     * Switching on a null argument throws NullPointerException, so callers must supply a kind.
     */
    static WSValueKind convert(ValueKind v) {

        // The cases are listed alphabetically rather than in declaration order. The mapping goes
        // by name only, so reordering either list changes no result.
        switch (v) {

            case AggrCondBase:
                return AggrCondBase;

            case AggrCondValue:
                return AggrCondValue;

            case AggrIncoming:
                return AggrIncoming;

            case AggrOutgoing:
                return AggrOutgoing;

            case AggrReference:
                return AggrReference;

            case AggrSetArticleQtys:
                return AggrSetArticleQtys;

            case AggrSubtotalValue:
                return AggrSubtotalValue;

            case AltGroupCondBase:
                return AltGroupCondBase;

            case CondAmount:
                return CondAmount;

            case CondBase:
                return CondBase;

            case CondBaseQtyRelRatio:
                return CondBaseQtyRelRatio;

            case CondBaseRatio:
                return CondBaseRatio;

            case CondRecordAmount:
                return CondRecordAmount;

            case CondValue:
                return CondValue;

            case DefaultQtyRel:
                return DefaultQtyRel;

            case GroupAmount:
                return GroupAmount;

            case GroupCondBase:
                return GroupCondBase;

            case GroupScaleBase:
                return GroupScaleBase;

            case GroupValue:
                return GroupValue;

            case GroupValueResidue:
                return GroupValueResidue;

            case Incoming:
                return Incoming;

            case InactiveItemFlag:
                return InactiveItemFlag;

            case ItemQuantity:
                return ItemQuantity;

            case Outgoing:
                return Outgoing;

            case QuantityRelation:
                return QuantityRelation;

            case Reference:
                return Reference;

            case SalesUnitGrossWeight:
                return SalesUnitGrossWeight;

            case SalesUnitNetWeight:
                return SalesUnitNetWeight;

            case SalesUnitSize:
                return SalesUnitSize;

            case SalesUnitVolume:
                return SalesUnitVolume;

            case ScaleBase:
                return ScaleBase;

            case SetArticleIdentifier:
                return SetArticleIdentifier;

            case SetArticleQty:
                return SetArticleQty;

            case SubtotalValue:
                return SubtotalValue;
        }

        // Reached for any non-null kind not matched above, since the switch has no default.
        return Other;
    };
}
