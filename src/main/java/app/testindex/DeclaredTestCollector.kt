package app.testindex

import com.altatix.sourceparser.Language
import com.altatix.testindexer.DeclaredTest
import com.altatix.testindexer.GoTestGrammar
import com.altatix.testindexer.TestKind

/**
 * Runs the [TestDeclarer] for a file's [Language], walking the syntax tree in document
 * order to collect the file's declared tests.
 */
object DeclaredTestCollector {

  /**
   * Sorts by start line, then puts a suite before tests starting on the same line (false sorts
   * before true), then fewer owners first, so an outer suite precedes an inner one.
   */
  val ordering =
    compareBy<DeclaredTest>(
      { it.first },
      { it.kind != TestKind.SUITE },
      { it.owners.size },
      { it.last },
      { it.name },
    )

  private sealed interface Node {
    class PendingNode(val node: SyntaxNode, val path: List<String>, val index: Int) : Node

    class SuiteNode(
      val node: SyntaxNode,
      val suiteName: String,
      val path: List<String>,
      val index: Int,
    ) : Node
  }

  /** Resolves the language's declarer, or null when there is none. */
  private fun grammarFor(language: Language): TestDeclarer? =
    when (language) {
      Language.KOTLIN,
      Language.JAVA -> KotlinTestParser
      Language.PYTHON -> PythonTestParser
      Language.GO -> GoTestGrammar
      Language.RUST -> RustTestDetector
      Language.JAVASCRIPT,
      Language.TYPESCRIPT,
      Language.TSX -> JsTestParser
      Language.C,
      Language.CPP -> CppTestParser
      else -> null
    }

  /** Whether [language] has a test declarer. */
  fun isSupported(language: Language): Boolean = grammarFor(language) != null

  /**
   * Returns the declared tests of the file described by [source], sorted by [ordering].
   * Empty for a language with no declarer or a file that declares no tests.
   */
  fun collectTests(language: Language, source: SourceTree): List<DeclaredTest> {
    val grammar = grammarFor(language) ?: return emptyList()
    val out = ArrayList<DeclaredTest>()
    val stack = ArrayDeque<Node>()
    // The root has no position among siblings, hence index -1.
    stack.addLast(Node.PendingNode(source.root, emptyList(), -1))
    while (stack.isNotEmpty())
      when (val node = stack.removeLast()) {
        // A suite is recorded only if tests were collected after it was pushed.
        is Node.SuiteNode ->
          if (out.size > node.index)
            out.add(
              DeclaredTest(
                TestKind.SUITE,
                node.suiteName,
                node.path,
                node.node.startLine(),
                node.node.endLine(),
              )
            )
        is Node.PendingNode -> {
          val tree = node.node
          val test = grammar.declareTest(tree, source, node.path, node.index)
          if (test != null) out.add(test)
          else {
            val name = grammar.describe(tree, source)
            if (name == null && grammar.skipsChildren(tree))
              continue // a container the grammar skips
            val path = if (name == null) node.path else node.path + name
            // Pushed beneath its children so it pops after them; comparing out.size then shows
            // whether they yielded any test. The suite keeps its parent's path.
            if (name != null) stack.addLast(Node.SuiteNode(tree, name, node.path, out.size))
            // Children are pushed in reverse so they are popped in document order.
            for (index in tree.namedChildren.size - 1 downTo 0)
              stack.addLast(Node.PendingNode(tree.namedChildren[index], path, index))
          }
        }
      }
    // Suites are appended after their own tests, so this sort moves each one ahead of its
    // contents.
    return out.sortedWith(ordering)
  }
}
