// Stand-in of the platform's kd.bos API, not the real platform: hands out new ids from the store's counter.
package kd.bos.db;

public class DB {

    public static long[] genLongIds(String table, int count) {
        return genGlobalLongIds(count);
    }

    public static long[] genGlobalLongIds(int count) {
        long[] ids = new long[count];
        for (int i = 0; i < count; i++) {
            ids[i] = MemoryStore.nextId();
        }
        return ids;
    }
}
