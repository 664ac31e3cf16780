/*
 * Models a C-Heights element holding four integer children, C0, C90, C180 and C270, and fills them
 * from one of two sources. decodeData takes them from a Decoder in that fixed order, while
 * readElement assigns them by tag name in whatever order they appear in XML. writeElements emits
 * them back in C0, C90, C180, C270 order, and findMissingElement names the first one still unset
 * after reading.
 */
package egr.eai.impl.product.gldf.model.gendefs;

import egr.eai.exceptions.XMLSchemaException;
import egr.eai.impl.product.gldf.model.GLDFReader;
import egr.eai.impl.product.gldf.model.GLDFWriter;
import egr.eai.impl.product.gldf.model.types.DecodableElement;
import egr.eai.impl.product.gldf.model.types.Decoder;
import egr.eai.impl.product.gldf.model.types.XMLComplexElement;
import egr.eai.impl.product.gldf.model.types.XMLIntElement;
import egr.eai.ofml.OFMLObjectIteratorException;

import java.io.IOException;

import javax.xml.stream.XMLStreamException;

public final class CHeights extends XMLComplexElement implements DecodableElement {
  public final static String TAG_NAME = "C-Heights";

  private C0 m_c0;
  private C90 m_c90;
  private C180 m_c180;
  private C270 m_c270;

  @Override
  public void decodeData(Decoder decoder) throws OFMLObjectIteratorException {
    // The decoder yields values by position, so these four calls must keep this order; swapping
    // two would store each value under the wrong angle.
    m_c0 = decoder.nextElement(C0::new);
    m_c90 = decoder.nextElement(C90::new);
    m_c180 = decoder.nextElement(C180::new);
    m_c270 = decoder.nextElement(C270::new);
  }

  @Override
  protected void readElement(GLDFReader reader, String name) throws XMLStreamException, XMLSchemaException {
    switch (name) {
    case C0.TAG_NAME:
      m_c0 = reader.readElement(C0::new);
      break;
    case C90.TAG_NAME:
      m_c90 = reader.readElement(C90::new);
      break;
    case C180.TAG_NAME:
      m_c180 = reader.readElement(C180::new);
      break;
    case C270.TAG_NAME:
      m_c270 = reader.readElement(C270::new);
      break;
    default:
      // Tags other than the four angle children go to the superclass.
      super.readElement(reader, name);
      break;
    }
  }

  @Override
  protected void writeElements(GLDFWriter writer) throws IOException {
    writer.writeElement(m_c0);
    writer.writeElement(m_c90);
    writer.writeElement(m_c180);
    writer.writeElement(m_c270);
  }

  @Override
  protected String findMissingElement() {
    // The superclass result wins, so its missing element is reported before any angle. After that,
    // the first null in C0, C90, C180, C270 order is named; with only C0 read, for example, the
    // result is "C90".
    String missingElement = super.findMissingElement();
    if (missingElement != null) {
      return missingElement;
    } else if (m_c0 == null) {
      return C0.TAG_NAME;
    } else if (m_c90 == null) {
      return C90.TAG_NAME;
    } else if (m_c180 == null) {
      return C180.TAG_NAME;
    } else if (m_c270 == null) {
      return C270.TAG_NAME;
    } else {
      return null;
    }
  }

  /**
   * Each nested class only binds a tag name to the integer element type it extends.
   */
  public static final class C0 extends XMLIntElement {
    public final static String TAG_NAME = "C0";
  }

  public static final class C90 extends XMLIntElement {
    public final static String TAG_NAME = "C90";
  }

  public static final class C180 extends XMLIntElement {
    public final static String TAG_NAME = "C180";
  }

  public static final class C270 extends XMLIntElement {
    public final static String TAG_NAME = "C270";
  }
}
