/*
 * Creates a new, empty ProcessingContext on every call.
 */
package tooling;

public abstract class ProcessingContextFactory {

    public static ProcessingContext create() {
        return new ProcessingContext();
    }
}
