package egr.esc;

import egr.eai.project.store.IStoredProjectData;
import egr.eai.project.store.PriceList;
import egr.eai.project.store.ProjectGroup;
import egr.eai.project.store.ProjectStoreBackup;
import egr.eai.rpc.project.store.XProjectBackup;
import egr.eai.rpc.project.store.XStoredProjectData;
import egr.generic.ObjectHolder;
import egr.generic.gdr.GDREncoder;
import egr.generic.gdr.GDREncodingException;
import egr.generic.gdr.StringBuilderSink;
import egr.generic.gdr.WriterSink;
import egr.generic.gdr.convert.Datatype;
import egr.generic.gdr.json.JSONEncoder;
import egr.generic.io.MemoryInputStream;
import egr.generic.io.MemoryOutputStream;
import egr.generic.rpc.ProxyFactory;
import egr.generic.rpc.RPCException;
import egr.generic.rpc.Transport;
import egr.generic.zip.ZipArchiveIOException;
import egr.generic.zip.ZipEntry;
import egr.generic.zip.ZipEntryIOException;
import egr.generic.zip.ZipFormatException;
import egr.generic.zip.ZipWriter;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.net.URI;
import java.nio.channels.SeekableByteChannel;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.InvalidPathException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Instant;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.function.Function;
import java.util.stream.Collectors;

/**
 * Class for creating backups of the project store. These consist of
 * single zip files with entries of the following names:
 *
 *    metadata.json
 *    projects/
 *    projects/<project-id>/
 *    projects/<project-id>/<project-version>.json
 *    projects/<project-id>/<project-version>.obk
 *    projects.json
 *
 * metadata.json encodes the project store backup meta data,
 * projects.json maps each project id to the list of its backed-up
 * project versions. For each project version, the stored project
 * data is written to &lt;project-version&gt;.json and the OBK file
 * received from the server to &lt;project-version&gt;.obk.
 *
 * All entries except the *.obk entries have content in UTF-8 encoded
 * JSON. The *.obk entries are stored uncompressed with the content
 * received from the server.
 */

final class ProjectStoreBackupCommand extends ProjectStoreCommand {

    /**
     * Initializes a ProjectStoreBackupCommand object for RPC over the
     * given transport.
     *
     * @param transport
     *     Transport instance used for communication with the server
     *
     * @exception CommandException
     *     if the command could not be initialized for some reason
     */

    ProjectStoreBackupCommand( Transport transport,
			       ProxyFactory pxFactory )
	throws CommandException {
	
	super( transport, pxFactory );
    }


    /**
     * @see egr.esc.Command#run(List)
     */

    @Override
    void run( List<String> args ) throws CommandException {

	int argslen = args.size();
	int argidx = 1;
	String arg;

	String dataDomain = "";

	// Parse command options

	while (argidx < argslen) {
	    arg = args.get(argidx);
	    if (!arg.startsWith("-")) break;
	    
	    if (arg.equals("--")) {
		++argidx;
		break;
	    }
	    
	    switch (arg) {
	    case "-D":
	    case "--data-domain":
		++argidx;
		if (argidx == argslen)
		    throw new SyntaxException("%s: option --data-domain requires an additional argument", args.get(0));

		dataDomain = args.get(argidx);
		++argidx;
		break;
	    default:
		throw new SyntaxException("%s: unknown option '%s'", args.get(0), arg);
	    }
	}

	// Parse command arguments

	Path archiveFile;
		
	// Exactly one operand is required: the path of the backup file.
	if (argidx == argslen) {
	    throw new SyntaxException("%s: name of backup file missing", args.get(0));

	} else {
	    try {
		archiveFile = Paths.get(args.get(argidx));
	    } catch (InvalidPathException e) {
		String reason = e.getMessage();
		throw new SyntaxException("%s: invalid backup file name (%s)", args.get(0), reason);
	    }
		
	    ++argidx;
		
	    if (argidx != argslen)
		throw new SyntaxException("%s: too many arguments", args.get(0));
	}

	// If the backup file exists, it is left untouched and the
	// command fails.

	if (Files.exists( archiveFile ))
	    throw new CommandException("backup file '%s' already exists", archiveFile);
	
	// Open an admin session for the duration of the backup

	try (AutoCloseSession session = new AutoCloseSession( dataDomain )) {
	
	    // Subsequent server operations run in the context of the session
	    setRPCSessionContext( session.getSessionId() );

	    // Request server to make a project store meta data backup
	    ProjectStoreBackup pstoreBackup = m_pstoreBackup.getProjectStoreBackup();

	    // Set once the archive has been written completely
	    boolean written = false;

	    // Write mode uses CREATE_NEW. A file created after the existence check above therefore
	    // makes the open fail instead of being overwritten.
	    try (SeekableByteChannel channel = openChannel( archiveFile, false )) {

		ZipWriter writer = new ZipWriter( StandardCharsets.UTF_8, channel );
		writer.largeArchiveSupport( true );
		// Default compression applies to the JSON entries. The OBK entries turn it off per entry.
		writer.setDefaultCompression( true );
		writer.setDefaultCompressionLevel(9);

		writeProjectStoreBackup( writer, pstoreBackup );
		writeProjectBackups( writer, pstoreBackup );

		// written becomes true only after finish(). An IOException caught after that can only come
		// from closing the channel, which selects "close" in the message.
		writer.finish();
		written = true;
		
	    } catch ( GDREncodingException | ZipFormatException e ) {
		// Encoding and zip format errors are treated as programming errors, not as command
		// failures.
		throw new AssertionError(e);
		
	    } catch ( ZipArchiveIOException e ) {
		throw new CommandException(e, "failed to write to backup file");
		
	    } catch ( ZipEntryIOException e ) {
		throw new CommandException(e, "failed to read OBK file stream");
		
	    } catch (IOException e) {
		throw new CommandException(e, "failed to %s backup file", written ? "close" : "open");
	    }
	    
	} catch ( RPCException e ) {
	    // Any RPC failure, including one while closing the session, becomes a CommandException.
	    throw new CommandException(e, "project database backup failed");
	}
    }


    private void writeProjectStoreBackup( ZipWriter writer, ProjectStoreBackup pstoreBackup )
	throws GDREncodingException, ZipFormatException, ZipArchiveIOException {

	writeZipEntry( writer, "metadata", m_projectStoreBackupType, pstoreBackup );
    }


    private void writeProjectBackups( ZipWriter writer, ProjectStoreBackup pstoreBackup )
	throws GDREncodingException, ZipFormatException, ZipArchiveIOException, ZipEntryIOException, 
	       RPCException, CommandException {

	// Project groups and price lists of the backup, used to check
	// the references of the backed-up projects

	Map<String,ProjectGroup> projectGroups =
	    pstoreBackup.getProjectGroups().stream()
	    .collect( Collectors.toMap(ProjectGroup::getId, Function.identity()) );

	Set<String> priceLists =
	    pstoreBackup.getPriceLists().stream()
	    .map(PriceList::getId)
	    .collect( Collectors.toSet() );

	MemoryOutputStream memStream = new MemoryOutputStream();
	// projects.json is built in memory alongside the entries. It is written last, once all chunks
	// have been listed.
	GDREncoder encoder = new JSONEncoder( new WriterSink( new OutputStreamWriter( memStream, StandardCharsets.UTF_8 )) );
	encoder.beginEncoding();
	addZipDirectory( writer, "projects/" );

	encoder.beginOfMap();

	Set<UUID> lastChunkProjectIds = new HashSet<>();
	Optional<Instant> fromCTime = Optional.empty();
	// Projects are listed in creation-time chunks. The upper bound is the timestamp of the
	// metadata backup. lastCTime receives the creation time reached by each chunk.
	Optional<Instant> toCTime = Optional.of( pstoreBackup.getTimestamp() );
	ObjectHolder<Optional<Instant>> lastCTime = new ObjectHolder<>();
	
	for (;;) {
	    // The initial chunk size is 63. Each retry doubles it and adds one: 63, 127, 255, and so
	    // on.
	    int nprojects = (1 << 6) - 1;

	    List<UUID> projectIds;

	    boolean last;

	    for (;;) {
		projectIds = m_pstoreBackup.listProjectIds( fromCTime,
						    toCTime,
						    nprojects,
						    lastCTime );

		if (fromCTime.isPresent() && lastCTime.value.isPresent()
		    && fromCTime.get().compareTo( lastCTime.value.get() ) > 0)
		    throw new AssertionError("fromCTime > lastCTime");

		// A chunk smaller than requested means no further projects follow.
		last = projectIds.size() < nprojects;

		// If a full chunk ends at the same creation time it started from, the next request would
		// start at the same place forever. The chunk is therefore enlarged until the time
		// advances.
		if (last || !fromCTime.equals( lastCTime.value ))
		    break;

		// The chunk is full and did not advance the creation
		// time, so request a larger chunk

		nprojects = (nprojects << 1) | 1;
	    }

	    for (UUID pid: projectIds) {
		// The next chunk starts at the previous lastCTime, so projects at that boundary time are
		// listed again. Only the ids of the previous chunk are needed to skip them.
		if (lastChunkProjectIds.contains( pid ))
		    continue;
		
		List<XProjectBackup> backups = m_pstoreBackup.getProjectBackup(pid);
		// A project without backups gets neither a key in projects.json nor a directory.
		if (backups.isEmpty()) continue;

		encoder.encodeUUID( pid );
		encoder.beginOfArray();

		boolean first = true;

		for (XProjectBackup backup: backups) {
		    encoder.encodeInteger( backup.getProjectData().projectVersion );
		    // Only the first version of a project creates its directory entry.
		    writeProjectBackup( writer, backup, first );
		    first = false;

		    warnAboutProjectReferenceIssues( projectGroups, priceLists, backup );
		}

		encoder.endOfArray();
	    }

	    if (last)
		break;

	    lastChunkProjectIds.clear();
	    lastChunkProjectIds.addAll( projectIds );
	    fromCTime = lastCTime.value;
	}

	encoder.endOfMap();

	// Any OBKs still queued are deleted only after every download has been written.
	deleteOBKs();

	encoder.endEncoding();

	writer.writeFile( "projects.json", new MemoryInputStream(memStream) );
    }


    private void writeProjectBackup( ZipWriter writer, XProjectBackup backup, boolean first )
	throws GDREncodingException, ZipFormatException, ZipArchiveIOException, ZipEntryIOException,
	       RPCException, CommandException {

	XStoredProjectData projectData = backup.getProjectData();
	String projectDir = "projects/" + projectData.projectId + "/";

	if (first)
	    addZipDirectory( writer, projectDir );

	String projectPath = projectDir + projectData.projectVersion;

	// File recording the project version data structure
	writeZipEntry( writer, projectPath, m_storedProjectDataType, projectData );

	// File recording the project OBK file
	ZipEntry obkEntry = writer.newZipEntry( projectPath + ".obk", ZipEntry.Type.File );
	// OBK content is stored exactly as received from the server.
	obkEntry.setCompressed( false );

	URI obkFile = backup.getOBKFile();
	
	try (InputStream input = m_fileTransferSvc.downloadFile(obkFile)) {
	    writer.writeEntry( obkEntry, input );
	    
	} catch (IOException e) {
	    throw new CommandException(e, "download of project file failed");
	}

	// An OBK is queued for deletion only after it has been written to the archive.
	addOBKToDelete( obkFile );
    }
    

    private <T> void writeZipEntry( ZipWriter writer, String entryPath,
				    Datatype<T> datatype, T data )
	throws GDREncodingException, ZipFormatException, ZipArchiveIOException {

	// Encode the reference data structure

	StringBuilderSink sink = new StringBuilderSink();
	JSONEncoder encoder = new JSONEncoder(sink);
	encoder.beginEncoding();
	datatype.encode( encoder, data );
	encoder.endEncoding();
	// ".json" is appended to the entry path, so "metadata" becomes metadata.json.
	byte[] bytes = sink.toString().getBytes( StandardCharsets.UTF_8 );

	// Write it to zip file

	writer.writeFile( entryPath + ".json", bytes, 0, bytes.length );
    }


    private void warnAboutProjectReferenceIssues( Map<String,ProjectGroup> projectGroups,
						  Set<String> priceLists,
						  XProjectBackup backup ) {
	
	IStoredProjectData projectData = backup.getProjectData();

	String groupId = projectData.getProjectGroup();
	// A reference missing from the backup only produces a warning; the project is still backed up.
	if (projectGroups.get(groupId) == null)
	    System.err.printf( "WARNING: project group '%s' of project %s, version %d is not part of backup\n",
				   groupId, projectData.getProjectId(), projectData.getProjectVersion() );

	String priceListId = projectData.getPriceList();
	// An empty price list id means the project has no price list and is not reported.
	if (!priceListId.isEmpty() && !priceLists.contains(priceListId)) {
	    System.err.printf( "WARNING: price list '%s' of project %s, version %d is not part of backup\n",
				    priceListId, projectData.getProjectId(), projectData.getProjectVersion() );
	}
    }


    private static void addZipDirectory( ZipWriter writer, String dir )
	throws ZipFormatException, ZipArchiveIOException {

	// Directory entry names must end with "/".
	assert dir.endsWith("/");
	
	ZipEntry entry = writer.newZipEntry( dir, ZipEntry.Type.Directory );
	writer.writeEntry( entry );
    }
}
