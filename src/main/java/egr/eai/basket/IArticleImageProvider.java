package egr.eai.basket;

import egr.eai.basket.export.IImageExportSetup;

import java.net.URI;

/**
 * API for an object that can generate generic images for articles and set articles.
 */
public interface IArticleImageProvider {
    /**
     * Get a generic image for a given article and given export setup.
     * @param article The article.
     * @param exportSetup The export setup.
     * @param forceRegeneration <code>true</code> to force the regeneration of the image, even if it is already
     * in the cache, <code>false</code> to use an image that is already in the cache.
     * @return URI of the image, <code>null</code> if no image could be generated.
     */
    URI getGeneratedArticleImage(IArticleItem article, IImageExportSetup exportSetup, boolean forceRegeneration);

    /**
     * Get a generic image for a given set article and given export setup.
     * @param articleSet The ArticleSet item for which to produce a placeholder image.
     * @param exportSetup The export setup.
     * @param forceRegeneration <code>true</code> to force the regeneration of the image, even if it is already
     * in the cache, <code>false</code> to use an image that is already in the cache.
     * @return URI of the image or <code>null</code> if no image could be generated.
     * @throws PartCompositionException An OFML generation error occurred.
     */
    URI getGeneratedArticleImage(ISetArticleItem articleSet, IImageExportSetup exportSetup, boolean forceRegeneration) 
        throws PartCompositionException;
}
