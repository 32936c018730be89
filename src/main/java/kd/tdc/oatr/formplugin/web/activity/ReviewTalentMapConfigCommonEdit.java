/*
 * Shared base of the talent map configuration pages of an activity template and of an activity.
 * The maps are the rows of the talentmapentry card entry, one map per tab. The selected map is
 * edited in the talent map settings sub-form (ReviewTalentMapPlugin), opened in a container with
 * the row's values as show parameters; the sub-form pushes its changes back through the page's
 * mapinteract operation, and updateTalentMapEntryData copies them into the selected row. The
 * selected row and the tab numbering are kept in the page cache.
 */
package kd.tdc.oatr.formplugin.web.activity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.bill.BillOperationStatus;
import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.events.AfterDeleteRowEventArgs;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.control.EntryGrid;
import kd.hr.hbp.common.util.HRDateTimeUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRDataBaseEdit;
import kd.tdc.oatr.bussiness.domain.common.DomainDataHelper;
import kd.tdc.oatr.common.bo.talentmap.AxisDivideScaleInfo;
import kd.tdc.oatr.common.bo.talentmap.AxisInfo;
import kd.tdc.oatr.common.bo.talentmap.CommonComboInfo;
import kd.tdc.oatr.common.bo.talentmap.TalentMapConfigInfo;
import kd.tdc.oatr.common.constants.enums.TalentMapPageSourceTypeEnum;
import kd.tdc.oatr.common.constants.enums.TalentMapStrategyEnum;

public abstract class ReviewTalentMapConfigCommonEdit extends HRDataBaseEdit {

    /** The card entry of the maps. */
    protected static final String ENTRY_TALENT_MAP = "talentmapentry";
    /** The talent map settings sub-form and the container it opens in. */
    protected static final String TALENT_MAP_FORM_ID = "oatr_talentmapsetting";
    protected static final String TALENT_MAP_CONTAINER = "flex_talentmap";
    /** The dimension entry of the page, which the sub-form picks its dimensions from. */
    protected static final String ENTRY_DIMENSION = "dimesionentry";

    private static final String FIELD_MAP_NAME = "talentmapname";
    private static final String CACHE_CURRENT_CLICK_ROW = "talentMapCurrentClickRow";
    private static final String CACHE_TALENT_MAP_PAGE_ID = "talentMapPageId";
    private static final String CACHE_TAB_NUMBER = "talentMapTabNumber";
    /** Set by the dimension entry's delete: ids of the deleted dimensions that maps still use. */
    private static final String CACHE_DELETE_DIM_IDS = "deleteDimIds";

    /**
     * The page source type sent to the sub-form (TalentMapPageSourceTypeEnum number).
     */
    public abstract String getTalentMapSourceType();

    /**
     * Adds an empty map row and returns its index.
     */
    protected int createNewDefaultTalentMap() {
        return this.getModel().createNewEntryRow(ENTRY_TALENT_MAP);
    }

    /**
     * Initialises a new map row: default flag, no locks, the next tab name (when unnamed), and on template pages
     * the "adjust freely" strategy. A default row takes the default flag from the other rows.
     */
    protected void initNewTalentMapData(int row, boolean isDefault) {
        if (!isValidRow(row)) {
            return;
        }
        if (isDefault) {
            clearOtherDefault(row);
        }
        this.getModel().setValue("isdefaultmap", isDefault, row);
        this.getModel().setValue("isdefaultmaplock", false, row);
        this.getModel().setValue("isgridtemplatelock", false, row);
        this.getModel().setValue("isxaxisdimlock", false, row);
        this.getModel().setValue("isyaxisdimlock", false, row);
        this.getModel().setValue("ispercarddimlock", false, row);
        boolean fromTemplate = TalentMapPageSourceTypeEnum.TEMPLATE.getNumber().equals(this.getTalentMapSourceType());
        this.getModel().setValue("referstrategy", fromTemplate ? TalentMapStrategyEnum.ADJUST.getNumber() : "", row);
        // A row already named (its add event initialised it first) keeps its tab name.
        if (HRStringUtils.isEmpty((String) this.getModel().getValue(FIELD_MAP_NAME, row))) {
            this.getModel().setValue(FIELD_MAP_NAME, buildTabName(nextTabNumber()), row);
        }
    }

    /**
     * Names every unnamed tab with the next tab number, in row order.
     */
    protected void setTalentMapTabName() {
        DynamicObjectCollection rows = this.getModel().getEntryEntity(ENTRY_TALENT_MAP);
        int number = getTabNumber();
        // Named rows keep their names; the counter starts after the rows already present.
        number = Math.max(number, countNamedRows(rows));
        for (int i = 0; i < rows.size(); i++) {
            if (HRStringUtils.isEmpty(rows.get(i).getString(FIELD_MAP_NAME))) {
                number++;
                this.getModel().setValue(FIELD_MAP_NAME, buildTabName(number), i);
            }
        }
        this.getPageCache().put(CACHE_TAB_NUMBER, String.valueOf(number));
    }

    /**
     * Restarts the tab numbering after the rows present now (used after bulk changes of the maps).
     */
    protected void resetTalentMapTabNumber() {
        DynamicObjectCollection rows = this.getModel().getEntryEntity(ENTRY_TALENT_MAP);
        for (int i = 0; i < rows.size(); i++) {
            this.getModel().setValue(FIELD_MAP_NAME, null, i);
        }
        this.getPageCache().put(CACHE_TAB_NUMBER, "0");
    }

    /**
     * The row of the default map, or -1 when no row is the default.
     */
    protected int getDefaultTalentMapRow() {
        DynamicObjectCollection rows = this.getModel().getEntryEntity(ENTRY_TALENT_MAP);
        for (int i = 0; i < rows.size(); i++) {
            if (rows.get(i).getBoolean("isdefaultmap")) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Records the row the user clicked. A default map confirmed in the shown sub-form is not pushed
     * by it, so its settings are first taken into its own row, to survive the switch of tab.
     */
    protected void recordCurrentClickRow(int row) {
        IFormView mapView = this.getTalentMapView();
        int shownRow = this.getCurrentClickRow();
        if (mapView != null && isValidRow(shownRow) && mapView.getModel().getDataEntity().getBoolean("isdefaultmap")
                && !this.getModel().getEntryEntity(ENTRY_TALENT_MAP).get(shownRow).getBoolean("isdefaultmap")) {
            this.updateTalentMapEntryData();
        }
        this.getPageCache().put(CACHE_CURRENT_CLICK_ROW, String.valueOf(row));
    }

    @Override
    public void afterDeleteRow(AfterDeleteRowEventArgs e) {
        super.afterDeleteRow(e);
        // The rows moved: the shown sub-form no longer belongs to the recorded row until a tab is selected again.
        if (ENTRY_TALENT_MAP.equals(e.getEntryProp().getName())) {
            this.getPageCache().remove(CACHE_TALENT_MAP_PAGE_ID);
        }
    }

    /**
     * The recorded row; the default map's row when none is recorded or it no longer exists.
     */
    protected int getCurrentClickRow() {
        String cached = this.getPageCache().get(CACHE_CURRENT_CLICK_ROW);
        if (HRStringUtils.isNotEmpty(cached)) {
            int row = Integer.parseInt(cached);
            if (isValidRow(row)) {
                return row;
            }
        }
        return this.getDefaultTalentMapRow();
    }

    /**
     * Selects a map tab: highlights the row, records it and opens its settings in the sub-form.
     * A row outside the entry (for example -1 for an empty entry) selects nothing.
     */
    protected void selectTalentMapTab(int row) {
        if (!isValidRow(row)) {
            return;
        }
        this.getModel().setEntryCurrentRowIndex(ENTRY_TALENT_MAP, row);
        EntryGrid mapEntry = this.getView().getControl(ENTRY_TALENT_MAP);
        if (mapEntry != null) {
            mapEntry.selectRows(row);
        }
        this.getPageCache().put(CACHE_CURRENT_CLICK_ROW, String.valueOf(row));
        this.showTalentMapForm(row);
    }

    /**
     * Marks the map data set while the page was bound as unchanged, so opening a record does not
     * count as an edit.
     */
    protected void setInitTalentMapDataChange() {
        this.getModel().setDataChanged(false);
    }

    /**
     * Copies the settings the sub-form pushed (its cached model) into the selected map row. When
     * that map became the default one, the other rows lose their default flag.
     */
    protected void updateTalentMapEntryData() {
        IFormView mapView = this.getTalentMapView();
        int row = this.getCurrentClickRow();
        if (mapView == null || !isValidRow(row)) {
            return;
        }
        DynamicObject mapData = mapView.getModel().getDataEntity();
        boolean isDefaultMap = mapData.getBoolean("isdefaultmap");
        if (isDefaultMap) {
            clearOtherDefault(row);
        }
        this.getModel().setValue("referstrategy", mapData.getString("referstrategy"), row);
        this.getModel().setValue("isdefaultmap", isDefaultMap, row);
        this.getModel().setValue("isdefaultmaplock", mapData.getBoolean("isdefaultmaplock"), row);
        this.getModel().setValue("gridtemplate", DomainDataHelper.idOrNull(mapData.getDynamicObject("gridtemplate")), row);
        this.getModel().setValue("isgridtemplatelock", mapData.getBoolean("isgridtemplatelock"), row);
        this.getModel().setValue("xaxisdim", DomainDataHelper.idOrNull(mapData.getDynamicObject("xaxisdim")), row);
        this.getModel().setValue("isxaxisdimlock", mapData.getBoolean("isxaxisdimlock"), row);
        this.getModel().setValue("yaxisdim", DomainDataHelper.idOrNull(mapData.getDynamicObject("yaxisdim")), row);
        this.getModel().setValue("isyaxisdimlock", mapData.getBoolean("isyaxisdimlock"), row);
        setPerCardDims(getPerCardDimIds(mapData.getDynamicObjectCollection("percarddim")), row);
        this.getModel().setValue("ispercarddimlock", mapData.getBoolean("ispercarddimlock"), row);
        this.getModel().setValue("talentmapconfig_tag", mapData.getString("talentmapconfig_tag"), row);
        this.getModel().setValue("gridtplselecttime", mapData.getDate("gridtplselecttime"), row);
    }

    /**
     * Before save and submit: takes the sub-form's latest settings and makes sure one map is the
     * default (the first row when none is).
     */
    protected void beforeSaveAndSubmit() {
        this.updateTalentMapEntryData();
        DynamicObjectCollection rows = this.getModel().getEntryEntity(ENTRY_TALENT_MAP);
        if (!rows.isEmpty() && this.getDefaultTalentMapRow() == -1) {
            this.getModel().setValue("isdefaultmap", true, 0);
        }
    }

    /**
     * Removes the dimensions that the dimension entry is deleting (page cache deleteDimIds) from
     * every map: an axis on such a dimension is cleared with its scale values, and the dimension
     * leaves the card dimensions. The map configuration snapshots are updated to match.
     */
    protected void deleteEntryDimension() {
        Set<Long> deleteDimIds = getDeleteDimIds();
        if (deleteDimIds.isEmpty()) {
            return;
        }
        DynamicObjectCollection rows = this.getModel().getEntryEntity(ENTRY_TALENT_MAP);
        for (int i = 0; i < rows.size(); i++) {
            DynamicObject mapRow = rows.get(i);
            String tag = mapRow.getString("talentmapconfig_tag");
            TalentMapConfigInfo configInfo = HRStringUtils.isEmpty(tag) ? null
                    : SerializationUtils.fromJsonString(tag, TalentMapConfigInfo.class);
            clearDeletedAxis(mapRow, i, "xaxisdim", configInfo == null ? null : configInfo.getxAxisInfo(), deleteDimIds);
            clearDeletedAxis(mapRow, i, "yaxisdim", configInfo == null ? null : configInfo.getyAxisInfo(), deleteDimIds);
            List<Long> perCardDimIds = getPerCardDimIds(mapRow.getDynamicObjectCollection("percarddim"));
            if (perCardDimIds.removeIf(deleteDimIds::contains)) {
                setPerCardDims(perCardDimIds, i);
                removeCardDimensions(configInfo, deleteDimIds);
            }
            if (configInfo != null) {
                this.getModel().setValue("talentmapconfig_tag", SerializationUtils.toJsonString(configInfo), i);
            }
        }
        this.getPageCache().remove(CACHE_DELETE_DIM_IDS);
    }

    // Opens the settings sub-form of one map row in the container, replacing the one shown before.
    private void showTalentMapForm(int row) {
        DynamicObject mapRow = this.getModel().getEntryEntity(ENTRY_TALENT_MAP).get(row);
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId(TALENT_MAP_FORM_ID);
        showParameter.getOpenStyle().setShowType(ShowType.InContainer);
        showParameter.getOpenStyle().setTargetKey(TALENT_MAP_CONTAINER);
        OperationStatus status = this.getView().getFormShowParameter().getStatus();
        showParameter.setStatus(status == null ? OperationStatus.EDIT : status);
        String referStrategy = mapRow.getString("referstrategy");
        showParameter.setCustomParam("referstrategy", referStrategy == null ? "" : referStrategy);
        showParameter.setCustomParam("isdefaultmap", mapRow.getBoolean("isdefaultmap"));
        showParameter.setCustomParam("isdefaultmaplock", mapRow.getBoolean("isdefaultmaplock"));
        showParameter.setCustomParam("gridtemplate", String.valueOf(DomainDataHelper.idOf(mapRow.getDynamicObject("gridtemplate"))));
        showParameter.setCustomParam("isgridtemplatelock", mapRow.getBoolean("isgridtemplatelock"));
        showParameter.setCustomParam("xaxisdim", String.valueOf(DomainDataHelper.idOf(mapRow.getDynamicObject("xaxisdim"))));
        showParameter.setCustomParam("isxaxisdimlock", mapRow.getBoolean("isxaxisdimlock"));
        showParameter.setCustomParam("yaxisdim", String.valueOf(DomainDataHelper.idOf(mapRow.getDynamicObject("yaxisdim"))));
        showParameter.setCustomParam("isyaxisdimlock", mapRow.getBoolean("isyaxisdimlock"));
        List<String> perCardDimIds = new ArrayList<>();
        for (Long id : getPerCardDimIds(mapRow.getDynamicObjectCollection("percarddim"))) {
            perCardDimIds.add(String.valueOf(id));
        }
        // A JSON array of id texts; an empty array when no card dimension is chosen.
        showParameter.setCustomParam("percarddim", SerializationUtils.toJsonString(perCardDimIds));
        showParameter.setCustomParam("ispercarddimlock", mapRow.getBoolean("ispercarddimlock"));
        showParameter.setCustomParam("isupdatetpl", mapRow.getBoolean("isupdatetpl"));
        showParameter.setCustomParam("talentmapconfig_tag", mapRow.getString("talentmapconfig_tag"));
        Date selectTime = mapRow.getDate("gridtplselecttime");
        showParameter.setCustomParam("gridtplselecttime", selectTime == null ? "" : HRDateTimeUtils.formatDate(selectTime));
        showParameter.setCustomParam("pageSource", this.getTalentMapSourceType());
        // The only map must stay the default one.
        showParameter.setCustomParam("islockdefaultmap", this.getModel().getEntryRowCount(ENTRY_TALENT_MAP) <= 1);
        showParameter.setCustomParam("dimEntityName", ENTRY_DIMENSION);
        showParameter.setCustomParam("dimFieldName", "reviewdimension");
        showParameter.setCustomParam("dimStatusName", "selectstatus");
        showParameter.setCustomParam("billStatusValue", String.valueOf(getBillStatus().getValue()));
        this.getView().showForm(showParameter);
        this.getPageCache().put(CACHE_TALENT_MAP_PAGE_ID, showParameter.getPageId());
    }

    private IFormView getTalentMapView() {
        String pageId = this.getPageCache().get(CACHE_TALENT_MAP_PAGE_ID);
        if (HRStringUtils.isEmpty(pageId)) {
            return null;
        }
        return this.getView().getView(pageId);
    }

    // The bill status of this page: the bill's own status, else derived from the form status.
    private BillOperationStatus getBillStatus() {
        FormShowParameter parameter = this.getView().getFormShowParameter();
        if (parameter instanceof BillShowParameter && ((BillShowParameter) parameter).getBillStatus() != null) {
            return ((BillShowParameter) parameter).getBillStatus();
        }
        OperationStatus status = parameter.getStatus();
        if (status == OperationStatus.ADDNEW) {
            return BillOperationStatus.ADDNEW;
        }
        if (status == OperationStatus.VIEW) {
            return BillOperationStatus.VIEW;
        }
        return BillOperationStatus.EDIT;
    }

    private void clearOtherDefault(int row) {
        DynamicObjectCollection rows = this.getModel().getEntryEntity(ENTRY_TALENT_MAP);
        for (int i = 0; i < rows.size(); i++) {
            if (i != row && rows.get(i).getBoolean("isdefaultmap")) {
                this.getModel().setValue("isdefaultmap", false, i);
            }
        }
    }

    private boolean isValidRow(int row) {
        return row >= 0 && row < this.getModel().getEntryRowCount(ENTRY_TALENT_MAP);
    }

    private int nextTabNumber() {
        int number = getTabNumber() + 1;
        this.getPageCache().put(CACHE_TAB_NUMBER, String.valueOf(number));
        return number;
    }

    private int getTabNumber() {
        String cached = this.getPageCache().get(CACHE_TAB_NUMBER);
        return HRStringUtils.isEmpty(cached) ? 0 : Integer.parseInt(cached);
    }

    private static int countNamedRows(DynamicObjectCollection rows) {
        int count = 0;
        for (DynamicObject row : rows) {
            if (HRStringUtils.isNotEmpty(row.getString(FIELD_MAP_NAME))) {
                count++;
            }
        }
        return count;
    }

    private static String buildTabName(int number) {
        return ResManager.loadKDString("宫格地图{0}", "ReviewTalentMapConfigCommonEdit_0", "tdc-oatr-formplugin", number);
    }

    private Set<Long> getDeleteDimIds() {
        Set<Long> ids = new HashSet<>();
        String cached = this.getPageCache().get(CACHE_DELETE_DIM_IDS);
        if (HRStringUtils.isEmpty(cached)) {
            return ids;
        }
        List<?> values = SerializationUtils.fromJsonString(cached, List.class);
        if (values != null) {
            for (Object value : values) {
                ids.add(DomainDataHelper.idOf(String.valueOf(value)));
            }
        }
        return ids;
    }

    // An axis on a deleted dimension: the row's axis field is emptied and the axis blanked in the snapshot.
    private void clearDeletedAxis(DynamicObject mapRow, int row, String axisField, AxisInfo axisInfo, Set<Long> deleteDimIds) {
        if (deleteDimIds.contains(DomainDataHelper.idOf(mapRow.getDynamicObject(axisField)))) {
            this.getModel().setValue(axisField, null, row);
            clearAxis(axisInfo);
        }
    }

    // The snapshot's card dimensions without the deleted ones.
    private static void removeCardDimensions(TalentMapConfigInfo configInfo, Set<Long> deleteDimIds) {
        if (configInfo == null || configInfo.getPerCardDim() == null || configInfo.getPerCardDim().getDimensions() == null) {
            return;
        }
        List<CommonComboInfo> kept = new ArrayList<>();
        for (CommonComboInfo dimension : configInfo.getPerCardDim().getDimensions()) {
            if (!deleteDimIds.contains(DomainDataHelper.idOf(dimension.getValue()))) {
                kept.add(dimension);
            }
        }
        configInfo.getPerCardDim().setDimensions(kept.toArray(new CommonComboInfo[0]));
    }

    private void setPerCardDims(List<Long> perCardDimIds, int row) {
        this.getModel().setValue("percarddim", perCardDimIds.isEmpty() ? null : perCardDimIds.toArray(new Long[0]), row);
    }

    // Blanks an axis that lost its dimension: no id or name, and empty scale values.
    private static void clearAxis(AxisInfo axisInfo) {
        if (axisInfo == null) {
            return;
        }
        axisInfo.setId("");
        axisInfo.setName("");
        AxisDivideScaleInfo divideScale = axisInfo.getDivideScale();
        if (divideScale != null && divideScale.getValues() != null) {
            String[] values = new String[divideScale.getValues().length];
            Arrays.fill(values, "");
            divideScale.setValues(values);
        }
    }

    private static List<Long> getPerCardDimIds(DynamicObjectCollection perCardDims) {
        List<Long> ids = new ArrayList<>();
        if (perCardDims == null) {
            return ids;
        }
        for (DynamicObject perCardDim : perCardDims) {
            long id = perCardDim.getLong("fbasedataid_id");
            if (id != 0L) {
                ids.add(id);
            }
        }
        return ids;
    }
}
