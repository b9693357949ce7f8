package kd.tmc.tmbrm.common.helper;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.sdk.tmc.tmbrm.extpoint.bean.RefDataItem;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;

import org.apache.commons.lang3.StringUtils;

/**
 * @description 评估辅助帮助类
 */
public class EvaluationAssistanceHelper {

    /**
     * For each organisation of "finorg" and each reference quota of the item "evaluateitem", the
     * key "orgId#quotaNumber" holds the archived values: data without country, countryData by
     * country id. Every key has an item, empty when nothing is stored.
     */
    public static Map<String, RefDataItem> getRefDataMap(Map<String, Object> customParams) {
        DynamicObject item = TmcDataServiceHelper.loadSingleFromCache(customParams.get("evaluateitem"), "tmbrm_evaluationitem");
        List<Long> orgIds = Arrays.stream(StringUtils.split((String) customParams.get("finorg"), ","))
                .map(Long::parseLong).collect(Collectors.toList());
        Map<String, RefDataItem> itemMap = new HashMap<>();
        for (Long orgId : orgIds) {
            for (DynamicObject ref : item.getDynamicObjectCollection("refentry")) {
                itemMap.put(orgId + "#" + ref.getString("refquota.number"), new RefDataItem());
            }
        }
        for (DynamicObject archive : EvalTaskHelper.loadFinOrgArchives(orgIds)) {
            for (DynamicObject row : archive.getDynamicObjectCollection("quotaentry")) {
                RefDataItem refData = itemMap.get(archive.getLong("finorg.id") + "#" + row.getString("quota.number"));
                if (refData != null && row.getDynamicObject("country") == null) {
                    refData.setData(row.getString("value"));
                } else if (refData != null) {
                    refData.getCountryData().put(row.getLong("country.id"), row.getString("value"));
                }
            }
        }
        return itemMap;
    }
}
