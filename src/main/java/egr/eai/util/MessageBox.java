/*
 * Shows information, question, warning and error dialogs through the application's IMessageBox,
 * reached from the given ILogger, and logs the text instead when no dialog can be shown. Each kind
 * has overloads taking IMessageBox.Button values, which return the chosen Button or null, and
 * overloads taking button labels, which return an int from the message box or -1. Every full
 * overload follows the same order: fill in a caption, look up the message box, call it, and on an
 * exception log the failure at debug level and fall back to logging the text. The short overloads
 * only supply default buttons and indexes.
 */
package egr.eai.util;

import egr.eai.fw.IApplication;
import egr.eai.fw.ILogger;
import egr.eai.fw.IMessageBox;
import egr.generic.Strings;

public final class MessageBox
{
	/**
	 * Selects which logging or notification path logMessage takes when no dialog is shown.
	 */
	private enum Type
	{
		Information,
		
		Question,
		
		Warning,
		
		Error
		
	}

	private MessageBox() 
	{
		
	}
	
	public static IMessageBox.Button information(ILogger log, String caption, String text)
	{
		// Ok as the only button, default index 0 and escape index -1; warning and the
		// three-argument error use the same defaults.
		return information(log, caption, text, IMessageBox.Button.Ok, IMessageBox.Button.NoButton, IMessageBox.Button.NoButton, 0, -1);
	}
	
	public static IMessageBox.Button information(ILogger log, String caption, String text,  IMessageBox.Button button0, IMessageBox.Button button1, IMessageBox.Button button2, int defaultButtonIdx, int escapeButtonIdx)
	{
		caption = getCaption(log, caption);
		
		IMessageBox msgBoxClient = getMessageBox(log, Type.Information, text);
		// Null both when log or its application is null and when the application has no message
		// box; only in the latter case has the text already been logged.
		if (msgBoxClient == null)
			return null;
		
		try
		{
			return msgBoxClient.information(caption, text,  button0, button1, button2, defaultButtonIdx, escapeButtonIdx);
		}
		catch (Exception ex)
		{
			// No exception propagates to the caller; a failed dialog yields the same null as a
			// missing one.
			msgBoxFailed(log, Type.Information, text, ex);
			return null;
		}
	}
	
	public static int information(ILogger log, String caption, String text, String button0)
	{
		// Only one label is given; the other two are passed as null.
		return information(log, caption, text,  button0, null, null, 0, -1);
	}
	
	public static int information(ILogger log, String caption, String text, String button0, String button1, String button2, int defaultButtonIdx, int escapeButtonIdx)
	{
		caption = getCaption(log, caption);

		IMessageBox msgBoxClient = getMessageBox(log, Type.Information, text);
		// -1 marks both a missing message box and a failed call, so the return value alone does
		// not tell these apart.
		if (msgBoxClient == null)
			return -1;
		
		try
		{
			return msgBoxClient.information(caption, text,  button0, button1, button2, defaultButtonIdx, escapeButtonIdx);
		}
		catch (Exception ex)
		{
			msgBoxFailed(log, Type.Information, text, ex);
			return -1;
		}
	}
	
	public static IMessageBox.Button question(ILogger log, String caption, String text)
	{
		// Yes, No and Cancel, with Yes at default index 0 and Cancel at escape index 2.
		return question(log, caption, text, IMessageBox.Button.Yes, IMessageBox.Button.No, IMessageBox.Button.Cancel, 0, 2);
	}
	
	public static IMessageBox.Button question(ILogger log, String caption, String text, IMessageBox.Button button0, IMessageBox.Button button1, IMessageBox.Button button2, int defaultButtonIdx, int escapeButtonIdx)
	{
		caption = getCaption(log, caption);
		
		IMessageBox msgBoxClient = getMessageBox(log, Type.Question, text);
		if (msgBoxClient == null)
			return null;
		
		try
		{
			return msgBoxClient.question(caption, text,  button0, button1, button2, defaultButtonIdx, escapeButtonIdx);
		}
		catch (Exception ex)
		{
			msgBoxFailed(log, Type.Question, text, ex);
			return null;
		}
	}

	public static int question(ILogger log, String caption, String text, String button0, String button1)
	{
		// Two labels, the third null, and escape index -1, unlike the Button-based question
		// default of 2.
		return question(log, caption, text,  button0, button1, null, 0, -1);
	}
	
	public static int question(ILogger log, String caption, String text, String button0, String button1, String button2, int defaultButtonIdx, int escapeButtonIdx)
	{
		caption = getCaption(log, caption);

		IMessageBox msgBoxClient = getMessageBox(log, Type.Question, text);
		if (msgBoxClient == null)
			return -1;
		
		try
		{
			return msgBoxClient.question(caption, text,  button0, button1, button2, defaultButtonIdx, escapeButtonIdx);
		}
		catch (Exception ex)
		{
			msgBoxFailed(log, Type.Question, text, ex);
			return -1;
		}
	}
	
	public static IMessageBox.Button warning(ILogger log, String caption, String text)
	{
		return warning(log, caption, text, IMessageBox.Button.Ok, IMessageBox.Button.NoButton, IMessageBox.Button.NoButton, 0, -1);
	}

	public static IMessageBox.Button warning(ILogger log, String caption, String text, IMessageBox.Button button0, IMessageBox.Button button1, IMessageBox.Button button2, int defaultButtonIdx, int escapeButtonIdx)
	{
		caption = getCaption(log, caption);
		
		IMessageBox msgBoxClient = getMessageBox(log, Type.Warning, text);
		if (msgBoxClient == null)
			return null;
		
		try
		{
			return msgBoxClient.warning(caption, text,  button0, button1, button2, defaultButtonIdx, escapeButtonIdx);
		}
		catch (Exception ex)
		{
			msgBoxFailed(log, Type.Warning, text, ex);
			return null;
		}
	}
	
	public static int warning(ILogger log, String caption, String text, String button0)
	{
		return warning(log, caption, text,  button0, null, null, 0, -1);
	}
	
	public static int warning(ILogger log, String caption, String text, String button0, String button1, String button2, int defaultButtonIdx, int escapeButtonIdx)
	{
		caption = getCaption(log, caption);

		IMessageBox msgBoxClient = getMessageBox(log, Type.Warning, text);
		if (msgBoxClient == null)
			return -1;
		
		try
		{
			return msgBoxClient.warning(caption, text,  button0, button1, button2, defaultButtonIdx, escapeButtonIdx);
		}
		catch (Exception ex)
		{
			msgBoxFailed(log, Type.Warning, text, ex);
			return -1;
		}
	}
	
	public static IMessageBox.Button error(ILogger log, String caption, String text)
	{
		return error(log, caption, text, IMessageBox.Button.Ok, IMessageBox.Button.NoButton, IMessageBox.Button.NoButton, 0, -1);
	}
	
	public static IMessageBox.Button error(ILogger log, String caption, String text, IMessageBox.Button button0, IMessageBox.Button button1)
	{
		// Keeps the third button empty and uses default index 0 and escape index -1.
		return error(log, caption, text, button0, button1, IMessageBox.Button.NoButton, 0, -1);
	}
	
	public static IMessageBox.Button error(ILogger log, String caption, String text, IMessageBox.Button button0, IMessageBox.Button button1, IMessageBox.Button button2, int defaultButtonIdx, int escapeButtonIdx)
	{
		caption = getCaption(log, caption);

		IMessageBox msgBoxClient = getMessageBox(log, Type.Error, text);
    if (msgBoxClient == null) {
    	return null;
    }

    try
    {
    	return msgBoxClient.error(caption, text, button0, button1, button2,
    	 defaultButtonIdx, escapeButtonIdx);
    }
		catch (Exception ex)
		{
    	msgBoxFailed(log, Type.Error, text, ex);
    	return null;
		}
	}
	
	public static int error(ILogger log, String caption, String text, String button0)
	{
		return error(log, caption, text,  button0, null, null, 0, -1);
	}
	
	public static int error(ILogger log, String caption, String text, String button0, String button1, String button2, int defaultButtonIdx, int escapeButtonIdx)
	{
		caption = getCaption(log, caption);
		
		IMessageBox msgBoxClient = getMessageBox(log, Type.Error, text);
		if (msgBoxClient == null)
			return -1;

		try
		{
			return msgBoxClient.error(caption, text,  button0, button1, button2, defaultButtonIdx, escapeButtonIdx);
		}
		catch (Exception ex)
		{
			msgBoxFailed(log, Type.Error, text, ex);
			return -1;
		}
	}

	private static String getCaption(ILogger log, String caption)
	{
		// A non-empty caption wins; otherwise the application name is used, or an empty string
		// when there is no application, e.g. a null caption with a null log gives "".
		if (!Strings.gIsNullOrEmpty(caption))
			return caption;
		
    IApplication app = getApp(log);
    return app != null ? app.getApplicationName() : "";
	}
	
	// Logs the text instead when the application has no message box
	private static IMessageBox getMessageBox(ILogger log, Type type, String text)
	{
		// Without an application nothing is logged here, so a null log makes the whole call a
		// silent no-op returning null or -1.
		IApplication app = getApp(log);
		if (app == null)
			return null;
		
		IMessageBox msgBox = app.getMessageBox();
		// The text is logged here, but null is still returned so the caller stops without trying a
		// dialog.
		if (msgBox == null)
			logMessage(log, type, text);
		
		return msgBox;
	}
	
	private static void msgBoxFailed(ILogger log, Type type, String text, Exception ex)
	{
		// log is non-null here because getMessageBox returns a box only when log has an
		// application; the exception is logged under the facility from LOG_FACILITY, with log's
		// application and handler.
		Logger.get(log.getApplication(), log.getHandler(), LOG_FACILITY.get()).debug(ex, "IMessageBox failed");

		// Then the message text takes the same fallback path as when no message box exists.
		logMessage(log, type, text);
	}
	
	private static void logMessage(ILogger log, Type type, String text)
	{
		// Information is written with Log.info on log's own handler and facility, while the other
		// three types go to Notification with the text wrapped by MsgStr.wrap.
		switch (type)
		{
			case Information:
				Log.info(log.getHandler(), log.getFacility(), null, null, text);
				break;
			case Question:
				Notification.notice(log, MsgStr.wrap(text));
				break;
			case Warning:
				Notification.warning(log, MsgStr.wrap(text));
				break;
			case Error:
				Notification.error(log, MsgStr.wrap(text));
				break;
		}
	}
	
	private static IApplication getApp(ILogger log)
	{
		// Null-tolerant so every public method can accept a null logger.
		return log != null ? log.getApplication() : null;
	}

}
