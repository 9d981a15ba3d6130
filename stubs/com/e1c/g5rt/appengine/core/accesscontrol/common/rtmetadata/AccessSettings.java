// Host stand-in: com.e1c.g5rt.appengine.core.accesscontrol.common.rtmetadata (a type's access settings).
package com.e1c.g5rt.appengine.core.accesscontrol.common.rtmetadata;

import com.e1c.g5rt.appengine.core.mdd.common.types.MdType;

import java.util.Map;

/** Per type: the default setting and the settings of single privileges (by privilege id). */
public final class AccessSettings {
    public static final String ROOT_PATH = "AccessSettings";

    public enum AccessSettingValue { EVERYONE, AUTHENTICATED, ADMINS, COMPUTED, COMPUTED_FOR_EACH_OBJECT }

    private final String typeId;
    private final AccessSettingValue defaultValue;
    private final Map<String, AccessSettingValue> settingsForPrivilege;

    public AccessSettings(String typeId, AccessSettingValue defaultValue, Map<String, AccessSettingValue> settingsForPrivilege) {
        this.typeId = typeId;
        this.defaultValue = defaultValue;
        this.settingsForPrivilege = settingsForPrivilege;
    }

    public static String getPath(MdType type) {
        return ROOT_PATH + "/" + type.getId();
    }

    public static String getTypeFromPathId(String pathId) {
        return pathId;
    }

    public String getPathId() {
        return typeId;
    }

    public AccessSettingValue defaultValue() {
        return defaultValue;
    }

    public Map<String, AccessSettingValue> settingsForPrivilege() {
        return settingsForPrivilege;
    }

    public AccessSettingValue getPrivilegeSetting(String privilegeId) {
        return settingsForPrivilege.getOrDefault(privilegeId, defaultValue);
    }
}
