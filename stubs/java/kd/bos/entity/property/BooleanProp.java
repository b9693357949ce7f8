// Stand-in for the host platform's boolean field metadata.
package kd.bos.entity.property;

public class BooleanProp extends FieldProp {

    public BooleanProp(String name, String displayName) {
        super(name, displayName);
    }
}
