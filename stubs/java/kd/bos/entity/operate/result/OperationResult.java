// Stand-in of the platform's kd.bos API, not the real platform: the outcome of an operation on a batch of records.
package kd.bos.entity.operate.result;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.entity.validate.ValidateResult;
import kd.bos.entity.validate.ValidateResultCollection;

public class OperationResult {

    private final List<Object> successPkIds = new ArrayList<>();

    private final Map<Object, String> billNos = new LinkedHashMap<>();

    private final List<OperateErrorInfo> allErrorInfo = new ArrayList<>();

    private final ValidateResultCollection validateResult = new ValidateResultCollection();

    public boolean isSuccess() {
        return allErrorInfo.isEmpty() && validateResult.getValidateErrors().isEmpty();
    }

    public List<Object> getSuccessPkIds() {
        return successPkIds;
    }

    /** The number of each record that succeeded, by its id. */
    public Map<Object, String> getBillNos() {
        return billNos;
    }

    public String getMessage() {
        int failed = allErrorInfo.size() + validateResult.getValidateErrors().size();
        return failed == 0 ? "" : successPkIds.size() + " succeeded, " + failed + " failed: ";
    }

    public List<OperateErrorInfo> getAllErrorInfo() {
        return allErrorInfo;
    }

    public ValidateResultCollection getValidateResult() {
        return validateResult;
    }

    public void addSuccess(Object pk, String number) {
        successPkIds.add(pk);
        billNos.put(pk, number);
    }

    /** An error of the operation itself; with validation, an error of a save rule. */
    public void addError(Object pk, String message, boolean validation) {
        OperateErrorInfo error = new OperateErrorInfo(pk, message);
        if (validation) {
            ValidateResult result = new ValidateResult();
            result.getAllErrorInfo().add(error);
            validateResult.getValidateErrors().add(result);
        } else {
            allErrorInfo.add(error);
        }
    }
}
