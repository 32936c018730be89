/*
 * Drives the edit form of an evaluation item so that its grade entry grid follows the chosen
 * capacity item. After data binding, the form only sets the lock state. When capacityitem changes,
 * the grid is cleared and refilled from that item: type 1 copies its left entry rows, and type 2
 * writes two fixed rows. While a capacity item is set, the grade name and definition columns are
 * disabled and the entry buttons are hidden. beforeDoOperation blocks row add/delete in that
 * state, and it blocks save or submit when two grade rows share a non-empty name. All state is
 * read from the form model; the plugin keeps no fields.
 */
package kd.tdc.oatr.formplugin.web.evaluateitem;

import com.google.common.collect.Maps;

import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.field.TextEdit;
import kd.bos.form.operate.FormOperate;
import kd.hr.hbp.common.constants.HRBaseConstants;
import kd.hr.hbp.common.util.HRObjectUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRDataBaseEdit;
import kd.tdc.oatr.common.constants.configure.EvaluationItemConstants;
import kd.tdc.oatr.common.utils.StringUtil;

/**
 * <p>
 * 评估要素编辑界面插件<br>
 * <pre>评估要素的编辑界面。</pre>
 * </p>
 */
public final class EvaluationItemEdit extends HRDataBaseEdit implements EvaluationItemConstants, HRBaseConstants {

    @Override
    public void afterBindData(EventObject e) {
        // Runs once the model is bound, so a record that already has a capacity item opens with
        // the grade area locked.
        super.afterBindData(e);

        // 清除编码字段的空值提示
        Map<String, Object> ctl = Maps.newHashMapWithExpectedSize(1);
        // Setting emptytip to null under the item key clears the placeholder tip of the number
        // control.
        HashMap<String, Object> itemMap = new HashMap<String, Object>();
        itemMap.put("emptytip", null);
        ctl.put("item", itemMap);
        this.getView().updateControlMetadata("number", ctl);

        // 根据能力项设置等级分组区域的编辑状态
        this.initGradeArea();
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);

        // Only capacityitem and gradename have handlers here. For gradename, the duplicate check
        // only shows a tip and its result is ignored, so the edit stays and the real block happens
        // at save or submit.
        String propName = e.getProperty().getName();
        if (HRStringUtils.equals("capacityitem", propName)) {
            // 能力项变更
            this.onCapacityItemChanged();
        } else if (HRStringUtils.equals("gradename", propName)) {
            // 等级名称重复校验
            this.checkGradeNameUniqueness();
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);

        // The operation key identifies which button or operation is running.
        FormOperate formOperate = (FormOperate) args.getSource();
        String operateKey = formOperate.getOperateKey();

        // Row add/delete is refused while a capacity item is set, matching the hidden entry
        // buttons. The save check below still runs on its own.
        if (this.isGradeEntryOperation(operateKey) && this.hasCapacityItem()) {
            // 拦截场景：有能力项，且操作为 addrow/deleterow → 阻止操作
            args.setCancel(true);
        }

        // Save and submit are both cancelled when a grade name repeats.
        if (StringUtil.anyMatchStr(operateKey, new String[] {"save", "submit"})
                && !this.checkGradeNameUniqueness()) {
            // 等级名称重复校验
            args.setCancel(true);
        }
    }

    /**
     * 根据能力项设置等级分组区域的编辑状态
     * <p>
     * 有能力项时：隐藏等级分组分录按钮，禁用等级名称和等级定义列编辑（等级评分可编辑）
     * 无能力项时：开放等级分组分录按钮，允许等级名称和等级定义列编辑
     */
    private void initGradeArea() {
        // Reads the bound capacity item so the column lock and the button visibility always take
        // the same value.
        boolean hasCapacityItem = this.hasCapacityItem();
        this.setGradeAreaEditable(!hasCapacityItem);
        this.setGradeEntryButtonsVisible(!hasCapacityItem);
    }

    /**
     * 能力项变更事件处理
     * <p>
     * 编码字段不可编辑时不处理
     * <p>
     * 有能力项时：删除等级分组现有分录行，按能力项描述类型填充新的等级分组，禁用等级名称和等级定义列，隐藏等级分组分录按钮
     * 无能力项时：删除等级分组现有分录行，开放等级分组分录按钮，允许等级名称和等级定义列编辑
     */
    private void onCapacityItemChanged() {
        TextEdit number = this.getView().getControl("number");
        // If the number field fails its edit-status check, the change is ignored, so the existing
        // grades are neither cleared nor refilled.
        if (!number.checkEditFieldStatus()) {
            return;
        }

        DynamicObject capacityItem = this.getCapacityItemDynObj();

        // 清空现有等级分组分录
        this.clearGradeEntry();

        // 根据能力项决定等级分组区域状态
        boolean hasCapacityItem = (capacityItem != null);
        if (hasCapacityItem) {
            // 从能力项填充等级分组
            this.fillGradesByCapacityItem(capacityItem);
        }
        // The lock is applied after filling so that the per-row loop in setGradeAreaEditable also
        // covers the rows just created.
        this.setGradeAreaEditable(!hasCapacityItem);
        this.setGradeEntryButtonsVisible(!hasCapacityItem);
    }

    /**
     * 根据能力项初始化等级分组编辑状态
     */
    private void initGradeAreaByCapacityItem() {
        DynamicObject capacityItem = this.getCapacityItemDynObj();
        if (capacityItem == null) {
            // 无能力项：保持默认状态
            return;
        }
        this.setGradeAreaEditable(false);
        this.setGradeEntryButtonsVisible(false);
    }

    /**
     * 从能力项填充等级分组
     * <p>
     * 按能力项的描述类型填充等级分组分录
     *
     * @param capacityItem 能力项动态对象
     */
    private void fillGradesByCapacityItem(DynamicObject capacityItem) {
        // The capacity item's type string decides how grades are built.
        String descType = capacityItem.getString("type");
        this.fillGradesFromCapacityItemData(capacityItem, descType);
    }

    /**
     * 从能力项数据填充等级分组
     * <p>
     * 描述类型为 1 时：从能力项分录中取出等级名称、等级定义，填入等级分组分录中
     * 描述类型为 2 时：填入“符合”“不符合”两行
     * <p>
     * 填充后刷新等级分组分录
     *
     * @param latestItem 能力项数据
     * @param descType   描述类型
     */
    private void fillGradesFromCapacityItemData(DynamicObject latestItem, String descType) {
        // All setValue calls run between beginInit and endInit. endInit sits in finally, so the
        // model always leaves init mode even if copying throws. The grid is then redrawn
        // explicitly with updateView.
        this.getModel().beginInit();
        try {
            if (HRStringUtils.equals("1", descType)) {
                DynamicObjectCollection leftEntries = latestItem.getDynamicObjectCollection("leftentryentity");
                if (null != leftEntries && !leftEntries.isEmpty()) {
                    // One new row is created per left entry, and entry i maps to newRows[i]. For
                    // example, 3 left entries give 3 grade rows. A null or empty collection, or a
                    // type other than 1 or 2, creates nothing.
                    int[] newRows = this.getModel().batchCreateNewEntryRow("gradeentry", leftEntries.size());
                    for (int i = 0; i < newRows.length; i++) {
                        DynamicObject entry = leftEntries.get(i);
                        this.getModel().setValue("gradename", entry.getLocaleString("grouprankname"), newRows[i]);
                        this.getModel().setValue("gradedefinition", entry.getLocaleString("groupsubdefinition"),
                            newRows[i]);
                    }
                }
            } else if (HRStringUtils.equals("2", descType)) {
                // Exactly two rows are created, with localized names and empty definitions.
                int[] newRows = this.getModel().batchCreateNewEntryRow("gradeentry", 2);
                this.getModel().setValue("gradename",
                    ResManager.loadKDString("符合", "EvaluationItemConstants_0", "tdc-oatr-common", new Object[0]),
                    newRows[0]);
                this.getModel().setValue("gradename",
                    ResManager.loadKDString("不符合", "EvaluationItemConstants_1", "tdc-oatr-common", new Object[0]),
                    newRows[1]);
            }
        } finally {
            this.getModel().endInit();
        }
        this.getView().updateView("gradeentry");
    }

    /**
     * 等级分组分录：等级名称不能重复
     *
     * @return true 等级名称无重复，false 有重复项
     */
    private boolean checkGradeNameUniqueness() {
        DynamicObjectCollection gradeEntries = this.getModel().getEntryEntity("gradeentry");
        // An empty grid counts as unique.
        if (gradeEntries == null || gradeEntries.isEmpty()) {
            return true;
        }
        Set<String> nameSet = new HashSet<>();
        for (DynamicObject entry : gradeEntries) {
            LocaleString name = entry.getLocaleString("gradename");
            String value = name.getLocaleValue();
            // Blank names are skipped, so several empty rows pass. Names are compared by
            // current-locale value and the check stops at the first repeat. For example,
            // "A","B","A" shows the tip at the third row and returns false.
            if (StringUtils.isNotEmpty(value)) {
                if (!nameSet.add(value)) {
                    this.getView().showTipNotification(
                        ResManager.loadKDString("等级名称不能重复。", "EvaluationItemEdit_0", "tdc-oatr-formplugin", new Object[0]));
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * 判断当前评估要素是否有关联能力项
     *
     * @return true 有能力项，false 无能力项
     */
    private boolean hasCapacityItem() {
        DynamicObject capacityItem = (DynamicObject) this.getModel().getValue("capacityitem");
        // Uses the same emptiness test as getCapacityItemDynObj, so both methods agree on whether
        // an item is set.
        return !HRObjectUtils.isEmpty(capacityItem);
    }

    /**
     * 获取当前能力项动态对象
     *
     * @return 能力项动态对象，无能力项返回 null
     */
    private DynamicObject getCapacityItemDynObj() {
        DynamicObject capacityItem = (DynamicObject) this.getModel().getValue("capacityitem");
        return HRObjectUtils.isEmpty(capacityItem) ? null : capacityItem;
    }

    /**
     * 清空等级分组现有全部分录行
     */
    private void clearGradeEntry() {
        int rowCount = this.getModel().getEntryRowCount("gradeentry");
        // Rows are deleted from the last index down so the remaining indices don't shift during
        // the loop.
        for (int i = rowCount - 1; i >= 0; i--) {
            this.getModel().deleteEntryRow("gradeentry", i);
        }
    }

    /**
     * 设置等级分组区域的编辑状态
     * <p>
     * 有能力项 - 控制字段（等级名称、等级定义）禁止录入，等级评分始终可录入
     * 无能力项 - 控制字段（等级名称、等级定义）允许录入
     *
     * @param editable true 允许录入，false 禁止录入
     */
    private void setGradeAreaEditable(boolean editable) {
        // 设置等级名称和等级定义列的表头字段权限
        this.getView().setEnable(editable, new String[] {"gradename", "gradedefinition"});
        // Grade score stays editable whether or not a capacity item is set.
        this.getView().setEnable(true, new String[] {"gradescore"});// 等级评分始终可编辑
        // 设置每行的字段编辑状态
        int rowCount = this.getModel().getEntryRowCount("gradeentry");
        // Column-level enabling does not reach rows that already exist, so each current row is set
        // too. Rows created after this call are not covered.
        for (int i = 0; i < rowCount; i++) {
            this.getView().setEnable(editable, i, new String[] {"gradename", "gradedefinition"});
        }
    }

    /**
     * 设置等级分组分录按钮的显隐
     * <p>
     * 有能力项 - 隐藏等级分组分录按钮
     * 无能力项 - 开放等级分组分录按钮
     *
     * @param visible true 显示按钮，false 隐藏按钮
     */
    private void setGradeEntryButtonsVisible(boolean visible) {
        EntryGrid entryGrid = this.getView().getControl("gradeentry");
        // Button visibility is changed only when the grade entry grid control resolves.
        if (entryGrid != null) {
            this.getView().setVisible(visible, new String[] {"newentry", "deleteentry", "moveentryup", "moveentrydown"});
        }
    }

    /**
     * 判断是否为等级分组分录增删操作
     *
     * @param operateKey 操作标识
     * @return true 表示为分录增删操作
     */
    private boolean isGradeEntryOperation(String operateKey) {
        // Exact match on the two entry operation keys only.
        return HRStringUtils.equals("addrow", operateKey) || HRStringUtils.equals("deleterow", operateKey);
    }
}
