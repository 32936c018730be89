/*
 * Edits a list of questionnaire configuration rows in a dialog. Rows are loaded from the JSON in
 * the custom parameter configData, and the user toggles show, edit and required for each row. OK
 * returns the rows as JSON to the parent. Preview opens oatr_superiorevalaggre modally with the
 * same JSON plus dimension and scheme data read from the parent. The three flags form a chain:
 * required needs edit, and edit needs show. propertyChanged and the load pass both keep this rule
 * by clearing and disabling the lower flags. The original JSON is kept in the page cache so that
 * collectConfigData can copy refId back by row position.
 */
package kd.tdc.oatr.formplugin.web.activity.template;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.TypeReference;
import com.alibaba.fastjson.parser.Feature;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRDynamicFormBasePlugin;
import kd.tdc.oatr.common.bo.questionnaire.QuestionnaireConfigItem;
import kd.tdc.oatr.common.enums.DataSourceEnum;

/**
 * 问卷确认信息配置弹窗插件
 * <p>
 * 展示内容列表，支持配置是否展示/是否可编辑/是否必填，并提供调查表预览功能。
 * </p>
 */
public final class QuestionnaireConfigPlugin extends HRDynamicFormBasePlugin {

    @Override
    public void afterBindData(EventObject evt) {
        super.afterBindData(evt);
        // 从 formShowParameter 获取已有配置数据并加载
        loadConfigData();
    }

    /**
     * 字段值变化时处理联动逻辑
     */
    @Override
    public void propertyChanged(PropertyChangedArgs evt) {
        super.propertyChanged(evt);
        String propertyName = evt.getProperty().getName();
        // Only the first entry of the change set is handled; its row index picks the entry row
        // that is read and updated.
        int rowIndex = evt.getChangeSet()[0].getRowIndex();

        if ("isshow".equals(propertyName)) {
            // 是否展示字段变化
            boolean isShow = (boolean) this.getModel().getValue("isshow", rowIndex);
            // Turning show off clears edit and required, so a hidden row can never be saved as
            // editable or required.
            if (!isShow) {
                // 不展示时，自动取消可编辑和必填
                this.getModel().setValue("isedit", false, rowIndex);
                this.getModel().setValue("ismustinput", false, rowIndex);
            }
            // 禁用/启用是否可编辑和是否必填
            this.getView().setEnable(isShow, rowIndex, new String[]{"isedit"});
            // Required stays enabled only when the row is both shown and editable. Example: show
            // true and edit false leaves isedit enabled but ismustinput disabled.
            this.getView().setEnable(isShow && (boolean) this.getModel().getValue("isedit", rowIndex),
                    rowIndex, new String[]{"ismustinput"});
        }
        if ("isedit".equals(propertyName)) {
            // 是否可编辑字段变化
            boolean isEdit = (boolean) this.getModel().getValue("isedit", rowIndex);
            // Turning edit off clears required. Turning edit back on re-enables required but
            // leaves it unchecked.
            if (!isEdit) {
                // 不可编辑时，取消必填
                this.getModel().setValue("ismustinput", false, rowIndex);
            }
            // 禁用/启用是否必填
            this.getView().setEnable(isEdit, rowIndex, new String[]{"ismustinput"});
        }
    }

    /**
     * 按钮操作后处理
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
        String operateKey = afterDoOperationEventArgs.getOperateKey();

        // The three keys are tested independently, but at most one can match a given operation.
        if ("btnok".equals(operateKey)) {
            // 确定按钮：收集数据并返回父页面
            confirmAndClose();
        }
        if ("btncancel".equals(operateKey)) {
            // 取消按钮：直接关闭弹窗
            this.getView().close();
        }
        if ("preview".equals(operateKey)) {
            // 调查表预览按钮：收集当前配置并打开预览弹窗
            openQuestionnairePreview();
        }
    }

    /**
     * 从 formShowParameter 加载已有配置数据
     */
    private void loadConfigData() {
        FormShowParameter showParameter = this.getView().getFormShowParameter();
        String configJson = (String) showParameter.getCustomParam("configData");

        // With no configData, no rows are loaded and nothing is cached, so collectConfigData later
        // sets no refId.
        if (HRStringUtils.isEmpty(configJson)) {
            return;
        }

        List<QuestionnaireConfigItem> items = JSON.parseObject(configJson,
                new TypeReference<List<QuestionnaireConfigItem>>() {
                }, new Feature[0]);

        if (items == null || items.isEmpty()) {
            return;
        }

        // 缓存已有配置到 pageCache
        this.getPageCache().put("configData", configJson);

        // 逐行创建并填充数据
        DynamicObjectCollection entry = this.getModel().getEntryEntity("entryentity");
        // 先清空已有行
        entry.clear();
        // 使用 beginInit/endInit 批量创建
        this.getModel().beginInit();
        for (int i = 0; i < items.size(); i++) {
            QuestionnaireConfigItem item = items.get(i);
            // Each new row is appended at index i, which the following setValue calls rely on.
            this.getModel().createNewEntryRow("entryentity");
            this.getModel().setValue("content", item.getContentName(), i);
            this.getModel().setValue("type", item.getContentType(), i);
            this.getModel().setValue("datasource", item.getDataSource(), i);
            // 外部系统和目标绩效数据来源固定不可编辑不可必填
            if (isFixedDataSource(item.getDataSource())) {
                this.getModel().setValue("isedit", false, i);
                this.getModel().setValue("ismustinput", false, i);
            } else {
                this.getModel().setValue("isedit", item.isEditable(), i);
                this.getModel().setValue("ismustinput", item.isMustInput(), i);
            }
            this.getModel().setValue("isshow", item.isShow(), i);
        }
        // The flags are set during model init, so the enable state is applied by the loop below
        // rather than left to propertyChanged.
        this.getModel().endInit();

        // 遍历每行，根据 isshow 同步禁用 isedit 和 ismustinput
        for (int i = 0; i < items.size(); i++) {
            // Re-applies the flag chain to loaded data. Example: a row stored with isshow false
            // and isedit true ends with both flags cleared and both checkboxes disabled.
            boolean isShow = (boolean) this.getModel().getValue("isshow", i);
            boolean isEdit = (boolean) this.getModel().getValue("isedit", i);
            if (!isShow) {
                this.getModel().setValue("isedit", false, i);
                this.getModel().setValue("ismustinput", false, i);
            } else if (!isEdit) {
                // 不可编辑时，强制必填为false
                this.getModel().setValue("ismustinput", false, i);
            }
            this.getView().setEnable(isShow && !isFixedDataSource(items.get(i).getDataSource()), i, new String[]{"isedit"});
            this.getView().setEnable(isShow && isEdit, i, new String[]{"ismustinput"});
        }

        // Pushes the rebuilt rows and their enable states to the client grid.
        this.getView().updateView("entryentity");
    }

    /**
     * 确定按钮：收集数据，returnDataToParent + close
     */
    private void confirmAndClose() {
        List<QuestionnaireConfigItem> items = collectConfigData();
        String configJson = JSON.toJSONString(items);
        // The parent receives the rows as a single JSON string, in the same shape that
        // loadConfigData parses.
        this.getView().returnDataToParent(configJson);
        this.getView().close();
    }

    /**
     * 打开调查表预览弹窗
     * <p>
     * 收集父页面维度配置方案数据和当前配置数据，作为参数打开预览弹窗。
     * </p>
     */
    private void openQuestionnairePreview() {
        // 获取父页面（评议活动）实例
        IFormView parentView = this.getView().getParentView();
        // With no parent view, the preview is silently not opened.
        if (parentView == null) {
            return;
        }

        // 收集父页面维度配置方案数据
        DynamicObjectCollection dimensionEntry = parentView.getModel().getEntryEntity("dimesionentry");
        // Dimension rows without a reviewdimension are skipped. A missing evaluation scheme
        // becomes empty strings for schemeId and dataSource, and ids are sent as strings.
        List<Map<String, Object>> dimSchemeList = new ArrayList<>();
        for (DynamicObject dimEntry : dimensionEntry) {
            DynamicObject reviewDimension = dimEntry.getDynamicObject("reviewdimension");
            DynamicObject evaluationScheme = dimEntry.getDynamicObject("evaluationscheme");
            if (reviewDimension == null) {
                continue;
            }
            // Capacity 4 matches the four keys put into each map.
            Map<String, Object> dimInfo = new HashMap<>(4);
            dimInfo.put("dimId", String.valueOf(reviewDimension.getLong("id")));
            dimInfo.put("dimName", reviewDimension.getString("name"));
            dimInfo.put("schemeId", evaluationScheme != null ? String.valueOf(evaluationScheme.getLong("id")) : "");
            dimInfo.put("dataSource", evaluationScheme != null ? evaluationScheme.getString("datasource") : "");
            dimSchemeList.add(dimInfo);
        }

        // 收集当前配置数据
        List<QuestionnaireConfigItem> configItems = collectConfigData();
        // The preview receives the current unsaved grid state, not the configData this dialog was
        // opened with.
        String configDataJson = JSON.toJSONString(configItems);

        // 构建预览参数
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId("oatr_superiorevalaggre");
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        showParameter.setCustomParam("dimSchemeData", JSON.toJSONString(dimSchemeList));
        showParameter.setCustomParam("configData", configDataJson);
        // isPreview is passed as the string "true", not as a boolean.
        showParameter.setCustomParam("isPreview", "true");

        // 打开预览弹窗
        this.getView().showForm(showParameter);
    }

    /**
     * 收集配置数据
     * <p>
     * 遍历分录实体，收集每行数据并与原始 refId 匹配。
     * </p>
     *
     * @return 配置项列表
     */
    private List<QuestionnaireConfigItem> collectConfigData() {
        DynamicObjectCollection entry = this.getModel().getEntryEntity("entryentity");

        // 读取已有配置的 refId 列表（用于保留 refId）
        String cachedJson = this.getPageCache().get("configData");
        List<QuestionnaireConfigItem> originalItems = null;
        if (HRStringUtils.isNotEmpty(cachedJson)) {
            originalItems = JSON.parseObject(cachedJson,
                    new TypeReference<List<QuestionnaireConfigItem>>() {
                    }, new Feature[0]);
        }

        List<QuestionnaireConfigItem> items = new ArrayList<>(entry.size());
        for (int i = 0; i < entry.size(); i++) {
            QuestionnaireConfigItem item = new QuestionnaireConfigItem();
            item.setContentName((String) this.getModel().getValue("content", i));
            item.setContentType((String) this.getModel().getValue("type", i));
            item.setDataSource((String) this.getModel().getValue("datasource", i));
            item.setShow((boolean) this.getModel().getValue("isshow", i));
            item.setEditable((boolean) this.getModel().getValue("isedit", i));
            item.setMustInput((boolean) this.getModel().getValue("ismustinput", i));

            // 保留原始 refId
            if (originalItems != null && i < originalItems.size()) {
                item.setRefId(originalItems.get(i).getRefId());
            }

            items.add(item);
        }

        return items;
    }

    /** External-system and target-performance rows are fixed: never editable, never required. */
    private static boolean isFixedDataSource(String dataSource) {
        return DataSourceEnum.EXTERNAL_SYSTEM.getValue().equals(dataSource)
                || DataSourceEnum.TARGET_PERF.getValue().equals(dataSource);
    }
}
