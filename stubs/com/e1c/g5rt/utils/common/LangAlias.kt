// Host stand-in: com.e1c.g5rt.utils.common (language aliases).
package com.e1c.g5rt.utils.common

enum class LangAlias { DEFAULT }
