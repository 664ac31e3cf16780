package egr.eai.impl.product.gldf.model.gendefs;

import egr.eai.impl.product.gldf.model.types.XMLList;

import java.util.function.Supplier;

/**
 * GLDF general definition <c>Equipments</c> element containing a list of
 * {@linkplain egr.eai.impl.product.gldf.model.gendefs.Equipment Equipment} elements.
 */
public final class Equipments extends XMLList<Equipments,Equipment>
{
/// XML tag name
public static final String TAG_NAME = "Equipments";


/**
 * Obtains the XML tag name of the element contained in this list.
 * @return <c>"Equipment"</c>
 */
@Override
protected String getElementTagName()
{
    // Only child elements with this tag are taken into the list.
    return Equipment.TAG_NAME;
}

/**
 * Obtains a method reference used to create new elements in this list.
 * @return method reference to the constructor of the contained
 * {@linkplain egr.eai.impl.product.gldf.model.gendefs.Equipment Equipment} element
 */
@Override
protected Supplier<Equipment> getElementConstructor()
{
    // Each call yields a new, empty equipment definition for the list to fill.
    return Equipment::new;
}
}
