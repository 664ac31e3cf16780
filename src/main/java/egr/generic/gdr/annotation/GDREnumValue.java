package egr.generic.gdr.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Specifies an id or name to use when encoding an
 * enumeration field.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface GDREnumValue {
  /**
   * Both members have defaults, so either may be given alone.
   */
  public int id() default -1;
  public String name() default "";
}
