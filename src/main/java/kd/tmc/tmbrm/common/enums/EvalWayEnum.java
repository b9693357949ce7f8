package kd.tmc.tmbrm.common.enums;

/**
 * @desc evaluation way of an evaluation schedule
 */
public enum EvalWayEnum {
    HEAD("head");

    private final String value;

    EvalWayEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
