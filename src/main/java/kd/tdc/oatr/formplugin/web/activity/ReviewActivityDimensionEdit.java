/*
 * Form plugin logic for the dimension entry "dimesionentry" of a review activity form. It adds
 * dimension rows from a filtered picker list and limits the evaluation-scheme picker to the row's
 * dimension. It fills the scheme name and, for in-progress activities, the evaluation items, and
 * it opens the questionnaire configuration and preview dialogs. Deleting rows takes two rounds:
 * beforeDoOperation cancels the delete, checks whether the grid map entry "talentmapentry"
 * references or locks the selected dimensions, and asks for confirmation, while confirmCallBack
 * either re-invokes the delete or removes the rows itself. The two rounds share state through the
 * page cache keys selectRows, delLockDimIds, dimNumNameMap and deleteDimIds.
 */
package kd.tdc.oatr.formplugin.web.activity;

import com.alibaba.fastjson.JSON;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.Save;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.TextEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.operate.formop.DeleteEntry;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.util.CollectionUtils;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRCollUtil;
import kd.hr.hbp.common.util.HRDyObjectPropUtil;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRDataBaseEdit;
import kd.tdc.oatr.bussiness.domain.activity.service.QuestionnaireConfigService;
import kd.tdc.oatr.bussiness.domain.baseconfig.service.EvaluationSchemeQueryService;
import kd.tdc.oatr.common.bo.questionnaire.QuestionnaireConfigItem;
import kd.tdc.oatr.common.constants.enums.ActivityStatusEnum;
import kd.tdc.oatr.common.utils.PropUtils;
import kd.tdc.tdcs.bussiness.application.formservice.FormCommonService;

import org.apache.commons.lang3.tuple.Pair;

public final class ReviewActivityDimensionEdit extends HRDataBaseEdit
        implements BeforeF7SelectListener {

  /**
   * Maps a delete operation key to the entry grid it acts on; beforeDoOperation uses it to
   * recognise the delete, and confirmCallBack uses the same map to recognise the confirm callback
   * id, which is set to the operation key.
   */
  private static final Map<String, String> DELETE_ENTRY = ImmutableMap.of("deleteentrydim",
      "dimesionentry");
  public static final String ADVCONBARITEM_NEWENTRYDIM = "advconbaritem_newentrydim";
  public static final String ADVCONBARITEM_DELENTRYDIM = "advconbaritem_delentrydim";
  public static final String ADVCONTOOLBARAPDIM = "advcontoolbarap3";
  /**
   * Review group data source used by the collaborator permission checks: a user may act only if
   * some review group of this activity lists them as a collaborator with colstatus "1".
   */
  private static final HRBaseServiceHelper REVIEWGROUP_REPOSITORY = new HRBaseServiceHelper(
      "oatr_reviewgroup");

  @Override
  public void registerListener(EventObject evt) {
    super.registerListener(evt);
    ((BasedataEdit) getControl("evaluationscheme")).addBeforeF7SelectListener(this);
    // Toolbar item clicks come through itemClick, where the collaborator permission warning is
    // shown; plain button clicks come through click.
    this.addItemClickListeners(new String[] {ADVCONTOOLBARAPDIM, "advcontoolbarap"});
    this.addClickListeners(new String[] {ADVCONBARITEM_NEWENTRYDIM, ADVCONBARITEM_DELENTRYDIM});
  }

  @Override
  public void click(EventObject evt) {
    super.click(evt);
    String key = ((Control) evt.getSource()).getKey();
    // The add and delete buttons only start an action; adding finishes in closedCallBack and
    // deleting finishes in beforeDoOperation and confirmCallBack.
    if (ADVCONBARITEM_NEWENTRYDIM.equals(key)) {
      newEntry();
    }
    if (ADVCONBARITEM_DELENTRYDIM.equals(key)) {
      deleteEntry();
    }
  }

  @Override
  public void itemClick(ItemClickEvent evt) {
    super.itemClick(evt);
    String itemKey = evt.getItemKey();
    // Runs only on the collaborative activity form, and only for the add or delete dimension
    // items; on any other form or item nothing is checked here.
    if ("oatr_colreviewactivity"
        .equals(this.getView().getFormShowParameter().getFormId())
        && (HRStringUtils.equals(itemKey, ADVCONBARITEM_NEWENTRYDIM) || HRStringUtils.equals(itemKey, ADVCONBARITEM_DELENTRYDIM))) {
      QFilter userQFilter = new QFilter("entryentity.collaborator", "=",
          RequestContext.get().getCurrUserId());
      QFilter statusQFilter = new QFilter("entryentity.colstatus", "=", "1");
      Long activityId = this.getModel().getDataEntity().getLong("id");
      QFilter activityQF = new QFilter("reviewactivity.id", "=", activityId);
      // All three filters must match one review group row, so a user who is a collaborator on a
      // different activity, or whose colstatus is not "1", gets the message.
      if (!REVIEWGROUP_REPOSITORY.isExists(new QFilter[] {userQFilter, statusQFilter, activityQF})) {
        this.getView().showConfirm(ResManager.loadKDString("你的权限已发生变更，无法继续操作，请刷新或重新打开页面。",
            "ReviewActivityDimensionEdit_6", "tdc-oatr-formplugin", new Object[0]),
            MessageBoxOptions.None);

      }
    }
  }

  @Override
  public void beforeDoOperation(BeforeDoOperationEventArgs args) {
    super.beforeDoOperation(args);

    final AbstractOperate source = (AbstractOperate) args.getSource();
    // The questionnaire operations are cancelled so the platform does nothing further; the plugin
    // opens its own modal dialogs instead.
    if (HRStringUtils.equals(source.getOperateKey(), "questionnaire_config")) {
      args.setCancel(true);
      openQuestionnaireConfigDialog();
      return;
    }
    if (HRStringUtils.equals(source.getOperateKey(), "preview")) {
      args.setCancel(true);
      openQuestionnairePreviewDialog();
      return;
    }
    if (source instanceof DeleteEntry) {

      DeleteEntry deleteEntry = (DeleteEntry) source;
      OperateOption option = deleteEntry.getOption();
      String opKey = deleteEntry.getOperateKey();
      // Delete operations whose key is not in DELETE_ENTRY leave this method at once and run
      // normally.
      String entryKey = DELETE_ENTRY.get(opKey);
      if (HRStringUtils.isEmpty(entryKey)) {
        return;
      }

      EntryGrid entryGrid = (EntryGrid) this.getView().getControl(entryKey);
      int[] selectRows = entryGrid.getSelectRows();
      // The selected row indexes are cached now because the map-reference confirmation path reads
      // them later in confirmCallBack, when the grid selection is no longer available in this
      // event.
      this.getPageCache().put("selectRows", SerializationUtils.toJsonString(selectRows));
      int size = selectRows.length;
      Map<String, String> variables = option.getVariables();
      // 已经进行人才地图相关校验后不做校验进行删除操作
      if (variables.containsKey(opKey)) {
        return;
      }
      // A true result means no selected dimension is used by the grid map, or no row is selected,
      // so a plain count confirmation is shown here; false means checkTalentMapDimensionIsSelected
      // has already shown its own map confirmation.
      boolean isPass = checkTalentMapDimensionIsSelected(selectRows);
      if (isPass) {
        this.getView().showConfirm(ResManager.loadKDString("你已选中%s条记录，确定要继续吗？",
            "ReviewActivityDimensionEdit_7", "tdc-oatr-formplugin", new Object[] {size}),
            MessageBoxOptions.OKCancel, new ConfirmCallBackListener(opKey, this));
      }
      // The first delete attempt is always cancelled, so rows are removed only after the user
      // confirms; confirmCallBack invokes the operation again with the bypass variable set.
      args.setCancel(true);
    }

    if (source instanceof Save) {
      // A save is blocked when any row names a scheme that no longer resolves; the error
      // notification is shown inside checkDimensionSchemeData.
      boolean isDimSchemeDelete = checkDimensionSchemeData();
      if (isDimSchemeDelete) {
        args.setCancel(true);
      }
    }

  }

  private boolean checkDimensionSchemeData() {
    // Reads the entry from the data entity, so the check covers every row of the entry.
    DynamicObjectCollection dimEntry = this.getModel().getDataEntity(true)
        .getDynamicObjectCollection("dimesionentry");
    if (HRCollUtil.isEmpty(dimEntry)) {
      return false;
    }
    for (DynamicObject entryRow : dimEntry) {
      DynamicObject evaluationScheme = entryRow.getDynamicObject("evaluationscheme");
      String evaluationSchemeName = entryRow.getString("dimschemename");
      // dimschemename is written whenever evaluationscheme changes, so a row that has a name but
      // no scheme object once had a scheme that has since been deleted or disabled. Checking stops
      // at the first such row, so only one scheme is named per save attempt.
      if (evaluationScheme == null && HRStringUtils.isNotEmpty(evaluationSchemeName)) {
        String errorTips = ResManager.loadKDString(
            "{0}已被其他用户删除或禁用，请重新确认盘点维度评估方案。", "ReviewActivityDimensionEdit_8",
            "tdc-oatr-formplugin", new Object[] {evaluationSchemeName});
        this.getView().showErrorNotification(errorTips);
        return true;
      }
    }
    return false;
  }

  @Override
  public void afterDoOperation(AfterDoOperationEventArgs args) {
    super.afterDoOperation(args);

    FormOperate operate = (FormOperate) args.getSource();
    String operateKey = operate.getOperateKey();
    // This runs only when the delete actually executed, which happens on the second invocation
    // after the user confirmed the plain count prompt; the map-reference path deletes rows through
    // the model and shows its own messages.
    if (HRStringUtils.equals("deleteentrydim", operateKey)
        && (this.getView().getFormShowParameter().getFormId().equals("oatr_reviewactivity")
            || this.getView().getFormShowParameter().getFormId().equals("oatr_colreviewactivity"))) {
      this.getView()
          .showSuccessNotification(ResManager.loadKDString("删除成功。",
              "ReviewActivityDimensionEdit_2", "tdc-oatr-formplugin", new Object[0]));
    }
  }

  private void deleteEntry() {
    OperateOption operateOption = OperateOption.create();
    // The current application id travels with the operation as the variable "currbizappid"; the
    // bypass variable is not set, so beforeDoOperation runs the confirmation checks.
    operateOption.setVariableValue("currbizappid", this.getView().getFormShowParameter().getAppId());
    this.getView().invokeOperation("deleteentrydim", operateOption);
  }

  private void newEntry() {

    // Opens the review dimension list and reports the chosen rows back to closedCallBack under the
    // action id "newEntry_dim".
    ListShowParameter listShowParameter =
        ShowFormHelper.createShowListForm("oatr_reviewdimension", true);

    // 获取 DynamicObject
    DynamicObject dataEntity = this.getModel().getDataEntity(true);
    DynamicObjectType dynamicObjectType = dataEntity.getDynamicObjectType();

    // 获取 reviewdimension 属性
    EntryProp dimTplEntry = (EntryProp) dynamicObjectType.getProperty("dimesionentry");
    DynamicObjectType dynamicCollectionItemPropertyType =
        dimTplEntry.getDynamicCollectionItemPropertyType();
    BasedataProp reviewDimension =
        (BasedataProp) dynamicCollectionItemPropertyType.getProperty("reviewdimension");
    // Starts from the filters defined on the entry's reviewdimension basedata field, so the picker
    // offers the same records the field itself would allow.
    List<QFilter> qFilters = reviewDimension.buildCoreFilterByString(this.getModel());

    // 排除已选择过的行
    DynamicObjectCollection dimTplColl = dataEntity.getDynamicObjectCollection("dimesionentry");
    // Rows whose dimension is still empty are skipped, so only ids that are really set go into the
    // exclusion filter.
    Set<Long> dimIds = dimTplColl.stream()
        .filter(dimTpl -> Objects.nonNull(dimTpl.get("reviewdimension")))
        .map(dimTpl -> dimTpl.getLong(PropUtils.getIdDot("reviewdimension")))
        .collect(Collectors.toSet());

    // With no dimension chosen yet, no "not in" filter is added; a filter over an empty set is
    // avoided.
    if (CollectionUtils.isNotEmpty(dimIds)) {
      // 使用 Set 过滤已选择过的行
      QFilter dimIdQFilter = new QFilter("id", "not in", dimIds);
      qFilters.add(dimIdQFilter);
    }

    // 设置过滤参数
    ListFilterParameter listFilterParameter = new ListFilterParameter();
    listFilterParameter.setQFilters(qFilters);
    listShowParameter.setListFilterParameter(listFilterParameter);

    CloseCallBack closeCallBack = new CloseCallBack(this, "newEntry_dim");
    listShowParameter.setCloseCallBack(closeCallBack);
    this.getView().showForm(listShowParameter);
  }

  @Override
  public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
    super.closedCallBack(closedCallBackEvent);
    String actionId = closedCallBackEvent.getActionId();

    // 弹窗取消或直接叉关闭时，不进行赋值操作
    if (Objects.isNull(closedCallBackEvent.getReturnData())) {
      return;
    }

    if ("callback_questionnaire_config".equals(actionId)) {
      // The questionnaire dialog returns its configuration as text, which is stored unchanged in
      // questionnaireconfig_tag and later passed back to buildConfigItems as the existing
      // configuration.
      String configJson = closedCallBackEvent.getReturnData().toString();
      this.getModel().setValue("questionnaireconfig_tag", configJson);
      // Marking the data changed ensures the user is asked to save the new questionnaire
      // configuration.
      this.getModel().setDataChanged(true);
      this.getView().updateView("comprehensiveeval");
      return;
    }

    if ("newEntry_dim".equals(actionId)) {

      // The collaborator check is repeated after the dialog closes, because permissions may have
      // changed while the picker was open; when it fails, the selection is discarded.
      if (colReviewActivityPermitCheck()) {
        return;
      }

      ListSelectedRowCollection listSelectedRows =
          (ListSelectedRowCollection) closedCallBackEvent.getReturnData();
      if (kd.bos.orm.util.CollectionUtils.isEmpty(listSelectedRows)) {
        return;
      }
      // Primary keys are turned into text and then parsed, so any numeric key type ends up as a
      // Long.
      List<Long> dimIds = listSelectedRows.stream()
          .map(row -> Long.parseLong(String.valueOf(row.getPrimaryKeyValue())))
          .collect(Collectors.toList());
      HRBaseServiceHelper dimServiceHelper = new HRBaseServiceHelper("oatr_reviewdimension");
      // Only dimensions that still exist are returned, and one new row is created per returned
      // record, so ids that were deleted in the meantime add no row.
      DynamicObject[] dimDOArr = dimServiceHelper.query("id,number,name", new QFilter[] {
          new QFilter("id", "in", dimIds)});
      TableValueSetter tableValueSetter = new TableValueSetter();
      for (DynamicObject dim : dimDOArr) {
        tableValueSetter.addField("reviewdimension", dim.getLong("id"));
      }
      AbstractFormDataModel model = (AbstractFormDataModel) this.getModel();
      // The rows are created between beginInit and endInit as a single batch.
      model.beginInit();
      model.batchCreateNewEntryRow("dimesionentry", tableValueSetter);
      model.endInit();

      // 删除未填盘点维度的行
      DynamicObjectCollection entryEntity =
          this.getModel().getDataEntity(true).getDynamicObjectCollection("dimesionentry");
      // Removes rows whose dimension is empty, for example blank rows that were already in the
      // entry, so that only filled rows are sorted.
      entryEntity.removeIf(entry -> entry.get("reviewdimension") == null);

      // 排序
      Comparator<DynamicObject> numberCompare = Comparator
          .comparing(entry -> entry.getString("reviewdimension.number"), Comparator.naturalOrder());
      List<DynamicObject> collect =
          entryEntity.stream().sorted(numberCompare).collect(Collectors.toList());

      // The sorted rows are written back position by position into the same collection, and the
      // grid is then refreshed from the model.
      for (int i = 0; i < collect.size(); i++) {
        entryEntity.set(i, collect.get(i));
      }

      this.getView().updateView("dimesionentry");
      this.getView()
          .showSuccessNotification(ResManager.loadKDString("添加成功。",
              "ReviewActivityDimensionEdit_3", "tdc-oatr-formplugin", new Object[0]));
    }
  }

  @Override
  public void propertyChanged(PropertyChangedArgs args) {
    super.propertyChanged(args);

    // 1. 若选择评估方案，则判断是否为“进行中”单据，是的话覆盖原评估项中的数据
    // 2. 赋值盘点维度评估方案名称字段
    EvaluationSchemeQueryService evaluationSchemeQueryService =
        new EvaluationSchemeQueryService();
    IDataEntityProperty property = args.getProperty();
    String name = property.getName();
    // Only a change of evaluationscheme is handled. The dimschemename and dimevaluation values set
    // below have other names, so they do not bring control back into this branch.
    if (HRStringUtils.equals(name, "evaluationscheme")) {
      // 评估维度方案名称字段赋值
      int currentRowIndex = this.getModel().getEntryCurrentRowIndex("dimesionentry");
      DynamicObject evaluationScheme =
          (DynamicObject) this.getModel().getValue("evaluationscheme", currentRowIndex);
      String schemeName = evaluationScheme == null ? null : evaluationScheme.getString("name");
      // The scheme name is copied onto the row so that checkDimensionSchemeData can still name the
      // scheme after the scheme itself stops resolving.
      this.getModel().setValue("dimschemename", schemeName, currentRowIndex);

      // On forms other than the two activity forms, only the name is kept and the evaluation items
      // are not touched.
      if (!isActivityForm()) {
        return;
      }

      String activityStatus = (String) this.getModel().getValue("activitystatus");
      if (ActivityStatusEnum.GOING.getCode().equals(activityStatus)) {
        // In an in-progress activity, clearing the scheme also clears the row's evaluation items
        // and name.
        if (evaluationScheme == null) {
          this.getModel().setValue("dimevaluation", null, currentRowIndex);
          this.getModel().setValue("dimschemename", null, currentRowIndex);
          return;
        }

        long schemeId = evaluationScheme.getLong("id");
        DynamicObject[] evaluationSchemeObjs = evaluationSchemeQueryService
            .listEvaluationSchemes(Collections.singletonList(schemeId));
        // Each scheme object that listEvaluationSchemes returns adds one evaluation item id to the
        // array written to dimevaluation.
        this.getModel().setValue(
            // 这里要注意，实际获取的是评估项的id数组
            "dimevaluation", Arrays.stream(evaluationSchemeObjs)
                .map(scheme -> scheme.getLong("entryentity.evaluationitem.id")).toArray(),
            currentRowIndex);
      }
    }

  }

  private boolean isActivityForm() {
    String currentFormId = this.getView().getFormShowParameter().getFormId();
    return "oatr_colreviewactivity".equals(currentFormId)
        || "oatr_reviewactivity".equals(currentFormId);
  }

  @Override
  public void beforeF7Select(final BeforeF7SelectEvent evt) {
    String name = evt.getProperty().getName();
    if (HRStringUtils.equals(name, "evaluationscheme")) {
      // 对维度方案做过滤，只展示所选维度的维度方案
      int currentRowIndex = this.getModel().getEntryCurrentRowIndex("dimesionentry");
      DynamicObject reviewDimension =
          (DynamicObject) this.getModel().getValue("reviewdimension", currentRowIndex);
      if (reviewDimension != null) {
        long dimId = reviewDimension.getLong("id");
        QFilter dimFilter =
                new QFilter("dimension", "=", dimId);
        evt.getCustomQFilters().add(dimFilter);
      }
    }
  }

  @Override
  public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
    super.confirmCallBack(messageBoxClosedEvent);
    String callBackOpKey = messageBoxClosedEvent.getCallBackId();
    String entryKey = DELETE_ENTRY.get(callBackOpKey);
    // This branch handles the plain count confirmation: the callback id is the delete operation
    // key, and only Yes continues.
    if (HRStringUtils.isNotEmpty(entryKey)
        && messageBoxClosedEvent.getResult() == MessageBoxResult.Yes) {

      if (colReviewActivityPermitCheck()) {
        return;
      }

      OperateOption operateOption = OperateOption.create();
      // Setting the operation key itself as a variable marks the second invocation, so
      // beforeDoOperation returns before its checks and the DeleteEntry operation runs.
      operateOption.setVariableValue(callBackOpKey, "1");
      this.getView().invokeOperation(callBackOpKey, operateOption);
    }

    // This branch handles the map-reference confirmation. Here the rows are deleted through the
    // model directly instead of through the delete operation.
    if (HRStringUtils.equals("deleteDimensionAction", callBackOpKey)
        && messageBoxClosedEvent.getResult() == MessageBoxResult.Yes) {

      if (colReviewActivityPermitCheck()) {
        return;
      }

      handleDeleteDimensionAction(messageBoxClosedEvent);

      String selectRows = this.getPageCache().get("selectRows");
      // The cached indexes are the grid rows selected when the delete was first attempted.
      List<Integer> selectRowList = (List<Integer>) SerializationUtils.fromJsonString(selectRows, List.class);
      int allNum = selectRowList.size();
      int failNum = 0;
      // 获取到被锁定，不可删除的维度id
      String delLockDimIds = this.getPageCache().get("delLockDimIds");
      // 被锁定，不可删除的维度直接移除，后续不做删除操作
      if (HRStringUtils.isNotEmpty(delLockDimIds)) {
        Set<Object> delLockDimIdSet = (Set<Object>) SerializationUtils.fromJsonString(delLockDimIds, Set.class);
        Set<Long> delLockDimSets = delLockDimIdSet
                .stream()
                .map(delContainAndLockDim -> Long.valueOf(delContainAndLockDim.toString()))
                .collect(Collectors.toSet());
        DynamicObjectCollection entrys =
                this.getModel().getDataEntity(true).getDynamicObjectCollection("dimesionentry");
        // remove(Integer.valueOf(i)) takes the Object overload, so it drops the row index i from
        // the list rather than the element at position i. For example, with rows [0,1,2] selected
        // and row 1 holding a locked dimension, del becomes [0,2].
        for(int i = 0; i < entrys.size(); i++){
          // 遍历盘点维度中要被删除的维度，若被锁定则不删除
          if(delLockDimSets.contains(entrys.get(i).getLong("reviewdimension.id"))){
            selectRowList.remove(Integer.valueOf(i));
          }
        }
      }

      int[] del = new int[selectRowList.size()];
      for(int i = 0; i < selectRowList.size(); i++){
        del[i] = selectRowList.get(i);
      }

      this.getModel().deleteEntryRows("dimesionentry", del);
      // With no locked dimension, every selected row was deleted, so a plain success message is
      // enough.
      if (HRStringUtils.isEmpty(delLockDimIds)) {
        this.getView()
                .showSuccessNotification(ResManager.loadKDString("删除成功。",
                        "ReviewActivityDimensionEdit_2", "tdc-oatr-formplugin", new Object[0]));
        return;
      }

      FormShowParameter showParameter = new FormShowParameter();
      showParameter.setFormId("bos_operationresult");
      showParameter.setShowTitle(false);
      String deleteDimIds = this.getPageCache().get("deleteDimIds");
      // 根据是否为空来判断是否删除成功
      if (HRStringUtils.isEmpty(deleteDimIds)) {
        return;
      }
      List<String> errorMsg = new ArrayList<>(16);
      if (HRStringUtils.isNotEmpty(delLockDimIds)) {
        // 根据被锁定的维度id反推对应维度
        Set<Object> fails = (Set<Object>) SerializationUtils.fromJsonString(delLockDimIds, Set.class);
        // failNum counts distinct locked dimension ids while allNum counts selected rows. In the
        // example above, the title reads 3 dimensions, 2 deleted and 1 failed.
        failNum = fails.size();
        String dimNumNameMap = this.getPageCache().get("dimNumNameMap");
        Map<String, Map<String, String>> dimNumNameMaps =
                (Map<String, Map<String, String>>) SerializationUtils.fromJsonString(dimNumNameMap, Map.class);
        for (Object failOne : fails) {
          Long failOneLong = Long.valueOf(String.valueOf(failOne));
          Map<String, String> dim = dimNumNameMaps.get(String.valueOf(failOneLong));
          String num = "";
          String name = "";
          // Each cached dimension value is read as a map, and its last entry supplies the number
          // and name shown in the error line.
          for (Map.Entry<String, String> entry : dim.entrySet()) {
            num = entry.getKey();
            name = entry.getValue();
          }
          errorMsg.add(String.format(
                  ResManager.loadKDString("%1$s：“%2$s”已在宫格地图锁定，无法删除。", "ReviewActivityDimensionEdit_5",
                          "tdc-oatr-formplugin", new Object[0]),
                  num,
                  name));
        }
      }

      String titleMsg = String.format(ResManager.loadKDString("共%1$s条维度，删除成功%2$s个，失败%3$s个。",
              "ReviewActivityDimensionEdit_4", "tdc-oatr-formplugin", new Object[0]),
              allNum,
              allNum - failNum,
              failNum);
      showParameter.setCustomParam("title", titleMsg);
      showParameter.setCustomParam("errorMsg", errorMsg);
      // The bos_operationresult form receives the summary title and one error line per locked
      // dimension, and opens modally.
      showParameter.getOpenStyle().setShowType(ShowType.Modal);
      this.getView().showForm(showParameter);
    }
  }

  private boolean colReviewActivityPermitCheck() {
    // On any form other than the collaborative activity form, this always returns false, so
    // callers continue. A true result means the warning was shown and the caller must stop.
    if ("oatr_colreviewactivity".equals(this.getView().getFormShowParameter().getFormId())) {
      QFilter userQFilter = new QFilter("entryentity.collaborator", "=",
          RequestContext.get().getCurrUserId());
      QFilter statusQFilter = new QFilter("entryentity.colstatus", "=", "1");
      Long activityId = this.getModel().getDataEntity().getLong("id");
      QFilter activityQF = new QFilter("reviewactivity.id", "=", activityId);
      if (!REVIEWGROUP_REPOSITORY.isExists(new QFilter[] {userQFilter, statusQFilter, activityQF})) {
        this.getView().showConfirm(ResManager.loadKDString("你的权限已发生变更，无法继续操作，请刷新或重新打开页面。",
            "ReviewActivityDimensionEdit_6", "tdc-oatr-formplugin", new Object[0]),
            MessageBoxOptions.None);
        return true;
      }
    }
    return false;
  }

  /**
   * 功能：盘点维度要删除，校验移除的盘点维度在宫格地图是否有被使用（被使用则不可删除），若使用，弹窗提示
   */
  private boolean checkTalentMapDimensionIsSelected(int[] dimRows) {
    // 用户未选择盘点维度时跳过宫格地图校验
    if (dimRows.length == 0) {
      // No selection is treated as having no map references, so the caller shows the plain count
      // confirmation.
      return true;
    }

    // 要删除的盘点维度id集合
    Set<Long> beDeleteDimensionIdList = Sets.newHashSetWithExpectedSize(dimRows.length);
    Map<Long, String> dimNameMap = Maps.newHashMapWithExpectedSize(dimRows.length);
    // 要删除的盘点维度（HashMap用于缓存盘点维度id与盘点维度编码，盘点维度名称<盘点维度id, Pair<盘点维度编码，名称>>）
    Map<Long, Pair<String, String>> dimNumNameMap = Maps.newHashMapWithExpectedSize(dimRows.length);

    // 获取要删除的维度id（dimensionentry.reviewdimension.id）
    for (int dimRow : dimRows) {
      DynamicObject reviewDimension = (DynamicObject) this.getModel().getValue("reviewdimension", dimRow);
      // The id and name are read before the null check below, while the number map is filled only
      // for rows that have a dimension object.
      long dimId = HRDyObjectPropUtil.getId(reviewDimension);
      String name = HRDyObjectPropUtil.getName(reviewDimension);
      beDeleteDimensionIdList.add(dimId);
      // 对用户选中的需要被删除的盘点维度id和对应的盘点维度名称缓存
      dimNameMap.put(dimId, name);

      if (null != reviewDimension) {
        dimNumNameMap.put(dimId, Pair.of(reviewDimension.getString("number"), name));
      }
    }

    // 获取宫格地图所有盘点维度行
    DynamicObjectCollection talentMapEntry = this.getModel().getEntryEntity("talentmapentry");
    Set<Long> delContainDimIds = Sets.newHashSetWithExpectedSize(dimRows.length);
    // 被锁定并且包含在删除盘点维度中的盘点维度id
    Set<Long> delLockDimIds = Sets.newHashSetWithExpectedSize(dimRows.length);

    // Each grid map row can use a dimension as its x axis, its y axis or one of its card
    // dimensions, and each of these has its own lock flag; a dimension counts as locked if any row
    // locks it in any of these places.
    for (DynamicObject mapEntry : talentMapEntry) {
      // 获取x轴维度/y轴维度
      long xAxisDimId = HRDyObjectPropUtil.getId(mapEntry.getDynamicObject("xaxisdim"));
      long yAxisDimId = HRDyObjectPropUtil.getId(mapEntry.getDynamicObject("yaxisdim"));
      DynamicObjectCollection perCardDims = mapEntry.getDynamicObjectCollection("percarddim");
      // 获取所选盘点维度
      List<Long> perCardDimIds = perCardDims.stream()
          .map(dim -> dim.getLong("fbasedataid_id")).collect(Collectors.toList());
      // x轴在要删除的维度中
      if (beDeleteDimensionIdList.contains(xAxisDimId)) {
        // 缓存已被使用的盘点维度id
        delContainDimIds.add(xAxisDimId);
        boolean isLock = mapEntry.getBoolean("isxaxisdimlock");
        // 缓存被锁定，不可删除的盘点维度
        if(isLock){
          delLockDimIds.add(xAxisDimId);
        }
      }

      // y轴在要删除的维度中
      if (beDeleteDimensionIdList.contains(yAxisDimId)) {
        // 缓存已被使用的盘点维度id
        delContainDimIds.add(yAxisDimId);
        boolean isLock = mapEntry.getBoolean("isyaxisdimlock");
        // 缓存被锁定，不可删除的盘点维度
        if(isLock){
          delLockDimIds.add(yAxisDimId);
        }
      }

      for (Long perCardDimId : perCardDimIds) {
        // 所选维度中存在要删除的盘点维度
        if (beDeleteDimensionIdList.contains(perCardDimId)) {
          // 缓存已被使用的盘点维度id
          delContainDimIds.add(perCardDimId);
          boolean isLock = mapEntry.getBoolean("ispercarddimlock");
          // 缓存被锁定，不可删除的盘点维度
          if(isLock){
            delLockDimIds.add(perCardDimId);
          }
        }
      }
    }

    // True tells the caller that no map row uses any selected dimension.
    if (delContainDimIds.isEmpty()) {
      return true;
    }

    /*
     展示所有要删除的维度名称
    */
    Set<String> dimNames = Sets.newHashSetWithExpectedSize(delLockDimIds.size());
    // 清空被锁定的维度缓存id
    this.getPageCache().remove("delLockDimIds");
    this.getPageCache().remove("dimNumNameMap");

    if(!delLockDimIds.isEmpty()){
      this.getPageCache().put("delLockDimIds", SerializationUtils.toJsonString(delLockDimIds));
      this.getPageCache().put("dimNumNameMap", SerializationUtils.toJsonString(dimNumNameMap));
    }

    // The prompt names every referenced dimension, locked or not. Example: with A locked on the x
    // axis and B unlocked in the card dimensions, A and B are both named, delLockDimIds is {A} and
    // deleteDimIds is {B}.
    for (Long delContainDimId : delContainDimIds) {
      dimNames.add(dimNameMap.get(delContainDimId));
    }

    // 被锁定的盘点维度单独进行提示
    delContainDimIds.removeAll(delLockDimIds);
    // 缓存可删除的盘点维度
    this.getPageCache().put("deleteDimIds", SerializationUtils.toJsonString(delContainDimIds));
    String dimNameTips = String.join("、", dimNames);
    String showTips = MessageFormat.format(
        ResManager.loadKDString("“{0}”已被宫格地图引用，删除后将清空宫格维度相关配置，确定要继续吗？",
            "ReviewActivityDimensionEdit_1", "tdc-oatr-formplugin", new Object[0]),
        dimNameTips);
    // The callback id "deleteDimensionAction" sends the answer to the second branch of
    // confirmCallBack, not to the re-invoked delete operation.
    this.getView().showConfirm(showTips, MessageBoxOptions.OKCancel,
        new ConfirmCallBackListener("deleteDimensionAction", this));
    return false;
  }

  private void handleDeleteDimensionAction(
      MessageBoxClosedEvent messageBoxClosedEvent) {
    if (MessageBoxResult.Yes.equals(messageBoxClosedEvent.getResult())) {
      // The client is asked to run "refreshCurrentMapDim" only after a Yes answer.
      this.getView().addClientCallBack("refreshCurrentMapDim");
    }
  }

  private void openQuestionnaireConfigDialog() {
    DynamicObjectCollection dimensionEntry = this.getModel().getEntryEntity("dimesionentry");
    String comprehensiveEval = (String) this.getModel().getValue("comprehensiveeval");
    String existingConfigJson = (String) this.getModel().getValue("questionnaireconfig_tag");

    QuestionnaireConfigService configService = new QuestionnaireConfigService();
    // The dialog gets the configuration items built from the current dimension rows, the
    // comprehensive evaluation value and any configuration saved before, as JSON.
    List<QuestionnaireConfigItem> configItems =
        configService.buildConfigItems(dimensionEntry, comprehensiveEval, existingConfigJson);
    String configJson = JSON.toJSONString(configItems);

    FormShowParameter showParameter = new FormShowParameter();
    TextEdit numberCtl = (TextEdit) this.getView().getControl("number");
    // The dialog opens for editing only while the number field can be edited; otherwise it is
    // view-only. Its result comes back to closedCallBack under "callback_questionnaire_config".
    showParameter
        .setStatus(numberCtl.checkEditFieldStatus() ? OperationStatus.EDIT : OperationStatus.VIEW);
    showParameter.setFormId("oatr_questionnaireconfig");
    showParameter.getOpenStyle().setShowType(ShowType.Modal);

    showParameter.setCustomParam("configData", configJson);

    CloseCallBack callBack =
        new CloseCallBack(this, "callback_questionnaire_config");
    showParameter.setCloseCallBack(callBack);
    this.getView().showForm(showParameter);
  }

  private void openQuestionnairePreviewDialog() {
    DynamicObjectCollection dimensionEntry = this.getModel().getEntryEntity("dimesionentry");
    String existingConfigJson = (String) this.getModel().getValue("questionnaireconfig_tag");
    String comprehensiveEval = (String) this.getModel().getValue("comprehensiveeval");

    QuestionnaireConfigService configService = new QuestionnaireConfigService();
    // Preview builds the same configuration items as the config dialog but registers no close
    // callback, so nothing it returns is written back to the model.
    List<QuestionnaireConfigItem> configItems =
        configService.buildConfigItems(dimensionEntry, comprehensiveEval, existingConfigJson);
    String configDataJson = JSON.toJSONString(configItems);

    FormShowParameter showParameter = new FormShowParameter();
    showParameter.setFormId("oatr_superiorevalaggre");
    showParameter.getOpenStyle().setShowType(ShowType.Modal);

    // 维度及评估方案数据
    List<Map<String, Object>> dimSchemeList = new ArrayList<>();
    for (DynamicObject dimEntry : dimensionEntry) {
      long dimId = dimEntry.getLong("reviewdimension.id");
      // A dimension id of 0 marks a row with no dimension set, and such rows are left out of the
      // preview.
      if (dimId == 0) {
        continue;
      }
      String dimName = dimEntry.getString("reviewdimension.name");
      long schemeId = dimEntry.getLong("evaluationscheme.id");

      Map<String, Object> dimInfo = new HashMap<>(4);
      dimInfo.put("dimId", String.valueOf(dimId));
      dimInfo.put("dimName", dimName);
      // A row without a scheme is sent with an empty schemeId rather than "0", and dataSource is
      // always empty here.
      dimInfo.put("schemeId", schemeId != 0 ? String.valueOf(schemeId) : "");
      dimInfo.put("dataSource", "");
      dimSchemeList.add(dimInfo);
    }

    showParameter.setCustomParam("dimSchemeData", JSON.toJSONString(dimSchemeList));
    showParameter.setCustomParam("configData", configDataJson);
    showParameter.setCustomParam("isPreview", "true");

    this.getView().showForm(showParameter);
  }

  /**
   * 关闭前清除 dimevaluation 字段的数据改变标记，以便关闭表单时不提示保存
   */
  @Override
  public void beforeClosed(BeforeClosedEvent evt) {
    super.beforeClosed(evt);
    final FormCommonService commonService = new FormCommonService();
    commonService.setPropertyNotDataChanged(this.getModel(), new String[] {"dimevaluation"});
  }

}
