package kd.tmc.tmbrm.common.helper;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.TypesContainer;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.BooleanProp;
import kd.bos.entity.property.ComboProp;
import kd.bos.orm.query.QFilter;
import kd.sdk.tmc.tmbrm.extpoint.IAutoScorePlugin;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.tmbrm.common.enums.AutoScoreConditionExpEnum;

/**
 * @desc 评价任务自动评分帮助类
 */
public class EvalTaskAutoScoreHelper {

    public static DynamicObject getAutoScoreScheme(Long schemeId) {
        return TmcDataServiceHelper.loadSingleFromCache(schemeId, "tmbrm_autoscoreproposal");
    }

    /**
     * The record of the entity whose finorg is the organisation, or null.
     */
    public static DynamicObject getAutoScoreBill(String entityKey, Long finOrgId, String fields) {
        return TmcDataServiceHelper.loadSingle(entityKey, new QFilter("finorg", "=", finOrgId).toArray());
    }

    /**
     * The score of the condition row that the bill's field value matches, by the field's kind: a
     * combo's value and a boolean's "1"/"0" against conditionvalue, a base-data id against
     * conditionbdid, any other value against conditiontext; 0 when no row matches.
     */
    public static BigDecimal getConditionValue(String entityKey, String field, DynamicObjectCollection conditionEntry,
                                               DynamicObject bill) {
        IDataEntityProperty property = EntityMetadataCache.getDataEntityType(entityKey).findProperty(field);
        String value = bill.getString(field);
        String rowField = "conditiontext";
        if (property instanceof ComboProp) {
            rowField = "conditionvalue";
        } else if (property instanceof BooleanProp) {
            value = bill.getBoolean(field) ? "1" : "0";
            rowField = "conditionvalue";
        } else if (property instanceof BasedataProp) {
            value = EmptyUtil.isEmpty(bill.get(field)) ? null : bill.getString(field + ".id");
            rowField = "conditionbdid";
        }
        for (DynamicObject row : conditionEntry) {
            if (value != null && value.equals(row.getString(rowField))) {
                return row.getBigDecimal("score");
            }
        }
        return BigDecimal.ZERO;
    }

    /**
     * The quota's values from the organisations' archives, keyed "quotaNumber#orgId#countryId",
     * country 0 for a value of no country. Each row then looks up its own pair by key.
     */
    public static Map<String, BigDecimal> getQuotaValue(DynamicObject quota, List<Long> finOrgs, List<Long> countrys,
                                                        Map<String, String> finorgCountryMap, String finOrgType,
                                                        Long orgId, DynamicObject schedule) {
        Map<String, BigDecimal> values = new HashMap<>();
        for (DynamicObject archive : EvalTaskHelper.loadFinOrgArchives(finOrgs)) {
            for (DynamicObject row : archive.getDynamicObjectCollection("quotaentry")) {
                if (row.getLong("quota.id") == quota.getLong("id") && EmptyUtil.isNoEmpty(row.getString("value"))) {
                    values.put(quota.getString("number") + "#" + archive.getLong("finorg.id") + "#" + row.getLong("country.id"),
                            row.getBigDecimal("value"));
                }
            }
        }
        return values;
    }

    /**
     * The score of the first condition row whose expression the value meets, else of the OTHERS
     * row (also for a null value), else 0.
     */
    public static BigDecimal getQuotaValue(BigDecimal value, DynamicObjectCollection conditionEntry) {
        DynamicObject others = null;
        for (DynamicObject row : conditionEntry) {
            AutoScoreConditionExpEnum exp = AutoScoreConditionExpEnum.getEnumByValue(row.getString("conditionexp"));
            if (exp == AutoScoreConditionExpEnum.OTHERS) {
                others = others == null ? row : others;
            } else if (value != null && exp != null
                    && exp.matches(value, row.getBigDecimal("numvalue1"), row.getBigDecimal("numvalue2"))) {
                return row.getBigDecimal("score");
            }
        }
        return others == null ? BigDecimal.ZERO : others.getBigDecimal("score");
    }

    /**
     * Creates the named class, an {@link IAutoScorePlugin}, and returns its score.
     */
    public static BigDecimal getAutoScoreByPlugin(String className, long finOrgId, long orgId, DynamicObject schedule,
                                                  String finOrgType) {
        try {
            IAutoScorePlugin plugin = (IAutoScorePlugin) TypesContainer.getOrRegister(className.trim()).newInstance();
            return plugin.getAutoScore(finOrgId, orgId, schedule, finOrgType);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(className, e);
        }
    }
}
