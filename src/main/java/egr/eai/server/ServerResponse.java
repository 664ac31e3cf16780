package egr.eai.server;

import egr.eai.util.xml.XMLNames;
import egr.eai.ws.session.StringPair;
import egr.generic.Immutable;
import egr.generic.ImmutableList;
import egr.generic.NullArgumentException;
import egr.generic.Pair;
import egr.generic.gdr.convert.annotation.GDCElement;
import egr.generic.gdr.convert.annotation.GDCNullable;
import egr.generic.gdr.convert.annotation.GDCType;

import java.util.ArrayList;
import java.util.List;

/**
 * Invariant: data is non-empty only with status OK, and errorDetail is non-empty only on error
 * paths.
 */
@GDCType(extensible = false, module = "egr.eai.ws.session", factoryClass = ServerResponse.GDCFactory.class)
public final class ServerResponse {
  private final String m_origin;
  private final String m_messageId;
  private final ImmutableList<Pair<String, String>> m_data;
  private final SendMessageStatus m_statusCode;
  private final String m_targetErrorCode;
  private final ImmutableList<String> m_errorDetail;

  /**
   * Constructor for success.
   *
   * @param origin The server ID of the originating server.
   * @param messageId The server session specific recipient-nonce.
   * @param data The server's answer data.
   */
  public ServerResponse(String origin, String messageId, List<Pair<String, String>> data) {
    checkOriginAndMessageId(origin, messageId);

    if (data == null)
      throw new NullArgumentException("data");

    // Data keys must be NCNames and no entry, key or value may be null; the list is copied, so
    // later changes by the caller have no effect.
    for (Pair<String, String> pair: data) {
      if (pair == null)
        throw new NullArgumentException("data[]");
      if (pair.getFirst() == null)
        throw new NullArgumentException("data[].first");
      if (!XMLNames.isNCName(pair.getFirst()))
        throw new IllegalArgumentException("data: key not an NCName");
      if (pair.getSecond() == null)
        throw new NullArgumentException("data[].second");
    }

    m_origin = origin;
    m_messageId = messageId;
    m_data = Immutable.copy(data);
    m_statusCode = SendMessageStatus.OK;
    m_targetErrorCode = "";
    m_errorDetail = Immutable.emptyList();
  }

  /**
   * Constructor for generic errors.
   *
   * @param origin The server ID of the originating server.
   * @param messageId The server session specific recipient-nonce.
   * @param statusCode A {@link SendMessageStatus} enum value other than OK, UnexpectedError and TargetError.
   */
  public ServerResponse(String origin, String messageId, SendMessageStatus statusCode) {
    checkOriginAndMessageId(origin, messageId);

    if (statusCode == null)
      throw new NullArgumentException("statusCode");
    // OK and UnexpectedError have constructors of their own, and TargetError needs a target error
    // code, which this constructor cannot set.
    if (statusCode == SendMessageStatus.OK || statusCode == SendMessageStatus.UnexpectedError || statusCode == SendMessageStatus.TargetError)
      throw new IllegalArgumentException("statusCode");

    m_origin = origin;
    m_messageId = messageId;
    m_data = Immutable.emptyList();
    m_statusCode = statusCode;
    m_targetErrorCode = "";
    m_errorDetail = Immutable.emptyList();
  }

  /**
   * Constructor for a {@link SendMessageException}.
   *
   * @param origin The server ID of the originating server.
   * @param messageId The server session specific recipient-nonce.
   * @param ex A {@link SendMessageException} instance.
   */
  public ServerResponse(String origin, String messageId, SendMessageException ex) {
    checkOriginAndMessageId(origin, messageId);

    if (ex == null)
      throw new NullArgumentException("ex");

    m_origin = origin;
    m_messageId = messageId;
    m_data = Immutable.emptyList();
    m_statusCode = ex.getStatusCode();
    m_targetErrorCode = ex.getTargetErrorCode();

    String detail = ex.getDetail();
    // An empty detail gives an empty list, not a single empty entry.
    m_errorDetail = detail.isEmpty() ? Immutable.emptyList() : Immutable.singletonList(detail);
  }

  /**
   * Constructor for unexpected error.
   *
   * @param origin The server ID of the originating server.
   * @param messageId The server session specific recipient-nonce.
   * @param error A {@link Throwable} instance.
   */
  public ServerResponse(String origin, String messageId, Throwable error) {
    checkOriginAndMessageId(origin, messageId);

    if (error == null)
      throw new NullArgumentException("error");

    ArrayList<String> errorDetail = new ArrayList<>();

    // One entry per throwable in the cause chain, outermost first.
    do {
      errorDetail.add(error.toString());
      error = error.getCause();
    } while (error != null);

    m_origin = origin;
    m_messageId = messageId;
    m_data = Immutable.emptyList();
    m_statusCode = SendMessageStatus.UnexpectedError;
    m_targetErrorCode = "";
    m_errorDetail = Immutable.copy(errorDetail);
  }

  /**
   * Reached only through GDCFactory.createInstance; field values are taken as given, with data
   * converted from StringPair.
   */
  private ServerResponse(GDCFactory factory) {
    m_origin = factory.origin;
    m_messageId = factory.messageId;
    m_data = Immutable.map(factory.data, StringPair::convert);
    m_statusCode = factory.statusCode;
    m_targetErrorCode = factory.targetErrorCode;
    m_errorDetail = Immutable.copy(factory.errorDetail);
  }

  /**
   * Returns the server ID of the origin server.
   */
  @GDCElement(id = 1)
  public String getOrigin() {
    return m_origin;
  }

  /**
   * Returns the server session specific id of the message.
   */
  @GDCElement(id = 2)
  public String getMessageId() {
    return m_messageId;
  }

  /**
   * Returns the response data returned by the service.
   */
  public List<Pair<String, String>> getData() {
    return m_data;
  }

  /**
   * Serialized form of getData() under the element name "data"; getData() itself is not annotated.
   */
  @GDCElement(id = 3, name =  "data")
  @SuppressWarnings("unused")
  public List<StringPair> _getData() {
    return Immutable.map(m_data, StringPair::new);
  }

  /**
   * Returns the status code.
   */
  @GDCElement(id = 4)
  public SendMessageStatus getStatusCode() {
    return m_statusCode;
  }

  /**
   * If the status-code is "TargetError", this gets the target error-code returned by the target
   * server. Otherwise it is the empty string.
   */
  @GDCElement(id = 5)
  public @GDCNullable String getTargetErrorCode() {
    return m_targetErrorCode;
  }

  /**
   * Returns a list of strings describing the error in human readable form.
   */
  @GDCElement(id = 6)
  public List<String> getErrorDetail() {
    return m_errorDetail;
  }

  private static void checkOriginAndMessageId(String origin, String messageId) {
    if (origin == null)
      throw new NullArgumentException("origin");
    if (messageId == null)
      throw new NullArgumentException("messageId");
    // A message id must be a QName, while data keys must be NCNames.
    if (!XMLNames.isQName(messageId))
      throw new IllegalArgumentException("messageId: not a QName");
  }

  static final class GDCFactory {
    public String origin;
    public String messageId;
    public List<StringPair> data;
    public SendMessageStatus statusCode;
    public @GDCNullable String targetErrorCode;
    public List<String> errorDetail;

    ServerResponse createInstance() {
      return new ServerResponse(this);
    }

  }

}
