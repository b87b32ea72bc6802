// Stand-in of the platform's kd.bos API, not the real platform: the answer to an AI command.
package kd.bos.ai.model;

public class ResponseModel {

    public final String type;

    public final Object content;

    private ResponseModel(String type, Object content) {
        this.type = type;
        this.content = content;
    }

    public static ResponseModel createSelectsResponse(SelectsModel selects) {
        return new ResponseModel("selects", selects);
    }
}
