package kd.bos.orm;

import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.entity.property.ParentBasedataProp;
import kd.bos.orm.query.QFilter;

/**
 * Stand-in for the host platform: the in-memory store, one per JVM. Rows are kept by entity and pk,
 * a parent as its id; a read gives fresh copies, each with "parent" as a copy of the stored parent row.
 */
public class ORM {
    private static final ORM STORE = new ORM();
    private final Map<String, Map<Object, DynamicObject>> tables = new HashMap<>();

    public static ORM create() {
        return STORE;
    }

    public DynamicObject queryOne(String entityName, String selectFields, QFilter[] filters) {
        DynamicObjectCollection rows = query(entityName, selectFields, filters, null);
        return rows.isEmpty() ? null : rows.get(0);
    }

    /**
     * Every field comes back; orderBy is "field asc".
     */
    public DynamicObjectCollection query(String entityName, String selectFields, QFilter[] filters,
                                         String orderBy) {
        Map<Object, DynamicObject> table = table(entityName);
        DynamicObjectCollection rows = new DynamicObjectCollection();
        for (DynamicObject stored : table.values()) {
            DynamicObject row = copy(stored, table);
            if (Arrays.stream(filters).allMatch(filter -> filter.test(row))) {
                rows.add(row);
            }
        }
        if (orderBy != null) {
            // Only the first word is read here, so desc and any further sort fields are ignored,
            // while the platform's ORM sorts by the whole clause.
            String field = orderBy.split(" ")[0];
            rows.sort(Comparator.comparing(row -> (Comparable) row.get(field),
                    Comparator.nullsFirst(Comparator.naturalOrder())));
        }
        return rows;
    }

    /**
     * Stores a copy of each row, keyed by pk.
     */
    public void save(IDataEntityType type, DynamicObject[] rows) {
        for (DynamicObject row : rows) {
            table(type.getName()).put(row.getPkValue(), copy(row, null));
        }
    }

    private Map<Object, DynamicObject> table(String entityName) {
        return tables.computeIfAbsent(entityName, name -> new LinkedHashMap<>());
    }

    /**
     * With a table, a reference becomes a copy of the row it names there; without, it is kept as its id.
     */
    private static DynamicObject copy(DynamicObject row, Map<Object, DynamicObject> table) {
        DynamicObject copy = new DynamicObject(row.getDataEntityType());
        for (IDataEntityProperty property : row.getDataEntityType().getProperties()) {
            String name = property.getName();
            if (!(property instanceof ParentBasedataProp)) {
                Object value = row.get(name);
                copy.set(name, value instanceof LocaleString ? ((LocaleString) value).clone() : value);
            } else if (table == null) {
                copy.set(name + "_id", row.get(name + "_id"));
            } else {
                DynamicObject reference = table.get(row.get(name + "_id"));
                copy.set(name, reference == null ? null : copy(reference, null));
            }
        }
        return copy;
    }
}
