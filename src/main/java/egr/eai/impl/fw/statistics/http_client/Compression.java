package egr.eai.impl.fw.statistics.http_client;

/**
 * Supported compression methods.
 */
enum Compression
{
    None,
    Deflate,
    GZIP;

    /**
     * Returns the content coding associated with this.
     * 
     * @return content coding; an empty string if uncompressed
     */
    String getContentCoding()
    {
        switch (this)
        {
            case None:
                // None has no content coding, so an empty string is returned rather than null.
                return "";
            case Deflate:
                return "deflate";
            case GZIP:
                return "gzip";
            default :
                throw new AssertionError(this);
        }
    }
}
