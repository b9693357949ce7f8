/*
 * Names the two automatic score ways by the strings getValue returns for them.
 */
package kd.tmc.tmbrm.common.enums;

/**
 * @desc automatic score way
 */
public enum ScoreWayEnum {
    CONDITION("condition"),
    PLUGIN("plugin");

    private final String value;

    ScoreWayEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
