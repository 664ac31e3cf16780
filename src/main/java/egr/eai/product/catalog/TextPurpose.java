package egr.eai.product.catalog;

import egr.generic.Strings;

import java.lang.ref.ReferenceQueue;
import java.lang.ref.WeakReference;
import java.util.concurrent.ConcurrentHashMap;

/**
 * A TextPurpose object represents a purpose for which a piece of text was
 * created. Purpose objects are guaranteed to be unique, so instances can be
 * compared using the <code>==</code> and <code>!=</code> operators.
 */
public final class TextPurpose implements Comparable<TextPurpose> {

  /**
   * Short catalog text.
   */
  public static final TextPurpose CatTextShort;

  /**
   * Long catalog text.
   */
  public static final TextPurpose CatTextLong;

  /**
   * Instances are unique per name, so equality is identity. compareTo by name agrees with it.
   */
  private final String m_name;

  // key = text-purpose name
  // value = weak ref to unique text-purpose instance
  private static final
      ConcurrentHashMap<String,WeakRef> s_map =
      new ConcurrentHashMap<String,WeakRef>(16, 0.75f, 1);

  // Calling s_refQueue.poll() returns next ref in the queue whose referent has
  // been cleared, or null if no such ref exists.
  private static final ReferenceQueue<TextPurpose> s_refQueue =
      new ReferenceQueue<TextPurpose>();

  static {
    // This block must follow s_map and s_refQueue. Static initializers run in textual order, and
    // getInstance needs both to exist.
    CatTextShort = TextPurpose.getInstance("CatTextShort");
    CatTextLong  = TextPurpose.getInstance("CatTextLong");
  }

  private TextPurpose(String name) {
    m_name = name;
  }

  /**
   * Returns a string representation of this text purpose (its name).
   *
   * @return a string representation of this text purpose
   */
  @Override
  public String toString() {
    return m_name;
  }

  /**
   * Compares this text purpose to the specified text purpose
   * according to the natural ordering of the word itself, based on the
   * ordinal values of each char.
   *
   * @return a negative value if this text purpose is less than the specified
   *         one, 0 if they are equal, a positive value if this text purpose
   *         is greater.
   */
  @Override
  public int compareTo(TextPurpose other) {
    return m_name.compareTo(other.m_name);
  }

  /**
   * Returns the TextPurpose instance for the specified name. If necessary,
   * a new instance is created and saved. Text purposes are unique, so
   * instances can be compared using the <code>==</code> operator.
   *
   * @param name
   * @return an TextPurpose instance
   * @throws IllegalArgumentException if the name is not a legal ANSI C
   *         identifier or is longer than 12 characters
   */
  public static TextPurpose getInstance(String name)
  throws IllegalArgumentException {
    // See if it's already in the map
    WeakRef ref = s_map.get(name);
    // A live entry is returned without validation because it was validated when it was created. A
    // null name fails in s_map.get, since ConcurrentHashMap rejects null keys.
    if (ref != null) {
      TextPurpose result = ref.get();
      if (result != null)
        return result;
    }

    // Not found - validate required parameter and create a new instance
    if (!Strings.gIsAnsiCIdentifier(name))
      throw new IllegalArgumentException("invalid text purpose (invalid identifier)");

    // At most 12 chars: "CatTextShort" has exactly 12 and passes, while a 13-char name is
    // rejected.
    if (name.length() > 12)
      throw new IllegalArgumentException("invalid text purpose (length limit exceeded)");
    // cleanup reference queue
    for (;;) {
      // Dropping collected entries before inserting keeps dead refs from piling up. remove(name,
      // ref) leaves a newer entry for the same name alone.
      ref = (WeakRef) s_refQueue.poll(); // don't block
      if (ref == null)
        break;
      s_map.remove(ref.getName(), ref);
    }

    // create a new text-purpose for this name
    final TextPurpose textPurp = new TextPurpose(name);
    final WeakRef textPurpRef = new WeakRef(textPurp);

    // Add weak ref to the global concurrent hash table
    for (;;) {
      // Uniqueness holds only while an instance is reachable. After collection a new one may be
      // created, but no old reference remains to compare it with.
      WeakRef putval = s_map.putIfAbsent(textPurpRef.getName(), textPurpRef);
      if (putval == null)
        // successfully added
        return textPurp;

      // Some other thread added one for the same name, return it if
      // the earlier one has not been cleared.
      TextPurpose alt = putval.get();
      if (alt != null)
        return alt;

      // The earlier one has been cleared - remove it from the table, giving
      // our new instance a chance to get into the map.
      s_map.remove(putval.getName(), putval);
    }
  }

  /**
   * WeakRef extends WeakReference to include getName(), returning our String
   * name. (WeakReference's peek() and get() return null if the Reference
   * object has been cleared, so they can't be used.)
   */
  private static final class WeakRef extends WeakReference<TextPurpose> {
    private final String m_name; // internal name

    WeakRef(TextPurpose text_purpose) {
      // Registering with s_refQueue lets getInstance find cleared entries. The name is kept
      // because get() returns null once cleared.
      super(text_purpose, s_refQueue);
      m_name = text_purpose.toString();
    }

    String getName() {
      return m_name;
    }
  }
}
