package egr.generic.rpc.annotation;

import egr.generic.rpc.RPCContext;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

//
// Annotation for marking a class as an RPC program.
//
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface RPCProgram {
	// Default to no-context:
	static abstract class NoContext extends RPCContext { private NoContext() {} }

	// Optional name of module.
	String module() default "";

	// Optional name of local program.
	String name() default "";

	// Optional UUID string for the program.
	String uuid() default "";
	
	// Explicit context.
	Class<? extends RPCContext> context() default NoContext.class;
}
