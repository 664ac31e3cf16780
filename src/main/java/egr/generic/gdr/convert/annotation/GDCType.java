package egr.generic.gdr.convert.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Used to describe types and map them to/from GDR documents.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface GDCType
{
    /**
     * Used to override the module name in the model
     */
    String module() default "";

    /**
     * Used to override the type name in the model
     */
    String name() default "";

    /**
     * UUID of the type
     */
    String uuid() default "";

    /**
     * Whether the type is extensible. Default is true.
     */
    boolean extensible() default true;

    /**
     * Factory class used to create instances when reading from the
     * document. NoFactory means no factory class is given.
     */
    Class<?> factoryClass() default NoFactory.class;

    /**
     * Factory method used to create the type when reading from the
     * document. The default name is createInstance.
     */
    String factoryMethod() default "createInstance";

    /** Don't allow this class to be constructed or subtyped */
    final class NoFactory
    {
        /**
         * Never instantiated. It exists only to mark factoryClass as unset, since a Class member
         * cannot default to null.
         */
        private NoFactory()
        {
        }
    }
}
