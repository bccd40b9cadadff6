package kd.bos.entity.property;

import kd.bos.dataentity.metadata.IDataEntityProperty;

/**
 * Stand-in for the host platform: the reference to a tree node's parent, with the long number delimiter.
 */
public class ParentBasedataProp implements IDataEntityProperty {
    private final String name;
    private final String longNumberDLM;

    public ParentBasedataProp(String name, String longNumberDLM) {
        this.name = name;
        this.longNumberDLM = longNumberDLM;
    }

    @Override
    public String getName() {
        return name;
    }

    public String getLongNumberDLM() {
        return longNumberDLM;
    }
}
