// Replacement for the treasury base library's bank account statuses.
package kd.tmc.fbp.common.enums;

public enum BankAcctStatusEnum {
    CLOSED("closed");

    private final String value;

    BankAcctStatusEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
