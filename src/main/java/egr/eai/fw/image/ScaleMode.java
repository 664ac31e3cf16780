/*
 * Lists the three modes taken by the image scaling methods.
 */
package egr.eai.fw.image;

public enum ScaleMode
{
	Free,
	Min,
	Max
}
