/*
 * Pairs an int type code with an untyped payload object.
 */
package demo;

public class ItemModel {
    public int type;
    public Object object;

    public ItemModel(int type, Object object) {
        this.type = type;
        this.object = object;
    }
}
