/*
 * Lists the kinds of insert: article, folder, paste, added text, or undefined.
 */
package egr.eai.basket;

/** 
 * Insert type
 */
public enum InsertType 
{
    Undefined,
    Article,
    Folder,
    Paste,
    AddText,
}
