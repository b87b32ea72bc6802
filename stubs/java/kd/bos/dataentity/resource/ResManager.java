// Stand-in of the platform's kd.bos API, not the real platform: gives the default text of a resource.
package kd.bos.dataentity.resource;

public class ResManager {

    public static String loadKDString(String text, String resourceId, String project, Object... args) {
        return text;
    }
}
