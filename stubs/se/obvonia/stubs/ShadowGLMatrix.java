/*
 * Gives GLMatrix's native calls Java bodies: each call finds its 16-float buffer by pointer,
 * copies it into a float array, does the arithmetic with Android's Matrix helpers or by hand, and
 * writes the result back.
 */
package se.obvonia.stubs;

import android.opengl.Matrix;

import org.oscim.renderer.GLMatrix;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Stand-in for VTM's native matrix code (vtm-jni), whose libraries are Android builds that cannot
 * load on this host: GLMatrix's native methods in Java, registered in robolectric.properties. Each
 * pointer names a direct buffer holding a column-major 4x4 float matrix.
 */
@Implements(value = GLMatrix.class, isInAndroidSdk = false)
public class ShadowGLMatrix {

    private static final Map<Long, ByteBuffer> buffers = new ConcurrentHashMap<>();
    private static final AtomicLong lastPointer = new AtomicLong();

    @Implementation
    protected static long alloc() {
        // Pointers here are keys counting up from 1 into a map of direct buffers, unlike vtm-jni,
        // whose alloc returns an address in native memory; after delete, getBuffer gives null for
        // that pointer and the other calls throw NullPointerException.
        long pointer = lastPointer.incrementAndGet();
        buffers.put(pointer, ByteBuffer.allocateDirect(64).order(ByteOrder.nativeOrder()));
        identity(pointer);
        return pointer;
    }

    @Implementation
    protected static void delete(long self) {
        buffers.remove(self);
    }

    @Implementation
    protected static ByteBuffer getBuffer(long self) {
        return buffers.get(self);
    }

    @Implementation
    protected static void set(long self, float[] m) {
        buffers.get(self).asFloatBuffer().put(m, 0, 16);
    }

    @Implementation
    protected static void get(long self, float[] m) {
        buffers.get(self).asFloatBuffer().get(m, 0, 16);
    }

    private static float[] get(long self) {
        float[] m = new float[16];
        get(self, m);
        return m;
    }

    @Implementation
    protected static void copy(long self, long other) {
        set(self, get(other));
    }

    @Implementation
    protected static void identity(long self) {
        float[] m = new float[16];
        Matrix.setIdentityM(m, 0);
        set(self, m);
    }

    private static void multiply(long self, long lhs, long rhs) {
        float[] m = new float[16];
        Matrix.multiplyMM(m, 0, get(lhs), 0, get(rhs), 0);
        set(self, m);
    }

    @Implementation
    protected static void mul(long self, long rhs) {
        multiply(self, self, rhs);
    }

    @Implementation
    protected static void smul(long self, long lhs, long rhs) {
        multiply(self, lhs, rhs);
    }

    @Implementation
    protected static void smulrhs(long self, long rhs) {
        multiply(self, self, rhs);
    }

    @Implementation
    protected static void smullhs(long self, long lhs) {
        multiply(self, lhs, self);
    }

    @Implementation
    protected static void strans(long self, long other) {
        float[] m = new float[16];
        Matrix.transposeM(m, 0, get(other), 0);
        set(self, m);
    }

    /**
     * Projects the point of dims coordinates at src[from] (z is 0 for two) into dst[to], divided
     * by w.
     */
    private static void project(float[] m, float[] src, int from, float[] dst, int to, int dims) {
        float x = src[from];
        float y = src[from + 1];
        float z = dims == 3 ? src[from + 2] : 0;
        float w = m[3] * x + m[7] * y + m[11] * z + m[15];
        dst[to] = (m[0] * x + m[4] * y + m[8] * z + m[12]) / w;
        dst[to + 1] = (m[1] * x + m[5] * y + m[9] * z + m[13]) / w;
        if (dims == 3) {
            dst[to + 2] = (m[2] * x + m[6] * y + m[10] * z + m[14]) / w;
        }
    }

    @Implementation
    protected static void prj(long self, float[] vec3) {
        project(get(self), vec3, 0, vec3, 0, 3);
    }

    @Implementation
    protected static void prj3D(long self, float[] vec3, int start, int cnt) {
        float[] m = get(self);
        for (int i = start; i < start + cnt; i++) {
            project(m, vec3, i * 3, vec3, i * 3, 3);
        }
    }

    @Implementation
    protected static void prj2D(long self, float[] vec2, int start, int cnt) {
        prj2D2(self, vec2, start, vec2, start, cnt);
    }

    @Implementation
    protected static void prj2D2(long self, float[] vec2, int srcOffset, float[] dstVec, int dstOffset, int length) {
        float[] m = get(self);
        for (int i = 0; i < length; i++) {
            project(m, vec2, (srcOffset + i) * 2, dstVec, (dstOffset + i) * 2, 2);
        }
    }

    @Implementation
    protected static void setRotation(long self, float a, float x, float y, float z) {
        float[] m = new float[16];
        Matrix.setRotateM(m, 0, a, x, y, z);
        set(self, m);
    }

    @Implementation
    protected static void setScale(long self, float x, float y, float z) {
        float[] m = new float[16];
        Matrix.setIdentityM(m, 0);
        Matrix.scaleM(m, 0, x, y, z);
        set(self, m);
    }

    @Implementation
    protected static void setTranslation(long self, float x, float y, float z) {
        float[] m = new float[16];
        Matrix.setIdentityM(m, 0);
        Matrix.translateM(m, 0, x, y, z);
        set(self, m);
    }

    @Implementation
    protected static void setTransScale(long self, float tx, float ty, float scale) {
        float[] m = new float[16];
        Matrix.setIdentityM(m, 0);
        Matrix.translateM(m, 0, tx, ty, 0);
        Matrix.scaleM(m, 0, scale, scale, 1);
        set(self, m);
    }

    @Implementation
    protected static void setValueAt(long self, int pos, float value) {
        buffers.get(self).asFloatBuffer().put(pos, value);
    }

    /**
     * Pulls depth toward the viewer by delta small steps, as a polygon offset does.
     */
    @Implementation
    protected static void addDepthOffset(long self, int delta) {
        float[] m = get(self);
        m[10] *= 1 + delta / (float) (1 << 20);
        set(self, m);
    }
}
