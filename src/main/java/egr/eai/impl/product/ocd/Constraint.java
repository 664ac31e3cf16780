package egr.eai.impl.product.ocd;

import egr.eai.product.PropId;
import egr.generic.Algorithm;
import egr.generic.Pair;
import egr.generic.Strings;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;

/**
 * Holds the object declarations, condition, restrictions and inferences of one relation, and
 * indexes their aliases for lookup.
 */
final class Constraint extends ParsedRelation {

	Constraint(final OCDRelation rel)
	{
		super(rel);
		// Maps a class alias to its declared class IDs, and a property alias to its class alias
		// and property name.
		m_classVars = new HashMap<>(4);
		m_propVars  = new HashMap<>(16);
	}

	@Override boolean isConstraint()
	{
		return true;
	}

	// Resolves a property class variable 'varName' by looking through the
	// object declaration of this constraint for the first entry of 'classVars'
	// which also appears in the list passed through 'classIds'.
	//
	// Returns the resolved class ID, or null if the lookup failed.
	//
	@Override String resolveClassVar(final String varName, final List<String> classIds)
	{
		final ArrayList<String> classVars = m_classVars.get(varName);

		if (classVars != null) {
			for (String cv: classVars) {
				// Matching is case-insensitive and the first declared class wins; the declared
				// spelling is returned, not the one from classIds.
				if (Algorithm.gFindIf(classIds, Strings.gEqualIgnoreCasePredicate(cv)) != -1)
					return cv;
			}
		}

		return null;
	}

	// Resolves the alias of a property variable. Returns the property ID of
	// that variable, as declared by this constraint or null if the lookup
	// fails.
	//
	@Override PropId resolvePropertyVar(final String varName, final List<String> classIds)
	{
		// Two steps: property alias to class alias, then class alias against classIds. E.g. "w"
		// declared as (c, WIDTH) with c over [A, B] and classIds [b] gives PropId("B", "WIDTH").
		final Pair<String, String> entry = m_propVars.get(varName);

		if (entry==null)
			return null;

		final String classId  = entry.getFirst();
		final String propName = entry.getSecond();
		final String classVar = resolveClassVar(classId, classIds);

		return classVar == null ? null : new PropId(classVar, propName);
	}

	void setObjectDeclarations(final ParserTypes.ObjDecl io)
	{
		// The nodes are relinked in place, reversing the parser's order.
		m_objectDecls = null;

		// parser generates list in reverse order
		//
		for (ParserTypes.ObjDecl next, decl=io; decl!=null; decl=next) {
			next = decl.next;
			decl.next = m_objectDecls;
			m_objectDecls = decl;
		}

		// build index
		//
		final HashSet<String> usedVars = new HashSet<>();

		for (ParserTypes.ObjDecl decl=m_objectDecls; decl!=null; decl=decl.next) {
			final String classVar = decl.varName();

			// check class variable for redeclaration
			//
			if (!usedVars.add(classVar)) {
				log().warn("redeclaration of '%s' in relation '%s' of '%s'",
						   classVar, getName(), getProductDb().getPackageId());
				continue;
			}
			// otherwise: OK

			// index property classes
			//
			for (int i=0, n=decl.numPropClasses(); i<n; ++i) {
				final String classId = decl.propClass(i);
				ArrayList<String> classVars = m_classVars.get(classVar);

				if (classVars == null) {
					classVars = new ArrayList<>(4);
					m_classVars.put(classVar, classVars);
				}
				classVars.add(classId);
			}

			// now process property declarations
			//
			for (ParserTypes.PropDecl prop=decl.propDecls(); prop!=null; prop=prop.next) {
				final String propVar   = prop.varName();
				final String propName  = prop.propName();

				// check property variable for redeclaration
				//
				if (!usedVars.add(propVar)) {
					log().warn("redeclaration of '%s' in relation '%s' of '%s'",
							   	propVar, getName(), getProductDb().getPackageId());
					continue;
				}
				m_propVars.put(propVar, new Pair<>(classVar, propName));
			}
		}
	}

	void setCondition(final ParserTypes.Expr condition)
	{
		m_condition = condition;
	}

	void setRestrictions(final ParserTypes.Restriction r)
	{
		m_restrictions = null;

		// parser generates list in reverse order
		//
		for (ParserTypes.Restriction next, restr=r; restr!=null; restr=next) {
			next = restr.next;
			restr.next = m_restrictions;
			m_restrictions = restr;
		}

		// a TABLE must not be mixed with other restrictions
		//
		ParserTypes.Restriction previous;
		// The first restriction decides. A leading TABLE drops everything after it, so [T, R1]
		// becomes [T]; otherwise every TABLE is unlinked, so [R1, T, R2] becomes [R1, R2].
		if ((previous=m_restrictions) != null) {
			ParserTypes.Restriction current=previous.next;

			if (previous.table() != null) {
				if (current != null) {
					// TABLE must be the last restriction; warn about all restrictions following that table
					//
					log().warn("ignoring restriction(s) after TABLE in relation '%s' of '%s'",
							   getName(), getProductDb().getPackageId());
					previous.next = null;
				}
			} else {
				// The list starts with a restriction: drop every TABLE that
				// follows and warn once.
				//
				boolean warned = false;
				while (current != null) {
					if (current.table() == null) {
						previous = current;
						current = current.next;
					} else {
						if (!warned) {
							warned = true;
							log().warn("ignoring TABLE(s) after restriction in relation '%s' of '%s'",
									   getName(), getProductDb().getPackageId());
						}
						// previous stays on the last kept node while current moves past the
						// dropped TABLE.
						previous.next = current = current.next;
					}
				}
			}
		}
	}

	void setInferences(final ParserTypes.Inference i)
	{
		m_inferences = null;

		// parser generates list in reverse order
		//
		for (ParserTypes.Inference next, inf=i; inf!=null; inf=next) {
			next = inf.next;
			inf.next = m_inferences;
			m_inferences = inf;
		}
	}

	// may be null
	//
	ParserTypes.ObjDecl getObjectDeclarations()
	{
		return m_objectDecls;
	}

	// may be null
	//
	ParserTypes.Expr getCondition()
	{
		return m_condition;
	}

	// may be null
	//
	ParserTypes.Restriction getRestrictions()
	{
		return m_restrictions;
	}

	// may be null
	//
	ParserTypes.Inference getInferences()
	{
		return m_inferences;
	}

	boolean hasInferences()
	{
		return m_inferences != null;
	}

	// overrides ParsedRelation.reset
	//
	@Override
	protected void reset()
	{
		m_objectDecls     = null;
		m_condition       = null;
		m_restrictions    = null;
		m_inferences	  = null;
		// setObjectDeclarations only adds to the alias maps; clearing them here keeps old aliases
		// out of a re-parse.
		m_classVars.clear();
		m_propVars.clear();
	}

	@Override
	protected int prepareParser()
	{
		return AbapParser.ATOK_PARSE_CONSTRAINT;
	}

	/*
	Both overrides of isXxxVar generate a warning
	if the variable is not found.
	*/
	@Override
	protected boolean isClassVar(final String varName)
	{
		// Scans the declaration list, not m_classVars, so an alias skipped during indexing still
		// counts; every miss logs a warning.
		for (ParserTypes.ObjDecl decl=m_objectDecls; decl!=null; decl=decl.next) {
			if (varName.equals(decl.varName()))
				return true;
		}

		log().warn("'%s' has not been declared as a property class alias in relation '%s' of '%s'",
				   varName, getRelation().getName(), getProductDb().getPackageId());
		return false;
	}

	@Override
	protected boolean isPropVar(final String varName)
	{
		// Scans every object declaration's property list, not m_propVars, so aliases skipped
		// during indexing still count; every miss logs a warning.
		for (ParserTypes.ObjDecl obj=m_objectDecls; obj!=null; obj=obj.next) {
			for (ParserTypes.PropDecl decl=obj.propDecls(); decl!=null; decl=decl.next) {
				if (varName.equals(decl.varName()))
					return true;
			}
		}

		log().warn("'%s' has not been declared as a property alias in relation '%s' of '%s'",
				   varName, getRelation().getName(), getProductDb().getPackageId());
		return false;
	}


	private ParserTypes.ObjDecl 		m_objectDecls;  // parser root node
	private ParserTypes.Expr 			m_condition;	// parser root node
	private ParserTypes.Restriction 	m_restrictions;	// parser root node
	private ParserTypes.Inference		m_inferences;   // leads to dedVars

	private final HashMap<String, ArrayList<String>>		m_classVars;
	private final HashMap<String, Pair<String, String>> 	m_propVars;	// [0]: class var, [1]: prop id
}
