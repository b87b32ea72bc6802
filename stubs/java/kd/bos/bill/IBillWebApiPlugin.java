// Stand-in of the platform's kd.bos API, not the real platform: a web API plug-in that the gateway calls with the request's params.
package kd.bos.bill;

import java.util.Map;

import kd.bos.entity.api.ApiResult;

public interface IBillWebApiPlugin {

    ApiResult doCustomService(Map<String, Object> params);
}
