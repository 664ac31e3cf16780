/*
 * Applies and reads per-language texts for basket items in two parallel forms: String texts in
 * TranslationMap and PMLText in PMLTextMap. Callers pass their current map plus a setter; when a
 * map must change but is immutable, a mutable copy is made and handed back through the setter, so
 * the owner ends up holding the changed map. Item-bound updates follow a fixed order: disposed
 * check, argument checks, optional cancel query, the change, the post-update action, then an
 * update notification. The remaining helpers merge maps, fill in missing parent entries, assemble
 * article descriptions and write or read the text XML elements.
 */
package egr.eai.impl.basket;

import egr.eai.basket.DescrType;
import egr.eai.basket.IArticleItem;
import egr.eai.exceptions.ArgumentException;
import egr.eai.exceptions.XMLSchemaException;
import egr.eai.types.PMLText;
import egr.eai.types.PMLTextBuilder;
import egr.eai.types.PMLTextMap;
import egr.eai.util.Funcs;
import egr.eai.util.TranslationMap;
import egr.eai.xml.IXMLWriter;
import egr.epr.LanguageTag;
import egr.generic.Flags;
import egr.generic.LanguageList;
import egr.generic.LanguageMap;
import egr.generic.NullArgumentException;
import egr.generic.TernaryFunction;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Map.Entry;
import java.util.function.Consumer;
import java.util.function.Function;

import javax.xml.stream.XMLStreamException;

final class TranslatedText
{
  private TranslatedText() { }

  /**
   * Sets newText for lang and for each ancestor tag, and drops entries under more specific tags. E
   * lets the post-update action throw a checked exception that passes straight through to the
   * caller.
   */
  static <E extends Throwable> void set (BasketItem item, LanguageTag lang, String newText,
    boolean fCheckAction, TranslationMap map, Consumer<TranslationMap> setter,
    String opName, PostUpdateAction<E> postUpdateAction) throws E
  {
    // Runs before the null checks, so the disposed state is tested first.
    item.checkDisposed();

    if (lang == null) throw new NullArgumentException ("lang");
    if (newText == null) throw new NullArgumentException ("newText");

    if (fCheckAction) {
      // An absent entry compares as "", so setting "" on a missing language counts as no change
      // and no cancel query is made.
      String oldText = map.lookup (lang, "");
      if (isActionCanceled (item, opName, lang, oldText, newText)) {
        // be robust and notify the canceled operation
        return;
      }
    }

    // An empty text on the undetermined tag resets the whole map to the shared EMPTY instance
    // instead of storing an entry.
    if (lang.isUndetermined () && newText.isEmpty ()) {
      setter.accept (TranslationMap.EMPTY);

    }
    else {
      boolean fIsImmutable = map.isImmutable ();

      // The copy is installed through the setter before it is modified, so the owner holds the map
      // that the steps below change.
      if (fIsImmutable) {
        map = new TranslationMap (map);
        setter.accept (map);
      }

      // Clear any children of this lang tag (i.e. entries with more specific language tags)

      Iterator<LanguageTag> iter = map.tailMap (lang, false).keySet ().iterator ();
      while (iter.hasNext ()) {

        if (iter.next ().startsWithProperPrefix (lang))
          iter.remove ();
        else
          break;
      }

      // Writes the text under lang, then under each ancestor until getParent returns null. For
      // example, if de is the parent of de-CH, setting de-CH also overwrites de and everything
      // above it, which keeps every parent present as checkTextMap requires.
      for (;;) {
        map.put (lang, newText);

        LanguageTag parent = lang.getParent ();
        if (parent == null)
          break;
        lang = parent;
      }
    }

    // Runs after the map change and before notifyUpdate, so its effects are in place when the item
    // is notified.
    if (postUpdateAction != null)
      postUpdateAction.run ();

    notifyUpdate (item);
  }

  /**
   * Passing null for the action makes Java infer E as RuntimeException, so this overload declares
   * no checked exception.
   */
  static void set (BasketItem item, LanguageTag lang, PMLText newText, boolean fCheckAction,
                   PMLTextMap map, Consumer<PMLTextMap> setter, String opName) {
    set (item, lang, newText, fCheckAction, map, setter, opName, null);
  }

  /**
   * PMLText counterpart of the String version above; an absent entry compares as PMLText.EMPTY.
   */
  static <E extends Throwable> void set (BasketItem item, LanguageTag lang, PMLText newText,
    boolean fCheckAction, PMLTextMap map, Consumer<PMLTextMap> setter,
    String opName, PostUpdateAction<E> postUpdateAction) throws E
  {
    item.checkDisposed();

    if (lang == null) throw new NullArgumentException ("lang");
    if (newText == null) throw new NullArgumentException ("newText");

    if (fCheckAction) {
      PMLText oldText = map.lookup (lang, PMLText.EMPTY);
      if (isActionCanceled (item, opName, lang, oldText, newText)) {
        // be robust and notify the canceled operation
        return;
      }
    }

    if (lang.isUndetermined () && newText.isEmpty ()) {
      setter.accept (PMLTextMap.EMPTY);

    }
    else {
      boolean fIsImmutable = map.isImmutable ();

      if (fIsImmutable) {
        map =new PMLTextMap (map);
        setter.accept (map);
      }

      // Clear any children of this lang tag (i.e. entries with more specific language tags)

      Iterator<LanguageTag> iter = map.tailMap (lang, false).keySet ().iterator ();
      while (iter.hasNext ()) {

        if (iter.next ().startsWithProperPrefix (lang))
          iter.remove ();
        else
          break;
      }

      for (;;) {
        map.put (lang, newText);

        LanguageTag parent = lang.getParent ();
        if (parent == null)
          break;
        lang = parent;
      }
    }

    if (postUpdateAction != null)
      postUpdateAction.run ();

    notifyUpdate (item);
  }

  /**
   * Item-free variant with no disposed check, cancel query or notification. Unlike the item
   * versions, it changes a mutable map in place without calling setter; an immutable map is copied
   * and updated, and only then passed to setter. lang2 walks the ancestors because lang is final.
   */
  static void set (final LanguageTag lang, final PMLText newText,
                   PMLTextMap inLangMap, Consumer<PMLTextMap> setter)
  {
    if (lang == null) throw new NullArgumentException ("lang");
    if (newText == null) throw new NullArgumentException ("newText");

    if (lang.isUndetermined () && newText.isEmpty ())
      setter.accept (PMLTextMap.EMPTY);

    else {
      boolean fIsImmutable = inLangMap.isImmutable ();

      if (fIsImmutable) {
        inLangMap = new PMLTextMap (inLangMap);
      }

      // Clear any children of this lang tag (i.e. entries with more expanded language tags)

      Iterator<LanguageTag> iter = inLangMap.tailMap (lang, false).keySet ().iterator ();
      while (iter.hasNext ()) {
        if (iter.next ().startsWithProperPrefix (lang))
          iter.remove ();
        else
          break;
      }

      for (LanguageTag lang2 = lang; ; ) {
        inLangMap.put (lang2, newText);

        LanguageTag parent = lang2.getParent ();
        if (parent == null)
          break;
        lang2 = parent;
      }

      if (fIsImmutable)
        setter.accept (inLangMap);
    }
  }

  /**
   * Replaces the whole map after validation; the cancel query compares the old map, taken through
   * asImmutableMap, with the checked new map.
   */
  static <E extends Throwable> void set (BasketItem item, TranslationMap newMap,
    boolean fCheckAction, TranslationMap oldMap, Consumer<TranslationMap> setter,
    String opName, PostUpdateAction<E> postUpdateAction) throws ArgumentException, E
  {
    item.checkDisposed();

    // Validation comes first, so a malformed map throws ArgumentException before any cancel query
    // or change.
    newMap = checkTextMap (newMap, "newTextMap");

    if (fCheckAction && isActionCanceled (item, opName, oldMap.asImmutableMap (), newMap)) {
      // be robust and notify the canceled operation
      return;
    }

    setter.accept (newMap);

    if (postUpdateAction != null)
      postUpdateAction.run ();

    notifyUpdate (item);
  }

  /**
   * Rejects a null map and any key whose parent tag is not itself a key. It then normalises the
   * result: a map holding only an empty undetermined entry becomes EMPTY, and any other map is
   * returned through asImmutableMap. For example, a map with de-CH but no de fails if de is the
   * parent of de-CH.
   */
  static TranslationMap checkTextMap (TranslationMap textMap, String argName) throws ArgumentException {
    if (textMap == null)
      throw new NullArgumentException (argName);

    for (Iterator<LanguageTag> iter = textMap.keySet ().iterator (); iter.hasNext (); ) {
      LanguageTag lang = iter.next (), parent = lang.getParent ();
      if (parent != null && !textMap.containsKey (parent)) {
        throw new ArgumentException (argName, "parent entry for '%s' missing", lang);
      }
    }

    if (textMap.size () == 1) {
      Entry<LanguageTag,String> e0 = textMap.firstEntry ();
      if (e0.getKey ().isUndetermined () && e0.getValue ().isEmpty ())
        return TranslationMap.EMPTY;
    }

    return textMap.asImmutableMap ();
  }

  static void set (BasketItem item, PMLTextMap newMap,
                   boolean fCheckAction, PMLTextMap oldMap,
                   Consumer<PMLTextMap> setter, String opName) throws ArgumentException {
    set (item, newMap, fCheckAction, oldMap, setter, opName, null);
  }

  static <E extends Throwable> void set (BasketItem item, PMLTextMap newMap,
    boolean fCheckAction, PMLTextMap oldMap, Consumer<PMLTextMap> setter,
    String opName, PostUpdateAction<E> postUpdateAction) throws ArgumentException, E
  {
    item.checkDisposed();

    newMap = checkTextMap (newMap, "newTextMap");

    if (fCheckAction && isActionCanceled (item, opName, oldMap.asImmutableMap (), newMap)) {
      // be robust and notify the canceled operation
      return;
    }

    setter.accept (newMap);

    if (postUpdateAction != null)
      postUpdateAction.run ();

    notifyUpdate (item);
  }

  static PMLTextMap checkTextMap (PMLTextMap textMap, String argName) throws ArgumentException {
    if (textMap == null)
      throw new NullArgumentException (argName);

    for (Iterator<LanguageTag> iter = textMap.keySet ().iterator (); iter.hasNext (); ) {
      LanguageTag lang = iter.next (), parent = lang.getParent ();
      if (parent != null && !textMap.containsKey (parent)) {
        throw new ArgumentException (argName, "parent entry for '%s' missing", lang);
      }
    }

    if (textMap.size () == 1) {
      Entry<LanguageTag,PMLText> e0 = textMap.firstEntry ();
      if (e0.getKey ().isUndetermined () && e0.getValue ().isEmpty ())
        return PMLTextMap.EMPTY;
    }

    return textMap.asImmutableMap ();
  }

  /**
   * Copy-on-write put: an immutable map is replaced by a mutable copy, installed through setter,
   * before writing. Unlike set, it writes no parent entries and removes no children.
   */
  static void put (TranslationMap map, LanguageTag lang, String text, Consumer<TranslationMap> setter) {
    if (map.isImmutable ()) {
      map = new TranslationMap (map);
      setter.accept (map);
    }

    map.put (lang, text);
  }

  /**
   * Same as put, except that an existing entry for lang is kept; the copy is made even when
   * nothing ends up being added.
   */
  static void putIfAbsent (TranslationMap map, LanguageTag lang, String text, Consumer<TranslationMap> setter) {
    if (map.isImmutable ()) {
      map = new TranslationMap (map);
      setter.accept (map);
    }
    map.putIfAbsent (lang, text);
  }

  /**
   * Returns the first match for the language list. If there is none, it returns "" when the list
   * carries a default; otherwise it returns the undetermined entry, or "" when that is absent too.
   */
  static String lookup (TranslationMap map, LanguageList languages) {
    if (languages == null)
      throw new NullArgumentException ("languages");

    String text = map.lookup (languages, null);
    if (text == null) {
      text = languages.isWithDefault () ? "" : map.lookup (LanguageTag.UNDETERMINED, "");
    }

    return text;
  }

  /**
   * PMLText counterpart of the lookup above, with PMLText.EMPTY in place of "".
   */
  static PMLText lookup (PMLTextMap map, LanguageList languages) {
    if (languages == null)
      throw new NullArgumentException ("languages");

    PMLText text = map.lookup (languages, null);
    if (text == null) {
      text = languages.isWithDefault () ? PMLText.EMPTY : map.lookup (LanguageTag.UNDETERMINED, PMLText.EMPTY);
    }

    return text;
  }

  /**
   * Converts a mutable map once and stores the immutable result through setter, so later calls
   * return the stored instance without converting again.
   */
  static TranslationMap getImmutable (TranslationMap map, Consumer<TranslationMap> setter) {
    if (!map.isImmutable ()) {
      map = map.asImmutableMap ();
      setter.accept (map);
    }
    return map;
  }

  static PMLTextMap getImmutable (PMLTextMap map, Consumer<PMLTextMap> setter) {
    if (!map.isImmutable ()) {
      map = map.asImmutableMap ();
      setter.accept (map);
    }
    return map;
  }

  // XML access

  private static final PMLTextXMLSupport s_textXMLSupport =
          new PMLTextXMLSupport ("text", "text.iml", false);

  /**
   * Differs from s_textXMLSupport only in the third constructor flag; writeText chooses between
   * the two by fCompatMode.
   */
  private static final PMLTextXMLSupport s_textCompatXMLSupport =
    new PMLTextXMLSupport ("text", "text.iml", true);

  private static final PMLTextXMLSupport s_labelXMLSupport =
          new PMLTextXMLSupport ("label", "label.iml", true);

  private static final PMLTextXMLSupport s_longTextXMLSupport =
          new PMLTextXMLSupport ("longText", "longText.iml", false);

  private static final PMLTextXMLSupport s_featureTextXMLSupport =
          new PMLTextXMLSupport ("featureText", "featureText.iml", true);

  static void writeText (IXMLWriter writer, PMLTextMap map, boolean fCompatMode)
    throws IOException
  {
    PMLTextXMLSupport xmlSupport = fCompatMode ? s_textCompatXMLSupport : s_textXMLSupport;

    xmlSupport.writeTextMap (writer, map);
  }

  static void writeLabel (IXMLWriter writer, PMLTextMap map) throws IOException {
    s_labelXMLSupport.writeTextMap (writer, map);
  }

  static void writeLongText (IXMLWriter writer, PMLTextMap map) throws IOException {
    s_longTextXMLSupport.writeTextMap (writer, map);
  }

  static void writeFeatureText (IXMLWriter writer, PMLTextMap map) throws IOException {
    s_featureTextXMLSupport.writeTextMap (writer, map);
  }

  /**
   * Makes sure the owner holds a mutable map before the text element's content is read into it.
   */
  static void read (BasketXMLReader reader, PMLTextMap map,
                    Consumer<PMLTextMap> setter) throws XMLStreamException, XMLSchemaException {
    if (map.isImmutable ()) {
      map = new PMLTextMap (map);
      setter.accept (map);
    }

    PMLTextXMLSupport.readTextElement (reader.getStreamReader (), map);
  }

  /**
   * Adds entries for missing ancestor tags, plus an undetermined root entry when that is absent.
   */
  static TranslationMap addMissingParentEntries (TranslationMap map, LanguageList languages) {
    return addMissingParentEntries (map, languages, TranslationMap::new);
  }

  static PMLTextMap addMissingParentEntries (PMLTextMap map, LanguageList languages) {
    return addMissingParentEntries (map, languages, PMLTextMap::new);
  }

  /**
   * Copy-on-write: mapFac builds newMap only when the first missing ancestor is found, so map is
   * never changed and is returned as-is when nothing is missing. Each missing ancestor takes the
   * value of the first key, in iteration order, that lies below it; putIfAbsent keeps that first
   * value. An empty map is returned unchanged.
   */
  private static <M extends LanguageMap<E>,E>
  M addMissingParentEntries (M map, LanguageList languages, Function<M,M> mapFac)
  {
    M newMap = null;

    if (!map.isEmpty ()) {

      for (Entry<LanguageTag, E> e : map.entrySet ()) {
        LanguageTag lang = e.getKey ();

        if (lang != LanguageTag.UNDETERMINED) {

          // Walks up from the key and stops at the undetermined tag, which is handled after the
          // loop.
          for (;;) {
            lang = lang.getParent ();
            if (lang == LanguageTag.UNDETERMINED)
              break;

            if (newMap != null) {
              newMap.putIfAbsent (lang, e.getValue ());
            }
            else {
              // Until a new map exists, presence is tested on the original map.
              if (!map.containsKey (lang)) {
                newMap = mapFac.apply (map);
                newMap.put (lang, e.getValue ());
              }
            }
          }
        }
      }

      // The root gets the text that best matches languages, or the first entry's text when nothing
      // matches; the lookup runs on newMap, so ancestors just added are included.
      if (!map.containsKey (LanguageTag.UNDETERMINED)) {
        if (newMap == null) {
          newMap = mapFac.apply (map);
        }
        E value = newMap.lookup (languages, null);
        if (value == null)
          value = newMap.firstEntry ().getValue ();

        newMap.put (LanguageTag.UNDETERMINED, value);
      }
    }

    return newMap != null ? newMap : map;
  }

  /**
   * Normalises a single-entry map: an empty value clears it to EMPTY, and a non-empty value under
   * a specific tag is replaced by PMLTextMap.singletonMap of that value. Maps of any other size,
   * and a lone non-empty undetermined entry, are left alone.
   */
  static void fixLegacySingleEntryMap (PMLTextMap map, Consumer<PMLTextMap> setter) {
    if (map.size () == 1) {
      Entry<LanguageTag,PMLText> e0 = map.firstEntry ();
      PMLText value = e0.getValue ();

      if (value.isEmpty ()) {
        // clear map
        setter.accept (PMLTextMap.EMPTY);
      }
      else if (!e0.getKey ().isUndetermined ()) {
        setter.accept (PMLTextMap.singletonMap (value));
      }
    }
  }

  /**
   * Fills gaps in map1 from map2. Each map2 entry whose key has null or empty text in map1 is put
   * into map1.asMutableMap(); if no entry qualifies, map1 itself is returned. For example, with
   * exact-key lookups, map1 {en:A, de:""} and map2 {de:B, en:C} give {en:A, de:B}.
   */
  static PMLTextMap merge (PMLTextMap map1, PMLTextMap map2) {
    ArrayList<Entry<LanguageTag,PMLText>> newMapEntries = new ArrayList<> ();
    for (Entry<LanguageTag,PMLText> e2 : map2.entrySet ()) {
      PMLText text1 = map1.lookup (e2.getKey ());
      if (text1 == null || text1.isEmpty ())
        newMapEntries.add (e2);
    }

    if (newMapEntries.isEmpty ())
      return map1;

    PMLTextMap newMap = map1.asMutableMap ();
    for (Entry<LanguageTag,PMLText> e : newMapEntries) {
      newMap.put (e.getKey (), e.getValue ());
    }
    return newMap;
  }

  static PMLText getDescription (IArticleItem article, Flags<DescrType> descrTypeFlags, LanguageList languages) {
    // Anonymous builder with an extra append overload that applies a lookup function and appends
    // its result.
    var builder = new PMLTextBuilder () {
      public void append (TernaryFunction<IArticleItem, DescrType, LanguageList, PMLText> lookup,
                          IArticleItem article, DescrType descrType, LanguageList languages)
      {
        append (lookup.apply (article, descrType, languages));
      }
    };

    // User descriptions, Short before Long, are tried first, and only when PreferUserDescr is set.
    if (descrTypeFlags.test (DescrType.PreferUserDescr)) {

      if (descrTypeFlags.test (DescrType.Short)) {
        builder.append ((IArticleItem i, DescrType type, LanguageList langs)->
                          i.getUserDescription (type, langs), article, DescrType.Short, languages);
      }

      if (descrTypeFlags.test (DescrType.Long)) {
        builder.append ((IArticleItem i, DescrType type, LanguageList langs)->
                          i.getUserDescription (type, langs), article, DescrType.Long, languages);
      }
    }

    // Article descriptions are used only if nothing has been appended yet: Default alone when
    // flagged, otherwise Short then Long.
    if (builder.isEmpty ()) {

      if (descrTypeFlags.test (DescrType.Default)) {
        builder.append ((IArticleItem i, DescrType type, LanguageList langs)->
                          i.getDescription (type, langs), article, DescrType.Default, languages);
      }
      else {
        if (descrTypeFlags.test (DescrType.Short)) {
          builder.append ((IArticleItem i, DescrType type, LanguageList langs)->
                            i.getDescription (type, langs), article, DescrType.Short, languages);
        }

        if (descrTypeFlags.test (DescrType.Long)) {
          builder.append ((IArticleItem i, DescrType type, LanguageList langs)->
                            i.getDescription (type, langs), article, DescrType.Long, languages);
        }
      }
    }

    // Features text is appended last whenever it is flagged, whatever was appended before.
    if (descrTypeFlags.test (DescrType.Features)) {
      builder.append ((IArticleItem i, DescrType type, LanguageList langs)->
                        i.getDescription (type, langs), article, DescrType.Features, languages);
    }

    return builder.build ();
  }

  private static boolean isActionCanceled (BasketItem item, String opName, Object oldValue, Object newValue) {
    return isActionCanceled (item, opName, null, oldValue, newValue);
  }

  /**
   * Only a real change is offered for cancellation. When eActionCanceled returns true, the item is
   * still notified and the caller skips the change. extra is always null here, since the overload
   * above is the only caller.
   */
  private static boolean isActionCanceled (BasketItem item, String opName,
                                           Object extra, Object oldValue, Object newValue) {
    if (!oldValue.equals (newValue)) {
      if (Funcs.eActionCanceled (item.getSession (), item, opName, extra, oldValue, newValue)) {
        notifyUpdate (item);
        return true;
      }
    }

    return false;
  }

  /**
   * Does nothing for a null item; otherwise it notifies with empty flags.
   */
  private static void notifyUpdate (BasketItem item) {
    if (item != null) {
      item.notifyUpdateItem (Flags.empty ());
    }
  }

  /**
   * Hook run after an item's map is set or updated and before notification; E lets it throw a
   * checked exception chosen by the caller.
   */
  interface PostUpdateAction<E extends Throwable>
  {
    void run () throws E;
  }
}
