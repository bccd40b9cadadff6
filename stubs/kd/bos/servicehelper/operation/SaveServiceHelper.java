package kd.bos.servicehelper.operation;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.orm.ORM;

/**
 * Stand-in for the host platform: saves rows to the in-memory store.
 */
public class SaveServiceHelper {
    public static void save(IDataEntityType type, DynamicObject[] dataEntities) {
        ORM.create().save(type, dataEntities);
    }
}
