// Stand-in for kotlin-stdlib's ResultKt under its renamed name; a() hands on to createFailure.
package z4;

public final class f_2 {
    private f_2() {
    }

    public static Object a(Throwable exception) {
        return kotlin.ResultKt.createFailure(exception);
    }
}
