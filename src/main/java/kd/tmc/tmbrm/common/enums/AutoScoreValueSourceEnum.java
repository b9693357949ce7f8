package kd.tmc.tmbrm.common.enums;

/**
 * @desc source of the value an automatic score condition tests
 */
public enum AutoScoreValueSourceEnum {
    BILL("bill"),
    QUOTA("quota");

    private final String value;

    AutoScoreValueSourceEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
