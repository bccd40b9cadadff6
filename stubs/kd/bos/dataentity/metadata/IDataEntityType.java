package kd.bos.dataentity.metadata;

import java.util.ArrayList;

/**
 * Stand-in for the host platform: an entity's metadata.
 */
public interface IDataEntityType {
    String getName();

    Properties getProperties();

    /**
     * The properties of an entity, also found by name.
     */
    class Properties extends ArrayList<IDataEntityProperty> {
        public IDataEntityProperty get(String name) {
            return stream().filter(property -> property.getName().equals(name)).findFirst().orElse(null);
        }
    }
}
