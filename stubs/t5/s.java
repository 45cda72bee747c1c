// Stand-in for kotlinx-coroutines' CoroutineContextKt under its renamed name: a() saves the context
// in an undispatched continuation and returns it, or returns null for any other continuation.
package t5;

import c5.d_2;

public final class s {
    private s() {
    }

    public static n1_2 a(d_2 continuation, Object context) {
        if (!(continuation instanceof n1_2)) {
            return null;
        }
        n1_2 completion = (n1_2) continuation;
        completion.savedContext = context;
        return completion;
    }
}
