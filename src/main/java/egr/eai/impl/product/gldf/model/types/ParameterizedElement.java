package egr.eai.impl.product.gldf.model.types;

import egr.eai.ofml.OFMLObjectIteratorException;
import egr.generic.Immutable;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Interface for elements that can be parameterized.
 *
 *
 **/
public
interface ParameterizedElement
extends Cloneable
{

    /**
     * Shared scope names. Interface fields are implicitly public static final.
     */
    final
    String  SCOPE_CONTROL_GEAR      = "ControlGear",
            SCOPE_EQUIPMENT         = "Equipment",
            SCOPE_LIGHT_SOURCE      = "LightSource",
            SCOPE_PHOTOMETRY        = "Photometry",
            SCOPE_PHOTOMETRY_FILE   = "PhotometryFile",
            SCOPE_SENSOR            = "Sensor",
            SCOPE_SENSOR_FILE       = "SensorFile",
            SCOPE_SPECTRUM          = "Spectrum",
            SCOPE_SPECTRUM_FILE     = "SpectrumFile";

    /**
     * Redeclared so clone() is public on this type and returns this type, so callers need no cast.
     */
    ParameterizedElement
    clone();


    /**
     * Returns the element's tag name.
     *
     * @return
     *   the element's tag name; never a {@code null} or empty String.
     */
    String
    getTagName();

    /**
     * Checks if the element supports the parameter with the specified name.
     *
     * @param name
     *   the parameter name to check; never {@code null} or an empty String.
     *
     * @return
     *   {@code true} if the parameter is supported; {@code false} otherwise.
     *
     * @throws NullPointerException
     *   if {@code name} is {@code null}.
     */
    boolean
    hasParameter(String name);

    /**
     * Decodes and sets the parameter with the specified name.
     *
     * @param name
     *   the parameter name; never {@code null} or an empty String.
     *
     * @param decoder
     *   the decoder to use to set the parameter.
     *
     * @return
     *   {@code true} if the parameter was set; {@code false} iff the parameter is
     *   not supported.
     *
     * @throws OFMLObjectIteratorException
     *   if decoding the parameter fails.
     *
     * @throws NullPointerException
     *   if {@code name} or {@code decoder} is {@code null}.
     */
    boolean
    setParameter(String name, Decoder decoder)
    throws OFMLObjectIteratorException;

    /**
     * Returns all scopes in which references to this element can be resolved.
     *
     * @return
     *   the content set; never {@code null}. The result may not be immutable.
     *
     * @see #resolveScopeReference(String, boolean)
     */
    List<String>
    getScopes();

    /**
     * Resolves a scope reference.
     *
     * @param scopeRef
     *   the scope reference to resolve; cannot be {@code null} or empty.
     *
     * @param goUp
     *   {@code true} to take any (virtual) up-references during resolution;
     *   {@code false} to resolve only direct references.
     *
     * @return
     *   the referenced element, if any; {@code null} if not found under this
     *   element.
     *
     * @see #getScopes()
     */
    ParameterizedElement
    resolveScopeReference(String scopeRef, boolean goUp);


    /**
     * Keys are the parameter names exactly as given. Otherwise this behaves like the prefixed
     * variant below.
     */
    @SafeVarargs
    static
    <ElemT extends ParameterizedElement>
    Map<String, Parameter<ElemT>> makeParameterMap(final Parameter<ElemT>... paramsA)
    {
        final ArrayList<Parameter<ElemT>> params = new ArrayList<>(paramsA.length);
        for (final Parameter<ElemT> p : paramsA)
        {
            params.add(p);
        }
        return Immutable.asMap(params, Parameter::getName, p -> p);
    }

    /**
     * Creates a map for a set of parameters of the same class.
     *
     * @param <ElemT>
     *   the parameterizable element class.
     *
     * @param namePrefix
     *   the prefix put before each parameter name in the map keys.
     *
     * @param paramsA
     *   the parameter definitions.
     *
     * @return
     *   map from parameter names to the parameters; the map is immutable.
     */
    @SafeVarargs
    static
    <ElemT extends ParameterizedElement>
    Map<String, Parameter<ElemT>> makeParameterMap(final String            namePrefix,
                                                   final Parameter<ElemT>... paramsA)
    {
        final ArrayList<Parameter<ElemT>> params = new ArrayList<>(paramsA.length);
        for (final Parameter<ElemT> p : paramsA)
        {
            params.add(p);
        }
        // Each key is the prefix plus the parameter name. For example, prefix "A." with parameter
        // "x" gives the key "A.x".
        return Immutable.asMap(params, p -> namePrefix + p.getName(), p -> p);
    }

}
