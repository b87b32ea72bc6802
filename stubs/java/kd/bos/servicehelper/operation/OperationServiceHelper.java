// Stand-in of the platform's kd.bos API, not the real platform: the save, submit and audit operations.
package kd.bos.servicehelper.operation;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.MemoryStore;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.orm.query.QFilter;
import kd.bos.util.StringUtils;

/**
 * "save" stores each record that keeps its entity's rules; "submit" moves status A to B and
 * "audit" B to C.
 */
public class OperationServiceHelper {

    /**
     * The option argument is ignored in this stub, whereas the platform passes it on to the
     * operation it runs.
     */
    public static OperationResult executeOperate(String operation, String entity, DynamicObject[] records, OperateOption option) {
        return execute(operation, entity, Arrays.asList(records), new OperationResult());
    }

    public static OperationResult executeOperate(String operation, String entity, Object[] ids, OperateOption option) {
        OperationResult result = new OperationResult();
        List<DynamicObject> records = new ArrayList<>();
        for (Object id : ids) {
            DynamicObject record = MemoryStore.find(entity, id);
            if (record == null) {
                result.addError(id, "The record " + id + " of " + entity + " does not exist.", false);
            } else {
                records.add(record);
            }
        }
        return execute(operation, entity, records, result);
    }

    private static OperationResult execute(String operation, String entity, List<DynamicObject> records, OperationResult result) {
        MainEntityType type = EntityMetadataCache.getDataEntityType(entity);
        List<DynamicObject> passed = new ArrayList<>();
        // Save checks each record against the stored ones and those passed before it in the batch.
        List<DynamicObject> others = "save".equals(operation) ? MemoryStore.select(entity, new QFilter[0]) : null;
        for (DynamicObject record : records) {
            String error = "save".equals(operation) ? checkRules(type, record, others) : moveStatus(operation, record);
            if (error == null) {
                passed.add(record);
                if (others != null) {
                    others.add(record);
                }
            } else {
                result.addError(record.getPkValue(), error, "save".equals(operation));
            }
        }
        for (DynamicObject record : passed) {
            MemoryStore.save(record);
            result.addSuccess(record.getPkValue(), record.getString("number"));
        }
        return result;
    }

    private static String moveStatus(String operation, DynamicObject record) {
        // Only submit and audit move a status here, and any other operation but save throws,
        // unlike the platform, which runs whatever operation the entity's metadata defines.
        String[] move = "submit".equals(operation) ? new String[] {"A", "B"} : "audit".equals(operation) ? new String[] {"B", "C"} : null;
        if (move == null) {
            throw new IllegalArgumentException("Unsupported operation: " + operation);
        }
        if (!move[0].equals(record.getString("status"))) {
            return "The record " + record.getPkValue() + " is in status " + record.getString("status") + "; " + operation + " needs status " + move[0] + ".";
        }
        record.set("status", move[1]);
        return null;
    }

    /**
     * Save checks only required fields and unique keys in this stub, unlike the platform, which
     * also runs the entity's other validators and operation plugins.
     */
    private static String checkRules(MainEntityType type, DynamicObject record, List<DynamicObject> others) {
        StringBuilder error = new StringBuilder();
        for (String field : type.getRequiredFields()) {
            if (StringUtils.isBlank(record.getString(field))) {
                error.append("The field ").append(field).append(" is required. ");
            }
        }
        for (String key : type.getUniqueKeys()) {
            String value = keyText(record, key);
            for (DynamicObject other : others) {
                boolean same = other == record || record.getLong("id") != 0 && record.getLong("id") == other.getLong("id");
                if (value != null && !same && value.equals(keyText(other, key))) {
                    error.append("The value ").append(value).append(" of ").append(key).append(" already exists in ").append(type.getName()).append(". ");
                    break;
                }
            }
        }
        return error.length() == 0 ? null : error.toString().trim();
    }

    private static String keyText(DynamicObject record, String key) {
        StringBuilder text = new StringBuilder();
        for (String field : key.split(",")) {
            if (record.get(field) == null) {
                return null;
            }
            text.append(text.length() == 0 ? "" : ",").append(QFilter.text(record.get(field)));
        }
        return text.toString();
    }
}
