/*
 * Builds the questionnaire configuration rows of an activity or template: one row per review
 * dimension (contentType "1", refId = dimension id) and one per chosen comprehensive evaluation
 * part (contentType "2", refId "1" strengths/weaknesses, "2" development direction, "3" talent
 * pool, "4" succession echelon). Flags saved before are kept for rows that still exist.
 */
package kd.tdc.oatr.bussiness.domain.activity.service;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.tdc.oatr.bussiness.domain.common.DomainDataHelper;
import kd.tdc.oatr.common.bo.questionnaire.QuestionnaireConfigItem;
import kd.tdc.oatr.common.enums.ComprehensiveEvalEnum;
import kd.tdc.oatr.common.enums.DataSourceEnum;

/**
 * Builds the questionnaire configuration items for a dimension entry and a comprehensive
 * evaluation multi-select, then lays flags saved earlier over them. buildConfigItems parses the
 * saved JSON once into a map keyed "type#refId". It then makes one item per dimension row whose
 * dimension resolves, followed by the chosen comprehensive parts in the fixed order refId 1 to 4.
 * Every item passes through newItem and then applyExisting. A dimension fed by the external system
 * or target performance source stays non-editable whatever the saved flags say.
 */
public class QuestionnaireConfigService {

    /**
     * Together with refId, the content type forms the lookup key, so dimension id "1" and
     * comprehensive part "1" never match each other's saved flags.
     */
    private static final String TYPE_DIMENSION = "1";

    private static final String TYPE_COMPREHENSIVE = "2";

    /**
     * The configuration rows for the dimension entry and the comprehensive evaluation value,
     * taking show/edit/required from the saved configuration where a row matches.
     */
    public List<QuestionnaireConfigItem> buildConfigItems(DynamicObjectCollection dimensionEntry,
            String comprehensiveEval, String existingConfigJson) {
        Map<String, QuestionnaireConfigItem> existing = parseExisting(existingConfigJson);
        List<QuestionnaireConfigItem> items = new ArrayList<>();
        if (dimensionEntry != null) {
            for (DynamicObject dimRow : dimensionEntry) {
                DynamicObject dimension = DomainDataHelper.ref(dimRow.get("reviewdimension"), "oatr_reviewdimension");
                if (dimension == null) {
                    continue;
                }
                DynamicObject scheme = DomainDataHelper.ref(dimRow.get("evaluationscheme"), "oatr_evascheme");
                // A row without a scheme has a null data source, so it counts as not fixed and
                // starts editable.
                String dataSource = scheme == null ? null : scheme.getString("datasource");
                // values from other systems can't be edited in the questionnaire
                boolean fixedSource = HRStringUtils.equals(DataSourceEnum.EXTERNAL_SYSTEM.getValue(), dataSource)
                        || HRStringUtils.equals(DataSourceEnum.TARGET_PERF.getValue(), dataSource);
                // The dimension id becomes text, e.g. 1001 becomes "1001", because saved refIds
                // are matched as strings.
                QuestionnaireConfigItem item = newItem(String.valueOf(dimension.getLong("id")),
                        dimension.getString("name"), TYPE_DIMENSION, dataSource, !fixedSource);
                // Passing fixedSource keeps a saved editable flag from reopening a fixed-source
                // dimension.
                applyExisting(item, existing, fixedSource);
                items.add(item);
            }
        }
        // The order of the calls below, not the order of the selection, decides where the
        // comprehensive rows appear.
        List<String> chosen = splitValues(comprehensiveEval);
        addComprehensive(items, chosen, existing, ComprehensiveEvalEnum.STRENGTHS_WEAKNESSES.getValue(), "1",
                ResManager.loadKDString("优势特长/不足之处", "QuestionnaireConfigService_0", "tdc-oatr-business"));
        addComprehensive(items, chosen, existing, ComprehensiveEvalEnum.DEVELOPMENT_PLAN.getValue(), "2",
                ResManager.loadKDString("发展方向", "QuestionnaireConfigService_1", "tdc-oatr-business"));
        addComprehensive(items, chosen, existing, ComprehensiveEvalEnum.RECOMMEND_RESERVE.getValue(), "3",
                ResManager.loadKDString("推荐至人才库", "QuestionnaireConfigService_2", "tdc-oatr-business"));
        addComprehensive(items, chosen, existing, ComprehensiveEvalEnum.RECOMMEND_SUCCESSION.getValue(), "4",
                ResManager.loadKDString("推荐至继任梯队", "QuestionnaireConfigService_3", "tdc-oatr-business"));
        return items;
    }

    private static void addComprehensive(List<QuestionnaireConfigItem> items, List<String> chosen,
            Map<String, QuestionnaireConfigItem> existing, String enumValue, String refId, String name) {
        // An unselected part gets no row even if the saved configuration has one; saved rows with
        // no current match are simply dropped.
        if (!chosen.contains(enumValue)) {
            return;
        }
        // Comprehensive parts carry no data source and are never fixed, so they start editable.
        QuestionnaireConfigItem item = newItem(refId, name, TYPE_COMPREHENSIVE, null, true);
        applyExisting(item, existing, false);
        items.add(item);
    }

    // a new row is shown and editable (when allowed), not required
    private static QuestionnaireConfigItem newItem(String refId, String name, String type, String dataSource,
            boolean editable) {
        QuestionnaireConfigItem item = new QuestionnaireConfigItem();
        item.setRefId(refId);
        item.setContentName(name);
        item.setContentType(type);
        item.setDataSource(dataSource);
        item.setShow(true);
        item.setEditable(editable);
        item.setMustInput(false);
        return item;
    }

    // keeps the saved flags, with required needing edit and edit needing show
    private static void applyExisting(QuestionnaireConfigItem item, Map<String, QuestionnaireConfigItem> existing,
            boolean fixedSource) {
        QuestionnaireConfigItem saved = existing.get(key(item.getContentType(), item.getRefId()));
        if (saved == null) {
            return;
        }
        // The saved flags are narrowed in a chain: saved show=false, editable=true, mustInput=true
        // gives show false, editable false and mustInput false.
        item.setShow(saved.isShow());
        item.setEditable(!fixedSource && saved.isShow() && saved.isEditable());
        item.setMustInput(item.isEditable() && saved.isMustInput());
    }

    private static Map<String, QuestionnaireConfigItem> parseExisting(String json) {
        Map<String, QuestionnaireConfigItem> result = new HashMap<>();
        if (HRStringUtils.isEmpty(json)) {
            return result;
        }
        // Nothing catches a parse failure here, so malformed JSON propagates out of
        // buildConfigItems.
        List<QuestionnaireConfigItem> saved = JSON.parseArray(json, QuestionnaireConfigItem.class);
        if (saved == null) {
            return result;
        }
        for (QuestionnaireConfigItem item : saved) {
            // With duplicate keys, the first saved row wins and later ones are ignored.
            result.putIfAbsent(key(item.getContentType(), item.getRefId()), item);
        }
        return result;
    }

    // a multi-select value such as ",1,3," as its single values
    private static List<String> splitValues(String value) {
        List<String> values = new ArrayList<>();
        if (HRStringUtils.isEmpty(value)) {
            return values;
        }
        // The value ",1,3," splits to "", "1", "3"; the empty piece is filtered out, leaving "1"
        // and "3".
        Arrays.stream(value.split(",")).map(String::trim).filter(v -> !v.isEmpty()).forEach(values::add);
        return values;
    }

    private static String key(String type, String refId) {
        // For example, type "2" with refId "3" gives the key "2#3".
        return type + "#" + refId;
    }
}
