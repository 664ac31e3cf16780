/*
 * Collects int flag constants for configuration profile calls, placed so groups occupy separate
 * bit ranges: qualification in the low four bits, type in bits 4 to 11, selection from 0x1000 and
 * a fetch-names bit at 0x100000.
 */
package egr.eai.product;

//-------------------------------------------------------------------------------------------------
/**
 * Configuration Profile Constants.
 **/
//-------------------------------------------------------------------------------------------------
public final class ConfigProfileConstants
{
   // Qualification flags
   public static final int CPF_QUAL_MANUFACTURER = 1;
   /**
    * Qualification values are small numbers, not single bits (3 equals 1 | 2), so read them with
    * value & CPF_QUAL_MASK and compare.
    */
   public static final int CPF_QUAL_PROGRAM = 2;
   public static final int CPF_QUAL_PROP_CLASS = 3;
   public static final int CPF_QUAL_ARTICLE = 4;
   public static final int CPF_QUAL_MASK = 0xf;

   // Type flags
   public static final int CPF_TYPE_NULL = 0x10;
   /**
    * Base types are values inside 0xf0 combined with modifier bits; CPF_TYPE_STRING |
    * CPF_TYPE_CHOICE_BIT is 0x150, and 0x150 & CPF_TYPE_BASE_MASK gives 0x50 back.
    */
   public static final int CPF_TYPE_INT = 0x20;
   public static final int CPF_TYPE_FLOAT = 0x30;
   public static final int CPF_TYPE_SYMBOL = 0x40;
   public static final int CPF_TYPE_STRING = 0x50;
   public static final int CPF_TYPE_CHOICE_BIT = 0x100;
   public static final int CPF_TYPE_MULTI_BIT = 0x200;
   public static final int CPF_TYPE_BASE_MASK = 0xf0;
   public static final int CPF_TYPE_MOD_MASK = 0xf00;
   public static final int CPF_TYPE_MASK = 0xff0;

   // Select flags
   public static final int CPF_SELECT_PROGRAM_BIT = 0x1000;
   public static final int CPF_SELECT_PROP_KEY_BIT = 0x2000;
   public static final int CPF_SELECT_PROP_CLASS_BIT = 0x4000;
   public static final int CPF_SELECT_ARTICLE_BIT = 0x8000;
   public static final int CPF_SELECT_MASK = 0xff000;

   // Caller flags
   public static final int CPF_FETCH_NAMES = 0x100000;

   // Export flags
   public static final int CPF_EXPORT_ZIPPED = 0x10;

   // Import/merge flags
   public static final int CPMF_IMPORT_INTERACTIVE = 0x04;

   private ConfigProfileConstants()
   {
      /* avoid instantiation */
   }
}
