package egr.eai.server;

import egr.generic.Immutable;
import egr.generic.ImmutableList;
import egr.generic.NullArgumentException;
import egr.generic.gdr.convert.annotation.GDCElement;
import egr.generic.gdr.convert.annotation.GDCType;

import java.util.List;

/**
 * Represents the result of a <i>SendMessage</i> request.
 */
@GDCType(extensible = false, module = "egr.eai.ws.session",
   factoryClass = SendMessageResult.GDCFactory.class)
public final class SendMessageResult
{
// ------------------------------------------------------------------------------------------------
// SendMessageResult.GDCFactory
// ------------------------------------------------------------------------------------------------

   static final class GDCFactory
   {
      /**
       * These fields are set by GDC deserialization before createInstance is called.
       */
      public boolean sessionAlive;
      public List<ServerResponse> messages;

      SendMessageResult createInstance()
      {
         // Goes through the public constructor, so deserialized results get the same null checks
         // as results built in code.
         return new SendMessageResult(this.sessionAlive, this.messages);
      }
   }

// ------------------------------------------------------------------------------------------------
// SendMessageResult
// ------------------------------------------------------------------------------------------------

   /**
    * Creates a new <i>SendMessageResult</i> object.<br>
    * 
    * @param sessionAlive if {@code true} then the session is alive after the <i>SendMessage</i> request
    * @param messages the messages sent from the server to the client
    */
   public SendMessageResult(boolean sessionAlive, List<ServerResponse> messages)
   {
      // An empty list is allowed and means no messages for the client.
      if (messages == null)
         throw new NullArgumentException("messages");
      // A single null element rejects the whole result.
      if (messages.contains(null))
         throw new NullArgumentException("messages[]");

      this.m_sessionAlive = sessionAlive;
      this.m_messages = Immutable.copy(messages);
   }

   /**
    * @return {@code true} if the session is alive after the <i>SendMessage</i> request
    */
   @GDCElement(id = 1)
   public boolean isSessionAlive()
   {
      return this.m_sessionAlive;
   }

   /**
    * @return the (possibly empty) list of messages sent to the client.
    */
   @GDCElement(id = 2)
   public List<ServerResponse> getMessages()
   {
      return this.m_messages;
   }

   private final boolean m_sessionAlive;
   private final ImmutableList<ServerResponse> m_messages;
}
