// Stand-in for kotlinx-coroutines' DispatchedTask under its renamed name: y reads the task's state,
// d(state) gives the failure a Throwable state stands for and f(state) the successful result.
package t5;

import java.util.concurrent.atomic.AtomicReferenceFieldUpdater;

public class f_2 {
    public static final AtomicReferenceFieldUpdater<f_2, Object> y =
            AtomicReferenceFieldUpdater.newUpdater(f_2.class, Object.class, "x");

    public volatile Object x;

    public f_2(Object state) {
        this.x = state;
    }

    public Throwable d(Object state) {
        return state instanceof Throwable ? (Throwable) state : null;
    }

    public Object f(Object state) {
        return state;
    }
}
