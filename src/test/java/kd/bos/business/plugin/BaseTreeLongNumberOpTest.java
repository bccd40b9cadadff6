/*
 * Checks what BaseTreeLongNumberOp leaves in the store: long numbers, full names and levels built
 * from the parent chain, and their rewrite through stored descendants after a renumber, rename or
 * move. It also checks that a descendant is refused as parent, and the cases where nothing is
 * rewritten. Rows are read back with find, so the assertions are on fresh store copies unless a
 * test reads the batch object itself.
 */
package kd.bos.business.plugin;

import static kd.bos.business.example.TreeExample.find;
import static kd.bos.business.example.TreeExample.names;
import static kd.bos.business.example.TreeExample.newNode;
import static kd.bos.business.example.TreeExample.operate;
import static kd.bos.business.example.TreeExample.treeType;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.entity.BasedataEntityType;
import kd.bos.entity.property.MuliLangTextProp;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * BaseTreeLongNumberOp as the host runs it, on the stand-in's store; each test has an entity of its own.
 */
class BaseTreeLongNumberOpTest {
    /**
     * Numbers the entity names, so each test's rows stay apart in the store, which is shared
     * across the JVM.
     */
    private static int entities;

    private static BasedataEntityType newType() {
        return treeType("tree" + ++entities, new MuliLangTextProp("name"), ".");
    }

    /**
     * Stores root R, its child C and grandchild G, new in one batch.
     */
    private static BasedataEntityType storedTree() {
        BasedataEntityType type = newType();
        DynamicObject root = newNode(type, "R", names("根", "Root"));
        DynamicObject child = newNode(type, "C", names("子", "Child"));
        // C and G name parents of this unsaved batch by id, since find would give null for them.
        child.set("parent_id", root.getPkValue());
        DynamicObject grandchild = newNode(type, "G", names("孙", "Grand"));
        grandchild.set("parent_id", child.getPkValue());
        assertNull(operate("save", "save", root, child, grandchild));
        return type;
    }

    private static void assertNode(BasedataEntityType type, String number, String longNumber, String english,
                                   int level) {
        DynamicObject node = find(type, number);
        assertEquals(longNumber, node.get("longnumber"));
        assertEquals(english, ((LocaleString) node.get("fullname")).getItem("en_US"));
        // The int is boxed to Integer, so a level stored as another Number type fails even when
        // the value is the same.
        assertEquals(level, node.get("level"));
    }

    @Test
    void newNodesTakeLongNumberFullNameAndLevelFromTheirParent() {
        BasedataEntityType type = newType();
        operate("save", "save", newNode(type, "A", names("亚洲", "Asia")));
        DynamicObject china = newNode(type, "CN", names("中国", "China"));
        china.set("parent", find(type, "A"));
        DynamicObject guangdong = newNode(type, "GD", names("广东", "Guangdong"));
        guangdong.set("parent_id", china.getPkValue());
        // Runs with the key saveandnew and the type save. For GD, the chain A, CN is expected to
        // give A.CN.GD, Asia.China.Guangdong and level 3.
        assertNull(operate("saveandnew", "save", china, guangdong));

        assertNode(type, "A", "A", "Asia", 1);
        assertNode(type, "CN", "A.CN", "Asia.China", 2);
        assertNode(type, "GD", "A.CN.GD", "Asia.China.Guangdong", 3);
        assertEquals("亚洲.中国.广东", ((LocaleString) find(type, "GD").get("fullname")).getItem("zh_CN"));
    }

    @Test
    void renumberAndRenameRewriteStoredDescendants() {
        BasedataEntityType type = storedTree();
        DynamicObject child = find(type, "C");
        child.set("number", "X");
        child.set("name", names("新", "New"));
        // G is not in the batch, so R.X.G and Root.New.Grand must come from rewriting the stored
        // descendants.
        assertNull(operate("submit", "submit", child));

        assertNode(type, "X", "R.X", "Root.New", 2);
        assertNode(type, "G", "R.X.G", "Root.New.Grand", 3);
    }

    @Test
    void moveRebuildsTheSubtreeAndRefusesAnOwnDescendantAsParent() {
        BasedataEntityType type = storedTree();
        operate("save", "save", newNode(type, "B", names("乙", "Beta")));
        DynamicObject root = find(type, "R");
        root.set("parent", find(type, "B"));
        // Moving the root under B puts every node one level deeper: R at 2, C at 3, G at 4.
        assertNull(operate("save", "save", root));
        assertNode(type, "R", "B.R", "Beta.Root", 2);
        assertNode(type, "C", "B.R.C", "Beta.Root.Child", 3);
        assertNode(type, "G", "B.R.C.G", "Beta.Root.Child.Grand", 4);

        DynamicObject cycle = find(type, "R");
        cycle.set("parent", find(type, "G"));
        // G is R's descendant. After the refusal, every stored value, the parent included, must be
        // as it was before.
        assertEquals("不能选择下级节点作为上级！", operate("save", "save", cycle));
        assertNode(type, "R", "B.R", "Beta.Root", 2);
        assertNode(type, "G", "B.R.C.G", "Beta.Root.Child.Grand", 4);
        // The dotted name reads number through the parent copy that find attaches.
        assertEquals("B", find(type, "R").getString("parent.number"));

        DynamicObject toRoot = find(type, "C");
        // With parent null, parent_id also reads as null, since DynamicObject falls back to
        // parent.id.
        toRoot.set("parent", null);
        assertNull(operate("save", "save", toRoot));
        assertNode(type, "C", "C", "Child", 1);
        assertNode(type, "G", "C.G", "Child.Grand", 2);
    }

    @Test
    void plainTextNameWithAnotherDelimiter() {
        // This is a plain lambda, not a MuliLangTextProp, so name holds a String. The full name is
        // expected as one String, joined with /.
        BasedataEntityType type = treeType("tree" + ++entities, () -> "name", "/");
        DynamicObject root = newNode(type, "R", "Root");
        DynamicObject child = newNode(type, "C", "Child");
        child.set("parent_id", root.getPkValue());
        operate("save", "save", root, child);
        assertEquals("R/C", find(type, "C").get("longnumber"));
        assertEquals("Root/Child", find(type, "C").get("fullname"));

        DynamicObject renamed = find(type, "R");
        renamed.set("name", "Base");
        operate("save", "save", renamed);
        assertEquals("Base/Child", find(type, "C").get("fullname"));
    }

    @Test
    void unchangedNumberAndNameRewriteNoDescendant() {
        BasedataEntityType type = storedTree();
        DynamicObject child = find(type, "C");
        // The stale values go straight to the store, past the plug-in, so the next save can show
        // whether C is touched.
        child.set("longnumber", "R.stale");
        child.set("fullname", names("根.旧", "Root.Stale"));
        SaveServiceHelper.save(type, new DynamicObject[]{child});

        // R's number and name are unchanged, so C must keep its stale values.
        assertNull(operate("save", "save", find(type, "R")));
        assertNode(type, "C", "R.stale", "Root.Stale", 2);
    }

    @Test
    void longNumberStaysForOtherOperationTypesAndBlankNumbers() {
        BasedataEntityType type = newType();
        DynamicObject audited = newNode(type, "A", names("甲", "Alpha"));
        operate("audit", "audit", audited);
        // The batch object itself is read here: with the type audit, longnumber must stay unset.
        assertNull(audited.get("longnumber"));

        DynamicObject blank = newNode(type, "", names("乙", "Beta"));
        blank.set("longnumber", "kept");
        // A blank number must leave the long number that was set beforehand.
        operate("save", "save", blank);
        assertEquals("kept", blank.get("longnumber"));
    }
}
