/*
 * Holds an SQL string and its bound arguments for reuse, drawing instances from a static pool
 * keyed by argument capacity. obtain hands out the smallest pooled instance whose capacity covers
 * the needed count, or builds a new one; release puts it back and trims the pool, and all pool
 * access is synchronized on POOL. The binding methods record a type code and value per 1-based
 * index, and e replays them in index order onto another binder.
 */
package app.store;

import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;

import w0.e_2;

public class SqlQuery implements e_2, w0.d_2 {

    static final TreeMap<Integer, SqlQuery> POOL = new TreeMap<>();
    private volatile String sql;
    final long[] longValues;
    final double[] doubleValues;
    final String[] stringValues;
    final byte[][] blobValues;
    final int capacity;
    final private int[] argTypes;
    int argCount;

    // Once more than 15 queries are pooled, the pool is cut down to 10, dropping the largest ones
    private static void trimPool() {
        // Example: 16 pooled entries remove the 6 with the largest capacities, leaving 10.
        int size = POOL.size();
        if (size > 15) {
            int toRemove = size - 10;
            Iterator<Integer> iterator = POOL.descendingKeySet().iterator();
            while (toRemove-- > 0) {
                iterator.next();
                iterator.remove();
            }
        }
    }

    public static SqlQuery obtain(String sql, int argumentCount) {
        synchronized (POOL) {
            // Smallest capacity at least argumentCount: with pooled capacities 2, 5 and 9, a
            // request for 3 takes the 5 and removes it from the pool.
            Map.Entry<Integer, SqlQuery> entry = POOL.ceilingEntry(argumentCount);
            if (entry != null) {
                POOL.remove(entry.getKey());
                final SqlQuery query = entry.getValue();
                query.init(sql, argumentCount);
                return query;
            }
        }
        SqlQuery query = new SqlQuery(argumentCount);
        query.init(sql, argumentCount);
        return query;
    }

    private SqlQuery(int capacity) {
        this.capacity = capacity;
        // Arrays get one extra slot because indexes run from 1 up to capacity; e never reads slot
        // 0.
        int limit = capacity + 1;
        argTypes = new int[limit];
        longValues = new long[limit];
        doubleValues = new double[limit];
        stringValues = new String[limit];
        blobValues = new byte[limit][];
    }

    @Override
    public void C(int index, byte[] value) {
        argTypes[index] = 5;
        blobValues[index] = value;
    }

    public void release() {
        synchronized (POOL) {
            // Keyed by capacity, so releasing a query whose capacity is already pooled replaces
            // that entry.
            POOL.put(capacity, this);
            trimPool();
        }
    }

    @Override
    public void e(w0.d_2 program) {
        // Type codes: 1 binds with the index only, 2 a long, 3 a double, 4 a string, 5 a blob; any
        // other code, such as the 0 of a never-bound slot, is skipped.
        for (int i = 1; i <= argCount; i++) {
            switch (argTypes[i]) {
                case 1:
                    program.p(i);
                    break;
                case 2:
                    program.x(i, longValues[i]);
                    break;
                case 3:
                    program.q(i, doubleValues[i]);
                    break;
                case 4:
                    program.j(i, stringValues[i]);
                    break;
                case 5:
                    program.C(i, blobValues[i]);
                    break;
            }
        }
    }

    @Override
    public void close() {

    }

    @Override
    public void j(int index, String value) {
        argTypes[index] = 4;
        stringValues[index] = value;
    }

    @Override
    public String o() {
        return sql;
    }

    @Override
    public void p(int index) {
        argTypes[index] = 1;
    }

    @Override
    public void q(int index, double value) {
        argTypes[index] = 3;
        doubleValues[index] = value;
    }

    void init(String query, int argCount) {
        sql = query;
        this.argCount = argCount;
    }

    @Override
    public void x(int index, long value) {
        argTypes[index] = 2;
        longValues[index] = value;
    }
}
