// Host stand-in: com.e1c.g5rt.utils.common (a handler's term: its name).
package com.e1c.g5rt.utils.common

data class Term(val name: String)
