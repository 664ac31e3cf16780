/*
 * Describes a subtotal type as an immutable set of values: a name, a margin flag, a calculation
 * rule, a rounding rule and an optional adjustment condition type. The values are read from and
 * written to a "subtType" XML element. read takes the attributes from the CalculationReader's
 * stream, rejects a name that is already registered there, builds the instance, runs validate and
 * only then registers it. write emits the same attributes back and leaves out each one that read
 * would fill in with a default. The attribute that holds the adjustment condition type depends on
 * the margin flag, so both directions get its name from the same helper.
 */
package egr.eai.impl.basket.pricing;

import egr.eai.basket.pricing.CalculationRule;
import egr.eai.basket.pricing.ISubtotalType;
import egr.eai.basket.pricing.RoundingRule;
import egr.eai.exceptions.XMLSchemaException;
import egr.eai.util.xml.AttributeParser;
import egr.eai.util.xml.XML;
import egr.eai.xml.ElementFormat;
import egr.eai.xml.IXMLWriter;
import egr.generic.Strings;

import java.io.IOException;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

final class SubtotalType implements ISubtotalType {
    private final String m_name;
    private final boolean m_margin;
    private final CalculationRule m_calcRule;
    private final RoundingRule m_rndRule;
    private final String m_adjCondType;
    private final boolean m_adjustable;

    /**
     * Shared instance built by the private constructor, so it does not pass through the assertions
     * of the package constructor.
     */
    static final SubtotalType DEFAULT = new SubtotalType();

    private SubtotalType() {
        m_name = "";
        m_margin = false;
        m_calcRule = CalculationRule.Quantity;
        m_rndRule = RoundingRule.RoundToNearest;
        m_adjCondType = "";
        m_adjustable = false;
    }

    /**
     * Adjustability is not a parameter: it is true exactly when adjCondType is non-empty. The
     * empty string means "no adjustment type"; any other value must be a Unicode identifier.
     * calcRule and rndRule must not be null.
     */
    SubtotalType(String name, boolean margin, CalculationRule calcRule, RoundingRule rndRule, String adjCondType) {
        assert Strings.gIsUnicodeIdentifier(name);
        assert calcRule != null;
        assert rndRule != null;
        assert adjCondType.isEmpty() || Strings.gIsUnicodeIdentifier(adjCondType);

        m_name = name;
        m_margin = margin;
        m_calcRule = calcRule;
        m_rndRule = rndRule;
        m_adjCondType = adjCondType;
        m_adjustable = !adjCondType.isEmpty();
    }

    @Override
    public String getName() {
        return m_name;
    }

    @Override
    public boolean isMargin() {
        return m_margin;
    }

    @Override
    public CalculationRule getCalculationRule() {
        return m_calcRule;
    }

    @Override
    public RoundingRule getRoundingRule() {
        return m_rndRule;
    }

    @Override
    public String getAdjustmentConditionType() {
        return m_adjCondType;
    }

    @Override
    public boolean isAdjustable() {
        return m_adjustable;
    }

    /**
     * Returns an empty string when the type is valid and a message otherwise; read treats any
     * non-empty result as a schema error. Any constant other than Quantity, Percent or Invalid
     * falls through the switch to the message.
     */
    String validate() {
        switch (m_calcRule) {
            case Quantity:
            case Percent:
            case Invalid:
                return ""; // valid calculation rule
        }
        return "subtotal calculation rule must be 'Invalid', 'Percent' or 'Quantity'";
    }

    void write(IXMLWriter out) throws IOException {
        out.startElement("subtType", ElementFormat.SingleLine);
        out.attribute("name", m_name);
        // Invalid is the default that read substitutes for a missing calcRule, so leaving it out
        // here still reads back as the same rule.
        if (m_calcRule != CalculationRule.Invalid) {
            out.attribute("calcRule", m_calcRule.toOBXString());
        }
        out.attribute("rndRule", m_rndRule.toOBXString());
        boolean margin = m_margin;
        // Written only when true, which matches read's default of false.
        if (margin) {
            out.attribute("margin", true);
        }
        String adjCondType = m_adjCondType;
        // A margin type with adjustment type X is written as adjCondType="X"; a non-margin one is
        // written as adjCondType.2="X".
        if (!adjCondType.isEmpty()) {
            out.attribute(getAdjustmentConditionTypeAttributeName(margin), adjCondType);
        }
        out.endElement();
    }

    static void read(CalculationReader in) throws XMLStreamException, XMLSchemaException {
        XMLStreamReader reader = in.getStreamReader();
        // Precondition: the reader is positioned on the start tag of a subtType element.
        assert reader.isStartElement() && reader.getLocalName().equals("subtType");

        AttributeParser<String> nameParser = XML.unicodeIdentifierParser();
        String name = XML.getAttribute(reader, "name", nameParser);

        // The name is looked up before any other attribute is parsed, so a second element with the
        // same name fails here as a duplicate.
        SubtotalType subtype = in.getSubtotalType(name);
        if (subtype != null) {
            throw XML.newSchemaException(reader, "duplicate subtotal type '%s'", name);
        }

        CalculationRule calcRule = XML.getAttribute(reader, "calcRule", CalculationRule.parser(),
                CalculationRule.Invalid);
        RoundingRule rndRule = XML.getAttribute(reader, "rndRule", RoundingRule.parser());
        boolean margin = XML.getBooleanAttribute(reader, "margin", false);
        // margin must be read first, because it selects which attribute name holds the adjustment
        // condition type. A missing attribute yields "", which makes the type non-adjustable.
        String adjCondType = XML.getAttribute(reader, getAdjustmentConditionTypeAttributeName(margin), nameParser, "");
        XML.skipElement(reader);

        subtype = new SubtotalType(name, margin, calcRule, rndRule, adjCondType);
        String error = subtype.validate();
        if (!error.isEmpty()) {
            throw XML.newSchemaException(reader, "subtotal type %s: %s", name, error);
        }
        // Registration comes only after validation succeeds, so a rejected type is never returned
        // by later getSubtotalType lookups.
        in.addSubtotalType(subtype);
    }

    private static String getAdjustmentConditionTypeAttributeName(boolean margin) {
        return margin ? "adjCondType" : "adjCondType.2";
    }
}
