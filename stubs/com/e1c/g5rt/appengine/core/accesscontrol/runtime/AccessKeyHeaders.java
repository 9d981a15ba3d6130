// Host stand-in: com.e1c.g5rt.appengine.core.accesscontrol.runtime (access key headers: a key's hash and its key type).
package com.e1c.g5rt.appengine.core.accesscontrol.runtime;

import com.e1c.g5rt.appengine.core.accesscontrol.common.AccessKey;
import com.e1c.g5rt.bytes.ByteString;
import com.e1c.g5rt.types.G5SimpleType;
import com.e1c.g5rt.types.IG5Type;
import com.e1c.g5rt.types.vals.IG5TypeHolder;

public final class AccessKeyHeaders {
    private AccessKeyHeaders() {
    }

    public interface AccessKeyHeader extends AccessKey, IG5TypeHolder {
    }

    public static class AccessKeyHeaderImpl implements AccessKeyHeader {
        private final ByteString hash;
        private final IG5Type type;

        public AccessKeyHeaderImpl(ByteString hash, IG5Type type) {
            this.hash = hash;
            this.type = type;
        }

        @Override
        public ByteString hash() {
            return hash;
        }

        @Override
        public IG5Type getG5Type() {
            return type;
        }

        @Override
        public boolean equals(Object other) {
            return other instanceof AccessKeyHeaderImpl header && hash.equals(header.hash) && type.equals(header.type);
        }

        @Override
        public int hashCode() {
            return hash.hashCode();
        }

        @Override
        public String toString() {
            return type + ":" + hash.toString().substring(0, 8);
        }
    }

    public static final class HashHeader extends AccessKeyHeaderImpl {
        public HashHeader(ByteString hash, G5SimpleType type) {
            super(hash, type);
        }
    }
}
