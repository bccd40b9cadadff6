/*
 * Checks EnableTreeValidator through TreeExample.enable on a tree A, B, C saved with A disabled.
 * Enabling B and C alone gives each a message naming its parent. Enabling all three gives no
 * messages and stores A enabled.
 */
package kd.bos.business.plugin;

import static kd.bos.business.example.TreeExample.enable;
import static kd.bos.business.example.TreeExample.find;
import static kd.bos.business.example.TreeExample.names;
import static kd.bos.business.example.TreeExample.newNode;
import static kd.bos.business.example.TreeExample.operate;
import static kd.bos.business.example.TreeExample.treeType;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.BasedataEntityType;
import kd.bos.entity.property.MuliLangTextProp;

/**
 * EnableTreeValidator as the host's enable operation runs it, on the stand-in's store.
 */
class EnableTreeValidatorTest {
    @Test
    void rowsUnderADisabledParentFailUnlessTheParentIsInTheBatch() {
        BasedataEntityType type = treeType("enable_tree", new MuliLangTextProp("name"), ".");
        DynamicObject root = newNode(type, "A", names("甲", "Alpha"));
        // B and C stay enabled, as newNode makes them.
        root.set("enable", false);
        DynamicObject child = newNode(type, "B", names("乙", "Beta"));
        child.set("parent_id", root.getPkValue());
        DynamicObject grandchild = newNode(type, "C", names("丙", "Gamma"));
        grandchild.set("parent_id", child.getPkValue());
        operate("save", "save", root, child, grandchild);

        Map<String, List<String>> messages = enable(find(type, "B"), find(type, "C"));
        // The concatenation uses the name's LocaleString.toString, so the expected text follows
        // the JVM's default locale.
        assertEquals(Collections.singletonList("父节点（编码：A，名称：" + root.get("name") + "）未启用。"),
                messages.get("B"));
        // C's message names B, which is in the batch but is refused itself.
        assertEquals(Collections.singletonList("父节点（编码：B，名称：" + child.get("name") + "）未启用。"),
                messages.get("C"));

        // enable saves the rows that pass, so the next line reads A back from the store.
        assertTrue(enable(find(type, "A"), find(type, "B"), find(type, "C")).isEmpty());
        assertTrue(find(type, "A").getBoolean("enable"));
    }
}
