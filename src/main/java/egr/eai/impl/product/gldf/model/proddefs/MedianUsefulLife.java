/*
 * A LifeTime value written under the "MedianUsefulLife" tag.
 */
package egr.eai.impl.product.gldf.model.proddefs;

public final class MedianUsefulLife
    extends LifeTime
{
    public static final String TAG_NAME = "MedianUsefulLife";
}
