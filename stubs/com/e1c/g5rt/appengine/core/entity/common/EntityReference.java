// Host stand-in: com.e1c.g5rt.appengine.core.entity.common (entity references).
package com.e1c.g5rt.appengine.core.entity.common;

import com.e1c.g5rt.types.vals.IG5TypeHolder;

import java.util.UUID;

public interface EntityReference extends IG5TypeHolder {
    EntityType getEntityType();

    UUID getId();
}
