/*
 * Product-data management operations on an MObject. They check whether an article can be updated
 * to another region and language, read tax information for a placed object or for a package
 * article, read packaging information for an object, and search articles across a list of packages
 * for a country.
 */
package egr.eai.ofml.oi;

import egr.eai.dsr.PackageNotFoundException;
import egr.eai.ofml.OFMLException;
import egr.eai.ofml.ObjectPath;
import egr.eai.types.Version;
import egr.eai.util.PackageId;

import java.util.List;

/**
 * <code>PDManager</code> interface<br>
 * <br>
 * An interface providing functions for product data management.
 */
public interface PDManager extends MObject
{
   UpdateState checkUpdatability(PackageId oldPkgId, String artNr, Version version, String toRegion,
                                 String toLang, ArticleCodeType codeType)
      throws PackageNotFoundException, OFMLException;
   
   List<ArticleTaxInfo> getArticleTaxInfo(ObjectPath obj, String country, String regionId)
      throws OFMLException;
   
   /**
    * Overload that addresses the article by package id and article number, together with a
    * concept, country and region, instead of by a placed object path.
    */
   List<ArticleTaxInfo> getArticleTaxInfo(PackageId packageId, String artNr, String cncpt,
                                          String ctry, String reg)
      throws PackageNotFoundException, OFMLException;

   ArticlePackagingInfo getArticlePackagingInfo(ObjectPath obj)
      throws OFMLException;

   List<SearchArticleResult> searchArticles(String query, List<PackageId> packageIds,
                                            String country)
      throws OFMLException;
}
