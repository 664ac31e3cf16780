/*
 * A file-definition reference for the header's logo whose content category is image; clone only
 * narrows the return type.
 */
package egr.eai.impl.product.gldf.model.header;

import egr.eai.impl.product.gldf.model.types.FileDefinitionReference;

public final class ManufacturerLogo extends FileDefinitionReference<ManufacturerLogo>
{
	@Override
	public ManufacturerLogo clone()
	{
		return super.clone();
	}

	@Override
	protected String getContentCategory()
	{
		return "image";
	}

	public static final String TAG_NAME = "ManufacturerLogo";
}
