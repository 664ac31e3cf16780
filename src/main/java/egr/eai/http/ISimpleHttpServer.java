/*
 * Extends IBasicHttpServer with named context roots and with building client-accessible URIs,
 * either from a file URI or from a relative path plus query, each limited to a set of request
 * methods. It also reports the methods allowed for a server path, releases resources held for a
 * path, and tells whether a file system is an archive for that path.
 */
package egr.eai.http;

import egr.eai.server.ServerBase;
import egr.generic.Flags;

import java.net.URI;
import java.nio.file.FileSystem;
import java.nio.file.Path;

public interface ISimpleHttpServer extends IBasicHttpServer
{
    /** コンテキスト名とファイルシステム上のコンテキストベースパスの対応を登録する。 */
    public void addServerRoot(String contextName, Path contextBasePath);


    /** GET と HEAD を許可した、クライアントからアクセス可能な URI を返す。 */
    public default URI getClientAccessibleURL(
                            ServerBase serverBase,
                            URI fileURL)
    {
        // Implementations supply only the abstract overloads; this default and the relative-path
        // default just forward to them.
        return getClientAccessibleURL(serverBase, fileURL, RequestMethod.GET_HEAD);
    }

    public URI getClientAccessibleURL(
                            ServerBase serverBase,
                            URI fileURL,
                            Flags<RequestMethod> requestMethods);

    /** GET と HEAD を許可した、クライアントからアクセス可能な URI を返す。 */
    public default URI getClientAccessibleURL(
                            ServerBase serverBase,
                            Path relPath, String query)
    {
        return getClientAccessibleURL(serverBase, relPath, query, RequestMethod.GET_HEAD);
    }

    public URI getClientAccessibleURL(
                            ServerBase serverBase,
                            Path relPath, String query,
                            Flags<RequestMethod> requestMethods);


    public Flags<RequestMethod> getAllowedMethods(Path srvPath);

    public void     releaseResources(Path srvPath);

    public boolean  isArchiveFileSystem(Path srvPath, FileSystem fs);



}
