package egr.eai.impl.product.catalog.oas;

import egr.epr.unicode.UCD;
import egr.generic.Strings;

import java.text.CharacterIterator;
import java.text.ParseException;
import java.text.StringCharacterIterator;
import java.util.ArrayList;
import java.util.List;

import org.apache.lucene.index.Term;
import org.apache.lucene.search.BooleanClause;
import org.apache.lucene.search.BooleanQuery;
import org.apache.lucene.search.MatchAllDocsQuery;
import org.apache.lucene.search.PrefixQuery;
import org.apache.lucene.search.Query;
import org.apache.lucene.search.TermQuery;
import org.apache.lucene.search.WildcardQuery;

/**
 * Parser class for boolean filter expressions passed to full-text search
 * queries.
 */
final class FilterParser {

  /**
   * When false, '*', '?' and '\' in term text are taken literally, and every term becomes a plain
   * TermQuery.
   */
  private final boolean m_enableWildcards;

  FilterParser(boolean enableWildCards) {
    m_enableWildcards = enableWildCards;
  }

  /**
   * Grammar, lowest precedence first: OR, AND, NOT, then a parenthesised expression or a
   * field:text term. Keywords are upper case only. The whole input must be consumed, so "a:x b:y"
   * fails at b because no operator joins the two terms.
   */
  Query parse(String s) throws ParseException {
    CharacterIterator iter = new StringCharacterIterator(s);
    Node topNode = parseExpression(iter);
    consumeWhitespace(iter);
    if (iter.current() != CharacterIterator.DONE) {
      throw new ParseException("end of filter expression expected",
          iter.getIndex());
    }
    return topNode.buildQuery();
  }

  private Node parseExpression(CharacterIterator iter) throws ParseException {
    return parseOrExpression(iter);
  }

  private Node parseOrExpression(CharacterIterator iter) throws ParseException {
    Node current = parseAndExpression(iter);
    if (!tryConsumeIdentifier(iter, "OR")) {
      return current;
    }
    // This is only reached after an OR was consumed, so the node always gets at least two
    // children, as ConditionalNode asserts.
    List<Node> subNodes = new ArrayList<>(4);
    subNodes.add(current);
    do {
       subNodes.add(parseAndExpression(iter));
    } while (tryConsumeIdentifier(iter, "OR"));

    return new OrNode(subNodes);
  }

  private Node parseAndExpression(CharacterIterator iter) throws ParseException {
    Node current = parseUnaryExpression(iter);
    if (!tryConsumeIdentifier(iter, "AND")) {
      return current;
    }
    List<Node> subNodes = new ArrayList<>(4);
    subNodes.add(current);
    do {
      subNodes.add(parseUnaryExpression(iter));
    } while (tryConsumeIdentifier(iter, "AND"));

    return new AndNode(subNodes);
  }

  private Node parseUnaryExpression(CharacterIterator iter) throws ParseException {
    if (tryConsumeIdentifier(iter, "NOT")) {
      // Recursion lets NOT chain, and pairs cancel: NOT NOT a:x yields the plain term, while NOT
      // NOT NOT a:x yields a single NotNode.
      Node child = parseUnaryExpression(iter);
      if (child instanceof NotNode) {
        return ((NotNode) child).child;
      }
      return new NotNode(child);
    }
    return parsePrimaryExpression(iter);
  }

  private Node parsePrimaryExpression(CharacterIterator iter) throws ParseException {
    consumeWhitespace(iter);
    if (iter.current() != '(') {
      return parseTerm(iter);
    }
    iter.next(); // skip '('
    Node e = parseExpression(iter);
    consumeWhitespace(iter);
    if (iter.current() != ')') {
      throw new ParseException("')' expected", iter.getIndex());
    }
    iter.next(); // skip ')'
    return e;
  }

  /**
   * A term is an identifier as field name, then ':' with no space after it, then a quoted string
   * or unquoted text running to the next whitespace or the end of input.
   */
  private Node parseTerm(CharacterIterator iter) throws ParseException {
    String field = Strings.gParseUnicodeIdentifier(iter);
    char ch = iter.current(); // no check for end of text needed
    if (ch != ':') {
      throw new ParseException("':' expected", iter.getIndex());
    }
    ch = iter.next();
    String text = null;
    if (ch == '\'' || ch == '"') {
      // Quoted term
      text = Strings.gParseSQLString(iter, ch);
    } else if (UCD.isWhiteSpace(ch)) {
      // Whitespace immediately after ':' is a syntax error
      throw new ParseException("term text must not be empty", iter.getIndex());
    } else {
      // Unquoted term
      StringBuilder sb = new StringBuilder();
      do {
        sb.append(ch);
      } while ((ch = iter.next()) != CharacterIterator.DONE && !UCD.isWhiteSpace(ch));
      text = sb.toString();
    }

    // Escapes are checked here so that malformed text fails while parsing, with a position, rather
    // than when the query is built.
    if (m_enableWildcards) {
      if (hasInvalidEscape(text)) {
        throw new ParseException(
            "escape character ('\\') not followed by '?', '*' or '\\'", iter.getIndex());
      }
    }
    return new TermNode(field, text);
  }

  /** Tries to consume the specified identifier and returns {@code true} on
   * success.
   *
   * If the input at the current position does not match the given identifier or
   * the identifier continues with an identifier continue character, this method
   * leaves the current position unaltered and returns {@code false}.
   *
   * @param iter an iterator initially positioned on first character of identifier
   * @param id the identifier to expect and consume
   * @return {@code true} if the given identifier was successfully consumed
   *
   * @pre {@code id.length() >= 1}
   * @pre {@code UCD.isIDStart(id.charAt(0))}
   * @pre all chars of {@code id} are {@link UCD#isIDContinue(char) identifier
   *      continue} characters
   */
  private static boolean tryConsumeIdentifier(CharacterIterator iter, String id) {
    // Whitespace before the identifier stays consumed even when false is returned; only the
    // identifier match is undone.
    consumeWhitespace(iter);
    int initialPos = iter.getIndex();
    char ch = iter.current();
    for (int i = 0, len = id.length(); i < len; i++) {
      if (id.charAt(i) != ch) {
        iter.setIndex(initialPos);
        return false;
      }
      ch = iter.next();
    }
    // Rejects a keyword that is only the start of a longer name, so NOTE:x is read as field NOTE,
    // not as NOT followed by E:x.
    if (UCD.isIDContinue(ch)) {
      iter.setIndex(initialPos);
      return false;
    }
    return true;
  }

  private static void consumeWhitespace(CharacterIterator iter) {
    char ch = iter.current();
    while (UCD.isWhiteSpace(ch)) {
      ch = iter.next();
    }
  }

  /** Scans {@code s} and ensures that all escape characters ({@code '\'}) are
   * followed by either a wild card character ({@code '*'} or {@code '?'}) or
   * another escape character.
   *
   * @param s the string to check
   *
   * @return
   * If all escape characters are used properly, this method returns
   * {@code false}; otherwise {@code true}.
   */
  private static boolean hasInvalidEscape(String s) {
    // Escapes pair from left to right. a\\* is valid (an escaped backslash, then a bare '*'), a\x
    // is not, and a lone trailing backslash leaves escaped true, which counts as invalid.
    boolean escaped = false;
    for (int i = 0, len = s.length(); i < len; i++) {
      char ch = s.charAt(i);
      if (!escaped) {
        if (ch == '\\') {
          escaped = true;
        }
      } else if (ch == '*' || ch == '?' || ch == '\\') {
        escaped = false;
      } else {
        return true; // invalid escape found
      }
    }
    return escaped;
  }

  /** Searches for unescaped wild card characters in {@code s}.
   *
   * @param s the string to check
   *
   * @return
   * 0 (zero) if {@code s} contains neither escape nor wild card characters;
   * -1 if {@code s} contains escape characters but no unescaped wild card character;
   * 1 (one) if the first unescaped wild card character is a {@code '*'} at the end
   *   of {@code s} and no escape character precedes it;
   * 2 if the first unescaped wild card character is a {@code '*'} at the end of
   *   {@code s} and escape characters precede it; or
   * 3 if there is an unescaped wild card character other than a final {@code '*'}.
   *
   * @pre {@code !hasInvalidEscape(s)}
   */
  private static int checkSpecialChars(String s) {
    // Examples: abc gives 0, a\* gives -1, ab* gives 1, a\?b* gives 2, and a*b or ab? gives 3. Any
    // backslash, even an escaped one, counts toward 2 and -1.
    boolean escaped = false;
    boolean otherFound = false;
    int len = s.length();
    for (int i = 0; i < len; i++) {
      char ch = s.charAt(i);
      if (ch == '\\') {
        escaped = !escaped; // 'flip'
        otherFound = true;
      } else if (ch == '*' || ch == '?') {
        if (escaped) {
          escaped = false;
          otherFound = true;
        } else if (ch == '*' && i + 1 == len) {
          return otherFound ? 2 : 1;
        } else {
          return 3;
        }
      }
    }
    return otherFound ? -1 : 0;
  }

  /**
   * Drops each escaping backslash and keeps the character after it, so a\*b\\ becomes a*b\.
   */
  private static String unescape(String s) {
    assert (checkSpecialChars(s) == -1);
    StringBuilder sb = new StringBuilder(s.length());
    boolean escaped = false;
    for (int i = 0, len = s.length(); i < len; i++) {
      char ch = s.charAt(i);
      if (!escaped) {
        if (ch == '\\') {
          escaped = true;
        } else {
          assert ch != '*' && ch != '?';
          sb.append(ch);
        }
      } else {
        assert ch == '*' || ch == '?' || ch == '\\';
        sb.append(ch);
        escaped = false;
      }
    }
    return sb.toString();
  }

  /**
   * Inner rather than static, so TermNode can read m_enableWildcards of the parser that built it.
   */
  private abstract class Node {

    Node() {
      // empty
    }

    abstract Query buildQuery();
  }

  private abstract class ConditionalNode extends Node {

    final List<Node> children;

    ConditionalNode(List<Node> children) {
      assert children.size() >= 2;
      this.children = children;
    }
  }

  private class AndNode extends ConditionalNode {

    AndNode(List<Node> children) {
      super(children);
    }

    @Override
    Query buildQuery() {
      BooleanQuery.Builder builder = new BooleanQuery.Builder();
      boolean hasRequired = false;
      for (Node child : children) {
        assert child != null;
        // A negated operand becomes a MUST_NOT clause of this query directly, without the
        // match-all wrapper that NotNode would add.
        if (child instanceof NotNode) {
          builder.add(((NotNode) child).child.buildQuery(), BooleanClause.Occur.MUST_NOT);
        } else {
          builder.add(child.buildQuery(), BooleanClause.Occur.MUST);
          hasRequired = true;
        }
      }
      if (!hasRequired) {
        builder.add(new MatchAllDocsQuery(), BooleanClause.Occur.MUST);
      }
      return builder.build();
    }
  }

  private class OrNode extends ConditionalNode {

    OrNode(List<Node> children) {
      super(children);
    }

    @Override
    Query buildQuery() {
      BooleanQuery.Builder builder = new BooleanQuery.Builder();
      for (Node child : children) {
        builder.add(child.buildQuery(), BooleanClause.Occur.SHOULD);
      }
      return builder.build();
    }
  }

  private class NotNode extends Node {

    final Node child;

    NotNode(Node child) {
      this.child = child;
    }

    @Override
    Query buildQuery() {
      BooleanQuery.Builder builder = new BooleanQuery.Builder();
      // A BooleanQuery with only MUST_NOT clauses matches nothing in Lucene, so the negation is
      // taken from the set of all documents.
      builder.add(new MatchAllDocsQuery(), BooleanClause.Occur.MUST);
      builder.add(child.buildQuery(), BooleanClause.Occur.MUST_NOT);
      return builder.build();
    }
  }

  private class TermNode extends Node {

    final String field;
    final String text;

    TermNode(String field, String text) {
      this.field = field;
      this.text = text;
    }

    @Override
    Query buildQuery() {
      String pureText = text;
      if (m_enableWildcards) {
        // Examples: ab* becomes prefix ab, a\?b* becomes prefix a?b, and a\*c becomes term a*c.
        // a*b becomes a wildcard query, with its escapes left for Lucene to read. Result 0, or
        // wildcards disabled, uses the text as written.
        switch (checkSpecialChars(text)) {
          case 3:
            return new WildcardQuery(new Term(field, text));
          case 1:
            pureText = text.substring(0, text.length() - 1); // remove final wild card '*'
            return new PrefixQuery(new Term(field, pureText));
          case 2:
            pureText = unescape(text.substring(0, text.length() - 1)); // remove final '*'
            return new PrefixQuery(new Term(field, pureText));
          case -1:
            pureText = unescape(text);
            // fall through to default action
        }
      }
      return new TermQuery(new Term(field, pureText));
    }
  }
}
