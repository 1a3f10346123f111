/*
 * Combines ints or object hash codes with the 31-multiplier scheme also used by
 * java.util.Arrays.hashCode, with null objects counted as 0 and int overflow wrapping.
 */
package app.util2;

public class HashCodes {

    /**
     * The result is 961 + 31*value1 + value2; e.g. (2, 3) gives 31*(31+2)+3 = 1026.
     */
    public static int hash_int2(int value1, int value2) {
        int result = 1;
        result = 31 * result + value1;
        result = 31 * result + value2;
        return result;
    }
    /**
     * Values are folded in order, so swapping two arguments usually changes the result.
     */
    public static int hash_int6(int value1, int value2, int value3, int value4, int value5, int value6) {
        int result = 1;
        result = 31 * result + value1;
        result = 31 * result + value2;
        result = 31 * result + value3;
        result = 31 * result + value4;
        result = 31 * result + value5;
        result = 31 * result + value6;
        return result;
    }
    /**
     * Null arguments hash as 0, just like an object whose hashCode is 0.
     */
    public static int hash_Object2(Object value1, Object value2) {
        return hash_int2(
                            value1 == null ? 0 : value1.hashCode(),
                            value2 == null ? 0 : value2.hashCode()
        );
    }
    public static int hash_Object6(Object value1,Object value2,Object value3,Object value4,Object value5,Object value6) {
        return hash_int6(
                            value1 == null ? 0 : value1.hashCode(),
                            value2 == null ? 0 : value2.hashCode(),
                            value3 == null ? 0 : value3.hashCode(),
                            value4 == null ? 0 : value4.hashCode(),
                            value5 == null ? 0 : value5.hashCode(),
                            value6 == null ? 0 : value6.hashCode()
        );
    }
}
