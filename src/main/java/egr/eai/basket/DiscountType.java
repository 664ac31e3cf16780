package egr.eai.basket;

/**
 * No explicit codes are attached. Undefined stands for an invalid discount type.
 */
public enum DiscountType
{
    /** Invalid/undefined discount type. */
    Undefined,
    /** Vendor discount. */
    Vendor,
    /** Standard discount. */
    Standard,
    /** Additional charge. */
    AddCharge,
    /** Standard discount, but visible entry. */
    StandardVisible,
    /** Additional charge, but visible entry. */
    AddChargeVisible,
    /** Header discount. */
    HdrDiscount,
    /** Header additional charge. */
    HdrAddCharge,
    ;
}
