package kd.sdk.tmc.tmbrm.extpoint;

import java.math.BigDecimal;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * @description 自动评分插件：计分方式为插件的自动评分方案所指定的类实现此接口
 */
public interface IAutoScorePlugin {

    /**
     * @param finOrgId   被评价的金融机构
     * @param orgId      评价任务的组织
     * @param schedule   评价安排
     * @param finOrgType 金融机构参照 bd_bankcgsetting 或 bd_finorginfo
     * @return 该指标的得分
     */
    BigDecimal getAutoScore(Long finOrgId, Long orgId, DynamicObject schedule, String finOrgType);
}
