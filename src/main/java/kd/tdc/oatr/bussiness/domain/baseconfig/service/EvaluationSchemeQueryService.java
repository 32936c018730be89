/*
 * Read side of evaluation schemes (oatr_evascheme): the scheme record, its item rows as flat rows,
 * and the full scheme data (grades, items with their grades) that the questionnaire preview shows.
 */
package kd.tdc.oatr.bussiness.domain.baseconfig.service;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.tdc.oatr.bussiness.domain.common.DomainDataHelper;
import kd.tdc.oatr.common.bo.EvalDetailItemBO;
import kd.tdc.oatr.common.bo.GradeOptionBO;

public class EvaluationSchemeQueryService {

    private static final String ENTITY_SCHEME = "oatr_evascheme";

    private static final String ENTITY_ITEM = "oatr_evaitem";

    /**
     * The scheme with all its fields (dimevalmethod, evaltype, ...), or null.
     */
    public DynamicObject getEvaluationSchemeWithExt(long schemeId) {
        return DomainDataHelper.loadById(ENTITY_SCHEME, schemeId);
    }

    /**
     * One flat row per item row of the schemes: id, number, name, "entryentity.evaluationitem.id"
     * and "entryentity.weight".
     */
    public DynamicObject[] listEvaluationSchemes(List<Long> schemeIds) {
        List<DynamicObject> rows = new ArrayList<>();
        for (DynamicObject scheme : DomainDataHelper.loadByIds(ENTITY_SCHEME, schemeIds)) {
            DynamicObjectCollection itemRows = scheme.getDynamicObjectCollection("entryentity");
            if (itemRows == null) {
                continue;
            }
            for (DynamicObject itemRow : itemRows) {
                Map<String, Object> values = new LinkedHashMap<>();
                values.put("id", scheme.getLong("id"));
                values.put("number", scheme.getString("number"));
                values.put("name", scheme.getString("name"));
                values.put("entryentity.evaluationitem.id", DomainDataHelper.idOf(itemRow.get("evaluationitem")));
                values.put("entryentity.weight", itemRow.get("weight"));
                rows.add(DomainDataHelper.flatRow(ENTITY_SCHEME, values));
            }
        }
        return rows.toArray(new DynamicObject[0]);
    }

    /**
     * The scheme's settings (datasource, evalType, dimEvalMethod, totalRule, decimalPlaces,
     * scoreLower, scoreUpper), its grade options (List of GradeOptionBO) and its items with grades
     * (evalDetailItems, List of EvalDetailItemBO); null when the scheme does not exist.
     */
    public Map<String, Object> getSchemeFullDataForPreview(long schemeId) {
        DynamicObject scheme = DomainDataHelper.loadById(ENTITY_SCHEME, schemeId);
        if (scheme == null) {
            return null;
        }
        Map<String, Object> data = new HashMap<>(16);
        data.put("datasource", scheme.getString("datasource"));
        data.put("evalType", scheme.getString("evaltype"));
        data.put("dimEvalMethod", scheme.getString("dimevalmethod"));
        data.put("totalRule", scheme.getString("totalrule"));
        data.put("decimalPlaces", scheme.getString("decimalplaces"));
        data.put("scoreLower", scheme.getString("scorelower"));
        data.put("scoreUpper", scheme.getString("scoreupper"));

        // grades: label and value are both the grade name
        List<GradeOptionBO> gradeOptions = new ArrayList<>();
        DynamicObjectCollection gradeRows = scheme.getDynamicObjectCollection("schemegradeentry");
        if (gradeRows != null) {
            for (DynamicObject grade : gradeRows) {
                GradeOptionBO option = new GradeOptionBO();
                option.setLabel(grade.getString("gradename"));
                option.setValue(grade.getString("gradename"));
                option.setScore(grade.getString("gradescore"));
                gradeOptions.add(option);
            }
        }
        data.put("gradeOptions", gradeOptions);

        // items in the scheme's row order, skipping items that no longer exist
        List<EvalDetailItemBO> detailItems = new ArrayList<>();
        DynamicObjectCollection itemRows = scheme.getDynamicObjectCollection("entryentity");
        if (itemRows != null) {
            for (DynamicObject itemRow : itemRows) {
                long itemId = DomainDataHelper.idOf(itemRow.get("evaluationitem"));
                DynamicObject item = itemId == 0L ? null : DomainDataHelper.loadById(ENTITY_ITEM, itemId);
                if (item == null) {
                    continue;
                }
                List<String> grades = new ArrayList<>();
                List<String> scores = new ArrayList<>();
                DynamicObjectCollection itemGrades = item.getDynamicObjectCollection("gradeentry");
                if (itemGrades != null) {
                    for (DynamicObject grade : itemGrades) {
                        grades.add(grade.getString("gradename"));
                        scores.add(grade.getString("gradescore"));
                    }
                }
                EvalDetailItemBO detail = new EvalDetailItemBO();
                detail.setId(String.valueOf(itemId));
                detail.setName(item.getString("name"));
                detail.setDesc(item.getString("description"));
                String weight = itemRow.getString("weight");
                detail.setWeight(weight == null ? "0" : weight);
                detail.setGrades(grades);
                detail.setScores(scores);
                detailItems.add(detail);
            }
        }
        data.put("evalDetailItems", detailItems);
        return data;
    }
}
