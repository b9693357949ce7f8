// Replacement for the treasury base library's financial organisation types.
package kd.tmc.fbp.common.enums;

public enum FinOrgTypeEnum {
    BANK("bank");

    private final String number;

    FinOrgTypeEnum(String number) {
        this.number = number;
    }

    public String getNumber() {
        return number;
    }
}
