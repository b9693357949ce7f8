/*
 * Names the two evaluation task statuses, each with the stored string that getValue returns.
 */
package kd.tmc.tmbrm.common.enums;

/**
 * @desc evaluation task status
 */
public enum EvaluationTaskStatusEnum {
    UNSETTLE("unsettle"),
    TERMINATED("terminated");

    private final String value;

    EvaluationTaskStatusEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
