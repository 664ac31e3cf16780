package egr.eai.project.store;

import egr.generic.NullArgumentException;

import java.nio.file.Path;

////////////////////////////////////////////////////////////////////////////////////////////////
//                                                                                            //
//                              P R O J E C T   B A C K U P                                   //
//                                                                                            //
////////////////////////////////////////////////////////////////////////////////////////////////

/**
 * {@code ProjectBackup} represents the backup of a project that is about
 * to be deleted and contains the project data as well as an OBK backup
 * of the project configuration KBs.
 */

public final class ProjectBackup {

	/********************************************************************************************
	 *                                    MEMBER VARIABLES
	 ********************************************************************************************/
	
	/**
	 * The project data of the project being backed up.
	 */
	
	private final IStoredProjectData m_projData;
	
	/**
	 * The path to the OBK file containing the configuration KBs of this project.
	 */
	
	private final Path m_obkPath;

	/********************************************************************************************
	 *                                      CONSTRUCTOR
	 ********************************************************************************************/
	
	public ProjectBackup(final IStoredProjectData projData, final Path obkPath)
	{
		// Both parts are required, so a backup always has project data and an OBK path. The path
		// is not checked for existence here.
		if( projData == null )
			throw new NullArgumentException("projData");
		
		if( obkPath == null )
			throw new NullArgumentException("obkPath");
		
		m_projData = projData;
		m_obkPath  = obkPath;
	}
	
	/********************************************************************************************
	 *                                     PUBLIC ACCESS METHODS
	 ********************************************************************************************/
	
	/**
	 * Returns the project data of the project that is backed up.
	 */
	
	public IStoredProjectData getProjectData( ) { return m_projData; }
	
	/**
	 * Returns the path of the OBK backup file.
	 */
	
	public Path getOBKPath( ) { return m_obkPath; }
}
