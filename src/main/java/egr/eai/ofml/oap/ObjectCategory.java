package egr.eai.ofml.oap;

import javax.xml.bind.annotation.XmlType;

/**
 * JAXB serializes these by constant name. The $1 and $2 placeholders in the comments below mean
 * positional ids that a definition must supply. Entries without placeholders take no ids.
 */
@XmlType(name="OAPObjectCategory")
public enum ObjectCategory
{
    // Hierarchies
    /** self: the object from which the action was triggered */
    Self,
    /** parent article: the article which has the object relevant for the action as subobject */
    ParentArticle,
    
    // Read: Subarticle/Attachment
    /** top article: the article in the subarticle hierarchy chain */
    TopArticle,
    /** sub articles: one level of subarticles below self */
    SubArticles,
    /** all sub articles, deep search in the subarticle hierarchy chain */
    SubArticlesDeep,
    /** subarticle with id=$1. can be used multiple times */
    SubArticle,
    /** parent article or the object itself. identifiable through current context */
    Article,
    /** all directly attached + self (if attached) */
    Attached,
    /** all directly and indirectly attached + self (if attached) */
    AttachedRecursive,
    /** attached area with id=$1 + all attached at that area */
    AttachedArea,
    /** attached area with id=$1 + all recursively attached at that area */
    AttachedAreaRecursive,
    /** attached at area with id=$2 of attached Area $1 of parent article */
    AttachedArticle,
    
    // Read: Dynamic
    /** Function: method call */
    MethodCall,
}
