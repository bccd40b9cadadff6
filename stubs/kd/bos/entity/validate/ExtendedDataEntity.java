package kd.bos.entity.validate;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * Stand-in for the host platform: a row of a validated batch; its bill no is its number.
 */
public class ExtendedDataEntity {
    private final DynamicObject dataEntity;

    public ExtendedDataEntity(DynamicObject dataEntity) {
        this.dataEntity = dataEntity;
    }

    public DynamicObject getDataEntity() {
        return dataEntity;
    }

    public String getBillNo() {
        return dataEntity.getString("number");
    }
}
