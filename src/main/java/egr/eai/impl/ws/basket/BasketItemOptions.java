/*
 * Options that decide which optional parts of a BasketItem are filled in: set-article ids and
 * geometry ids, along with the display-text options it inherits.
 */
package egr.eai.impl.ws.basket;

import egr.eai.types.TextFormat;

import java.util.Optional;

interface BasketItemOptions extends DisplayTextOptions
{
  boolean getSetArticleIds();

  boolean getGeometryIds();

  /**
   * Turns off set-article ids and geometry ids, uses no text format and does not preserve plain
   * text.
   */
  static final BasketItemOptions DEFAULT = new BasketItemOptions()
  {
    @Override
    public boolean getSetArticleIds()
    {
      return false;
    }

    @Override
    public boolean getGeometryIds()
    {
      return false;
    }

    @Override
    public Optional<TextFormat> getTextFormat()
    {
      return Optional.empty();
    }

    @Override
    public boolean getPreservePlainText()
    {
      return false;
    }
  };
}
