/*
 * Contract for a command: canonical and localized names, a state code, and for its next argument a
 * prompt, type and default, plus help, mouse feedback, snapping and reference geometry in XZ
 * coordinates. Lifecycle calls cover start, complete, cancel, interrupt and resume.
 */
package egr.eai.gf;

import egr.eai.fw.IApplication;
import egr.eai.types.VectorXZ;

import java.util.List;

public interface ICommand
{
    // 2D only functions
	void initialize(IApplication app);
	
	String getCanonicalName();
	
	String getLocalizedName();
	
	int getState();
	
	String getArgumentPrompt();
	
	int getArgumentType();
	
	Object getArgumentDefault();
	
	/** returns help string for the command in case the requested help format is supported */
	String getHelp(HelpFormat format);
	
	int getMouseFeedbackMode();
	
	String getCursorHint(boolean dialogOption, VectorXZ pt);
	
	VectorXZ getPreviousPoint();
	
	List<String> getFeedbackObjects();
	
	double getReferenceAngle();
	
	List<VectorXZ> getPointList();
	
	void setReferencePoint(VectorXZ referencePoint);
	
	VectorXZ getReferencePoint();
	
	int getExtSnapMode();
	
	boolean doesAcceptEmptyInput();
	
	void start(Object data);
	
	boolean complete();
	
	void cancel();
	
	/**
	 * Each argument call takes a dlg flag with the input; point input also carries a modifier
	 * code.
	 */
	void nextPointArgument(boolean dlg, VectorXZ pt, int nModifier);
	
	void nextSelectionArgument(boolean dlg, String str);
	
	void nextArgument(boolean dlg, String str);
	
	void notifyInterrupt();
	
	void notifyResume();
	
	void setDefaultValue(String varName, Object value);
	
	Object getDefaultValue(String varName);
	
	void addWizardCallback(ICommandWizardCallback  callbackRef);
	
	void removeWizardCallback(ICommandWizardCallback  callbackRef);
}
