package androidx.databinding;

/**
 * Stand-in for the interface that the data-binding compiler generates (that compiler runs only
 * inside Android's Gradle plugin). The app declares no binding adapters, so it has no members.
 */
public interface DataBindingComponent {
}
