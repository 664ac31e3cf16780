/*
 * Exception for GLDF export failures; its four constructors pass the message, any replacement
 * arguments and an optional cause straight to EAIException.
 */
package egr.eai.product.gldf;

import egr.eai.exceptions.EAIException;

public class GLDFException extends EAIException
{
	private static final long serialVersionUID = -7075085536174656440L;
	
	public GLDFException(String msg)
	{
		super(msg);
	}
	
	public GLDFException(String msg,Object... msgReplacements)
	{
		super(msg,msgReplacements);
	}

	public GLDFException(Throwable exCause,String msg)
	{
		super(exCause,msg);
	}
	
	public GLDFException(Throwable exCause,String msg,Object... msgReplacements)
	{
		super(exCause,msg,msgReplacements);
	}
}
