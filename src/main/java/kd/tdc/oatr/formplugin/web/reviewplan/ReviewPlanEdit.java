/*
 * Drives the review plan edit page, which holds two entries: a card entry of key events shown as a
 * timeline, and an entry of applicable administrative organizations. Key events are added or
 * edited through a modal dialog, and the data it returns is written into the card entry. The rows
 * are then sorted newest first, and the timeline markers, description panels and key event
 * container are refreshed. Organizations are picked in a multi-select field filtered by the user's
 * permissions and copied into the organization entry, which must have rows before a save. In view
 * status all add, edit and delete buttons are hidden.
 */
package kd.tdc.oatr.formplugin.web.reviewplan;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.EventObject;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.operate.Save;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.cardentry.CardEntry;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.MulBasedataEdit;
import kd.bos.form.field.events.AfterF7SelectEvent;
import kd.bos.form.field.events.AfterF7SelectListener;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.hr.hbp.common.model.AuthorizedOrgResult;
import kd.hr.hbp.common.util.HRCollUtil;
import kd.hr.hbp.formplugin.web.HRDataBaseEdit;
import kd.tdc.oatr.bussiness.application.ext.PermissionExternalService;
import kd.tdc.oatr.formplugin.web.activity.ReviewActivityBillList;

import org.apache.commons.lang3.StringUtils;

/**
 * 复核计划编辑页面插件
 */
public final class ReviewPlanEdit extends HRDataBaseEdit
    implements ReviewActivityBillList, BeforeF7SelectListener, AfterF7SelectListener {
    // 新增关键事件按钮
    public static final String KEY_EVENT_NEW = "keyeventnew";
    // 编辑关键事件按钮
    public static final String KEY_EVENT_EDIT = "keyeventedit";
    // 删除关键事件按钮
    public static final String KEY_EVENT_DELETE = "keyeventdelete";
    // 时间线标签
    public static final String TIME_LINES_LABEL_AP = "timelineslabelap";
    /**
     * Key of the description panel inside each key event card row; it is shown only for rows whose
     * description is not blank.
     */
    public static final String CARD_ENTRY_FLEX_PANEL_AP_DESC = "cardentryflexpanelapdesc";
    /**
     * Container key returned by getContainerKey.
     */
    public static final String PDHD_FLEX = "pdhd_flex";
    /**
     * Container of the key event area; it is hidden whenever the card entry has no rows.
     */
    public static final String GJSJ_FLEX = "gjsj_flex";

    /**
     * Multi-select organization field; after each pick its selection is copied into the
     * organization entry.
     */
    private static final String FIELD_KEY_ADFFMINORGSELECT = "adminorgselect";
    /**
     * Entry of applicable organizations; a save is cancelled while it has no rows.
     */
    private static final String ENTRY_ADMINORGENTRY = "adminorgentry";
    /**
     * Organization field in each row of that entry; it is matched by id against the field
     * selection.
     */
    private static final String ENTRY_FIELD_ADMINORGVID = "adminorgvid";
    
    //添加适用组织按钮
    public static final String BTN_ADD_ORG = "btnaddorg";
    //删除适用组织按钮
    public static final String BTN_DELETE_ORG = "btndeleteorg";

    /**
     * Registers click handling for the key event buttons and item-click handling for the toolbar,
     * and adds this plugin as both the before-F7 and after-F7 listener of the organization field.
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addClickListeners(KEY_EVENT_NEW, KEY_EVENT_EDIT, KEY_EVENT_DELETE);
        this.addItemClickListeners("advcontoolbarap");
        MulBasedataEdit adminOrgHREdit = this.getControl(FIELD_KEY_ADFFMINORGSELECT);
        adminOrgHREdit.addAfterF7SelectListener(this);
        adminOrgHREdit.addBeforeF7SelectListener(this);
    }

    /**
     * On load, sets the timeline markers and description panels for each row, then sorts the rows
     * by date.
     */
    @Override
    public void afterLoadData(EventObject e) {
        super.afterLoadData(e);
        DynamicObjectCollection entryEntity = getKeyEventEntry();

        // 初始化时间线标签
        refreshTimeLines();

        // 初始化事件描述
        refreshCardEntryDesc(entryEntity);

        // 明细数据排序
        sortEntryData();
    }

    /**
     * 获取页面上的时间线信息
     *
     * @return 关键事件分录
     */
    private DynamicObjectCollection getKeyEventEntry() {
        // All key event logic reads this one collection; row indexes passed to the card entry
        // control are positions in it.
        return this.getModel().getDataEntity(true).getDynamicObjectCollection("keyevententity");
    }

    /**
     * 初始化时间线标签
     */
    private void refreshTimeLines() {
        // Only the last two rows are changed. With 3 rows, row 1 shows its timeline label, row 2
        // hides it, and row 0 keeps whatever visibility it already had.
        DynamicObjectCollection keyEventEntry = getKeyEventEntry();
        CardEntry cardEntry = this.getView().getControl("keyevententity");
        // 倒数第二行显示时间线
        if (keyEventEntry.size() > 1) {
            cardEntry.setChildVisible(Boolean.TRUE, keyEventEntry.size() - 2, TIME_LINES_LABEL_AP);
        }
        // 最后一行不显示时间线
        cardEntry.setChildVisible(Boolean.FALSE, keyEventEntry.size() - 1, TIME_LINES_LABEL_AP);
    }

    /**
     * 刷新事件描述
     *
     * @param collect 页面时间线中的数据
     */
    private void refreshCardEntryDesc(Iterable<DynamicObject> collect) {
        // Index i follows iteration order, so it must match the card row order; a blank or
        // whitespace-only description hides that row's panel.
        int i = 0;
        for (DynamicObject keyEventDataEntity : collect) {
            boolean descBlank = StringUtils.isBlank(keyEventDataEntity.getString("eventdesc"));
            CardEntry cardEntry = this.getKeyEventCardEntry();
            cardEntry.setChildVisible(!descBlank, i, CARD_ENTRY_FLEX_PANEL_AP_DESC);
            i++;
        }
    }

    /**
     * 多级排序
     */
    private void sortEntryData() {
        DynamicObjectCollection entryEntity = getKeyEventEntry();
        // Rows sort by event date, newest first, and rows with the same event date by modify date,
        // newest first. Example: rows dated day 5, day 9, and day 9 modified later come out as day
        // 9 (later), day 9, day 5.
        Comparator<DynamicObject> eventDateCompare =
                Comparator.comparing(entry -> (entry.getDate("eventdate")), Comparator.reverseOrder());
        Comparator<DynamicObject> modifyDateCompare =
                Comparator.comparing(entry -> (entry.getDate("eventmodifydate")), Comparator.reverseOrder());
        List<DynamicObject> collect =
                entryEntity.stream().sorted(eventDateCompare.thenComparing(modifyDateCompare)).collect(Collectors.toList());
        // Sorted objects are written back by position into the same collection rather than
        // replacing it, and updateView then pushes the new order to the card.
        for (int i = 0; i < collect.size(); i++) {
            entryEntity.set(i, collect.get(i));
        }
        this.getView().updateView("keyevententity");
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String itemKey = evt.getItemKey();
        // For the add-organization toolbar item, the organization field is marked required only
        // around its click call and is reset to not required right after.
        if (BTN_ADD_ORG.equals(itemKey)) {
            MulBasedataEdit adminOrgHREdit = this.getControl(FIELD_KEY_ADFFMINORGSELECT);
            MulBasedataProp mulBasedataProp = (MulBasedataProp) adminOrgHREdit.getProperty();
            mulBasedataProp.setMustInput(true);
            adminOrgHREdit.click();
            mulBasedataProp.setMustInput(false);
        }
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control control = (Control) evt.getSource();
        String operateKey = control.getKey();
        // 新增关键事件按钮
        if (KEY_EVENT_NEW.equals(operateKey)) {
            showNewKeyEventDlg();
        }
        // 编辑关键事件按钮
        if (KEY_EVENT_EDIT.equals(operateKey)) {
            showEditKeyEventDlg();
        }

    }

    private CardEntry getKeyEventCardEntry() {
        return this.getView().getControl("keyevententity");
    }

    /**
     * 处理关键事件对话框返回的数据
     * 
     * @param closedCallBackEvent 参数
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        // Handles only the key event dialog, recognised by the action id set in its CloseCallBack.
        // A null return changes nothing; otherwise the row is written first and the entry sorted
        // after, so a row inserted at the top moves to its date position.
        super.closedCallBack(closedCallBackEvent);
        // 判断是那个页面关闭
        String actionId = closedCallBackEvent.getActionId();
        // 关键事件编辑页面
        if ("oatr_keyeventdlg".equals(actionId)) {
            Object returnData = closedCallBackEvent.getReturnData();
            if (!Objects.isNull(returnData)) {
                Map<String, Object> returnDataMap = (Map<String, Object>) returnData;
                setKeyEventDataToCardEntry(returnDataMap);
                sortEntryData();
                refreshCardEntryDesc(getKeyEventEntry());
            }
        }
    }

    /**
     * 是否有关键事件信息
     * 
     * @return 是否有关键事件信息
     */
    public boolean eventDataEmpty() {
        DynamicObjectCollection keyEventEntry = getKeyEventEntry();
        return keyEventEntry.size() == 0;
    }

    /**
     * 关键事件为空时隐藏数据容器
     */
    public void eventDataFlexVisible(String dataFlex) {
        // Shows dataFlex only when the key event entry has at least one row.
        boolean dataEmpty = eventDataEmpty();
        this.getView().setVisible(!dataEmpty, dataFlex);
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        CardEntry control = this.getView().getControl("keyevententity");
        DynamicObjectCollection entryEntity = getKeyEventEntry();
        // Description panels are set again on every bind, so row visibility follows the current
        // descriptions.
        for (int rowIndex = 0; rowIndex < entryEntity.size(); rowIndex++) {
            DynamicObject dynamicObject = entryEntity.get(rowIndex);
            // 是否描述为空
            String eventDesc = dynamicObject.getString("eventdesc");
            if (StringUtils.isBlank(eventDesc)) {
                control.setChildVisible(Boolean.FALSE, rowIndex, CARD_ENTRY_FLEX_PANEL_AP_DESC);
            } else {
                control.setChildVisible(Boolean.TRUE, rowIndex, CARD_ENTRY_FLEX_PANEL_AP_DESC);
            }
        }

        BillShowParameter formShowParameter = (BillShowParameter) this.getView().getFormShowParameter();
        OperationStatus status = formShowParameter.getStatus();
        // In view status the page is read-only, so every add, edit and delete button is hidden.
        if (OperationStatus.VIEW == status) {
            // 隐藏新建按钮
            hiddenEntryBtn();
        }

        // Shows the review activity list for this plan through the ReviewActivityBillList method.
        showReviewActivityBillList(this.getView());

        // 控制关键事件数据容器是否展示
        eventDataFlexVisible(GJSJ_FLEX);

    }

    /**
     * 全部行的新增，编辑，删除按钮都隐藏
     */
    private void hiddenEntryBtn() {
        // Hides the add key event button and both organization toolbar items, then the buttons
        // inside each row.
        this.getView().setVisible(Boolean.FALSE, KEY_EVENT_NEW, BTN_ADD_ORG, BTN_DELETE_ORG);
        visibleCardEntryBtn();
    }

    /**
     * 隐藏每一行的编辑、删除按钮
     */
    private void visibleCardEntryBtn() {
        CardEntry entry = this.getControl("keyevententity");
        int size = getKeyEventEntry().size();
        // Edit and delete sit inside each card row, so they are hidden row by row for the rows
        // present at this point.
        for (int i = 0; i < size; i++) {
            entry.setChildVisible(Boolean.FALSE, i, KEY_EVENT_EDIT, KEY_EVENT_DELETE);
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        Object source = args.getSource();
        // Only the Save operation is checked; other operations pass through.
        if (source instanceof Save) {
            DynamicObjectCollection adminorgEntry =
                    this.getModel().getDataEntity(true).getDynamicObjectCollection(ENTRY_ADMINORGENTRY);
            if (HRCollUtil.isEmpty(adminorgEntry)) {
                String tips = ResManager.loadKDString("请按要求填写“适用组织范围”。", "ReviewPlanEdit_0",
                        "tdc-oatr-formplugin", new Object[0]);
                this.getView().showTipNotification(tips);
                // Cancelling stops the save after the localized tip is shown.
                args.setCancel(true);
            }
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
        final OperationResult operationResult = afterDoOperationEventArgs.getOperationResult();
        final String operateKey = afterDoOperationEventArgs.getOperateKey();
        // Only a successful save triggers the refresh operation, so the page reloads the stored
        // data.
        if ("save".equals(operateKey) && operationResult.isSuccess()) {
            this.getView().invokeOperation("refresh");
        }

    }

    /**
     * 显示新增关键事件对话框
     */
    private void showNewKeyEventDlg() {
        // 获取访问对话框的参数
        FormShowParameter showParameter = getKeyEventFormParameter();
        // 设置是新增
        showParameter.setCustomParam("key_event_entry_row", -1);
        // Row -1 marks a new event. The status is left unset, so the dialog does not fill its
        // fields, since it does that only in EDIT status.
        this.getView().showForm(showParameter);
    }

    /**
     * 显示编辑关键事件对话框
     */
    private void showEditKeyEventDlg() {
        // 获取访问对话框的参数
        FormShowParameter showParameter = getKeyEventFormParameter();
        // 获取当前行
        int currentRowIndex = this.getModel().getEntryCurrentRowIndex("keyevententity");
        // 获取当前行数据
        Map<String, Object> customParam = getCurrentRowData(currentRowIndex);
        // 设置是编辑
        customParam.put("key_event_entry_row", this.getModel().getEntryCurrentRowIndex("keyevententity"));
        // Row values and the row index are merged into the custom params. The dialog reads
        // eventdate, eventname and eventdesc from them and returns the index, so the callback
        // overwrites that same row.
        showParameter.getCustomParams().putAll(customParam);
        // EDIT status makes the dialog copy the params into its fields and stamp the current user
        // and time.
        showParameter.setStatus(OperationStatus.EDIT);
        showKeyEventDlg(showParameter);
    }

    /**
     * 获取访问对话框的参数
     *
     * @return 关键事件对话框
     */
    private FormShowParameter getKeyEventFormParameter() {
        // 显示关键事件对话框
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId("oatr_keyeventdlg");
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        showParameter.setSendToClient(true);
        // The action id equals the form id, which closedCallBack matches to route the returned
        // data.
        showParameter.setCloseCallBack(new CloseCallBack(this, "oatr_keyeventdlg"));
        return showParameter;
    }

    /**
     * 获取当前时间线中数据
     *
     * @return 当前行
     */
    private Map<String, Object> getCurrentRowData(int currentRowIndex) {
        DynamicObject dataEntity = this.getModel().getDataEntity(true);
        // Reads the row at the given index; an index outside the collection makes get throw.
        DynamicObject curRowObj = dataEntity.getDynamicObjectCollection("keyevententity").get(currentRowIndex);
        Map<String, Object> customParam = Maps.newHashMapWithExpectedSize(5);
        customParam.put("eventdate", curRowObj.get("eventdate"));
        customParam.put("eventname", curRowObj.get("eventname"));
        customParam.put("eventdesc", curRowObj.get("eventdesc"));
        // The modifier fields are passed as well, though in EDIT status the dialog overwrites them
        // with the current user and time.
        customParam.put("eventmodify", curRowObj.get("eventmodify"));
        customParam.put("eventmodifydate", curRowObj.get("eventmodifydate"));
        return customParam;
    }

    /**
     * 显示对话框
     *
     * @param showParameter 对话框参数
     */
    private void showKeyEventDlg(FormShowParameter showParameter) {
        this.getView().showForm(showParameter);
    }

    /**
     * 保存编辑
     *
     * @param returnDataMap 关键事件的数据
     */
    private void setKeyEventDataToCardEntry(Map<String, Object> returnDataMap) {
        // -1是新增；否则是编辑的行号
        int appendRowIndex;

        // The row value is unboxed as an Integer. -1 inserts a new row at index 0; any other value
        // points at the existing row to overwrite.
        int entryRow = (Integer) returnDataMap.get("key_event_entry_row");
        DynamicObject keyEventDataEntity = (DynamicObject) returnDataMap.get("key_event_data");

        if (entryRow == -1) {
            appendRowIndex = this.getView().getModel().createNewEntryRow("keyevententity",0, null);
        } else {
            appendRowIndex = entryRow;
        }
        // Fields are copied one by one from the dialog's data entity into the target row,
        // including the modifier and modify date the dialog set.
        this.getView().getModel().setValue("eventdate", keyEventDataEntity.get("eventdate"), appendRowIndex);
        this.getView().getModel().setValue("eventname", keyEventDataEntity.get("eventname"), appendRowIndex);
        this.getView().getModel().setValue("eventdesc", keyEventDataEntity.get("eventdesc"), appendRowIndex);
        this.getView().getModel().setValue("eventmodify", keyEventDataEntity.get("eventmodify"), appendRowIndex);
        this.getView().getModel().setValue("eventmodifydate", keyEventDataEntity.get("eventmodifydate"), appendRowIndex);

        // 刷新时间线
        refreshTimeLines();
        // 刷新描述展示
        refreshCardEntryDesc(getKeyEventEntry());
        // 关键事件为空的容器
        eventDataFlexVisible(GJSJ_FLEX);
    }

    @Override
    public String getContainerKey() {
        return PDHD_FLEX;
    }

    @Override
    public String getListFilter() {
        long pk = this.getModel().getDataEntity().getLong("id");
        // An unsaved plan has id 0; it is replaced with -1, so the filter does not select records
        // whose reviewplan id is 0.
        if (pk == 0) {
            pk = -1L;
        }
        QFilter qFilter = new QFilter("reviewplan.id", "=", pk);
        // The serialized filter selects records whose reviewplan reference equals this plan's id.
        return qFilter.toSerializedString();
    }

    @Override
    public void afterF7Select(AfterF7SelectEvent afterF7SelectEvent) {
        Control source = (Control)afterF7SelectEvent.getSource();
        String key = source.getKey();
        // Only the organization field starts the entry update.
        if (FIELD_KEY_ADFFMINORGSELECT.equals(key)) {
            updateEntry(key);
        }
    }

    /**
     * 根据所选组织更新适用组织分录
     *
     * @param selectF7Name 字段
     */
    private void updateEntry(String selectF7Name) {
        // Makes the organization entry match the F7 selection. Each selected item holds its
        // organization in fbasedataid, and those ids are collected first.
        AbstractFormDataModel model = (AbstractFormDataModel)this.getModel();
        DynamicObjectCollection entityEntity = model.getEntityEntity(ENTRY_ADMINORGENTRY);
        DynamicObjectCollection adminOrgEntryDyCol =
            this.getModel().getDataEntity(true).getDynamicObjectCollection(selectF7Name);
        List<Long> orgIdList = Lists.newArrayListWithCapacity(adminOrgEntryDyCol.size());
        for (DynamicObject adminOrgEntryDy : adminOrgEntryDyCol) {
            DynamicObject dynamicObject = adminOrgEntryDy.getDynamicObject("fbasedataid");
            orgIdList.add(dynamicObject.getLong("id"));
        }
        // With an empty entry, rows are rebuilt from scratch: one new row per selected
        // organization, filled between beginInit and endInit. The view is then updated and the
        // model is flagged as changed explicitly.
        if (CollectionUtils.isEmpty(entityEntity)) {
            // 删除整个分录
            model.deleteEntryData(ENTRY_ADMINORGENTRY);
            int newEntryRowCount = adminOrgEntryDyCol.size();
            if (newEntryRowCount > 0) {
                int[] newEntryRow = model.batchCreateNewEntryRow(ENTRY_ADMINORGENTRY, newEntryRowCount);
                model.beginInit();
                for (int i = 0; i < adminOrgEntryDyCol.size(); i++) {
                    DynamicObject adminOrg = adminOrgEntryDyCol.get(i).getDynamicObject("fbasedataid");
                    model.setValue(ENTRY_FIELD_ADMINORGVID, adminOrg, newEntryRow[i]);
                }
                model.endInit();
                this.getView().updateView(ENTRY_ADMINORGENTRY);
                model.setDataChanged(Boolean.TRUE);
            }

        } else {
            // 判断是否需要删除的行
            List<Integer> deleteIndex = new ArrayList<>(10);
            // Rows whose organization is no longer selected are collected for deletion; rows with
            // no organization are kept.
            for (int i = 0; i < entityEntity.size(); i++) {
                DynamicObject entryDyn = entityEntity.get(i);
                DynamicObject entryOrg = entryDyn.getDynamicObject(ENTRY_FIELD_ADMINORGVID);
                if (null != entryOrg && !orgIdList.contains(entryOrg.getLong("id"))) {
                    deleteIndex.add(i);
                }
            }
            int[] delIntArrays = deleteIndex.stream().mapToInt(idx -> idx).toArray();
            // Example: the entry holds orgs 1 and 2 and the selection is 2 and 3. The row for 1 is
            // deleted, and 3 is found missing below and added in a new row.
            model.deleteEntryRows(ENTRY_ADMINORGENTRY, delIntArrays);
            // 计算是否需要新增行
            List<Long> entryOrgIdList =
                    entityEntity.stream().map(entryRow -> entryRow.getDynamicObject(ENTRY_FIELD_ADMINORGVID).getLong("id"))
                        .collect(Collectors.toList());
            // The selection is copied so removeAll leaves orgIdList intact; what remains are
            // selected ids not yet in the entry.
            List<Long> newOrgIdList = new ArrayList<>(orgIdList);
            // 去除重复的组织id
            newOrgIdList.removeAll(entryOrgIdList);
            if (HRCollUtil.isNotEmpty(newOrgIdList)) {
                int newEntryRowCount = newOrgIdList.size();
                int[] newEntryRow = model.batchCreateNewEntryRow(ENTRY_ADMINORGENTRY, newEntryRowCount);
                for (int i = 0; i < newEntryRowCount; i++) {
                    Long adminOrgId = newOrgIdList.get(i);
                    // In this branch the organization id itself is set as the value, not a loaded
                    // object.
                    model.setValue(ENTRY_FIELD_ADMINORGVID, adminOrgId, newEntryRow[i]);
                }
            }
            // The entry cache and view are refreshed once, after both the deletions and the
            // additions.
            model.updateEntryCache(entityEntity);
            this.getView().updateView(ENTRY_ADMINORGENTRY);
        }
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
        PermissionExternalService permissionExternalService = new PermissionExternalService();
        String name = beforeF7SelectEvent.getProperty().getName();

        if (FIELD_KEY_ADFFMINORGSELECT.equals(name)) {
            // 根据权限过滤管理组织
            List<QFilter> f7Filters = new ArrayList<>(10);
            AuthorizedOrgResult userAdminOrgs = permissionExternalService
                .getUserAdminOrgs("oatr_reviewplans", "47150e89000000ac", "adminorgvid", Maps.newHashMapWithExpectedSize(0));
            // Users who have permission on all organizations get no filter; everyone else is
            // limited to the organization ids they hold permission for.
            if (!userAdminOrgs.isHasAllOrgPerm()){
                List<Long> hasPermOrgIds = userAdminOrgs.getHasPermOrgs();
                f7Filters.add(new QFilter("id","in",hasPermOrgIds));
            }
            beforeF7SelectEvent.getCustomQFilters().addAll(f7Filters);
            // 传递权限相关参数
            getView().getFormShowParameter().setCustomParam("customHREntityNumber", "oatr_reviewplans");
            getView().getFormShowParameter().setCustomParam("custom_parent_f7_prop", ENTRY_FIELD_ADMINORGVID);
            getView().getFormShowParameter().setCustomParam("customHRPermItemId", "47150e89000000ac");
            getView().cacheFormShowParameter();

            // 回显已选组织
            DynamicObjectCollection adminOrgEntryDyCol =
                this.getModel().getDataEntity(true).getDynamicObjectCollection(ENTRY_ADMINORGENTRY);
            // Organizations already in the entry are passed as selected rows, so the selector
            // opens with them marked. The cast requires the selector to be opened with a
            // ListShowParameter.
            List<Long> orgIdList = Lists.newArrayListWithCapacity(adminOrgEntryDyCol.size());
            for (DynamicObject adminOrgEntryDy : adminOrgEntryDyCol) {
                DynamicObject dynamicObject = adminOrgEntryDy.getDynamicObject(ENTRY_FIELD_ADMINORGVID);
                orgIdList.add(dynamicObject.getLong("id"));
            }
            ListShowParameter formShowParameter = (ListShowParameter)beforeF7SelectEvent.getFormShowParameter();
            formShowParameter.setSelectedRows(orgIdList.toArray());
        }

    }
}
