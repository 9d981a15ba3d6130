// Host stand-in: com.e1c.g5rt.appengine.core.lock.espi (lock modes).
package com.e1c.g5rt.appengine.core.lock.espi

enum class LockMode { SHARED, EXCLUSIVE }
