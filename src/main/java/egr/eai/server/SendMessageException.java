/*
 * Carries a failed send-message outcome: a SendMessageStatus, a target error code and a detail
 * text, which getMessage joins into one string. The two constructors that take a status reject OK,
 * UnexpectedError and TargetError. TargetError is set only by the constructor that takes an NCName
 * error code, so every TargetError instance has a non-empty code.
 */
package egr.eai.server;

import egr.eai.exceptions.EAIException;
import egr.eai.util.xml.XMLNames;
import egr.generic.NullArgumentException;
import egr.generic.Strings;

public class SendMessageException extends EAIException
{
   private static final long serialVersionUID = -2396219052356836078L;

   public SendMessageException(SendMessageStatus statusCode)
   {
      if (statusCode == null)
         throw new NullArgumentException("statusCode");
      // Rejecting these three statuses here leaves TargetError reachable only through the
      // code-taking constructor.
      if (statusCode == SendMessageStatus.OK ||
         statusCode == SendMessageStatus.UnexpectedError ||
         statusCode == SendMessageStatus.TargetError)
         throw new IllegalArgumentException("statusCode");

      this.m_statusCode = statusCode;
      // Empty strings rather than null let getMessage call isEmpty directly.
      this.m_targetErrorCode = "";
      this.m_detail = "";
   }

   public SendMessageException(SendMessageStatus statusCode, String detail)
   {
      if (statusCode == null)
         throw new NullArgumentException("statusCode");
      if (statusCode == SendMessageStatus.OK ||
         statusCode == SendMessageStatus.UnexpectedError ||
         statusCode == SendMessageStatus.TargetError)
         throw new IllegalArgumentException("statusCode");

      this.m_statusCode = statusCode;
      this.m_targetErrorCode = "";
      this.m_detail = Strings.gEnsureNonNull(detail);
   }

   public SendMessageException(String targetErrorCode, String detail)
   {
      if (targetErrorCode == null)
         throw new NullArgumentException("targetErrorCode");
      // The code must be an NCName; null and non-NCName codes both fail before any field is set.
      if (XMLNames.isNCName(targetErrorCode) == false)
         throw new IllegalArgumentException("invalid target error code");

      this.m_statusCode = SendMessageStatus.TargetError;
      this.m_targetErrorCode = targetErrorCode;
      this.m_detail = Strings.gEnsureNonNull(detail);
   }

   public SendMessageStatus getStatusCode()
   {
      return this.m_statusCode;
   }

   public String getTargetErrorCode()
   {
      return this.m_targetErrorCode;
   }

   public String getDetail()
   {
      return this.m_detail;
   }

   @Override
   public String getMessage()
   {
      // Example: TargetError with code badKey and detail "no such key" gives "TargetError
      // (badKey): no such key"; UnknownPlugin with empty detail gives just "UnknownPlugin".
      StringBuilder sb = new StringBuilder();
      sb.append(this.m_statusCode);
      if (this.m_statusCode == SendMessageStatus.TargetError)
         sb.append(" (").append(this.m_targetErrorCode).append(')');
      if (this.m_detail.isEmpty() == false)
         sb.append(": ").append(this.m_detail);
      return sb.toString();
   }

   private final SendMessageStatus m_statusCode;
   private final String m_targetErrorCode;
   private final String m_detail;
}
