/*
 * Maps pricing ValidationExceptions to JAXB fault details. The base CSValidationError carries a
 * result kind, an error code and a localized message, and one subclass per known exception type
 * adds that exception's extra data. convert picks a constructor from a static table keyed by the
 * exception's exact class and falls back to the base type when there is no entry. Each subclass
 * pairs a typed constructor that fills its fields with a private one that takes
 * ValidationException and casts, so that it matches the table's function signature. The public
 * no-argument constructors let JAXB create instances when reading.
 */
package egr.eai.impl.ws.basket;

import egr.eai.basket.pricing.ArithmeticOperationException;
import egr.eai.basket.pricing.CalculationRule;
import egr.eai.basket.pricing.ConformabilityException;
import egr.eai.basket.pricing.CurrencyException;
import egr.eai.basket.pricing.ErrorCode;
import egr.eai.basket.pricing.InvalidValueException;
import egr.eai.basket.pricing.ItemDataAccessException;
import egr.eai.basket.pricing.LineNotFoundException;
import egr.eai.basket.pricing.OperationKind;
import egr.eai.basket.pricing.UndefinedOperationException;
import egr.eai.basket.pricing.ValidationException;
import egr.eai.ws.BasicWebService;
import egr.generic.Immutable;

import java.util.HashMap;
import java.util.Map;
import java.util.function.BiFunction;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlSeeAlso;
import javax.xml.bind.annotation.XmlType;

@XmlType(name = "CSValidationError")
@XmlSeeAlso({
        // Registering the subclasses lets JAXB bind them together with the base type, so a
        // subclass instance is written under its own type name with its extra attributes.
        WSValidationError.ArithmeticOperationError.class,
        WSValidationError.ConformabilityError.class,
        WSValidationError.CurrencyError.class,
        WSValidationError.InvalidValueError.class,
        WSValidationError.ItemDataAccessError.class,
        WSValidationError.LineNotFoundError.class,
        WSValidationError.UndefinedOperationError.class
})
public class WSValidationError {

    // <editor-fold defaultstate="collapsed" desc=".constructor">

    public WSValidationError() {
    }

    // Fills the fields that every variant shares; each subclass constructor calls this first and
    // then adds its own fields.
    WSValidationError(BasicWebService<BasketServiceFault>.CallContext ctx, ValidationException x) {
        // WSValueKind.convert turns any kind it has no case for into Other.
        this.resultKind = WSValueKind.convert(x.getResultKind());
        this.errorCode = x.getErrorCode();
        // The message text is produced in the locale of the calling session.
        this.message = x.getMessage(ctx.session.getLocale().getJavaLocale());
    }

    // </editor-fold>

    // <editor-fold defaultstate="collapsed" desc=".fields">

    @XmlAttribute(required = true)
    public WSValueKind resultKind;
    @XmlAttribute(required = true)
    public ErrorCode errorCode;
    @XmlElement(required = true)
    public String message;

    // </editor-fold>

    // <editor-fold defaultstate="collapsed" desc=".construction">

    private interface ValidationErrorConstructor extends BiFunction<BasicWebService<BasketServiceFault>.CallContext, ValidationException, WSValidationError> {
    }

    // Filled once in the static block below and only read afterwards.
    private static final Map<Class<?>, ValidationErrorConstructor> s_ctorMap;

    static {
        // Each method reference resolves to the subclass's private ValidationException
        // constructor, because the typed constructor cannot accept the interface's
        // ValidationException parameter. That private overload then casts and delegates to the
        // typed one.
        HashMap<Class<?>, ValidationErrorConstructor> tmp = new HashMap<>();
        tmp.put(ArithmeticOperationException.class, ArithmeticOperationError::new);
        tmp.put(ConformabilityException.class, ConformabilityError::new);
        tmp.put(CurrencyException.class, CurrencyError::new);
        tmp.put(InvalidValueException.class, InvalidValueError::new);
        tmp.put(ItemDataAccessException.class, ItemDataAccessError::new);
        tmp.put(LineNotFoundException.class, LineNotFoundError::new);
        tmp.put(UndefinedOperationException.class, UndefinedOperationError::new);
        s_ctorMap = Immutable.copyMap(tmp);
    }

    // A null exception gives null, so an absent error passes straight through.
    static WSValidationError convert(BasicWebService<BasketServiceFault>.CallContext ctx, ValidationException ve) {

        if (ve == null) {
            return null;
        }

        // The lookup is by exact runtime class. A subclass of, for example, CurrencyException that
        // has no entry of its own gets the base type, without the currency fields.
        ValidationErrorConstructor ctor = s_ctorMap.get(ve.getClass());

        return ctor != null ? ctor.apply(ctx, ve) : new WSValidationError(ctx, ve);
    }

    // </editor-fold>

    @XmlType(name = "CSArithmeticOperationError")
    public final static class ArithmeticOperationError extends WSValidationError {

        public ArithmeticOperationError() {
        }

        ArithmeticOperationError(BasicWebService<BasketServiceFault>.CallContext ctx, ArithmeticOperationException x) {
            super(ctx, x);
            this.operationKind = x.getOperationKind();
        }

        private ArithmeticOperationError(BasicWebService<BasketServiceFault>.CallContext ctx, ValidationException x) {
            // The cast holds because the table maps only ArithmeticOperationException, matched
            // exactly, to this constructor; the other private overloads rely on the same rule for
            // their own types.
            this(ctx, (ArithmeticOperationException) x);
        }

        @XmlAttribute(required = true)
        public OperationKind operationKind;
    }

    @XmlType(name = "CSConformabilityError")
    public final static class ConformabilityError extends WSValidationError {

        public ConformabilityError() {
        }

        ConformabilityError(BasicWebService<BasketServiceFault>.CallContext ctx, ConformabilityException x) {
            super(ctx, x);
            this.operationKind = x.getOperationKind();
            // Units are sent in their toString form.
            this.unit1 = x.getUnit1().toString();
            this.unit2 = x.getUnit2().toString();
        }

        private ConformabilityError(BasicWebService<BasketServiceFault>.CallContext ctx, ValidationException x) {
            this(ctx, (ConformabilityException) x);
        }

        @XmlAttribute(required = true)
        public OperationKind operationKind;

        @XmlAttribute(required = true)
        public String unit1;

        @XmlAttribute(required = true)
        public String unit2;
    }

    @XmlType(name = "CSCurrencyError")
    public final static class CurrencyError extends WSValidationError {

        public CurrencyError() {
        }

        CurrencyError(BasicWebService<BasketServiceFault>.CallContext ctx, CurrencyException x) {
            super(ctx, x);
            this.operationKind = x.getOperationKind();
            // Currencies are sent as their codes.
            this.currency1 = x.getCurrency1().getCurrencyCode();
            this.currency2 = x.getCurrency2().getCurrencyCode();
        }

        private CurrencyError(BasicWebService<BasketServiceFault>.CallContext ctx, ValidationException x) {
            this(ctx, (CurrencyException) x);
        }

        @XmlAttribute(required = true)
        public OperationKind operationKind;

        @XmlAttribute(required = true)
        public String currency1;

        @XmlAttribute(required = true)
        public String currency2;
    }

    @XmlType(name = "CSInvalidValueError")
    public final static class InvalidValueError extends WSValidationError {

        public InvalidValueError() {
        }

        InvalidValueError(BasicWebService<BasketServiceFault>.CallContext ctx, InvalidValueException x) {
            super(ctx, x);
            // Uses the same WSValueKind mapping as resultKind, so unmapped kinds arrive as Other.
            this.parameterKind = WSValueKind.convert(x.getParameterKind());
        }

        private InvalidValueError(BasicWebService<BasketServiceFault>.CallContext ctx, ValidationException x) {
            this(ctx, (InvalidValueException) x);
        }

        @XmlAttribute(required = true)
        public WSValueKind parameterKind;
    }

    @XmlType(name = "CSItemDataAccessError")
    public final static class ItemDataAccessError extends WSValidationError {

        public ItemDataAccessError() {
        }

        ItemDataAccessError(BasicWebService<BasketServiceFault>.CallContext ctx, ItemDataAccessException x) {
            // Adds nothing to the base fields; what sets this error apart is its own XML type
            // name, CSItemDataAccessError.
            super(ctx, x);
        }

        private ItemDataAccessError(BasicWebService<BasketServiceFault>.CallContext ctx, ValidationException x) {
            this(ctx, (ItemDataAccessException) x);
        }
    }

    @XmlType(name = "CSLineNotFoundError")
    public final static class LineNotFoundError extends WSValidationError {

        public LineNotFoundError() {
        }

        LineNotFoundError(BasicWebService<BasketServiceFault>.CallContext ctx, LineNotFoundException lnfe) {
            // Likewise, only the distinct type name CSLineNotFoundError sets this error apart.
            super(ctx, lnfe);
        }

        private LineNotFoundError(BasicWebService<BasketServiceFault>.CallContext ctx, ValidationException x) {
            this(ctx, (LineNotFoundException) x);
        }
    }

    @XmlType(name = "CSUndefinedOperationError")
    public final static class UndefinedOperationError extends WSValidationError {

        public UndefinedOperationError() {
        }

        UndefinedOperationError(BasicWebService<BasketServiceFault>.CallContext ctx, UndefinedOperationException x) {
            super(ctx, x);
            // The exception's calculation rule is copied unchanged into a required attribute.
            this.calculationRule = x.getCalculationRule();
        }

        private UndefinedOperationError(BasicWebService<BasketServiceFault>.CallContext ctx, ValidationException x) {
            this(ctx, (UndefinedOperationException) x);
        }

        @XmlAttribute(required = true)
        public CalculationRule calculationRule;
    }
}
