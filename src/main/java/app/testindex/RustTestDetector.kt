package app.testindex

import com.altatix.testindexer.DeclaredTest
import com.altatix.testindexer.TestKind

/**
 * Rust test detection: functions marked `#[test]`, `#[rstest]` or
 * `#[test_case]`.
 */
internal object RustTestDetector : TestDeclarer {

    /**
     * Names are compared after any path prefix is dropped, so `#[rstest::rstest]` matches
     * "rstest".
     */
    private val testAttributeNames = setOf("test", "rstest", "test_case")

    override fun skipsChildren(node: SyntaxNode): Boolean =
        node.type in setOf("function_item", "impl_item", "trait_item", "closure_expression")

    override fun describe(node: SyntaxNode, reader: SourceTree): String? {
        // Only an inline `mod name { ... }` names an owner. A `mod name;` declaration has no body
        // and yields null.
        if (node.type != "mod_item" || node.childByFieldName("body") == null) return null
        return reader.text(node.childByFieldName("name") ?: return null)
    }

    /**
     * Attributes are the `attribute_item` siblings preceding the item. A test
     * `function_item` carries `#[test]` (or `#[rstest]` / `#[test_case]`)
     * there. A test's range starts at the earliest of those attributes and
     * ends with the item.
     */
    override fun declareTest(
        node: SyntaxNode,
        reader: SourceTree,
        owners: List<String>,
        index: Int,
    ): DeclaredTest? {
        if (node.type != "function_item") return null
        val leading = precedingAttributes(node, index)
        // A function is a test only if it carries one of these attributes, whatever module it sits
        // in.
        if (leading.none { readAttributeName(it, reader) in testAttributeNames }) return null
        val name = reader.text(node.childByFieldName("name") ?: return null)
        // The `leading` list is never empty here, because the check above returns early. That
        // keeps `minOf` from throwing, and the range starts at the earliest attribute.
        return DeclaredTest(
            TestKind.TEST,
            name,
            owners,
            leading.minOf { it.startLine },
            node.endLine,
        )
    }

    /**
     * The run of `attribute_item` siblings immediately preceding the node.
     * [hint] is the node's index among its siblings; a mismatch falls back to
     * a lookup. Extras between the siblings are skipped; anything else ends
     * the run. Returns the attributes nearest first.
     */
    private fun precedingAttributes(node: SyntaxNode, hint: Int): List<SyntaxNode> {
        val siblings = node.parent?.children ?: return emptyList()
        // The identity check trusts the hint only when it points at this exact node. Otherwise the
        // position is looked up.
        val position = if (hint in siblings.indices && siblings[hint] === node) hint else siblings.indexOf(node)
        val result = mutableListOf<SyntaxNode>()
        for (i in position - 1 downTo 0) {
            val sibling = siblings[i]
            // Comments between attributes are extras, so they do not end the run.
            if (sibling.isExtra) continue
            if (sibling.type != "attribute_item") break
            result.add(sibling)
        }
        return result
    }

    /**
     * The name in `attribute_item > attribute`: an `identifier` (`#[test]`)
     * or the member of a `scoped_identifier` (`#[rstest::rstest]`).
     */
    private fun readAttributeName(node: SyntaxNode, reader: SourceTree): String? {
        val attribute = node.childOfType("attribute") ?: return null
        // Extras are skipped so a comment inside `#[...]` is not taken for the name.
        val target = attribute.children.firstOrNull { !it.isExtra } ?: return null
        return when (target.type) {
            "identifier" -> reader.text(target)
            "scoped_identifier" -> target.childByFieldName("name")?.let { reader.text(it) }
            else -> null
        }
    }
}
