package egr.generic.rpc;

import egr.generic.gdr.GDRDecoder;
import egr.generic.gdr.GDRDecodingException;
import egr.generic.gdr.GDREncoder;
import egr.generic.gdr.GDREncodingException;
import egr.generic.gdr.cbor.CBORDecoder;
import egr.generic.gdr.cbor.CBOREncoder;
import egr.generic.gdr.json.JSONDecoder;
import egr.generic.gdr.json.JSONEncoder;
import egr.generic.gdr.json.JSONRecordFormat;

import java.io.IOException;
import java.net.Socket;
import java.net.URI;
import java.util.concurrent.ConcurrentHashMap;

/**
 ** Concrete {@link Transport} implementation for bidirectional streams,
 ** most commonly connected-mode network sockets.
 **
 ** <p>CBOR is used for message serialization in the default
 ** configuration. Use
 ** {@link #StreamTransport(RequestHandler, Socket, JSONRecordFormat)} if
 ** JSON encoding is needed.</p>
 **
 */
public final class StreamTransport extends Transport {

	/***************************************************************************/
	/*                                                                         */
	/* Constructors                                                            */
	/*                                                                         */
	/***************************************************************************/

	/**
	 ** Creates a transport for the given stream socket, using a new request
	 ** handler for incoming requests.
	 **
	 ** <p>Equivalent to calling
	 ** {@link #StreamTransport(RequestHandler, Socket) StreamTransport(new
	 ** RequestHandler(), s)}.</p>
	 **
	 ** @param  s           the underlying stream socket.
	 **
	 ** @throws IOException if accessing the socket streams fails.
	 **
	 */
	public StreamTransport (Socket s) throws IOException {
		this(new RequestHandler(), s);
	}

	/**
	 ** Creates a transport for the given stream socket and request handler.
	 **
	 ** @param  rh          the request handler to use for incoming requests.
	 ** @param  s           the underlying stream socket.
	 **
	 ** @throws IOException if accessing the socket streams fails.
	 **
	 */
	public StreamTransport (RequestHandler rh, Socket s) throws IOException {
		super(rh);
		m_socket = s;
		// The socket's streams are fetched once here, which fails with an IOException if the
		// socket is closed or not connected.
		m_encoder = new CBOREncoder(s.getOutputStream());
		m_decoder = new CBORDecoder(s.getInputStream());
	}

	/**
	 ** Creates a transport for the given stream socket and request handler,
	 ** using JSON serialization with the given record format.
	 **
	 ** @param  rh          the request handler to use for incoming requests.
	 ** @param  s           the underlying stream socket.
	 ** @param  fmt         the format of JSON records.
	 **
	 ** @throws IOException if accessing the socket streams fails.
	 **
	 */
	public StreamTransport (
				RequestHandler rh,
				Socket s,
				JSONRecordFormat fmt) throws IOException {
		super(rh);
		m_socket = s;
		// Both directions use the same JSON record format.
		m_encoder = new JSONEncoder(s.getOutputStream()).setRecordFormat(fmt);
		m_decoder = new JSONDecoder(s.getInputStream()).setRecordFormat(fmt);
	}

	/***************************************************************************/
	/*                                                                         */
	/* Context handling                                                        */
	/*                                                                         */
	/***************************************************************************/

	@Override
	public <T extends RPCContext> void setContext (
				Class<T> t,
				T c) {
		// ConcurrentHashMap rejects null values, so a null context is stored by removing the
		// entry.
		if (c == null)
			m_contextMap.remove(t);
		else
			m_contextMap.put(t, c);
	}

	@Override @SuppressWarnings("unchecked")
	public <T extends RPCContext> T getContext (Class<T> t) {
		// Class.cast checks the type at runtime, and yields null when no context is set.
		return t.cast(m_contextMap.get(t));
	}

	/**
	 ** {@linkplain #getContext(Class) Use effective context} as caller context.
	 **
	 ** @param  <T> the requested context type.
	 ** @param  t   the context interface type.
	 **
	 ** @return     the (possibly {@code null}) caller context instance.
	 **
	 */
	@Override
	public <T extends RPCContext> T getCallerContext (Class<T> t) {
		// A stream has no separate caller context; whatever was set through setContext is
		// returned.
		return getContext(t);
	}

	@Override
	public <T extends RPCContext> T getDefaultCalleeContext (Class<T> t) {
		// This transport never supplies a default callee context.
		return null;
	}

	@Override
	URI getServerBase () {
		// A socket stream has no URI, so there is no server base.
		return null;
	}

	/***************************************************************************/
	/*                                                                         */
	/* Data members                                                            */
	/*                                                                         */
	/***************************************************************************/

	private final Socket m_socket;

	/**
	 * A concurrent map lets contexts be set and read from different threads.
	 */
	private final ConcurrentHashMap<Class<? extends RPCContext>,RPCContext> m_contextMap =
		new ConcurrentHashMap<>();
		
	/***************************************************************************/
	/*                                                                         */
	/* Message handling                                                        */
	/*                                                                         */
	/***************************************************************************/

	@Override
	protected GDREncoder beginEncoding (MessageType msgtype) throws GDREncodingException {
		// One encoder serves every message, and the message type does not change how encoding
		// starts.
		GDREncoder encoder = m_encoder;
		encoder.beginEncoding();
		return encoder;
	}

	@Override
	protected GDREncoder getEncoder () {
		return m_encoder;
	}

	@Override
	protected GDRDecoder beginDecoding () throws GDRDecodingException {
		GDRDecoder decoder = m_decoder;
		// Null means beginDecoding found no message to read.
		return decoder.beginDecoding() ? decoder : null;
	}

	@Override
	protected GDRDecoder getDecoder () {
		return m_decoder;
	}

	@Override
	public void close () throws IOException {
		// Closing the socket also closes both of its streams, and so the encoder's and decoder's
		// targets.
		m_socket.close();
	}

	private final GDREncoder m_encoder;

	private final GDRDecoder m_decoder;
}
