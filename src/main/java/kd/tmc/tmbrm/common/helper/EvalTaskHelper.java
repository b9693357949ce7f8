package kd.tmc.tmbrm.common.helper;

import java.util.Collection;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;

/**
 * @desc 评价任务帮助类
 */
public class EvalTaskHelper {

    /**
     * The proposal's item rows (item, weight), in the order of its columns.
     */
    public static DynamicObjectCollection getProposalItemEntry(Long proposalId) {
        DynamicObject proposal = TmcDataServiceHelper.loadSingleFromCache(proposalId, "tmbrm_evaluateproposal");
        return proposal.getDynamicObjectCollection("entryentity");
    }

    /**
     * The rows' evaluation items, fully loaded and keyed by id.
     */
    public static Map<Object, DynamicObject> getEvalItemsByIds(DynamicObjectCollection itemRows) {
        Object[] ids = itemRows.stream().map(row -> row.getDynamicObject("item").getPkValue()).toArray();
        return TmcDataServiceHelper.loadFromCache(ids, "tmbrm_evaluationitem");
    }

    /**
     * The financial-institution archives of these organisations: each has its finorg and a
     * quotaentry of quota, optional country and value.
     */
    static DynamicObject[] loadFinOrgArchives(Collection<Long> finOrgIds) {
        return TmcDataServiceHelper.load("tmbrm_finorg_archives", "finorg,quotaentry",
                new QFilter("finorg", "in", finOrgIds).toArray());
    }
}
