package egr.eai.impl.product.ocd;

final class Condition extends ParsedRelation {
	// relation ::= condition .
	// condition ::= expr OR expr .
	// condition ::= expr IMPLIES expr .

	Condition(final OCDRelation rel)
	{
		super(rel);
	}

	void storeCondition(final ParserTypes.Expr e)
	{
		m_cond = e;
	}

	// must not be freed
	//
	ParserTypes.Expr getCondition()
	{
		// Null before storeCondition and after reset.
		return m_cond;
	}

	// overrides ParsedRelation.reset
	//
	@Override
	protected void reset()
	{
		m_cond = null;
	}

	@Override
	protected int prepareParser()
	{
		return AbapParser.ATOK_PARSE_CONDITION;
	}

	private ParserTypes.Expr	m_cond;		// parser root node
}
