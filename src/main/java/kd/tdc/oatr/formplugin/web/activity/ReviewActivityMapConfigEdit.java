/*
 * Edits the talent structure map configuration of a review activity, which is kept as rows of the
 * talentmapentry card entry, one map per row, each shown as a tab. Form events (new data, binding,
 * row add, delete and click) call helpers inherited from ReviewTalentMapConfigCommonEdit to
 * initialise a map row, record the clicked row and select a tab. The mapinteract operation does
 * one of three things: it refreshes the entry data, removes the maps copied from the activity
 * template, or reloads those maps from the template. Two page-cache flags let the bulk actions
 * tell the row add and delete handlers to skip their own per-row handling.
 */
package kd.tdc.oatr.formplugin.web.activity;

import com.google.common.collect.Lists;

import java.util.Date;
import java.util.EventObject;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.RowDataEntity;
import kd.bos.entity.datamodel.events.AfterAddRowEventArgs;
import kd.bos.entity.datamodel.events.AfterDeleteRowEventArgs;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.property.EntryProp;
import kd.bos.form.cardentry.CardEntry;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClientCallBackEvent;
import kd.bos.form.operate.FormOperate;
import kd.hr.hbp.business.util.HRBaseDataConfigUtil;
import kd.hr.hbp.common.constants.history.HisModelDataStatusEnum;
import kd.hr.hbp.common.util.HRDyObjectPropUtil;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.sdk.hr.hbp.business.helper.history.HisModelServiceHelper;
import kd.tdc.oatr.bussiness.domain.baseconfig.service.ReviewActivityTplQueryService;
import kd.tdc.oatr.common.constants.enums.TalentMapPageSourceTypeEnum;

import org.apache.commons.lang.StringUtils;

/**
 * 考核活动人才结构分析配置编辑插件
 */
public final class ReviewActivityMapConfigEdit extends ReviewTalentMapConfigCommonEdit
    implements RowClickEventListener {

  /**
   * Action names arrive as the interactAction option of the mapinteract operation and are matched
   * in interactAction.
   */
  public static final String CLIENT_ACTION_CLEAN_TALENT_MAP_DATA = "cleanTalentMapData";
  public static final String CLIENT_ACTION_UPDATE_TEMPLATE_TALENT_MAP_DATA =
      "updateTemplateTalentMapData";
  /**
   * Page-cache flags that hold "1" while a bulk action runs; the matching afterDeleteRow or
   * afterAddRow handler removes the flag and returns early.
   */
  private static final String CACHE_IS_CLEAN_TALENT_MAP = "iscleantalentmap";
  private static final String CACHE_IS_UPDATE_TPL_TALENT_MAP = "isupdatetpltalentmap";

  @Override
  public void registerListener(EventObject evt) {
    super.registerListener(evt);
    // Registering here is what makes entryRowClick receive clicks on map rows.
    CardEntry mapEntry = this.getControl("talentmapentry");
    mapEntry.addRowClickListener(this);
  }

  @Override
  public void afterCreateNewData(EventObject evt) {
    super.afterCreateNewData(evt);
    // 初始化默认结构图
    int defaultTalentMapRow = this.createNewDefaultTalentMap();
    // A new activity starts with one map row, initialised as the default map.
    this.initNewTalentMapData(defaultTalentMapRow, true);
  }

  @Override
  public void beforeBindData(EventObject evt) {
    super.beforeBindData(evt);
    // 设置结构图的名称
    this.setTalentMapTabName();
    // 默认选中默认结构图
    int defaultMapRow = this.getDefaultTalentMapRow();
    this.selectTalentMapTab(defaultMapRow);
  }

  @Override
  public void afterBindData(EventObject e) {
    super.afterBindData(e);
    this.setInitTalentMapDataChange();
  }

  @Override
  public void clientCallBack(ClientCallBackEvent e) {
    super.clientCallBack(e);
    String actionName = e.getName();
    // Sent by the client when the current map's dimensions must be rebuilt; the dimension entry is
    // cleared first so reselecting the tab starts from an empty dimension entry.
    if (actionName.equals("refreshCurrentMapDim")) {
      // 先删除维度分录的数据，再清空结构图数据
      this.deleteEntryDimension();
      // 获取当前选中结构图，刷新选中结构图的数据
      int clickCurrentRow = this.getCurrentClickRow();
      this.selectTalentMapTab(clickCurrentRow);
    }
  }

  @Override
  public void beforeDoOperation(BeforeDoOperationEventArgs args) {
    super.beforeDoOperation(args);
    FormOperate operate = (FormOperate) args.getSource();
    String operateKey = operate.getOperateKey();
    // 保存和提交校验数据
    if (operateKey.equals("save") || operateKey.equals("submit")) {
      this.beforeSaveAndSubmit();
    }

    // 结构图交互操作：获取自定义参数
    if (HRStringUtils.equals(operateKey, "mapinteract")) {
      // The action name travels as an operation option rather than as a form field, so it is read
      // from the option and dispatched before the operation runs.
      OperateOption option = operate.getOption();
      String actionName = option.getVariableValue("interactAction");
      this.interactAction(actionName);
    }
  }

  @Override
  public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
    super.afterDoOperation(afterDoOperationEventArgs);
    // 刷新考核活动人才结构分析配置
    String operateKey = afterDoOperationEventArgs.getOperateKey();
    if (operateKey.equals("save") || operateKey.equals("submit")) {
      if (afterDoOperationEventArgs.getOperationResult().isSuccess()) {
        // Reloads the form only when save or submit succeeded, so a failed save leaves the user's
        // edits on screen.
        this.getView().invokeOperation("refresh");
      }
    }
    // 人才结构图交互操作后处理
    if (StringUtils.equals(afterDoOperationEventArgs.getOperateKey(), "mapinteract")) {
      String formId = this.getView().getFormShowParameter().getFormId();
      // The auditcheck flag configured for this form decides whether the status is left to the
      // audit flow.
      boolean audit = this.isNeedAudit(formId);
      // 需要审核流程的，不修改状态
      if (audit) {
        return;
      }
      // 普通类型操作成功后，状态改为暂存
      if(this.isCommonType()){
        OperationResult operationResult = afterDoOperationEventArgs.getOperationResult();
        if(operationResult.isSuccess()){
          // "A" is the status value the comment above calls 暂存; it is set only after a successful
          // interaction on a common-type record.
          this.getModel().setValue("status", "A");
        }
      }
    }
  }

  /**
   * Returns true for any model that does not inherit the history-model template. For one that
   * does, it returns true only when the record is the current version and its data status is the
   * temporary status or empty, so older versions never get their status changed.
   */
  private boolean isCommonType() {
    String modelNumber = this.getModel().getDataEntity().getDataEntityType().getName();
    boolean inheritHisModelTemplate = HisModelServiceHelper.isInheritHisModelTemplate(modelNumber);

    if (inheritHisModelTemplate) {
      // 历史模型：当前版本且为暂存或无数据状态
      Boolean isCurrentVersion = (Boolean)this.getModel().getValue("iscurrentversion");
      String dataStatus = (String)this.getModel().getValue("datastatus");

      return isCurrentVersion && (HRStringUtils.equals(dataStatus, HisModelDataStatusEnum.TEMP.getStatus()) || HRStringUtils.isEmpty(dataStatus));
    }
    return true;
  }

  private boolean isNeedAudit(String formId) {
    // Reads the base-data status settings configured for the given form id and returns their
    // auditcheck flag.
    Map<String, Object> status = HRBaseDataConfigUtil.getStatus(formId);
    return (boolean)status.get("auditcheck");
  }

  /**
   * The action names are distinct, so at most one branch runs per call, and an unknown name does
   * nothing.
   */
  private void interactAction(String actionName) {
    if (HRStringUtils.equals(actionName, "actionUpdateTalentMapData")) {
      this.updateTalentMapEntryData();
    }
    if (HRStringUtils.equals(actionName, CLIENT_ACTION_CLEAN_TALENT_MAP_DATA)) {
      // 存储缓存，删除分录数据，清除缓存参数，设置选中行数
      this.getPageCache().put(CACHE_IS_CLEAN_TALENT_MAP, "1");
      this.cleanTalentMapConfigData();
    }
    if (HRStringUtils.equals(actionName, CLIENT_ACTION_UPDATE_TEMPLATE_TALENT_MAP_DATA)) {
      // 存储缓存，删除分录数据，清除缓存参数，设置选中行数
      this.getPageCache().put(CACHE_IS_UPDATE_TPL_TALENT_MAP, "1");
      this.updateTalentMapConfigData();
    }
  }

  @Override
  public void afterAddRow(AfterAddRowEventArgs evt) {
    super.afterAddRow(evt);
    EntryProp entryProp = evt.getEntryProp();
    String name = entryProp.getName();
    if (name.equals("talentmapentry")) {
      // The flag is consumed by the first talentmapentry add after it is set, and that add skips
      // both initialisation and tab selection.
      String isUpdateTplTalentMap = this.getPageCache().get(CACHE_IS_UPDATE_TPL_TALENT_MAP);
      if (HRStringUtils.equals(isUpdateTplTalentMap, "1")) {
        this.getPageCache().remove(CACHE_IS_UPDATE_TPL_TALENT_MAP);
        return;
      }
      // 初始化新结构图
      RowDataEntity[] rowDataEntities = evt.getRowDataEntities();
      // Only the first added row is initialised. Example: adding to an empty entry gives index 0,
      // which becomes the default map, while a third map gets index 2 and is not default.
      int currentRowIndex = rowDataEntities[0].getRowIndex();
      // 第一行为默认结构图
      boolean isDefault = currentRowIndex == 0;
      this.initNewTalentMapData(currentRowIndex, isDefault);
      // 记录点击的分录行数
      this.recordCurrentClickRow(currentRowIndex);
      // 设置结构图选中状态和维度卡片显示
      int clickCurrentRow = this.getCurrentClickRow();
      this.selectTalentMapTab(clickCurrentRow);
    }
  }

  @Override
  public void afterDeleteRow(AfterDeleteRowEventArgs e) {
    super.afterDeleteRow(e);
    EntryProp entryProp = e.getEntryProp();
    String name = entryProp.getName();
    if (name.equals("talentmapentry")) {
      String isCleanTalentMap = this.getPageCache().get(CACHE_IS_CLEAN_TALENT_MAP);
      if (HRStringUtils.equals(isCleanTalentMap, "1")) {
        // 清除缓存参数
        this.getPageCache().remove(CACHE_IS_CLEAN_TALENT_MAP);
        return;
      }
      // 获取默认结构图所在行
      int row = this.getDefaultTalentMapRow();
      // 设置结构图选中状态和维度卡片显示
      this.selectTalentMapTab(row);
    }
  }

  /**
   * 分录行点击
   */
  @Override
  public void entryRowClick(RowClickEvent evt) {
    EntryGrid source = (EntryGrid) evt.getSource();
    String key = source.getKey();
    if (key.equals("talentmapentry")) {
      // 获取分录的行数
      int row = evt.getRow();
      // A row of -1 means the click hit no row, so the default map's tab is shown instead.
      if (row == -1) {
        row = this.getDefaultTalentMapRow();
      }
      // 记录点击的分录行数
      this.recordCurrentClickRow(row);
      // 设置结构图选中状态和维度卡片显示
      int clickCurrentRow = this.getCurrentClickRow();
      this.selectTalentMapTab(clickCurrentRow);
    }
  }

  @Override
  public String getTalentMapSourceType() {
    // Tells the shared parent logic which page source type this form is.
    return TalentMapPageSourceTypeEnum.ACTIVITY.getNumber();
  }

  /**
   * 清除结构图配置数据
   */
  private void cleanTalentMapConfigData() {
    // Removes every map copied from the template, recognised by a non-zero entrysourceid, and
    // keeps maps added by hand, whose entrysourceid is 0.
    DynamicObjectCollection mapEntryEntity = this.getModel().getDataEntity(true).getDynamicObjectCollection("talentmapentry");

    List<Integer> cleanMapEntryRows = Lists.newArrayList();
    for (int i = 0; i < mapEntryEntity.size(); i++) {
      DynamicObject mapEntry = mapEntryEntity.get(i);
      long entrySourceId = mapEntry.getLong("entrysourceid");
      // 非模版带出的结构图不进行操作
      if (entrySourceId != 0) {
        cleanMapEntryRows.add(i);
      }
    }
    if (cleanMapEntryRows.isEmpty()) {
      this.getPageCache().remove(CACHE_IS_CLEAN_TALENT_MAP);
      return;
    }

    // 清除结构图数据
    int[] deleteRows = cleanMapEntryRows.stream().mapToInt(Integer::intValue).toArray();
    this.getModel().deleteEntryRows("talentmapentry", deleteRows);

    // 如果没有结构图数据，初始化默认结构图
    mapEntryEntity = this.getModel().getDataEntity(true).getDynamicObjectCollection("talentmapentry");
    if (mapEntryEntity.isEmpty()) {
      // If every map came from the template, the entry is rebuilt with one default map. The add
      // flag makes any afterAddRow raised by that creation return early, since the next lines
      // initialise and select the row.
      this.getPageCache().put(CACHE_IS_UPDATE_TPL_TALENT_MAP, "1");
      this.resetTalentMapTabNumber();
      // 初始化默认结构图
      int newDefaultTalentMapRow = this.createNewDefaultTalentMap();
      this.initNewTalentMapData(newDefaultTalentMapRow, true);
      this.selectTalentMapTab(newDefaultTalentMapRow);
      return;
    }

    int defaultTalentMapRow = this.getDefaultTalentMapRow();
    if (defaultTalentMapRow == -1) {
      // A remaining map must be default. Example: rows with entrysourceid 0, 5 and 7, with the
      // default on row 1, lose rows 1 and 2. That leaves row 0 with no default, so row 0 is marked
      // default before its tab is selected.
      this.getModel().setValue("isdefaultmap", true, 0);
    }
    this.selectTalentMapTab(0);
  }

  /**
   * 更新结构图配置数据
   */
  private void updateTalentMapConfigData() {
    ReviewActivityTplQueryService activityTplQueryService = new ReviewActivityTplQueryService();

    // 先删除结构图配置分录中的数据
    this.getModel().deleteEntryData("talentmapentry");

    // 查询活动模版的结构图配置
    DynamicObject activityTemplate = (DynamicObject) this.getModel().getDataEntity().get("activitytemplate");
    // The template comes from this record's activitytemplate reference, and the query returns that
    // template's map configuration.
    Long templateId = HRDyObjectPropUtil.getId(activityTemplate);
    DynamicObject actTemplate = activityTplQueryService.getReviewActivityTplTalentMapConfig(templateId);

    // 批量新增结构图配置分录
    DynamicObjectCollection tplTalentMapEntry = actTemplate.getDynamicObjectCollection("talentmapentry");
    // An empty template leaves the entry empty, because all rows, including manual ones, were
    // already deleted above.
    if (tplTalentMapEntry.isEmpty()) {
      this.getPageCache().remove(CACHE_IS_UPDATE_TPL_TALENT_MAP);
      return;
    }

    // New row i receives template row i, since one row is created per template row and both are
    // walked by the same index.
    int[] newEntryRows = this.getModel().batchCreateNewEntryRow("talentmapentry", tplTalentMapEntry.size());
    // 将模版的结构图数据写入新分录行
    for (int i = 0; i < newEntryRows.length; i++) {
      DynamicObject tplMapEntryRow = tplTalentMapEntry.get(i);
      // 设置分录新数据的操作
      int row = newEntryRows[i];
      // 引用策略
      String referStrategy = tplMapEntryRow.getString("referstrategy");
      this.getModel().setValue("referstrategy", referStrategy, row);

      // 是否默认地图
      boolean isDefaultMap = tplMapEntryRow.getBoolean("isdefaultmap");
      this.getModel().setValue("isdefaultmap", isDefaultMap, row);

      // 锁定默认地图
      boolean isDefaultMapLock = tplMapEntryRow.getBoolean("isdefaultmaplock");
      this.getModel().setValue("isdefaultmaplock", isDefaultMapLock, row);

      // 网格模板
      long gridTemplateId = HRDyObjectPropUtil.getId(tplMapEntryRow.getDynamicObject("gridtemplate"));
      this.getModel().setValue("gridtemplate", gridTemplateId, row);

      // 锁定网格模板
      boolean isGridTemplateLock = tplMapEntryRow.getBoolean("isgridtemplatelock");
      this.getModel().setValue("isgridtemplatelock", isGridTemplateLock, row);

      // x轴维度
      long xAxisDimId = HRDyObjectPropUtil.getId(tplMapEntryRow.getDynamicObject("xaxisdim"));
      this.getModel().setValue("xaxisdim", xAxisDimId, row);

      // 锁定x轴维度
      boolean isxAxisDimLock = tplMapEntryRow.getBoolean("isxaxisdimlock");
      this.getModel().setValue("isxaxisdimlock", isxAxisDimLock, row);

      // y轴维度
      long yAxisDimId = HRDyObjectPropUtil.getId(tplMapEntryRow.getDynamicObject("yaxisdim"));
      this.getModel().setValue("yaxisdim", yAxisDimId, row);

      // 锁定y轴维度
      boolean isyAxisDimLock = tplMapEntryRow.getBoolean("isyaxisdimlock");
      this.getModel().setValue("isyaxisdimlock", isyAxisDimLock, row);

      // 卡片维度
      DynamicObjectCollection perCardDims = tplMapEntryRow.getDynamicObjectCollection("percarddim");
      this.getModel().setValue("percarddim", perCardDims, row);

      // 锁定卡片维度
      boolean isPerCardDimLock = tplMapEntryRow.getBoolean("ispercarddimlock");
      this.getModel().setValue("ispercarddimlock", isPerCardDimLock, row);

      // 结构图配置标签
      String talentMapConfig = tplMapEntryRow.getString("talentmapconfig_tag");
      this.getModel().setValue("talentmapconfig_tag", talentMapConfig, row);

      // 网格模板选择日期
      Date gridTplSelectTime = tplMapEntryRow.getDate("gridtplselecttime");
      this.getModel().setValue("gridtplselecttime", gridTplSelectTime, row);

      // The template row id is stored in entrysourceid; a non-zero value is how
      // cleanTalentMapConfigData later recognises maps that came from the template.
      long sourceId = HRDyObjectPropUtil.getId(tplMapEntryRow);
      this.getModel().setValue("entrysourceid", sourceId, row);
    }

    // 更新结构图页签和选中状态
    this.resetTalentMapTabNumber();
    this.setTalentMapTabName();
    int currentRowIndex = this.getModel().getEntryCurrentRowIndex("talentmapentry");
    // With no current row (-1), the row flagged isdefaultmap is selected instead.
    if (currentRowIndex == -1) {
      currentRowIndex = this.getDefaultTalentMapRow();
    }

    this.selectTalentMapTab(currentRowIndex);
  }
}
