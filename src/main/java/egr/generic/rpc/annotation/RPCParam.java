package egr.generic.rpc.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

//
// Annotation for marking a method parameter with additional information.
//
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.PARAMETER)
public @interface RPCParam {
	/**
	 * Direction of a parameter; IN applies whenever mode() is not given.
	 */
	public enum Mode { IN, OUT, INOUT };
	
	// Optional name of the parameter.
	String name() default "";

	// Optional mode for this parameter.
	Mode mode() default Mode.IN;
}
