// Stand-in for kotlin.jvm.functions.Function0 under its renamed name: a call without arguments.
package functions;

public interface Function0<R> {
    R invoke();
}
