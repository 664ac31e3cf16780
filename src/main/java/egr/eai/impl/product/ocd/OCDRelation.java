/*
 * Holds the code of one named relation and parses it on demand into a constraint, an action list
 * or a condition. Each form is parsed at most once and cached, and the getters are synchronized so
 * concurrent callers share one parse.
 */
package egr.eai.impl.product.ocd;

import egr.eai.fw.IApplication;
import egr.eai.product.ocd.DataAccessException;
import egr.eai.product.ocd.OCDParseException;

final class OCDRelation
{
	private final OCDProductDb m_prodDb;
	private final String m_name;
	
	/**
	 * Changing the code with _setCode does not clear forms already parsed and cached.
	 */
	private String m_code;
	private Constraint m_constr;
	private ActionList m_actList;
	private Condition m_cond;
	
	OCDRelation(OCDProductDb prodDb, String name)
	{
		assert prodDb != null;
		assert name != null;
		
		m_prodDb=prodDb; m_name=name;
		m_code="";
		m_constr=null; m_actList=null; m_cond=null;
	}
	
	OCDProductDb getProductDb() { return m_prodDb; }
	
	String getName() { return m_name; }
	String getCode() { return m_code; }
	
	void _setCode(String code) { assert code != null; m_code=code; }
	
	synchronized Constraint getParsedConstraint() throws OCDParseException, DataAccessException
	{
		// A parse that throws leaves the field null, so the next call parses again.
		if (m_constr==null)
		{
			Constraint constr=new Constraint(this);
			constr.parse(); // throws
			m_constr=constr; // only when parsing succeeded!
		}
		return m_constr;
	}
	
	synchronized ActionList getParsedActionList() throws OCDParseException, DataAccessException
	{
		if (m_actList==null)
		{
			ActionList actList=new ActionList(this);
			actList.parse(); // throws
			m_actList=actList; // only when parsing succeeded!
		}
		return m_actList;
	}
	
	synchronized Condition getParsedCondition() throws OCDParseException, DataAccessException
	{
		if (m_cond==null)
		{
			Condition cond=new Condition(this);
			cond.parse(); // throws
			m_cond=cond; // only when parsing succeeded!
		}
		return m_cond;
	}

	
	/**
	 * @return the application of the product database
	 */
	private IApplication getApp() { return m_prodDb.getApp(); }

}
