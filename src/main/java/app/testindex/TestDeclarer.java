package app.testindex;

import com.altatix.testindexer.DeclaredTest;

import java.util.List;

/**
 * Per-framework "declare a test" logic.
 */
public interface TestDeclarer {

  /**
   * Returns {@code true} if the children of a node that declares no test or suite are not searched.
   */
  boolean skipsChildren(SyntaxNode node);

  /**
   * Returns the test the node declares, or {@code null}.
   *
   * @param nodeIndex the node's index among its parent's named children
   */
  DeclaredTest declareTest(SyntaxNode node, SourceTree tree, List<String> describePath, int nodeIndex);

  /**
   * Returns the name of the suite the node declares, or {@code null}.
   */
  String describe(SyntaxNode node, SourceTree tree);
}
