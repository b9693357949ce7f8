package kd.tmc.tmbrm.common.enums;

import java.math.BigDecimal;

/**
 * @desc expression of an automatic score condition on a value, with a lower bound numvalue1 and an
 * upper bound numvalue2
 */
public enum AutoScoreConditionExpEnum {
    OTHERS("others"),
    LARGE_EQUALS_LESS("large_equals_less"),
    LARGE("large"),
    LARGE_EQUALS("large_equals"),
    LESS("less"),
    LESS_EQUALS("less_equals"),
    EQUALS("equals");

    private final String value;

    AutoScoreConditionExpEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }

    public static AutoScoreConditionExpEnum getEnumByValue(String value) {
        for (AutoScoreConditionExpEnum exp : values()) {
            if (exp.value.equals(value)) {
                return exp;
            }
        }
        return null;
    }

    /**
     * Whether the value meets this expression; OTHERS is met by no value, it stands for the rest.
     */
    public boolean matches(BigDecimal v, BigDecimal numValue1, BigDecimal numValue2) {
        int lower = v.compareTo(numValue1);
        switch (this) {
            case LARGE_EQUALS_LESS:
                return lower >= 0 && v.compareTo(numValue2) < 0;
            case LARGE:
                return lower > 0;
            case LARGE_EQUALS:
                return lower >= 0;
            case LESS:
                return lower < 0;
            case LESS_EQUALS:
                return lower <= 0;
            case EQUALS:
                return lower == 0;
            default:
                return false;
        }
    }
}
