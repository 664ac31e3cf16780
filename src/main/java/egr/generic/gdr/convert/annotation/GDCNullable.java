package egr.generic.gdr.convert.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * This annotation is used on types to denote a type can be null. The value
 * gives the null constant; NO_DEFAULT means the default null value.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.TYPE_USE})
public @interface GDCNullable
{
    // Sentinel, because an annotation member cannot default to null. Being TYPE_USE, this can
    // annotate type arguments, which is why resolved arguments are compared with their
    // annotations.
    public static final String NO_DEFAULT = "\uffff";

    // Null constant as a string (i.e., compile time constant)
    public String value() default NO_DEFAULT;
}
