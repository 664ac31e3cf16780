/*
 * Models a voltage element that holds either a fixed voltage or a min/max range, plus an optional
 * Type (AC, DC or UC) and an optional Frequency. Positional decoding reads min and an optional
 * max, and picks the fixed form when max is absent. XML reading accepts each child by its tag.
 * validate and findMissingElement together require exactly one of the two forms. The nested
 * classes check their own values: the doubles must be non-negative, and the enums accept only
 * fixed strings.
 */
package egr.eai.impl.product.gldf.model.types;

import egr.eai.exceptions.XMLSchemaException;
import egr.eai.impl.product.gldf.model.GLDFReader;
import egr.eai.impl.product.gldf.model.GLDFWriter;
import egr.eai.ofml.OFMLObjectIteratorException;

import java.io.IOException;
import java.util.Locale;
import java.util.Optional;
import java.util.OptionalDouble;

import javax.xml.stream.XMLStreamException;

/**
 * The supported voltage (fixed value or range).
 *
 *
 **/
public abstract
class Voltage
extends XMLComplexElement
implements DecodableElement
{

    /**
     * After reading, validate rejects the case where both the range and the fixed voltage are
     * present. findMissingElement rejects the case where neither is present.
     */
    private Optional<VoltageRange> m_voltageRange = Optional.empty();
    private Optional<FixedVoltage> m_fixedVoltage = Optional.empty();
    private Optional<Type> m_type = Optional.empty();
    private Optional<Frequency> m_frequency = Optional.empty();


    @Override
    public
    void decodeData(final Decoder decoder)
    throws OFMLObjectIteratorException
    {
        final double min = decoder.nextDouble("min", 0.0);
        final OptionalDouble max = decoder.nextOptionalDouble("max", 0.0);

        // AFTER:
        //   [double,0.0] - min            min. voltage
        //   [double,0.0] - max            (optional) max. voltage

        if (max.isEmpty())
        {
            // With no max, min becomes the fixed voltage. For example, 230 alone gives
            // FixedVoltage 230, while 220 followed by 240 takes the else branch and gives a range
            // from 220 to 240.
            m_fixedVoltage = Optional.of(new FixedVoltage(min));
        }
        else
        {
            m_voltageRange = Optional.of(new VoltageRange(min, max.getAsDouble()));
        }

        // Type and Frequency follow the voltage values in the stream and are each optional.
        // decodeData never sets both voltage forms.
        m_type = decoder.nextOptionalElement(Type::new);
        m_frequency = decoder.nextOptionalElement(Frequency::new);
    }


    /**
     * The child element tag names.
     */
    private static final String
            TAG_VoltageRange = VoltageRange.TAG_NAME,
            TAG_FixedVoltage = FixedVoltage.TAG_NAME,
            TAG_Type = Type.TAG_NAME,
            TAG_Frequency = Frequency.TAG_NAME;


    @Override
    protected final
    void readElement(final GLDFReader       xmlReader,
                     final String           elemName)
    throws XMLStreamException,
           XMLSchemaException
    {
        switch (elemName)
        {

        case TAG_VoltageRange:
            // A repeated VoltageRange child replaces the earlier one. Both voltage forms can be
            // set from XML; validate then rejects that.
            m_voltageRange = xmlReader.readOptElement(VoltageRange::new);
            break;

        case TAG_FixedVoltage:
            m_fixedVoltage = xmlReader.readOptElement(FixedVoltage::new);
            break;

        case TAG_Type:
            m_type = xmlReader.readOptElement(Type::new);
            break;

        case TAG_Frequency:
            m_frequency = xmlReader.readOptElement(Frequency::new);
            break;

        default:
            super.readElement(xmlReader, elemName);
            break;
        }
    }

    @Override
    protected final
    void writeElements(final GLDFWriter xmlWriter)
    throws IOException
    {
        // Children are always written in this fixed order, whatever order they were read in.
        xmlWriter.writeElement(m_voltageRange);
        xmlWriter.writeElement(m_fixedVoltage);
        xmlWriter.writeElement(m_type);
        xmlWriter.writeElement(m_frequency);
    }


    /**
     * @inheritDoc
     */
    @Override
    protected
    void validate(final GLDFReader context)
    throws XMLSchemaException
    {
        super.validate(context);

        // Checked here rather than in readElement because the two children arrive separately. XML
        // that has both VoltageRange and FixedVoltage is read without complaint and fails here.
        if (m_voltageRange.isPresent() && m_fixedVoltage.isPresent())
        {
            throw context.newSchemaException("%s and %s are mutually exclusive",
                                             TAG_VoltageRange, TAG_FixedVoltage);
        }
    }


    @Override
    protected
    String findMissingElement()
    {
        final String missingElement = super.findMissingElement();
        if (missingElement != null)
        {
          return missingElement;
        }

        // If neither form is present, the combined name "VoltageRange/FixedVoltage" is reported,
        // since either one would satisfy the requirement.
        if (m_voltageRange.isEmpty() && m_fixedVoltage.isEmpty())
        {
            return String.format(Locale.ROOT, "%s/%s",
                                 TAG_VoltageRange, TAG_FixedVoltage);
        }

        return null;
    }


    /**
     * Range child with a mandatory Min and Max. The public constructor leaves both null for XML
     * reading; decodeData uses the private one.
     */
    public static
    final class VoltageRange
    extends XMLComplexElement
    {

        public static final String TAG_NAME = "VoltageRange";


        private Min m_min;
        private Max m_max;


        public
        VoltageRange()
        {
        }

        private
        VoltageRange(final double min, final double max)
        {
            m_min = new Min(min);
            m_max = new Max(max);
        }


        @Override
        protected
        void readElement(final GLDFReader       xmlReader,
                         final String           elemName)
        throws XMLStreamException, XMLSchemaException
        {
            switch (elemName)
            {

            // A repeated Min or Max replaces the earlier value. Unknown children go to the base
            // class.
            case Min.TAG_NAME:
                m_min = xmlReader.readElement(Min::new);
                break;

            case Max.TAG_NAME:
                m_max = xmlReader.readElement(Max::new);
                break;

            default:
                super.readElement(xmlReader, elemName);
                break;
            }
        }

        @Override
        protected
        void writeElements(final GLDFWriter xmlWrite)
        throws IOException
        {
            xmlWrite.writeElement(m_min);
            xmlWrite.writeElement(m_max);
        }


        @Override
        protected
        String findMissingElement()
        {
            final String missingElement = super.findMissingElement();
            if (missingElement != null)
            {
                return missingElement;
            }

            // Min is checked before Max, so a range missing both reports Min.
            if (m_min == null)
            {
                return Min.TAG_NAME;
            }

            if (m_max == null)
            {
                return Max.TAG_NAME;
            }

            return null;
        }


        /**
         * Non-negative double: isValidValue accepts 0.0 and rejects -1.0.
         */
        public static
        final class Min
        extends XMLDoubleElement
        {

            public static final String TAG_NAME = "Min";

            public Min()
            {
            }

            private Min(final double value)
            {
                super(value);
            }

            /**
             * @inheritDoc
             */
            @Override
            protected
            boolean isValidValue(final double val)
            {
                // value must be non-negative
                return val >= 0.0;
            }

        }  // class Min


        /**
         * Same non-negative rule as Min; no comparison with Min is made here.
         */
        public static
        final class Max
        extends XMLDoubleElement
        {

            public static final String TAG_NAME = "Max";

            public Max()
            {
            }

            private Max(final double value)
            {
               super(value);
            }

            /**
             * @inheritDoc
             */
            @Override
            protected
            boolean isValidValue(final double val)
            {
                // value must be non-negative
                return val >= 0.0;
            }

        }  // class Max

    }  // class VoltageRange


    /**
     * A single voltage value written as its own element, with the same non-negative rule as Min
     * and Max.
     */
    public static
    final class FixedVoltage
    extends XMLDoubleElement
    {

        public static final String TAG_NAME = "FixedVoltage";

        public FixedVoltage()
        {
        }

        private FixedVoltage(final double value)
        {
           super(value);
        }

        /**
         * @inheritDoc
         */
        @Override
        protected
        boolean isValidValue(final double val)
        {
            // value must be non-negative
            return val >= 0.0;
        }

    }  // class FixedVoltage


    /**
     * Accepts exactly "AC", "DC" or "UC". The switch compares case-sensitively, so "ac" is
     * rejected.
     */
    public static
    final class Type
    extends XMLEnumElement
    {

        public static final String TAG_NAME = "Type";

        @Override
        protected
        boolean isValidValue(final String val)
        {
            switch (val)
            {
            case "AC":
                return true;

            case "DC":
                return true;

            case "UC":
                return true;

            default:
                return false;
            }
        }

    }  // class Type


    /**
     * Accepts only the strings "50", "60", "50/60" and "400". They are compared as text, so "50.0"
     * or "50 / 60" are rejected.
     */
    public static
    final class Frequency
    extends XMLEnumElement
    {

        public static final String TAG_NAME = "Frequency";

        @Override
        protected
        boolean isValidValue(final String val)
        {
            switch (val)
            {
            case "50":
                return true;

            case "60":
                return true;

            case "50/60":
                return true;

            case "400":
                return true;

            default:
                return false;
            }
        }

    }  // class Frequency

}  // class Voltage
