/*
 * Builds java.lang.reflect.Proxy implementations of GL10 and GL20 so the libGDX Android backend
 * can run its surface callbacks and create shaders, textures and buffers in a JVM without a GPU.
 * Both proxies route Object methods to objectMethod and answer the few calls whose results the
 * backend checks. Everything else gets defaultFor its return type, so void calls do nothing and
 * queries read zero, false or an empty string.
 */
package com.galravo.jewelsquest;

import com.badlogic.gdx.graphics.GL20;
import java.lang.reflect.Proxy;
import java.nio.IntBuffer;
import java.util.concurrent.atomic.AtomicInteger;
import javax.microedition.khronos.opengles.GL10;

/** Stand-ins for the GL that Robolectric doesn't have. */
public final class FakeGl {
    private FakeGl() {}

    /**
     * Object and array return types get null, so a caller that dereferences such a result fails.
     */
    static Object defaultFor(Class<?> t) {
        if (t == boolean.class) return false;
        if (t == int.class) return 0;
        if (t == long.class) return 0L;
        if (t == float.class) return 0f;
        if (t == double.class) return 0d;
        if (t == short.class) return (short) 0;
        if (t == byte.class) return (byte) 0;
        if (t == char.class) return (char) 0;
        if (t == String.class) return "";
        return null;
    }

    /**
     * Gives the proxies identity equality and hashing, so they behave as distinct keys in maps and
     * sets.
     */
    static Object objectMethod(Object proxy, String name, Object[] args) {
        switch (name) {
            case "toString": return "FakeGl proxy";
            case "hashCode": return System.identityHashCode(proxy);
            case "equals": return proxy == args[0];
            default: return null;
        }
    }

    /** GL10 handed to onSurfaceCreated/onSurfaceChanged/onDrawFrame: only glGetString matters. */
    public static GL10 gl10() {
        return (GL10) Proxy.newProxyInstance(FakeGl.class.getClassLoader(), new Class<?>[] {GL10.class},
            (proxy, m, args) -> {
                if (m.getDeclaringClass() == Object.class) return objectMethod(proxy, m.getName(), args);
                if (m.getName().equals("glGetString")) {
                    int what = (Integer) args[0];
                    // An ES 2.0 version string that the backend can parse; other names read
                    // "fake", and unknown queries read "".
                    if (what == GL10.GL_VERSION) return "OpenGL ES 2.0";
                    if (what == GL10.GL_VENDOR) return "fake";
                    if (what == GL10.GL_RENDERER) return "fake";
                    return "";
                }
                return defaultFor(m.getReturnType());
            });
    }

    /** GL20 that "compiles" and "links" every shader and hands out ids. */
    public static GL20 gl20() {
        // The counter starts at 1 so that no handed-out id is 0. It is shared by all kinds: a
        // shader created first gets 1, and a program created next gets 2.
        AtomicInteger ids = new AtomicInteger(1);
        return (GL20) Proxy.newProxyInstance(FakeGl.class.getClassLoader(), new Class<?>[] {GL20.class},
            (proxy, m, args) -> {
                if (m.getDeclaringClass() == Object.class) return objectMethod(proxy, m.getName(), args);
                switch (m.getName()) {
                    case "glCreateShader":
                    case "glCreateProgram":
                    case "glGenTexture":
                    case "glGenBuffer":
                    case "glGenFramebuffer":
                    case "glGenRenderbuffer":
                        return ids.getAndIncrement();
                    case "glGetShaderiv":
                    case "glGetProgramiv": {
                        int pname = (Integer) args[1];
                        IntBuffer out = (IntBuffer) args[2];
                        // An absolute put at the current position, so the caller's buffer position
                        // does not move. Only compile and link status read 1; any other parameter,
                        // such as an info log length, reads 0.
                        out.put(out.position(),
                            pname == GL20.GL_COMPILE_STATUS || pname == GL20.GL_LINK_STATUS ? 1 : 0);
                        return null;
                    }
                    case "glGetString":
                        return (Integer) args[0] == GL20.GL_VERSION ? "OpenGL ES 2.0" : "";
                    case "glCheckFramebufferStatus":
                        // Every framebuffer reports complete, so framebuffer setup never fails.
                        return GL20.GL_FRAMEBUFFER_COMPLETE;
                    default:
                        return defaultFor(m.getReturnType());
                }
            });
    }
}
