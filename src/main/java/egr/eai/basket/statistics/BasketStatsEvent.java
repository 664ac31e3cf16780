package egr.eai.basket.statistics;

import egr.eai.fw.statistics.SessionStatsEvent;
import egr.generic.gdr.convert.annotation.GDCSeeAlso;
import egr.generic.gdr.convert.annotation.GDCType;

import java.util.UUID;

/**
 * A basic class for events that are related to a basket.
 *
 */
@GDCType
@GDCSeeAlso({
    // Only the direct subclass is listed here. BasketArticleEvent names the concrete events.
    BasketArticleEvent.class
})
public abstract class BasketStatsEvent extends SessionStatsEvent {

  // The session ID goes straight to SessionStatsEvent. This class checks nothing.
  protected BasketStatsEvent(UUID sessionId) {
    super(sessionId);
  }

  protected BasketStatsEvent(BasketStatsEvent.AbstractGDCFactory factory) {
    super(factory);
  }

  // Builder and factories

  /**
   * Base factory class for GDC.
   *
   */
  protected static abstract class AbstractGDCFactory extends SessionStatsEvent.AbstractGDCFactory {

  } // BasketStatsEvent.AbstractGDCFactory

} // egr.eai.basket.statistics.BasketStatsEvent
