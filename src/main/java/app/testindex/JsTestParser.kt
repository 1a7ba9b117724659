/*
 * Finds JavaScript test and suite calls in a syntax tree and reports their names. describe and
 * declareTest share two helpers. calleeName reduces a callee such as test.only or describe.skip to
 * its base identifier. firstStringArgument reads a plain string, or a template without
 * substitutions, as the name, with escape sequences decoded by unescape.
 */
package app.testindex

import com.altatix.testindexer.DeclaredTest
import com.altatix.testindexer.TestKind

/** JavaScript back-end for test/it/specify and describe/suite/context calls. */
object JsTestParser : TestDeclarer {
    private val jsTestNames = setOf("test", "it", "specify")
    private val jsSuiteNames = setOf("describe", "suite", "context")
    private val jsModifiers = setOf(
        "only", "skip", "todo", "concurrent", "sequential",
        "fails", "failing", "fixme", "fail", "serial", "parallel",
    )

    /**
     * No node kind has its children skipped.
     */
    override fun skipsChildren(node: SyntaxNode): Boolean = false

    override fun describe(node: SyntaxNode, tree: SourceTree): String? {
        val callee = calleeName(node, tree) ?: return null
        if (callee !in jsSuiteNames) return null
        // For example, describe.skip("math", fn) yields math.
        return firstStringArgument(node, tree)
    }

    override fun declareTest(
        node: SyntaxNode,
        tree: SourceTree,
        describePath: List<String>,
        nodeIndex: Int,
    ): DeclaredTest? {
        val callee = calleeName(node, tree) ?: return null
        if (callee !in jsTestNames) return null
        val name = firstStringArgument(node, tree) ?: return null
        // The test's lines span the whole call expression, callback included.
        return DeclaredTest(TestKind.TEST, name, describePath, node.startLine(), node.endLine())
    }

    private fun calleeName(node: SyntaxNode, tree: SourceTree): String? {
        if (node.kind() != "call_expression") return null
        var callee = node.child("function") ?: return null
        // Each modifier property is peeled off in turn, and an unknown property such as each ends
        // the walk with null. Both test.describe(...) and test.describe.only(...) resolve to
        // describe.
        while (callee.kind() == "member_expression") {
            val property = callee.child("property")?.let(tree::text)
            callee = callee.child("object") ?: return null
            when {
                property == "describe" -> return callee.takeIf { it.kind() == "identifier" && tree.text(it) == "test" }?.let { "describe" }
                property == null || property !in jsModifiers -> return null
            }
        }
        return callee.takeIf { it.kind() == "identifier" }?.let(tree::text)
    }

    private fun firstStringArgument(node: SyntaxNode, tree: SourceTree): String? {
        val argument = node.child("arguments")?.children()
            ?.firstOrNull { it.isNamed && !it.isMissing } ?: return null
        val value =
            when (argument.kind()) {
                "string" -> stringFragments(argument, tree)
                "template_string" ->
                    argument.takeUnless { it.children().any { child -> child.kind() == "template_substitution" } }
                        ?.let { stringFragments(it, tree) }
                else -> null
            }
        return value?.takeIf(String::isNotEmpty)
    }

    /**
     * Only fragments and escapes contribute text; quotes and any other children add nothing.
     */
    private fun stringFragments(node: SyntaxNode, tree: SourceTree): String = node.children().joinToString(separator = "", transform = { child ->
        when (child.kind()) {
            "string_fragment" -> tree.text(child)
            "escape_sequence" -> unescape(tree.text(child))
            else -> ""
        }
    },)

    /**
     * A backslash followed by a line break is a line continuation and contributes nothing.
     */
    private fun unescape(sequence: String): String = when (sequence) {
        "\\0" -> Char(0).toString()
        "\\b" -> "\b"
        "\\f" -> "\u000C"
        "\\n" -> "\n"
        "\\r" -> "\r"
        "\\t" -> "\t"
        "\\v" -> "\u000B"
        "\\\n", "\\\r", "\\\r\n" -> ""
        else -> when {
            sequence.startsWith("\\u{") -> sequence.removePrefix("\\u{").removeSuffix("}").toIntOrNull(16)?.takeIf(Character::isValidCodePoint)?.let(Character::toChars)?.concatToString() ?: sequence
            sequence.startsWith("\\u") && sequence.length == 6 -> sequence.drop(2).toIntOrNull(16)?.toChar()?.toString() ?: sequence
            // For example, \x41 becomes A. An escape not matched above, such as \', just loses its
            // backslash.
            sequence.startsWith("\\x") && sequence.length == 4 -> sequence.drop(2).toIntOrNull(16)?.toChar()?.toString() ?: sequence
            else -> sequence.drop(1)
        }
    }
}
