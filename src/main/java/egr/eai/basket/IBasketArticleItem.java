/*
 * Extends IArticleItem with quantity changes, main and sub article links, inactive position state
 * and a merge digest.
 */
package egr.eai.basket;

import egr.eai.exceptions.ArgumentException;
import egr.eai.exceptions.OperationNotSupportedException;
import egr.epr.ieee754.Decimal64;
import egr.generic.Digest;
import egr.generic.Flags;

import java.util.List;
import java.util.Optional;

public interface IBasketArticleItem extends IArticleItem
{
	/**
	 * A shared static set of four DigestFlag values, so every implementer and caller refers to the
	 * same set.
	 */
	public static final Flags<DigestFlag> MERGE_DIGEST_FLAGS =
		new Flags<>(DigestFlag.InclFields, DigestFlag.InclAddTexts, DigestFlag.InclSetArticleId,
			DigestFlag.ExclSubArticles);

	/**
	 * The notify argument leaves it to the caller whether the quantity change is announced.
	 */
	void setQuantity(Decimal64 quantity, boolean notify) throws InconsistentStateException;

	/**
	 * Optional<Boolean> gives three cases, empty, true or false, alongside the separate makeActive
	 * boolean.
	 */
	void updateInactivePositionState(String optionalSetArticleRef, boolean makeActive,
		Optional<Boolean> optionalNewActiveState, boolean inBatchMode) throws OperationNotSupportedException,
		ArgumentException, InconsistentStateException;

	void cleanupInactivePositionSet();

	/**
	 * The id getters declare no exceptions, while getMainArticleItem and getSubArticleItems
	 * declare InconsistentStateException.
	 */
	BItemId getMainArticleItemId();

	List<BItemId> getSubArticleItemIds();

	IBasketArticleItem getMainArticleItem() throws InconsistentStateException;

	List<? extends IBasketArticleItem> getSubArticleItems() throws InconsistentStateException;

	boolean isMainArticleItem();

	boolean isSubArticleItem();

	Digest getMergeDigest() throws InconsistentStateException;

	PreConfigurationData getPreConfigurationData();

	boolean isInPreConfiguration();
}
