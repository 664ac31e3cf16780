package egr.eai.basket.export;

import egr.eai.server.ServerBase;

import java.net.URI;

/**
 * Export setup of a collection of basket items.
 */
public interface IExportSetup {
  /**
   * Return meaningful ID.
   * @return meaningful ID
   */
  URI getId();

  /**
   * Current hide-sub-articles flag. setHideSubArticles does not change it here and returns a new
   * setup instead.
   */
  boolean getHideSubArticles();

  /**
   * Create a new export setup based on this one and with hide-sub-articles flag set as given.
   * @param hidesubs hide-sub-articles flag
   * @return mutable new IExportSetup instance
   */
  IExportSetup setHideSubArticles(boolean hidesubs);

  /**
   * Returns if this export setup depends on {@link #getServerBase()}.
   * @return <code>true</code> if this export setup depends on {@link #getServerBase()}
   */
  boolean dependsOnServerBase();

  /**
   * Server the export entry is potentially based on.
   * @return associated server
   */
  ServerBase getServerBase();
}
