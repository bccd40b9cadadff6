/*
 * Keeps each tree node's longnumber, fullname and level in line with its number, name and parent
 * during a save or submit. Nodes in the incoming batch are first rebuilt from their parent, which
 * is found through the loaded reference, then elsewhere in the same batch, then by a database
 * query. Each node is then compared with its stored copy: if the parent is the same, only
 * descendants of a changed number or name are rebuilt; otherwise the whole subtree is re-rooted
 * under the new parent. In both cases descendants are found by the node's old long-number prefix
 * and handled in ascending level, with maps keyed by id string so each child builds on its
 * parent's new value.
 */
package kd.bos.business.plugin;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.property.MuliLangTextProp;
import kd.bos.entity.property.ParentBasedataProp;
import kd.bos.exception.KDBizException;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * description:多级树长编码插件
 * Plugin that keeps the tree fields longnumber, fullname and level in step with number, name
 * and parent on save and submit, rewriting stored descendants as well.
 */
public class BaseTreeLongNumberOp extends AbstractOperationServicePlugIn {
    private static final String LEVEL = "level";
    private static final String LONG_NUMBER = "longnumber";
    private static final String FULL_NAME = "fullname";
    private static final String NUMBER = "number";
    private static final String PARENT = "parent";
    private static final String NAME = "name";
    /**
     * Column list shared by every load and query here, so stored parents and descendants carry
     * every field the recomputation reads.
     */
    private static final String SELECT_FIELD = "id,longnumber,fullname,level,number,name,parent";

    /**
     * 规则准备属性字段
     *
     * @param e
     */
    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        // These fields must be loaded into the operation's entities because they are read and
        // written below; parent_id lets a parent saved in the same batch be matched by id.
        e.getFieldKeys().add(LEVEL);
        e.getFieldKeys().add("parent_id");
        e.getFieldKeys().add(LONG_NUMBER);
        e.getFieldKeys().add(FULL_NAME);
        e.getFieldKeys().add(NUMBER);
        e.getFieldKeys().add(NAME);
    }

    /**
     * 开始执行操作
     *
     * @param e
     */
    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        // Without operation metadata or a type there is nothing to check, so the data is left
        // untouched.
        if (null == this.operateMeta) {
            return;
        }
        String operateType = (String) this.operateMeta.get("type");
        if (StringUtils.isEmpty(operateType)) {
            return;
        }
        // Only the save and submit types go on; every other type returns here.
        if (!(operateType.equals("save") || operateType.equals("submit"))) {
            return;
        }

            DynamicObject[] list = e.getDataEntities();
            // A dot is the default delimiter; the first ParentBasedataProp on the entity type
            // replaces it, so long numbers and full names use the separator that the parent field
            // declares.
            String longNumberDLM = ".";
            IDataEntityType dataEntityType = list[0].getDataEntityType();
            if (list.length > 0) {
                for (IDataEntityProperty property : dataEntityType.getProperties()) {
                    if (property instanceof ParentBasedataProp) {
                        longNumberDLM = ((ParentBasedataProp) property).getLongNumberDLM();
                        break;
                    }
                }
            }
            // 设置当前节点的长编码
            processCurrentNode(list, longNumberDLM);
            // 提交、保存、保存并新增
            if ("submit".equals(e.getOperationKey()) || "save".equals(e.getOperationKey())
                    || "saveandnew".equals(e.getOperationKey())) {
                // This runs after processCurrentNode because processParentChanges builds
                // descendant levels from the level that processCurrentNode has just set on the
                // node.
                List<Object> pkList =
                        Arrays.stream(list).map(item -> item.getPkValue()).collect(Collectors.toList());
                processLeafNode(list, pkList, dataEntityType, longNumberDLM);
            }
    }

    /**
     * Loads the stored copy of every saved node by primary key; a node with no stored copy, such
     * as a new one, is skipped. When both parents are null or both have the same key, only number
     * and name changes are carried down; otherwise the node has moved. For example, stored parent
     * A and new parent B take the moved path.
     */
    private void processLeafNode(DynamicObject[] list, List<Object> pkList, IDataEntityType dataEntityType,
                                 String longNumberDLM) {
        // The stored copies supply the old longnumber, which descendants still carry as their
        // prefix.
        Map<Object, DynamicObject> oldObjects = BusinessDataServiceHelper.loadFromCache(dataEntityType.getName(),
                SELECT_FIELD, new QFilter[]{new QFilter("id", "in", pkList)});
        for (DynamicObject dynamicObject : list) {
            DynamicObject oldObject = oldObjects.get(dynamicObject.getPkValue());
            if (oldObject != null) {
                DynamicObject oldParent = oldObject.getDynamicObject(PARENT);
                DynamicObject currentParent = dynamicObject.getDynamicObject(PARENT);
                // True when exactly one of the two parents is null, or when both exist with
                // different primary keys.
                if (!(currentParent == null && oldParent == null) && !(oldParent != null && currentParent != null
                        && currentParent.getPkValue().equals(oldParent.getPkValue()))) {
                    // 修改上级使用
                    processParentChanges(oldObject, dynamicObject, longNumberDLM);
                } else {
                    // 不修改上级调用
                    processChange(oldObject, dynamicObject, longNumberDLM, dataEntityType);
                }
            }
        }
    }

    /**
     * Builds longnumber as parent longnumber + delimiter + number. For example, parent "01",
     * delimiter "." and number "003" give "01.003". If no parent long number is found, the number
     * is used alone. Full name is built the same way, and level becomes parent level + 1.
     */
    private void processCurrentNode(DynamicObject[] list, String longNumberDLM) {
        for (DynamicObject dataObject : list) {
            if (dataObject.getDataEntityType().getProperties().get(PARENT) != null) {
                // 本次修改层级
                String number = dataObject.getString(NUMBER);
                Object name = dataObject.get(NAME);
                int level = dataObject.getInt(LEVEL);
                // 本次修改父级
                Object parentId = dataObject.get("parent_id");
                Object parentFullName = dataObject.get("parent.fullname");
                int parentLevel = dataObject.getInt("parent.level");
                // A blank number leaves longnumber as it is.
                if (StringUtils.isNotBlank(number)) {
                    String parentLongNumber = dataObject.getString("parent.longnumber");
                    if (!StringUtils.isNotBlank(parentLongNumber)) {
                        // The batch entry is read as it stands at this point, so a parent earlier
                        // in the array already carries the values this loop gave it.
                        for (DynamicObject dynamicObject : list) {
                            if (dynamicObject.get("id").equals(parentId)) {
                                parentLongNumber = dynamicObject.getString(LONG_NUMBER);
                                parentFullName = dynamicObject.get(FULL_NAME);
                                parentLevel = dynamicObject.getInt(LEVEL);
                                break;
                            }
                        }
                        if (StringUtils.isNotBlank(parentLongNumber)) {
                            dataObject.set(LONG_NUMBER, parentLongNumber + longNumberDLM + number);
                        } else {
                            if (parentId != null) {
                                // Neither the reference nor the batch gave a long number, so the
                                // stored parent is read directly.
                                QFilter filter = new QFilter("id", "=", parentId);
                                DynamicObject storedParent =
                                        ORM.create().queryOne(dataObject.getDataEntityType().getName(), SELECT_FIELD,
                                                new QFilter[]{filter});
                                if (storedParent != null) {
                                    parentLongNumber = storedParent.getString(LONG_NUMBER);
                                    parentFullName = storedParent.get(FULL_NAME);
                                    parentLevel = storedParent.getInt(LEVEL);
                                    if (StringUtils.isNotBlank(parentLongNumber)) {
                                        dataObject.set(LONG_NUMBER, parentLongNumber + longNumberDLM + number);
                                    } else {
                                        dataObject.set(LONG_NUMBER, number);
                                    }
                                } else {
                                    dataObject.set(LONG_NUMBER, number);
                                }
                            } else {
                                dataObject.set(LONG_NUMBER, number);
                            }

                        }
                    } else {
                        dataObject.set(LONG_NUMBER, parentLongNumber + longNumberDLM + number);
                    }
                }
                // parentFullName comes from the same source that supplied the parent long number,
                // or from the loaded reference when none was found.
                if (name != null && StringUtils.isNotBlank(name.toString())) {
                    dataObject.set(FULL_NAME,
                            updateFullName(name, dataObject.get(FULL_NAME), longNumberDLM, parentFullName));
                }
                // A parent level of 0 means no parent level was found: a node without a parent is
                // a root at level 1, otherwise the existing level stays. A parent at level 2 gives 3.
                if (parentLevel != 0) {
                    dataObject.set(LEVEL, parentLevel + 1);
                } else {
                    dataObject.set(LEVEL, dataObject.getDynamicObject(PARENT) == null ? 1 : level);
                }
            }
        }
    }

    /**
     * Handles a node that keeps its parent, doing nothing unless number or name differs from the
     * stored copy. The node's new values are put in the maps, then stored descendants are walked
     * by ascending level, so a parent's new value is always in the map before its children are
     * reached. For example, a node renamed from "01" to "02" turns child "01.001" into "02.001"
     * and grandchild "01.001.005" into "02.001.005".
     */
    private void processChange(DynamicObject oldObject, DynamicObject data, String longNumberDLM,
                               IDataEntityType dataEntityType) {
        // 基础资料是否改变
        // 修改后number
        String number = data.getString(NUMBER);
        boolean numberChange = isDataChange(dataEntityType.getProperties().get(NUMBER), number, oldObject);
        // 修后name
        Object name = data.get(NAME);
        boolean nameChange = isDataChange(dataEntityType.getProperties().get(NAME), name, oldObject);
        // 资料无改变不需要重算
        if (!(numberChange || nameChange)) {
            return;
        }
        Object id = data.getPkValue();
        // Keys are id strings so that lookups through getString("id") on parents match.
        Map<String, String> mapLongNumber = new HashMap<>(16);
        Map<String, Object> mapFullName = new HashMap<>(16);

        DynamicObject parent = data.getDynamicObject(PARENT);
        if (numberChange) {
            if (parent != null) {
                mapLongNumber.put(id.toString(),
                        String.format("%s%s%s", parent.getString(LONG_NUMBER), longNumberDLM, number));
            } else {
                mapLongNumber.put(id.toString(), number);
            }
        }
        if (nameChange) {
            Object parentFullName = null;
            if (parent != null) {
                parentFullName = parent.get(FULL_NAME);
            }
            Object fullName = updateFullName(name, data.get(FULL_NAME), longNumberDLM, parentFullName);
            mapFullName.put(id.toString(), fullName);
        }
        String oldLongNumber = oldObject.getString(LONG_NUMBER);
        // The trailing delimiter in the prefix keeps siblings out: "01." matches "01.001" but not
        // "010". The node itself is excluded by id.
        QFilter longFilter = new QFilter(LONG_NUMBER, "like", oldLongNumber + longNumberDLM + "%")
                .and(new QFilter("id", "!=", id));
        DynamicObject[] descendants = BusinessDataServiceHelper.load(data.getDataEntityType().getName(), SELECT_FIELD,
                new QFilter[]{longFilter}, LEVEL + " asc");
        if (descendants != null && descendants.length > 0) {
            //更新后代节点
            for (DynamicObject dynamicObject : descendants) {
                //非树形结构或者编码不是多级编码
                String currentLongNumber = dynamicObject.getString(LONG_NUMBER);
                // A descendant whose longnumber is null or has no delimiter ends the method at
                // once, before any descendant is saved.
                if (currentLongNumber == null || currentLongNumber.indexOf(longNumberDLM) == -1) {
                    return;
                }
                DynamicObject oldParent = dynamicObject.getDynamicObject(PARENT);
                if (oldParent != null) {
                    // Only a child whose parent got a new value is rewritten; its own entry is
                    // then added so that its children can chain from it.
                    if (numberChange && mapLongNumber.get(oldParent.getString("id")) != null) {
                        String longNumber = mapLongNumber.get(oldParent.getString("id")) + longNumberDLM
                                + dynamicObject.getString(NUMBER);
                        dynamicObject.set(LONG_NUMBER, longNumber);
                        mapLongNumber.put(dynamicObject.getString("id"), longNumber);
                    }
                    // The full name is rebuilt only when it already contains the delimiter and the
                    // parent has a new full name in the map.
                    if (nameChange && dynamicObject.getString(FULL_NAME) != null && dynamicObject.getString(FULL_NAME)
                            .indexOf(longNumberDLM) != -1 && mapFullName.get(oldParent.getString("id")) != null) {
                        Object fullName = updateFullName(dynamicObject.get(NAME), dynamicObject.get(FULL_NAME),
                                longNumberDLM, mapFullName.get(oldParent.getString("id")));
                        dynamicObject.set(FULL_NAME, fullName);
                        mapFullName.put(dynamicObject.getString("id"), fullName);
                    }
                }
            }
            // All loaded descendants, changed or not, are saved in one call using the first one's
            // entity type.
            SaveServiceHelper.save(descendants[0].getDataEntityType(), descendants);
        }
    }

    /**
     * Re-roots a moved node's subtree, but only when the shallowest loaded descendant is a direct
     * child of the node. A first pass rejects any descendant picked as the new parent and records
     * every descendant's stored values. A second pass rebuilds each descendant. Direct children
     * build on the new parent: node "B" moved under parent "X" makes child "c" into "X.B.c", at
     * the node's level + 1.
     */
    private void processParentChanges(DynamicObject oldObject, DynamicObject currentObject, String longNumberDLM) {
        DynamicObject currentParent = currentObject.getDynamicObject(PARENT);
        String oldLongNumber = oldObject.getString(LONG_NUMBER);
        QFilter longFilter =
                new QFilter(LONG_NUMBER, "like", oldLongNumber + longNumberDLM + "%").and(
                        new QFilter("id", "!=", currentObject.getPkValue()));
        DynamicObject[] descendants = BusinessDataServiceHelper.load(currentObject.getDataEntityType().getName(),
                SELECT_FIELD, new QFilter[]{longFilter}, LEVEL + " asc");
        if (descendants != null && descendants.length != 0) {
            // Descendants are sorted by level, so the first one must have the node as its parent
            // for the prefix match to be this node's subtree.
            if (descendants[0].getDynamicObject(PARENT) != null && currentObject.getString("id")
                    .equals(descendants[0].getDynamicObject(PARENT).getString("id"))) {
                Map<String, String> mapLongNumber = new HashMap<>(descendants.length);
                Map<String, Object> mapFullName = new HashMap<>(descendants.length);
                Map<String, Integer> mapLevel = new HashMap<>(descendants.length);
                for (DynamicObject dynamicObject : descendants) {
                    // Choosing one of the node's own descendants as its parent would make a cycle,
                    // so the whole operation fails.
                    if ((currentParent != null) && (currentParent.getPkValue().toString()
                            .equals(dynamicObject.getPkValue().toString()))) {
                        throw new KDBizException(
                                ResManager.loadKDString("不能选择下级节点作为上级！", "BaseTreeLongNumberOp_1",
                                        "bos-business-opplugin"));
                    }
                    // The maps start with stored values; the second pass overwrites each entry as
                    // its node is rebuilt, and ascending level makes parents come before their
                    // children.
                    mapLongNumber.put(dynamicObject.getString("id"), dynamicObject.getString(LONG_NUMBER));
                    mapFullName.put(dynamicObject.getString("id"), dynamicObject.get(FULL_NAME));
                    mapLevel.put(dynamicObject.getString("id"), dynamicObject.getInt(LEVEL));
                }
                for (DynamicObject dynamicObject : descendants) {
                    Object fullName = dynamicObject.get(FULL_NAME);
                    int level;
                    DynamicObject oldParent = (DynamicObject)dynamicObject.get(PARENT);
                    String longNumber;
                    // The node itself is not in the maps, so only deeper descendants take this
                    // branch and build on their parent's updated entry.
                    if (oldParent != null && mapLongNumber.get(oldParent.getString("id")) != null) {
                        longNumber = mapLongNumber.get(oldParent.getString("id")) + longNumberDLM
                                + dynamicObject.getString(NUMBER);
                        fullName =
                                updateFullName(dynamicObject.get(NAME), fullName, longNumberDLM,
                                        mapFullName.get(oldParent.getString("id")));
                        level = mapLevel.get(oldParent.getString("id")) + 1;
                    } else if (currentParent != null) {
                        longNumber =
                                currentParent.getString(LONG_NUMBER) + longNumberDLM + currentObject.getString(NUMBER)
                                        + longNumberDLM + dynamicObject.getString(NUMBER);
                        fullName =
                                updateFullName(currentObject.get(NAME), fullName, longNumberDLM,
                                        currentParent.get(FULL_NAME));
                        fullName = updateFullName(dynamicObject.get(NAME), fullName, longNumberDLM, fullName);
                        level = currentObject.getInt(LEVEL) + 1;
                    } else {
                        // The node has become a root, so the child's path starts with the node's
                        // number alone.
                        longNumber = currentObject.getString(NUMBER) + longNumberDLM + dynamicObject.getString(NUMBER);
                        fullName =
                                updateFullName(dynamicObject.get(NAME), fullName, longNumberDLM, currentObject.get(NAME));
                        level = currentObject.getInt(LEVEL) + 1;
                    }
                    // Level and map entries change only when the long number changes, while the
                    // full name is always written back.
                    if (!longNumber.equals(dynamicObject.getString(LONG_NUMBER))) {
                        dynamicObject.set(LONG_NUMBER, longNumber);
                        dynamicObject.set(LEVEL, level);
                        mapLongNumber.put(dynamicObject.getString("id"), longNumber);
                        mapLevel.put(dynamicObject.getString("id"), level);
                    }
                    //更新全名
                    dynamicObject.set(FULL_NAME, fullName);
                    mapFullName.put(dynamicObject.getString("id"), fullName);
                }
                // Writes every loaded descendant in one call with the first one's entity type.
                SaveServiceHelper.save(descendants[0].getDataEntityType(), descendants);
            }
        }
    }

    /**
     * For multilingual text, a different number of languages or any differing language text counts
     * as a change; other values are compared as strings. Any exception also counts as a change, so
     * a recomputation is done rather than skipped. For example, stored {zh:"A"} against new
     * {zh:"A", en:"A"} gives sizes 1 and 2, so true.
     */
    private boolean isDataChange(IDataEntityProperty property, Object value, DynamicObject oldObject) {
        try {
            if (property instanceof MuliLangTextProp && (value instanceof ILocaleString)) {
                ILocaleString oldValue = oldObject.getLocaleString(property);
                if (((ILocaleString)value).size() != oldValue.size()) {
                    return true;
                }
                for (Map.Entry<String, String> localeValue : ((ILocaleString)value).entrySet()) {
                    if (!StringUtils.equals(localeValue.getValue(),
                            oldValue.getItem(localeValue.getKey()))) {
                        return true;
                    }
                }
            } else {
                String oldValue = oldObject.getString(property);
                if (StringUtils.equals((String)value, oldValue)) {
                    return false;
                }
                return true;
            }
        } catch (Exception e) {
            return true;
        }
        return false;
    }

    /**
     * For locale strings, each language in name becomes the parent's full name for that language +
     * delimiter + name, or name alone when the parent has none. The old fullName supplies only the
     * language keys. Plain values give parent + delimiter + name, for example "Asia" and "China"
     * with "." give "Asia.China".
     */
    private Object updateFullName(Object name, Object fullName, String longNumberDLM, Object parentFullName) {
        if (name instanceof ILocaleString && fullName instanceof ILocaleString) {
            LocaleString newFullName = new LocaleString();
            Set<String> allLang = ((ILocaleString)fullName).keySet();
            for (Map.Entry<String, String> value : ((ILocaleString)name).entrySet()) {
                String lcid = value.getKey();
                String parFullName = null;
                // The GLang entry is kept only when the existing full name already has that key.
                if (!StringUtils.equals("GLang", lcid) || allLang.contains(lcid)) {
                    if (parentFullName instanceof ILocaleString) {
                        parFullName = ((ILocaleString)parentFullName).getItem(lcid);
                    }
                    if (StringUtils.isNotEmpty(parFullName)) {
                        newFullName.setItem(lcid, String.format("%s%s%s", parFullName, longNumberDLM, value.getValue()));
                        continue;
                    }
                    newFullName.setItem(value.getKey(), value.getValue());
                }
            }
            return newFullName;
        }
        // A null or blank parent full name means the node is at the top of its path, so its name
        // is returned alone.
        if ((parentFullName != null) && (StringUtils.isNotBlank(parentFullName.toString()))) {
            return parentFullName + longNumberDLM + name;
        }
        return name.toString();
    }
}
