/*
 * Nullable save options, each with an accessor that passes a null field to Util.gEnsureNonNull
 * with a fallback: false for most flags, true for saveCalculations. toBasketSaveOptions hands the
 * resolved image, price, calculation and legacy settings to a BasketSaveOptions; suffix, overwrite
 * and export are not copied and are read through their own accessors.
 */
package egr.eai.ws.session;

import egr.eai.basket.BasketSaveOptions;
import egr.generic.Strings;
import egr.generic.Util;
import egr.generic.gdr.convert.annotation.GDCElement;
import egr.generic.gdr.convert.annotation.GDCNullable;
import egr.generic.gdr.convert.annotation.GDCType;

import java.util.ArrayList;
import java.util.Optional;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * JAXB needs every XML-bound property listed in propOrder, so a new field must be added here too;
 * the list also fixes the XML element order.
 */
@XmlType(
		name="SaveSessionOptions",
		propOrder={"suffix", "overwrite", "generateImages", "omitPriceData",
				"saveCalculations", "saveLegacyCalculation", "legacyCalculationName", "export", "omittedCalculations"
		}
)
@GDCType(extensible=false)
public final class SaveSessionOptions
{
	public BasketSaveOptions toBasketSaveOptions()
	{
		BasketSaveOptions options = new BasketSaveOptions();
		options.setGenerateImages(generateImages());
		options.setOmitPriceData(omitPriceData());
		options.setSaveCalculations(saveCalculations());
		// omittedCalculations has no accessor, so its null case is handled inline.
		options.setOmittedCalculations(Util.gEnsureNonNull(omittedCalculations));
		options.setSaveLegacyCalculation(saveLegacyCalculation());
		options.setLegacyCalculationName(legacyCalculationName());
		return options;
	}

	@XmlElement
	@GDCElement(id=1)
	public @GDCNullable String suffix;

	// Empty when suffix is null.
	public Optional<String> suffix()
	{
		return Optional.ofNullable(suffix);
	}

	@XmlElement
	@GDCElement(id=2)
	public @GDCNullable Boolean overwrite;

	public boolean overwrite()
	{
		return Util.gEnsureNonNull(overwrite, false);
	}

	@XmlElement
	@GDCElement(id=3)
	public @GDCNullable Boolean generateImages;

	public boolean generateImages()
	{
		return Util.gEnsureNonNull(generateImages, false);
	}

	@XmlElement
	@GDCElement(id=4)
	public @GDCNullable Boolean omitPriceData;

	public boolean omitPriceData()
	{
		return Util.gEnsureNonNull(omitPriceData, false);
	}

	@XmlElement
	@GDCElement(id=5)
	public @GDCNullable Boolean saveCalculations;

	public boolean saveCalculations()
	{
		// The one flag whose fallback is true, so a null value resolves to true.
		return Util.gEnsureNonNull(saveCalculations, true);
	}

	@XmlElement
	@GDCElement(id=6)
	public @GDCNullable ArrayList<String> omittedCalculations;

	@XmlElement
	@GDCElement(id=7)
	public @GDCNullable Boolean saveLegacyCalculation;

	public boolean saveLegacyCalculation()
	{
		return Util.gEnsureNonNull(saveLegacyCalculation, false);
	}

	@XmlElement
	@GDCElement(id=8)
	public @GDCNullable String legacyCalculationName;

	public String legacyCalculationName()
	{
		// Resolved through Strings.gEnsureNonNull rather than Util, with no fallback argument.
		return Strings.gEnsureNonNull(legacyCalculationName);
	}

	@XmlElement
	@GDCElement(id=9)
	public @GDCNullable Boolean export;

	public boolean export()
	{
		return Util.gEnsureNonNull(export, false);
	}
}
