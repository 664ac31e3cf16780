package egr.eai.ofml.xoi;

/**
 *  Describes the distinguishable kinds of composite objects.
 */
public enum CompositeType { CompositeArticle, MetaType; }
