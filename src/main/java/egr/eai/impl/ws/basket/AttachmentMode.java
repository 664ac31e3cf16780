/*
 * XML-bound enum for how an inserted article is attached; convert translates it into
 * InsertArticleFlag sets.
 */
package egr.eai.impl.ws.basket;

import egr.eai.basket.InsertArticleFlag;
import egr.generic.Flags;

import javax.xml.bind.annotation.XmlType;

@XmlType(name = "AttachmentMode")
public enum AttachmentMode {
	None
	,Item
	,Composite
	,TryComposite;

	/**
	 * A null mode gives empty flags. Item adds NoCompositeParents to composite insertion, and
	 * TryComposite allows both composite and standalone insertion.
	 */
	static Flags<InsertArticleFlag> convert(final AttachmentMode m) {
		if( m == null ) {
			return Flags.empty();
		}

		switch( m ) {
			case None:
				return InsertArticleFlag.InsertAsStandAlone.flags();

			case Item:
				return new Flags<>(InsertArticleFlag.InsertInComposite, InsertArticleFlag.NoCompositeParents);

			case Composite:
				return InsertArticleFlag.InsertInComposite.flags();

			case TryComposite:
				return new Flags<>(InsertArticleFlag.InsertInComposite, InsertArticleFlag.InsertAsStandAlone);

			default:
				throw new AssertionError(m);
		}
	}
}
