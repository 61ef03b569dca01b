/*
 * Stand-in for the platform's MainEntityType: the metadata of an entity, known by its key.
 */
package kd.bos.entity;

public class MainEntityType {
    private final String name;

    public MainEntityType(String name) {
        this.name = name;
    }

    /**
     * The entity key.
     */
    public String getName() {
        return name;
    }
}
