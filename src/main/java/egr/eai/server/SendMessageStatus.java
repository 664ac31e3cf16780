package egr.eai.server;

import egr.generic.gdr.convert.annotation.GDCType;

import javax.xml.bind.annotation.XmlType;

/**
 * Represents the result of a <i>SendMessage</i> service operation sent to a session.
 */
@XmlType(name = "SendMessageStatus")
@GDCType(module = "egr.eai.ws.session")
public enum SendMessageStatus
{
   /** the message has been properly handled */
   OK,

   /** an unexpected error occurred during sending the message */
   UnexpectedError,

   /** the type of the specified target is unknown */
   UnknownTargetType,

   /** the specified plugin does not exist or has failed to initialize */
   UnknownPlugin,

   /** the specified plugin did not implement handling of client messages */
   NoPluginImplementation,

   /** no message handler is registered for the message */
   NoMessageHandler,

   /** the specified message id is unknown */
   UnknownMessageId,

   /** the specified message data are not valid */
   InvalidMessageData,

   /** the target reported an error (see the target error code) */
   TargetError;
}
