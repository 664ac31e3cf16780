package egr.eai.impl.fw.statistics.http_client;

/**
 * Supported message encodings.
 */
enum Encoding
{
    JSON,
    JSONLines,
    CBOR,
    CBORRecords;

    /**
     * Determines whether this is a textual encoding.
     * 
     * @return {@code true} if textual
     */
    boolean isText()
    {
        // Only the JSON forms are text; both CBOR forms are binary.
        return this == JSON || this == JSONLines;
    }

    /**
     * Returns the content type associated with this
     * encoding.
     * 
     * @return content type
     */
    String getContentType()
    {
        switch (this)
        {
            case JSON:
                return "application/json";
            case JSONLines:
                return "application/jsonl";
            case CBOR:
                return "application/cbor";
            case CBORRecords:
                // CBORRecords has no registered media type, so an x.-prefixed one is used.
                return "application/x.egr-cbor-records";
            default :
                throw new AssertionError(this);
        }
    }
}
