/*
 * Exercises the customer save service in three cases: a create that fills every entry type plus a
 * linked address, an update that merges into existing rows and addresses, and a create that lacks
 * its required fields. References in the JSON are given by number. The tests check that these were
 * resolved to the ids held in the seed data and read every result back through StoreTestSupport.
 */
package kd.bd.master;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.api.ApiResult;

class CustomerSaveApiServiceTest extends StoreTestSupport {

    @Test
    void createStoresCustomerWithRowsAndAddress() {
        // Org, bank, currency, standard and group are passed by number only; the asserts below
        // expect each one resolved to a stored record.
        ApiResult result = new CustomerSaveApiService().doCustomService(params("{'data':[{'number':'CUS-0002','name':'Second',"
                + "'createorg':{'number':'100000'},'entry_linkman':[{'contactperson':'Wang Wu'}],"
                + "'entry_bank':[{'bankaccount':'6222','bank':{'number':'BANK-01'},'currency':{'number':'CNY'}}],"
                + "'entry_groupstandard':[{'standard':{'number':'CGS-01'},'groupid':{'number':'CG-01'}}],'entry_address':[{'number':'ADDR-21','name':'HQ'}]}]}"));

        assertTrue(result.isSuccess(), result.getMessage());
        DynamicObject customer = storedOne("bd_customer", "number", "CUS-0002");
        assertEquals(100000L, customer.getDynamicObject("createorg").getLong("id"));
        assertEquals("Wang Wu", customer.getDynamicObjectCollection("entry_linkman").get(0).getString("contactperson"));
        DynamicObject bank = customer.getDynamicObjectCollection("entry_bank").get(0);
        assertEquals("6222", bank.getString("bankaccount"));
        // 31 and 30 are the ids the seed data holds for BANK-01 and CNY. An unresolved reference
        // would be null and make getLong throw here.
        assertEquals(31L, bank.getDynamicObject("bank").getLong("id"));
        assertEquals(30L, bank.getDynamicObject("currency").getLong("id"));
        DynamicObject standard = customer.getDynamicObjectCollection("entry_groupstandard").get(0);
        assertEquals(20L, standard.getDynamicObject("standard").getLong("id"));
        assertEquals(21L, standard.getDynamicObject("groupid").getLong("id"));
        // The address is a separate bd_address record, tied back to the new customer through
        // customerid.
        assertEquals(customer.getString("id"), storedOne("bd_address", "number", "ADDR-21").getString("customerid"));
    }

    @Test
    void updateChangesHeaderEmptyGroupLinkmenAndAddresses() {
        // Linkman 1101 carries an id, so it is updated in place, while the row without an id is
        // appended. Addresses are matched by number, so ADDR-01 is edited and ADDR-03 is created.
        ApiResult result = new CustomerSaveApiService().doCustomService(params("{'data':[{'id':1001,'name':'Renamed',"
                + "'group':{'number':'CG-01'},'entry_linkman':[{'id':1101,'phone':'139'},{'contactperson':'Zhao Liu'}],"
                + "'entry_address':[{'number':'ADDR-01','name':'Main office'},{'number':'ADDR-03','addnumber':'ADDR-03','addname':'Shop'}]}]}"));

        assertTrue(result.isSuccess(), result.getMessage());
        DynamicObject customer = storedOne("bd_customer", "id", 1001);
        assertEquals("Renamed", customer.getString("name"));
        assertEquals(21L, customer.getDynamicObject("group").getLong("id"));
        DynamicObjectCollection linkmen = customer.getDynamicObjectCollection("entry_linkman");
        // Three rows: the two seeded linkmen plus the appended one. Row 0 keeps its contactperson
        // while only its phone changes, which shows the update is partial.
        assertEquals(3, linkmen.size());
        assertEquals("139", linkmen.get(0).getString("phone"));
        assertEquals("Li Lei", linkmen.get(0).getString("contactperson"));
        assertEquals("Zhao Liu", linkmen.get(2).getString("contactperson"));
        assertEquals("Main office", storedOne("bd_address", "number", "ADDR-01").getString("name"));
        DynamicObject added = storedOne("bd_address", "number", "ADDR-03");
        // ADDR-03 has no name field, so its name must come from addname.
        assertEquals("Shop", added.getString("name"));
        assertEquals("1001", added.getString("customerid"));
    }

    @Test
    void createMissingRequiredFieldsFailsNamingAllAndStoresNothing() {
        ApiResult result = new CustomerSaveApiService().doCustomService(params("{'data':[{'phone':'1'}]}"));

        assertFalse(result.isSuccess());
        // All three missing fields are reported together, in this order and joined by "；", rather
        // than only the first one.
        assertTrue(result.getMessage().contains("必填项编码为空；必填项名称为空；必填项创建组织为空。"), result.getMessage());
        // Only the seeded customer of org 100000 remains, so the failed create stored nothing.
        assertEquals(1, stored("bd_customer", "createorg", 100000).length);
        assertNull(storedOne("bd_customer", "phone", "1"));
    }
}
