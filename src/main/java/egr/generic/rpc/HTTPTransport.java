/*
 * Holds the HTTP transport constructor and maps the binary flag to the CBOR or JSON content type.
 */
package egr.generic.rpc;

/**
 * HTTP-specific transport functionality.
 */
abstract class HTTPTransport extends Transport {

    protected HTTPTransport(RequestHandler serviceHandler) {
        super(serviceHandler);
    }

    static String getContentType(boolean isBinary) {
        return isBinary ? "application/x.egr-grpc+cbor"
                        : "application/x.egr-grpc+json";
    }
}
