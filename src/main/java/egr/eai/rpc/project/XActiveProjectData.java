/*
 * Builds the wire form of a project that is open for work, adding to the shared project fields
 * whether it has unsaved changes, its language tags as strings, whether its lock matches the
 * project's own lock id, and, unless the format is None, its project texts. The no-argument
 * constructor leaves every field null for the data contract framework to fill. The IProject
 * constructor first lets the base constructor copy the common fields, then sets the fields below
 * and the inherited lock holder and time.
 */
package egr.eai.rpc.project;

import egr.eai.exceptions.ArgumentException;
import egr.eai.project.IProject;
import egr.eai.project.IProjectSettings;
import egr.eai.project.ProjectTextType;
import egr.eai.project.store.LockStatus;
import egr.eai.types.FormattedText;
import egr.eai.types.TextFormat;
import egr.epr.LanguageTag;
import egr.generic.Immutable;
import egr.generic.LanguageMap;
import egr.generic.gdr.convert.annotation.GDCElement;
import egr.generic.gdr.convert.annotation.GDCNullable;
import egr.generic.gdr.convert.annotation.GDCType;

import java.util.List;

/**
 * DataContract class implementing active project data.
 */
@GDCType(extensible = false, uuid = "9f2aa2aa-642e-4c0a-9f26-4054c3a6f55c", name = "ActiveProjectData")
public final class XActiveProjectData extends XProjectData
{
  @GDCElement(id = 100) public @GDCNullable Boolean          changed;

  @GDCElement(id = 101) public @GDCNullable List<String>     languages;

  @GDCElement(id = 102) public @GDCNullable List<XProjectText> projectTexts;

  /**
   * True only when the current lock id equals the project's own lock id; false when there is no
   * lock at all.
   */
  @GDCElement(id = 103) public @GDCNullable Boolean          locked;

  /**
   * Constructor expected by the data contract framework when converting an
   * instance back.
   */
  public XActiveProjectData()
  {
    super();
  }

  /**
   * Constructs a new project data object from the passed data.
   */
  public XActiveProjectData( IProject project, TextFormat textFormat ) throws ArgumentException
  {
    super( project );
    changed = project.isChanged();
    languages = Immutable.map( project.getLanguages(), LanguageTag::toString );

    LockStatus lstatus = project.getLockStatus();
    // No lock status means no lock, so locked is FALSE and the inherited lockHolder and lockTime
    // stay null.
    if ( lstatus == null )
    {
      locked = Boolean.FALSE;
    }
    else
    {
      locked = lstatus.getLockId().equals( project.getLockId() );
      // Holder and time are copied even when the lock id differs from the project's own, so a
      // client can see who holds another lock.
      lockHolder = lstatus.getLockHolder();
      lockTime = lstatus.getLockTime();
    }

    // With TextFormat.None, projectTexts stays null rather than becoming an empty list.
    if ( textFormat != TextFormat.None )
    {
      projectTexts = getProjectTexts( project.getProjectSettings(), textFormat );
    }
  }

  /**
   * Collects one XProjectText per ProjectTextType that has text in at least one language. The
   * array is sized for every type, n counts the filled slots, and wrap exposes only the first n.
   * For example, with three types where only the second has texts, n ends at 1 and the list holds
   * that single entry.
   */
  private static List<XProjectText> getProjectTexts( IProjectSettings settings, TextFormat format ) throws ArgumentException
  {
    if ( format == TextFormat.None )
      return Immutable.emptyList();

    ProjectTextType[] types = ProjectTextType.values();
    XProjectText[] texts = new XProjectText[types.length];
    int n = 0;

    for ( ProjectTextType type : types )
    {
      LanguageMap<FormattedText> textsInAllLanguages = settings.getProjectText( type, format );
      if ( !textsInAllLanguages.isEmpty() )
        texts[n++] = XProjectText.convert( type, textsInAllLanguages );
    }

    return Immutable.wrap( texts, n );
  }
}
