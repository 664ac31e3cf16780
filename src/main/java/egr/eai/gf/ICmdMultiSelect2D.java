/*
 * Contract for a 2D multi-select command: it is initialized with the application, started with
 * flags, given point and selection arguments, and exposes the selected objects, highlighting and
 * area-selection state.
 */
package egr.eai.gf;

import egr.eai.fw.IApplication;
import egr.eai.types.VectorXZ;

/** interface definition for a 2D multi-select command */
public interface ICmdMultiSelect2D
{
    /**
     * Distinct bit values, so combining both gives 3.
     */
    int ALLOW_CHILDREN = 1;
    int ALLOW_EMPTY_SELECTION = 2;
    
    void initialize(IApplication app);

    String getArgumentPrompt();
    
    int getArgumentType();
    
    String getHelp(HelpFormat format);
    
    int getMouseFeedbackMode();
    
    VectorXZ getPreviousPoint();
    
    boolean doesAcceptEmptyInput();
    
    void start(int nFlags);

    void nextPointArgument(boolean dialogOption, VectorXZ pt, int nModifier);
    
    /** return if the selection argument was accepted */
    boolean nextSelectionArgument(boolean dialogOption, String arg);
    
    void highlightAll();
    
    void unhighlightAll();
    
    String getObjects();
    
    boolean isEmpty();
    
    boolean isAreaSelectActive();
    
    boolean isInSelectedBounds(VectorXZ pnt);

    void addObjects(String arg);
}
