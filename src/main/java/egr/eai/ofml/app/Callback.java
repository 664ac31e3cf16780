package egr.eai.ofml.app;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a method as an application callback method and provides its definition.
 * A non-empty function name may be specified. In this case the name used for
 * identifying the method will be the one specified here instead of the method name.
 * This makes it possible to have several methods with the same name that differ
 * in argument count and/or types.
 */
@Target(ElementType.METHOD)
@Retention(RetentionPolicy.RUNTIME)
public @interface Callback
{
    /**
     * Subsystem under which the method can be called.
     */
    String subsystem();
    
    /**
     * Name of the subsystem function.
     * This field is used only if the method name differs from the one to be used when
     * it is called via OFML script.
     */
    String name() default ""; // default means "same as Java method name"
    
    /**
     * Minimum number of arguments a call of the method must have.
     * The default value, -1, means that the number is equal to the
     * number of method parameters.
     */
    int minArgCnt() default -1;
    
    /**
     * Indicates whether the callback is used only internally.
     */
    boolean internal() default false;
}
