/*
 * Session cache file types offered over RPC; convert maps each constant to the SCFileType of the
 * same name.
 */
package egr.eai.rpc.session;

import egr.eai.server.SCFileType;
import egr.generic.gdr.convert.annotation.GDCType;

@GDCType
public enum SessionCacheFileType
{
   Project, CutBuffer, Import;

   public SCFileType convert()
   {
      switch (this)
      {
         case Project:
            return SCFileType.Project;
         case CutBuffer:
            return SCFileType.CutBuffer;
         case Import:
            return SCFileType.Import;
         default:
            // Reached only if a constant is added without a matching case here.
            throw new AssertionError();
      }
   }
}
