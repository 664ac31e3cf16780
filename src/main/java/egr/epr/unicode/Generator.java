package egr.epr.unicode;

import java.io.IOException;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Paths;

/**
 * Program to generate Unicode property data from the Unicode Character
 * Database.
 */
final class Generator {
  /**
   * Generate the required data.
   * 
   * @param args  array of command line arguments; ignored
   */
  public static void main(String[] args) {
    try {
      CharClassGen charClasses = new CharClassGen();
      CombClassGen combClasses = new CombClassGen();
      // CaseConvGen needs the combining classes, so CombClassGen must be built first.
      CaseConvGen caseConv = new CaseConvGen(combClasses.getData());
      try (OutputStream os = Files.newOutputStream(Paths.get("UCD.data"));
          ObjectOutputStream oos = new ObjectOutputStream(os)) {
        // The objects are read back in sequence, so the consumer must read them in this same
        // order.
        oos.writeObject(charClasses.getData());
        oos.writeObject(caseConv.getUpperCaseData());
        oos.writeObject(caseConv.getLowerCaseData());
        oos.writeObject(caseConv.getTitleCaseData());
        oos.writeObject(caseConv.getCaseFoldData());
        oos.writeObject(combClasses.getData());
      }
    } catch (IOException iox) {
      // Only IOException is caught here: it is printed and main returns normally.
      iox.printStackTrace(System.err);
    }
  }


  /**
   * Check for a field to denote the beginning of a range of code points.
   * Auxiliary function used for some of the Unicode data files.
   * 
   * @param r  reader to use 
   * @return  true if the field names a range's start, false otherwise
   * @throws IOException if the field cannot be read
   */
  static boolean isBeginOfRange(UCDReader r) throws IOException {
    String field = r.getField(1);
    int len = field.length();
    // An empty or one-character name cannot be a bracketed name.
    if (len < 2) {
      return false;
    }
    // Names without angle brackets are ordinary character names, never range markers.
    if (field.charAt(0) != '<' || field.charAt(len - 1) != '>') {
      return false;
    }
    if (field.endsWith(", First>")) {
      return true;
    }
    if (field.endsWith(", Last>")) {
      return false;
    }
    // "<control>" is the only other bracketed name accepted. Any other bracketed name aborts the
    // run, so an unknown marker is not taken for a single character.
    if (field.equals("<control>")) {
      return false;
    }
    throw r.newFormatException("invalid name: %s", field);
  }


  /**
   * Check for a field to denote the end of a range of code points.
   * Auxiliary function used for some of the Unicode data files.
   * 
   * @param r  reader to use 
   * @return  true if the field names a range's end, false otherwise
   * @throws IOException if the field cannot be read
   */
  static boolean isEndOfRange(UCDReader r) throws IOException {
    String field = r.getField(1);
    int len = field.length();
    if (len < 2) {
      return false;
    }
    if (field.charAt(0) != '<' || field.charAt(len - 1) != '>') {
      return false;
    }
    // This mirrors isBeginOfRange. Both must accept the same set of names.
    if (field.endsWith(", First>")) {
      return false;
    }
    if (field.endsWith(", Last>")) {
      return true;
    }
    if (field.equals("<control>")) {
      return false;
    }
    throw r.newFormatException("invalid name: %s", field);
  }
}
