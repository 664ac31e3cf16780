package egr.generic.io;

import egr.generic.Immutable;
import egr.generic.NullArgumentException;
import egr.generic.Pair;

import java.io.IOException;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * DeleteFileTreeVisitor is a SimpleFileVisitor implementation which can be
 * used to remove entire directory trees.
 */
public class DeleteFileTreeVisitor extends SimpleFileVisitor<Path>
{
   public enum ErrorAction
   {
      /**
       * I/O errors encountered for directories or files result in an IOException
       * being thrown from the visitor call.
       */
      Stop,

      /**
       * I/O errors encountered for directories or files are ignored.  The
       * directory enclosing the failed entry will be kept.
       */
      Suppress,

      /**
       * I/O errors encountered for directories or files are stored in the
       * DeleteFileTreeVisitor's getErrors() collection and the walk continues.
       */
      Collect,

      /**
       * I/O errors encountered for directories or files result in the enclosing
       * directory being kept.  The error(s) are stored in the
       * DeleteFileTreeVisitor's getErrors() collection.
       */
      CollectPrimary;
   }

   private final ErrorAction m_errorAction;
   private final List<Pair<Path, IOException>> m_errors;
   /**
    * This is the directory to keep, set from the parent of a failed entry. Only one path is held,
    * and a later error replaces it.
    */
   private Path m_dontDelete;


   @Deprecated
   /**
    * Deprecated.
    * Use {@link #DeleteFileTreeVisitor(ErrorAction)}.
    */
   public DeleteFileTreeVisitor(boolean stopOnError)
   {
      // true maps to Stop; false maps to Collect.
      this(stopOnError ? ErrorAction.Stop : ErrorAction.Collect);
   }

   /**
    * Constructor.
    *
    * @param   errorAction
    *             The {@code ErrorAction} to take for I/O errors encountered when
    *             deleting files or directories.
    */
   public DeleteFileTreeVisitor(ErrorAction errorAction)
   {
      if(errorAction == null) throw new NullArgumentException("errorAction");

      m_errorAction = errorAction;
      // Stop throws instead of recording, so it never adds to this list; only Collect and
      // CollectPrimary reach recordError.
      m_errors = (errorAction == ErrorAction.Stop)
                  ? Immutable.emptyList()
                  : new ArrayList<Pair<Path, IOException>>();
   }



   // **** SimpleFileVisitor Overrides ****

   /**
    * Invoked to visit a file, deleting the file.
    */
   @Override
   public FileVisitResult visitFile(Path file, BasicFileAttributes attrs) throws IOException
   {
      deletePath(file);
      return FileVisitResult.CONTINUE;
   }

   /**
    * Invoked when a file could not be visited.
    */
   @Override
   public FileVisitResult visitFileFailed(Path file, IOException exn) throws IOException
   {
      ioError(file, exn);
      return FileVisitResult.CONTINUE;
   }


   /**
    * Invoked after a directory's files have been visited, deleting the directory.
    */
   @Override
   public FileVisitResult postVisitDirectory(Path dir, IOException exn) throws IOException
   {
      // A failure while listing the directory is handled before deleting it. Under Stop it is
      // thrown and the directory stays.
      if(exn != null) ioError(dir, exn);

      // A kept directory passes the mark to its own parent, so every ancestor up to the root of
      // the walk is kept as well.
      if(!dir.equals(m_dontDelete))
         deletePath(dir);
      else
         dontDeleteParent(dir);

      return FileVisitResult.CONTINUE;
   }

   /**
    * Gets a list of the error(s) encountered during the tree walk.
    *
    * @return  An unmodifiable list of the paths and {@code IOException}s which
    *          occurred during the tree walk.
    */
   public List<Pair<Path, IOException>> getErrors()
   {
      return Collections.unmodifiableList(m_errors);
   }

   /**
    * Gets a list of the exception(s) encountered during the tree walk.
    *
    * @return  A list of the {@code IOException}s which occurred
    *          during the tree walk.
    *
    * @deprecated
    *    Use {@link #getErrors()}.
    */
   @Deprecated
   public List<IOException> getExceptions()
   {
      return Immutable.map(m_errors, p -> p.getSecond());
   }



   // **** Privates ****

   private void deletePath(Path path) throws IOException
   {
      try
      {
         // A non-empty directory makes Files.delete throw DirectoryNotEmptyException, an
         // IOException, so it is handled by ioError like any other failure.
         Files.delete(path);
      }
      catch(IOException exn)
      {
         ioError(path, exn);
      }
   }

   private void ioError(Path path, IOException exn) throws IOException
   {
      switch(m_errorAction)
      {
         case Stop:
            // The exception leaves the visitor, and Files.walkFileTree stops the walk and rethrows
            // it.
            throw exn;

         case Suppress:
            // Nothing is recorded here; only the parent is kept.
            dontDeleteParent(path);
            break;

         case Collect:
            // The parent is not marked, so deleting it is still attempted. That then fails as not
            // empty and is recorded as well.
            recordError(path, exn);
            break;

         case CollectPrimary:
            dontDeleteParent(path);
            recordError(path, exn);
            break;

         default:
            break;
      }
   }

   private void dontDeleteParent(Path path)
   {
      m_dontDelete = path.getParent();
   }

   private void recordError(Path path, IOException exn)
   {
      m_errors.add(new Pair<Path, IOException>(path, exn));
   }
}
