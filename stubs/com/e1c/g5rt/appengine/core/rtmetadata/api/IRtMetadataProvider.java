// Host stand-in: com.e1c.g5rt.appengine.core.rtmetadata.api (runtime metadata by path).
package com.e1c.g5rt.appengine.core.rtmetadata.api;

import java.util.List;

public interface IRtMetadataProvider {
    Object getRtMetadata(String path);

    <T> T getRtMetadata(String path, Class<T> type);

    Object findRtMetadata(String path);

    <T> T findRtMetadata(String path, Class<T> type);

    <T> List<T> getChildObjects(String rootPath, Class<T> type);
}
