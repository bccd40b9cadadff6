/*
 * Runs the two tree plug-ins end to end on the in-memory ORM store, printing every stored row
 * after each step. operate gives a batch to a fresh BaseTreeLongNumberOp and saves the batch only
 * when no KDBizException is thrown. enable runs EnableTreeValidator over wrapped rows and saves
 * the rows left without messages. find always reads a fresh copy, so an edit counts only once it
 * is saved. The tests reuse these helpers as fixtures.
 */
package kd.bos.business.example;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import kd.bos.business.plugin.BaseTreeLongNumberOp;
import kd.bos.business.plugin.EnableTreeValidator;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.BasedataEntityType;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.property.MuliLangTextProp;
import kd.bos.entity.property.ParentBasedataProp;
import kd.bos.entity.validate.ExtendedDataEntity;
import kd.bos.exception.KDBizException;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * The host's part, on the stand-in's store: defines a tree entity, then saves, renames, moves and
 * enables its nodes through the two plug-ins, printing the stored tree after each step.
 */
public class TreeExample {
    private static final String ENABLE = "enable";
    /**
     * Shared by every entity and test in the JVM, so the store, which keys rows by pk, never gets
     * two nodes on one key. The id is given when a node is built, not when it is saved, so a child
     * can name a parent that is still unsaved by its parent_id.
     */
    private static long nextId = 1;

    public static void main(String[] args) {
        BasedataEntityType type = treeType("demo_region", new MuliLangTextProp("name"), ".");
        System.out.println("The stored tree after each step: id, number, long number, level, enable, full name");

        DynamicObject asia = newNode(type, "AS", names("亚洲", "Asia"));
        DynamicObject europe = newNode(type, "EU", names("欧洲", "Europe"));
        operate("save", "save", asia, europe);
        print("1a. Save two new roots", type);

        DynamicObject china = newNode(type, "CN", names("中国", "China"));
        china.set("parent", find(type, "AS"));
        DynamicObject guangdong = newNode(type, "GD", names("广东", "Guangdong"));
        // CN is not stored yet, so find would give null here; the parent is named by its id
        // instead.
        guangdong.set("parent_id", china.getPkValue());
        DynamicObject shenzhen = newNode(type, "SZ", names("深圳", "Shenzhen"));
        shenzhen.set("parent_id", guangdong.getPkValue());
        operate("save", "save", china, guangdong, shenzhen);
        print("1b. Save CN under stored AS, then GD and SZ whose parents are new in the same batch", type);

        DynamicObject renamed = find(type, "CN");
        renamed.set("number", "PRC");
        renamed.set("name", names("中华", "Mainland China"));
        operate("save", "save", renamed);
        print("2. Change CN's number to PRC and its name; GD and SZ follow", type);

        DynamicObject moved = find(type, "GD");
        moved.set("parent", find(type, "EU"));
        operate("save", "save", moved);
        print("3a. Move GD (with SZ) under EU", type);

        // SZ is GD's child. operate returns the refusal before it saves, so GD stays under EU.
        DynamicObject cycle = find(type, "GD");
        cycle.set("parent", find(type, "SZ"));
        System.out.println("3b. Give GD its own child SZ as parent: " + operate("save", "save", cycle));
        print("    nothing saved", type);

        DynamicObject disabled = find(type, "EU");
        disabled.set(ENABLE, false);
        // This goes straight to the store, so BaseTreeLongNumberOp does not run for this change.
        SaveServiceHelper.save(type, new DynamicObject[]{disabled});
        System.out.println("4. Disable EU, then enable GD, SZ and PRC:");
        enable(find(type, "GD"), find(type, "SZ"), find(type, "PRC"))
                .forEach((number, messages) -> System.out.println("    " + number + ": " + messages));
        print("    PRC passed and is enabled", type);
    }

    /**
     * The tree entity as the host's metadata defines it.
     */
    public static BasedataEntityType treeType(String entityName, IDataEntityProperty name, String delimiter) {
        // Plain fields are lambdas, since IDataEntityProperty has only getName. fullname is always
        // a MuliLangTextProp, so a new row starts with an empty LocaleString there even when name
        // is plain text. Only the parent is a ParentBasedataProp: the store keeps it as parent_id,
        // and it carries the long-number delimiter.
        return new BasedataEntityType(entityName, () -> "id", () -> "number", name, new MuliLangTextProp("fullname"),
                () -> "longnumber", () -> "level", () -> ENABLE, new ParentBasedataProp("parent", delimiter));
    }

    /**
     * A new node as the form gives it: its id, level 1, enabled.
     */
    public static DynamicObject newNode(BasedataEntityType type, String number, Object name) {
        DynamicObject node = new DynamicObject(type);
        node.set("id", nextId++);
        node.set("number", number);
        node.set("name", name);
        // Level 1 is a root's level, and longnumber is left null here.
        node.set("level", 1);
        node.set(ENABLE, true);
        return node;
    }

    public static LocaleString names(String chinese, String english) {
        LocaleString names = new LocaleString();
        names.setItem("zh_CN", chinese);
        names.setItem("en_US", english);
        return names;
    }

    public static DynamicObject find(BasedataEntityType type, String number) {
        // Matching is exact, so once step 2 renames CN to PRC, find(type, "CN") gives null.
        return ORM.create().queryOne(type.getName(), "", new QFilter[]{new QFilter("number", "=", number)});
    }

    /**
     * The host's save-type operation: runs the plug-in on the batch, then saves it. Gives the refusal's
     * message, with nothing saved, or null.
     */
    public static String operate(String operationKey, String operationType, DynamicObject... batch) {
        BaseTreeLongNumberOp plugIn = new BaseTreeLongNumberOp();
        // Only the type goes into operateMeta. The key travels in the transaction args, so the key
        // saveandnew can run with the type save.
        plugIn.setOperateMeta(Collections.singletonMap("type", operationType));
        plugIn.onPreparePropertys(new PreparePropertysEventArgs());
        try {
            // The plug-in gets this very array, so the save below stores the objects as the
            // plug-in left them.
            plugIn.beginOperationTransaction(new BeginOperationTransactionArgs(operationKey, batch));
        } catch (KDBizException e) {
            return e.getMessage();
        }
        // The entity type comes from batch[0], so the batch must not be empty.
        SaveServiceHelper.save(batch[0].getDataEntityType(), batch);
        return null;
    }

    /**
     * The host's enable operation: validates the stored rows, then enables and saves those with no
     * message. Gives the messages by bill no.
     */
    public static Map<String, List<String>> enable(DynamicObject... rows) {
        EnableTreeValidator validator = new EnableTreeValidator();
        ExtendedDataEntity[] batch = new ExtendedDataEntity[rows.length];
        for (int i = 0; i < rows.length; i++) {
            batch[i] = new ExtendedDataEntity(rows[i]);
        }
        validator.setDataEntities(batch);
        validator.validate();
        Map<String, List<String>> messages = new LinkedHashMap<>();
        List<DynamicObject> passed = new ArrayList<>();
        for (ExtendedDataEntity row : batch) {
            // ExtendedDataEntity does not override equals, so rows are found in the map by
            // identity.
            if (validator.getErrorMessages().containsKey(row)) {
                // Messages are keyed by number, in batch order. A second failing row with the same
                // number replaces the first row's messages.
                messages.put(row.getBillNo(), validator.getErrorMessages().get(row));
            } else {
                row.getDataEntity().set(ENABLE, true);
                passed.add(row.getDataEntity());
            }
        }
        // If every row failed, an empty array is saved and nothing changes.
        SaveServiceHelper.save(rows[0].getDataEntityType(), passed.toArray(new DynamicObject[0]));
        return messages;
    }

    private static void print(String step, BasedataEntityType type) {
        System.out.println(step);
        // Nulls sort first, then string order, so each subtree prints under its root: AS, AS.CN,
        // AS.CN.GD.
        for (DynamicObject node : ORM.create().query(type.getName(), "", new QFilter[0], "longnumber asc")) {
            // The TreeMap copy prints the languages in key order, en_US before zh_CN.
            System.out.printf("    %-3s %-4s %-14s %s %-5s %s%n", node.get("id"), node.get("number"),
                    node.get("longnumber"), node.get("level"), node.get(ENABLE),
                    new TreeMap<>((LocaleString) node.get("fullname")));
        }
    }
}
