// Stand-in for the platform's operation service: save/submit/delete act on the store; other operations (no server side here) succeed and change nothing.
package kd.bos.servicehelper.operation;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.host.Meta;
import kd.bos.host.Store;

public final class OperationServiceHelper {

    /** Runs the operation on records (DynamicObject[]) or on ids. */
    public static OperationResult executeOperate(String operationKey, String entityName, Object[] dataOrIds, OperateOption option) {
        String entity = Meta.of(entityName).getEntity();
        String type = Meta.of(entityName).getOperationType(operationKey);
        OperationResult result = new OperationResult();
        List<Object> done = new ArrayList<>();
        for (Object item : dataOrIds == null ? new Object[0] : dataOrIds) {
            DynamicObject obj = item instanceof DynamicObject ? (DynamicObject) item : null;
            Object pk = obj != null ? obj.getPkValue() : item;
            switch (type) {
                case "save":
                case "submit":
                    if (obj == null) {
                        obj = Store.get(entity, pk);
                    }
                    if (obj == null) {
                        notFound(result, pk);
                        continue;
                    }
                    done.add(SaveServiceHelper.save(entity, obj));
                    break;
                case "delete":
                    if (!Store.delete(entity, pk)) {
                        notFound(result, pk);
                        continue;
                    }
                    done.add(pk);
                    break;
                default:
                    done.add(pk);
            }
        }
        result.setSuccessPkIds(done);
        result.setBillCount(dataOrIds == null ? 0 : dataOrIds.length);
        return result;
    }

    private static void notFound(OperationResult result, Object pk) {
        OperateErrorInfo error = new OperateErrorInfo("", ErrorLevel.Error, pk);
        error.setMessage("record not found: " + pk);
        result.addErrorInfo(error);
    }
}
