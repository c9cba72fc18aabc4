/*
 * Exposes fifteen string resource ids from R as numbered public static int fields, where each
 * stringIdN points at the resource whose name ends in the same number written with three digits.
 */
package resources;

public abstract class StringConstants {
    /**
     * The fields are not final, so their values are read at run time instead of being inlined as
     * compile-time constants.
     */
    public static int stringId1 = R.string.nqw_test_string_001;
    public static int stringId2 = R.string.nqw_test_string_002;
    public static int stringId3 = R.string.nqw_test_string_003;
    public static int stringId4 = R.string.nqw_test_string_004;
    public static int stringId5 = R.string.nqw_test_string_005;
    public static int stringId6 = R.string.nqw_test_string_006;
    public static int stringId7 = R.string.nqw_test_string_007;
    public static int stringId8 = R.string.nqw_test_string_008;
    public static int stringId9 = R.string.nqw_test_string_009;
    public static int stringId10 = R.string.nqw_test_string_010;
    public static int stringId11 = R.string.nqw_test_string_011;
    public static int stringId12 = R.string.nqw_test_string_012;
    public static int stringId13 = R.string.nqw_test_string_013;
    public static int stringId14 = R.string.nqw_test_string_014;
    public static int stringId15 = R.string.nqw_test_string_015;
}
