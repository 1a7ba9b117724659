package app.testindex

import com.altatix.testindexer.DeclaredTest
import com.altatix.testindexer.TestKind

/**
 * Python source declarer: pytest-style function discovery (`def test*`).
 */
object PythonTestParser : TestDeclarer {
    // Every `class_definition` is described by its name.
    override fun describe(node: SyntaxNode, tree: SourceTree): String? {
        if (node.type != "class_definition") return null
        return node.child("name")?.let { tree.text(it) }
    }

    // Any function whose name starts with `test` is emitted as a test leaf.
    override fun declareTest(
        node: SyntaxNode,
        tree: SourceTree,
        enclosing: List<String>,
        index: Int,
    ): DeclaredTest? {
        if (node.type != "function_definition") return null
        val name = node.child("name")?.let { tree.text(it) } ?: return null
        // This is a case-sensitive prefix match, so "testing_helper" counts and "Test_x" does not.
        // Unlike the Kotlin declarer, module-level functions are accepted too.
        if (!name.startsWith("test")) return null

        // If the function is wrapped in a `decorated_definition`, the test
        // starts at the wrapper (the decorator) rather than at the `def`.
        val parent = node.parent
        // Only the start moves to the decorator. The end line stays that of the def itself.
        val target = if (parent != null && parent.type == "decorated_definition") parent else node
        return DeclaredTest(
            TestKind.TEST,
            name,
            enclosing,
            target.startLine,
            node.endLine,
        )
    }

    override fun skipsChildren(node: SyntaxNode): Boolean =
        node.type == "function_definition" || node.type == "lambda"
}
