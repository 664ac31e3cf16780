package egr.eai.impl.project.store;

import egr.eai.exceptions.ArgumentException;
import egr.eai.project.store.Permission;
import egr.eai.util.IDCheck;
import egr.epr.LanguageTag;
import egr.epr.unicode.UCD;
import egr.generic.CType;
import egr.generic.Flags;
import egr.generic.Immutable;
import egr.generic.LanguageMap;
import egr.generic.NullArgumentException;
import egr.generic.SortedArrayMap;
import egr.generic.SortedArraySet;
import egr.generic.Strings;
import egr.generic.io.Paths;

import java.nio.file.InvalidPathException;
import java.text.CharacterIterator;
import java.text.Normalizer;
import java.text.StringCharacterIterator;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

/** Some utilities helpful implementing the methods of the {@linkplain ProjectStore}. */
final class Util
{
  /** An interface for a function the tests (and eventually transforms) some value an returns the result (if valid). */
  @FunctionalInterface interface ValidationFunction <T, R>
  {
    /**
     * Validates (and eventually transforms) given value according the semantics implemented by the underlying method or
     * lambda expression.
     *
     * @return the transformed value
     * @throws ArgumentException of the given value could not be accepted
     */
    R validate(T value) throws ArgumentException;
  }
  /**
   * If the given optional is present, passes the held value to the validator and returns the result wrapped in another
   * optional. Unwraps to an empty optional if the given optional does not hold a value.
   */
  static <T, R> Optional <R> validateOptional(final Optional <T> value, final ValidationFunction <T, R> validator)
                                              throws ArgumentException
  { return value.isPresent() ? Optional.of(validator.validate(value.get())) : Optional.empty(); }
  /**
   * Validates a project group pattern: '?' and '*' are taken as wildcards, '\' escapes the following character.
   */
  static void validateProjectGroupPattern(final String pgrpPattern) throws ArgumentException
  {
    // A plain project group ID is accepted without scanning for wildcards.
    if (IDCheck.isValidProjectGroup(pgrpPattern)) return;
    final StringBuilder pgrp = new StringBuilder();
    boolean escape = false;
    // The pattern is turned into a concrete group ID for the check only. For example, ab*\? yields
    // "ab_?", because the escaped '?' is kept literally.
    for (int i = 0, slen = pgrpPattern.length(); i < slen; ++i)
    {
      char c = pgrpPattern.charAt(i);
      if (escape)
      {
        pgrp.append(c);
        escape = false;
      }
      else if ('\\' == c)
        escape = true;
      else
      {
        if ('?' == c || '*' == c) c = '_';
        pgrp.append(c);
      }
    }
    // A trailing lone backslash is rejected.
    if (escape || !IDCheck.isValidProjectGroup(pgrp.toString()))
      throw new ArgumentException("options", "invalid project group pattern");
  }
  /** Normalizes and validates the given startup ID. */
  static String validateStartup(final String start) throws ArgumentException
  {
    try { return Paths.gValidateFileName(Strings.gTrim(start)); }
    catch (final InvalidPathException ex) { throw new ArgumentException("startup", ex.getMessage()); }
  }
  /**
   * Normalizes roles to NFC and performs validity checks on them. (This will make sure that any comparisons of roles
   * eventually done within the project store methods will yield correct yet predictable results regardless of any
   * canonical (un-)equivalent Unicode encodings of roles possibly available in the context the project store is used
   * with.)
   */
  static Set <String> validateUserRoles(final String argName, final Collection <String> roles) throws ArgumentException
  {
    final int size = roles.size();
    // Empty input returns a shared immutable empty set.
    if (size == 0) return Immutable.emptySet();
    // Being a set, roles that become equal after NFC are kept only once.
    final SortedArraySet <String> rval = new SortedArraySet <>(size);
    for (final String role: roles) rval.add(validateUserRole(argName, role));
    return rval;
  }
  // NFC-normalize...
  static Map <String, Flags <Permission>> validatePermissions(final String argName, Map <String, Flags <Permission>> permissions)
                                                              throws ArgumentException
  {
    // An empty map is returned as given.
    if (permissions.size() == 0) return permissions;
    // Copy-on-write: the argument is returned as is unless a key changes under normalization. The
    // first change copies it into a SortedArrayMap.
    Map <String, Flags <Permission>> rval = permissions;
    for (Map.Entry <String, Flags <Permission>> entry: permissions.entrySet())
    {
      final String role = validateUserRole(argName, entry.getKey());
      final Flags <Permission> perms = entry.getValue();
      // Null values are rejected even when the key needs no change.
      if (perms == null) throw new NullArgumentException(argName);
      if (!role.equals(entry.getKey()))
      {
        if (rval == permissions) rval = new SortedArrayMap <>(permissions);
        rval.remove(entry.getKey());
        rval.put(role, perms);
      }
    }
    return rval;
  }
  /** Normalizes roles to NFC and validates that it is not empty and does not begin or end with white-space. */
  static String validateUserRole(final String argName, final String role) throws ArgumentException
  {
    if (role == null) throw new NullArgumentException(argName);
    final String rval = normalize(role);
    if (rval.isEmpty())
      throw new ArgumentException(argName, "empty user role");
    // Code points, not chars, are tested, so a surrogate pair at either end is checked as a whole.
    if (UCD.isWhiteSpace(rval.codePointAt(0)) || UCD.isWhiteSpace(rval.codePointBefore(rval.length())))
      throw new ArgumentException(argName, "user role must not begin or end with white-space");
    return rval;
  }
  // Validates each and every price list ID in the set...
  static Set <String> validatePriceLists(final String argName, final Set <String> priceLists) throws ArgumentException
  {
    // Same copy-on-write as in validatePermissions: the argument is copied only when an ID changes
    // under validation.
    Set <String> rval = priceLists;
    for (final String id: priceLists)
    {
      final String rid = IDCheck.validateUnicodeIdentifier(argName, id);
      if (!rid.equals(id))
      {
        if (rval == priceLists) rval = new SortedArraySet <>(priceLists);
        rval.remove(id);
        rval.add(rid);
      }
    }
    return rval;
  }
  // Validates each and every price list ID in the list and performs a duplication check on them...
  static Set <String> validatePriceLists(final String argName, final List <String> priceLists) throws ArgumentException
  {
    // Duplicates are detected after validation, so two IDs that validate to the same value clash.
    // The message shows the ID as given.
    final HashSet <String> rval = new HashSet <>(priceLists.size());
    for (final String id: priceLists)
    { if (!rval.add(IDCheck.validateUnicodeIdentifier(argName, id)))
        throw new ArgumentException(argName, "duplicate price list ID '%s'", id); }
    return rval;
  }
  // Trims display names and validates them...
  static LanguageMap <String> validateDisplayNames(final String argName, final boolean nullable, final LanguageMap <String> displayNames)
                                                   throws ArgumentException
  {
    final int size = displayNames.size();
    // An empty map is accepted only when nullable. Otherwise it fails the 'und' check below.
    if (nullable && size == 0) return displayNames;
    final LanguageMap <String> rval = new LanguageMap <>(size);
    for (final Map.Entry <LanguageTag, String> entry: displayNames.entrySet())
      rval.put(entry.getKey(), validateDisplayName(argName, entry.getValue()));
    if (!rval.containsKey(LanguageTag.UNDETERMINED))
      throw new ArgumentException(argName, "entry for undetermined language ('und') missing");
    return rval;
  }
  static String validateDisplayName(final String argName, final String displayName) throws ArgumentException
  {
    final String name = Strings.gTrim(displayName);
    if (name.isEmpty()) throw new ArgumentException(argName, "display name must not be empty");
    return name;
  }

  /**
   * The largest 18-digit number, which fits in a long.
   */
  private static final long MAX_NUMBER_SCHEME_VALUE = 999999999999999999L;
  // Normalizes number scheme patterns to NFC and performs some (minimal) validity checks on them...
  static String validateNumberSchemePattern(final String argName, final String pattern) throws ArgumentException
  {
    final String rval = normalize(pattern);
    int numPlaceholders = 0;
    int yrPlaceholders = 0;
    final int len = rval.length();
    if (len == 0) throw new ArgumentException(argName, "empty project number pattern");
    if (Character.isWhitespace(rval.charAt(0)) || Character.isWhitespace(rval.charAt(len - 1)))
      throw new ArgumentException(argName, "project number pattern must not start or end with white space");
    final CharacterIterator i = new StringCharacterIterator(rval);
    for (char c = i.current(); c != CharacterIterator.DONE; c = i.next())
    {
      if (c == '%')
      {
        // "%%" is a literal percent. A '%' at the end yields DONE, which is not a digit, so it is
        // rejected.
        c = i.next();
        if (c == '%') continue;
        if (!CType.isAsciiDigit(c))
          throw new ArgumentException(argName, "'%' expected to be followed by digit");
        int width = 0;
        boolean overflow = false;
        do {
          // Accepted widths are 1 to 99. The overflow flag stays set once width reaches 100, even
          // if more digits wrap the int.
          width = width * 10 + (c - '0');
          overflow = overflow | (width >= 100);
        } while (CType.isAsciiDigit(c = i.next()));
        if (overflow || width == 0) throw new ArgumentException(argName, "width out of range");
        switch (c)
        {
          // continue resumes the for loop, which steps past the placeholder letter.
          case 'n':
          { ++numPlaceholders; continue; }
          case 'y':
          { ++yrPlaceholders; continue; }
          default:
            throw new ArgumentException(argName, "invalid placeholder '%c'", c);
        }
      }
    }
    if (numPlaceholders != 1)
      throw new ArgumentException(argName, "exactly one '%%<width>n' placeholder expected");
    if (yrPlaceholders > 1)
      throw new ArgumentException(argName, "at most one '%%<width>y' placeholder expected");
    return rval;
  }
  // Determines the maximum number that can be generated with given number scheme pattern...
  static long getMaximumValueFromPattern(final String pattern)
  {
    // Assumes the pattern passed validateNumberSchemePattern, so every '%' is followed by '%' or
    // by digits and a letter. Otherwise charAt may throw.
    for (int pos = 0; (pos = pattern.indexOf('%', pos)) != -1; ++pos)
    {
      // For "%%", pos now points at the second '%', and the loop's ++pos steps past it.
      char c = pattern.charAt(++pos);
      // '%%' is an escaped percent sign, not a placeholder
      if (c == '%') continue;
      int width = c - '0';
      while (CType.isAsciiDigit(c = pattern.charAt(++pos)))
        width = width * 10 + (c - '0');
      if (c == 'n')
      {
        // The result is width nines, e.g. %3n gives 1000 - 1 = 999. Growth stops at 10^18, so
        // widths of 18 or more all give MAX_NUMBER_SCHEME_VALUE.
        long rval = 10;
        while (--width > 0 && (rval *= 10) < MAX_NUMBER_SCHEME_VALUE) {}
        return rval - 1;
      }
    }
    // Only reached when the pattern has no 'n' placeholder.
    throw new AssertionError();
  }
  // Checks whether given value is in the range 'lower limit <= value <= MAX_NUMBER_SCHEME_VALUE'...
  static void validateNumberSchemeValueRange(final long value, final long limit, final String argName) throws ArgumentException
  {
    // Both bounds are inclusive.
    if (value < limit || value > MAX_NUMBER_SCHEME_VALUE)
    {
      // "min" becomes "minimum" and "max" becomes "maximum" in the message. The reported argument
      // is argName + "Value", e.g. "minValue".
      final String limitName = argName.length() != 3 ? argName : argName + "imum";
      throw new ArgumentException(argName + "Value", "%s value out of range", limitName);
    }
  }
  // Normalizes string to Normalization Form C...
  static String normalize(final String text)
  { return Normalizer.normalize(text, Normalizer.Form.NFC); }
  //- Not instantiable ---------------------------------------------------------------------------------------------------
  private Util() { /* Not instantiable... */ }
}
