package kd.bos.servicehelper;

import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;

/**
 * Stand-in for the host platform: loads rows from the in-memory store.
 */
public class BusinessDataServiceHelper {
    public static DynamicObject[] load(String entityName, String selectFields, QFilter[] filters, String orderBy) {
        // selectFields is ignored here; the platform loads only the listed fields.
        return ORM.create().query(entityName, selectFields, filters, orderBy).toArray(new DynamicObject[0]);
    }

    public static Map<Object, DynamicObject> loadFromCache(String entityName, String selectFields,
                                                           QFilter[] filters) {
        return ORM.create().query(entityName, selectFields, filters, null).stream()
                .collect(Collectors.toMap(DynamicObject::getPkValue, row -> row));
    }
}
