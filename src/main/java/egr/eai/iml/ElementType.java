/*
 * Kinds of IML elements. Each constant pairs its own category with a content model, which is a
 * Flags set of categories. The constant maps to and from a short tag name and supplies its
 * attribute definitions. Two fromTag variants, one taking a String and one taking a char buffer,
 * resolve the same tag set back to constants. Only Link has attributes: one mandatory target,
 * which must be an http or https URI with a host.
 */
package egr.eai.iml;

import egr.generic.CharIterator;
import egr.generic.Flags;
import egr.generic.Immutable;
import egr.generic.StringCharIterator;
import egr.generic.Strings;
import egr.generic.URIParser;

import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.util.Map;

public enum ElementType {
  Block(   ContentType.Block,    ContentType.Block),
  Inline(  ContentType.Block,    ContentType.Inline),
  /**
   * No content categories are passed, so the varargs constructor builds LineBreak's content model
   * from an empty array.
   */
  LineBreak(ContentType.Inline),
  Bold(    ContentType.Inline,    ContentType.Inline),
  Italic(  ContentType.Inline,    ContentType.Inline),
  Underline(ContentType.Inline,    ContentType.Inline),
  Paragraph(ContentType.Block,    ContentType.Inline),
  Indent(  ContentType.Block,    ContentType.Block),
  OrderedList( ContentType.Block,    ContentType.ListItem),
  UnorderedList( ContentType.Block,    ContentType.ListItem),
  ListItem(ContentType.ListItem, ContentType.Block),
  Link(  ContentType.Inline,    ContentType.Inline);

  /*****************************************/

  public boolean isList() {
    return this==OrderedList || this==UnorderedList;
  }

  /*****************************************/

  private final ContentType m_category;
  private final Flags<ContentType> m_contentModel;

  /**
   * This map is built once, when the class initializes, and it is handed out only for Link.
   */
  private static Map<String,AttrDefinition> s_linkAttributes = makeLinkAttributes();

  /**
   * Wraps the varargs categories in a Flags set and delegates to the two-argument constructor.
   */
  private ElementType(ContentType category, ContentType... contentModel) { this(category, new Flags<>(contentModel)); }
  private ElementType(ContentType category, Flags<ContentType> contentModel) {
    m_category = category;
    m_contentModel = contentModel;
  }

  /*****************************************/

  @Override
  public String toString() {
    switch(this) {
      case Block:     return "block content";
      case Inline:    return "inline content";
      case LineBreak: return "line break";
      case Bold:      return "bold content";
      case Italic:    return "italic content";
      case Underline: return "underline content";
      case Paragraph: return "paragraph";
      case Indent:    return "indented content";
      case OrderedList: return "ordered list";
      case UnorderedList: return "unordered list";
      case ListItem:  return "list item";
      case Link:      return "link";
      // Reached only if a constant is added without a case here; that constant then throws
      // AssertionError.
      default: throw new AssertionError(this);
    }
  }

  /*****************************************/

  public ContentType getCategory() { return m_category; }

  public Flags<ContentType> getContentModel() { return m_contentModel; }

  /**
   * Link returns its shared target definition; every other type returns an empty immutable map.
   */
  public Map<String,AttrDefinition> getAttributes() {
    switch(this) {
      case Link:      return s_linkAttributes;
      default:        return Immutable.emptyMap();
    }
  }

  public boolean isInteractive() { return this==Link; }

  /*****************************************/

  public String toTag() {
    switch(this) {
      case LineBreak: return "br";
      case Bold:      return "b";
      case Italic:    return "i";
      case Underline: return "u";
      case Paragraph: return "p";
      case Indent:    return "indent";
      case OrderedList:  return "ol";
      case UnorderedList:return "ul";
      case ListItem:  return "li";
      case Link:      return "link";
      // Block and Inline have no tag and fall to this empty string; IMLNormalizer asserts that a
      // tag is non-empty before writing it.
      default:        return "";
    }
  }

  /**
   * This is the inverse of toTag. Unknown tags give null, so Block and Inline can never come from
   * a tag. A null tag makes the String switch throw NullPointerException.
   */
  public static ElementType fromTag(String tag) {
    switch(tag) {
      case "br":   return LineBreak;
      case "b":    return Bold;
      case "i":    return Italic;
      case "u":    return Underline;
      case "p":    return Paragraph;
      case "indent": return Indent;
      case "ol":   return OrderedList;
      case "ul":   return UnorderedList;
      case "li":   return ListItem;
      case "link": return Link;
      default:     return null;
    }
  }

  /**
   * This variant reads only the first count chars of the buffer, so a reused buffer needs no
   * trimming. It recognizes the same tags as the String version, for example count 2 with 'o','l'
   * gives OrderedList, while count 3 or 5 always gives null.
   */
  public static ElementType fromTag(char[] tag, int count) {
    switch(count) {
      case 1:
        switch(tag[0]) {
          case 'b': return Bold;
          case 'i': return Italic;
          case 'u': return Underline;
          case 'p': return Paragraph;
        }
        // Any other single char falls out of the switch to here.
        return null;
      case 2: 
        char c1 = tag[1];
        switch (tag[0]) {
          case 'b': return (c1=='r' ? LineBreak : null);
          case 'o': return (c1=='l' ? OrderedList : null);
          case 'u': return (c1=='l' ? UnorderedList : null);
          case 'l': return (c1=='i' ? ListItem : null);
        }
        return null;
      case 4:
        return ((tag[0]=='l') &&
                (tag[1]=='i') &&
                (tag[2]=='n') &&
                (tag[3]=='k') ? Link : null);
      case 6:
        return ((tag[0]=='i') &&
                (tag[1]=='n') &&
                (tag[2]=='d') &&
                (tag[3]=='e') &&
                (tag[4]=='n') &&
                (tag[5]=='t') ? Indent : null);
      default:
        return null;
    }
  }

  /*****************************************/

  private static Map<String,AttrDefinition> makeLinkAttributes() {
    // Only one attribute is defined, target, and it is mandatory.
    return Immutable
      .singletonMap("target", new AttrDefinition(true) {
          @Override protected AttrTestResult test(String value) {
            try {
              CharIterator it = new StringCharIterator(value);
              URIParser p = URIParser.parseURI(it, false, StandardCharsets.UTF_8);
              // If the parser stops before the end of the value, trailing characters are left that
              // don't belong to the URI, so the value is rejected.
              if(!it.done()) return AttrTestResult.Invalid;

              String scheme = Strings.gToLower(p.getScheme(value));
              // The scheme goes through Strings.gToLower before the check, so only http and https
              // are accepted.
              if(!(scheme.equals("http") || scheme.equals("https"))) return AttrTestResult.Invalid;

              CharSequence host = p.getRawHost(value);
              if((host==null) || host.isEmpty() || p.isUserInfoDefined()) return AttrTestResult.Invalid;

              return AttrTestResult.Valid;
            }
            catch(ParseException ex) {
              // Malformed URIs report Invalid instead of passing the exception up.
              return AttrTestResult.Invalid;
            }
          }
        });
  }
}
