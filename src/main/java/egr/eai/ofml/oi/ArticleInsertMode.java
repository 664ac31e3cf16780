/*
 * Enumerates the two article insert modes, Create and Paste.
 */
package egr.eai.ofml.oi;

public enum ArticleInsertMode {
  Create, Paste;
}
