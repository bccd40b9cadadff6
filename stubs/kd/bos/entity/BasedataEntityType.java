package kd.bos.entity;

import java.util.Arrays;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;

/**
 * Stand-in for the host platform: a master-data entity's metadata, its number property "number".
 */
public class BasedataEntityType implements IDataEntityType {
    private final String name;
    private final Properties properties = new Properties();

    public BasedataEntityType(String name, IDataEntityProperty... properties) {
        this.name = name;
        this.properties.addAll(Arrays.asList(properties));
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public Properties getProperties() {
        return properties;
    }

    public String getNumberProperty() {
        // This is fixed here; on the platform, the number property comes from the entity's
        // metadata.
        return "number";
    }

    public IDataEntityProperty getProperty(String name) {
        return properties.get(name);
    }
}
