// Stand-in of the platform's kd.bos API, not the real platform: the options of an operation (none are read here).
package kd.bos.dataentity;

public class OperateOption {

    public static OperateOption create() {
        return new OperateOption();
    }
}
