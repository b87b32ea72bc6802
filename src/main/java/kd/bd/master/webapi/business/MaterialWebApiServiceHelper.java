/*
 * Fills a material DynamicObject from parsed JSON key/value pairs. setFormData sets one header
 * field per call, and the other methods each take a JSON array and build rows for one named entry
 * collection (auxptyentry, entryentity, entry_groupstandard). A reference value arrives as a JSON
 * object carrying id and/or number. A non-zero id is used first and a number lookup through the
 * cache is the fallback, with entityNameMap or entryMap giving the entity name for each field key.
 * updateEntryAuxptyentryData merges into the existing auxptyentry rows, while the other entry
 * methods only append rows.
 */
package kd.bd.master.webapi.business;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.property.EntryProp;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.util.StringUtils;

// 设置物料列
public class MaterialWebApiServiceHelper {

    // 设置主表数据
    public void setFormData(DynamicObject material,
                            Map<String, String> entityNameMap,
                            Entry<String, Object> entry,
                            Set<String> dateProSet) throws ParseException {
        // A JSON object value is treated as a reference to another record; an id that is null or 0
        // counts as absent, so {"id":0,"number":"A01"} falls through to the number lookup.
        if (entry.getValue() instanceof JSONObject) {// 基础资料类型，以JSONObject形式传入
            JSONObject object = JSON.parseObject(entry.getValue().toString());
            Long id = object.getLong("id");
            String number = object.getString("number");
            DynamicObject obj = null;
            if (id != null && id.longValue() != 0L) {// 传入内码，则根据内码加载
                // With an id, an empty object of the mapped entity type gets only that id set;
                // nothing is read from storage, so the referenced record's other fields stay unset
                // on this object.
                obj = BusinessDataServiceHelper.newDynamicObject(entityNameMap.get(entry.getKey()));
                obj.set("id", id);//注意没有load
            }
            // 没传入内码，则根据编码查询
            if (obj == null && !StringUtils.isBlank(number) && !StringUtils.isEmpty(entityNameMap.get(entry.getKey()))) {
                // The number lookup needs a non-blank number and a non-empty entity name mapped
                // for this key; loadSingleFromCache returns a single record matching that number.
                obj = BusinessDataServiceHelper.loadSingleFromCache(entityNameMap.get(entry.getKey()),
                        new QFilter[] {new QFilter("number", "=", number)});
            }

            // 都没有，则不赋值
            if (obj != null) {
                // If neither id nor number yields an object, the field keeps whatever value it had
                // before instead of being cleared.
                material.set(entry.getKey(), obj);
            }

        } else if (dateProSet.contains(entry.getKey()) && entry.getValue() != null) {
            // Date fields must use the pattern yyyy-MM-dd HH:mm:ss, and text in any other shape
            // makes parse throw ParseException out of this method; creating the formatter on each
            // call means no SimpleDateFormat, which is not thread-safe, is shared.
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            material.set(entry.getKey(), sdf.parse(String.valueOf(entry.getValue())));

        } else { // 普通字段，直接赋值
            // Everything else is stored as given, including a null value and a date field whose
            // value is null.
            material.set(entry.getKey(), entry.getValue());
        }
    }

    /**
     * 添加辅助属性明细
     */
    public void setEntryAuxptyentryData(DynamicObject material,
                                        Map<String, Map<String, String>> entryMap,
                                        Entry<String, Object> entry) {
        //对应的json对象
        JSONArray auxptyentry = JSON.parseArray(entry.getValue().toString());
        // A null or empty array leaves the material unchanged, including isuseauxpty; one or more
        // rows switch that flag on.
        if (auxptyentry != null && auxptyentry.size() > 0) {
            material.set("isuseauxpty", Boolean.TRUE);

            JSONObject object = null;
            // The row type comes from the material's own auxptyentry entry property, so each new
            // row matches that collection's item type.
            EntryProp entryProp = (EntryProp) material.getDynamicObjectType().getProperties().get("auxptyentry");

            DynamicObject auxpty = null;
            for (int i = 0; i < auxptyentry.size(); i++) {
                object = JSONObject.parseObject(auxptyentry.getString(i));
                Iterator<Entry<String, Object>> it = object.entrySet().iterator();

                Map.Entry<String, Object> map = null;
                auxpty = new DynamicObject(entryProp.getDynamicCollectionItemPropertyType());
                // seq is 1-based from the array position, so the third element gets seq 3; rows
                // are only appended, and existing rows are not renumbered.
                auxpty.set("seq", i + 1);
                while (it.hasNext()) {
                    map = it.next();
                    // Plain values are copied to the row under the same key; only JSON object
                    // values go through the reference resolution below.
                    if (!(map.getValue() instanceof JSONObject)) {
                        auxpty.set(map.getKey(), map.getValue());
                        continue;
                    }
                    JSONObject auxptyInfo = JSON.parseObject(map.getValue().toString());
                    Long id = auxptyInfo.getLong("id");
                    String number = auxptyInfo.getString("number");
                    DynamicObject obj = null;
                    if (id != null && id.longValue() != 0L) {// 传入内码，则根据内码加载
                        // The entity name for a reference field comes from
                        // entryMap["auxptyentry"][field key].
                        obj = BusinessDataServiceHelper
                                .newDynamicObject(entryMap.get("auxptyentry").get(map.getKey()));
                        obj.set("id", id);
                    }
                    // 没传入内码，则根据编码查询
                    if (obj == null
                            && !StringUtils.isBlank(number)
                            && entryMap.get("auxptyentry") != null) {
                        obj = BusinessDataServiceHelper.loadSingleFromCache(entryMap.get("auxptyentry").get(map.getKey()),
                                new QFilter[] {new QFilter("number", "=", number)});
                    }

                    if (obj != null) {
                        auxpty.set(map.getKey(), obj);
                    }
                }
                // The row is appended even if none of its reference fields resolved.
                material.getDynamicObjectCollection("auxptyentry").add(auxpty);
            }
        }
    }

    /**
     * 添加单据体明细
     */
    public void setEntryentityData(DynamicObject material,
                                   Map<String, Map<String, String>> entryMap,
                                   Entry<String, Object> entry) {
        JSONArray entryentity = JSON.parseArray(entry.getValue().toString());
        if (entryentity != null && entryentity.size() > 0) {
            JSONObject object = null;
            // Rows are built in the same way as auxiliary-property rows, but for entryentity, and
            // isuseauxpty is not touched.
            EntryProp entryProp = (EntryProp) material.getDynamicObjectType().getProperties().get("entryentity");
            DynamicObject materialunitentity = null;
            for (int i = 0; i < entryentity.size(); i++) {
                object = JSONObject.parseObject(entryentity.getString(i));
                Iterator<Entry<String, Object>> it = object.entrySet().iterator();

                Map.Entry<String, Object> map = null;
                materialunitentity = new DynamicObject(entryProp.getDynamicCollectionItemPropertyType());
                // 设置序号
                materialunitentity.set("seq", i + 1);
                while (it.hasNext()) {
                    map = it.next();
                    if (!(map.getValue() instanceof JSONObject)) {
                        materialunitentity.set(map.getKey(), map.getValue());
                        continue;
                    }
                    JSONObject unitInfo = JSON.parseObject(map.getValue().toString());
                    Long id = unitInfo.getLong("id");
                    String number = unitInfo.getString("number");
                    DynamicObject obj = null;
                    if (id != null && id.longValue() != 0L) {// 传入内码，则根据内码加载
                        obj = BusinessDataServiceHelper
                                .newDynamicObject(entryMap.get("entryentity").get(map.getKey()));
                        obj.set("id", id);//注意没有load
                    }
                    // 没传入内码，则根据编码查询
                    if (obj == null
                            && !StringUtils.isBlank(number)
                            && entryMap.get("entryentity") != null) {
                        obj = BusinessDataServiceHelper.loadSingleFromCache(entryMap.get("entryentity").get(map.getKey()),
                                new QFilter[] {new QFilter("number", "=", number)});
                    }

                    if (obj != null) {
                        materialunitentity.set(map.getKey(), obj);
                    }
                }
                material.getDynamicObjectCollection("entryentity").add(materialunitentity);
            }
        }
    }

    /**
     * 添加单据体明细(标准-多选)
     */
    public void setGroupStandData(DynamicObject material,
                                  Map<String, Map<String, String>> entryMap,
                                  Entry<String, Object> entry) {
        JSONArray groupstandards = JSON.parseArray(entry.getValue().toString());
        if (groupstandards != null && groupstandards.size() > 0) {
            JSONObject object = null;
            EntryProp entryProp = (EntryProp) material.getDynamicObjectType().getProperties().get("entry_groupstandard");
            DynamicObject groupstand = null;
            for (int i = 0; i < groupstandards.size(); i++) {
                object = JSONObject.parseObject(groupstandards.getString(i));
                Iterator<Entry<String, Object>> it = object.entrySet().iterator();

                Map.Entry<String, Object> map = null;
                // Unlike the other entry builders, this one sets no seq on the row.
                groupstand = new DynamicObject(entryProp.getDynamicCollectionItemPropertyType());
                while (it.hasNext()) {
                    map = it.next();
                    if (!(map.getValue() instanceof JSONObject)) {
                        // Non-object values are dropped, so a row here holds only resolved
                        // references.
                        continue;
                    }
                    JSONObject groupInfo = JSON.parseObject(map.getValue().toString());
                    Long id = groupInfo.getLong("id");
                    String number = groupInfo.getString("number");
                    DynamicObject obj = null;
                    if (id != null && id.longValue() != 0L) {// 传入内码，则根据内码加载
                        // Here an id is checked by loading the record through the cache with an id
                        // filter. An id with no stored record therefore yields null, and the
                        // number lookup below still gets a chance.
                        obj = BusinessDataServiceHelper.loadSingleFromCache(
                                entryMap.get("entry_groupstandard").get(map.getKey()),
                                new QFilter[] {new QFilter("id", "=", id)});
                    }
                    // 没传入内码，则根据编码查询
                    if (obj == null
                            && !StringUtils.isBlank(number)
                            && entryMap.get("entry_groupstandard") != null) {
                        obj = BusinessDataServiceHelper.loadSingleFromCache(entryMap.get("entry_groupstandard").get(map.getKey()),
                                new QFilter[] {new QFilter("number", "=", number)});
                    }

                    if (obj != null) {
                        groupstand.set(map.getKey(), obj);
                    }
                }
                // The row is appended even when nothing resolved, which leaves an empty row.
                material.getDynamicObjectCollection("entry_groupstandard").add(groupstand);
            }
        }
    }

    /**
     * Merges a JSON array into the existing auxptyentry rows. Elements with a non-zero id update
     * the existing row that has that id, and all other elements are appended as new rows.
     */
    public void updateEntryAuxptyentryData(DynamicObject material,
                                           Map<String, Map<String, String>> entryMap,
                                           Entry<String, Object> entry) {
        //对应的json对象
        DynamicObjectCollection auxptyentryDyns = material.getDynamicObjectCollection("auxptyentry");
        JSONArray auxptyentrys = JSON.parseArray(entry.getValue().toString());
        Map<String, JSONObject> updateMap = new HashMap<>();
        if (auxptyentrys != null && auxptyentrys.size() > 0) {
            material.set("isuseauxpty", Boolean.TRUE);

            JSONObject object = null;
            EntryProp entryProp = (EntryProp) material.getDynamicObjectType().getProperties().get("auxptyentry");

            DynamicObject auxptyentry = null;
            // New rows continue numbering after the existing ones: with 2 rows already present and
            // two id-less elements, the new rows get seq 3 and 4.
            int num = auxptyentryDyns.size();
            for (int i = 0; i < auxptyentrys.size(); i++) {
                object = JSONObject.parseObject(auxptyentrys.getString(i));
                String id = object.getString("id");
                // A non-numeric id makes Long.parseLong throw NumberFormatException; when an id
                // appears twice, only the last element with that id is kept.
                if (!StringUtils.isEmpty(id) && Long.parseLong(id) != 0L) {// 内码不为空
                    updateMap.put(id, object);
                } else {
                    Iterator<Entry<String, Object>> it = object.entrySet().iterator();

                    Map.Entry<String, Object> map = null;
                    // New rows copy every value raw, including JSON object values, without the
                    // id/number resolution used for updates.
                    auxptyentry = new DynamicObject(entryProp.getDynamicCollectionItemPropertyType());
                    auxptyentry.set("seq", num + 1);
                    num++;
                    while (it.hasNext()) {
                        map = it.next();
                        auxptyentry.set(map.getKey(), map.getValue());
                    }
                    material.getDynamicObjectCollection("auxptyentry").add(auxptyentry);
                }
            }
        }
        // 更新数据的内码不为空 需要遍历更新
        if (auxptyentryDyns != null && auxptyentryDyns.size() > 0) {
            JSONObject auxptyObject = null;
            for (DynamicObject auxpty : auxptyentryDyns) {
                // Matching compares the row's id as a string with the id string from the JSON.
                // Elements whose id matches no existing row are ignored, and rows with no matching
                // element are left as they are.
                auxptyObject = updateMap.get(auxpty.getString("id"));
                if (auxptyObject != null) {
                    Iterator<Entry<String, Object>> it = auxptyObject.entrySet().iterator();
                    Map.Entry<String, Object> map = null;
                    while (it.hasNext()) {
                        map = it.next();
                        if (!(map.getValue() instanceof JSONObject)) {
                            auxpty.set(map.getKey(), map.getValue());
                            continue;
                        }
                        JSONObject auxptyInfo = JSON.parseObject(map.getValue().toString());
                        Long id = auxptyInfo.getLong("id");
                        String number = auxptyInfo.getString("number");
                        DynamicObject obj = null;
                        if (id != null && id.longValue() != 0L) {// 传入内码，则根据内码加载
                            obj = BusinessDataServiceHelper
                                    .newDynamicObject(entryMap.get("auxptyentry").get(map.getKey()));
                            obj.set("id", id);
                        }
                        // 没传入内码，则根据编码查询
                        if (obj == null
                                && !StringUtils.isBlank(number)
                                && !StringUtils.isEmpty(entryMap.get("auxptyentry").get(map.getKey()))) {
                            // Unlike the add path, the number lookup here also requires a
                            // non-empty entity name for the field key.
                            obj = BusinessDataServiceHelper.loadSingleFromCache(entryMap.get("auxptyentry").get(map.getKey()),
                                    new QFilter[] {new QFilter("number", "=", number)});
                        }

                        if (obj != null) {
                            auxpty.set(map.getKey(), obj);
                        }
                    }
                }
            }
        }
    }
}
