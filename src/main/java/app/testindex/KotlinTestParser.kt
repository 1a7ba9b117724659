/*
 * Finds Kotlin test classes and annotated test functions in a parsed syntax tree, as a
 * TestDeclarer. The caller gets scope labels from describe and passes the collected names back to
 * declareTest as enclosing. A function is reported only when it sits inside at least one such
 * scope. skipsChildren tells the caller not to descend into function, constructor or lambda
 * bodies.
 */
package app.testindex

import com.altatix.testindexer.DeclaredTest
import com.altatix.testindexer.TestKind

/**
 * Kotlin source declarer.
 *
 * Two contributions:
 *  1. [describe] for `class_declaration` / `object_declaration`: returns
 *     the name (with surrounding backticks stripped, so Kotlin's quoted
 *     identifiers like `` class `Nested Group` `` produce a clean label).
 *  2. [declareTest] for `function_declaration` / `method_declaration` inside
 *     a non-empty enclosing scope: emits a test if the function carries one
 *     of the annotations in [testAnnotations] (`@Test`, `@ParameterizedTest`, etc.).
 */
object KotlinTestParser : TestDeclarer {
    /**
     * Matched by exact, case-sensitive equality against the extracted annotation name.
     */
    private val testAnnotations = setOf(
        "Test", "ParameterizedTest", "RepeatedTest", "TestFactory", "TestTemplate",
    )

    override fun describe(node: SyntaxNode, tree: SourceTree): String? {
        if (node.type != "class_declaration" && node.type != "object_declaration") return null
        val nameNode = node.child("name") ?: node.childOfType("type_identifier") ?: return null
        // A name that is empty after stripping, such as a pair of bare backticks, becomes null, so
        // no empty scope label is produced.
        return tree.text(nameNode).removeSurrounding("`").ifEmpty { null }
    }

    override fun declareTest(
        node: SyntaxNode,
        tree: SourceTree,
        enclosing: List<String>,
        index: Int,
    ): DeclaredTest? {
        // Top-level functions outside every described class or object never produce a test.
        if (enclosing.isEmpty()) return null
        if (node.type !in setOf("function_declaration", "method_declaration")) return null

        // Only direct children of the modifiers node are checked, and a function with no modifiers
        // gets an empty list and is rejected.
        val modifiers = node.childOfType("modifiers")?.children.orEmpty()
        val hasTestAnnotation = modifiers.any { modifier ->
            collectAnnotationNames(modifier, tree).any { it in testAnnotations }
        }
        if (!hasTestAnnotation) return null

        val nameNode = node.child("name") ?: node.childOfType("simple_identifier") ?: return null
        // An empty name after backtick stripping rejects the function rather than emitting an
        // unnamed test.
        val name = tree.text(nameNode).removeSurrounding("`").ifEmpty { null } ?: return null

        return DeclaredTest(
            TestKind.TEST,
            name,
            enclosing,
            node.startLine,
            node.endLine,
        )
    }

    override fun skipsChildren(node: SyntaxNode): Boolean =
        node.type == "function_declaration" ||
            node.type == "method_declaration" ||
            node.type == "constructor_declaration" ||
            node.type == "lambda_literal"

    private fun collectAnnotationNames(node: SyntaxNode, tree: SourceTree): List<String> = when (node.type) {
        "marker_annotation" -> listOfNotNull(getAnnotationName(node, tree))
        "annotation" -> {
            val name = getAnnotationName(node, tree)
            // When the annotation has no name field, the names of the user types it references,
            // including through a constructor invocation, are tried instead.
            if (name != null) listOf(name) else collectUserTypeNames(node, tree)
        }
        else -> emptyList()
    }

    private fun getAnnotationName(node: SyntaxNode, tree: SourceTree): String? {
        val nameNode = node.child("name") ?: return null
        // Prefers a nested name child and otherwise takes the whole name node's text.
        val target = nameNode.child("name") ?: nameNode
        return tree.text(target)
    }

    private fun collectUserTypeNames(node: SyntaxNode, tree: SourceTree): List<String> =
        node.children.mapNotNull { child ->
            val userType = when (child.type) {
                "user_type" -> child
                "constructor_invocation" -> child.childOfType("user_type")
                else -> null
            }
            userType?.let { extractTypeName(it, tree) }
        }

    // Depth-first walk that skips type arguments; the last `type_identifier`
    // visited wins.
    private fun extractTypeName(
        node: SyntaxNode,
        tree: SourceTree,
    ): String? {
        // Stays null when no type_identifier is reached, so that child contributes no name.
        var typeName: String? = null
        val stack = ArrayDeque<SyntaxNode>()
        stack.addLast(node)
        while (stack.isNotEmpty()) {
            val current = stack.removeLast()
            when (current.type) {
                "type_arguments" -> continue
                "type_identifier" -> typeName = tree.text(current).removeSurrounding("`")
                else -> for (i in current.children.indices.reversed()) {
                    stack.addLast(current.children[i])
                }
            }
        }
        return typeName
    }
}
