/*
 * Parses a file's text with the tree-sitter grammar for its language, eagerly at construction. It
 * keeps the UTF-8 bytes so that text() can cut a node's source out by the byte range SyntaxNode
 * records.
 */
package app.testindex

import com.altatix.sourceparser.Language
import org.treesitter.TSInputEncoding
import org.treesitter.TSLanguage
import org.treesitter.TSParser
import org.treesitter.TSReader
import org.treesitter.TreeSitterC
import org.treesitter.TreeSitterCpp
import org.treesitter.TreeSitterGo
import org.treesitter.TreeSitterJava
import org.treesitter.TreeSitterJavascript
import org.treesitter.TreeSitterKotlin
import org.treesitter.TreeSitterPython
import org.treesitter.TreeSitterRust
import org.treesitter.TreeSitterTsx
import org.treesitter.TreeSitterTypescript

/** A file's [text] parsed with its [language]'s grammar. */
class SourceTree(text: String, language: Language) {

    private val bytes = text.toByteArray(Charsets.UTF_8)

    val root: SyntaxNode =
        TSParser().run {
            setLanguage(grammar(language))
            // The reader hands over the UTF-8 bytes, so node offsets index [bytes]; a String given
            // to the parser would reach it in another encoding.
            val reader = TSReader { buffer, offset, _ ->
                val count = (bytes.size - offset).coerceIn(0, buffer.size)
                // Hands tree-sitter at most one buffer of bytes from offset. With the 8192-byte
                // buffer, a 10000-byte file gives 8192, then 1808, then 0, which ends the input.
                bytes.copyInto(buffer, 0, offset, offset + count)
                count
            }
            // No old tree is given, so each file is parsed from scratch.
            SyntaxNode.of(parse(ByteArray(8192), null, reader, TSInputEncoding.TSInputEncodingUTF8).rootNode)
        }

    /** The source text of [node]. */
    fun text(node: SyntaxNode): String =
        String(bytes, node.byteRange.first, node.byteRange.last + 1 - node.byteRange.first, Charsets.UTF_8)

    /**
     * A when over the enum with no else branch, so a new Language fails to compile until it gets a
     * grammar here.
     */
    private fun grammar(language: Language): TSLanguage =
        when (language) {
            Language.KOTLIN -> TreeSitterKotlin()
            Language.JAVA -> TreeSitterJava()
            Language.PYTHON -> TreeSitterPython()
            Language.GO -> TreeSitterGo()
            Language.RUST -> TreeSitterRust()
            Language.JAVASCRIPT -> TreeSitterJavascript()
            Language.TYPESCRIPT -> TreeSitterTypescript()
            Language.TSX -> TreeSitterTsx()
            Language.C -> TreeSitterC()
            Language.CPP -> TreeSitterCpp()
        }
}
