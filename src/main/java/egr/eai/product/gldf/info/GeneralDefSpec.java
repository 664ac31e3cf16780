/*
 * Pairs an id and a template id with a non-empty ordered list of GeneralDefParams. The constructor
 * checks its inputs and copies the list; update writes the id, the template id and each parameter
 * set to a checksum in that order.
 */
package egr.eai.product.gldf.info;

import egr.epr.Checksum;
import egr.generic.Immutable;
import egr.generic.ImmutableList;
import egr.generic.NullArgumentException;
import egr.generic.Strings;

import java.util.List;
import java.util.Objects;

public final class GeneralDefSpec {

    private final String m_id;
    private final String m_templateId;
    private final ImmutableList<GeneralDefParams> m_parameterSets;

    public GeneralDefSpec(final String id, final String templateId, final List<GeneralDefParams> parameterSets) {
        if (id == null) throw new NullArgumentException("id");
        if (parameterSets == null) throw new NullArgumentException("parameterSets");
        if (parameterSets.stream().anyMatch(Objects::isNull)) throw new NullArgumentException("parameterSets[?]");
        // An empty list is rejected with IllegalArgumentException rather than the
        // NullArgumentException used by the checks above.
        if (parameterSets.isEmpty()) throw new IllegalArgumentException("parameterSets: must not be empty");

        m_id = id;
        // Unlike id, templateId is not checked for null; it passes through Strings.gEnsureNonNull
        // before being stored.
        m_templateId = Strings.gEnsureNonNull(templateId);
        m_parameterSets = Immutable.copy(parameterSets);
    }

    public String getId() {
        return m_id;
    }

    public String getTemplateId() {
        return m_templateId;
    }

    public List<GeneralDefParams> getParameterSets() {
        return m_parameterSets;
    }

    void update(final Checksum cksum) {
        cksum.updateUTF8(m_id);
        cksum.updateUTF8(m_templateId);
        cksum.update(m_parameterSets, (_cksum, _params) -> _params.update(_cksum));
    }
}
