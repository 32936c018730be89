// Stand-in for the platform's import engine: drives an import plug-in's hooks in the framework's order over rows given to it, then runs the save operation the plug-in names.
package kd.hr.impt.core;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.EnumMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import com.alibaba.fastjson.JSONObject;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Meta;
import kd.bos.host.Store;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hies.business.export.ExportHeaderWriterFormat;
import kd.hr.impt.common.dto.ImportBillData;
import kd.hr.impt.common.dto.ImportContext;
import kd.hr.impt.common.dto.ImportLog;
import kd.hr.impt.common.dto.ImportRowErrorLog;
import kd.hr.impt.common.enu.ValidatorEnum;
import kd.hr.impt.common.plugin.BeforeCallOperationEventArgs;
import kd.hr.impt.common.plugin.BeforeCreateHeaderColumnEventArgs;
import kd.hr.impt.common.plugin.BeforeInitValidatorEventArgs;
import kd.hr.impt.common.plugin.BeforeLoadEntityEventArgs;
import kd.hr.impt.common.plugin.BeforeQueryRefBdEventArgs;
import kd.hr.impt.common.plugin.BeforeShowTemplateSelectListEventArgs;
import kd.hr.impt.common.plugin.BeforeTemplateValidateEventArgs;
import kd.hr.impt.common.plugin.BeforeValidateEventArgs;
import kd.hr.impt.common.plugin.HRImportPlugin;
import kd.hr.impt.core.validate.AbstractValidateHandler;

/**
 * Usage: {@code ImportRunner.ofTemplate("reviewobject_new_preset", extParamsJson).importType("new").run(rows)}.
 * Import order: beforeTemplateValidate (unknown columns fail the whole import), beforeQueryRefBd per
 * base-data value to look up, beforeLoadEntity (update imports), beforeInitValidator, beforeValidate,
 * the validators by order, beforeCallOperation, then the operation on the rows without errors.
 */
public class ImportRunner {

    private final HRImportPlugin plugin;
    private final String entityName;
    private final String extParams;
    private String importType = "new";
    private String updateKey = "number";

    public ImportRunner(HRImportPlugin plugin, String entityName, String extParams) {
        this.plugin = plugin;
        this.entityName = entityName;
        this.extParams = extParams;
    }

    /** The import through a template: metadata/<template>.json names the entity and the import plug-in (its first "plugins" entry). */
    public static ImportRunner ofTemplate(String templateNumber, String extParams) {
        Meta meta = Meta.of(templateNumber);
        if (meta.getPlugins().isEmpty()) {
            throw new IllegalStateException("no import plug-in is registered for template " + templateNumber);
        }
        try {
            HRImportPlugin plugin = (HRImportPlugin) Class.forName(meta.getPlugins().get(0)).getDeclaredConstructor().newInstance();
            return new ImportRunner(plugin, meta.getEntity(), extParams);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("cannot create import plug-in " + meta.getPlugins().get(0), e);
        }
    }

    /** "new" (default), "update" or "updateandnew". */
    public ImportRunner importType(String importType) {
        this.importType = importType;
        return this;
    }

    /** The field matching an update row to its record (default "number"; "id" or a base-data field work too). */
    public ImportRunner updateKey(String updateKey) {
        this.updateKey = updateKey;
        return this;
    }

    public ImportContext getContext() {
        return new ImportContext(importType, extParams);
    }

    /** The template picker's filters after the plug-in's hook. */
    public List<QFilter> templateSelectFilters() {
        BeforeShowTemplateSelectListEventArgs args = new BeforeShowTemplateSelectListEventArgs(getContext());
        plugin.beforeShowTemplateSelectList(args);
        return args.getqFilterList();
    }

    /** The template's header: the entity's declared fields (entries excluded), then the plug-in's changes. */
    public List<ExportHeaderWriterFormat> createTemplateHeaders() {
        ExportHeaderWriterFormat format = new ExportHeaderWriterFormat(entityName);
        Meta.of(entityName).getFields().forEach((key, field) -> {
            if (!"entry".equals(field.type)) {
                format.getFields().add(key);
                Map<String, Object> prop = new LinkedHashMap<>();
                prop.put("DisplayName", key);
                prop.put("PropType", field.type);
                format.getProperties().put(key, prop);
            }
        });
        List<ExportHeaderWriterFormat> formats = new ArrayList<>(Collections.singletonList(format));
        plugin.beforeCreateHeaderColumn(new BeforeCreateHeaderColumnEventArgs(getContext(), formats));
        return formats;
    }

    /** Runs the import over the rows (each row's data holds this entity's JSON under the entity name). */
    public ImportResult run(List<ImportBillData> rows) {
        ImportContext context = getContext();
        ImportLog log = new ImportLog();
        ImportResult result = new ImportResult(log);
        for (ImportBillData row : rows) {
            if (!"new".equals(importType) && "new".equals(row.getOpType())) {
                row.setOpType("update");
            }
        }
        if (!validateTemplate(context, rows, log)) {
            return result;
        }
        resolveReferences(context, rows, log);
        Map<ImportBillData, DynamicObject> existing = loadExisting(context, rows, log);

        Map<ValidatorEnum, AbstractValidateHandler> validators = new EnumMap<>(ValidatorEnum.class);
        validators.put(ValidatorEnum.DATA_RULE_PERM_VALIDATOR, new DataRuleValidator(existing));
        plugin.beforeInitValidator(new BeforeInitValidatorEventArgs(context, validators));

        List<ImportBillData> valid = withoutErrors(rows, log);
        plugin.beforeValidate(new BeforeValidateEventArgs(context, valid));
        List<Map.Entry<ValidatorEnum, AbstractValidateHandler>> ordered = new ArrayList<>(validators.entrySet());
        ordered.sort(Comparator.comparing((Map.Entry<ValidatorEnum, AbstractValidateHandler> e) ->
                e.getValue().setValidatorRole()).thenComparing(Map.Entry::getKey));
        for (Map.Entry<ValidatorEnum, AbstractValidateHandler> entry : ordered) {
            if (entry.getValue() != null) {
                entry.getValue().validate(withoutErrors(valid, log), log);
            }
        }

        valid = withoutErrors(valid, log);
        if (valid.isEmpty()) {
            return result;
        }
        HRBaseServiceHelper helper = new HRBaseServiceHelper(entityName);
        DynamicObject[] objects = new DynamicObject[valid.size()];
        for (int i = 0; i < valid.size(); i++) {
            DynamicObject target = existing.get(valid.get(i));
            objects[i] = fill(target == null ? helper.generateEmptyDynamicObject() : target, fields(valid.get(i)));
        }
        BeforeCallOperationEventArgs args = new BeforeCallOperationEventArgs(context, objects, valid);
        plugin.beforeCallOperation(args);
        String opKey = args.getSubmitOPs() == null ? null : args.getSubmitOPs().get(entityName);
        OperateOption option = args.getOperateOptions() == null ? null : args.getOperateOptions().get(entityName);
        result.dynamicObjects = objects;
        result.operationKey = opKey == null ? "save" : opKey;
        result.operateOption = option == null ? OperateOption.create() : option;
        OperationServiceHelper.executeOperate(result.operationKey, entityName, objects, result.operateOption);
        return result;
    }

    private JSONObject fields(ImportBillData row) {
        JSONObject data = row.getData() == null ? null : row.getData().getJSONObject(entityName);
        return data == null ? new JSONObject() : data;
    }

    private static List<ImportBillData> withoutErrors(List<ImportBillData> rows, ImportLog log) {
        List<ImportBillData> list = new ArrayList<>();
        for (ImportBillData row : rows) {
            if (!log.hasError(row)) {
                list.add(row);
            }
        }
        return list;
    }

    private static void error(ImportLog log, ImportBillData row, String message) {
        log.writeRowLog(new ImportRowErrorLog(row.getSheetName(), row.getStartIndex(), row.getEndIndex(), message, log));
    }

    /** Columns neither declared on the entity nor ignored by the plug-in fail every row (only when the entity declares fields). */
    private boolean validateTemplate(ImportContext context, List<ImportBillData> rows, ImportLog log) {
        BeforeTemplateValidateEventArgs args = new BeforeTemplateValidateEventArgs(context);
        plugin.beforeTemplateValidate(args);
        Map<String, Meta.FieldMeta> declared = Meta.of(entityName).getFields();
        if (declared == null || declared.isEmpty()) {
            return true;
        }
        List<String> ignored = args.getIgnoreValidateMap() == null ? null : args.getIgnoreValidateMap().get(entityName);
        List<String> unknown = new ArrayList<>();
        for (ImportBillData row : rows) {
            for (String key : fields(row).keySet()) {
                if (!"id".equals(key) && !declared.containsKey(key) && (ignored == null || !ignored.contains(key))
                        && !unknown.contains(key)) {
                    unknown.add(key);
                }
            }
        }
        if (unknown.isEmpty()) {
            return true;
        }
        for (ImportBillData row : rows) {
            error(log, row, "模板字段不存在：" + String.join(",", unknown));
        }
        return false;
    }

    /** Looks up base-data values given by other keys than id (e.g. {"number": "G01"}) and writes their id into the row. */
    private void resolveReferences(ImportContext context, List<ImportBillData> rows, ImportLog log) {
        Meta meta = Meta.of(entityName);
        for (ImportBillData row : rows) {
            JSONObject data = fields(row);
            for (String key : new ArrayList<>(data.keySet())) {
                Object value = data.get(key);
                Meta.FieldMeta field = meta.getField(key);
                if (!(value instanceof JSONObject) || field == null || field.ref == null
                        || ((JSONObject) value).get("id") != null || ((JSONObject) value).isEmpty()) {
                    continue;
                }
                JSONObject ref = (JSONObject) value;
                QFilter filter = null;
                for (Map.Entry<String, Object> e : ref.entrySet()) {
                    QFilter f = new QFilter(e.getKey(), "=", e.getValue());
                    filter = filter == null ? f : filter.and(f);
                }
                BeforeQueryRefBdEventArgs args = new BeforeQueryRefBdEventArgs(context, key, new QFilter[] {filter});
                plugin.beforeQueryRefBd(args);
                String select = "id," + String.join(",", ref.keySet());
                DynamicObject[] found = new HRBaseServiceHelper(field.ref).query(select, args.getFilters());
                if (found.length != 1) {
                    error(log, row, String.format("%s：%s", key, found.length == 0 ? "引用的数据不存在或无权使用" : "引用的数据不唯一") + " " + ref.toJSONString());
                    continue;
                }
                ref.put("id", found[0].getPkValue());
            }
        }
    }

    /** For update imports: loads the records the rows name (by the update key) through beforeLoadEntity's filters. */
    private Map<ImportBillData, DynamicObject> loadExisting(ImportContext context, List<ImportBillData> rows, ImportLog log) {
        Map<ImportBillData, DynamicObject> existing = new LinkedHashMap<>();
        if ("new".equals(importType)) {
            return existing;
        }
        List<Object> keys = new ArrayList<>();
        for (ImportBillData row : rows) {
            Object key = keyOf(fields(row).get(updateKey));
            if (key != null) {
                keys.add(key);
            }
        }
        BeforeLoadEntityEventArgs args = new BeforeLoadEntityEventArgs(context,
                new QFilter[] {new QFilter(updateKey, "in", keys)});
        plugin.beforeLoadEntity(args);
        DynamicObject[] records = keys.isEmpty() ? new DynamicObject[0]
                : new HRBaseServiceHelper(entityName).loadDynamicObjectArray(args.getqFilters());
        for (ImportBillData row : rows) {
            Object key = keyOf(fields(row).get(updateKey));
            DynamicObject match = null;
            for (DynamicObject record : records) {
                if (key != null && Objects.equals(String.valueOf(key), String.valueOf(keyOf(record.get(updateKey))))) {
                    match = record;
                    break;
                }
            }
            if (match != null) {
                existing.put(row, match);
            } else if ("update".equals(importType)) {
                error(log, row, "要更新的数据不存在。");
            } else {
                row.setOpType("new");
            }
        }
        return existing;
    }

    private static Object keyOf(Object value) {
        if (value instanceof DynamicObject) {
            return ((DynamicObject) value).getPkValue();
        }
        if (value instanceof JSONObject) {
            return ((JSONObject) value).get("id");
        }
        return value;
    }

    /** Copies the row's values into the record: base data by id, plain values as they are; dotted keys stay in the row JSON. */
    private static DynamicObject fill(DynamicObject target, JSONObject data) {
        for (Map.Entry<String, Object> e : data.entrySet()) {
            String key = e.getKey();
            if (key.contains(".") || ("id".equals(key) && !Store.isEmptyId(target.getPkValue()))) {
                continue;
            }
            Object value = e.getValue();
            if (value instanceof JSONObject) {
                Object id = ((JSONObject) value).get("id");
                if (id != null) {
                    target.set(key, id);
                }
            } else {
                target.set(key, value);
            }
        }
        return target;
    }

    /** Built-in DATA_RULE_PERM_VALIDATOR: rows updating a record outside the user's data rule fail. */
    private final class DataRuleValidator extends AbstractValidateHandler {
        private final Map<ImportBillData, DynamicObject> existing;

        DataRuleValidator(Map<ImportBillData, DynamicObject> existing) {
            this.existing = existing;
        }

        @Override
        public void validate(List<ImportBillData> billDataList, ImportLog importLog) {
            QFilter rule = PermissionServiceHelper.getDataRule(RequestContext.get().getCurrUserId(), null, entityName, null);
            if (rule == null) {
                return;
            }
            HRBaseServiceHelper helper = new HRBaseServiceHelper(entityName);
            for (ImportBillData row : billDataList) {
                DynamicObject record = existing.get(row);
                if (record != null && !helper.isExists(new QFilter[] {new QFilter("id", "=", record.getPkValue()), rule})) {
                    error(importLog, row, "没有该数据的数据规则权限。");
                }
            }
        }
    }

    /** What an import did: its log, the saved records and the operation run on them. */
    public static final class ImportResult {
        private final ImportLog importLog;
        private DynamicObject[] dynamicObjects = new DynamicObject[0];
        private String operationKey;
        private OperateOption operateOption;

        ImportResult(ImportLog importLog) {
            this.importLog = importLog;
        }

        public ImportLog getImportLog() {
            return importLog;
        }

        public DynamicObject[] getDynamicObjects() {
            return dynamicObjects;
        }

        /** The operation run, or null when no row was valid. */
        public String getOperationKey() {
            return operationKey;
        }

        public OperateOption getOperateOption() {
            return operateOption;
        }
    }
}
