/*
 * Declares the operations of a GLDF export: loading a template, setting languages, applying GLDF
 * info with product and variant data, and writing either product XML to a folder or a GLDF file
 * whose files are read through an ILocalFileResolver.
 */
package egr.eai.product.gldf;

import egr.eai.exceptions.ArgumentException;
import egr.eai.product.gldf.info.GLDFInfo;
import egr.epr.LanguageTag;
import egr.generic.LanguageTags;

import java.nio.file.Path;
import java.util.Optional;

public interface IGLDFExporter
{
	public void loadTemplate(Path gldfTemplate) throws GLDFException;
	
	public void setLanguages(LanguageTags languageTags,Optional<LanguageTag> defaultLanguageTag)
		throws ArgumentException;
	
	public void applyGLDFInfo(GLDFInfo gldfInfo,IProductData productData,IVariantData variantData)
		throws GLDFException;

	public void writeProductXML(Path outputFolder);
	
	public void writeGLDF(Path outputFile,ILocalFileResolver fileResolver,int modelId)
		throws ArgumentException, GLDFException;
}
