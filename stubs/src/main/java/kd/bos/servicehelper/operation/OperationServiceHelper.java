// Stand-in for the platform's operation service: save/submit/delete act on the store, then the operation service plug-ins that the metadata declares on the operation run; other operations succeed and change nothing.
package kd.bos.servicehelper.operation;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.host.Meta;
import kd.bos.host.Store;

public final class OperationServiceHelper {

    /** Runs the operation on records (DynamicObject[]) or on ids. */
    public static OperationResult executeOperate(String operationKey, String entityName, Object[] dataOrIds, OperateOption option) {
        Meta meta = Meta.of(entityName);
        String entity = meta.getEntity();
        String type = meta.getOperationType(operationKey);
        OperationResult result = new OperationResult();
        List<Object> done = new ArrayList<>();
        List<DynamicObject> records = new ArrayList<>();
        for (Object item : dataOrIds == null ? new Object[0] : dataOrIds) {
            DynamicObject obj = item instanceof DynamicObject ? (DynamicObject) item : null;
            Object pk = obj != null ? obj.getPkValue() : item;
            DynamicObject record = obj != null ? obj : Store.get(entity, pk);
            if (record != null) {
                records.add(record);
            }
            switch (type) {
                case "save":
                case "submit":
                    if (record == null) {
                        notFound(result, pk);
                        continue;
                    }
                    done.add(SaveServiceHelper.save(entity, record));
                    break;
                case "delete":
                    if (!Store.delete(entity, pk)) {
                        notFound(result, pk);
                        continue;
                    }
                    done.add(pk);
                    break;
                // Any other operation only marks the item done and changes no data in this stub,
                // whereas the platform's operation service carries out the operation its metadata
                // configures.
                default:
                    done.add(pk);
            }
        }
        result.setSuccessPkIds(done);
        result.setBillCount(dataOrIds == null ? 0 : dataOrIds.length);
        runServicePlugins(meta, operationKey, records.toArray(new DynamicObject[0]), option, result);
        return result;
    }

    /** The operation's server side: the service plug-ins its metadata declares run over its records; a record they report an error about is not done. */
    public static void runServicePlugins(Meta meta, String operationKey, DynamicObject[] records, OperateOption option, OperationResult result) {
        for (String className : meta.getOperationPlugins(operationKey)) {
            AbstractOperationServicePlugIn plugin;
            try {
                plugin = (AbstractOperationServicePlugIn) Class.forName(className).getDeclaredConstructor().newInstance();
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("cannot create " + className, e);
            }
            plugin.initialize(option, result);
            // Only beginOperationTransaction reaches each service plug-in here; the platform also
            // drives its other events, such as onPreparePropertys, onAddValidators and
            // endOperationTransaction.
            plugin.beginOperationTransaction(new BeginOperationTransactionArgs(records));
        }
        for (IOperateInfo error : result.getAllErrorOrValidateInfo()) {
            result.getSuccessPkIds().remove(((OperateErrorInfo) error).getPkValue());
        }
    }

    private static void notFound(OperationResult result, Object pk) {
        OperateErrorInfo error = new OperateErrorInfo("", ErrorLevel.Error, pk);
        error.setMessage("record not found: " + pk);
        result.addErrorInfo(error);
    }
}
