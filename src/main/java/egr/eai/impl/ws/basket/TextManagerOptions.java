/*
 * Display-text options extended with a language mode, a language list and a product-text mode.
 */
package egr.eai.impl.ws.basket;

import egr.eai.basket.TMProductTextMode;
import egr.generic.LanguageList;

interface TextManagerOptions extends DisplayTextOptions
{
    TMLanguageMode getLanguageMode();
    LanguageList getLanguages();
    TMProductTextMode getProductTextMode();
}
