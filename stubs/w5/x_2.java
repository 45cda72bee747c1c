// Stand-in for kotlinx-coroutines' ThreadContextKt under its renamed name: the current thread's
// coroutine context, set by b() and restored by a(); a count of 0 means no thread elements (a_5).
package w5;

public final class x_2 {
    public static final Object a_5 = new Object();
    private static final ThreadLocal<Object> CURRENT = new ThreadLocal<>();

    private x_2() {
    }

    public static Object current() {
        return CURRENT.get();
    }

    public static Object b(Object context, Object countOrElement) {
        if (Integer.valueOf(0).equals(countOrElement)) {
            return a_5;
        }
        Object oldValue = CURRENT.get();
        CURRENT.set(context);
        return oldValue;
    }

    public static void a(Object context, Object oldValue) {
        if (oldValue != a_5) {
            CURRENT.set(oldValue);
        }
    }
}
