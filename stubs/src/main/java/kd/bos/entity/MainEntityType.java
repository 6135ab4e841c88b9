// Stand-in for the host platform's type: the type of a bill; its name is the entity key.
package kd.bos.entity;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.stub.EntityTypeBase;

public class MainEntityType extends EntityTypeBase {
    private static final Map<String, MainEntityType> TYPES = new ConcurrentHashMap<>();

    protected MainEntityType(String name) {
        super(name);
    }

    public static MainEntityType of(String name) {
        return TYPES.computeIfAbsent(name, MainEntityType::new);
    }
}
