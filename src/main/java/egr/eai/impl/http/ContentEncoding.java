package egr.eai.impl.http;

/**
 * HTTP content encodings.
 */
enum ContentEncoding {

    Identity,
    GZIP,
    Deflate;

    @Override
    public String toString() {
        return switch (this) {
            case Identity -> "identity";
            case GZIP -> "gzip";
            case Deflate -> "deflate";
        };
    }

    /**
     * Maps the given content encoding name to the corresponding
     * {@code ContentEncoding} constant.
     *
     * @param name has to be exactly one of {@code identity},
     *             {@code gzip} or {@code deflate}. No other values are
     *             legal.
     * @return the corresponding {@code ContentEncoding} constant, or
     *         {@code null} if {@code name} is unknown/illegal.
     */
    static ContentEncoding fromString(String name) {
        // The match is exact and case-sensitive on the names toString() produces, so
        // fromString(e.toString()) == e. "GZIP" gives null, and a null name throws
        // NullPointerException.
        return switch (name) {
            case "identity" -> Identity;
            case "gzip" -> GZIP;
            case "deflate" -> Deflate;
            default -> null;
        };
    }

}
