package egr.eai.impl.product.gldf.model.gendefs;

import egr.eai.impl.product.gldf.model.types.DecodableXMLList;

import java.util.function.Supplier;

/**
 * GLDF general definition <c>EnergyLabels</c> element containing a list of
 * {@linkplain egr.eai.impl.product.gldf.model.gendefs.EnergyLabel EnergyLabel} elements.
 */
public final class EnergyLabels extends DecodableXMLList<EnergyLabels,EnergyLabel>
{
/// XML tag name
public static final String TAG_NAME = "EnergyLabels";


/**
 * Obtains the XML tag name of the element contained in this list.
 * @return <c>"EnergyLabel"</c>
 */
@Override
protected String getElementTagName()
{
    // Only child elements with this tag are taken into the list, and each is created through the
    // constructor returned below.
    return EnergyLabel.TAG_NAME;
}

/**
 * Obtains a method reference used to create new elements in this list.
 * @return method reference to the constructor of the contained
 * {@linkplain egr.eai.impl.product.gldf.model.gendefs.EnergyLabel EnergyLabel} element
 */
@Override
protected Supplier<EnergyLabel> getElementConstructor()
{
    // Each call yields a new, empty label for the list to fill.
    return EnergyLabel::new;
}
}
