package egr.generic.rpc.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

//
// Annotation for marking a method as a local, exported method.
//
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface RPCMethod {
	// Optional name of local method.
	String name() default "";
	
	// Method ID.
	int id(); // MANDATORY

	// Optional flag to hide the method.
	boolean hide() default false;
	
	// Flag to indicate the method doesn't require a response.
	boolean oneway() default false;
}
