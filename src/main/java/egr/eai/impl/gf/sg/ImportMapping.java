package egr.eai.impl.gf.sg;

class ImportMapping extends AutoMapping
{
    // should only be used when importing/converting file formats

    private boolean m_perFaceVerts = false;

    ImportMapping()
    {
	super(false);
	// Replaces the Auto vector built by the super constructor, so Import params carry no parameter
	// values.
	m_params.set(Type.Import);
    }

    @Override
    public ImportMapping clone()
    {
	return (ImportMapping)super.clone();
    }

    @Override
    boolean perFaceVerts()
    {
	throw new UnsupportedOperationException();	    // TODO implement function
    }

    final void setPerFaceVerts(boolean enable)
    {
	m_perFaceVerts = enable;
    }
}
