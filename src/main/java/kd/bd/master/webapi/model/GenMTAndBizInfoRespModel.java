/*
 * Carries the result of generating a material back to the caller. It holds the ids and number of
 * the created material and of its inventory, purchase, sales, manufacturing and inspection
 * records, plus a success flag and an error message. It is a plain serializable bean whose fields
 * are described as API parameters by the annotations and are read and written only through the
 * getters and setters.
 */
package kd.bd.master.webapi.model;

import java.io.Serializable;

import kd.bos.openapi.common.custom.annotation.ApiModel;
import kd.bos.openapi.common.custom.annotation.ApiParam;

@ApiModel
public class GenMTAndBizInfoRespModel implements Serializable {

    /**
     * A fixed serialization version keeps serialized instances compatible as long as the field set
     * is unchanged.
     */
    private static final long serialVersionUID = 8003478006688847570L;

    @ApiParam("生成的物料ID")
    private String materialId;

    @ApiParam("生成的物料编码")
    private String materialNumber;

    @ApiParam("生成的物料库存信息ID")
    private String materialInvInfoId;

    @ApiParam("生成的物料采购信息ID")
    private String materialPurInfoId;

    @ApiParam("生成的物料销售信息ID")
    private String materialSalesInfoId;

    @ApiParam("生成的物料生产信息ID")
    private String materialMftInfoId;

    @ApiParam("生成的物料质检信息ID")
    private String materialInspectCfgId;

    /**
     *  处理结果
     */
    @ApiParam("是否生成成功：true - 成功, false - 失败")
    private boolean success;


    /**
     *  错误信息
     */
    @ApiParam("错误信息")
    private String message;

    public String getMaterialId() {
        return materialId;
    }

    public void setMaterialId(String materialId) {
        this.materialId = materialId;
    }

    public String getMaterialNumber() {
        return materialNumber;
    }

    public void setMaterialNumber(String materialNumber) {
        this.materialNumber = materialNumber;
    }

    public String getMaterialInvInfoId() {
        return materialInvInfoId;
    }

    public void setMaterialInvInfoId(String materialInvInfoId) {
        this.materialInvInfoId = materialInvInfoId;
    }

    public String getMaterialPurInfoId() {
        return materialPurInfoId;
    }

    public void setMaterialPurInfoId(String materialPurInfoId) {
        this.materialPurInfoId = materialPurInfoId;
    }

    public String getMaterialSalesInfoId() {
        return materialSalesInfoId;
    }

    public void setMaterialSalesInfoId(String materialSalesInfoId) {
        this.materialSalesInfoId = materialSalesInfoId;
    }

    public String getMaterialMftInfoId() {
        return materialMftInfoId;
    }

    public void setMaterialMftInfoId(String materialMftInfoId) {
        this.materialMftInfoId = materialMftInfoId;
    }

    public String getMaterialInspectCfgId() {
        return materialInspectCfgId;
    }

    public void setMaterialInspectCfgId(String materialInspectCfgId) {
        this.materialInspectCfgId = materialInspectCfgId;
    }

    /**
     * success is a primitive, so it reads false until setSuccess(true) is called.
     */
    public boolean isSuccess() {
        return success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    public String getMessage() {
        return message;
    }

    /**
     * message is free text for the error information; nothing here ties it to success being false.
     */
    public void setMessage(String message) {
        this.message = message;
    }
}
