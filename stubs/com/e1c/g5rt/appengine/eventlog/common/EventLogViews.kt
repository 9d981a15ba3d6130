// Host stand-in: com.e1c.g5rt.appengine.eventlog.common (the event log's views).
package com.e1c.g5rt.appengine.eventlog.common

import com.e1c.g5.datalayer.misc.LongName

object EventLogViews {
    @JvmField
    val VIEWS: Set<LongName> = setOf(LongName("eventlog", "Events"))
}
