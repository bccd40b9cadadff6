package kd.bos.dataentity.entity;

import java.util.ArrayList;

/**
 * Stand-in for the host platform: the rows of a query.
 */
public class DynamicObjectCollection extends ArrayList<DynamicObject> {
}
