package egr.eai.basket;

import egr.eai.types.RoundingInterval;

import java.math.RoundingMode;

/**
 * Interface for rounding configuration.
 * It manages the default rounding mode and interval as well as Swedish rounding settings.
 */
public interface IBasketRounding {
    /**
     * Gets the default rounding mode for general EAI calculations.
     */
    RoundingMode getDefaultRoundingMode();

    /**
     * Gets the default rounding interval for general EAI calculations.
     */
    RoundingInterval getDefaultRoundingInterval();

    /**
     * Gets the point at which Swedish rounding begins.
     */
    SwedishRoundingBegin getBeginOfSwedishRounding();

    /**
     * Gets the rounding mode for Swedish rounding calculations.
     */
    RoundingMode getSwedishRoundingMode();

    /**
     * Gets the rounding interval for Swedish rounding calculations.
     */
    RoundingInterval getSwedishRoundingInterval();
}
