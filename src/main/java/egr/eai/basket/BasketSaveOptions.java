package egr.eai.basket;

import egr.generic.NullArgumentException;
import egr.generic.SortedArraySet;

import java.util.Collection;
import java.util.Collections;
import java.util.Set;

/**
 * Options that are taken into account when saving an {@link IBasket}.
 *
 */
public final class BasketSaveOptions extends BasketCopyOptions
{
    private boolean m_generateImages = false;

    private boolean m_saveCalculations = true;
    private Set<String> m_omittedCalculations = Collections.emptySet();

    private boolean m_saveLegacyCalculation = false;
    private String m_legacyCalculationName = "";

    private boolean m_saveCompleteState = false;



    /**
     * Defaults: no image generation, calculations saved with none omitted, no legacy calculation
     * (empty name), and no complete state.
     */
    public BasketSaveOptions()
    {
        super();
    }



    public boolean getGenerateImages()
    {
        return m_generateImages;
    }

    /**
     * Sets the new state of the "generate images" option.
     *
     * @param genImg
     *        Value to assign.
     */
    public void setGenerateImages(final boolean genImg)
    {
        m_generateImages = genImg;
    }



    public boolean getSaveCalculations()
    {
        return m_saveCalculations;
    }

    /**
     * Sets the new state of the "save calculations" option.
     *
     *
     * @param saveCalc
     *        Value to assign.
     */
    public void setSaveCalculations(final boolean saveCalc)
    {
        m_saveCalculations = saveCalc;
    }

    public Set<String> getOmittedCalculations()
    {
        // Read-only view; change the omitted set only through setOmittedCalculations.
        return Collections.unmodifiableSet(m_omittedCalculations);
    }

    public void setOmittedCalculations(final Collection<String> omittedCalcs)
    {
        m_omittedCalculations = new SortedArraySet<>(omittedCalcs);
    }



    public boolean getSaveLegacyCalculation()
    {
        return m_saveLegacyCalculation;
    }

    /**
     * Sets the new state of the "save legacy calculation" option.
     *
     * <p>The file name of the legacy calculation may be set by {@link #setLegacyCalculationName(String)}.</p>
     *
     * @param saveLegacyCalc
     *        Value to assign.
     */
    public void setSaveLegacyCalculation(final boolean saveLegacyCalc)
    {
        m_saveLegacyCalculation = saveLegacyCalc;
    }

    public String getLegacyCalculationName()
    {
        return m_legacyCalculationName;
    }

    public void setLegacyCalculationName(final String name)
    {
        // Rejecting null keeps the name never null; the empty default means no name was set.
        if (name == null)
        {
            throw new NullArgumentException("name");
        }

        m_legacyCalculationName = name;
    }



    public boolean getSaveCompleteState()
    {
        return m_saveCompleteState;
    }

    /**
     * Sets the new state of the "save complete state" option.
     *
     * @param saveCompleteState
     *        Value to assign.
     */
    public void setSaveCompleteState(final boolean saveCompleteState)
    {
        m_saveCompleteState = saveCompleteState;
    }
}
