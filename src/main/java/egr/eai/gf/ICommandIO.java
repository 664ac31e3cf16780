/*
 * Contract for command input and output: linked to a manager IO object, it shows prompts, command
 * names and argument requests, echoes input and reports messages.
 */
package egr.eai.gf;

public interface ICommandIO
{
    void setCommandManagerIO(ICommandManagerIO a_ioRef);
    
    void newCommandPrompt();
    
    void setCommandName(String a_name);
    
    void nextArgument(int a_inputType, String a_prompt, Object a_default);
    
    void echoArg(String a_echoStr);
    
    void errorMessage(String a_errorStr);

    void warningMessage(String a_warningStr);
    
    void message(String a_msgStr);
    
    void setFocusToInput();
    
    boolean isVisible();
    
}
