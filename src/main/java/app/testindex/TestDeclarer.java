package app.testindex;

import com.altatix.testindexer.DeclaredTest;

import java.util.List;

/**
 * Per-framework "declare a test" logic.
 */
public interface TestDeclarer {

  /**
   * Returns {@code true} if this declarer can be used for the given input.
   */
  boolean isSupported(SyntaxNode node);

  /**
   * Declares a test for this declarer and returns it.
   *
   * @param testNumber the test number passed in by the caller
   */
  DeclaredTest declareTest(SyntaxNode node, SourceTree fetched, List<String> commands, int testNumber);

  /**
   * Returns a text describing this declarer for the given input.
   */
  String describe(SyntaxNode node, SourceTree source);
}
