/*
 * Immutable description of one choice of a choice property, as returned by IPropEditModel's choice
 * item methods: a key, a text and two image strings fixed at construction.
 */
package egr.eai.product;

import egr.generic.NullArgumentException;

//-------------------------------------------------------------------------------------------------
/**
 * Choice Item 
 **/
//-------------------------------------------------------------------------------------------------
public final class ChoiceItem
{
   private final String m_key;
   private final String m_text;
   private final String m_smallImage;
   private final String m_largeImage;

   /**
    * Rejects null in any of the four arguments with a NullArgumentException naming that parameter,
    * so every getter returns non-null; empty strings are accepted.
    */
   public ChoiceItem(String key, String text, String smallImage, String largeImage)
   {
      if (key == null)
      {
         throw new NullArgumentException("key");
      }
      if (text == null)
      {
         throw new NullArgumentException("text");
      }
      if (smallImage == null)
      {
         throw new NullArgumentException("smallImage");
      }
      if (largeImage == null)
      {
         throw new NullArgumentException("largeImage");
      }
      m_key = key;
      m_text = text;
      m_smallImage = smallImage;
      m_largeImage = largeImage;
   }

   public String getKey()
   {
      return m_key;
   }

   public String getText()
   {
      return m_text;
   }

   public String getSmallImage()
   {
      return m_smallImage;
   }

   public String getLargeImage()
   {
      return m_largeImage;
   }
}
