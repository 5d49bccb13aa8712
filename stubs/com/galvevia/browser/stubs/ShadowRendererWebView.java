// Stand-in for the WebView's renderer, which Robolectric's WebView lacks: it gives the view the
// frame its parent lays out (as a plain View does), takes focus as a ViewGroup does,
// capturePicture() gives the page as a blank white picture of the view's size, and stopLoading()
// notes that the load was stopped.
package com.galvevia.browser.stubs;

import static org.robolectric.util.reflector.Reflector.reflector;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Picture;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

@Implements(WebView.class)
public class ShadowRendererWebView extends ShadowWebView {
    @RealObject
    private WebView webView;
    private boolean stopped;

    @ForType(View.class)
    interface ViewReflector {
        @Direct
        boolean setFrame(int left, int top, int right, int bottom);
    }

    @Implementation
    protected boolean setFrame(int left, int top, int right, int bottom) {
        return reflector(ViewReflector.class, webView).setFrame(left, top, right, bottom);
    }

    @ForType(ViewGroup.class)
    interface ViewGroupReflector {
        @Direct
        boolean requestFocus(int direction, Rect previouslyFocusedRect);
    }

    @Implementation
    protected boolean requestFocus(int direction, Rect previouslyFocusedRect) {
        return reflector(ViewGroupReflector.class, webView).requestFocus(direction, previouslyFocusedRect);
    }

    @Implementation
    protected Picture capturePicture() {
        Picture picture = new Picture();
        Canvas canvas = picture.beginRecording(webView.getWidth(), webView.getHeight());
        canvas.drawColor(Color.WHITE);
        picture.endRecording();
        return picture;
    }

    @Implementation
    protected void stopLoading() {
        // Nothing is halted. The flag read by isStopped() is the only effect.
        stopped = true;
    }

    public boolean isStopped() {
        return stopped;
    }
}
