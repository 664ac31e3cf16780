/*
 * Abstract base for geometry definitions. It fixes the definition kind to Geometry and narrows
 * clone to the concrete subclass type DefT.
 */
package egr.eai.impl.product.gldf.model.gendefs;

import egr.eai.impl.product.gldf.model.types.ParameterizedElement;

/**
 * Geometry definition.
 *
 * @param <DefT> derived class
 */
public abstract class GeometryDefinition<DefT extends GeometryDefinition<DefT>> extends ComplexDefinition<DefT> implements ParameterizedElement {

   /**
    * Constructor.
    */
   protected GeometryDefinition() {
   }

   /**
    * Constructor.
    */
   protected GeometryDefinition(String name) {

      super(name);
   }

   @Override
   public DefT clone() {
      return super.clone();
   }

   
   @Override
   public final GeneralDefinition.DefinitionKind getKind() {
      // The method is final, so every geometry subclass reports the Geometry kind and none can
      // report another.
      return GeneralDefinition.DefinitionKind.Geometry;
   }
}
