/*
 * Wraps another image export setup and reuses the camera attributes of a previously generated
 * image when they still fit the current scene. Both computeCameraSetup and updateCameraDigest
 * defer to the wrapped setup when the cached attributes carry no camera setup. Otherwise the
 * cached camera is reused for a centred reference point with a default or manual polar view point,
 * or when the current bounding box differs from the cached one by at most 5% in each size and in
 * centre offset.
 */
package egr.eai.impl.basket;

import egr.eai.basket.export.CameraSetup;
import egr.eai.basket.export.FilterImageExportSetup;
import egr.eai.basket.export.GeneratedImageAttributes;
import egr.eai.basket.export.IImageExportSetup;
import egr.eai.basket.export.RefPtState;
import egr.eai.basket.export.ViewPtState;
import egr.eai.types.Bounds3;
import egr.eai.types.Vector3;

import java.security.MessageDigest;

final class CachedImageExportSetup extends FilterImageExportSetup
  {
  private final GeneratedImageAttributes m_cachedAttrs;

  CachedImageExportSetup(IImageExportSetup child, GeneratedImageAttributes cachedAttrs)
    {
    super(child);

    assert cachedAttrs != null;

    m_cachedAttrs = cachedAttrs;
    }

  @Override
  public CameraSetup computeCameraSetup(Bounds3 bounds)
    {
    GeneratedImageAttributes attrs = m_cachedAttrs;

    if(!attrs.isCameraSetupAvailable())
      return super.computeCameraSetup(bounds);

    final RefPtState refPtState = attrs.getRefPointState();
    final ViewPtState viewPtState = attrs.getViewPointState();

    //
    // The cached attributes are used for the following combinations:
    //
    //  - RefPt=Center, ViewPt=PolarDefault
    //  - RefPt=Center, ViewPt=PolarManualAB
    //
    // or if the bounding boxes are almost equal.
    //

    boolean useCachedAttrs = (refPtState == RefPtState.Center &&
        (viewPtState == ViewPtState.PolarDefault || viewPtState == ViewPtState.PolarManualAB))
        || boundingBoxesAlmostEqual(bounds);

    // The cached camera is recomputed against the current bounds rather than copied unchanged.
    return useCachedAttrs ? CameraSetup.compute(m_cachedAttrs,bounds) : super.computeCameraSetup(bounds);
    }

  @Override
  public void updateCameraDigest(MessageDigest digest)
    {
    GeneratedImageAttributes attrs = m_cachedAttrs;

    if(!attrs.isCameraSetupAvailable())
      {
      super.updateCameraDigest(digest);
      return;
      }

    // Scale enters the digest only when true to scale, zoom only otherwise; elevation uses beta0
    // when not true to scale and beta0 is present.
    boolean isTrueToScale = isTrueToScale();

    Double beta0 = attrs.getBeta0();
    double elevation = isTrueToScale || beta0 == null ? attrs.getElevation() : beta0;

    updateCameraDigest(digest,isTrueToScale,isTrueToScale ? attrs.getScale() : null,isTrueToScale ? null : attrs.getZoom(),
        attrs.getAzimuth(),elevation,attrs.getProjectionMode());
    }

  private boolean boundingBoxesAlmostEqual(Bounds3 currBounds)
    {
    // Example for one axis: a cached size of 10 and a current size of 10.4 give a mean of 10.2 and
    // a difference of 0.4, which is at most 0.51, so the axis passes; 11 gives a difference of 1,
    // above 0.525, and fails.
    final double reldiff = 0.05;

    Bounds3 cachedBounds = m_cachedAttrs.getBounds();

    // Check whether sizes are almost same
    Vector3 cachedSize = cachedBounds.getSize();
    Vector3 currSize = currBounds.getSize();
    Vector3 sumSize = cachedSize.add(currSize).mul(0.5);

    // The negated comparisons also fail when any value is NaN.
    if(!(Math.abs(cachedSize.x - currSize.x) <= reldiff * sumSize.x)
        || !(Math.abs(cachedSize.y - currSize.y) <= reldiff * sumSize.y)
        || !(Math.abs(cachedSize.z - currSize.z) <= reldiff * sumSize.z))
      return false;

    // Check whether the bounding boxes are significantly shifted
    Vector3 cachedCenter = cachedBounds.getCenter();
    Vector3 currCenter = currBounds.getCenter();
    double sumSizeLength = sumSize.length();

    // The centre shift is measured against 5% of the diagonal length of the averaged box size.
    if(!(cachedCenter.sub(currCenter).length() <= reldiff * sumSizeLength))
      return false;

    // Everything looks good, use the previously stored export settings
    return true;
    }
  }
