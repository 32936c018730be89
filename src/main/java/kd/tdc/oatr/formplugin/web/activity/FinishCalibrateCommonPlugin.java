/*
 * Shared base for the finish-calibration dialogs; it exports the details they show to Excel. A
 * click on exportexcel reads the file name, row data and column headers from the form's custom
 * parameters. It then builds the file through HRExportDataHelper and tells the client to download
 * it. A conversion or export failure is logged and shown as the same localized export-failed
 * business error.
 */
package kd.tdc.oatr.formplugin.web.activity;

import java.io.IOException;
import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.control.Control;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.hr.hbp.business.servicehelper.HRExportDataHelper;
import kd.hr.hbp.business.servicehelper.HRExportHeadObject;
import kd.hr.hbp.common.util.HRJSONUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRDynamicFormBasePlugin;

/**
 * 处理完成校准
 */
public class FinishCalibrateCommonPlugin extends HRDynamicFormBasePlugin {
    private static final Log logger = LogFactory.getLog(FinishCalibrateNoPassConfirmPlugin.class);
    private static final String EXPORTEXCEL = "exportexcel";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addClickListeners(EXPORTEXCEL);
    }

    @Override
    public void click(EventObject evt) {
        Control sControl = (Control) evt.getSource();
        if (HRStringUtils.equals(sControl.getKey(), EXPORTEXCEL)) {
            this.exportExcel();
        }
    }

    private void exportExcel() {
        String excelName = (String)getView().getFormShowParameter().getCustomParam("excelname");
        // Each map is one exported row; the caller must supply it together with excelname and
        // headdatalist.
        List<Map<String, Object>> exportDataList = (List<Map<String, Object>>)getView().getFormShowParameter().getCustomParam("exportdatalist");
        List<HRExportHeadObject> headDataList = new ArrayList<>();
        try{
            // Headers arrive as a JSON string and are converted into HRExportHeadObject items. On
            // failure the method throws, so the empty list above is never exported.
            headDataList = (List<HRExportHeadObject>) HRJSONUtils.cast(getView().getFormShowParameter().getCustomParam("headdatalist").toString(),List.class, HRExportHeadObject.class);
        } catch (IOException e) {
            logger.error("cast data error: ", e);
            throw new KDBizException(ResManager.loadKDString("导出详情失败。", "FinishCalibrateCommonPlugin_0", "tdc-oatr-formplugin"));
        }
        try {
            String exportUrl = HRExportDataHelper.getExportExcelUrl(excelName, exportDataList, headDataList);
            // An empty URL means no file was produced, so it is reported exactly like an
            // exception.
            if (HRStringUtils.isEmpty(exportUrl)) {
                throw new KDBizException(ResManager.loadKDString("导出详情失败。", "FinishCalibrateCommonPlugin_0", "tdc-oatr-formplugin"));
            }
            IClientViewProxy clientViewProxy = (IClientViewProxy) this.getView().getService(IClientViewProxy.class);
            // The download action goes to the browser, which fetches the file from the returned
            // URL.
            clientViewProxy.addAction("download", exportUrl);
        } catch (IOException e) {
            logger.error("getExportExcelUrl error", e);
            throw new KDBizException(ResManager.loadKDString("导出详情失败。", "FinishCalibrateCommonPlugin_0", "tdc-oatr-formplugin"));
        }
    }
}
