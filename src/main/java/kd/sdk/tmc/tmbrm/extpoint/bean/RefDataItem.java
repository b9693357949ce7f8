/*
 * Holds one organisation's value of one reference quota: data without a country, countryData keyed
 * by country id.
 */
package kd.sdk.tmc.tmbrm.extpoint.bean;

import java.util.HashMap;
import java.util.Map;

/**
 * @description 评估辅助参考资料：一个机构一个参考指标的值，不分国家的值和按国家的值
 */
public class RefDataItem {
    private String data;
    private Map<Long, String> countryData = new HashMap<>();

    public String getData() {
        return data;
    }

    public void setData(String data) {
        this.data = data;
    }

    /**
     * Returns the field itself, so callers fill the map in place.
     */
    public Map<Long, String> getCountryData() {
        return countryData;
    }
}
