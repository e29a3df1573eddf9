// Stand-in for the GPU: a Robolectric shadow of GLSurfaceView. setRenderer creates the "surface" on
// its own thread, like the GL thread, with a GL10 whose renderer name is the system property
// standin.gpu (default "Adreno (TM) 640"); every other GL call does nothing.
package standin;

import android.opengl.GLSurfaceView;

import java.lang.reflect.Proxy;

import javax.microedition.khronos.opengles.GL10;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(GLSurfaceView.class)
public class ShadowGLSurfaceView extends org.robolectric.shadows.ShadowGLSurfaceView {

    @Implementation
    protected void setRenderer(GLSurfaceView.Renderer renderer) {
        GL10 gl = (GL10) Proxy.newProxyInstance(GL10.class.getClassLoader(), new Class<?>[]{GL10.class},
                (proxy, m, args) -> {
                    Class<?> r = m.getReturnType();
                    if (m.getName().equals("glGetString") && (int) args[0] == GL10.GL_RENDERER)
                        return System.getProperty("standin.gpu", "Adreno (TM) 640");
                    return r == int.class ? 0 : r == boolean.class ? false : r == String.class ? "" : null;
                });
        new Thread(() -> {
            renderer.onSurfaceCreated(gl, null);
            renderer.onSurfaceChanged(gl, 1, 1);
        }, "standin-gl").start();
    }
}
