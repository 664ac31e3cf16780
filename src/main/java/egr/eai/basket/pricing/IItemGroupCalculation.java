package egr.eai.basket.pricing;

/**
 * Objekte für Berechnungen, die mehrere Belegpositionen umfassen.
 */
public interface IItemGroupCalculation extends IAggregateCalculation {
}
