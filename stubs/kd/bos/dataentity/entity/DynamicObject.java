package kd.bos.dataentity.entity;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.entity.property.MuliLangTextProp;

/**
 * Stand-in for the host platform: a row of an entity, its values kept by property name.
 */
public class DynamicObject {
    private final IDataEntityType dataEntityType;
    private final Map<String, Object> values = new HashMap<>();

    public DynamicObject(IDataEntityType dataEntityType) {
        this.dataEntityType = dataEntityType;
        for (IDataEntityProperty property : dataEntityType.getProperties()) {
            if (property instanceof MuliLangTextProp) {
                values.put(property.getName(), new LocaleString());
            }
        }
    }

    public IDataEntityType getDataEntityType() {
        return dataEntityType;
    }

    /**
     * A dotted name reads through the referenced object; "x_id" with no value of its own is the pk of "x".
     */
    public Object get(String name) {
        int dot = name.indexOf('.');
        if (dot > 0) {
            DynamicObject reference = getDynamicObject(name.substring(0, dot));
            return reference == null ? null : reference.get(name.substring(dot + 1));
        }
        Object value = values.get(name);
        if (value == null && name.endsWith("_id")) {
            return get(name.substring(0, name.length() - 3) + ".id");
        }
        return value;
    }

    public void set(String name, Object value) {
        values.put(name, value);
    }

    public String getString(String name) {
        Object value = get(name);
        return value == null ? null : value.toString();
    }

    public String getString(IDataEntityProperty property) {
        return getString(property.getName());
    }

    public ILocaleString getLocaleString(IDataEntityProperty property) {
        return (ILocaleString) get(property.getName());
    }

    public int getInt(String name) {
        Object value = get(name);
        return value == null ? 0 : ((Number) value).intValue();
    }

    public boolean getBoolean(String name) {
        return Boolean.TRUE.equals(get(name));
    }

    public DynamicObject getDynamicObject(String name) {
        return (DynamicObject) get(name);
    }

    public Object getPkValue() {
        return get("id");
    }
}
