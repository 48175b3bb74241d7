/*
 * Placeholder hooks: isDisabled always reports false and run does nothing.
 */
package JE;

public class ABz9R {
    public static boolean isDisabled() {
        return false;
    }

    public static void run() {}
}
