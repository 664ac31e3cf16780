package egr.eai.server;

import egr.generic.Flag;
import egr.generic.Flags;

/**
 * Represents possible purposes of file access requests.
 */
public enum FileAccessMode implements Flag<FileAccessMode>
{
   /** client accesses a file to read its content */
   Read,
   /** client accesses a file to write its content */
   Write,
   /** client accesses a file in order to delete it */
   Delete;

   /**
    * Calling flags() works here because enum constants, with their instance fields, are created
    * before these static fields are initialized.
    */
   public static final Flags<FileAccessMode> READ = Read.flags();
   public static final Flags<FileAccessMode> WRITE = Write.flags();
   public static final Flags<FileAccessMode> DELETE = Delete.flags();
   public static final Flags<FileAccessMode> READ_DELETE = new Flags<>(Read, Delete);
   public static final Flags<FileAccessMode> WRITE_DELETE = new Flags<>(Write, Delete);

   @Override
   public int value()
   {
      return this.m_value;
   }

   @Override
   public Flags<FileAccessMode> flags()
   {
      return this.m_flags;
   }

   /**
    * Gives Read=1, Write=2, Delete=4; reordering the constants changes these values.
    */
   private final int m_value = (1 << this.ordinal());
   private final Flags<FileAccessMode> m_flags = new Flags<>(this);
}
