// Host stand-in: TreeSQL parameters (com.e1c.g5.treesql.parameters).
package com.e1c.g5.treesql.parameters

import com.e1c.g5.datalayer.misc.ShortName

/** Values of a statement's named parameters. */
interface IHostParameterContainer {
    val values: Map<ShortName, Any?>
}
