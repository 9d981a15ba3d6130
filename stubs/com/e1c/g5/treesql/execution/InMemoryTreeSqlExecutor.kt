// Host stand-in: TreeSQL executor (com.e1c.g5.treesql.execution), running statements on an InMemoryDatabase.
package com.e1c.g5.treesql.execution

import com.e1c.g5.datalayer.misc.LongName
import com.e1c.g5.datalayer.misc.ShortName
import com.e1c.g5.treesql.ast.expressions.CompareExpression
import com.e1c.g5.treesql.ast.expressions.CompareOperator
import com.e1c.g5.treesql.ast.expressions.ExistsExpression
import com.e1c.g5.treesql.ast.expressions.IExpression
import com.e1c.g5.treesql.ast.expressions.InExpression
import com.e1c.g5.treesql.ast.expressions.logical.LogicalMultiExpression
import com.e1c.g5.treesql.ast.expressions.logical.LogicalNotExpression
import com.e1c.g5.treesql.ast.expressions.logical.LogicalOperator
import com.e1c.g5.treesql.ast.expressions.value.AttributeExpression
import com.e1c.g5.treesql.ast.expressions.value.ConstantExpression
import com.e1c.g5.treesql.ast.expressions.value.FieldExpression
import com.e1c.g5.treesql.ast.expressions.value.ParameterExpression
import com.e1c.g5.treesql.ast.statements.DeleteStatement
import com.e1c.g5.treesql.ast.statements.ExpressionSelectListItem
import com.e1c.g5.treesql.ast.statements.IDmlStatement
import com.e1c.g5.treesql.ast.statements.IFromListItem
import com.e1c.g5.treesql.ast.statements.InnerJoinFromListItem
import com.e1c.g5.treesql.ast.statements.InsertStatement
import com.e1c.g5.treesql.ast.statements.NamedFromListItem
import com.e1c.g5.treesql.ast.statements.RestrictionMode
import com.e1c.g5.treesql.ast.statements.SelectStatement
import com.e1c.g5.treesql.ast.statements.SubQueryFromListItem
import com.e1c.g5.treesql.ast.statements.UnionPart
import com.e1c.g5.treesql.lang.execution.IAccessControl
import com.e1c.g5.treesql.lang.execution.ViewOperation
import com.e1c.g5.treesql.parameters.IHostParameterContainer
import com.e1c.g5rt.appengine.core.accesscontrol.runtime.AccessDeniedException
import com.e1c.g5rt.appengine.core.entity.common.EntityReference
import com.e1c.g5rt.bytes.ByteString

/**
 * Runs statements on [database]. For a view whose namespace is neither empty nor `_sys` it asks the
 * request's access control ([accessControl], null for none) for the operation's privilege and, on reads,
 * for the view's read predicate.
 */
class InMemoryTreeSqlExecutor(
    private val database: InMemoryDatabase,
    private val accessControl: () -> IAccessControl?,
) : ITreeSqlExecutor {

    override fun executeQuery(
        statement: SelectStatement,
        parameters: IHostParameterContainer?,
        options: TreeSqlExecuteOptions?,
    ): ITreeSqlRowSet {
        val result = Run(accessControl(), parameters?.values.orEmpty()).select(statement, null)
        return RowSet(result.rows.map { Row(result.columns, it) })
    }

    override fun executeDml(statement: IDmlStatement, parameters: IHostParameterContainer) {
        val run = Run(accessControl(), parameters.values)
        when (statement) {
            is InsertStatement -> run.insert(statement)
            is DeleteStatement -> run.delete(statement)
            else -> throw UnsupportedOperationException("Unsupported statement $statement")
        }
    }

    /** A row of a FROM list: the source rows bound by alias; [deniedView] names a view whose predicate refused one of them. */
    private class Combo(val bindings: List<Binding>, val deniedView: LongName?) {
        operator fun plus(other: Combo) = Combo(bindings + other.bindings, deniedView ?: other.deniedView)
    }

    private class Binding(val alias: ShortName?, val row: Map<String, Any?>)

    /** The rows visible to an expression: its own query's, then those of the enclosing queries. */
    private class Scope(val bindings: List<Binding>, val outer: Scope?) {
        fun field(alias: ShortName?, column: String): Any? {
            var scope: Scope? = this
            while (scope != null) {
                val found = scope.bindings.filter { if (alias != null) it.alias == alias else column in it.row }
                require(found.size <= 1) { "Ambiguous field ${alias?.let { "$it." }.orEmpty()}$column" }
                found.singleOrNull()?.let { binding ->
                    require(column in binding.row) { "No column $column in $alias" }
                    return binding.row[column]
                }
                scope = scope.outer
            }
            throw IllegalArgumentException("Unknown field ${alias?.let { "$it." }.orEmpty()}$column")
        }
    }

    private class Result(val columns: List<String>, val rows: List<List<Any?>>)

    /** One statement's run: the access control and the parameter values it sees. */
    private inner class Run(private val accessControl: IAccessControl?, private val parameters: Map<ShortName, Any?>) {

        fun select(statement: SelectStatement, outer: Scope?): Result {
            require(statement.totals.isEmpty()) { "TOTALS is not supported" }
            val parts = statement.unionParts.map { selectPart(it, outer) }
            val columns = parts.first().columns
            require(parts.all { it.columns.size == columns.size }) { "The parts of a union differ in column count" }
            var rows = parts.flatMap { it.rows }
            if (statement.orderBy.isNotEmpty()) {
                rows = rows
                    .map { row -> row to statement.orderBy.map { eval(it, Scope(listOf(Binding(null, columns.zip(row).toMap())), outer)) } }
                    .sortedWith { a, b -> compareKeys(a.second, b.second) }
                    .map { it.first }
            }
            statement.offset?.let { rows = rows.drop(count(it, outer)) }
            statement.limit?.let { rows = rows.take(count(it, outer)) }
            return Result(columns, rows)
        }

        private fun selectPart(part: UnionPart, outer: Scope?): Result {
            require(part.into == null && part.groupBy.isEmpty() && part.having == null && part.forUpdate.isEmpty()) {
                "INTO, GROUP BY, HAVING and FOR UPDATE are not supported"
            }
            val allowedOnly = part.restrictionMode == RestrictionMode.ALLOWED
            val combos = part.from.fold(listOf(Combo(emptyList(), null))) { left, item ->
                val right = source(item, outer, allowedOnly)
                left.flatMap { l -> right.map { r -> l + r } }
            }
            val passed = combos.filter { part.where == null || test(part.where, Scope(it.bindings, outer)) }
            passed.firstNotNullOfOrNull { it.deniedView }?.let { throw AccessDeniedException("Reading a row of $it is not allowed") }
            val items = part.selectList.map {
                when (it) {
                    is ExpressionSelectListItem -> it
                    is IExpression -> ExpressionSelectListItem(it, null)
                    else -> throw UnsupportedOperationException("Unsupported select list item $it")
                }
            }
            val columns = items.mapIndexed { i, item ->
                item.alias ?: (item.expression as? FieldExpression)?.field?.getNamePlain() ?: "column${i + 1}"
            }
            var rows = passed.map { combo -> items.map { eval(it.expression, Scope(combo.bindings, outer)) } }
            if (part.distinct) rows = rows.distinct()
            part.top?.let { rows = rows.take(count(it, outer)) }
            return Result(columns, rows)
        }

        private fun source(item: IFromListItem, outer: Scope?, allowedOnly: Boolean): List<Combo> = when (item) {
            is NamedFromListItem -> read(item.viewName, allowedOnly).map { (row, denied) -> Combo(listOf(Binding(item.alias, row)), denied) }
            is SubQueryFromListItem -> select(item.query, outer).let { result ->
                result.rows.map { Combo(listOf(Binding(item.alias, result.columns.zip(it).toMap())), null) }
            }
            is InnerJoinFromListItem -> {
                val right = source(item.right, outer, allowedOnly)
                source(item.left, outer, allowedOnly)
                    .flatMap { l -> right.map { r -> l + r } }
                    .filter { test(item.condition, Scope(it.bindings, outer)) }
            }
            else -> throw UnsupportedOperationException("Unsupported FROM item $item")
        }

        /** The rows of [view], each with the view's name when its read predicate refuses it (left out if [allowedOnly]). */
        private fun read(view: LongName, allowedOnly: Boolean): List<Pair<Map<String, Any?>, LongName?>> {
            val rows = database.rows(view).toList()
            checkGranted(view, ViewOperation.READ)
            val control = accessControl
            if (control == null || !isProtected(view) || !control.hasReadPredicate(view)) return rows.map { it to null }
            val predicate = control.getReadPredicate(view)
            val predicateRun = Run(control, parameters + control.getReadPredicateArguments())
            return rows.mapNotNull { row ->
                when {
                    predicateRun.test(predicate.expression, Scope(listOf(Binding(predicate.alias, row)), null)) -> row to null
                    allowedOnly -> null
                    else -> row to view
                }
            }
        }

        fun insert(statement: InsertStatement) {
            val columns = database.columns(statement.viewName)
            checkGranted(statement.viewName, ViewOperation.INSERT)
            val unknown = statement.columns - columns.toSet()
            require(unknown.isEmpty()) { "No columns $unknown in ${statement.viewName}" }
            val row = columns.associateWithTo(LinkedHashMap<String, Any?>()) { null }
            statement.columns.zip(statement.values).forEach { (column, value) -> row[column] = eval(value, Scope(emptyList(), null)) }
            database.rows(statement.viewName).add(row)
        }

        fun delete(statement: DeleteStatement) {
            require(statement.usings.isEmpty()) { "DELETE ... USING is not supported" }
            val rows = database.rows(statement.viewName)
            checkGranted(statement.viewName, ViewOperation.DELETE)
            val doomed = rows.map { statement.where == null || test(statement.where, Scope(listOf(Binding(statement.alias, it)), null)) }
            val iterator = rows.iterator()
            for (remove in doomed) {
                iterator.next()
                if (remove) iterator.remove()
            }
        }

        private fun checkGranted(view: LongName, operation: ViewOperation) {
            if (accessControl != null && isProtected(view) && !accessControl.isPrivilegeGranted(view, operation)) {
                throw AccessDeniedException("$operation of $view is not granted")
            }
        }

        fun test(condition: IExpression, scope: Scope): Boolean = truth(condition, scope) == true

        /** A condition's value: true, false, or null for unknown. */
        private fun truth(condition: IExpression, scope: Scope): Boolean? {
            val value = eval(condition, scope)
            require(value == null || value is Boolean) { "Not a condition: $value" }
            return value as Boolean?
        }

        private fun eval(expression: IExpression, scope: Scope): Any? = when (expression) {
            is ConstantExpression -> expression.value
            is ParameterExpression -> {
                require(expression.name in parameters) { "Parameter ${expression.name} is not given" }
                parameters[expression.name]
            }
            is FieldExpression -> scope.field(expression.alias, expression.field.getNamePlain())
            is AttributeExpression -> attribute(eval(expression.owner, scope), expression.attribute)
            is CompareExpression -> {
                val left = eval(expression.left, scope)
                val right = eval(expression.right, scope)
                val equal = if ((left == null || right == null) && !expression.nullsEqual) null else left == right
                when (expression.operator) {
                    CompareOperator.EQ -> equal
                    CompareOperator.NOT_EQ -> equal?.not()
                }
            }
            is InExpression -> eval(expression.operand, scope)?.let { value ->
                val candidates = expression.items.flatMap { item -> eval(item, scope).let { if (it is Collection<*>) it else listOf(it) } }
                when {
                    value in candidates -> true
                    null in candidates -> null
                    else -> false
                }
            }
            is LogicalMultiExpression -> when (expression.operator) {
                LogicalOperator.AND -> and(expression.operands, scope)
            }
            is LogicalNotExpression -> truth(expression.operand, scope)?.not()
            is ExistsExpression -> select(expression.query, scope).rows.isNotEmpty()
            else -> throw UnsupportedOperationException("Unsupported expression $expression")
        }

        /** False as soon as an operand is false; else unknown if one is unknown; else true. */
        private fun and(operands: List<IExpression>, scope: Scope): Boolean? {
            var unknown = false
            for (operand in operands) {
                when (truth(operand, scope)) {
                    false -> return false
                    null -> unknown = true
                    true -> {}
                }
            }
            return if (unknown) null else true
        }

        private fun attribute(owner: Any?, attribute: ShortName): Any? = when {
            owner == null -> null
            owner is EntityReference && attribute.getNamePlain() == "Ref" -> owner.getId()
            else -> throw UnsupportedOperationException("No attribute $attribute of $owner")
        }

        private fun count(expression: IExpression, outer: Scope?): Int =
            (eval(expression, Scope(emptyList(), outer)) as Number).toInt()
    }

    private class Row(private val columns: List<String>, private val values: List<Any?>) : ITreeSqlRow {
        override fun get(index: Int): Any? = values[index]

        override fun getBoolean(column: String): Boolean = value(column) as Boolean

        override fun getBytes(column: String): ByteString = value(column) as ByteString

        override fun getString(column: String): String = value(column) as String

        private fun value(column: String): Any? {
            val index = columns.indexOf(column)
            require(index >= 0) { "No column $column in $columns" }
            return values[index]
        }
    }

    private class RowSet(private val rows: List<ITreeSqlRow>) : ITreeSqlRowSet {
        private var closed = false

        override fun iterator(): Iterator<ITreeSqlRow> {
            check(!closed) { "The row set is closed" }
            return rows.iterator()
        }

        override fun close() {
            closed = true
        }
    }

    companion object {
        private fun isProtected(view: LongName) = view.namespace.isNotEmpty() && view.namespace != "_sys"

        private fun compareKeys(a: List<Any?>, b: List<Any?>): Int {
            for (i in a.indices) {
                require((a[i] == null || a[i] is Comparable<*>) && (b[i] == null || b[i] is Comparable<*>)) { "Cannot order by ${a[i]}, ${b[i]}" }
                @Suppress("UNCHECKED_CAST")
                val order = compareValues(a[i] as Comparable<Any>?, b[i] as Comparable<Any>?)
                if (order != 0) return order
            }
            return 0
        }

        /** Evaluates conditions on single rows: no views, no access control, no parameters. */
        private val detachedRun = InMemoryTreeSqlExecutor(InMemoryDatabase()) { null }.Run(null, emptyMap())

        /** Whether [expression] (fields without alias, constants, no parameters) holds for [row]. */
        @JvmStatic
        fun matches(expression: IExpression, row: Map<String, Any?>): Boolean =
            detachedRun.test(expression, Scope(listOf(Binding(null, row)), null))
    }
}
