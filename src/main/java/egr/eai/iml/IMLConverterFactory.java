/*
 * Pluggable factory for converters. A static FactoryLoader supplies the concrete factory subclass,
 * and newInstance asks that factory's _newInstance for an IIMLConverter.
 */
package egr.eai.iml;

import egr.eai.util.FactoryBase;
import egr.eai.util.FactoryLoader;

public abstract class IMLConverterFactory extends FactoryBase {
  protected IMLConverterFactory() {}

  /*****************************************/

  private static final FactoryLoader<IMLConverterFactory> s_loader = new FactoryLoader<>(IMLConverterFactory.class);

  /*****************************************/

  public static IIMLConverter newInstance() { return s_loader.getFactory()._newInstance(); }

  protected abstract IIMLConverter _newInstance();
}
