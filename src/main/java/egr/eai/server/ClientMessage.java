package egr.eai.server;

import egr.eai.util.xml.XMLNames;
import egr.eai.ws.session.StringPair;
import egr.generic.Immutable;
import egr.generic.ImmutableList;
import egr.generic.NullArgumentException;
import egr.generic.Pair;
import egr.generic.gdr.convert.annotation.GDCElement;
import egr.generic.gdr.convert.annotation.GDCType;

import java.util.List;

/**
 * Represents a (client) message received from a client application.
 */
@GDCType(extensible = false, module = "egr.eai.ws.session",
   factoryClass = ClientMessage.GDCFactory.class)
public final class ClientMessage
{
// ------------------------------------------------------------------------------------------------
// ClientMessage.GDCFactory
// ------------------------------------------------------------------------------------------------

   static final class GDCFactory
   {
      /**
       * These fields are set by GDC deserialization; createInstance then builds the message
       * through the private constructor.
       */
      public String target;
      public String messageId;
      public List<StringPair> data;

      ClientMessage createInstance()
      {
         return new ClientMessage(this);
      }
   }

// ------------------------------------------------------------------------------------------------
// ClientMessage
// ------------------------------------------------------------------------------------------------

   /**
    * Creates a new <i>ClientMessage</i> object.<br>
    * 
    * @param target the intended target of the message
    * @param messageId identifies the message that was sent (QName)
    * @param data additional key/value pairs (key = NCName; both key and value must be non-{@code null})
    */
   public ClientMessage(String target, String messageId, List<Pair<String, String>> data)
   {
      if (target == null)
         throw new NullArgumentException("target");
      if (messageId == null)
         throw new NullArgumentException("messageId");
      // Accepts both qualified and unqualified names, for example "ns:open" or "open".
      if (XMLNames.isQName(messageId) == false)
         throw new IllegalArgumentException("messageId: not a QName");
      if (data == null)
         throw new NullArgumentException("data");
      // An empty list is allowed. Any single bad pair rejects the whole message before any field
      // is set.
      for (Pair<String, String> keyValue : data)
      {
         if (keyValue == null)
            throw new NullArgumentException("data[]");
         if (keyValue.getFirst() == null)
            throw new NullArgumentException("data[].first");
         // The key must be an NCName, so a colon in it, as in "a:b", is rejected.
         if (XMLNames.isNCName(keyValue.getFirst()) == false)
            throw new IllegalArgumentException("data: key not an NCName");
         if (keyValue.getSecond() == null)
            throw new NullArgumentException("data[].second");
      }

      this.m_target = target;
      this.m_messageId = messageId;
      this.m_data = Immutable.copy(data);
   }

   /**
    * Creates a new <i>ClientMessage</i> object from the specified factory object.
    */
   private ClientMessage(GDCFactory factory)
   {
      // Used only by GDCFactory.createInstance.
      this.m_target = factory.target;
      this.m_messageId = factory.messageId;
      // Converts the deserialized StringPair entries into Pair objects for storage.
      this.m_data = Immutable.map(factory.data, StringPair::convert);
   }

   /**
    * Returns the intended target of the message.
    */
   @GDCElement(id = 1)
   public String getTarget()
   {
      return this.m_target;
   }

   /**
    * Returns the id of the sent message.
    */
   @GDCElement(id = 2)
   public String getMessageId()
   {
      return this.m_messageId;
   }

   /**
    * Returns a list of additional key/value pairs (key = NCName; both key and value are non-{@code null}).
    */
   public List<Pair<String, String>> getData()
   {
      return this.m_data;
   }

   /**
    * Returns the additional key/value pairs as a list of {@code StringPair} objects.
    */
   @GDCElement(id = 3, name = "data",
      defaultValue = "[]")
   public List<StringPair> gdcGetData()
   {
      // Builds a new StringPair list on every call from the stored pairs; when data is absent, the
      // GDC default for this element is an empty list.
      return Immutable.map(this.m_data, StringPair::new);
   }

   private final String m_target;
   private final String m_messageId;
   private final ImmutableList<Pair<String, String>> m_data;
}
