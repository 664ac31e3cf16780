/*
 * A decodable list whose entries are CieLampMaintenanceFactor elements. The two overrides tell the
 * list base which child tag to match and how to create an empty entry before it is filled.
 */
package egr.eai.impl.product.gldf.model.gendefs;

import egr.eai.impl.product.gldf.model.types.DecodableXMLList;

import java.util.function.Supplier;

/**
 * list of {@linkplain CieLampMaintenanceFactor} elements
 *
 */
public final class CieLampMaintenanceFactors extends DecodableXMLList<CieLampMaintenanceFactors, CieLampMaintenanceFactor> {

    /**
     * Tag name
     */
    public static final String TAG_NAME = "CieLampMaintenanceFactors";

    @Override
    protected String getElementTagName() {
        return CieLampMaintenanceFactor.TAG_NAME;
    }

    @Override
    protected Supplier<CieLampMaintenanceFactor> getElementConstructor() {
        return CieLampMaintenanceFactor::new;
    }
}
