package com.altatix.testindexer

import app.testindex.SourceTree
import app.testindex.SyntaxNode
import app.testindex.TestDeclarer

/**
 * Grammar for discovering Go tests.
 *
 * Implements [TestDeclarer]:
 *  - [declareTest] – detect test functions (`TestX`, `BenchmarkX`, `FuzzX`,
 *    `ExampleX`), subtests (`t.Run("name", …)`), and table-driven test cases
 *    (composite-literal elements).
 *  - [describe] – return the test function name when it contains subtests or
 *    table-driven cases.
 *  - [skipsChildren] – search no other function or method declaration.
 *
 * ### Grammar overview
 *
 * | Node type               | Fields used                             |
 * |-------------------------|-----------------------------------------|
 * | `function_declaration`  | `name`, `type_parameters`, `result`, `parameters`, `body` |
 * | `call_expression`       | `function` (`selector_expression`), `arguments` |
 * | `selector_expression`   | `field`                                 |
 * | `composite_literal`     | `type`, `body` (`literal_value`) → `keyed_element` / `literal_element` |
 */
object GoTestGrammar : TestDeclarer {
    /**
     * paramName is null only for `ExampleX` functions; for Test/Benchmark/Fuzz it is the parameter
     * name, or "" when the parameter is unnamed.
     */
    private data class TopLevelDecl(
        val name: String,
        val paramName: String?,
    )

    /**
     * Keeps named nodes that are not extras such as comments, skipping punctuation tokens.
     */
    private val SyntaxNode.isSignificant: Boolean
        get() = isNamed && !isExtra

    // ── TestDeclarer ──────────────────────────────────────────────────────────

    /**
     * Returns the name of [node] when it is a top-level test function whose body
     * contains a `.Run("name", …)` call or a table-driven test element.
     */
    override fun describe(
        node: SyntaxNode,
        source: SourceTree,
    ): String? {
        val decl = findTopLevelDecl(node, source) ?: return null
        // `ExampleX` functions have no parameter, so they never get a describe name even when
        // their bodies hold `.Run` calls.
        val paramName = decl.paramName ?: return null
        return if (containsRunCall(node, paramName, source)) decl.name else null
    }

    /**
     * Detects test constructs and returns a [DeclaredTest]:
     *
     * * **Top-level function** (`function_declaration` with empty [path]):
     *   `TestX`, `BenchmarkX`, `FuzzX` (single `*testing.{T,B,F}` param,
     *   no type params, no result), or `ExampleX` (zero parameters).
     * * **`tt.Run("name", …)`** (`call_expression`): extracts a string-literal
     *   subtest name.
     * * **Composite-literal element** (`keyed_element` / `literal_element`):
     *   table-driven test cases (`map[string]T{…}` or `[]struct{…}{…}`).
     */
    override fun declareTest(
        node: SyntaxNode,
        source: SourceTree,
        path: List<String>,
        index: Int,
    ): DeclaredTest? {
        // An empty path means node is at the top level of the file; non-empty paths mean it is
        // nested inside a test.
        if (path.isEmpty()) {
            // Top-level function
            val decl = findTopLevelDecl(node, source) ?: return null
            // Skip functions that contain subtests or table-driven cases
            if (decl.paramName != null && containsRunCall(node, decl.paramName, source)) return null
            return DeclaredTest(
                kind = TestKind.TEST,
                name = decl.name,
                owners = path,
                first = node.startLine,
                last = node.endLine,
            )
        }

        // `tt.Run("name", …)` pattern
        if (node.type == "call_expression") {
            val name = extractRunName(node, source) ?: return null
            // The subtest spans the whole call expression, including its function literal.
            return DeclaredTest(
                kind = TestKind.TEST,
                name = name,
                owners = path,
                first = node.startLine,
                last = node.endLine,
            )
        }

        // Composite-literal element
        if (node.type != "keyed_element" && node.type != "literal_element") return null

        val funcNode = findFunctionDeclaration(node) ?: return null
        val name = extractElementName(node, funcNode, source) ?: return null
        return DeclaredTest(
            kind = TestKind.TEST,
            name = name,
            owners = path,
            first = node.startLine,
            last = node.endLine,
        )
    }

    // ── TestDeclarer ──────────────────────────────────────────────────────────

    override fun skipsChildren(node: SyntaxNode): Boolean = node.type in setOf("function_declaration", "method_declaration")

    // ── Private helpers ──────────────────────────────────────────────────────

    /**
     * Returns the top-level name and optional parameter name if [funcDecl] is a
     * valid `TestX` / `BenchmarkX` / `FuzzX` / `ExampleX` function, else `null`.
     */
    private fun findTopLevelDecl(
        funcDecl: SyntaxNode,
        source: SourceTree,
    ): TopLevelDecl? {
        // skipsChildren takes method declarations too, but they are never top-level tests here.
        if (funcDecl.type != "function_declaration") return null
        // Generic functions and functions with results are never tests.
        if (funcDecl.childByField("type_parameters") != null) return null
        if (funcDecl.childByField("result") != null) return null

        val name = funcDecl.childByField("name")?.let { source.text(it) } ?: return null
        val params = funcDecl.childByField("parameters") ?: return null

        return when {
            hasPrefixName(name, "Test") ->
                getTestingParamName(params, "T", source)?.let {
                    TopLevelDecl(name, it)
                }
            hasPrefixName(name, "Benchmark") ->
                getTestingParamName(params, "B", source)?.let {
                    TopLevelDecl(name, it)
                }
            hasPrefixName(name, "Fuzz") ->
                getTestingParamName(params, "F", source)?.let {
                    TopLevelDecl(name, it)
                }
            hasPrefixName(name, "Example") ->
                if (hasNoNamedChildren(params)) TopLevelDecl(name, null) else null
            else -> null
        }
    }

    /**
     * Returns true when [funcDecl]'s body contains a `.Run("name", …)` call
     * or a table-driven test element at any depth.
     */
    private fun containsRunCall(
        funcDecl: SyntaxNode,
        paramName: String?,
        source: SourceTree,
    ): Boolean {
        val body = funcDecl.childByField("body") ?: return false
        return body.descendantSequence().any { stmt ->
            when {
                stmt.type == "call_expression" -> extractRunName(stmt, source) != null
                stmt.type == "keyed_element" || stmt.type == "literal_element" ->
                    extractElementName(stmt, funcDecl, source) != null
                else -> false
            }
        }
    }

    /**
     * If [callExpr] is a `.Run("name", …)` call with at least two arguments,
     * returns the non-empty string-literal name; otherwise `null`.
     */
    private fun extractRunName(
        callExpr: SyntaxNode,
        source: SourceTree,
    ): String? {
        val callee = callExpr.childByField("function") ?: return null
        if (callee.type != "selector_expression") return null

        val field = callee.childByField("field")?.let { source.text(it) }
        if (field != "Run") return null

        val argsNode = callExpr.childByField("arguments")?.childList() ?: return null
        // isSignificant drops the parentheses, commas and comments, so index 0 below is the first
        // real argument.
        val significant = argsNode.filter { it.isSignificant }
        // A subtest call needs both the name and the function argument; `t.Run("x")` is ignored.
        if (significant.size < 2) return null

        val nameArg = significant[0]
        // An empty name such as `t.Run("", f)` produces no subtest.
        return unquoteLiteral(nameArg, source)?.takeIf { it.isNotEmpty() }
    }

    /** Returns the nearest `function_declaration` among [node]'s ancestors. */
    private fun findFunctionDeclaration(node: SyntaxNode): SyntaxNode? =
        generateSequence(node.parent) { it.parent }.firstOrNull { it.type == "function_declaration" }

    /**
     * Extracts the table-driven test case name from an [element] inside a
     * composite literal whose type is a `map_type` or `slice_type`.
     *
     * Supported patterns:
     * * `map[string]T{"name": {…}}` — first key literal.
     * * `[]T{{name: "name"}}` — struct field whose key equals the field passed
     *   to `tt.Run(tt.name, …)`.
     * * `[]T{{"name", {…}}}` — positional struct literal; resolved via the
     *   struct-definition field names.
     */
    private fun extractElementName(
        element: SyntaxNode,
        funcNode: SyntaxNode,
        source: SourceTree,
    ): String? {
        // The element must sit directly in the `literal_value` of a `composite_literal`; elements
        // nested deeper, such as inside a case's own fields, are rejected here.
        val literalVal =
            element.parent
                ?.takeIf { it.type == "literal_value" } ?: return null
        val compositeLit =
            literalVal.parent
                ?.takeIf { it.type == "composite_literal" } ?: return null
        val typeNode = compositeLit.childByField("type") ?: return null

        // Map tables count only when the body calls `.Run` with a plain identifier, as in
        // `t.Run(name, …)` over the range key. Passing null makes the parameter condition always
        // hold.
        if (element.type == "keyed_element" && typeNode.type == "map_type") {
            if (!hasRunWithIdentifier(funcNode, null, source)) return null

            val firstChild =
                element
                    .childList()
                    .firstOrNull { it.isSignificant }
                    ?: return null

            // A map key may come wrapped in a `literal_element`, so it is unwrapped one level
            // before unquoting.
            val key =
                when (firstChild.type) {
                    "literal_element" -> firstChild.childList().firstOrNull { it.isSignificant }
                    else -> firstChild
                }
            key ?: return null
            return unquoteLiteral(key, source)?.takeIf { it.isNotEmpty() }
        }

        if (element.type == "literal_element" && typeNode.type == "slice_type") {
            // Slice tables need a `.Run(tt.field, …)` call to know which struct field holds the
            // case name; without it no element is a test.
            val testNameField = findRunFieldName(funcNode, source) ?: return null

            val firstChild =
                element
                    .childList()
                    .firstOrNull { it.isSignificant }
                    ?: return null

            val bodyNode =
                when (firstChild.type) {
                    "composite_literal",
                    "literal_value",
                    -> {
                        val body =
                            if (firstChild.type == "composite_literal") {
                                // `{T{…}}` carries an explicit type and its fields sit under
                                // `body`; a bare `{…}` is already the `literal_value`.
                                firstChild.childByField("body") ?: return null
                            } else {
                                firstChild
                            }
                        val literalItems =
                            body
                                .childList()
                                .filter { it.isSignificant }

                        // Named field: search for keyed element with matching key
                        for (item in literalItems) {
                            if (item.type != "keyed_element") continue
                            val parts = item.childList().filter { it.isSignificant }
                            if (parts.size < 2) continue
                            val keyName = getIdentifierName(parts[0], source)
                            if (keyName != testNameField) continue
                            val value =
                                when (parts[1].type) {
                                    "literal_element" ->
                                        parts[1].childList().firstOrNull { it.isSignificant } ?: return null
                                    else -> parts[1]
                                }
                            return unquoteLiteral(value, source)?.takeIf { it.isNotEmpty() }
                        }

                        // Positional struct literal
                        val fieldNames = getStructFieldNames(typeNode, source)
                        // Positional case. For `[]struct{name string; in int}{{"a", 1}}` with
                        // `t.Run(tt.name, …)`, fieldNames is ["name", "in"], idx is 0 and the
                        // result is "a". A literal with fewer items than the index gives null.
                        val idx = fieldNames.indexOf(testNameField)
                        if (idx < 0 || idx >= literalItems.size) return null
                        val item = literalItems[idx]
                        // A positional value arrives wrapped in a `literal_element`; anything else
                        // at that index gives null.
                        if (item.type != "literal_element") return null
                        val nameValue =
                            item
                                .childList()
                                .firstOrNull { it.isSignificant } ?: return null
                        return unquoteLiteral(nameValue, source)?.takeIf { it.isNotEmpty() }
                    }
                    else -> null
                }

            return bodyNode
        }
        return null
    }

    /**
     * Scans [funcDecl]'s body for a `.Run()` call whose first argument is a
     * selector (`tt.name`) and returns that selector's field name.
     */
    private fun findRunFieldName(
        funcDecl: SyntaxNode,
        source: SourceTree,
    ): String? {
        val body = funcDecl.childByField("body") ?: return null
        for (stmt in body.descendantSequence()) {
            if (stmt.type != "call_expression") continue
            val callee = stmt.childByField("function") ?: continue
            if (callee.type != "selector_expression") continue
            val field = callee.childByField("field")?.let { source.text(it) }
            if (field != "Run") continue

            val args = stmt.childByField("arguments")?.childList() ?: continue
            val arg0 =
                args.firstOrNull { it.isSignificant }
                    ?: continue

            if (arg0.type == "selector_expression") {
                val name = arg0.childByField("field")?.let { source.text(it) }
                // The first `.Run` whose first argument is a selector wins; later `.Run` calls are
                // not consulted.
                if (!name.isNullOrEmpty()) return name
            }
        }
        return null
    }

    /**
     * Returns true when [paramName] is null and [funcDecl]'s body has a `.Run()`
     * call whose first argument is a plain identifier.
     */
    private fun hasRunWithIdentifier(
        funcDecl: SyntaxNode,
        paramName: String?,
        source: SourceTree,
    ): Boolean {
        val body = funcDecl.childByField("body") ?: return false
        return body.descendantSequence().any { stmt ->
            if (stmt.type != "call_expression") return@any false
            val callee = stmt.childByField("function") ?: return@any false
            if (callee.type != "selector_expression") return@any false
            val field = callee.childByField("field")?.let { source.text(it) }
            if (field != "Run") return@any false
            val args =
                stmt.childByField("arguments")?.childList() ?: return@any false
            val arg0 = args.firstOrNull { it.isSignificant } ?: return@any false
            paramName == null && arg0.type == "identifier"
        }
    }

    /**
     * Returns the field-identifier names declared in the `struct_type` element
     * of [typeNode], in declaration order.
     * Handles multi-name declarations (`X, Y int`).
     */
    private fun getStructFieldNames(
        typeNode: SyntaxNode,
        source: SourceTree,
    ): List<String?> {
        val structType =
            typeNode
                .childByField("element")
                ?.takeIf { it.type == "struct_type" } ?: return emptyList()

        val names = mutableListOf<String?>()
        for (decl in
            structType.descendantSequence().filter {
                isFieldDeclaration(it)
            }) {
            // Each name in `X, Y int` is appended in order, so positions line up with the values
            // of a positional struct literal.
            for (name in decl.childList().filter { it.type == "field_identifier" }) {
                names.add(source.text(name))
            }
        }
        return names
    }

    /**
     * Extracts the text of [keyNode] when it is an `identifier` or
     * `field_identifier`, else of its first significant child of that type.
     */
    private fun getIdentifierName(
        keyNode: SyntaxNode,
        source: SourceTree,
    ): String? =
        when {
            // Keys may be bare identifiers or wrapped one level; deeper nesting gives null.
            keyNode.type == "identifier" || keyNode.type == "field_identifier" ->
                source.text(keyNode)
            else -> {
                val child =
                    keyNode
                        .childList()
                        .firstOrNull { it.isSignificant }
                        ?: return null
                return when (child.type) {
                    "identifier", "field_identifier" -> source.text(child)
                    else -> null
                }
            }
        }

    /**
     * Given a string literal node, returns the unquoted string value.
     * Returns `null` for non-string-literal nodes.
     */
    private fun unquoteLiteral(
        node: SyntaxNode,
        source: SourceTree,
    ): String? =
        when (node.type) {
            "interpreted_string_literal" -> source.text(node).removeSurrounding("\"")
            "raw_string_literal" -> source.text(node).removeSurrounding("`")
            else -> null
        }

    /**
     * Returns true when [testName] equals [prefix], or starts with [prefix] and
     * the code point immediately following is not lowercase.
     *
     * `TestX` → match; `Testing` → no match; `Test` → match; `Test ` → match.
     */
    private fun hasPrefixName(
        testName: String,
        prefix: String,
    ): Boolean =
        testName == prefix ||
            (testName.startsWith(prefix) && !Character.isLowerCase(testName.codePointAt(prefix.length)))

    /** Returns true when the parameter list has no significant children. */
    private fun hasNoNamedChildren(params: SyntaxNode): Boolean =
        !params.childList().any {
            it.isSignificant
        }

    /**
     * Validates that [params] contains exactly one `*testing.<typeName>` parameter.
     * Returns the parameter name (empty when unnamed) on success, `null` on failure.
     */
    private fun getTestingParamName(
        params: SyntaxNode,
        typeName: String,
        source: SourceTree,
    ): String? {
        val namedChildren =
            params
                .childList()
                .filter { it.isSignificant }
        // Exactly one parameter is allowed; `(t *testing.T, x int)` is rejected.
        if (namedChildren.size != 1) return null

        val param = namedChildren.single()
        if (param.type != "parameter_declaration") return null

        val nameCount = param.childList().filter { it.type == "identifier" }.size
        // `(a, b *testing.T)` declares two names in one declaration and is rejected.
        if (nameCount > 1) return null

        val pointerType =
            param
                .childByField("type")
                ?.takeIf { it.type == "pointer_type" } ?: return null

        val pkgType =
            pointerType
                .childList()
                .firstOrNull { it.isSignificant }
                ?.takeIf { it.type == "qualified_type" } ?: return null

        val pkgName = pkgType.childByField("package")?.let { source.text(it) }
        val structName = pkgType.childByField("name")?.let { source.text(it) }

        // Both package and type must match, so `*testing.B` on a `TestX` function is rejected.
        if (pkgName != "testing" || structName != typeName) return null
        // An unnamed `*testing.T` yields "" rather than null, so the function still counts as a
        // test and still gets the subtest check in declareTest; null in TopLevelDecl is reserved
        // for `ExampleX`.
        return param.childList().firstOrNull {
            it.type == "identifier"
        }?.let { source.text(it) } ?: ""
    }

    private fun isFieldDeclaration(node: SyntaxNode): Boolean = node.type == "field_declaration"
}
