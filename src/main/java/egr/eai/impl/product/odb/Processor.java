package egr.eai.impl.product.odb;

import egr.eai.dsr.IPackage;
import egr.eai.dsr.PackageNotFoundException;
import egr.eai.fw.IApplication;
import egr.eai.fw.ILogger;
import egr.eai.product.odb.ODBException;
import egr.eai.util.CatalogId;
import egr.eai.util.Logger;
import egr.eai.util.ORI;
import egr.eai.util.PackageId;
import egr.generic.Algorithm;
import egr.generic.NullArgumentException;
import egr.generic.gdr.GDRString;
import egr.generic.gdr.GDRValue;
import egr.generic.rpn.RpnEval;
import egr.generic.rpn.RpnException;
import egr.generic.rpn.RpnValue;

import java.text.ParseException;
import java.util.Map;

/**
 * Base class for all ODB processors.
 * <p>
 * A processor wraps an RPN evaluator and an ODB
 * and extends the evaluator by several helper methods.
 * To get the evaluator, invoke the {@link #getRpnEval()} method.
 * To tell which ODB block this processor is operating on, 
 * the processor exposes several getters, including {@link #getOdbBlockORI()}.
 * 
 * @see #evalUserFunction(String)
 */
class Processor
{
	/**
	 * Application that has created this object.
	 * Set in the constructor.
	 */
	private final IApplication m_app;

	/**
	 * The ODB manager that was used to create this processor.
	 * Set in the constructor.
	 */
	private final OdbManager m_manager;

	/**
	 * Evaluator that is used internally by the processor.
	 * Set in the constructor.
	 */
	private final RpnEval m_rpnEval;

	/**
	 * The catalog ID used to access the current ODB.
	 * Set by {@link #initOdb(CatalogId, Map)} 
	 * and {@link #initOdb(CatalogId, ORI)}.
	 * <p>
	 * This member is initialized to <code>null</code> (in the declaration).
	 */
	private CatalogId m_catId = null;

	/**
	 * The ODB name.
	 * Set by {@link #initOdb(CatalogId, Map)} 
	 * and {@link #initOdb(CatalogId, ORI)}.
	 * <p>
	 * This member is initialized to <code>null</code> (in the declaration)
	 * and on the {@link #resetProcessor()}.
	 */
	private PackageId m_odbName = null;

	/**
	 * The ORI to the current ODB block.
	 * Set by {@link #initOdb(CatalogId, Map)} 
	 * and {@link #initOdb(CatalogId, ORI)}.
	 * <p>
	 * This member is initialized to <code>null</code> (in the declaration)
	 * and on the {@link #resetProcessor()}.
	 */
	private ORI m_odbBlockORI = null;

	/**
	 * Pointer to the current ODB instance.
	 * Set by {@link #initOdb(CatalogId, Map)} 
	 * and {@link #initOdb(CatalogId, ORI)}.
	 */
	private Odb m_odb;
	
	
	
	/**
	 * Initializes the generator.
	 * 
	 * @param app     The application that instantiated the generator.
	 * @param manager ODB manager that was used to instantiate the generator.
	 * @throws NullArgumentException One or more arguments are <code>null</code>.
	 */
	protected Processor(final IApplication app, final OdbManager manager)
	{
		if (app == null)
			throw new NullArgumentException("app");
		if (manager == null)
			throw new NullArgumentException("manager");
		m_app     = app;
		m_manager = manager;
		// Each processor owns its own evaluator; resetProcessor clears the evaluator's settings
		// but keeps the instance.
		m_rpnEval = new RpnEval();
	}



	/**
	 * The application that has instantiated this object.
	 */
	final IApplication getApp()
	{
		return m_app;
	}

	/**
	 * The application's logger.
	 */
	final ILogger log()
	{
		return Logger.get(m_app, LOG_FACILITY.get());
	}

	/**
	 * The catalog ID used to access the ODB.
	 */
	final CatalogId getCatalogId()
	{
		return m_catId;
	}

	/**
	 * The package ID of the ODB.
	 */
	final PackageId getOdbName()
	{
		return m_odbName;
	}

	/**
	 * The ORI to the particular ODB block.
	 */
	final ORI getOdbBlockORI()
	{
		return m_odbBlockORI;
	}

	/**
	 * Returns the top-most operand as a <code>boolean</code>
	 * and removes the operand from the stack (destructive read).
	 * <p>
	 * The value is considered false iff it is indistinguishable from zero,
	 * according to the {@link Algorithm#gCompare(double, double) global comparison}. 
	 * Otherwise it is considered true.
	 * 
	 * @throws RpnException The operand is not a number
	 *                      or there is no operand on the stack.
	 */
	protected boolean popBool() throws RpnException
	{
		return Algorithm.gCompare(popDbl(), 0) != 0;
	}

	/**
	 * Returns the top-most operand as an <code>int</code>
	 * and removes the operand from the stack (destructive read).
	 * 
	 * @throws RpnException The operand is not a number that can 
	 *                      be expressed as an integer, or
	 *                      there is no operand we can read.
	 */
	protected int popInt() throws RpnException
	{
		double num = popDbl();
		// The cast truncates fractions and clamps out-of-range values, so comparing back with the
		// original rejects both. For example, 2.5 becomes 2 and 3e9 becomes Integer.MAX_VALUE, and
		// neither equals its source. NaN becomes 0 and also fails the comparison.
		final int result = (int)num;
		if (result != num)
			throw new RpnException("type error (integer value expected)");
		return result;
	}

	/**
	 * Returns the top-most operand as a non-negative 32-bit integer
	 * and removes the operand from the stack (destructive read).
	 * 
	 * @throws RpnException The operand is not a number that can 
	 *                      be expressed as a 32-bit non-negative integer, or
	 *                      there is no operand we can read.
	 */
	protected long popUInt() throws RpnException
	{
		final double num = popDbl();
		// Negative operands are rejected before the mask is applied.
		if (num < 0)
			throw new RpnException("type error (non-negative integer value expected)");
		// The mask keeps the low 32 bits, so values of 2^32 and above change and fail the
		// comparison. For example, 4294967295 passes, while 4294967296 becomes 0 and is rejected.
		// Fractions fail the same way.
		final long result = ((long)num) & 0xFFFFFFFFL;
		if (result != num)
			throw new RpnException("type error (non-negative integer value expected)");
		return result;
	}

	/**
	 * Returns the top-most operand as a <code>double</code>
	 * and removes the operand from the stack (destructive read).
	 * 
	 * @throws RpnException The operand is not a number or
	 *                      there is no operand we can read.
	 */
	protected double popDbl() throws RpnException
	{
		final RpnValue val = popVal();

		// The operand is already popped at this point, so it is consumed even when this type check
		// throws.
		if (val.getType() != RpnValue.Type.Number)
			throw new RpnException("type error (expected number, got " + val.getTypeName() + ")");

		return val.getNumber();
	}

	/**
	 * Returns the top-most operand as a <code>String</code>
	 * and removes the operand from the stack (destructive read).
	 * 
	 * @throws RpnException The operand is not a string or
	 *                      there is no operand we can read.
	 */
	protected String popStr() throws RpnException
	{
		final RpnValue val = popVal();

		// As in popDbl, a wrongly typed operand is consumed before the error is raised.
		if (val.getType() != RpnValue.Type.String)
			throw new RpnException("type error (expected string, got " + val.getTypeName() + ")");

		return val.getString();
	}

	/**
	 * Returns the top-most operand through simple assignment.
	 * The operand is removed from the stack and returned.
	 * No conversion is made.
	 * 
	 * @throws RpnException There is no operand we can read.
	 */
	protected RpnValue popVal() throws RpnException
	{
		return m_rpnEval.pop();
	}

	/**
	 * Pops specified number of operands and returns them as an array.
	 * 
	 * @param count Number of elements to pop.
	 * @throws RpnException The operands can't be popped.
	 */
	protected RpnValue[] popVec(final int count) throws RpnException
	{
		return m_rpnEval.pop(count);
	}

	/**
	 * Pushes a new value on top of our RPN stack.
	 */
	protected void push(double num)
	{
		m_rpnEval.push(new RpnValue(num));
	}

	/**
	 * Pushes a new string on top of our RPN stack.
	 */
	protected void push(String str)
	{
		m_rpnEval.push(new RpnValue(str));
	}



	/**
	 * Returns the ODB manager that was used to instantiate this processor.
	 */
	protected final OdbManager getManager()
	{
		return m_manager;
	}

	/**
	 * Returns the RPN evaluator that is used internally by this processor.
	 */
	protected final RpnEval getRpnEval()
	{
		return m_rpnEval;
	}

	/**
	 * Sets properties of the current ODB.
	 * The ODB block is taken from the <code>ODB_NAME</code> entry of the ODB info,
	 * which must be a qualified OFML name.
	 * 
	 * @param catId   The catalog ID used to access the ODB.
	 * @param odbInfo ODB info that has been loaded from the "master" ODB block.
	 * @throws ODBException The ODB name is missing or invalid, or the ODB can't be opened.
	 * @throws PackageNotFoundException
	 */
	protected void initOdb(final CatalogId catId, final Map<String, GDRValue> odbInfo)
		throws ODBException, PackageNotFoundException
	{
		GDRValue val;
		GDRString gstr;
		String str;

		val = odbInfo.get("ODB_NAME");
		// ODB_NAME must be present and must be a string; either failure ends as ODBException.
		if (val == null)
			throw new ODBException("ODB info lacks ODB_NAME");
		gstr = val.asString();
		if (gstr == null)
			throw new ODBException("ODB_NAME is not a string");
		str = gstr.getString();

		final ORI odbBlock;
		try
		{
			odbBlock = ORI.parse(str);
			// Only absolute names with the OFML scheme are accepted. This ODBException is not
			// caught by the ParseException handler below and propagates as is, as do exceptions
			// from the second initOdb.
			if (odbBlock.getScheme() != ORI.Scheme.OFML || odbBlock.isRelative())
				throw new ODBException("ODB block name is not a qualified name (%s)", str);

			initOdb(catId, odbBlock);
		}
		catch (final ParseException e)
		{
			throw new ODBException(e, "name of ODB block is not a fully qualified name (%s)", str);
		}
	}

	/**
	 * Sets properties of the current ODB and ODB block.
	 * This method tries to open the ODB specified by the ORI. 
	 * If that fails, the processor is reset.
	 * 
	 * @param catId The catalog ID used to access the ODB.
	 * @param odb   The ORI for the ODB block to open.
	 * @throws ODBException The ODB can't be opened.
	 * @throws PackageNotFoundException
	 */
	protected void initOdb(final CatalogId catId, final ORI odb)
		throws ODBException, PackageNotFoundException
	{
		boolean success = false;

		try
		{
			// The fields are assigned before the ODB is acquired, so the error message below can
			// name the package. On any failure, the finally block resets them again.
			m_catId = catId;
			m_odbName = odb.getPackageId();
			m_odbBlockORI = odb;
			m_odb = m_manager.acquireDatabase(m_odbName);
			success = true;
		}
		catch (final ODBException e)
		{
			// The message is built before the finally block runs, so it still shows m_odbName from
			// before the reset clears it.
			throw new ODBException(e, "can't open ODB %s", m_odbName);
		}
		finally
		{
			// The flag also covers PackageNotFoundException and runtime exceptions, which have no
			// catch here. On failure, m_odb still refers to any previously acquired ODB, and the
			// reset releases it.
			if (!success)
				resetProcessor();
		}
	}

	protected final Odb getOdb()
	{
		return m_odb;
	}

	/**
	 * Returns the package of the ODB this processor is working with.
	 */
	protected final IPackage getOdbPackage()
	{
		return m_odb.getPackage();
	}

	/**
	 * Resets the processor.
	 * This method releases the current ODB and clears the following:
	 * <ul><li>expression name and extern functions of the RPN evaluator
	 *     <li>parameter set
	 *     <li><code>m_odbName</code>
	 *     <li>details of the current ODB block
	 * </ul>
	 */
	protected void resetProcessor()
	{
		// Only an acquired ODB is released; m_odb is null before the first successful initOdb and
		// after a reset.
		if (m_odb != null)
			m_manager.releaseDatabase(m_odb);

		final RpnEval rpnEval = m_rpnEval;
		rpnEval.resetExprName();
		rpnEval.setExternFuncs(null);
		rpnEval.setParamSet(null);
		// m_catId is not cleared here and keeps its last value.
		m_odbName = null;
		m_odbBlockORI = null;
		m_odb = null;
	}

	/**
	 * Evaluates an ODB function given by name.
	 * The function is read from the current ODB and evaluated by the RPN evaluator;
	 * external functions and the parameter set are not configured here.
	 * <p>
	 * The method calls internally
	 * {@link egr.generic.rpn.RpnEval#eval(String) eval(String)}.
	 * 
	 * @param func    The name of the function to evaluate.
	 * @throws RpnException The function can't be read or its evaluation failed.
	 */
	protected void evalUserFunction(final String func) throws RpnException
	{
		String funcDef;

		try
		{
			// Reading and evaluating are wrapped separately so the message tells a missing
			// function from one that fails. Both wrappers keep the cause and name the current
			// block.
			funcDef = m_odb.readFunction(func);
		}
		catch (final ODBException e)
		{
			throw new RpnException(e, "ODB block %s: can't find function '%s'", m_odbBlockORI, func);
		}

		try
		{
			m_rpnEval.eval(funcDef);
		}
		catch (final RpnException e)
		{
			throw new RpnException(e, "ODB block %s: error during evaluation of function '%s'", m_odbBlockORI, func);
		}
	}
}
