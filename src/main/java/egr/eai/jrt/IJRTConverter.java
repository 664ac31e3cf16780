package egr.eai.jrt;

/**
 * A converter converts a Java JRT object into an internal (Jython) object and vice versa.
 *
 * @param <T> The Java object type.
 *
 *
 */
public interface IJRTConverter<T> extends IJRTEncoder<T>, IJRTDecoder<T>
{

}
