// Stand-in for kotlinx-coroutines' UndispatchedCoroutine under its renamed name: a continuation that
// keeps the thread context saved for it; P() clears it and tells whether one was saved.
package t5;

import c5.d_2;

public abstract class n1_2 extends d_2 {
    public Object savedContext;

    public boolean P() {
        boolean saved = this.savedContext != null;
        this.savedContext = null;
        return saved;
    }
}
