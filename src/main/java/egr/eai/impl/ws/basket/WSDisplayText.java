/*
 * Represents a display text with optional language and format, used both for input and output of
 * the basket web service. On input, check parses the language and text and caches them in _lang
 * and _text, so that getLanguage and toPMLText return the cached results afterwards. Parse errors
 * become ArgumentExceptions naming the parameter. On output, the convert and wrap methods build
 * entries from plain strings, translation maps or formatted texts. DisplayTextOptions chooses the
 * format, and one shared converter handles format changes.
 */
package egr.eai.impl.ws.basket;

import egr.eai.exceptions.ArgumentException;
import egr.eai.iml.IIMLConverter;
import egr.eai.iml.IMLConverterFactory;
import egr.eai.types.PMLText;
import egr.eai.types.PMLTextMap;
import egr.eai.types.PlainText;
import egr.eai.types.TextFormat;
import egr.eai.util.TranslationMap;
import egr.epr.LanguageTag;
import egr.generic.Immutable;
import egr.generic.LanguageList;
import egr.generic.Strings;

import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlType;
import javax.xml.bind.annotation.XmlValue;

@XmlType(name = "DisplayText")
public final class WSDisplayText {
  @XmlAttribute
  public String lang;

  @XmlAttribute
  public TextFormat format;

  @XmlValue
  public String text;

  /**
   * Both caches are filled only by check; until then each getter call parses the public fields
   * again.
   */
  private LanguageTag _lang;

  private PMLText _text;

  public WSDisplayText() {
  }

  private WSDisplayText(String text) {
    assert text != null;
    this.text = text;
  }

  private WSDisplayText(Map.Entry<LanguageTag, String> entry) {
    LanguageTag lang = entry.getKey();
    // An undetermined language tag becomes null so the lang attribute is omitted.
    this.lang = lang.isUndetermined() ? null : lang.toString();
    this.text = entry.getValue();
  }

  private WSDisplayText(String lang, TextFormat format, String text) {
    assert text != null;
    // An empty language string means no language, so the attribute is omitted.
    this.lang = lang.isEmpty() ? null : lang;
    this.format = format;
    this.text = text;
  }

  LanguageTag getLanguage(String paramName) throws ArgumentException {
    if (_lang != null) {
      return _lang;
    }
    try {
      return LanguageTag.getInstance(Strings.gEnsureNonNull(lang));
    }
    catch (IllegalArgumentException e) {
      // The error names the lang field below the given parameter, for example "name.lang" for
      // paramName "name".
      throw new ArgumentException(paramName + ".lang", "invalid language tag");
    }
  }

  String toPlainText(String paramName) throws ArgumentException {
    return toPMLText(paramName).toPlainString();
  }

  PMLText toPMLText(String paramName) throws ArgumentException {
    if (_text != null) {
      return _text;
    }
    PMLText text;
    try {
      // Text without a format, or in Plain format, is taken literally; any other format is
      // imported by the shared converter, and an import failure is reported under
      // "<paramName>.text".
      if (format == null || format == TextFormat.Plain) {
        text = PlainText.of(this.text);
      }
      else {
        text = s_imlConverter.importFormattedText(format, this.text);
      }
    }
    catch (ArgumentException e) {
      e.setParamName(paramName + ".text");
      throw e;
    }
    return text;
  }

  static void checkNullable(String paramName, WSDisplayText displayText) throws ArgumentException {
    if (displayText != null) {
      displayText.check(paramName);
    }
  }

  static void checkNullable(String paramName, List<WSDisplayText> displayText) throws ArgumentException {
    if (displayText != null) {
      for (WSDisplayText item: displayText) {
        item.check(paramName);
      }
    }
  }

  /**
   * Validates the language before the text, so an invalid language is reported first; later calls
   * use the cached results.
   */
  void check(String paramName) throws ArgumentException {
    _lang = getLanguage(paramName);
    _text = toPMLText(paramName);
  }

  /**
   * With no languages all translations are emitted; otherwise lookup picks one text for those
   * languages, falling back to an empty string, which wrap turns into an empty list.
   */
  static void setDisplayText(TranslationMap value, LanguageList langs, Consumer<List<WSDisplayText>> consumer) {
    if (langs.isEmpty()) {
      consumer.accept(WSDisplayText.convert(value));
    }
    else {
      consumer.accept(WSDisplayText.wrap(value.lookup(langs, "")));
    }
  }

  /**
   * Returns null for a null list. Each item's lang is parsed directly, not through the _lang
   * cache, and a second item with the same language tag fails with "duplicate language tag".
   */
  static PMLTextMap convert(String paramName, List<WSDisplayText> list) throws ArgumentException {
    if (list == null) {
      return null;
    }
    PMLTextMap map = new PMLTextMap(list.size());
    for (WSDisplayText item: list) {
      try {
        if (map.putIfAbsent(LanguageTag.getInstance(Strings.gEnsureNonNull(item.lang)), item.toPMLText(paramName)) != null) {
          throw new ArgumentException(paramName, "duplicate language tag");
        }
      }
      catch (IllegalArgumentException e) {
        throw new ArgumentException(paramName, e.getMessage());
      }
    }
    return map;
  }

  static WSDisplayText convert(String text) {
    return new WSDisplayText(text);
  }

  static WSDisplayText convert(PMLText text, DisplayTextOptions options) {
    return convert("", text, options);
  }

  static WSDisplayText convert(LanguageTag lang, PMLText text, DisplayTextOptions options) {
    return convert(lang.isUndetermined() ? "" : lang.toString(), text, options);
  }

  /**
   * TextFormat.None suppresses the text and returns null. For other non-plain display formats, a
   * text already in that format is passed through unchanged. A plain text is kept plain when
   * preservePlainText is set, for example IML requested for a Plain text yields the raw text with
   * format Plain. IML output uses toIMLString, and any other format goes through the converter. A
   * Plain or missing display format yields the plain string.
   */
  private static WSDisplayText convert(String lang, PMLText text, DisplayTextOptions options) {
    TextFormat displayFormat = options.getTextFormat().orElse(null);
    if (displayFormat == TextFormat.None) {
      return null;
    }
    String newText;
    if (displayFormat != null && displayFormat != TextFormat.Plain) {
      TextFormat textFormat = text.getFormat();
      if (displayFormat == textFormat) {
        newText = text.getText();
      }
      else if (textFormat == TextFormat.Plain && options.getPreservePlainText()) {
        displayFormat = TextFormat.Plain;
        newText = text.getText();
      }
      else if (displayFormat == TextFormat.IML) {
        newText = text.toIMLString();
      }
      else {
        try {
          newText = s_imlConverter.convert(textFormat, text.getText(), displayFormat);
        }
        catch (ArgumentException e) {
          throw new AssertionError(e);  // shouldn't happen
        }
      }
    }
    else {
      newText = text.toPlainString();
    }
    // displayFormat is null when the options name no format, so the format attribute is then
    // omitted.
    return new WSDisplayText(lang, displayFormat, newText);
  }

  static List<WSDisplayText> convert(TranslationMap map) {
    return Immutable.map(map.entrySet(), WSDisplayText::new);
  }

  static List<WSDisplayText> convert(PMLTextMap map, DisplayTextOptions options) {
    return Immutable.map(map.entrySet(), entry -> WSDisplayText.convert(entry.getKey(), entry.getValue(), options));
  }

  static List<WSDisplayText> wrap(String text) {
    // An empty string yields an empty list rather than an entry with empty text.
    return text.isEmpty() ? Immutable.emptyList() : Immutable.singletonList(new WSDisplayText(text));
  }

  static List<WSDisplayText> wrap(PMLText text, DisplayTextOptions options) {
    return text.isEmpty() ? Immutable.emptyList() : Immutable.singletonList(WSDisplayText.convert(text, options));
  }

  /**
   * A single converter instance is shared by all imports and conversions in this class.
   */
  private static final IIMLConverter s_imlConverter = IMLConverterFactory.newInstance();
}
