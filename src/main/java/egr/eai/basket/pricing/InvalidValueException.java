/*
 * Validation error for a value that could not be used while computing a result kind, recording
 * which parameter kind was at fault. The message comes first from a per-language map supplied by
 * the caller, falling back to a translated template chosen by the error code and filled with the
 * parameter and result kinds. clone goes through a private copy constructor that shares the
 * immutable map.
 */
package egr.eai.basket.pricing;

import egr.eai.util.MsgStr;
import egr.eai.util.Translator;
import egr.generic.Immutable;
import egr.generic.ImmutableMap;
import egr.generic.Strings;

import java.util.Locale;
import java.util.Map;

public final class InvalidValueException extends ValidationException {

    private static final long serialVersionUID = -6189965722203538602L;

    private final ValueKind m_paramKind;
    /**
     * Keys are language codes as Locale.getLanguage() returns them; the entry under the empty key
     * serves as the default for any other language.
     */
    private final ImmutableMap<String/*lang*/,String/*err-msg*/> m_translMsg;

    public InvalidValueException(ValueKind resultKind, ErrorCode errorCode, ValueKind parameterKind) {
        // With an empty map, lookupMessage finds no entry and getMessage relies on the error-code
        // template.
        this(resultKind, errorCode, parameterKind, Immutable.<String,String>emptyMap());
    }

    public InvalidValueException(
        ValueKind resultKind, ErrorCode errorCode, ValueKind parameterKind, Map<String,String> translatedMessages
    ) {
        super(resultKind, errorCode);
        // Only codes that formatMessage has a template for are accepted; any other code would
        // reach the AssertionError in its switch.
        assert (
            errorCode == ErrorCode.UndefinedValue ||
            errorCode == ErrorCode.InvalidValue ||
            errorCode == ErrorCode.InfiniteValue ||
            errorCode == ErrorCode.NullValue ||
            errorCode == ErrorCode.PercentageExpected ||
            errorCode == ErrorCode.MonetaryValueExpected ||
            errorCode == ErrorCode.MonetaryBaseExpected ||
            errorCode == ErrorCode.QuantityBaseExpected ||
            errorCode == ErrorCode.UnknownValue
        );
        assert (parameterKind != null);
        assert (translatedMessages != null);
        m_paramKind = parameterKind;
        m_translMsg = Immutable.copyMap(translatedMessages);
    }

    private InvalidValueException(InvalidValueException other) {
        super(other);
        m_paramKind = other.m_paramKind;
        m_translMsg = other.m_translMsg; // immutable
    }

    @Override
    public InvalidValueException clone() {
        return new InvalidValueException(this);
    }

    public ValueKind getParameterKind() {
        return m_paramKind;
    }

    @Override
    public String getMessage(Locale locale) {
        // A found translation wins only if it is non-empty; an empty entry also falls back to the
        // template.
        String str = lookupMessage(locale);
        if (str.isEmpty()) {
            str = formatMessage(locale);
        }
        return str;
    }

    private String lookupMessage(Locale locale) {
        Map<String,String> map = m_translMsg;
        String str = null;
        if (!map.isEmpty()) {
            // Tries the exact language first, e.g. "de" for Locale.GERMANY, then the entry under
            // the empty key.
            str = map.get(locale.getLanguage());
            if (str == null) {
                str = map.get("");
            }
        }
        return Strings.gEnsureNonNull(str);
    }

    private String formatMessage(Locale locale) {
        MsgStr msg;
        switch (getErrorCode()) {
            case UndefinedValue:         msg = i18n("computing %2: %1 is undefined"); break;
            case InvalidValue:           msg = i18n("computing %2: %1 is invalid"); break;
            case InfiniteValue:          msg = i18n("computing %2: %1 is infinite"); break;
            case NullValue:              msg = i18n("computing %2: %1 has null-value"); break;
            case PercentageExpected:     msg = i18n("computing %2: %1 is not a relative value"); break;
            case MonetaryValueExpected:  msg = i18n("computing %2: %1 is not an absolute value"); break;
            case MonetaryBaseExpected:   msg = i18n("computing %2: %1 is not a monetary value"); break;
            case QuantityBaseExpected:   msg = i18n("computing %2: expected a quantity as %1, not a monetary value"); break;
            case UnknownValue:           msg = i18n("computing %2: unknown value: %1"); break;
            default: throw new AssertionError(getErrorCode());
        }
        msg.arg(m_paramKind.toString(locale), getResultKind().toString(locale));
        return msg.toString();
    }

    private static MsgStr i18n(String key) {
        return Translator.i18n(InvalidValueException.class, key);
    }
}
