// Stand-in of the platform's kd.bos API, not the real platform: a base web API plug-in that also answers AI commands.
package kd.bos.bill;

import java.util.Map;

import kd.bos.bill.events.AICommandEvent;
import kd.bos.entity.api.ApiResult;

public abstract class AbstractBillWebApiPlugin implements IBillWebApiPlugin {

    @Override
    public ApiResult doCustomService(Map<String, Object> params) {
        return null;
    }

    public void doAICommand(AICommandEvent aiCommandEvent) {
    }
}
