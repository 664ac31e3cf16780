/*
 * Validation error raised when item data such as quantity, sales unit size, weights, volume, the
 * inactive flag or set-article quantity cannot be read. The message combines a localized template
 * with a short reason chosen by the error code.
 */
package egr.eai.basket.pricing;

import egr.eai.util.MsgStr;
import egr.eai.util.Translator;

import java.util.Locale;

public final class ItemDataAccessException extends ValidationException {

    private static final long serialVersionUID = 6879880595630653513L;

    public ItemDataAccessException(ValueKind resultKind, ErrorCode errorCode) {
        super(resultKind, errorCode);
        // Asserts restrict the result kinds to item data and the codes to the two that getMessage
        // handles; any other code would reach its AssertionError.
        assert (
            resultKind == ValueKind.ItemQuantity ||
            resultKind == ValueKind.SalesUnitSize ||
            resultKind == ValueKind.SalesUnitGrossWeight ||
            resultKind == ValueKind.SalesUnitNetWeight ||
            resultKind == ValueKind.SalesUnitVolume ||
            resultKind == ValueKind.InactiveItemFlag ||
            resultKind == ValueKind.SetArticleQty
        );
        assert (
            errorCode == ErrorCode.InconsistentItemState ||
            errorCode == ErrorCode.UnknownItemDataAccessError
        );
    }

    private ItemDataAccessException(ItemDataAccessException other) {
        super(other);
    }

    @Override
    public ItemDataAccessException clone() {
        return new ItemDataAccessException(this);
    }

    @Override
    public String getMessage(Locale locale) {
        MsgStr msg;
        switch (getErrorCode()) {
            case InconsistentItemState:     msg = i18n("inconsistent item state"); break;
            case UnknownItemDataAccessError: msg = i18n("unknown error"); break;
            default: throw new AssertionError(getErrorCode());
        }
        // E.g. InconsistentItemState gives "accessing <result kind>: inconsistent item state",
        // with both parts localized.
        return i18n("accessing %1: %2").arg(getResultKind().toString(locale), msg.toString()).toString();
    }

    private static MsgStr i18n(String key) {
        return Translator.i18n(ItemDataAccessException.class, key);
    }
}
