/*
 * Entry of an action choice: a non-empty list of action ids, a display text, and an optional image
 * file with the package it belongs to. The constructor turns a null text into the empty string,
 * treats an empty path as no image and validates the ids.
 */
package egr.eai.ofml.oap;

import egr.eai.util.PackageId;
import egr.generic.ImmutableList;
import egr.generic.Strings;
import egr.generic.io.Paths;

import java.nio.file.Path;
import java.util.List;

public final class ActionListItem
{
    public ActionListItem(final List<String> actionIds, final String text, final Path imageFile,
                          final PackageId _package)
    {
        // a null text is replaced by the empty string
        final String _text = Strings.gEnsureNonNull(text);
        
        // Throws IllegalArgumentException on an empty list, so every item refers to at least one
        // action id.
        m_actionIds = checkActionIdsArgument(actionIds);
        
        m_text = _text;
        
        // An empty path counts as no image. A relative image path requires a non-null package,
        // while an absolute path accepts a null package.
        if (imageFile != null && !Paths.gIsEmptyPath(imageFile))
        {
            m_imageFile = imageFile;
            m_package = imageFile.isAbsolute() ? _package
                                               : Utilities.checkArgument(_package, "package");
        }
        else
        {
            // Without an image the package is kept as given and may be null.
            m_imageFile = null;
            m_package = _package;
        }
    }
    
    public List<String> getActionIds()
    {
        return m_actionIds;
    }
    
    public String getText()
    {
        return m_text;
    }
    
    public Path getImageFile()
    {
        return m_imageFile;
    }
    
    public PackageId getPackage()
    {
        return m_package;
    }
    
    
    // ================================================================================
    // PRIVATE
    
    private static ImmutableList<String> checkActionIdsArgument(final List<String> actions)
    {
        // A null list is rejected here first; emptiness is checked separately afterwards.
        final ImmutableList<String> list = Utilities.checkArgument(actions, "actionIds");
        
        if (list.isEmpty())
            throw new IllegalArgumentException("empty action ID list");
        
        return list;
    }
    
    private final ImmutableList<String> m_actionIds;
    private final String m_text;
    private final Path m_imageFile;
    private final PackageId m_package;
}
