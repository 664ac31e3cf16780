package egr.generic.gdr.convert.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Lists further types that can be used when creating the annotated class.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface GDCSeeAlso
{
    /**
     * Has no default, so every use must list the classes, possibly none.
     */
    public Class<?>[] value();
}
