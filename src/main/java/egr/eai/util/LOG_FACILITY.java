package egr.eai.util;

import egr.eai.fw.LogFacility;

//-------------------------------- PUBLIC SECTION ---------------------------------------------------

final class LOG_FACILITY
	{
	//-------------------------------- nested type section ----------------------------------------------

	//-------------------------------- constants section ------------------------------------------------

	//-------------------------------- class variables section --------------------------------------------

	private static final LogFacility s_facility = LogFacility.get(LOG_FACILITY.class);

	//-------------------------------- constructors section -----------------------------------------------

	private LOG_FACILITY()
		{
		}

	//-------------------------------- public methods section ---------------------------------------------

	static LogFacility get()
		{
		// Returns the LogFacility created once, at class initialization, for LOG_FACILITY.class.
		// Every call returns that same instance. The class is package-private, so only code in
		// this package can reach it.
		return s_facility;
		} // get

	//-------------------------------- package methods section --------------------------------------------

	//-------------------------------- protected methods section ------------------------------------------

	//-------------------------------- private methods section ------------------------------------------

	//-------------------------------- private classes, records section -----------------------------------

	//-------------------------------- properties section ---------------------------------------------------

	//-------------------------------- class variables section -------------------------------------------------

	//-------------------------------- class initializer section -----------------------------------------------

	//-------------------------------- instance variables section ---------------------------------------------

	} // LOG_FACILITY
