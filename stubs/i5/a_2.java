// Stand-in for kotlin-stdlib's ExposingBufferByteArrayOutputStream under its renamed name: a
// ByteArrayOutputStream whose a() gives its internal buffer without copying.
package i5;

import java.io.ByteArrayOutputStream;

public final class a_2 extends ByteArrayOutputStream {
    public a_2(int size) {
        super(size);
    }

    public final byte[] a() {
        return this.buf;
    }
}
