// Host stand-in: com.e1c.g5rt.appengine.core.accesscontrol.common (access keys: a key is known by its hash).
package com.e1c.g5rt.appengine.core.accesscontrol.common;

import com.e1c.g5rt.bytes.ByteString;

public interface AccessKey {
    ByteString hash();
}
