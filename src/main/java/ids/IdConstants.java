/*
 * Gathers three view resource ids from R into public static int fields.
 */
package ids;

public abstract class IdConstants {
    public static int firstId = R.id.textViewFirst;
    public static int secondId = R.id.textViewSecond;
    public static int thirdId = R.id.textViewThird;
}
