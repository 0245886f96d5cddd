// Plain stand-in for the WebRTC media engine (org.webrtc; the served SDK is native Android code that cannot run here):
// the renderer is a plain View that draws the latest frame of the track it sinks (scaled to fit or fill, mirrored
// when asked): a coloured picture labelled with what it shows, or black.
package org.webrtc;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

public class SurfaceViewRenderer extends View implements VideoSink {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private volatile VideoFrame frame;
    private volatile boolean initialized;
    private volatile boolean mirror;
    private volatile RendererCommon.ScalingType scalingType = RendererCommon.ScalingType.SCALE_ASPECT_FIT;

    public SurfaceViewRenderer(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void init(EglBase.Context sharedContext, RendererCommon.RendererEvents rendererEvents) {
        initialized = true;
    }

    public void setEnableHardwareScaler(boolean enabled) {
        // a plain View has no hardware surface to scale
    }

    public void setScalingType(RendererCommon.ScalingType scalingType) {
        this.scalingType = scalingType;
        postInvalidate();
    }

    public void setMirror(boolean mirror) {
        this.mirror = mirror;
        postInvalidate();
    }

    public void setZOrderMediaOverlay(boolean isMediaOverlay) {
        // a plain View is drawn in layout order
    }

    public void clearImage() {
        frame = null;
        postInvalidate();
    }

    public void release() {
        initialized = false;
        clearImage();
    }

    @Override
    public void onFrame(VideoFrame frame) {
        if (!initialized) return;
        this.frame = frame;
        postInvalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        VideoFrame f = frame;
        if (f == null || f.width <= 0 || f.height <= 0) return;
        float w = getWidth(), h = getHeight();
        float scale = scalingType == RendererCommon.ScalingType.SCALE_ASPECT_FILL
                ? Math.max(w / f.width, h / f.height) : Math.min(w / f.width, h / f.height);
        float fw = f.width * scale / 2, fh = f.height * scale / 2;
        canvas.save();
        canvas.clipRect(0, 0, w, h);
        if (mirror) canvas.scale(-1, 1, w / 2, h / 2);
        paint.setColor(f.label == null ? Color.BLACK : 0xFF000000 | (f.label.hashCode() & 0x5F5F5F));
        canvas.drawRect(w / 2 - fw, h / 2 - fh, w / 2 + fw, h / 2 + fh, paint);
        if (f.label != null) {
            paint.setColor(Color.WHITE);
            paint.setTextAlign(Paint.Align.CENTER);
            paint.setTextSize(Math.max(12, h / 16));
            canvas.drawText(f.label, w / 2, h / 2, paint);
        }
        canvas.restore();
    }
}
