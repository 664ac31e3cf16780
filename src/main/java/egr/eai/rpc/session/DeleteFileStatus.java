/*
 * Per-URI outcome returned by the deleteFiles call of FileTransferService.
 */
package egr.eai.rpc.session;

import egr.generic.gdr.convert.annotation.GDCType;

@GDCType
public enum DeleteFileStatus
{
   Success, NotFound, NotAllowed, Failed;
}
