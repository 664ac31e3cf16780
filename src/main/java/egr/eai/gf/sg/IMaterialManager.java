package egr.eai.gf.sg;

import egr.eai.util.CatalogId;

public interface IMaterialManager {
    /**
     * Throws when the definition cannot be turned into a material. getInvalidMaterial supplies the
     * fallback for that case.
     */
    public IMaterial getMaterial(String definition, CatalogId source) throws MaterialDefinitionException;

    /**
     * Gets a material to be used when didn't found a declared one.
     * 
     * @return The invalid material.
     */
    public IMaterial getInvalidMaterial();
} /* IMaterialManager */
