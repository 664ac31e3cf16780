/*
 * Names the three packed channel orders taken by the image pixel-color and scan-line methods.
 */
package egr.eai.fw.image;

//======================================================================================================================
// ColorFormat enumeration.
public enum ColorFormat // checkstyle: resume
{
	RGB,
	ARGB,
	RGBA
}
