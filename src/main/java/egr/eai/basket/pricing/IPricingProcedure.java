package egr.eai.basket.pricing;

import egr.eai.exceptions.InvalidUnicodeIdentifierException;
import egr.generic.LanguageList;

import java.math.RoundingMode;
import java.util.Collection;
import java.util.List;

public interface IPricingProcedure {

    /**
     * Levels run from 1 to 999 and counters from 0 to 999. LineKey and LevelRange assert these
     * bounds and store the values as short.
     */
    int MIN_LEVEL = 1,    MAX_LEVEL = 999;
    int MIN_COUNTER = 0,  MAX_COUNTER = 999;
    /**
     * Bits needed for the largest counter: numberOfLeadingZeros(999) is 22, so 32 - 22 = 10 bits,
     * since 999 < 1024.
     */
    int COUNTER_BITCNT = 32 - Integer.numberOfLeadingZeros(999); // value range: 0, 1, ..., 999

    String getName();

    String getDisplayName(LanguageList plOrder);

    RoundingMode getHalfWayRoundingMode();

    /**
     * levelNr is expected within MIN_LEVEL..MAX_LEVEL.
     */
    IPricingProcedureLevel getLevel(int levelNr);

    /**
     * @return  Alle Preisfindungsebenen der Preisfindung
     */
    Collection<? extends IPricingProcedureLevel> getLevels();

    /**
     * @param key  The unique key within the PricingProcedure that identifies a PricingProcedureLine
     */
    IPricingProcedureLine getLine(LineKey key);

    /**
     * @param key  The unique key within the PricingProcedure that identifies a PricingProcedureLine
     */
    IPricingProcedureLine getLine(String key) throws InvalidUnicodeIdentifierException;

    /**
     * @return  Alle Zeilen der Preisfindung
     */
    Collection<? extends IPricingProcedureLine> getLines();

    /**
     * Sucht in der Kalkulation eine Preisfindungszeile mit dem Tag.
     */
    IPricingProcedureLine getLineByTag(String name);

    /**
     * Sucht in der Kalkulation alle Preisfindungszeilen mit dem Tag.
     */
    List<? extends IPricingProcedureLine> getLinesByTag(String name);
}
