// Stand-in for the cocos2d-x engine's renderer: screenshots are the view's pixels; getGL() is non-null once the surface exists.
package org.cocos2dx.lib;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import com.privotec.mobile.acs.services.TakeScreenShotInterface;

import java.lang.reflect.Proxy;

import javax.microedition.khronos.opengles.GL10;

public class Cocos2dxRenderer implements TakeScreenShotInterface {
    private final View mView;
    private GL10 mGL;

    Cocos2dxRenderer(View view) {
        mView = view;
    }

    synchronized void onSurfaceCreated() {
        // Every method of this GL10 proxy does nothing and returns null. A real GL10 sends its
        // calls on to OpenGL ES.
        mGL = (GL10) Proxy.newProxyInstance(GL10.class.getClassLoader(), new Class<?>[] { GL10.class }, (proxy, method, args) -> null);
        notifyAll();
    }

    @Override
    public Bitmap takeScreenShot(float x, float y, float width, float height) {
        Bitmap screen = Bitmap.createBitmap(Math.max(1, mView.getWidth()), Math.max(1, mView.getHeight()), Bitmap.Config.ARGB_8888);
        mView.draw(new Canvas(screen));
        int left = (int) (screen.getWidth() * x / 100), top = (int) (screen.getHeight() * y / 100);
        int w = Math.max(1, Math.min(screen.getWidth() - left, (int) Math.ceil(screen.getWidth() * width / 100)));
        int h = Math.max(1, Math.min(screen.getHeight() - top, (int) Math.ceil(screen.getHeight() * height / 100)));
        return Bitmap.createBitmap(screen, left, top, w, h);
    }

    @Override
    public void takeScreenShot(float x, float y, float width, float height, ScreenshotDelegate delegate) {
        delegate.onCapturedScreenShot(takeScreenShot(x, y, width, height));
    }

    @Override
    public synchronized GL10 getGL() {
        return mGL;
    }

    @Override
    public int getScreenWidth() {
        return mView.getWidth();
    }

    @Override
    public int getScreenHeight() {
        return mView.getHeight();
    }
}
