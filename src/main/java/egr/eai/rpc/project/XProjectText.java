/*
 * Pairs one project text type with its formatted texts per language for clients. Both parts are
 * checked for null and fixed once constructed. The type annotation names GDCFactory, whose public
 * fields mirror elements 1 and 2 and whose createInstance builds the object through the same
 * checking constructor.
 */
package egr.eai.rpc.project;

import egr.eai.project.ProjectTextType;
import egr.eai.types.FormattedText;
import egr.generic.LanguageMap;
import egr.generic.NullArgumentException;
import egr.generic.gdr.convert.annotation.GDCElement;
import egr.generic.gdr.convert.annotation.GDCType;

/**
 * Projecttext as a container {@literal (ProjectTextType, <FormattedText>)} for different
 * languages provided to clients.
 */
@GDCType(extensible = false, name = "ProjectText", factoryClass = XProjectText.GDCFactory.class)
public final class XProjectText
{
  private final ProjectTextType      m_type;

  private final LanguageMap<FormattedText> m_texts;

  public XProjectText( ProjectTextType type, LanguageMap<FormattedText> texts )
  {
    if ( type == null )
      throw new NullArgumentException( "type" );
    if ( texts == null )
      throw new NullArgumentException( "texts" );

    m_type = type;
    // The map is stored as the passed reference, without a copy.
    m_texts = texts;
  }

  @GDCElement(id = 1)
  public ProjectTextType getType()
  {
    return m_type;
  }

  @GDCElement(id = 2)
  public LanguageMap<FormattedText> getTexts()
  {
    return m_texts;
  }

  /**
   * Package-level entry point that XActiveProjectData.getProjectTexts uses for each non-empty text
   * map.
   */
  static XProjectText convert( ProjectTextType type, LanguageMap<FormattedText> textMap )
  {
    return new XProjectText( type, textMap );
  }

  static final class GDCFactory
  {
    public ProjectTextType              type;
    public LanguageMap<FormattedText> texts;

    /**
     * Goes through the public constructor, so a null type or texts field raises
     * NullArgumentException here as well.
     */
    XProjectText createInstance()
    {
      return new XProjectText( type, texts );
    }
  }
}
