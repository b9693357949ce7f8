package kd.tmc.tmbrm.common.enums;

/**
 * @desc nature of an evaluation item
 */
public enum EvaluationNatureEnum {
    QUALITY("quality");

    private final String value;

    EvaluationNatureEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
