package egr.eai.basket;

import egr.eai.exceptions.EAIException;
import egr.generic.NullArgumentException;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

/** Aggregation of failures to obtain the geometries of set-article parts.
 */
public class PartCompositionException extends BasketException {

    public PartCompositionException (LinkedHashMap<BItemId, EAIException> partFailures) {
        // Java requires super() to come first, so getMessage runs before the null check and must
        // accept null; for null it returns the singular message.
        super(getMessage(partFailures));
        if (partFailures == null) {
            throw new NullArgumentException("partFailures");
        }
        if (partFailures.isEmpty()) {
            throw new IllegalArgumentException("partFailures: must not be empty");
        }
        assert (partFailures.entrySet().stream().noneMatch(e -> (e.getKey() == null ||
                                                                 e.getValue() == null)));
        // The cause is the first failure in insertion order, which is why a LinkedHashMap is
        // required. Throwable lets the cause be set only once, so it cannot be replaced later.
        initCause(partFailures.values().iterator().next());
        // The caller's map is stored as passed, so later changes to it show through
        // getPartFailures().
        m_partFailures = partFailures;
    }   // (partFailures)

    @Override public EAIException getCause () {
        // This cast holds because the constructor always sets the cause from an EAIException
        // value.
        return (EAIException)super.getCause();
    }

    /** Obtains the <em>part -&gt; error</em> mapping.
     *  @return An unmodifiable view of the failures of all affected parts, in insertion order.
     */
    public Map<BItemId, EAIException> getPartFailures () {
        return Collections.unmodifiableMap(m_partFailures);
    }

    private static String getMessage (Map<?, ?> partFailures) {
        if (partFailures == null || partFailures.size() == 1) {
            return "failed to obtain set-article part geometry";
        }
        return "failed to obtain set-article part geometries";
    }   // getMessage

    /** The <em>part -&gt; error</em> mapping; the first error is also the {@linkplain #getCause()
     *  cause}.
     */
    private final LinkedHashMap<BItemId, EAIException> m_partFailures;

    private static final long serialVersionUID = 3276258089788809120L;

}   // PartCompositionException
