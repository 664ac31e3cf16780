/*
 * Shared LanguageTag constants for four language codes, each looked up once when the class is
 * initialized.
 */
package egr.hunspell;

import egr.epr.LanguageTag;

final class Languages
{
    private Languages() {}

    static final LanguageTag AZ = LanguageTag.getInstance("az");
    static final LanguageTag HU = LanguageTag.getInstance("hu");
    static final LanguageTag TR = LanguageTag.getInstance("tr");
    static final LanguageTag CRH = LanguageTag.getInstance("crh");
}
