package kd.bos.dataentity.metadata;

/**
 * Stand-in for the host platform: a property of an entity, known by its name.
 */
public interface IDataEntityProperty {
    String getName();
}
