package egr.generic.gdr.convert.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a field or method as an element of a converted type.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.FIELD, ElementType.METHOD})
public @interface GDCElement
{
    // Annotation members cannot default to null, so this one-character sentinel marks "no default"
    // and keeps it distinct from an empty-string default.
    public static final String NO_DEFAULT = "\uffff";

    /**
     * Identifies this element.
     */
    public int id();

    /**
     * Used to override the element name in the model
     */
    public String name() default "";

    /**
     * Default value stored as a string (i.e., compile time constant)
     */
    public String defaultValue() default NO_DEFAULT;

    /**
     * Setter method name
     */
    public String setter() default "";
}
