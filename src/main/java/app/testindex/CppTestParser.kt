/*
 * Recognises C++ test and suite macros in a syntax tree and turns them into DeclaredTest records
 * or suite names. A macro used with a body usually parses as a function definition without a
 * return type. Its declarator name is the macro and its parameters are the macro arguments, which
 * describe reads for suite names and declareTest reads for test names and fixtures. A macro that
 * parsed as a plain call is handled by locating its body among neighbouring nodes. Names come from
 * identifiers, or from string literals found by a source-order depth-first search.
 */
package app.testindex

import com.altatix.testindexer.DeclaredTest
import com.altatix.testindexer.TestKind

/** C++ back-end: parses entirely from the syntax tree. */
object CppTestParser : TestDeclarer {
    /**
     * Google Test style macros take two bare identifiers: the first becomes a path segment and the
     * second becomes the test name.
     */
    private val gtestMacros = setOf("TEST", "TEST_F", "TEST_P", "TYPED_TEST", "TYPED_TEST_P")
    private val catchMacros = setOf("TEST_CASE", "SCENARIO", "DOCTEST_TEST_CASE")
    /**
     * Fixture forms take an identifier and then a quoted name, and the fixture is appended to the
     * describe path.
     */
    private val catchFixtureMacros = setOf("TEST_CASE_METHOD", "TEST_CASE_FIXTURE", "SCENARIO_METHOD")
    private val boostCaseMacros = setOf("BOOST_AUTO_TEST_CASE", "BOOST_FIXTURE_TEST_CASE")
    private val suiteMacros = setOf("TEST_SUITE", "DOCTEST_TEST_SUITE")

    /**
     * Returns true only for function definitions and lambda expressions; every other node kind
     * yields false.
     */
    override fun skipsChildren(node: SyntaxNode): Boolean =
        node.kind() in setOf("function_definition", "lambda_expression")

    override fun describe(node: SyntaxNode, tree: SourceTree): String? {
        // A return type means an ordinary function, so only type-less definitions are read as
        // macros; for example, TEST_SUITE("math") { ... } yields math.
        if (node.kind() != "function_definition" || node.child("type") != null) return null
        val function = node.child("declarator") ?: return null
        if (function.kind() != "function_declarator") return null
        val macroName = function.child("declarator") ?: return null
        if (tree.text(macroName) !in suiteMacros) return null
        val parameter =
            function
                .child("parameters")
                ?.children()
                ?.firstOrNull { it.isNamed && !it.isMissing } ?: return null
        return stringLiteralValue(parameter, tree)
    }

    override fun declareTest(
        node: SyntaxNode,
        tree: SourceTree,
        describePath: List<String>,
        nodeIndex: Int,
    ): DeclaredTest? {
        // This branch handles a macro parsed as a plain call. nodeIndex must be this node's index
        // among its parent's named children, because the body is looked up at nodeIndex + 1.
        if (node.kind() == "call_expression") {
            val callee = tree.text(node.child("function") ?: return null)
            val arguments = node.child("arguments")?.children().orEmpty().filter { it.isNamed && !it.isMissing }
            // The test body may be the compound statement right after the macro call, or, where the
            // call stands in an expression statement (its ';' missing), right after that statement.
            val parent = node.parent()
            // The expression-statement fallback is consulted only when no named sibling exists at
            // nodeIndex + 1. A sibling of another kind makes definition null, so the span then
            // ends at the call itself.
            val definition =
                (parent?.namedChildren?.getOrNull(nodeIndex + 1)
                    ?: parent?.takeIf { it.kind() == "expression_statement" }?.parent()?.namedChildren
                        ?.let { it.getOrNull(it.indexOf(parent) + 1) })
                    ?.takeIf { it.kind() == "compound_statement" }
            // The last line comes from the following compound statement when there is one, and from
            // the call otherwise.
            val lastLine = definition?.endLine() ?: node.endLine()
            if (callee in catchMacros) {
                val name = stringLiteralValue(arguments.firstOrNull() ?: return null, tree) ?: return null
                return DeclaredTest(TestKind.TEST, name, describePath, node.startLine(), lastLine)
            }
            if (callee in catchFixtureMacros) {
                // Arguments beyond the second are ignored.
                if (arguments.size < 2) return null
                val fixture = identifierText(arguments[0], tree) ?: return null
                val name = stringLiteralValue(arguments[1], tree) ?: return null
                return DeclaredTest(TestKind.TEST, name, describePath + fixture, node.startLine(), lastLine)
            }
            // Google Test and Boost macros are not recognised in call form, so they return null
            // here.
            return null
        }
        if (node.kind() != "function_definition" || node.child("type") != null) return null
        val function = node.child("declarator") ?: return null
        if (function.kind() != "function_declarator") return null
        val macroName = function.child("declarator") ?: return null
        val macro = tree.text(macroName)
        val arguments = function.child("parameters")?.children().orEmpty()
            .filter { it.isNamed && !it.isMissing }
        if (macro in gtestMacros) {
            // For example, TEST(Math, Adds) gives the name Adds under describePath + Math. Any
            // argument count other than two, or an argument that is not a parameter declaration,
            // rejects the macro.
            if (arguments.size != 2 || arguments.any { it.kind() != "parameter_declaration" }) return null
            // The return inside map leaves declareTest with null as soon as either argument is not
            // a bare identifier.
            val names = arguments.map { identifierText(it, tree) ?: return null }
            return DeclaredTest(TestKind.TEST, names[1], describePath + names[0], node.startLine(), node.endLine())
        }
        if (macro in catchMacros) {
            val name = stringLiteralValue(arguments.firstOrNull() ?: return null, tree) ?: return null
            return DeclaredTest(TestKind.TEST, name, describePath, node.startLine(), node.endLine())
        }
        if (macro in catchFixtureMacros) {
            if (arguments.size < 2) return null
            val fixture = identifierText(arguments[0], tree) ?: return null
            val name = stringLiteralValue(arguments[1], tree) ?: return null
            return DeclaredTest(TestKind.TEST, name, describePath + fixture, node.startLine(), node.endLine())
        }
        if (macro in boostCaseMacros) {
            val name = identifierText(arguments.firstOrNull() ?: return null, tree) ?: return null
            val prefix =
                if (macro == "BOOST_FIXTURE_TEST_CASE" && arguments.size >= 2) {
                    identifierText(arguments[1], tree)?.let { describePath + it }
                } else {
                    null
                } ?: describePath
            return DeclaredTest(TestKind.TEST, name, prefix, node.startLine(), node.endLine())
        }
        return null
    }

    private fun identifierText(node: SyntaxNode, tree: SourceTree): String? {
        // A declaration with a declarator, such as int x, is a real parameter rather than a bare
        // name, so it is rejected.
        if (node.kind() == "parameter_declaration" && node.child("declarator") != null) return null
        val identifier =
            if (node.kind() == "parameter_declaration") {
                // Exactly one named child is expected, and it must then be a type_identifier or
                // identifier.
                node.children().singleOrNull { it.isNamed && !it.isMissing } ?: return null
            } else {
                node
            }
        return identifier.takeIf { it.kind() in setOf("type_identifier", "identifier") }
            ?.let { tree.text(it).trim() }?.takeIf(String::isNotEmpty)
    }

    private fun stringLiteralValue(node: SyntaxNode, tree: SourceTree): String? {
        val literal = findNode(node) { it.kind() == "string_literal" || it.kind() == "raw_string_literal" } ?: return null
        val text = tree.text(literal).trim()
        // Only one pair of surrounding double quotes is removed and escapes are not decoded, so
        // "adds numbers" yields adds numbers. A raw literal such as R"(x)" keeps its full text,
        // and a blank result becomes null.
        return (if (text.startsWith("\"") && text.endsWith("\"") && text.length >= 2) text.substring(1, text.length - 1) else text).trim().takeIf(String::isNotEmpty)
    }

    /** Depth-first search in source order; returns the first node matching [predicate]. */
    private fun findNode(root: SyntaxNode, predicate: (SyntaxNode) -> Boolean): SyntaxNode? {
        // Children are pushed in reverse so that the first child is popped next, which gives
        // pre-order in source order; the root itself is tested first.
        val pending = ArrayDeque(listOf(root))
        while (pending.isNotEmpty()) {
            val current = pending.removeLast()
            if (predicate(current)) return current
            current.children().asReversed().forEach { pending.addLast(it) }
        }
        return null
    }
}
