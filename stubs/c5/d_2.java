// Stand-in for a kotlin-stdlib Continuation under its renamed name: t is its context and e(result)
// resumes it.
package c5;

import kotlin.coroutines.CoroutineContext;

public abstract class d_2 {
    public CoroutineContext t;

    public abstract void e(Object result);
}
