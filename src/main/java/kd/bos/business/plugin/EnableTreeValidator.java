/*
 * Checks a batch of tree nodes and reports each node whose parent is disabled and is not in the
 * same batch. A child of a node that failed this way fails as well. The nodes are read again by id
 * in longnumber order, failing ids and parent details are collected, and then an error naming the
 * parent's number and name is attached to each failing entity.
 */
package kd.bos.business.plugin;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.BasedataEntityType;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;

/**
 * description:多级树父级未启用验证 
 */
public class EnableTreeValidator extends AbstractValidator {

    /**
     * The first entity's type is used for the whole batch and must be a BasedataEntityType.
     */
    public void validate() {
        if (dataEntities == null || dataEntities.length <= 0) {
            return;
        }
        IDataEntityType type = dataEntities[0].getDataEntity().getDataEntityType();
        deleteValidate((BasedataEntityType) type);
    }

    public void deleteValidate(BasedataEntityType entityType) {
        ArrayList<Object> ids = new ArrayList<Object>();
        for (int i = 0; i < dataEntities.length; i++) {
            ids.add(dataEntities[i].getDataEntity().getPkValue());
        }
        ORM orm = ORM.create();
        Set<Object> failNumber = new HashSet<Object>(16);
        Set<Object> failIds = new HashSet<Object>(16);
        Map<Object, Object[]> parentMap = new HashMap<Object, Object[]>(16);
        String number = entityType.getNumberProperty();
        // A type without a longnumber property is not a tree, so nothing is marked as failed.
        if (entityType.getProperty("longnumber") != null) {
            String entityName = entityType.getName();
            String selectFields;
            // The number field is added to the selection only when it is not longnumber itself.
            if (StringUtils.equals(number, "longnumber")) {
                selectFields = "id,longnumber,parent.id,parent.enable,parent.number,parent.name";
            } else {
                selectFields = "id,longnumber,parent.id,parent.enable,parent.number,parent.name," + number;
            }
            // Sorting by longnumber puts a parent before its descendants, so a failed parent is
            // already in failIds when its child is reached.
            String orderBy = "longnumber asc";
            QFilter[] filters = {new QFilter("id", "in", ids)};
            DynamicObjectCollection collection = orm.query(entityName, selectFields, filters, orderBy);
            for (int i = 0; i < collection.size(); i++) {
                DynamicObject dynamicObject = collection.get(i);
                Object thisId = dynamicObject.get("id");
                Object pid = dynamicObject.get("parent.id");
                Object thisNumber = dynamicObject.get(number);
                if (!failIds.contains(pid)) {
                    boolean enable = dynamicObject.getBoolean("parent.enable");
                    // A parent that is in the batch does not fail its child, since it is processed
                    // together with it.
                    if (pid != null && !enable && !ids.contains(pid)) {
                        failIds.add(thisId);
                        failNumber.add(thisNumber);
                        parentMap.put(thisNumber,
                                        new Object[]{dynamicObject.get("parent.number"), dynamicObject.get("parent.name")});
                    }
                } else {
                    // The error for an inherited failure still names the node's direct parent.
                    failIds.add(thisId);
                    failNumber.add(thisNumber);
                    parentMap.put(thisNumber,
                            new Object[]{dynamicObject.get("parent.number"), dynamicObject.get("parent.name")});
                }
            }
        }
        for (int i = 0; i < dataEntities.length; i++) {
            if (failIds.contains(dataEntities[i].getDataEntity().getPkValue())) {
                // parentMap is keyed by the number value, so this lookup works only where
                // getBillNo returns that same value.
                addErrorMessage(dataEntities[i], String.format(
                        ResManager.loadKDString("父节点（编码：%1$s，名称：%2$s）未启用。", "EnableTreeValidator_1", "bos-business-opplugin"),
                                parentMap.get(dataEntities[i].getBillNo())[0], parentMap.get(dataEntities[i].getBillNo())[1]));
            }
        }
    }
}
