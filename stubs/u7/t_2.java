/* Stand-in for the cloud store's error codes. */
package u7;

public enum t_2 {
    NOT_FOUND, ABORTED, PERMISSION_DENIED
}
