package egr.eai.fw.auth;

/** The expiration policy to apply to a user name/password pair. */
public enum ExpirationPolicy
{
    /** The default expiration policy. */
    Default,
    /** The credentials expire after the first successful authentication. */
    SingleUse,
    /** The credentials expire at the end of the session in which they were used successfully. */
    Session,
    /**
     * The semicolon closes the constant list, so fields or methods can follow it.
     */
    ;
}
