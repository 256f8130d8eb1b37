// Stand-in for the cocos2d-x engine's GL view: a plain View whose "GL surface" exists once it is attached to a window.
package org.cocos2dx.lib;

import android.content.Context;
import android.view.View;

/**
 * A plain View here, unlike cocos2d-x, where this extends GLSurfaceView.
 */
public class Cocos2dxGLSurfaceView extends View {
    private final Cocos2dxRenderer mRenderer = new Cocos2dxRenderer(this);

    public Cocos2dxGLSurfaceView(Context context) {
        super(context);
    }

    public Cocos2dxRenderer getRenderer() {
        return mRenderer;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        mRenderer.onSurfaceCreated();
    }
}
