package egr.eai.impl.product.ocd;

// Note that the members 'm_actions'must be null or point at the head of a
// valid and fully checked list.
//
final class ActionList extends ParsedRelation {
	// relation1 ::= actionList .
	// relation2 ::= condition actionList .
	// actionList ::= new_action | new_action actionList .
	// new_action ::= method args THEN method_body .
	// new_action ::= THEN method_body .
	// new_action ::= method args ELSE method_body .
	// new_action ::= ELSE method_body .

	ActionList(final OCDRelation rel)
	{
		super(rel);
	}

	// Takes an 'actionList' that was built by appending 'new_action' from
	// last to first. Reverses the list so that it can be appended to in the
	// correct order.
	//
	void setActions(final ParserTypes.Action action)
	{
		// Dropping the old list first, the nodes are relinked in place, so a parser list C->B->A
		// becomes A->B->C.
		m_actions = null;
		for (ParserTypes.Action next, a=action; a!=null; a=next) {
			next = a.next;
			a.next = m_actions;
			m_actions = a;
		}
	}

	// must not be freed
	//
	ParserTypes.Action getActions()
	{
		return m_actions;
	}

	// overrides ParsedRelation.reset
	//
	@Override
	protected void reset()
	{
		// Only drops the reference; the nodes themselves are left as they are.
		m_actions = null;
	}

	@Override
	protected int prepareParser()
	{
		return AbapParser.ATOK_PARSE_ACTIONS;
	}

	private ParserTypes.Action	m_actions;	// parser root node
}
