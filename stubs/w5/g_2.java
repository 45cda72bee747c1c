// Stand-in for kotlinx-coroutines' DispatchedContinuation under its renamed name: w is the wrapped
// continuation and y the count or element of its thread context.
package w5;

import c5.d_2;

public class g_2 extends d_2 {
    public final d_2 w;
    public final Object y;

    public g_2(d_2 continuation, Object countOrElement) {
        this.w = continuation;
        this.y = countOrElement;
        this.t = continuation.t;
    }

    @Override
    public void e(Object result) {
        this.w.e(result);
    }
}
