package egr.eai.impl.basket;

import egr.eai.fw.ISession;
import egr.eai.util.MsgStr;
import egr.eai.util.Progress;
import egr.eai.util.Translator;
import egr.eai.util.xml.AbstractXMLWriter;
import egr.eai.xml.IXMLWriter;

/**
 * Provides a progress bar during a view save.
 */
final class BasketViewSaveContext extends AbstractXMLWriter implements AutoCloseable
{
  /** Progress bar, null if the session is not interactive */
  private final Progress m_progress;
  /** Progress added after saving a basket item */
  private double m_itemSaveCost;
  /** The current progress */
  private double m_currentProgress;

  /**
   * Constructor.
   */
  BasketViewSaveContext(BasketView basketView, IXMLWriter writer)
  {
    super(writer);

    ISession session = basketView.getSession();
    if (!session.isInteractiveSession())
    {
      m_progress = null;
    }
    else
    {
      m_progress = new Progress(session);
      m_progress.start(i18n("Saving basket view"));
    }
  }

  //===========================================================================

  /**
   * Implementation of the AutoCloseable interface.
   */
  @Override public void close()
  {
    // A progress bar exists only for interactive sessions, so there is nothing to stop otherwise.
    if (m_progress != null)
      m_progress.stop();
  }

  //===========================================================================

  /**
   * Is called before the save of the items takes place. The number of items to
   * save is passed to indicate the progress of the save process.
   */
  void setCounts(int countItems)
  {
    // Each item gets an equal slice of the bar. For example, 4 items give 0.25 each, so the items
    // start at 0, 0.25, 0.5 and 0.75.
    m_itemSaveCost = 1.0 / countItems;
    m_currentProgress = 0.0;
  }

  //===========================================================================

  /**
   * Is called before the actual saving of a basket item.
   */
  void startItemSave()
  {
    // The item's slice is reported before the counter moves, so each item is shown starting where
    // the previous one ended.
    if (m_progress != null)
      m_progress.progress(m_currentProgress, m_itemSaveCost);
    // The counter advances even without a progress bar, so the count stays consistent in
    // non-interactive sessions.
    m_currentProgress += m_itemSaveCost;
  }

  //===========================================================================
  // I18n
  //===========================================================================

  private static MsgStr i18n(String text)
  {
    return Translator.i18n(BasketViewSaveContext.class, text);
  }
}
