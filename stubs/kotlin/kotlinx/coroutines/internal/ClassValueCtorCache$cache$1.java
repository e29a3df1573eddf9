// Compile-only stand-in: lets kotlinc resolve the name that the Kotlin file uses. Only kotlinc reads
// it; at run time kotlinx-coroutines-core-jvm holds the real class.
package kotlinx.coroutines.internal;

public abstract class ClassValueCtorCache$cache$1
        extends ClassValue<kotlin.jvm.functions.Function1<? super Throwable, ? extends Throwable>> {
}
