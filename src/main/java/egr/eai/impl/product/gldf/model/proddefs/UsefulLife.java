/*
 * Lifetime element stored under the UsefulLife tag. All of its data and behavior come from
 * LifeTime.
 */
package egr.eai.impl.product.gldf.model.proddefs;

public final class UsefulLife extends LifeTime {

    public static final String TAG_NAME = "UsefulLife";

}
