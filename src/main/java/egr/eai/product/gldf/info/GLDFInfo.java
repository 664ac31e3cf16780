/*
 * Holds the inputs for one GLDF product description: a template name, header parameters, an
 * ordered list of general definition specs, product metadata and variant parameters. The
 * constructor rejects null arguments and null list elements and copies the spec list into an
 * immutable list, while the other parts are stored as given. update feeds every part into a
 * checksum, delegating to each part's own update method, so the order of those calls fixes the
 * checksum layout.
 */
package egr.eai.product.gldf.info;

import egr.epr.Checksum;
import egr.generic.Immutable;
import egr.generic.ImmutableList;
import egr.generic.NullArgumentException;

import java.util.List;
import java.util.Objects;

public final class GLDFInfo {

    private final String m_templateName;
    private final HeaderParams m_headerInfo; // parameters
    private final ImmutableList<GeneralDefSpec> m_generalDefSpecs;
    private final ProductMetadataParams m_productMetadata; // parameters
    private final VariantParams m_variantData; // parameters

    public GLDFInfo(final String templateName, final HeaderParams headerInfo, final List<GeneralDefSpec> generalDefSpecs,
            final ProductMetadataParams productMetadata, final VariantParams variantData) {
        if (templateName == null) throw new NullArgumentException("templateName");
        if (headerInfo == null) throw new NullArgumentException("headerInfo");
        if (generalDefSpecs == null) throw new NullArgumentException("generalDefSpecs");
        // Each element is checked too, because update later calls a method on every spec; the
        // message uses ? because the failing index is not computed.
        if (generalDefSpecs.stream().anyMatch(Objects::isNull)) throw new NullArgumentException("generalDefSpecs[?]");
        if (productMetadata == null) throw new NullArgumentException("productMetadata");
        if (variantData == null) throw new NullArgumentException("variantData");

        m_templateName = templateName;
        m_headerInfo = headerInfo;
        m_generalDefSpecs = Immutable.copy(generalDefSpecs);
        m_productMetadata = productMetadata;
        m_variantData = variantData;
    }

    public String getTemplateName() {
        return m_templateName;
    }

    public HeaderParams getHeaderInfo() {
        return m_headerInfo;
    }

    public ImmutableList<GeneralDefSpec> getGeneralDefSpecs() {
        return m_generalDefSpecs;
    }

    public ProductMetadataParams getProductMetadata() {
        return m_productMetadata;
    }

    public VariantParams getVariantData() {
        return m_variantData;
    }

    /**
     * Reordering these calls changes the checksum for identical content.
     */
    public void update(final Checksum cksum) {
        cksum.updateUTF8(m_templateName);
        m_headerInfo.update(cksum);
        // GeneralDefSpec.update is package-private and reachable here because both classes share a
        // package.
        cksum.update(m_generalDefSpecs, (_cksum, _spec) -> _spec.update(_cksum));
        m_productMetadata.update(cksum);
        m_variantData.update(cksum);
    }
}
