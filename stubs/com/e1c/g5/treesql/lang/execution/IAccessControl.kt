// Host stand-in: TreeSQL engine access control (com.e1c.g5.treesql.lang.execution).
package com.e1c.g5.treesql.lang.execution

import com.e1c.g5.datalayer.misc.LongName
import com.e1c.g5.datalayer.misc.ShortName
import com.e1c.g5.treesql.ast.expressions.IExpression

enum class ViewOperation { READ, INSERT, UPDATE, DELETE }

/** Which results of the host's query cache a request may share. */
enum class AccessControlCachePartition { NO, ANONYMOUS, REGULAR }

/** A row filter of a view: [expression] over the row bound under [alias]. */
class ProtectionPredicate(val expression: IExpression, val alias: ShortName)

/** What the TreeSQL engine asks for every view whose namespace is neither empty nor `_sys`. */
interface IAccessControl {
    fun isPrivilegeGranted(view: LongName, operation: ViewOperation): Boolean

    fun hasReadPredicate(view: LongName): Boolean

    fun getReadPredicate(view: LongName): ProtectionPredicate

    fun getCachePartition(): AccessControlCachePartition

    /** Named parameters that the read predicates use. */
    fun getReadPredicateArguments(): Map<ShortName, Any?>
}
