/*
 * Action naming media to show: a MediaSource (PIM or YouTube) and a media id string. Both are
 * required, and getType reports ActionType.ShowMedia.
 */
package egr.eai.ofml.oap;

import egr.generic.NullArgumentException;

import java.util.List;

public final class ShowMediaAction extends Action
{
    public ShowMediaAction(String id, List<ObjectDefinition> objects, 
        MediaSource mediaSource, String mediaId) throws NullArgumentException
    {
        super(id, objects);
        m_mediaSource = Utilities.checkArgument(mediaSource, "mediaSource");
        m_mediaId = Utilities.checkArgument(mediaId, "mediaId");
    }
    
    @Override
    public ActionType getType()
    {
        return ActionType.ShowMedia;
    }
    
    public MediaSource getMediaSource()
    {
        return m_mediaSource;
    }
    
    public String getMediaId()
    {
        return m_mediaId;
    }
    
    private final MediaSource m_mediaSource;
    private final String m_mediaId;
}
