/*
 * Declares a property editing model set up with the application, graphic engine manager and an
 * IOFMLPropEditConfig. Its edited object follows a PropObjectMode, an object string or a series,
 * and its property names follow a PropNameMode.
 */
package egr.eai.product;

import egr.eai.fw.IApplication;
import egr.eai.gf.IGFManager;

//-------------------------------------------------------------------------------------------------
/**
 * Interface Definition
 **/
//-------------------------------------------------------------------------------------------------
public interface IOFMLPropEditModel
{
   void initialize(
      IApplication application,
      IGFManager gfManager,
      IOFMLPropEditConfig config);

   void addListener(IOFMLPropEditListener listener);

   IOFMLPropEditListener removeListener();

   void showSeriesProperties(String series);

   void setPropObjectMode(PropObjectMode propObjectMode);

   PropObjectMode getPropObjectMode();

   void setObject(String object);

   String getObject();

   void setPropNameMode(PropNameMode propNameMode);

   PropNameMode getPropNameMode();

   boolean isNativeProperty(int propIndex);
}
