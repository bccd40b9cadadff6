package kd.bos.entity.property;

import kd.bos.dataentity.metadata.IDataEntityProperty;

/**
 * Stand-in for the host platform: a multi-language text property.
 */
public class MuliLangTextProp implements IDataEntityProperty {
    private final String name;

    public MuliLangTextProp(String name) {
        this.name = name;
    }

    @Override
    public String getName() {
        return name;
    }
}
