package kd.tmc.tmbrm.common.enums;

/**
 * @desc evaluation method of an evaluation item
 */
public enum EvalMethodEnum {
    AUTO("auto");

    private final String value;

    EvalMethodEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
