/*
 * Gives each runtime API version a small int, starting at 1 and rising by one per release with no
 * gaps, so callers compare versions with plain integer operators; for example kApiVersion_AIR_2_0
 * (5) is below kApiVersion_AIR_3_0 (9), and AIR_1_0 through AIR_3_3 span twelve values.
 */
package adobe.abc;

/**
 * The API versions of the runtime, in release order, so that a later version compares larger.
 * VM_INTERNAL sees every API, so it is above all of them.
 */
public class APIVersions
{
    public static final int kApiVersion_AIR_1_0 = 1;
    public static final int kApiVersion_AIR_1_5 = 2;
    public static final int kApiVersion_AIR_1_5_1 = 3;
    public static final int kApiVersion_AIR_1_5_2 = 4;
    public static final int kApiVersion_AIR_2_0 = 5;
    public static final int kApiVersion_AIR_2_5 = 6;
    public static final int kApiVersion_AIR_2_6 = 7;
    public static final int kApiVersion_AIR_2_7 = 8;
    public static final int kApiVersion_AIR_3_0 = 9;
    public static final int kApiVersion_AIR_3_1 = 10;
    public static final int kApiVersion_AIR_3_2 = 11;
    public static final int kApiVersion_AIR_3_3 = 12;
    public static final int kApiVersion_VM_INTERNAL = 13;
}
