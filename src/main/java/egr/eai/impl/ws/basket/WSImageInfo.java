/*
 * Holds image information in XML form: a tag, an absolute URL, an item id, attributes as
 * "key=value" strings and a generated flag. The package-private constructor flattens an attribute
 * map for output. convert validates each field and builds an ImageInfo, naming the offending field
 * in any ArgumentException.
 */
package egr.eai.impl.ws.basket;

import egr.eai.basket.BItemId;
import egr.eai.exceptions.ArgumentException;
import egr.eai.exceptions.InvalidUnicodeIdentifierException;
import egr.eai.util.IDCheck;
import egr.eai.ws.BasicWebService;
import egr.generic.Immutable;
import egr.generic.Strings;
import egr.generic.Util;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

@XmlType(name = "ImageInfo", propOrder = {
  "tag",
  "url",
  "attributes"
})
public final class WSImageInfo {
  @XmlElement(required = true)
  public String tag;

  @XmlElement(required = true)
  public String url;

  @XmlAttribute
  public String itemId;

  @XmlElement
  public List<String> attributes;


  public WSImageInfo() {
  }

  WSImageInfo(String tag, String url, String itemId, Map<String, String> attributes) {
    this.tag = tag;
    this.url = url;
    this.itemId = itemId;
    this.attributes = copyAttributes(attributes);
  }

  ImageInfo convert() throws InvalidUnicodeIdentifierException, ArgumentException {
    String tag = this.tag;
    // An empty tag is accepted as is; any other tag must pass the Unicode identifier check.
    if (!tag.isEmpty()) {
      tag = IDCheck.validateUnicodeIdentifier("tag", tag);
    }
    URI url;
    try {
      url = new URI(this.url);
      // The URI must parse and be absolute; a relative path such as "img/a.png" is rejected.
      if (!url.isAbsolute()) {
        throw new ArgumentException("url", "not an absolute URL/URI");
      }
    } catch (URISyntaxException e) {
      throw new ArgumentException("url", e, "invalid URL/URI");
    }
    BItemId actItemId;
    try {
      // A missing itemId goes through Strings.gEnsureNonNull before parsing, and a parse failure
      // is reported under "itemId".
      actItemId = BItemId.fromString(Strings.gEnsureNonNull(this.itemId));
    }
    catch (IllegalArgumentException e) {
      throw new ArgumentException("itemId", e.getMessage());
    }

    // The "key=value" strings are parsed back into a map, and the result is copied into a new
    // HashMap for the ImageInfo.
    Map<String, String> attributes = BasicWebService.parseImportFileAttributes(Util.gEnsureNonNull(this.attributes));

    return new ImageInfo(tag, url, actItemId, new HashMap<>(attributes), this.generated);
  }

  // Turns each map entry into one "key=value" string, for example {"w" -> "100"} gives ["w=100"],
  // in the map's iteration order; an empty map gives an empty list.
  private static List<String> copyAttributes(Map<String, String> attributes) {
    if (attributes.isEmpty()) {
      return Immutable.emptyList();
    }

    String[] list = new String[attributes.size()];
    int i = 0;
    for (Map.Entry<String, String> entry: attributes.entrySet()) {
      list[i++] = entry.getKey() + '=' + entry.getValue();
    }
    assert i == list.length;
    return Immutable.wrap(list);
  }

  // Boxed, so it may be null, and it is passed to ImageInfo as it is.
  @XmlAttribute
  public Boolean generated;
}
