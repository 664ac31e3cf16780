/*
 * Service for looking up manufacturer info, manufacturer data and concern data by manufacturer.
 */
package egr.eai.dsr;

import egr.eai.fw.IService;

import java.util.List;

public interface IManufacturerDatabase extends IService {

	/**
	 * Flag bits for getManufacturerInfo. LOOKUP_COMM_MANU is zero, so it applies when no bit is
	 * set, and the other two flags use bits 5 and 4 and combine with OR, for example 32 | 16 = 48.
	 */
	static final int LOOKUP_COMM_MANU = 0;
	static final int LOOKUP_OFML_MANU = 1 << 5;
	static final int CREATE_INFO = 1 << 4;

	IManufacturerInfo getManufacturerInfo(String manufacturerId, int flags);

	List<String> getManufacturerIds() throws ManufacturerDatabaseException;

	/**
	 * Shorthand that calls the two-argument form with create set to false.
	 */
	default IManufacturerData getManufacturerData(String manufacturer) throws ManufacturerDatabaseException {
		return getManufacturerData(manufacturer, false);
	}

	IManufacturerData getManufacturerData(String manufacturer, boolean create)
			throws ManufacturerDatabaseException;

	IConcernData getConcernData(String manufacturerId) throws ManufacturerDatabaseException;
}
