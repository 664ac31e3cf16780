/*
 * Starts an external command-line process and drives it through a line-based text protocol over
 * its stdin and stdout. The process is the fapish executable from the application's bin directory.
 * Every method that sends a command is synchronized. It writes one command line through
 * writeCommand and then blocks in processOutput until an OK or failure line arrives. Meanwhile,
 * CALLBACK lines go to the registered listener sets and get a reply on stdin, and OUTPUT and
 * message lines go to notifications or the log. Reply payloads are parsed with the
 * next*ResponseValue helpers and callback arguments with the next*Arg helpers. Start-up options
 * can only be changed before initialize starts the process, and exit or an end of stdout tears the
 * process down through destroyProcess.
 */
package egr.eai.impl.fapi;

import egr.eai.fapi.AbnormalFApiShellTerminationEvent;
import egr.eai.fapi.CameraSetup;
import egr.eai.fapi.DataCategory;
import egr.eai.fapi.EGMFormat;
import egr.eai.fapi.FApiException;
import egr.eai.fapi.FApiShellCommandException;
import egr.eai.fapi.FApiShellException;
import egr.eai.fapi.FApiShellFactory;
import egr.eai.fapi.FApiShellIOException;
import egr.eai.fapi.FApiShellStateException;
import egr.eai.fapi.IDatabaseCallbacks;
import egr.eai.fapi.IFApiShell;
import egr.eai.fapi.IFormatUnitCallbacks;
import egr.eai.fapi.IInteractionCallbacks;
import egr.eai.fapi.IOutputCallbacks;
import egr.eai.fapi.IProgressCallbacks;
import egr.eai.fapi.IRenderCallbacks;
import egr.eai.fapi.ISystemCallbacks;
import egr.eai.fapi.IURLCallbacks;
import egr.eai.fapi.IViewCallbacks;
import egr.eai.fapi.ModeType;
import egr.eai.fapi.ProjectionMode;
import egr.eai.fapi.StateType;
import egr.eai.fapi.SystemCBFlag;
import egr.eai.fapi.UnitFormatType;
import egr.eai.fapi.VersionInfo;
import egr.eai.fw.ISession;
import egr.eai.types.Axis;
import egr.eai.types.Bounds3;
import egr.eai.types.Color;
import egr.eai.types.Size;
import egr.eai.types.Vector2;
import egr.eai.types.Vector3;
import egr.eai.types.VectorXZ;
import egr.eai.util.Funcs;
import egr.eai.util.ListenerSet;
import egr.eai.util.Logger;
import egr.eai.util.MsgStr;
import egr.eai.util.Notification;
import egr.epr.EPR;
import egr.generic.Base64;
import egr.generic.BooleanHolder;
import egr.generic.CType;
import egr.generic.DispRef;
import egr.generic.Flags;
import egr.generic.NullArgumentException;
import egr.generic.Pair;
import egr.generic.Strings;
import egr.generic.Triple;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.Writer;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.CharacterIterator;
import java.text.ParseException;
import java.text.ParsePosition;
import java.text.StringCharacterIterator;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

/**
 * Shell implementation on top of FApiBase, whose inherited session, FAPI encoding and log() are
 * used throughout. The private constructor means instances come only from the nested Factory. All
 * per-process state lives in the instance fields at the end of the class.
 */
class FApiShell
	extends FApiBase
	implements IFApiShell
{
	public static final class Factory
		extends FApiShellFactory
	{
		/**
		 * Builds a new shell for the given session and encoding and hands dispose to DispRef.wrap
		 * as the action paired with that instance. Releasing the reference can then end a running
		 * process and close the log file.
		 */
		@Override
		protected DispRef<IFApiShell> _newInstance( ISession session, Charset encoding ) {
			return DispRef.wrap( new FApiShell( session, encoding ), FApiShell::dispose );
		}
	}

	//
	// construction/destruction
	//

	private FApiShell( ISession session, Charset encoding ) {
		// The session supplies the root and bin directories and the event dispatcher. The encoding
		// is what getFApiEncoding later returns for the log file, the EPR_DEFAULT_CHARSET variable
		// and C-string decoding.
		super( session, encoding );
	}

	/**
	 * Synchronized so that teardown cannot interleave with a command that is still waiting in
	 * processOutput. A process that was never started, or has already ended, is skipped, and only
	 * the log writer is closed.
	 */
	private synchronized void dispose() {
		if( m_proc != null ) {
			// Passing false marks this as a deliberate shutdown, so destroyProcess posts no
			// abnormal-termination event.
			destroyProcess( false );
		}

		if( m_log != null ) {
			try {
				m_log.close();
			} catch( IOException ex ) {
				log().errp( ex, "failed to close FAPI-Shell log-file writer" );
			}
		}
	}

	//
	// process management
	//

	@Override
	public void setExitOnError( boolean flag ) {
		// While no process runs, the flag is stored freely. Once running, it has already been
		// passed to the process as -e or +e, so repeating the same value is accepted as a no-op
		// and a different value throws.
		if( m_proc == null ) {
			m_exitOnError = flag;
		} else if( m_exitOnError != flag ) {
			throw new IllegalStateException( "the exit-on-error flag can't be changed once the FAPI-shell has been started" );
		}
	}

	@Override
	public boolean getExitOnError() {
		return m_exitOnError;
	}

	/**
	 * The stored flag becomes -cb or +cb on the command line and also decides in processOutput
	 * whether OUTPUT lines go to output listeners. That is why it is frozen once the process has
	 * started.
	 */
	@Override
	public void setCallbacksEnabled( boolean flag ) {
		if( m_proc == null ) {
			m_enableCallbacks = flag;
		} else if( m_enableCallbacks != flag ) {
			throw new IllegalStateException( "the enable-callbacks flag can't be changed once the FAPI-shell has been started" );
		}
	}

	@Override
	public boolean getCallbacksEnabled() {
		return m_enableCallbacks;
	}

	@Override
	public void setCommandTimeout( int timeout ) {
		// Zero means no -cto option is passed at all, so zero is the default. Negative values are
		// rejected before the running-state check, so they throw IllegalArgumentException even
		// after start.
		if( timeout < 0 )
			throw new IllegalArgumentException( "cmdTimeout: must not be negative" );
		if( m_proc == null ) {
			m_cmdTimeout = timeout;
		} else if( m_cmdTimeout != timeout ) {
			throw new IllegalStateException( "the command timeout can't be changed once the FAPI-shell has been started" );
		}
	}

	@Override
	public int getCommandTimeout() {
		return m_cmdTimeout;
	}

	@Override
	public void setMaximumDataSegmentSize( long size ) {
		// -1 means no -mxdss option is passed. Zero and positive sizes are sent as given, and
		// anything below -1 is rejected. For example, 1048576 becomes "-mxdss 1048576" at the next
		// start.
		if( size < -1L )
			throw new IllegalArgumentException( "maxDataSize: must not be less than -1" );
		if( m_proc == null ) {
			m_maxDataSegSize = size;
		} else if( m_maxDataSegSize != size ) {
			throw new IllegalStateException( "the maximum data segment size can't be changed once the FAPI-shell has been started" );
		}
	}

	@Override
	public long getMaximumDataSegmentSize() {
		return m_maxDataSegSize;
	}

	/**
	 * Does nothing unless the loggingEnabled system property was set when the class loaded,
	 * because only then are the stream tees installed. The current writer is first detached from
	 * both tees and then closed, so the pipes never write into a closed file. A null file turns
	 * logging off. Otherwise Files.newOutputStream creates or truncates the new file, and the
	 * writer is reattached if logging was active. A failure to open is only logged and leaves no
	 * log file set.
	 */
	@Override
	public synchronized void setLogFile( Path file ) {
		if( !s_loggingEnabled )
			return;
		try {
			if( m_log != null ) {
				if( m_logging ) {
					setLogWriter( null );
				}
				try {
					// The field is cleared before close, so even a failing close leaves no stale
					// writer behind for later calls.
					var log = m_log;
					m_log = null;
					log.close();
				} catch( IOException ex ) {
					log().errp( ex, "failed to close FAPI-Shell log-file writer" );
				}
			}
			if( file == null ) {
				m_logging = false;
			} else {
				var encoding = getFApiEncoding();
				// The log file uses the FAPI encoding, not the pipe encoding. Text read from a
				// pipe in one charset is re-encoded here in another.
				m_log = new OutputStreamWriter( Files.newOutputStream( file ), encoding );
				if( m_logging ) {
					setLogWriter( m_log );
				}
			}
		} catch( IOException ex ) {
			log().errp( ex, "failed to open FAPI-Shell log-file writer" );
		}
	}

	/**
	 * A no-op without a log file or when logging is already on. Before the process starts, both
	 * tees are null so setLogWriter has no effect, and startFApiShell attaches the file later
	 * because m_logging is already true.
	 */
	@Override
	public synchronized void startLogging() {
		if( m_log == null || m_logging ) {
			return;
		}
		setLogWriter( m_log );
		m_logging = true;
	}

	@Override
	public synchronized void stopLogging() {
		if( m_log == null || !m_logging ) {
			return;
		}
		try {
			m_log.flush();
		} catch( IOException ex ) {
			log().errp( ex, "failed to flush FAPI-Shell log-file writer" );
		}
		setLogWriter( null );
		m_logging = false;
	}

	@Override
	public synchronized boolean isLogging() {
		return m_logging;
	}

	/**
	 * The order matters: the process is started first, with root as its working directory, and
	 * only then is fInitialize sent with the same root and the language. A null root falls back to
	 * the application's root directory. Calling it while a process runs throws. After exit or an
	 * unexpected end, m_proc is null again, so the shell can be initialized anew.
	 */
	@Override
	public synchronized void initialize( Path root, String lang ) throws FApiShellException, FApiException  {
		if( lang == null )
			throw new NullArgumentException( "lang" );
		if( m_proc != null )
			throw new IllegalStateException( "FAPI already initialized" );
		if( root == null ) {
			root = getSession().getApplication().getRootDir();
		}
		startFApiShell( root );
		writeCommand( "fInitialize", root, lang );
		processOutput();
	}

	/**
	 * A no-op when nothing runs. While m_inExit is set, processOutput treats end of stdout as the
	 * expected outcome and returns null, and destroyProcess posts no abnormal-termination event.
	 * Any OK reply instead means the process did not end, which is reported as a state error. A
	 * FAILED reply throws FApiException and leaves the process running.
	 */
	@Override
	public synchronized void exit() throws FApiShellException, FApiException {
		if( m_proc == null ) {
			return;
		}
		writeCommand( "fExit" );
		try {
			m_inExit = true;
			String resp = processOutput();
			if( resp != null )
				throw new FApiShellStateException( "unexpected return from fExit()" );
		} finally {
			m_inExit = false;
		}
	}

	/**
	 * This is the FAPI data encoding. It can differ from the pipe encoding, which getStdioEncoding
	 * takes from a system property and otherwise sets to UTF-8.
	 */
	@Override
	public Charset getEncoding() {
		return getFApiEncoding();
	}

	//
	// administration
	//

	@Override
	public synchronized VersionInfo getVersion() throws FApiShellException, FApiException {
		// The reply carries six values in fixed order, each either a bare token or a quoted C
		// string. A reply with five values fails with "unexpected end of response string", and one
		// with a seventh value fails in checkEndOfResponse.
		writeCommand( "fGetVersion" );
		String resp = processOutput();
		StringCharacterIterator ci = new StringCharacterIterator( resp );
		String product = nextStringResponseValue( ci );
		String version = nextStringResponseValue( ci );
		String update = nextStringResponseValue( ci );
		String arch = nextStringResponseValue( ci );
		String system = nextStringResponseValue( ci );
		String options = nextStringResponseValue( ci );
		checkEndOfResponse( ci );
		return new VersionInfo( product, version, update, arch, system, options );
	}

	@Override
	public synchronized void configure( List<String> opts ) throws FApiShellException, FApiException {
		// The options are first joined into one string with concatenateArguments, which uses
		// doubled-quote escaping. writeArg then wraps that whole string as a C-string literal if
		// it contains a space or non-ASCII text, so options arrive quoted twice over.
		writeCommand( "fConfigure", concatenateArguments(opts) );
		processOutput();
	}

	@Override
	public synchronized String getLastErrorMessage() throws FApiShellException, FApiException {
		// The message text is returned without its "OK: " prefix, with characters that XML cannot
		// hold filtered out. This keeps it usable in XML-based replies further up.
		writeCommand( "fGetErrorMessage" );
		String msg = processOutput();
		msg = Strings.gFilterOutNonXMLCharacters( msg );
		return msg;
	}

	@Override
	public synchronized void setLanguage( String lang ) throws FApiShellException, FApiException {
		writeCommand( "fSetLanguage", lang );
		processOutput();
	}

	@Override
	public synchronized void reformatUnits() throws FApiShellException, FApiException {
		writeCommand( "fReformatUnits" );
		processOutput();
	}

	//
	// callbacks
	//

	@Override
	public void addInteractionCallbacks( IInteractionCallbacks cb ) {
		// Interaction listeners receive selectCB, translateCB, rotateCB and linkCB dispatches from
		// processOutput.
		m_interactionCallbacks.add( cb );
	}

	@Override
	public void removeInteractionCallbacks( IInteractionCallbacks cb ) {
		m_interactionCallbacks.remove( cb );
	}

	@Override
	public void addViewCallbacks( IViewCallbacks cb ) {
		// View listeners receive cameraCB, renderCB, updateCB and mouseEventCB dispatches.
		m_viewCallbacks.add( cb );
	}

	@Override
	public void removeViewCallbacks( IViewCallbacks cb ) {
		m_viewCallbacks.remove( cb );
	}

	@Override
	public void addProgressCallbacks( IProgressCallbacks cb ) {
		// Progress listeners receive progressCB and stateCB dispatches.
		m_progressCallbacks.add( cb );
	}

	@Override
	public void removeProgressCallbacks( IProgressCallbacks cb ) {
		m_progressCallbacks.remove( cb );
	}

	@Override
	public void addSystemCallbacks( ISystemCallbacks cb ) {
		// System listeners answer lookupLibraryCB, loadLibraryCB and systemCB, where the first
		// non-empty answer wins, and are notified of reloadLibraryCB.
		m_systemCallbacks.add( cb );
	}

	@Override
	public void removeSystemCallbacks( ISystemCallbacks cb ) {
		m_systemCallbacks.remove( cb );
	}

	@Override
	public void addURLCallbacks( IURLCallbacks cb ) {
		if( cb == null )
			throw new NullArgumentException( "cb" );

	}

	@Override
	public void removeURLCallbacks( IURLCallbacks cb ) {

	}

	@Override
	public void addFormatUnitCallbacks( IFormatUnitCallbacks cb ) {
		// Format-unit listeners answer formatUnitCB, and the first non-empty answer becomes the
		// reply text.
		m_formatUnitCallbacks.add( cb );
	}

	@Override
	public void removeFormatUnitCallbacks( IFormatUnitCallbacks cb ) {
		m_formatUnitCallbacks.remove( cb );
	}

	@Override
	public void addOutputCallbacks( IOutputCallbacks cb ) {
		// Output listeners are only invoked when callbacks were enabled before start. Otherwise
		// OUTPUT lines are handled by processOutputMessage.
		m_outputCallbacks.add( cb );
	}

	@Override
	public void removeOutputCallbacks( IOutputCallbacks cb ) {
		m_outputCallbacks.remove( cb );
	}

	@Override
	public void addRenderCallbacks( IRenderCallbacks cb ) {
		m_renderCallbacks.add( cb );
	}

	@Override
	public void removeRenderCallbacks( IRenderCallbacks cb ) {
		m_renderCallbacks.remove( cb );
	}

	@Override
	public void addDatabaseCallbacks( IDatabaseCallbacks cb ) {
		// Database listeners answer mapResourceCB, and the first non-empty answer wins.
		m_databaseCallbacks.add( cb );
	}

	@Override
	public void removeDatabaseCallbacks( IDatabaseCallbacks cb ) {
		m_databaseCallbacks.remove( cb );
	}

	//
	// Camera functions
	//

	@Override
	public synchronized void createView( String view, int width, int height ) throws FApiShellException, FApiException {
		// The name is recorded in m_views only after the shell confirms with OK. A FAILED reply
		// throws out of processOutput before the add, so the set holds only views the shell
		// accepted.
		if( view == null )
			throw new NullArgumentException( "name" );
		writeCommand( "fCreateView", view, width, height );
		processOutput();
		m_views.add( view );
	}

	@Override
	public synchronized void destroyView( String view ) throws FApiShellException, FApiException {
		if( view == null )
			throw new NullArgumentException( "name" );
		writeCommand( "fDestroyView", view );
		processOutput();
		// The name is removed only after a successful reply, so a failed destroy keeps the view
		// listed.
		m_views.remove( view );
	}

	/**
	 * Returns a read-only view of the live set, not a copy, so later createView and destroyView
	 * calls show through. The method is not synchronized, unlike the calls that change the set.
	 */
	@Override
	public Set<String> getViews() {
		return Collections.unmodifiableSet( m_views );
	}

	@Override
	public synchronized void setViewpoint( String view, Vector3 viewpoint ) throws FApiShellException, FApiException {
		if( view == null )
			throw new NullArgumentException( "setup" );
		if( viewpoint == null )
			throw new NullArgumentException( "point" );
		// writeCommand writes a Vector3 as a bracketed triple, for example "fSetViewpoint main
		// [1.0 2.0 3.0]".
		writeCommand( "fSetViewpoint", view, viewpoint );
		processOutput();
	}

	@Override
	public synchronized Vector3 getViewpoint( String view ) throws FApiShellException, FApiException {
		if( view == null )
			throw new NullArgumentException( "view" );
		writeCommand( "fGetViewpoint", view );
		String resp = processOutput();
		// The reply is three whitespace-separated numbers for x, y and z. Fewer numbers, or extra
		// text after them, raise FApiShellIOException.
		StringCharacterIterator ci = new StringCharacterIterator( resp );
		double x = nextDoubleResponseValue( ci );
		double y = nextDoubleResponseValue( ci );
		double z = nextDoubleResponseValue( ci );
		checkEndOfResponse( ci );
		return new Vector3( x, y, z );
	}

	@Override
	public synchronized void setRefpoint( String view, Vector3 refpoint ) throws FApiShellException, FApiException {
		if( view == null )
			throw new NullArgumentException( "setup" );
		if( refpoint == null )
			throw new NullArgumentException( "point" );
		writeCommand( "fSetRefpoint", view, refpoint );
		processOutput();
	}

	@Override
	public synchronized Vector3 getRefpoint( String view ) throws FApiShellException, FApiException {
		if( view == null )
			throw new NullArgumentException( "view" );
		writeCommand( "fGetRefpoint", view );
		String resp = processOutput();
		StringCharacterIterator ci = new StringCharacterIterator( resp );
		double x = nextDoubleResponseValue( ci );
		double y = nextDoubleResponseValue( ci );
		double z = nextDoubleResponseValue( ci );
		checkEndOfResponse( ci );
		return new Vector3( x, y, z );
	}

	@Override
	public synchronized void setZoom( String view, double zoom ) throws FApiShellException, FApiException {
		if( view == null )
			throw new NullArgumentException( "setup" );
		// The double is written with its Java toString form, for example 2.5 as "2.5" and 1e-10 as
		// "1.0E-10".
		writeCommand( "fSetZoom", view, zoom );
		processOutput();
	}

	@Override
	public synchronized double getZoom( String view ) throws FApiShellException, FApiException {
		if( view == null )
			throw new NullArgumentException( "view" );
		writeCommand( "fGetZoom", view );
		String resp = processOutput();
		StringCharacterIterator ci = new StringCharacterIterator( resp );
		double zoom = nextDoubleResponseValue( ci );
		checkEndOfResponse( ci );
		return zoom;
	}

	@Override
	public synchronized void setNearPlane( String view, double spaceValue ) throws FApiShellException, FApiException {
		if( view == null )
			throw new NullArgumentException( "setup" );
		writeCommand( "fSetNearPlane", view, spaceValue );
		processOutput();
	}

	@Override
	public synchronized double getNearPlane( String view ) throws FApiShellException, FApiException {
		if( view == null )
			throw new NullArgumentException( "view" );
		writeCommand( "fGetNearPlane", view );
		String resp = processOutput();
		StringCharacterIterator ci = new StringCharacterIterator( resp );
		double spaceValue = nextDoubleResponseValue( ci );
		checkEndOfResponse( ci );
		return spaceValue;
	}

	@Override
	public synchronized void setFarPlane( String view, double spaceValue ) throws FApiShellException, FApiException {
		if( view == null )
			throw new NullArgumentException( "setup" );
		writeCommand( "fSetFarPlane", view, spaceValue );
		processOutput();
	}

	@Override
	public synchronized double getFarPlane( String view ) throws FApiShellException, FApiException {
		if( view == null )
			throw new NullArgumentException( "view" );
		writeCommand( "fGetFarPlane", view );
		String resp = processOutput();
		StringCharacterIterator ci = new StringCharacterIterator( resp );
		double spaceValue = nextDoubleResponseValue( ci );
		checkEndOfResponse( ci );
		return spaceValue;
	}

	@Override
	public synchronized void setProjectionMode( String view, Flags<ProjectionMode> mode ) throws FApiShellException, FApiException {
		if( view == null )
			throw new NullArgumentException( "setup" );
		if( mode == null )
			throw new NullArgumentException( "mode" );
		// The projection flags go over the wire as the numeric value of the Flags set.
		writeCommand( "fSetProjMode", view, mode.value() );
		processOutput();
	}

	@Override
	public synchronized Flags<ProjectionMode> getProjectionMode( String view ) throws FApiShellException, FApiException {
		if( view == null )
			throw new NullArgumentException( "view" );
		writeCommand( "fGetProjMode", view );
		String resp = processOutput();
		StringCharacterIterator ci = new StringCharacterIterator( resp );
		// The same integer encoding comes back and is turned into a flag set by
		// ProjectionMode.flags.
		int flags = nextIntegerResponseValue( ci );
		checkEndOfResponse( ci );
		return ProjectionMode.flags( flags );
	}

	@Override
	public synchronized void setupCamera( String view, String cameraName ) throws FApiShellException, FApiException {
		if( view == null )
			throw new NullArgumentException( "view" );
		if( cameraName == null )
			throw new NullArgumentException( "setup" );
		writeCommand( "fSetupCamera", view, cameraName );
		processOutput();
	}

	@Override
	public synchronized List<String> getCameraSetups() throws FApiShellException, FApiException {
		writeCommand( "fGetCameraSetups" );
		String resp = processOutput();
		var setups = new ArrayList<String>();
		var ci = new StringCharacterIterator( resp );
		// Whitespace is skipped here, not only inside nextStringResponseValue, so that trailing
		// spaces end the loop instead of throwing "unexpected end".
		do {
			char c = ci.current();
			while( CType.isAsciiSpace( c ) ) {
				c = ci.next();
			}
			if( c == CharacterIterator.DONE )
				break;
			setups.add( nextStringResponseValue( ci ) );
		} while( true );
		return setups;
	}

	/**
	 * The reply holds thirteen values in a fixed order: viewpoint x, y, z, then reference point x,
	 * y, z, then zoom, near plane, far plane, the projection flags as an integer and finally the
	 * up vector x, y, z. Reordering any read would silently mix up fields.
	 */
	@Override
	public synchronized CameraSetup getCameraSetup( String setup ) throws FApiShellException, FApiException
	{
		if( setup == null )
			throw new NullArgumentException( "name" );
		writeCommand( "fGetCameraSetup", setup );
		String resp = processOutput();
		StringCharacterIterator ci = new StringCharacterIterator( resp );
		double vx = nextDoubleResponseValue( ci );
		double vy = nextDoubleResponseValue( ci );
		double vz = nextDoubleResponseValue( ci );
		double rx = nextDoubleResponseValue( ci );
		double ry = nextDoubleResponseValue( ci );
		double rz = nextDoubleResponseValue( ci );
		double zoom = nextDoubleResponseValue( ci );
		double near = nextDoubleResponseValue( ci );
		double far = nextDoubleResponseValue( ci );
		int proj = nextIntegerResponseValue( ci );
		double ux = nextDoubleResponseValue( ci );
		double uy = nextDoubleResponseValue( ci );
		double uz = nextDoubleResponseValue( ci );
		checkEndOfResponse( ci );

		Flags<ProjectionMode> mode = ProjectionMode.flags( proj );
		var camera = new CameraSetup();
		camera.setViewpoint( new Vector3( vx, vy, vz ) );
		camera.setRefpoint( new Vector3( rx, ry, rz ) );
		camera.setZoom( zoom );
		camera.setNearPlane( near );
		camera.setFarPlane( far );
		camera.setProjectionMode( mode );
		camera.setUpVector( new Vector3( ux, uy, uz ) );
		return camera;
	}

	@Override
	public synchronized void deleteCameraSetup( String setup ) throws FApiShellException, FApiException {
		if( setup == null )
			throw new NullArgumentException( "name" );
		writeCommand( "fDeleteCameraSetup", setup );
		processOutput();
	}

	@Override
	public synchronized void setObject( String view, String object ) throws FApiShellException, FApiException {
		if( view == null )
			throw new NullArgumentException( "view" );
		if( object == null )
			throw new NullArgumentException( "objName" );
		// An empty object name is sent as the bare token NULL instead of an empty quoted string,
		// which mustBeQuoted would otherwise produce.
		if( object.isEmpty() ) {
			object = "NULL";
		}
		writeCommand( "fSetObject", view, object );
		processOutput();
	}

	@Override
	public synchronized void fixCamera( String view ) throws FApiShellException, FApiException {
		if( view == null )
			throw new NullArgumentException( "view" );
		writeCommand( "fFixCamera", view );
		processOutput();
	}

	@Override
	public synchronized void updateCamera( String view ) throws FApiShellException, FApiException {
		if( view == null )
			throw new NullArgumentException( "view" );
		writeCommand( "fUpdateCamera", view );
		processOutput();
	}

	@Override
	public synchronized void autoUpdate( boolean enable ) throws FApiShellException, FApiException {
		// Booleans are written with Boolean.toString, so the argument is the word true or false.
		writeCommand( "fAutoUpdate", enable );
		processOutput();
	}

	@Override
	public synchronized boolean autoUpdate2( boolean enable ) throws FApiShellException, FApiException {
		// The boolean in the reply is matched without regard to case, so "TRUE" and "false" are
		// both accepted. Any other word raises FApiShellIOException.
		writeCommand( "fAutoUpdate2", enable );
		String resp = processOutput();
		StringCharacterIterator ci = new StringCharacterIterator( resp );
		boolean oldValue = nextBooleanResponseValue( ci );
		checkEndOfResponse( ci );
		return oldValue;
	}

	@Override
	public synchronized byte[] readPixels( String view, int xPos, int yPos, int width, int height ) throws FApiShellException, FApiException {
		if( view == null )
			throw new NullArgumentException( "view" );
		// Reading pixels takes two steps. The OK line carries only the byte count, and the pixel
		// data follows on separate lines that readBase64ByteArray reads straight from the pipe.
		// The count sizes the buffer and must match the decoded length exactly.
		writeCommand( "fReadPixels", view, xPos, yPos, width, height );
		String resp = processOutput();
		StringCharacterIterator ci = new StringCharacterIterator( resp );
		int len = nextIntegerResponseValue( ci );
		checkEndOfResponse( ci );
		return readBase64ByteArray( len );
	}

	@Override
	public synchronized void clear( List<String> roots ) throws FApiShellException, FApiException {
		if( roots == null )
			throw new NullArgumentException( "roots" );
		StringBuilder sb = new StringBuilder();
		// Each root must be a C identifier, and the roots are joined with single spaces into one
		// argument. With two roots, such as "a" and "b", the joined "a b" contains a space and is
		// sent as a quoted C string. An empty list gives an empty string, which is also quoted.
		for( String root : roots ) {
			if( root == null )
				throw new NullArgumentException( "element of roots" );
			if( !isValidRoot( root ) )
				throw new IllegalArgumentException( "invalid root " + root );
			if( sb.length() != 0 ) {
				sb.append( ' ' );
			}
			sb.append( root );
		}
		writeCommand( "fNew", sb.toString() );
		processOutput();
	}

	@Override
	public synchronized void load( Path file, int flags, String root ) throws FApiShellException, FApiException {
		if( file == null )
			throw new NullArgumentException( "path" );
		if( root == null )
			throw new NullArgumentException( "root" );
		// Paths go through writeArg(Path): relative paths throw IllegalArgumentException, and
		// separators are turned into forward slashes before quoting.
		writeCommand( "fLoad", file, flags, root );
		processOutput();
	}

	@Override
	public synchronized void save( Path file, int flags, String root ) throws FApiShellException, FApiException {
		if( file == null )
			throw new NullArgumentException( "path" );
		if( root == null )
			throw new NullArgumentException( "root" );
		writeCommand( "fSave", file, flags, root );
		processOutput();
	}

	@Override
	public synchronized void setCheckString( String checkString ) throws FApiShellException, FApiException {
		if( checkString == null )
			throw new NullArgumentException( "checkString" );
		writeCommand( "fSetCheckString", checkString );
		processOutput();
	}

	@Override
	public synchronized String getCheckString() throws FApiShellException, FApiException {
		// The check string is returned as the raw text after "OK: ", or as an empty string for a
		// bare OK.
		writeCommand( "fGetCheckString" );
		return processOutput();
	}

	@Override
	public synchronized void reload( String name, DataCategory cat ) throws FApiShellException, FApiException {
		if( name == null )
			throw new NullArgumentException( "resourceName" );
		if( cat == null )
			throw new NullArgumentException( "category" );
		if( cat == DataCategory.Undefined )
			throw new IllegalArgumentException( "illegal data category (Undefined)" );
		// The category goes over the wire as its enum ordinal, so reordering DataCategory changes
		// what is sent. Undefined is rejected before anything is written.
		writeCommand( "fReload", name, cat.ordinal() );
		processOutput();
	}

	@Override
	public synchronized String getStringResource( String key, String lang ) throws FApiShellException, FApiException {
		if( key == null )
			throw new NullArgumentException( "key" );
		if( lang == null )
			throw new NullArgumentException( "objName" );
		// An empty language becomes the token NULL. In the reply, the literal NULL is turned into
		// an empty string, and any other text is stripped of characters that XML cannot hold.
		if( lang.isEmpty() ) {
			lang = "NULL";
		}
		writeCommand( "fGetStringResource", key, lang );
		String resp = processOutput();
		if( resp.equals( "NULL" ) ) {
			resp = "";
		} else {
			resp = Strings.gFilterOutNonXMLCharacters( resp );
		}
		return resp;
	}

	@Override
	public synchronized void loadLibrary( String libId ) throws FApiShellException, FApiException {
		if( libId == null )
			throw new NullArgumentException( "library" );
		writeCommand( "fLoadLibrary", libId );
		processOutput();
	}

	@Override
	public synchronized String getLibraryAttr( String libId, String attr ) throws FApiShellException, FApiException {
		if( libId == null )
			throw new NullArgumentException( "libName" );
		if( attr == null )
			throw new NullArgumentException( "attrName" );
		writeCommand( "fGetLibraryAttr", libId, attr );
		String resp = processOutput();
		// The attribute value NULL in the reply means no value and is returned as an empty string.
		if( resp.equals( "NULL" ) ) {
			resp = "";
		} else {
			resp = Strings.gFilterOutNonXMLCharacters( resp );
		}
		return resp;
	}

	@Override
	public synchronized boolean objectExists( String objName ) throws FApiShellException, FApiException {
		if( objName == null )
			throw new NullArgumentException( "objName" );
		writeCommand( "fObjectExists", objName );
		String resp = processOutput();
		StringCharacterIterator ci = new StringCharacterIterator( resp );
		// The reply must be exactly one boolean word. Anything after it fails checkEndOfResponse.
		boolean rc = nextBooleanResponseValue( ci );
		checkEndOfResponse( ci );
		return rc;
	}

	@Override
	public synchronized boolean hasMember( String objName, String member ) throws FApiShellException, FApiException {
		if( objName == null )
			throw new NullArgumentException( "objName" );
		if( member == null )
			throw new NullArgumentException( "member" );
		writeCommand( "fHasMember", objName, member );
		String resp = processOutput();
		StringCharacterIterator ci = new StringCharacterIterator( resp );
		boolean rc = nextBooleanResponseValue( ci );
		checkEndOfResponse( ci );
		return rc;
	}

	@Override
	public synchronized String createObject( String cls, String parent, boolean isParent, Vector3 pos, String name, String prop ) throws FApiShellException, FApiException {
		if( cls == null )
			throw new NullArgumentException( "clazz" );
		if( parent == null )
			throw new NullArgumentException( "father" );
		if( pos == null )
			throw new NullArgumentException( "position" );
		if( name == null )
			throw new NullArgumentException( "method" );
		if( prop == null )
			throw new NullArgumentException( "args" );

		// Arguments are written in the listed order, with the boolean as true or false and the
		// position as a bracketed triple. The reply text is returned unparsed.
		writeCommand( "fCreateObject", cls, parent, isParent, pos, name, prop );
		return processOutput();
	}

	@Override
	public synchronized String createObject2( String cls, String parent, boolean isParent, Vector3 pos, String name, String prop, int flags ) throws FApiShellException, FApiException {
		if( cls == null )
			throw new NullArgumentException( "clazz" );
		if( parent == null )
			throw new NullArgumentException( "father" );
		if( pos == null )
			throw new NullArgumentException( "position" );
		if( name == null )
			throw new NullArgumentException( "method" );
		if( prop == null )
			throw new NullArgumentException( "args" );

		// Same layout as fCreateObject, with the integer flags added as the last argument.
		writeCommand( "fCreateObject2", cls, parent, isParent, pos, name, prop, flags );
		return processOutput();
	}

	@Override
	public synchronized void setCmdString( String class_id ) throws FApiShellException, FApiException {
		if( class_id == null )
			throw new NullArgumentException( "string" );
		writeCommand( "fSetCmdString", class_id );
		processOutput();
	}

	@Override
	public synchronized String getCmdString() throws FApiShellException, FApiException {
		writeCommand( "fGetCmdString" );
		return processOutput();
	}

	@Override
	public synchronized void destroy() throws FApiShellException, FApiException {
		writeCommand( "fDestroy" );
		processOutput();
	}

	@Override
	public synchronized void destroyObject( String objName ) throws FApiShellException, FApiException {
		if( objName == null )
			throw new NullArgumentException( "objName" );
		writeCommand( "fDestroyObject", objName );
		processOutput();
	}

	@Override
	public synchronized String eval( String objName ) throws FApiShellException, FApiException {
		if( objName == null )
			throw new NullArgumentException( "expr" );
		writeCommand( "fEval", objName );
		// The expression result is returned as the raw reply text without further parsing.
		return processOutput();
	}

	@Override
	public synchronized String callObject( String objName, String prop ) throws FApiShellException, FApiException {
		if( objName == null )
			throw new NullArgumentException( "objName" );
		if( prop == null )
			throw new NullArgumentException( "methodAndArgs" );
		writeCommand( "fCallObject", objName, prop );
		return processOutput();
	}

	@Override
	public synchronized void callObjectCH( String does, String undos ) throws FApiShellException, FApiException {
		if( does == null )
			throw new NullArgumentException( "doCall" );
		if( undos == null )
			throw new NullArgumentException( "undoCall" );
		// Both call strings are sent as single arguments and quoted when they contain spaces.
		writeCommand( "fCallObjectCH", does, undos );
		processOutput();
	}

	@Override
	public synchronized void callObjectCH2( String objName, String does, String undos, int flags ) throws FApiShellException, FApiException {
		if( objName == null )
			throw new NullArgumentException( "objName" );
		if( does == null )
			throw new NullArgumentException( "doCall" );
		if( undos == null )
			throw new NullArgumentException( "undoCall" );
		writeCommand( "fCallObjectCH2", objName, does, undos, flags );
		processOutput();
	}

	@Override
	public synchronized void singleSelect( String objName ) throws FApiShellException, FApiException {
		if( objName == null )
			throw new NullArgumentException( "objName" );
		// As in setObject, an empty name is sent as the bare token NULL.
		if( objName.isEmpty() ) {
			objName = "NULL";
		}
		writeCommand( "fSingleSelect", objName );
		processOutput();
	}

	@Override
	public synchronized void multipleSelect( List<String> objNames ) throws FApiShellException, FApiException {
		if( objNames == null )
			throw new NullArgumentException( "objNames" );
		StringBuilder sb = new StringBuilder();
		for( String objName : objNames ) {
			if( objName == null )
				throw new NullArgumentException( "element of objNames" );
			if( !isValidObjectName( objName ) )
				throw new IllegalArgumentException( "invalid object name " + objName );
			if( sb.length() != 0 ) {
				sb.append( ' ' );
			}
			sb.append( objName );
		}
		writeCommand( "fMultipleSelect", sb.toString() );
		processOutput();
	}

	@Override
	public synchronized void incSelect( String objName ) throws FApiShellException, FApiException {
		if( objName == null )
			throw new NullArgumentException( "objName" );
		if( objName.isEmpty() ) {
			objName = "NULL";
		}
		writeCommand( "fIncSelect", objName );
		processOutput();
	}

	@Override
	public synchronized String getPrimary() throws FApiShellException, FApiException {
		writeCommand( "fGetPrimary" );
		String ret = processOutput();
		// The shell's NULL reply means there is no primary object and is mapped to an empty
		// string.
		if( ret.equals( "NULL" ) ) {
			ret = "";
		}
		return ret;
	}

	@Override
	public synchronized String getSelectable( String objName, ModeType mode ) throws FApiShellException, FApiException {
		if( objName == null )
			throw new NullArgumentException( "objName" );
		if( mode == null )
			throw new NullArgumentException( "mode" );
		// The mode is sent as its ModeType ordinal, so the enum order defines the wire values.
		writeCommand( "fGetSelectable", objName, mode.ordinal() );
		String res = processOutput();
		if( res.equals( "NULL" ) ) {
			res = "";
		}
		return res;
	}

	@Override
	public synchronized void rotate( double angle, Axis axis ) throws FApiShellException, FApiException {
		if( axis == null )
			throw new NullArgumentException( "axis" );
		String axisStr;
		// The axis is sent as a lowercase letter. Any Axis value other than X, Y or Z is rejected
		// before writing.
		switch( axis ) {
			case X:  axisStr = "x"; break;
			case Y:  axisStr = "y"; break;
			case Z:  axisStr = "z"; break;
			default: throw new IllegalArgumentException();
		}
		writeCommand( "fRotate", angle, axisStr );
		processOutput();
	}

	@Override
	public synchronized void translate( Vector3 offset ) throws FApiShellException, FApiException {
		if( offset == null )
			throw new NullArgumentException( "distance" );
		writeCommand( "fTranslate", offset );
		processOutput();
	}

	@Override
	public synchronized void redo() throws FApiShellException, FApiException {
		// Redo is sent as the command fDo.
		writeCommand( "fDo" );
		processOutput();
	}

	@Override
	public synchronized void undo() throws FApiShellException, FApiException {
		writeCommand( "fUndo" );
		processOutput();
	}

	@Override
	public synchronized void clearHistory() throws FApiShellException, FApiException {
		writeCommand( "fClearHistory" );
		processOutput();
	}

	@Override
	public synchronized void pushHistory() throws FApiShellException, FApiException {
		writeCommand( "fPushHistory" );
		processOutput();
	}

	@Override
	public synchronized void popHistory() throws FApiShellException, FApiException {
		writeCommand( "fPopHistory" );
		processOutput();
	}

	@Override
	public synchronized void cut() throws FApiShellException, FApiException {
		writeCommand( "fCut" );
		processOutput();
	}

	@Override
	public synchronized void copy() throws FApiShellException, FApiException {
		writeCommand( "fCopy" );
		processOutput();
	}

	@Override
	public synchronized String paste( String parent, Vector3 pos, String propInfo ) throws FApiShellException, FApiException {
		if( parent == null )
			throw new NullArgumentException( "father" );
		if( pos == null )
			throw new NullArgumentException( "localPos" );
		if( propInfo == null )
			throw new NullArgumentException( "method" );
		// The pasted object's name comes back as the raw reply text.
		writeCommand( "fPaste", parent, pos, propInfo );
		return processOutput();
	}

	@Override
	public synchronized String getPasteType() throws FApiShellException, FApiException {
		writeCommand( "fGetPasteType" );
		return processOutput();
	}

	@Override
	public synchronized Bounds3 getPasteBounds() throws FApiShellException, FApiException {
		writeCommand( "fGetPasteBounds" );
		String resp = processOutput();
		StringCharacterIterator ci = new StringCharacterIterator( resp );
		// The six numbers are the minimum corner followed by the maximum corner.
		double minX = nextDoubleResponseValue( ci );
		double minY = nextDoubleResponseValue( ci );
		double minZ = nextDoubleResponseValue( ci );
		double maxX = nextDoubleResponseValue( ci );
		double maxY = nextDoubleResponseValue( ci );
		double maxZ = nextDoubleResponseValue( ci );
		checkEndOfResponse( ci );
		return new Bounds3( new Vector3( minX, minY, minZ ), new Vector3( maxX, maxY, maxZ ) );
	}

	@Override
	public synchronized String clone( String cloneType, String parent, String templateObject, Vector3 localPos, String propInfo ) throws FApiShellException, FApiException {
		if( cloneType == null )
			throw new NullArgumentException( "master" );
		if( parent == null )
			throw new NullArgumentException( "father" );
		if( templateObject == null )
			throw new NullArgumentException( "objName" );
		if( localPos == null )
			throw new NullArgumentException( "localPos" );
		if( propInfo == null )
			throw new NullArgumentException( "method" );
		writeCommand( "fClone", cloneType, parent, templateObject, localPos, propInfo );
		return processOutput();
	}

	//
	//  Own application-callable functions
	//

	@Override
	public synchronized void writeEGM( Path file, Flags<EGMFormat> fmt, List<String> roots, Map<String, String> ids ) throws FApiShellException, FApiException {
		if( file == null )
			throw new NullArgumentException( "file" );
		if( fmt == null )
			throw new NullArgumentException( "fmt" );
		if( roots == null )
			throw new NullArgumentException( "roots" );
		if( ids == null )
			throw new NullArgumentException( "ids" );
		// The argument layout is: file, format value, number of roots, the roots, number of ids,
		// then one key and value per id. The array size follows from this. For example, two roots
		// and one id give 3 + 2 + 1 + 2 = 8 slots.
		Object[] args = new Object[3 + roots.size() + 1 + ids.size() * 2];
		int pos = 0;
		args[pos++] = file;
		args[pos++] = fmt.value();
		args[pos++] = roots.size();
		for(final String r : roots) {
			// Null roots, keys or values fail here with NullPointerException rather than
			// NullArgumentException.
			args[pos++] = Objects.requireNonNull(r);
		}
		args[pos++] = ids.size();
		for(final Map.Entry<String,String> id : ids.entrySet()) {
			args[pos++] = Objects.requireNonNull(id.getKey());
			args[pos++] = Objects.requireNonNull(id.getValue());
		}
		// Confirms that every slot was filled, so no null element reaches writeCommand, which
		// would reject it.
		assert pos == args.length;
		// The array is passed as the varargs parameter itself, so each element becomes its own
		// space-separated argument.
		writeCommand( "xWriteEGM", args );
		processOutput();
	}

	@Override
	public synchronized Pair<List<String>, Map<String, String>> readEGM( Path file, String className ) throws FApiShellException, FApiException {
		if( file == null )
			throw new NullArgumentException( "file" );
		if( className == null )
			throw new NullArgumentException( "parent" );
		writeCommand( "xReadEGM", file, className );
		String resp = processOutput();
		StringCharacterIterator ci = new StringCharacterIterator( resp );
		// The reply is count-prefixed: a root count followed by that many names, then an id count
		// followed by key and value pairs. For example, "2 a b 1 k v" gives the roots [a, b] and
		// the ids {k=v}. A repeated key keeps its last value.
		int numRoots = nextIntegerResponseValue( ci );
		var roots = new ArrayList<String>( numRoots );
		for(int i = 0; i < numRoots; i++) {
			roots.add( nextStringResponseValue( ci ) );
		}
		int numIDs = nextIntegerResponseValue( ci );
		var ids = new HashMap<String,String>( numIDs );
		for(int i = 0; i < numIDs; i++) {
			ids.put( nextStringResponseValue( ci ), nextStringResponseValue( ci ) );
		}
		checkEndOfResponse( ci );
		return new Pair<>(roots, ids);
	}

	@Override
	public synchronized void selectConverter( String ext, boolean check ) throws FApiShellException, FApiException {
		if( ext == null )
			throw new NullArgumentException( "name" );
		writeCommand( "fSelectConverter", ext, check );
		processOutput();
	}

	@Override
	public synchronized String convert( String objName, List<String> params ) throws FApiShellException, FApiException {
		if( objName == null )
			throw new NullArgumentException( "view" );
		// Parameters are joined with doubled-quote escaping and then sent as one argument after
		// the object name.
		writeCommand( "fConvert", objName, concatenateArguments( params ) );
		return processOutput();
	}

	@Override
	public synchronized void setBackground( Color color ) throws FApiShellException, FApiException {
		if( color == null )
			throw new NullArgumentException( "color" );
		// writeArg(Color) writes "[r g b]" using float text, for example "[1.0 0.5 0.0]".
		writeCommand( "fSetBackground", color );
		processOutput();
	}

	@Override
	public synchronized Color getBackground() throws FApiShellException, FApiException {
		writeCommand( "fGetBackground" );
		String ret = processOutput();
		StringCharacterIterator ci = new StringCharacterIterator( ret );
		// The components are parsed as doubles and narrowed to float for Color.
		float r = (float)nextDoubleResponseValue( ci );
		float g = (float)nextDoubleResponseValue( ci );
		float b = (float)nextDoubleResponseValue( ci );
		checkEndOfResponse( ci );
		return new Color( r, g, b );
	}

	@Override
	public synchronized void setAmbientLight( Color color ) throws FApiShellException, FApiException {
		if( color == null )
			throw new NullArgumentException( "color" );
		writeCommand( "fSetAmbientLight", color );
		processOutput();
	}

	@Override
	public synchronized Color getAmbientLight() throws FApiShellException, FApiException {
		writeCommand( "fGetAmbientLight" );
		String resp = processOutput();
		StringCharacterIterator ci = new StringCharacterIterator( resp );
		float r = (float)nextDoubleResponseValue( ci );
		float g = (float)nextDoubleResponseValue( ci );
		float b = (float)nextDoubleResponseValue( ci );
		checkEndOfResponse( ci );
		return new Color( r, g, b );
	}

	@Override
	public synchronized void setFillstyle( int style ) throws FApiShellException, FApiException {
		writeCommand( "fSetFillstyle", style );
		processOutput();
	}

	@Override
	public synchronized void setManipMode( int mode ) throws FApiShellException, FApiException {
		writeCommand( "fSetManipMode", mode );
		processOutput();
	}

	@Override
	public synchronized void setFdbMode( boolean flag ) throws FApiShellException, FApiException {
		writeCommand( "fSetFdbMode", flag );
		processOutput();
	}

	@Override
	public synchronized void setMeasurement( boolean flag ) throws FApiShellException, FApiException {
		writeCommand( "fSetMeasurement", flag );
		processOutput();
	}

	@Override
	public synchronized void setMScaling( double factor ) throws FApiShellException, FApiException {
		writeCommand( "fSetMScaling", factor );
		processOutput();
	}

	@Override
	public synchronized void setMPrecision( int prec ) throws FApiShellException, FApiException {
		writeCommand( "fSetMPrecision", prec );
		processOutput();
	}

	@Override
	public synchronized void setMExtension( String name ) throws FApiShellException, FApiException {
		if( name == null )
			throw new NullArgumentException( "extension" );
		writeCommand( "fSetMExtension", name );
		processOutput();
	}

	@Override
	@Deprecated
	public synchronized void setImageMapping( boolean flag ) throws FApiShellException, FApiException {
		writeCommand( "fSetImageMapping", flag );
		processOutput();
	}

	@Override
	public synchronized void setRotationRaster( int raster ) throws FApiShellException, FApiException {
		writeCommand( "fSetRotationRaster", raster );
		processOutput();
	}

	@Override
	public synchronized void setTrAxis( Flags<Axis> flags ) throws FApiShellException, FApiException {
		if( flags == null )
			throw new NullArgumentException( "axis" );
		// The axis set is sent as its numeric flag value.
		writeCommand( "fSetTrAxis", flags.value() );
		processOutput();
	}

	@Override
	public void setPlanningArea( Size spaceSize ) {
		throw new UnsupportedOperationException();
	}

	@Override
	public Size getPlanningArea() {
		throw new UnsupportedOperationException();
	}

	@Override
	public void setGridOn( boolean flag ) {
		throw new UnsupportedOperationException();
	}

	@Override
	public boolean isGridOn() {
		throw new UnsupportedOperationException();
	}

	@Override
	public void setGridSpacing( Size spaceSize ) {
		throw new UnsupportedOperationException();
	}

	@Override
	public Size getGridSpacing() {
		throw new UnsupportedOperationException();
	}

	@Override
	public void setGridSnapOn( boolean flag ) {
		throw new UnsupportedOperationException();
	}

	@Override
	public boolean isGridSnapOn() {
		throw new UnsupportedOperationException();
	}

	@Override
	public void setGridSnapSpacing( Size spaceSize ) {
		throw new UnsupportedOperationException();
	}

	@Override
	public Size getGridSnapSpacing() {
		throw new UnsupportedOperationException();
	}

	@Override
	public void setGridSnapOrigin( Vector2 p ) {
		throw new UnsupportedOperationException();
	}

	@Override
	public Vector2 getGridSnapOrigin() {
		throw new UnsupportedOperationException();
	}

	@Override
	public void setGridSnapAngle( double rad ) {
		throw new UnsupportedOperationException();
	}

	@Override
	public double getGridSnapAngle() {
		throw new UnsupportedOperationException();
	}

	@Override
	public void setUserCoordinates( boolean write, VectorXZ tp, double r ) {
		throw new UnsupportedOperationException();
	}

	@Override
	public Triple<Boolean, VectorXZ, Double> getUserCoordinates() {
		throw new UnsupportedOperationException();
	}

	@Override
	public void setObjectSnapOn( boolean flag ) {
		throw new UnsupportedOperationException();
	}

	@Override
	public boolean isObjectSnapOn() {
		throw new UnsupportedOperationException();
	}

	@Override
	public void setObjectSnapModes( int flags ) {
		throw new UnsupportedOperationException();
	}

	@Override
	public int getObjectSnapModes() {
		throw new UnsupportedOperationException();
	}

	@Override
	public void setCrosshairSize( int size ) {
		throw new UnsupportedOperationException();
	}

	@Override
	public int getCrosshairSize() {
		throw new UnsupportedOperationException();
	}

	@Override
	public void setSnapRadius( int snapRadius ) {
		throw new UnsupportedOperationException();
	}

	@Override
	public int getSnapRadius() {
		throw new UnsupportedOperationException();
	}

	@Override
	public void setPickRadius( int ps ) {
		throw new UnsupportedOperationException();
	}

	@Override
	public int getPickRadius() {
		throw new UnsupportedOperationException();
	}

	@Override
	public void setOrtho( boolean flag, double down, double up ) {
		throw new UnsupportedOperationException();
	}

	@Override
	public Triple<Boolean, Double,  Double> getOrtho() {
		throw new UnsupportedOperationException();
	}

	@Override
	public void setExtSnapMode( int mode ) {
		throw new UnsupportedOperationException();
	}

	@Override
	public int getExtSnapMode() {
		throw new UnsupportedOperationException();
	}

	@Override
	public void setUserCoordinateSystemOn( boolean flag ) {
		throw new UnsupportedOperationException();
	}

	@Override
	public boolean isUserCoordinateSystemOn() {
		throw new UnsupportedOperationException();
	}

	@Override
	public void setWallParams( int side, double a, double f ) {
		throw new UnsupportedOperationException();
	}

	@Override
	public void setDimensioningParams( boolean relativeFlag, VectorXZ voff, double roff ) {
		throw new UnsupportedOperationException();
	}

	@Override
	public void setDimensioning2Params( VectorXZ voff, double roff ) {
		throw new UnsupportedOperationException();
	}

	@Override
	public void setCameraZoomParams( VectorXZ pd ) {
		throw new UnsupportedOperationException();
	}

	@Override
	public void setRegPolygonParams( int streets, int radOrTang ) {
		throw new UnsupportedOperationException();
	}

	@Override
	public void setCircularWallParams( double side, VectorXZ vref, double pnref ) {
		throw new UnsupportedOperationException();
	}

	@Override
	public void setMoveParams( double dx, double dy ) {
		throw new UnsupportedOperationException();
	}

	@Override
	public double getDimensioningAngle() {
		throw new UnsupportedOperationException();
	}

	@Override
	public double getSnapAngle() {
		throw new UnsupportedOperationException();
	}

	@Override
	public String getSnapPrimitive() {
		throw new UnsupportedOperationException();
	}

	@Override
	public String getSnapInfo() {
		throw new UnsupportedOperationException();
	}

	@Override
	public Triple<Boolean, VectorXZ, Double> getITemplateState() {
		throw new UnsupportedOperationException();
	}

	@Override
	public void setFeedbackMode( int mode, VectorXZ refPoint, double offset, List<String> keywords ) {
		throw new UnsupportedOperationException();
	}

	@Override
	public void setFeedbackPointList( List<VectorXZ> pointList ) {
		throw new UnsupportedOperationException();
	}

	@Override
	public void setFeedbackReferencePoint( VectorXZ pnRef ) {
		throw new UnsupportedOperationException();
	}

	@Override
	public void highlightObject( String objName, int mode ) {
		throw new UnsupportedOperationException();
	}

	@Override
	public String pickObject( VectorXZ vpt ) {
		throw new UnsupportedOperationException();
	}

	@Override
	public List<String> pickObjects( VectorXZ vpt, VectorXZ vext, int mode ) {
		throw new UnsupportedOperationException();
	}

	@Override
	public synchronized Vector3 world2Local( String objName, Vector3 worldPos ) throws FApiShellException, FApiException {
		if( objName == null )
			throw new NullArgumentException( "objName" );
		if( worldPos == null )
			throw new NullArgumentException( "worldPos" );
		// The position is sent as a bracketed triple, and the reply is three numbers, just like
		// the viewpoint getters.
		writeCommand( "fWorld2Local", objName, worldPos );
		String resp = processOutput();
		StringCharacterIterator ci = new StringCharacterIterator( resp );
		double x = nextDoubleResponseValue( ci );
		double y = nextDoubleResponseValue( ci );
		double z = nextDoubleResponseValue( ci );
		checkEndOfResponse( ci );
		return new Vector3( x, y, z );
	}

	@Override
	public synchronized Vector3 local2World( String objName, Vector3 localPos ) throws FApiShellException, FApiException {
		if( objName == null )
			throw new NullArgumentException( "objName" );
		if( localPos == null )
			throw new NullArgumentException( "localPos" );
		writeCommand( "fLocal2World", objName, localPos );
		String resp = processOutput();
		StringCharacterIterator ci = new StringCharacterIterator( resp );
		double x = nextDoubleResponseValue( ci );
		double y = nextDoubleResponseValue( ci );
		double z = nextDoubleResponseValue( ci );
		checkEndOfResponse( ci );
		return new Vector3( x, y, z );
	}

	@Override
	public synchronized double getDistance( Vector3 point, Vector3 direction ) throws FApiShellException, FApiException {
		if( point == null )
			throw new NullArgumentException( "point" );
		if( direction == null )
			throw new NullArgumentException( "direction" );
		// The reply must be exactly one number.
		writeCommand( "fGetDistance", point, direction );
		String resp = processOutput();
		StringCharacterIterator ci = new StringCharacterIterator( resp );
		double dist = nextDoubleResponseValue( ci );
		checkEndOfResponse( ci );
		return dist;
	}

	@Override
	public synchronized int getLastLayerId() throws FApiShellException, FApiException {
		writeCommand( "fGetLastLayerId" );
		String resp = processOutput();
		StringCharacterIterator ci = new StringCharacterIterator( resp );
		int layer = nextIntegerResponseValue( ci );
		checkEndOfResponse( ci );
		return layer;
	}

	@Override
	public synchronized String getLayerName( int layerId ) throws FApiShellException, FApiException {
		writeCommand( "fGetLayerName", layerId );
		// The layer name is the raw reply text.
		return processOutput();
	}

	@Override
	public synchronized int getLayerFlags( int layerId ) throws FApiShellException, FApiException {
		writeCommand( "fGetLayerFlags", layerId );
		String resp = processOutput();
		StringCharacterIterator ci = new StringCharacterIterator( resp );
		int flags = nextIntegerResponseValue( ci );
		checkEndOfResponse( ci );
		return flags;
	}

	@Override
	public synchronized void setLayerFlags( int layerId, int flags ) throws FApiShellException, FApiException {
		writeCommand( "fSetLayerFlags", layerId, flags );
		processOutput();
	}

	@Override
	public synchronized void rebuildDisplayLists() throws FApiShellException, FApiException {
		writeCommand( "fRebuildDisplayLists" );
		processOutput();
	}

	@Override
	public synchronized void record( String cmd, List<String> args ) throws FApiShellException, FApiException {
		if( cmd == null ) {
			throw new NullArgumentException( "cmd" );
		}
		// The command name is one argument and its arguments are joined into a second one.
		writeCommand( "fRecord", cmd, concatenateArguments( args ) );
		processOutput();
	}

	@Override
	public synchronized String queryFeature( String flag ) throws FApiException, FApiShellException {
		if( flag == null )
			throw new NullArgumentException( "feature" );
		writeCommand( "fQueryFeature", flag );
		// The feature answer is returned as raw reply text.
		return processOutput();
	}

	@Override
	public String ndc2Object( String objName, double x, double y ) {
		throw new UnsupportedOperationException();
	}

	@Override
	public String ndc2Objects2D( String objName, double x, double y, double width ) {
		throw new UnsupportedOperationException();
	}

	@Override
	public Vector3 ndc2LocalPos( String objName, double x, double y ) {
		throw new UnsupportedOperationException();
	}

	//
	// member functions
	//

	private void startFApiShell( Path root ) throws FApiShellException, FApiException {
		// Builds the command line from the stored options. For example, exit-on-error on,
		// callbacks off, a timeout of 30 and no data limit give [path, -e, +cb, -cto, 30], with
		// -ncprdy added when the ready notice is enabled.
		final Path fapiShellPath = getFApiShellExecutable();
		final Charset encoding = getFApiEncoding();
		final Charset stdioEncoding = getStdioEncoding();

		// build command-line
		final var opts = new ArrayList<String>(2);
		opts.add( fapiShellPath.toFile().getAbsolutePath() );
		opts.add( m_exitOnError ? "-e" : "+e" );
		opts.add( m_enableCallbacks ? "-cb" : "+cb" );
		if( s_notifyCmdProcReady ) {
			opts.add( "-ncprdy" );
		}
		if( m_cmdTimeout != 0 ) {
			opts.add( "-cto" );
			opts.add( Integer.toString( m_cmdTimeout ) );
		}
		if( m_maxDataSegSize >= 0L ) {
			opts.add( "-mxdss" );
			opts.add( Long.toString( m_maxDataSegSize ) );
		}

		// setup process
		final ProcessBuilder pb = new ProcessBuilder( opts );
		// The root is used as the working directory, so relative file names inside the shell
		// resolve against it.
		pb.directory( root.toFile() );
		// stderr is merged into stdout, so any diagnostic text arrives as lines that processOutput
		// must classify. Lines it does not recognize are logged as unexpected output.
		pb.redirectErrorStream( true );
		final Map<String,String> env = pb.environment();
		// Variables starting with OMP_ are removed from the child's environment before the shell's
		// own variables are added.
		removeOMPEnvironmentVariables( env );
		// The child gets the FAPI charset, the pipe charset, the session id and, when requested,
		// the compat string-hash mode through environment variables.
		env.put( "EPR_DEFAULT_CHARSET", encoding.name() ); 
		if( stdioEncoding != null ) {
			env.put( "EPR_STDIO_CHARSET", stdioEncoding.name() );
		}
		env.put( "EAIWS_SESSION_ID", getSession().getSessionId().toString() );
		if( useCompatCobraStringHash() ) {
			env.put( "COBRA_STRING_HASH", "compat" );
		}

		// start process
		Process proc = null;
		OutputStream out = null;
		InputStream in = null;
		try {
			proc = pb.start();
			out = proc.getOutputStream();
			in = proc.getInputStream();
			// The pipes use the stdio encoding when there is one and the FAPI encoding otherwise.
			final Charset ioEncoding = (stdioEncoding!=null ? stdioEncoding : encoding);
			final BufferedWriter bw;
			final BufferedReader br;
			// When the logging property is set, both pipes are wrapped in tees, so setLogFile and
			// startLogging can later attach a file. Without the property no tees exist, and
			// logging calls have no effect.
			if( !s_loggingEnabled ) {
				bw = new BufferedWriter( new OutputStreamWriter( out, ioEncoding ), 1024 );
				br = new BufferedReader( new InputStreamReader( in, ioEncoding ), 1024 );
			} else {
				m_outLog = new OutputLogger( new OutputStreamWriter( out, ioEncoding ) );
				bw = new BufferedWriter( m_outLog, 1024 );
				m_inLog = new InputLogger( new InputStreamReader( in, ioEncoding ) );
				br = new BufferedReader( m_inLog, 1024 );
			}
			// m_proc is set only after all wrapping has succeeded. The finally block uses a
			// still-null m_proc to detect failure, then closes both streams and kills a process
			// that did start.
			m_proc = proc;
			m_out = bw;
			m_in = br;
			if( m_logging ) {
				// Applies a logging request made before the process existed.
				setLogWriter( m_log );
			}
		} catch( IOException ex ) {
			throw new FApiShellIOException( ex, "failed to start %s", fapiShellPath );
		} finally {
			if( m_proc == null ) {
				closeNoThrow( in );
				closeNoThrow( out );
				if( proc != null ) {
					proc.destroy();
				}
			}
		}

		// With -ncprdy the shell reports readiness with its own reply. Reading it here keeps it
		// from being taken as the reply to fInitialize.
		if( s_notifyCmdProcReady ) {
			processOutput();
		}
	}

	/**
	 * The first call scans and records in s_hasOMPEnvVar whether anything was removed. Later calls
	 * repeat the removal only if that first scan found such variables, and skip it otherwise.
	 */
	private static void removeOMPEnvironmentVariables( Map<String,String> env ) {
		if( s_hasOMPEnvVar != null ) {
			if( s_hasOMPEnvVar ) {
				removeOMPEnvironmentVariables2( env );
			}
		} else {
			int size = env.size();
			removeOMPEnvironmentVariables2( env );
			s_hasOMPEnvVar = (env.size() != size);
		}
	}

	private static void removeOMPEnvironmentVariables2( Map<String,String> env ) {
		for( var iter = env.entrySet().iterator(); iter.hasNext(); ) {
			var key = iter.next().getKey();
			// The prefix match ignores case, so "omp_num_threads" is removed as well as
			// "OMP_NUM_THREADS".
			if( key.regionMatches( true, 0, "OMP_", 0, 4 ) ) {
				iter.remove();
			}
		}
	}

	/**
	 * Used only on the start-up failure path, where a close error must not hide the original
	 * exception, so it is logged at debug level.
	 */
	private void closeNoThrow( Closeable io ) {
		if( io != null ) {
			try {
				io.close();
			} catch( IOException ex ) {
				log().debug( ex );
			}
		}
	}

	/**
	 * Looks for the executable in bin/<arch>-<os> first and falls back to bin/<os> when that
	 * directory is missing. The file name gets ".exe" only on Windows.
	 */
	private Path getFApiShellExecutable() {
		Path binDir = getSession().getApplication().getBinDir();
		Path fapiShellPath = binDir.resolve( EPR.OS_ARCH + "-" + EPR.OS_NAME );
		if( !Files.isDirectory( fapiShellPath ) ) {
			// fall back to the directory named after the OS only
			fapiShellPath = binDir.resolve( EPR.OS_NAME );
		}
		fapiShellPath = fapiShellPath.resolve( EPR.OS_IS_WINDOWS ? "fapish.exe" : "fapish" );
		return fapiShellPath;
	}

	/**
	 * A null writer detaches logging. Either tee may be null when the logging property is off,
	 * which makes this a no-op.
	 */
	private void setLogWriter( Writer w ) {
		if( m_outLog != null ) {
			m_outLog.setLogWriter( w );
		}
		if( m_inLog != null ) {
			m_inLog.setLogWriter( w );
		}
	}

	/**
	 * Writes one line: the command, then each argument preceded by a single space, then a newline.
	 * For example, writeCommand("fSetZoom", "v", 2.5) writes "fSetZoom v 2.5". The flush is
	 * required because the caller then blocks reading the reply, and an unflushed command would
	 * leave both sides waiting.
	 */
	private void writeCommand( String cmd, Object... args ) throws FApiShellException {
		if( m_proc == null )
			throw new FApiShellStateException( "FAPI shell not running" );
		try {
			m_out.append( cmd );
			for( Object arg : args ) {
				m_out.append( ' ' );
				if( arg == null )
					throw new NullArgumentException( "element of args" );
				// The arguments are dispatched by runtime type. Strings are quoted when needed,
				// numbers and booleans use toString, colours and vectors become bracketed lists,
				// and paths must be absolute. Any other type throws.
				if( arg instanceof String ) {
					writeArg( (String)arg );
				} else if( arg instanceof Number ) {
					m_out.append( arg.toString() );
				} else if( arg instanceof Boolean ) {
					m_out.append( arg.toString() );
				} else if( arg instanceof Color ) {
					writeArg( (Color)arg );
				} else if( arg instanceof Vector3 ) {
					writeArg( (Vector3)arg );
				} else if( arg instanceof Path ) {
					writeArg( (Path)arg );
				} else {
					throw new IllegalArgumentException( "argument type " + arg.getClass().getName() + " not supported" );
				}
			}
			m_out.newLine();
			m_out.flush();
		} catch( IOException ex ) {
			throw new FApiShellIOException( ex, "failed to pass command to FAPI shell" );
		}
	}

	/**
	 * Safe strings are written bare. Others, such as "a b", "" or any text with non-ASCII
	 * characters, are written as a C-string literal built from the local 8-bit form of the text.
	 */
	private void writeArg( String arg ) throws IOException {
		if( !mustBeQuoted( arg ) ) {
			m_out.append( arg );
		} else {
			m_out.append( Strings.gConvertToCString( toLocal8Bit( arg ) ) );
		}
	}

	private void writeArg( Color color ) throws IOException {
		m_out.append( '[' ).append( Float.toString( color.red ) ).append( ' ' )
			.append( Float.toString( color.green ) ).append( ' ' )
			.append( Float.toString( color.blue ) ).append( ']' );
	}

	/**
	 * Doubles are written with Double.toString, so very large or small values appear in exponent
	 * form, for example "1.0E-5".
	 */
	private void writeArg( Vector3 v ) throws IOException {
		m_out.append( '[' ).append( Double.toString( v.x ) ).append( ' ' )
			.append( Double.toString( v.y ) ).append( ' ' )
			.append( Double.toString( v.z ) ).append( ']' );
	}

	/**
	 * Relative paths are rejected. The platform separator is turned into '/', so "C:\data\x.egm"
	 * on Windows becomes "C:/data/x.egm". The result then goes through the string writer, so paths
	 * with spaces are quoted.
	 */
	private void writeArg( Path path ) throws IOException {
		if( !path.isAbsolute() )
			throw new IllegalArgumentException( "all paths must be absolute" );
		String fapiPath = path.toString();
		String sep = path.getFileSystem().getSeparator();
		if( !sep.equals( "/" ) ) {
			// A one-character separator uses the faster char replacement, and longer separators
			// fall back to string replacement.
			fapiPath = (sep.length()==1) ? fapiPath.replace( sep.charAt(0), '/' )
				: fapiPath.replace( sep, "/" );
		}
		writeArg( fapiPath );
	}

	/**
	 * Reads lines until a final reply arrives. A bare OK returns "", "OK: text" returns text,
	 * FAILED throws FApiException and FCMDERR throws FApiShellCommandException. CALLBACK lines are
	 * answered and reading continues. OUTPUT lines go to listeners only when callbacks are on, and
	 * otherwise fall through to processOutputMessage. At end of stream, the process is torn down
	 * and an exception is thrown unless exit is in progress, in which case null is returned.
	 */
	private String processOutput() throws FApiException, FApiShellException {
		try {
			for( ;; ) {
				// m_in is null after destroyProcess, and that case is treated as end of stream
				// without a second teardown.
				BufferedReader stdout = m_in;
				String line = (stdout!=null) ? stdout.readLine() : null;
				if( line == null ) {
					if( stdout != null ) {
						destroyProcess( true );
					}
					if( !m_inExit ) {
						throw newUnexpectedEOFException();
					}
					return null;
				}
				line = Strings.gTrim( line );
				if( line.equals( "OK" ) ) {
					return "";
				}
				if( line.startsWith( "OK: " ) ) {
					return line.substring( 4 );
				}
				if( line.startsWith( "CALLBACK: " ) ) {
					// The offset 10 is the length of "CALLBACK: ", so the callback name is parsed
					// right after the prefix.
					dispatchCallback( line, 10 );
					continue;
				}
				if( m_enableCallbacks && line.startsWith( "OUTPUT: " ) ) {
					outputCB( line, 8 );
					continue;
				}
				if( line.startsWith( "FAILED: " ) ) {
					// Parsing starts at index 8, right after "FAILED: ". For example, `FAILED: 12
					// "no such view"` gives code 12 and the message no such view. If no number can
					// be parsed, the code is -1 and the whole trimmed remainder becomes the
					// message.
					var pp = new ParsePosition( 8 );
					int code;
					String msg;
					try {
						code = Strings.gParseInt( line, pp );
						msg = parseMessage( line.substring( pp.getIndex() ) );
					} catch( ParseException ex ) {
						code = -1;
						msg = Strings.gTrimLeft( line.substring( 8 ) );
					}
					throw new FApiException( code, msg );
				}
				if( line.startsWith( "FCMDERR: " ) ) {
					var msg = line.substring( 9 );
					throw new FApiShellCommandException( msg );
				}
				if( line.startsWith( "TIMEOUT: " ) ) {
					// A timeout notice is not a reply. It only marks the state, so that a
					// following end of stream is reported as a command timeout rather than an
					// unexpected end.
					m_timeout = true;
					continue;
				}
				processOutputMessage( line );
			}
		} catch( IOException ex ) {
			throw new FApiShellIOException( ex, "failed to read output of FAPI shell" );
		}
	}

	/**
	 * The callback name is the run of ASCII letters and digits after any leading spaces, and its
	 * arguments are parsed from where that run ends. Each callback gets exactly one reply line:
	 * "OK" for an empty result, "OK: text" otherwise, or a FAILED text for an unknown name or bad
	 * arguments. For example, "CALLBACK: fProgressCB 50" invokes progressCB with 50 and answers
	 * "OK".
	 */
	private void dispatchCallback( String callback, int startOffset ) throws IOException {
		var length = callback.length();
		var startPos = startOffset;
		while (startPos < length && CType.isAsciiSpace( callback.charAt( startPos ) )) {
			++startPos;
		}
		var endPos = startPos;
		while( endPos < length && CType.isAsciiAlNum( callback.charAt( endPos ) )) {
			++endPos;
		}

		var prototype = callback.substring( startPos, endPos );
		var ci = new StringCharacterIterator( callback, endPos );
		String ret = null;
		try {
			switch( prototype ) {
				case "fSelectCB":            ret = selectCB( ci ); break;
				case "fTranslateCB":         ret = translateCB( ci ); break;
				case "fRotateCB":            ret = rotateCB( ci ); break;
				case "fCameraCB":            ret = cameraCB( ci ); break;
				case "fRenderCB":            ret = renderCB( ci ); break;
				case "fUpdateCB":            ret = updateCB( ci ); break;
				case "fMouseEventCB":        ret = mouseEventCB( ci ); break;
				case "fLinkCB":              ret = linkCB( ci ); break;
				case "fLookupLibraryCB":     ret = lookupLibraryCB( ci ); break;
				case "fLoadLibraryCB":       ret = loadLibraryCB( ci ); break;
				case "fProgressCB":          ret = progressCB( ci ); break;
				case "fStateCB":             ret = stateCB( ci ); break;
				case "fSystemCB":            ret = systemCB( ci ); break;
				case "fReloadLibraryCB":     ret = reloadLibraryCB( ci ); break;
				case "fFormatUnitCB":        ret = formatUnitCB( ci ); break;
				case "fMapResourceCB":       ret = mapResourceCB( ci ); break;
				// An unknown callback name gets a failure line. ret stays null, so only the
				// newline and flush below follow it.
				default:                     m_out.append( "FAILED: 0 not implemented" );
			}
		} catch( ParseException ex ) {
			log().debug( "invalid callback argument: %s", callback );
			m_out.append("FAILED: 1 invalid callback argument");
		}

		var stdin = m_out;
		if( stdin != null ) {
			if( ret != null ) {
				if( ret.isEmpty() ) {
					stdin.append( "OK" );
				} else {
					stdin.append( "OK: " ).append( ret );
				}
			}
			// The newline and flush run for every outcome, so a failure text written above is also
			// terminated and sent.
			stdin.newLine();
			stdin.flush();
		}
	}

	/**
	 * Arguments: an object name and the word true or false. The reply is a bare OK.
	 */
	private String selectCB( CharacterIterator ci ) throws ParseException {
		var objName = nextStringArg( ci );
		boolean on = nextBooleanArg( ci );
		m_interactionCallbacks.invoke( log(), cb -> cb.selectCB( objName, on ) );
		return "";
	}

	private String translateCB( CharacterIterator ci ) throws ParseException {
		var offset = nextVector3Arg( ci );
		m_interactionCallbacks.invoke( log(), cb -> cb.translateCB( offset ) );
		return "";
	}

	private String rotateCB( CharacterIterator ci ) throws ParseException {
		double angle = nextDoubleArg( ci );
		var axis = nextAxisArg( ci );
		m_interactionCallbacks.invoke( log(), cb -> cb.rotateCB( angle, axis ) );
		return "";
	}

	private String cameraCB( CharacterIterator ci ) throws ParseException {
		var view = nextStringArg( ci );
		m_viewCallbacks.invoke( log(), cb -> cb.cameraCB( view ) );
		return "";
	}

	private String renderCB( CharacterIterator ci ) throws ParseException {
		var view = nextStringArg( ci );
		var discard = new BooleanHolder( false );
		// The answers of all view listeners are OR-ed together, so a single true among several
		// false answers gives "true". With no listeners the reply is "false".
		m_viewCallbacks.invoke( log(), cb -> discard.value |= cb.renderCB( view ) );
		return (discard.value ? "true" : "false");
	}

	private String updateCB( CharacterIterator ci ) {
		m_viewCallbacks.invoke( log(), cb -> cb.updateCB() );
		return "";
	}

	private String mouseEventCB( CharacterIterator ci ) throws ParseException {
		var view = nextStringArg( ci );
		int event = nextIntArg( ci );
		double x = nextDoubleArg( ci );
		double y = nextDoubleArg( ci );
		m_viewCallbacks.invoke( log(), cb -> cb.mouseEventCB( view, event, x, y ) );
		return "";
	}

	private String linkCB( CharacterIterator ci ) throws ParseException {
		var link = nextStringArg( ci );
		m_interactionCallbacks.invoke( log(), cb -> cb.linkCB( link ) );
		return "";
	}

	/**
	 * Listeners are asked in turn, and the first non-empty answer becomes the reply, quoted if
	 * needed. An exception from one listener is logged at debug level and the next one is tried.
	 * With no answer the reply is a bare OK.
	 */
	private String lookupLibraryCB( CharacterIterator ci ) throws ParseException {
		var libId = nextStringArg( ci );
		int userData = nextIntArg( ci );
		for( ISystemCallbacks cb : m_systemCallbacks ) {
			try {
				var ret = cb.lookupLibraryCB( libId, userData );
				if( !ret.isEmpty() ) {
					if( mustBeQuoted( ret ) ) {
						ret = Strings.gConvertToCString( toLocal8Bit( ret ) );
					}
					return ret;
				}
			} catch( RuntimeException | AssertionError ex ) {
				log().debug( ex );
			}
		}
		return "";
	}

	private String loadLibraryCB( CharacterIterator ci ) throws ParseException {
		var libId = nextStringArg( ci );
		for( ISystemCallbacks cb : m_systemCallbacks ) {
			try {
				var ret = cb.loadLibraryCB( libId );
				if( !ret.isEmpty() ) {
					if( mustBeQuoted( ret ) ) {
						ret = Strings.gConvertToCString( toLocal8Bit( ret ) );
					}
					return ret;
				}
			} catch( RuntimeException | AssertionError ex ) {
				log().debug( ex );
			}
		}
		return "";
	}

	private String progressCB( CharacterIterator ci ) throws ParseException {
		var p = nextIntArg( ci );
		m_progressCallbacks.invoke( log(), cb -> cb.progressCB( p ) );
		return "";
	}

	private String stateCB( CharacterIterator ci ) throws ParseException {
		var szMsg = nextStringArg( ci );
		// A state value of 0 means Start, and any other value, such as 1 or -1, means Stop.
		var state = (nextIntArg( ci ) == 0 ? StateType.Start : StateType.Stop);
		m_progressCallbacks.invoke( log(), cb -> cb.stateCB( szMsg, state ) );
		return "";
	}

	private String systemCB( CharacterIterator ci ) throws ParseException {
		// Arguments: a flag integer, two timeout counts and an info string, in that order.
		var flags = SystemCBFlag.flags( nextIntArg( ci ) );
		int numTO = nextIntArg( ci );
		int elapseTO = nextIntArg( ci );
		var info = nextStringArg( ci );
		for( ISystemCallbacks cb : m_systemCallbacks ) {
			try {
				var ret = cb.systemCB( flags, numTO, elapseTO, info );
				if( !ret.isEmpty() ) {
					if( mustBeQuoted( ret ) ) {
						ret = Strings.gConvertToCString( toLocal8Bit( ret ) );
					}
					return ret;
				}
			} catch( RuntimeException | AssertionError ex ) {
				log().debug( ex );
			}
		}
		// When no listener answers, the reply is "OK: 0" if the elapsed-timeout value was 0, and a
		// bare OK otherwise.
		return (elapseTO == 0 ? "0" : "");
	}

	private String reloadLibraryCB( CharacterIterator ci ) throws ParseException {
		var libId = nextStringArg( ci );
		m_systemCallbacks.invoke( log(), cb -> cb.reloadLibraryCB( libId ) );
		return "";
	}

	private String formatUnitCB( CharacterIterator ci ) throws ParseException {
		UnitFormatType type;
		// Only 0, 1 and 2 are valid unit kinds. Any other value throws ParseException, which
		// dispatchCallback answers with a failure line.
		switch( nextIntArg( ci ) ) {
			case 0: type = UnitFormatType.Length; break;
			case 1: type = UnitFormatType.Angle;  break;
			case 2: type = UnitFormatType.Area;   break;
			default: throw new ParseException( "invalid unit format type", ci.getIndex() );
		}
		double v0 = nextDoubleArg( ci );
		double v1 = nextDoubleArg( ci );
		double v2 = nextDoubleArg( ci );
		// The first non-empty formatted string from a listener becomes the reply, quoted if it
		// contains spaces or non-ASCII text.
		for( IFormatUnitCallbacks cb : m_formatUnitCallbacks ) {
			try {
				var ret = cb.formatUnitCB( type, v0, v1, v2 );
				if( !ret.isEmpty() ) {
					if( mustBeQuoted( ret ) ) {
						ret = Strings.gConvertToCString( toLocal8Bit( ret ) );
					}
					return ret;
				}
			} catch( RuntimeException | AssertionError ex ) {
				log().debug( ex );
			}
		}
		return "";
	}

	private String mapResourceCB( CharacterIterator ci ) throws ParseException {
		DataCategory cat;
		// The wire codes map to categories through this explicit table rather than by ordinal,
		// unlike reload, which sends ordinals. Code 0 and codes above 12 are rejected.
		switch( nextIntArg( ci ) ) {
			case  1: cat = DataCategory.Class; break;
			case  2: cat = DataCategory.Library; break;
			case  3: cat = DataCategory.Geometry; break;
			case  4: cat = DataCategory.Material; break;
			case  5: cat = DataCategory.Image; break;
			case  6: cat = DataCategory.Symbol; break;
			case  7: cat = DataCategory.FIGSymbol; break;
			case  8: cat = DataCategory.StringResource; break;
			case  9: cat = DataCategory.Package; break;
			case 10: cat = DataCategory.LibraryAll; break;
			case 11: cat = DataCategory.ODB; break;
			case 12: cat = DataCategory.DWGSymbol; break;
			default: throw new ParseException( "invalid data category", ci.getIndex() );
		}
		var resName = nextStringArg( ci );
		// Only RuntimeException from a listener is logged and skipped here. The first non-empty
		// mapping becomes the reply.
		for( IDatabaseCallbacks cb : m_databaseCallbacks ) {
			try {
				var ret = cb.mapResourceCB( cat, resName );
				if( !ret.isEmpty() ) {
					if( mustBeQuoted( ret ) ) {
						ret = Strings.gConvertToCString( toLocal8Bit( ret ) );
					}
					return ret;
				}
			} catch( RuntimeException ex ) {
				log().debug( ex );
			}
		}
		return "";
	}

	/**
	 * Arguments: a mask integer, a function name and the text. A malformed line is logged and
	 * dropped, and no reply is written for OUTPUT lines in any case.
	 */
	private void outputCB( String callback, int startOffset ) {
		var ci = new StringCharacterIterator( callback, startOffset );
		int mask;
		String func, text;
		try {
			mask = nextIntArg( ci );
			func = nextStringArg( ci );
			text = nextStringArg( ci );
		} catch( ParseException ex ) {
			log().errp( ex, "invalid FAPI output callback: %s", callback );
			return;
		}
		m_outputCallbacks.invoke( log(), cb -> cb.outputCB( mask, func, text ) );
	}

	private static int nextIntArg( CharacterIterator ci ) throws ParseException {
		skipToNextArg( ci );
		return Strings.gParseInt( ci );
	}

	/**
	 * A leading double quote starts a C-string literal decoded with the FAPI encoding. Otherwise
	 * the token runs to the next whitespace or the end. The iterator is left on the character that
	 * ended the token.
	 */
	private String nextStringArg( CharacterIterator ci ) throws ParseException {
		char c = skipToNextArg( ci );
		if( c == '"' ) {
			return Strings.gParseCString( ci, getFApiEncoding() );
		}

		var sb = new StringBuilder();
		do {
			sb.append( c );
			c = ci.next();
		} while( c != CharacterIterator.DONE && !CType.isAsciiSpace( c ) );
		return sb.toString();
	}

	/**
	 * Accepts only lowercase "true" or "false" followed by whitespace or the end. For example,
	 * "True" and "truex" both throw ParseException. The reply-side reader, by contrast, ignores
	 * case.
	 */
	private boolean nextBooleanArg( CharacterIterator ci ) throws ParseException {
		char c = skipToNextArg( ci );
		String suffix;
		boolean value;
		if( c == 't' ) {
			suffix = "rue";
			value = true;
		} else if( c == 'f' ) {
			suffix = "alse";
			value = false;
		} else {
			suffix = null;
			value = false;
		}
		if( suffix != null ) {
			final int len = suffix.length();
			for( int i = 0; i < len; ++i ) {
				if( ci.next() != suffix.charAt( i ) ) {
					suffix = null;
					break;
				}
			}
			if( suffix != null ) {
				c = ci.next();
				if( c == CharacterIterator.DONE || CType.isAsciiSpace( c ) )
					return value;
			}
		}
		throw new ParseException( "'true' or 'false' expected", ci.getIndex() );
	}

	private double nextDoubleArg( CharacterIterator ci ) throws ParseException {
		skipToNextArg( ci );
		return Strings.gParseDouble( ci );
	}

	/**
	 * Expects an opening '[' and three numbers. Whitespace is allowed before the closing ']',
	 * which is consumed so that the next argument starts after it.
	 */
	private Vector3 nextVector3Arg( CharacterIterator ci ) throws ParseException {
		if( skipToNextArg( ci ) != '[' )
			throw new ParseException( "'[' expected", ci.getIndex() );
		ci.next(); // skip '['
		double x = Strings.gParseDouble( ci );
		double y = Strings.gParseDouble( ci );
		double z = Strings.gParseDouble( ci );
		var c = ci.current();
		while( CType.isAsciiSpace( c ) ) {
			c = ci.next();
		}
		if( c != ']' )
			throw new ParseException( "']' expected", ci.getIndex() );
		ci.next(); // skip ']'
		return new Vector3( x, y, z );
	}

	/**
	 * The axis must be a single lowercase letter followed by whitespace or the end, so "xy" and
	 * "X" are rejected.
	 */
	private Axis nextAxisArg( CharacterIterator ci ) throws ParseException {
		Axis axis;
		switch( skipToNextArg( ci ) ) {
			case 'x': axis = Axis.X; break;
			case 'y': axis = Axis.Y; break;
			case 'z': axis = Axis.Z; break;
			default:  axis = null;
		}
		if( axis != null ) {
			char c = ci.next();
			if( c == CharacterIterator.DONE || CType.isAsciiSpace( c ) )
				return axis;
		}
		throw new ParseException( "axis ('x', 'y' or 'z') expected", ci.getIndex() );
	}

	/**
	 * Returns the first non-space character without consuming it, so the value parsers read it
	 * again as their first character.
	 */
	private static char skipToNextArg( CharacterIterator ci ) throws ParseException {
		var c = ci.current();
		while( CType.isAsciiSpace( c ) ) {
			c = ci.next();
		}
		if( c == CharacterIterator.DONE )
			throw new ParseException( "argument missing", ci.getIndex() );
		return c;
	}

	/**
	 * The block must start with the exact line "begin-base64" and end with "====", with encoded
	 * lines in between that are decoded into the buffer one after another. A decode error is
	 * remembered and reading continues to the terminator, so the pipe stays in step for the next
	 * command before the error is thrown. The decoded length must equal bufLen exactly.
	 */
	private byte[] readBase64ByteArray( int bufLen ) throws FApiShellException, FApiException {
		final var buf = new byte[bufLen];
		int bufUsed = 0;
		IllegalArgumentException decodeError = null;

		try {
			boolean readBeginBase64 = true;
			for(;;) {
				final String line = m_in.readLine();
				if( line == null ) {
					destroyProcess( true );
					throw newUnexpectedEOFException();
				}
				if( readBeginBase64 ) {
					if( !line.equals( "begin-base64" ) )
						throw new FApiShellIOException( "Base64 data is expected to start with 'begin-base64'" );
					readBeginBase64 = false;
					continue;
				}
				// The terminator ends reading without being decoded.
				if( line.equals( "====" ) ) {
					break;
				}
				// After the first decode error, further lines are only drained, not decoded.
				if( decodeError == null ) {
					try {
						bufUsed = Base64.decode( line, buf, bufUsed );
					} catch( IllegalArgumentException ex ) {
						decodeError = ex;
					}
				}
			}
		} catch( IOException ex ) {
			throw new FApiShellIOException( ex, "failed to read output of FAPI shell" );
		}
		if( decodeError != null )
			throw new FApiShellIOException( decodeError, "invalid Base64 encoding" );
		if( bufUsed != bufLen )
			throw new FApiShellIOException( "Base64 length mismatch" );
		return buf;
	}

	/**
	 * Handles lines that are neither replies nor callbacks. An optional "OUTPUT:" prefix is
	 * stripped first, then the level prefix selects the handling. ERROR and FATAL both become
	 * error notifications, WARNING and MESSAGE become notifications, and INFO and DEBUG are only
	 * logged. Unknown lines are logged as unexpected and dropped.
	 */
	private void processOutputMessage( String line ) {
		final String origLine = line;

		if( line.startsWith( "OUTPUT:" ) ) {
			line = Strings.gTrim( line.substring( 7 ) );
		}

		final MessageType type;
		final String msg;
		if( line.startsWith( "ERROR:" ) ) {
			type = MessageType.Error;
			msg = line.substring( 6 );
		} else if( line.startsWith( "WARNING:" ) ) {
			type = MessageType.Warning;
			msg = line.substring( 8 );
		} else if( line.startsWith( "INFO:" ) ) {
			type = MessageType.Info;
			msg = line.substring( 5 );
		} else if( line.startsWith( "DEBUG:" ) ) {
			type = MessageType.Debug;
			msg = line.substring( 6 );
		} else if( line.startsWith( "FATAL:" ) ) {
			type = MessageType.Error;
			msg = line.substring( 6 );
		} else if( line.startsWith( "MESSAGE:" ) ) {
			type = MessageType.Notice;
			msg = line.substring( 8 );
		} else if( line.startsWith( "LOG" ) ) {
			type = MessageType.Debug;
			int pos = 3, len = line.length();
			while( pos < len && CType.isAsciiDigit( line.charAt( pos ) ) ) {
				++pos;
			}
			if( (pos < len) && (line.charAt( pos ) == ':') ) {
				++pos;
			}
			msg = line.substring( pos );
		} else {
			log().err( "unexpected FAPI shell output: %s", origLine );
			return;
		}

		final String oneLiner = parseMessage( msg );
		switch( type ) {
			case Error:
				Notification.error( log(), MsgStr.wrap( oneLiner ) );
				break;
			case Warning:
				Notification.warning( log(), MsgStr.wrap( oneLiner ) );
				break;
			case Info:
				log().info( oneLiner );
				break;
			case Notice:
				Notification.notice( log(), MsgStr.wrap( oneLiner ) );
				break;
			case Debug:
				log().debug( oneLiner );
				break;
		}
	}

	/**
	 * Leading whitespace is trimmed. A message starting with a double quote is decoded as a C
	 * string, and any text after the closing quote is ignored. If the literal is malformed, the
	 * trimmed raw text is kept.
	 */
	private String parseMessage( String message ) {
		String msg = Strings.gTrimLeft( message );
		if( !msg.isEmpty() && msg.charAt( 0 ) == '"' ) {
			StringCharacterIterator ci = new StringCharacterIterator( msg );
			try {
				msg = Strings.gParseCString( ci, getFApiEncoding() );
			} catch( ParseException ex ) {}
		}
		return msg;
	}

	/**
	 * Same token rules as nextStringArg, but a bad literal becomes FApiShellIOException, since a
	 * malformed reply is a protocol error rather than a callback error.
	 */
	private String nextStringResponseValue( CharacterIterator ci ) throws FApiShellIOException {
		var c = skipToNextResponseValue( ci );
		if( c == '"' ) {
			try {
				return Strings.gParseCString( ci, getFApiEncoding() );
			} catch( ParseException ex ) {
				throw new FApiShellIOException( ex, "invalid string literal in response" );
			}
		}

		var sb = new StringBuilder();
		do {
			sb.append( c );
			c = ci.next();
		} while( c != CharacterIterator.DONE && !CType.isAsciiSpace( c ) );
		return sb.toString();
	}

	private static double nextDoubleResponseValue( CharacterIterator ci ) throws FApiShellIOException {
		skipToNextResponseValue( ci );
		try {
			return Strings.gParseDouble( ci );
		} catch( ParseException ex ) {
			throw new FApiShellIOException( ex, "invalid floating point literal in response" );
		}
	}

	private static int nextIntegerResponseValue( CharacterIterator ci ) throws FApiShellIOException {
		skipToNextResponseValue( ci );
		try {
			return Strings.gParseInt( ci );
		} catch( ParseException ex ) {
			throw new FApiShellIOException( ex, "invalid integer literal in response" );
		}
	}

	/**
	 * Case-insensitive, so "TRUE" and "False" pass. The literal must end at whitespace or the end
	 * of the reply. The first letter is already matched, so the loop starts at index 1, and the
	 * result compares array identity, which works because lit always refers to one of the two
	 * constants.
	 */
	private static boolean nextBooleanResponseValue( CharacterIterator ci ) throws FApiShellIOException {
		char chr = CType.asciiToLower( skipToNextResponseValue( ci ) );
		char[] lit;
		if( chr == 't' ) {
			lit = TRUE_LITERAL;
		} else if( chr == 'f' ) {
			lit = FALSE_LITERAL;
		} else {
			throw new FApiShellIOException( "invalid boolean literal in response" );
		}
		for( int i = 1; i < lit.length; ++i ) {
			if( CType.asciiToLower( ci.next() ) != lit[i] )
				throw new FApiShellIOException( "invalid boolean literal in response" );
		}
		chr = ci.next();
		if( chr != CharacterIterator.DONE && !CType.isAsciiSpace( chr ) )
			throw new FApiShellIOException( "invalid boolean literal in response" );
		return (lit == TRUE_LITERAL);
	}

	/**
	 * Like skipToNextArg, but running out of text is a protocol I/O error rather than a parse
	 * error.
	 */
	private static char skipToNextResponseValue( CharacterIterator ci ) throws FApiShellIOException {
		var c = ci.current();
		while( CType.isAsciiSpace( c ) ) {
			c = ci.next();
		}
		if( c == CharacterIterator.DONE )
			throw new FApiShellIOException( "unexpected end of response string" );
		return c;
	}

	/**
	 * Only trailing whitespace may follow the last parsed value, so a reply with more values than
	 * expected is rejected.
	 */
	private static void checkEndOfResponse( CharacterIterator ci ) throws FApiShellIOException {
		var c = ci.current();
		while( CType.isAsciiSpace( c ) ) {
			c = ci.next();
		}
		if( c != CharacterIterator.DONE )
			throw new FApiShellIOException( "non-space character(s) instead of expected end of response string" );
	}

	/**
	 * Closes both pipes and kills the process. The abnormal-termination event is posted only for
	 * an unexpected end of stream outside exit. The finally block clears the process and stream
	 * fields even if something throws, so writeCommand then reports that the shell is not running
	 * and initialize can start a new one.
	 */
	private void destroyProcess( boolean unexpectedEOF ) {
		try {
			try {
				m_in.close();
			} catch( IOException ex ) {
				log().errp( ex, "failed to close FAPI-Shell output reader" );
			}
			try {
				m_out.close();
			} catch( IOException ex ) {
				log().errp( ex, "failed to close FAPI-Shell input writer" );
			}
			m_proc.destroy();
			if( unexpectedEOF && !m_inExit ) {
				getSession().getEventDispatcher().postEvent( new AbnormalFApiShellTerminationEvent( this ) );
			}
		} finally {
			m_proc = null;
			m_out = null;
			m_in = null;
		}
	}

	/**
	 * Joins the parameters with single spaces. A parameter that is empty or contains whitespace or
	 * a double quote is wrapped in double quotes, with inner quotes doubled. For example, [a, b c,
	 * say "hi"] becomes: a "b c" "say ""hi""".
	 */
	private String concatenateArguments( List<String> params ) {
		if( params == null )
			throw new NullArgumentException( "args" );

		var sb = new StringBuilder();
		for( String param : params ) {
			if( param == null )
				throw new NullArgumentException( "element of args" );
			if( sb.length() != 0 ) {
				sb.append( ' ' );
			}
			boolean quote = param.isEmpty();
			if( !quote ) {
				final int count = param.length();
				for( int i = 0; i < count; ++i ) {
					char c = param.charAt( i );
					if( CType.isAsciiSpace( c ) || c == '"' ) {
						quote = true;
						break;
					}
				}
			}
			if( !quote ) {
				sb.append( param );
			} else {
				sb.append( '"' );
				for( int i = 0, count = param.length(); i < count; ++i ) {
					char c = param.charAt( i );
					if( c == '"' ) {
						sb.append( c );
					}
					sb.append( c );
				}
				sb.append( '"' );
			}
		}
		return sb.toString();
	}

	/**
	 * The message depends on whether a timeout notice was seen before the end of stream.
	 */
	private FApiShellStateException newUnexpectedEOFException() {
		return new FApiShellStateException(
			m_timeout ? "FAPI command timeout" : "unexpected EOF from FAPI shell"
		);
	}

	/**
	 * The system property <class>.stdioEncoding selects the pipe charset, and UTF-8 is used when
	 * it is unset or empty. An unknown or illegal name makes Charset.forName throw an
	 * IllegalArgumentException subtype, which logs a warning and falls back to UTF-8. The result
	 * is cached in a static field, so the property is read only on the first call.
	 */
	private Charset getStdioEncoding() {
		var encoding = s_stdioEncoding;
		if( encoding == null ) {
			final var defaultEncoding = StandardCharsets.UTF_8;
			final String propName = FApiShell.class.getName() + ".stdioEncoding";
			final String propValue = System.getProperty( propName );
			if( Strings.gIsNullOrEmpty( propValue ) ) {
				encoding = defaultEncoding;
			} else {
				var log = Logger.get( getSession().getApplication(), LOG_FACILITY.get() );
				try {
					encoding = Charset.forName( propValue );
					if( !encoding.equals( defaultEncoding ) ) {
						log.config( "using %s as fapish stdio encoding", encoding.name() );
					}
				} catch( IllegalArgumentException ex ) {
					encoding = defaultEncoding;
					log.warn( ex, "system property %s has invalid value '%s', falling back to %s",
						propName, propValue, encoding.name() );
				}
			}
			s_stdioEncoding = encoding;
		}
		return encoding;
	}

	/**
	 * Checks whether the session or its application requests the compatible COBRA string hash.
	 * 
	 * @return {@code true} if the property {@code egr.cobra.string_hash} is {@code compat}
	 */
	private boolean useCompatCobraStringHash() {
		// The session's property takes precedence. Only when the session has none is the
		// application's property consulted, so a session value other than compat wins over an
		// application value of compat.
		final var sess = getSession();
		final String key = "egr.cobra.string_hash";
		var prop = Funcs.getProperty( sess, key );
		if( !prop.isPresent() ) {
			prop = Funcs.getProperty( sess.getApplication(), key );
			if( !prop.isPresent() ) {
				return false;
			}
		}
		return prop.get().equals( "compat" );
	}

	//
	// helpers
	//

	private static boolean mustBeQuoted( String str ) {
		int len = str.length();
		if( len == 0 || (str.charAt( 0 ) == '"') ) {
			return true;
		}
		for( int i = 0; i < len; ++i ) {
			char c = str.charAt( i );
			if( c <= ' ' || c >= 127 ) {
				return true;
			}
		}
		return false;
	}

	/**
	 * A root is valid exactly when it is a C identifier, which also keeps spaces out of the joined
	 * root list.
	 */
	private static boolean isValidRoot( String root ) {
		return Strings.gIsAnsiCIdentifier( root );
	}

	/**
	 * Checks each part between dots separately as a C identifier. For example, "room.wall2" is
	 * checked as "room" and "wall2".
	 */
	private static boolean isValidObjectName( String objName ) {
		final int len = objName.length();
		int start = 0, end;
		do {
			if( (end = objName.indexOf( '.', start )) == -1 ) {
				end = len;
			}
			if( !Strings.gIsAnsiCIdentifier( objName.substring( start, end ) ) ) {
				return false;
			}
		} while( (start = end+1) < len );
		return true;
	}

	/**
	 * The ready notice is enabled when the property is absent. Once it is set, only "true", in any
	 * case, keeps it on, and any other value turns it off.
	 */
	private static boolean isNotifyCmdProcReadyEnabled() {
		final String key = FApiShell.class.getName() + ".notifyCmdProcReadyEnabled";
		final String value = System.getProperty( key );
		return (value != null ? Boolean.parseBoolean( value ) : true);
	}

	//
	// helper classes
	//

	private static class OutputLogger
		extends Writer
	{
		OutputLogger( Writer w ) {
			assert w != null;
			m_out = w;
		}

		void setLogWriter( Writer log ) {
			m_log = log;
		}

		/**
		 * Tees outgoing command text: everything goes to the pipe and, while a log writer is
		 * attached, to the log as well. flush and close act only on the pipe, because the log
		 * writer belongs to the shell.
		 */
		@Override
		public void write( char[] cbuf, int off, int len ) throws IOException {
			m_out.write( cbuf, off, len );
			if( m_log != null ) {
				m_log.write( cbuf, off, len );
			}
		}

		@Override
		public void flush() throws IOException {
			m_out.flush();
		}

		@Override
		public void close() throws IOException {
			m_out.close();
		}

		private Writer m_log;
		private final Writer m_out;
	}

	private static class InputLogger
		extends Reader
	{
		InputLogger( Reader r ) {
			assert r != null;
			m_in = r;
			m_atBOL = true;
		}

		void setLogWriter( Writer log ) {
			m_log = log;
		}

		/**
		 * Copies every character read into the log, inserting "# " at the start of each line so
		 * replies can be told apart from the commands OutputLogger writes. m_atBOL carries over
		 * between reads, so a line split across two reads gets one marker. For example, reading
		 * "OK\nOK: 1" logs "# OK\n# OK: 1".
		 */
		@Override
		public int read( char[] cbuf, int off, int len ) throws IOException {
			int count = m_in.read( cbuf, off, len );
			if( count > 0 ) {
				int startPos = off;
				int endPos = off + count;
				for( int i = off; i < endPos; ++i ) {
					char c = cbuf[i];
					if( c == '\r' || c == '\n' ) {
						m_atBOL = true;
					} else if( m_atBOL ) {
						if( m_log != null ) {
							// Text before the new line start is flushed to the log first, so the
							// marker lands exactly before the first character of the line.
							m_log.write( cbuf, startPos, i - startPos );
							m_log.write( "# " );
						}
						startPos = i;
						m_atBOL = false;
					}
				}
				if( m_log != null ) {
					m_log.write( cbuf, startPos, endPos - startPos );
				}
			}
			return count;
		}

		@Override
		public void close() throws IOException {
			m_in.close();
		}

		private Writer m_log;
		private boolean m_atBOL;
		private final Reader m_in;
	}

	/**
	 * The internal severity levels used to route message lines. Both FATAL and ERROR lines map to
	 * Error.
	 */
	private static enum MessageType {
		Error,
		Warning,
		Info,
		Notice,
		Debug
	};

	//
	// fields
	//

	private boolean        m_exitOnError     = true;
	/**
	 * Off by default, which puts +cb on the command line.
	 */
	private boolean        m_enableCallbacks = false;
	private int            m_cmdTimeout      = 0;
	private long           m_maxDataSegSize  = -1L;
	/**
	 * Non-null exactly while a process runs. The option setters and writeCommand key off this
	 * field.
	 */
	private Process        m_proc;
	private OutputLogger   m_outLog;
	/**
	 * The buffered pipe ends. Both are null whenever no process runs.
	 */
	private BufferedWriter m_out;
	private InputLogger    m_inLog;
	private BufferedReader m_in;
	/**
	 * Records whether logging was requested. Set independently of whether the tees exist yet, so
	 * startFApiShell can apply it later.
	 */
	private boolean        m_logging;
	private Writer         m_log;
	/**
	 * Set only for the duration of exit, so that end of stream counts as success.
	 */
	private boolean        m_inExit;
	/**
	 * Set by a timeout notice, and from then on changes the end-of-stream message.
	 */
	private boolean        m_timeout;

	/**
	 * Names of views created and not yet destroyed through this shell.
	 */
	private final Set<String> m_views = new HashSet<>();
	/**
	 * One listener set per callback family. Notification-style callbacks use invoke, while
	 * first-answer-wins callbacks iterate the set directly.
	 */
	private final ListenerSet<IInteractionCallbacks> m_interactionCallbacks = new ListenerSet<>();
	private final ListenerSet<IViewCallbacks>        m_viewCallbacks        = new ListenerSet<>();
	private final ListenerSet<IProgressCallbacks>    m_progressCallbacks    = new ListenerSet<>();
	private final ListenerSet<ISystemCallbacks>      m_systemCallbacks      = new ListenerSet<>();
	private final ListenerSet<IFormatUnitCallbacks>  m_formatUnitCallbacks  = new ListenerSet<>();
	private final ListenerSet<IOutputCallbacks>      m_outputCallbacks      = new ListenerSet<>();
	private final ListenerSet<IRenderCallbacks>      m_renderCallbacks      = new ListenerSet<>();
	private final ListenerSet<IDatabaseCallbacks>    m_databaseCallbacks    = new ListenerSet<>();

	//
	// static fields
	//

	/**
	 * Controls whether FAPI-Shell stdin/stdout can be logged to a log file.
	 * <code>true</code> if the <code>-D&lt;fapishclass&gt;.loggingEnabled=true</code> system
	 * property is defined, <code>false</code> otherwise.
	 */
	private static final boolean s_loggingEnabled = Boolean.getBoolean( FApiShell.class.getName() + ".loggingEnabled" );

	/**
	 * Pipe charset cache filled by getStdioEncoding. Being volatile, a value stored by one thread
	 * is seen by others.
	 */
	private static volatile Charset s_stdioEncoding;
	/**
	 * Read once when the class loads, so changing the property later has no effect.
	 */
	private static final boolean s_notifyCmdProcReady = isNotifyCmdProcReadyEnabled();
	/**
	 * Null until the first process start has checked for OMP_ variables.
	 */
	private static Boolean s_hasOMPEnvVar;

	//
	// constants
	//

	private static final char[] TRUE_LITERAL  = { 't', 'r', 'u', 'e' };
	/**
	 * Both literals are lowercase because reply characters are lowered before comparison.
	 */
	private static final char[] FALSE_LITERAL = { 'f', 'a', 'l', 's', 'e' };
}
