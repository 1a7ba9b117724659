package app.testindex

import org.treesitter.TSNode
import org.treesitter.TSTreeCursor

/**
 * One node of a tree-sitter tree. The whole tree is built once per parse, so a node's [parent]
 * lists this very object among its [children].
 */
class SyntaxNode private constructor(node: TSNode, val parent: SyntaxNode?, private val field: String?) {

    val type: String = node.type
    val isNamed: Boolean = node.isNamed
    val isMissing: Boolean = node.isMissing
    val isExtra: Boolean = node.isExtra

    /** 1-based. */
    val startLine: Int = node.startPoint.row + 1

    /** 1-based. */
    val endLine: Int = node.endPoint.row + 1

    /** The node's UTF-8 bytes in the source, for [SourceTree.text]. */
    internal val byteRange: IntRange = node.startByte until node.endByte

    private val childNodes = ArrayList<SyntaxNode>()

    /** All children in order, unnamed tokens included. */
    val children: List<SyntaxNode>
        get() = childNodes

    val namedChildren: List<SyntaxNode> by lazy { children.filter { it.isNamed } }

    fun kind(): String = type

    fun parent(): SyntaxNode? = parent

    fun children(): List<SyntaxNode> = children

    fun childList(): List<SyntaxNode> = children

    fun startLine(): Int = startLine

    fun endLine(): Int = endLine

    /** The child under the field name [field], or null. */
    fun child(field: String): SyntaxNode? = children.firstOrNull { it.field == field }

    fun childByFieldName(field: String): SyntaxNode? = child(field)

    fun childByField(field: String): SyntaxNode? = child(field)

    /** The first child of type [type], or null. */
    fun childOfType(type: String): SyntaxNode? = children.firstOrNull { it.type == type }

    /** Every node below this one, depth-first in source order. */
    fun descendantSequence(): Sequence<SyntaxNode> = sequence {
        val pending = ArrayDeque(children.asReversed())
        while (pending.isNotEmpty()) {
            val current = pending.removeLast()
            yield(current)
            pending.addAll(current.children.asReversed())
        }
    }

    companion object {

        /** Builds the tree below [root] with a cursor, so that deep trees need no deep stack. */
        fun of(root: TSNode): SyntaxNode {
            val top = SyntaxNode(root, null, null)
            val cursor = TSTreeCursor(root)
            if (!cursor.gotoFirstChild()) return top
            var parent = top
            while (true) {
                val node = SyntaxNode(cursor.currentNode(), parent, cursor.currentFieldName())
                parent.childNodes.add(node)
                if (cursor.gotoFirstChild()) {
                    parent = node
                    continue
                }
                while (!cursor.gotoNextSibling()) {
                    if (parent === top) return top
                    cursor.gotoParent()
                    parent = parent.parent!!
                }
            }
        }
    }
}
