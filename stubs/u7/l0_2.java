/* Stand-in for the cloud store's set options: both merge into the fields already stored. */
package u7;

public class l0_2 {
    public static final l0_2 b = new l0_2();
    public static final l0_2 c = new l0_2();
}
