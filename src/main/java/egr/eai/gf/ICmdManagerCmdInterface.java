package egr.eai.gf;

import egr.eai.twodim.ITwoDimConfig;
import egr.eai.twodim.ITwoDimModule;

/**
 * Package-private, so only types in egr.eai.gf can see it.
 */
interface ICmdManagerCmdInterface
{
    /**
     * The four message methods take a finished string; their ICommandIO counterparts have the same
     * names.
     */
    void echoArg(String str);
    
    void errorMessage(String str);
    
    void warningMessage(String str);
    
    void message(String str);
    
    /** returns a view that supports the 2D graphics framework */
    IGF2DView get2DView();
    
    /** returns the currently activated 2D module */
    ITwoDimModule get2DModule();
    
    /** returns the current 2D configuration */
    ITwoDimConfig get2DConfig();
    
    /** returns the current multi-select command for 2d mode */
    ICmdMultiSelect2D getCmdMultiSelect2D();
  
    /** returns if interaction mode is AutoCAD-like (implying no extra "keep contours" question */
    boolean isAutoCADSelectionMode();
    
    /** stores a default value for a given command key */
    void setDefaultArgumentValue(String commandKey, String argKey, String value);
    
    /** gets the default value for a given command key */
    String getDefaultArgumentValue(String commandKey, String argKey);
}
