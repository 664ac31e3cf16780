package egr.eai.basket.pricing;

import java.util.List;

/**
 * One level of a pricing procedure, holding the lines placed on it.
 */
public interface IPricingProcedureLevel {

    /**
     * Back reference to the owning procedure.
     */
    IPricingProcedure getPricingProcedure();

    /**
     * Die Nummer dieser Preisfindungsebene: 1 &lt;= levelNr &lt;= 999
     */
    int getLevelNumber();

    int getParentLevelNumber();

    /**
     * @return  Alle Zeilen dieser Preisfindungsebene
     */
    List<? extends IPricingProcedureLine> getLines();
}
