/*
 * Enumerates three 3D model types, each carrying its lower-case string form. toString returns that
 * form and decode maps it back to the constant.
 */
package egr.eai.impl.product.gldf.model.proddefs;

public enum TargetModelType {

    L3D("l3d"),
    M3D("m3d"),
    R3D("r3d");


    private final String m_str;

    private TargetModelType(String str) {
        m_str = str;
    }


    @Override
    public String toString() {
        return m_str;
    }


    public static TargetModelType decode(String value) throws IllegalArgumentException {
        // Only the exact lower-case forms are accepted. Anything else, for example 'L3D', throws
        // IllegalArgumentException.
        switch (value) {
            case "l3d":
                return TargetModelType.L3D;
            case "m3d":
                return TargetModelType.M3D;
            case "r3d":
                return TargetModelType.R3D;
            default:
                throw new IllegalArgumentException();
        }
    }

}
