/*
 * Wraps another image export setup and hands every query and computation straight to it. A
 * subclass can therefore override only the members it needs to change, while the rest keep the
 * wrapped behaviour. The one exception is setHideSubArticles, which throws instead of forwarding.
 * Because the camera and lighting digest methods also forward, a wrapper feeds the same bytes into
 * a MessageDigest as the setup it wraps, unless a subclass overrides them.
 */
package egr.eai.basket.export;

import egr.eai.exceptions.ArgumentException;
import egr.eai.types.Bounds3;
import egr.eai.types.Color;
import egr.eai.types.ColorSpace;
import egr.generic.Pair;

import java.security.MessageDigest;
import java.util.List;

public class FilterImageExportSetup extends AbstractImageExportSetup
{
    /**
     * Fixed at construction and read on every call, so later changes in the wrapped setup show
     * through this wrapper.
     */
    private final IImageExportSetup m_setup;

    /**
     * Only subclasses and the package can construct it; the assertion checks for null only when
     * assertions are enabled, otherwise a null setup surfaces as a NullPointerException on the
     * first forwarded call.
     */
    protected FilterImageExportSetup(IImageExportSetup setup) {
        assert setup != null;
        m_setup = setup;
    }

    @Override
    public int getHeight() {
        return m_setup.getHeight();
    }

    @Override
    public int getWidth() {
        return m_setup.getWidth();
    }

    @Override
    public int getMargin() {
        return m_setup.getMargin();
    }

    @Override
    public String getSuffix() {
        return m_setup.getSuffix();
    }

    @Override
    public Format getFormat() {
        return m_setup.getFormat();
    }

    @Override
    public boolean getAntialias() {
        return m_setup.getAntialias();
    }

    @Override
    public int getResamplingFactor() {
        return m_setup.getResamplingFactor();
    }

    @Override
    public int getQuality() {
        return m_setup.getQuality();
    }

    @Override
    public Color getAmbientLight() {
        return m_setup.getAmbientLight();
    }

    @Override
    public Color getBackground() {
        return m_setup.getBackground();
    }

    @Override
    public boolean isTransparentBackground() {
        return m_setup.isTransparentBackground();
    }

    @Override
    public RenderMode getRenderMode() {
        return m_setup.getRenderMode();
    }

    @Override
    public boolean getEnableShaders() {
        return m_setup.getEnableShaders();
    }

    @Override
    public boolean getOutlineEdges() {
        return m_setup.getOutlineEdges();
    }

    @Override
    public Color getOutlineColor() {
        return m_setup.getOutlineColor();
    }

    @Override
    public int getOutlineWidth() {
        return m_setup.getOutlineWidth();
    }

    @Override
    public int getFadeBorder() {
        return m_setup.getFadeBorder();
    }

    @Override
    public IShadowPlaneParameterSet getShadowPlaneParameterSet() {
        return m_setup.getShadowPlaneParameterSet();
    }

    @Override
    public IOSAOParameterSet getOSAOParameterSet() {
        return m_setup.getOSAOParameterSet();
    }

    @Override
    public IOutlineParameterSet getOutlineParameterSet() {
        return m_setup.getOutlineParameterSet();
    }

    @Override
    public double getScale() {
        return m_setup.getScale();
    }

    @Override
    public boolean isTrueToScale() {
        return m_setup.isTrueToScale();
    }

    @Override
    public boolean getHideSubArticles() {
        return m_setup.getHideSubArticles();
    }

    @Override
    public String getLayerControl() {
        return m_setup.getLayerControl();
    }

    @Override
    public ColorSpace getColorSpace() {
        return m_setup.getColorSpace();
    }

    @Override
    public boolean getMCPExportOBX() {
        return m_setup.getMCPExportOBX();
    }

    @Override
    public boolean getMCPOmitPriceData() {
        return m_setup.getMCPOmitPriceData();
    }

    @Override
    public boolean getMCPExportComIDs() {
        return m_setup.getMCPExportComIDs();
    }

    @Override
    public List<String> getExtraConvertOptions() {
        return m_setup.getExtraConvertOptions();
    }

    @Override
    public List<String> getExtraConfigureOptions() {
        return m_setup.getExtraConfigureOptions();
    }

    /**
     * Any ArgumentException from the wrapped setup passes through unchanged.
     */
    @Override
    public Pair<Integer, Integer> computeTrueToScaleWidthAndHeight(Bounds3 bounds) throws ArgumentException {
        return m_setup.computeTrueToScaleWidthAndHeight(bounds);
    }

    /**
     * The camera comes from the wrapped setup, which keeps it aligned with updateCameraDigest,
     * since that forwards too.
     */
    @Override
    public CameraSetup computeCameraSetup(Bounds3 bounds) {
        return m_setup.computeCameraSetup(bounds);
    }

    @Override
    public boolean isLightDisabled() {
        return m_setup.isLightDisabled();
    }

    /**
     * The wrapped setup computes the lights for the camera the caller passes in, whatever its
     * source.
     */
    @Override
    public List<LightSetup> computeLightSetups(Bounds3 bounds, CameraSetup cs) {
        return m_setup.computeLightSetups(bounds, cs);
    }

    /**
     * Camera and lighting digests are both delegated, so a subclass that changes camera or light
     * values must override these as well to keep digests distinct.
     */
    @Override
    public void updateCameraDigest(MessageDigest md) {
        m_setup.updateCameraDigest(md);
    }

    @Override
    public void updateLightingDigest(MessageDigest md) {
        m_setup.updateLightingDigest(md);
    }

    /**
     * The only member that does not delegate: it always throws, while getHideSubArticles still
     * reports the wrapped value.
     */
    @Override
    public IImageExportSetup setHideSubArticles(boolean hideSubArticles) {
        throw new UnsupportedOperationException();
    }

    @Override
    public boolean is3DFormat() {
        return m_setup.is3DFormat();
    }

    @Override
    public boolean isVectorGraphicsFormat() {
        return m_setup.isVectorGraphicsFormat();
    }
}
