// Stand-in of the platform's kd.bos API, not the real platform: an AI command; the plug-in sets its result.
package kd.bos.bill.events;

import kd.bos.entity.api.ApiResult;

public class AICommandEvent {

    private ApiResult result;

    public ApiResult getResult() {
        return result;
    }

    public void setResult(ApiResult result) {
        this.result = result;
    }
}
