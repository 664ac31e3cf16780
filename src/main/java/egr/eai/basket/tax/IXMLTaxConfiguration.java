/*
 * Marker interface with no members of its own; XMLTaxConfigurationFactory returns instances of it.
 */
package egr.eai.basket.tax;

public interface IXMLTaxConfiguration extends ITaxConfiguration {

}
