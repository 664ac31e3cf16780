/*
 * Restores a project database from a zip backup file. It parses an optional data domain and the
 * backup path, then opens a session and restores the project store metadata. Next it restores each
 * project listed in the archive and finally calls deleteOBKs. Archive entries are JSON, except the
 * project OBK files, which are uploaded through the file transfer service and referenced by the
 * returned URI. Zip, decoding and I/O failures become CommandExceptions with a short cause; a
 * failed single project only prints a warning, and the remaining projects continue.
 */
package egr.esc;

import egr.eai.project.store.ProjectStoreBackup;
import egr.eai.project.store.ProjectStoreException;
import egr.eai.project.store.RestoreMode;
import egr.eai.project.store.RestoreProjectOptions;
import egr.eai.project.store.RestoreProjectStoreOptions;
import egr.eai.rpc.project.store.XProjectBackup;
import egr.eai.rpc.project.store.XStoredProjectData;
import egr.eai.rpc.session.SessionCacheFileType;
import egr.generic.gdr.DecodingFunction;
import egr.generic.gdr.GDRDecoder;
import egr.generic.gdr.GDRDecodingException;
import egr.generic.gdr.GDRInputException;
import egr.generic.gdr.ReaderSource;
import egr.generic.gdr.convert.Datatype;
import egr.generic.gdr.json.JSONDecoder;
import egr.generic.rpc.ProxyFactory;
import egr.generic.rpc.RPCException;
import egr.generic.rpc.Transport;
import egr.generic.zip.ZipArchiveIOException;
import egr.generic.zip.ZipEntryTypeException;
import egr.generic.zip.ZipFormatException;
import egr.generic.zip.ZipReader;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URI;
import java.nio.channels.SeekableByteChannel;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.InvalidPathException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

final
class ProjectStoreRestoreCommand extends ProjectStoreCommand {

  ProjectStoreRestoreCommand(Transport transport, ProxyFactory pf)
      throws CommandException {
    super(transport, pf);
  }

  @Override
  void run(List<String> args) throws CommandException {

    // Arguments start at index 1, because index 0 holds the command name used in error messages.
    // Options end at the first argument without a leading dash, or just after "--". Example: [cmd,
    // "-D", "x", "b.zip"] sets dataDomain to "x" and leaves i pointing at "b.zip".
    int                       i          , n = args.size();
    String dataDomain  = "";
    for(i = 1; i < n; ++i) {
      String arg = args.get(i);
      if(!arg.startsWith("-")) break;
      if(arg.equals("--")) { ++i; break; }

      switch(arg) {

        case "-D": case "--data-domain": {
          // The index is advanced before the check, so an option given as the last argument is
          // rejected instead of reading past the list.
          if(++i == n)
            throw new SyntaxException("%s: option " +
              "--data-domain requires an additional argument", args.get(0));
          dataDomain = args.get(i); continue;
        }
        default:
          throw new SyntaxException("%s: unknown option '%s'",
                                    args.get(0), arg);
      }
    }
    // Exactly one positional argument, the backup path, must follow the options; this check and
    // the one after the path reject zero or more than one.
    if(i == n)
      throw new SyntaxException("%s: name of backup file missing", args.get(0));

    Path bkupPath;
    try { bkupPath = Paths.get(args.get(i++)); }
    catch(InvalidPathException e) {
      String msg = e.getMessage();
      throw new SyntaxException("%s: invalid backup file name (%s)",
                                args.get(0), msg);
    }

    if(i != n)
      throw new SyntaxException("%s: too many arguments", args.get(0));

    // Checked before any session is opened, so a missing file never creates a session.
    if(!Files.exists(bkupPath))
      throw new CommandException("backup file '%s' does not exists", bkupPath);

    // The session is closed when this block exits, on success or failure, and its id becomes the
    // RPC context before any restore call is made.
    try(AutoCloseSession session = new AutoCloseSession(dataDomain)) {

      setRPCSessionContext(session.getSessionId());

      int s = 0;
      // The channel outlives the zip reader and is closed after it, since try-with-resources
      // closes in reverse order.
      try(SeekableByteChannel ch = openChannel(bkupPath, true)) {

        ArrayList list = new ArrayList<>();
        try(ZipReader zipR = new ZipReader(ch, StandardCharsets.UTF_8, list)) {
          // Order matters: the store metadata is restored before any project. deleteOBKs is
          // reached only if no exception escaped the project loop; a project whose restore fails
          // only warns, so the loop goes on.
          restoreProjectStore(zipR);
          for(Map.Entry<UUID, List<Integer>> e :
              readProjectList(zipR).entrySet())
            restoreProject(zipR, e.getKey(), e.getValue());
          deleteOBKs();
        }
      } catch(ZipFormatException | GDRDecodingException e) {
        throw new CommandException(e, "backup file corrupted");
      } catch(ZipArchiveIOException e) {
        throw new CommandException(e, "failed to read from backup file");
      } catch(ZipEntryTypeException e) {
        throw new CommandException(e, "invalid backup file");
      } catch(IOException e) {
        s = -1; throw new CommandException(e, "failed to %s backup file",
                                           s == 0? "close" : "open");
      }
    } catch(RPCException e) {
      throw new CommandException(e, "project database restore failed");
    }
  }

  /**
   * Decodes metadata.json with m_projectStoreBackupType and restores it in Override mode.
   */
  private
  void restoreProjectStore(ZipReader zipR)
  throws egr.generic.gdr.GDRDecodingException, ZipEntryTypeException,
         ZipArchiveIOException, ZipFormatException, RPCException {

    ProjectStoreBackup pStoreBkup;
    pStoreBkup = readZipEntry(zipR, "metadata", m_projectStoreBackupType);

    RestoreProjectStoreOptions options =
      new RestoreProjectStoreOptions(RestoreMode.Override);
    m_pstoreBackup.restoreProjectStore(pStoreBkup, options);
  }

  /**
   * Reads projects.json, a JSON object whose keys decode as project UUIDs and whose values are
   * arrays of integer sequence numbers, such as {"<uuid>": [1, 2]}. Input and I/O errors are
   * rethrown as ZipArchiveIOException, so run reports them as read failures.
   */
  private
  Map<UUID, List<Integer>> readProjectList(ZipReader zipR)
  throws egr.generic.gdr.GDRDecodingException, ZipEntryTypeException,
         ZipArchiveIOException, ZipFormatException {

    try {
      try(InputStream in = zipR.getStream("projects.json")) {
        InputStreamReader        r = new InputStreamReader(in, StandardCharsets.UTF_8);
        ReaderSource         source = new ReaderSource(r);
        JSONDecoder          jsonDC = new JSONDecoder(source);
        jsonDC.beginDecoding();
        DecodingFunction<List<Integer>> valDec = 
          dec -> dec.decodeArray(GDRDecoder::decodeInt);
        Map<UUID, List<Integer>> result =
          jsonDC.decodeMap(GDRDecoder::decodeUUID, valDec);
        jsonDC.endDecoding(true);
        return result;
      }
    } catch(GDRInputException | IOException e) {
      throw new ZipArchiveIOException("failed to read zip entry", e);
    }
  }

  /**
   * Collects one XProjectBackup per sequence number and restores them all in a single call. For
   * UUID u and sequence numbers [1, 2] it reads projects/u/1.json, projects/u/1.obk,
   * projects/u/2.json and projects/u/2.obk, in that order.
   */
  private
  void restoreProject(ZipReader zipR, UUID projUUID, List<Integer> projSeqNos)
  throws egr.generic.gdr.GDRDecodingException, ZipEntryTypeException,
         ZipArchiveIOException, ZipFormatException, RPCException {

    String baseName = "projects/" + projUUID + '/';
    ArrayList<XProjectBackup> bkups =
      new ArrayList<XProjectBackup>(projSeqNos.size());
    for(int projSeqNo: projSeqNos) {
      String entryName = baseName + projSeqNo;
      XStoredProjectData projData =
        readZipEntry(zipR, entryName, m_storedProjectDataType);
      XProjectBackup bkup;
      try(InputStream in = zipR.getStream(entryName + ".obk")) {
        URI         obkURI;
        // The OBK bytes are streamed to the file transfer service and the returned URI is
        // registered for deletion; the flag passed to addOBKToDelete is true only for this
        // project's first OBK.
        obkURI = m_fileTransferSvc.uploadFile(SessionCacheFileType.Project,
                                              Optional.empty(), in);
        addOBKToDelete(obkURI, bkups.isEmpty());
        bkup   = new XProjectBackup(projData, obkURI);
      }
      catch(IOException e) {
        throw new ZipArchiveIOException("failed to read OBK from backup file", e);
      }
      bkups.add(bkup);
    }

    try {
      RestoreProjectOptions opts = new RestoreProjectOptions(RestoreMode.Override);
      // A ProjectStoreException raised here is printed as a warning instead of propagating, so one
      // failed project does not stop the others.
      m_pstoreBackup.restoreProject(bkups, opts).rethrow();
    }
    catch(ProjectStoreException e) {
      System.err.printf("WARNING: restore of project %s failed: %s%n",
                        projUUID, e.getMessage());
    }
  }

  /**
   * Appends .json to name and decodes the entry with the given datatype; input errors are wrapped
   * as in readProjectList.
   */
  private
  <T> T readZipEntry(ZipReader zipR, String name, Datatype<T> datatype)
  throws egr.generic.gdr.GDRDecodingException, ZipEntryTypeException,
         ZipArchiveIOException, ZipFormatException {

    try(InputStream in = zipR.getStream(name + ".json")) {
      InputStreamReader    r = new InputStreamReader(in, StandardCharsets.UTF_8);
      ReaderSource     source = new ReaderSource(r);
      JSONDecoder      jsonDC = new JSONDecoder(source);
      jsonDC.beginDecoding();
      T val = datatype.decode(jsonDC);
      jsonDC.endDecoding(true);
      return val;
    } catch(GDRInputException | IOException e) {
      throw new ZipArchiveIOException("failed to read zip entry", e);
    }
  }
}
