/*
 * Descriptor with a type and an id, whose synonyms are fetched for a given language list.
 */
package egr.eai.product.catalog;

import egr.epr.LanguageTag;

import java.util.List;

public interface IDescriptor {
  DescriptorType getType();

  String getId();

  List<? extends ISynonym> getSynonyms(List<LanguageTag> languages) throws CatalogDatabaseException;
}
