/*
 * Validation error when a result kind cannot be determined because the line it depends on is
 * missing, either because there is no previous line or because none exists on the referenced
 * level. The message is a localized template filled with the result kind.
 */
package egr.eai.basket.pricing;

import egr.eai.util.MsgStr;
import egr.eai.util.Translator;

import java.util.Locale;

public final class LineNotFoundException extends ValidationException {

    private static final long serialVersionUID = 3597019768359157047L;

    public LineNotFoundException(ValueKind resultKind, ErrorCode errorCode) {
        super(resultKind, errorCode);
        // Only the two codes that getMessage has templates for are allowed; others would reach its
        // AssertionError.
        assert (
            errorCode == ErrorCode.NoPreviousLine ||
            errorCode == ErrorCode.ReferencedLineNotFound
        );
    }

    private LineNotFoundException(LineNotFoundException other) {
        super(other);
    }

    @Override
    public LineNotFoundException clone() {
        return new LineNotFoundException(this);
    }

    @Override
    public String getMessage(Locale locale) {
        MsgStr msg;
        switch (getErrorCode()) {
            case NoPreviousLine:             msg = i18n("failed to determine %1 as there is no previous line"); break;
            case ReferencedLineNotFound:     msg = i18n("failed to determine %1 as no line has been found on the referenced level"); break;
            default:                         throw new AssertionError(getErrorCode());
        }
        // Both templates use only %1, which receives the localized result kind.
        msg.arg(getResultKind().toString(locale));
        return msg.toString();
    }

    private static MsgStr i18n(String key) {
        return Translator.i18n(LineNotFoundException.class, key);
    }
}
