/*
 * Declares the operations for changing a context: adding types, getting the Object decoder,
 * publishing with updateContext and releasing with close.
 */
package egr.generic.gdr.convert;

import egr.generic.gdr.DecodingFunction;

import java.lang.reflect.AnnotatedType;

public interface GDCContextBuilder extends AutoCloseable
{
  /**
   * Declared without a checked exception, so try-with-resources needs no catch.
   */
  @Override
  void close();
  
  void addClasses(Class<?>[] classes) throws GDCException;

  Datatype<?> getOrAddType(Class<?> cls) throws GDCException;

  Datatype<?> getOrAddType(AnnotatedType type) throws GDCException;
  
  <T> Datatype<T> getOrAddReferenceType(Class<T> cls) throws GDCException;
  
  DecodingFunction<Object> getObjectDecoder() throws GDCException;
  
  void updateContext();
  
}
