// Stand-in for uCrop's UCrop builder (the served com.yalantis:ucrop 2.2.0 lacks members the code calls and
// crops in native code on the old support library): a small working replacement. It starts UCropActivity
// (this package; declared in the app's manifest) with the source and destination Uris, aspect ratio, maximum
// size and options, and reads the activity's result.
package com.yalantis.ucrop;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;

public class UCrop {
    public static final int REQUEST_CROP = 69;
    public static final int RESULT_ERROR = 96;
    private static final String P = "com.yalantis.ucrop.";
    public static final String EXTRA_INPUT_URI = P + "InputUri", EXTRA_OUTPUT_URI = P + "OutputUri",
            EXTRA_OUTPUT_IMAGE_WIDTH = P + "ImageWidth", EXTRA_OUTPUT_IMAGE_HEIGHT = P + "ImageHeight",
            EXTRA_ASPECT_RATIO_X = P + "AspectRatioX", EXTRA_ASPECT_RATIO_Y = P + "AspectRatioY",
            EXTRA_MAX_SIZE_X = P + "MaxSizeX", EXTRA_MAX_SIZE_Y = P + "MaxSizeY";

    private final Bundle extras = new Bundle();

    private UCrop(Uri source, Uri destination) {
        extras.putParcelable(EXTRA_INPUT_URI, source);
        extras.putParcelable(EXTRA_OUTPUT_URI, destination);
    }

    public static UCrop of(Uri source, Uri destination) { return new UCrop(source, destination); }

    public UCrop withAspectRatio(float x, float y) {
        extras.putFloat(EXTRA_ASPECT_RATIO_X, x);
        extras.putFloat(EXTRA_ASPECT_RATIO_Y, y);
        return this;
    }

    public UCrop withMaxResultSize(int width, int height) {
        extras.putInt(EXTRA_MAX_SIZE_X, width);
        extras.putInt(EXTRA_MAX_SIZE_Y, height);
        return this;
    }

    public UCrop withOptions(Options options) { extras.putAll(options.bundle); return this; }

    public Intent getIntent(Context context) { return new Intent(context, UCropActivity.class).putExtras(extras); }

    public void start(Activity activity) { activity.startActivityForResult(getIntent(activity), REQUEST_CROP); }

    public static Uri getOutput(Intent result) { return result.getParcelableExtra(EXTRA_OUTPUT_URI); }

    public static int getOutputImageWidth(Intent result) { return result.getIntExtra(EXTRA_OUTPUT_IMAGE_WIDTH, -1); }

    public static int getOutputImageHeight(Intent result) { return result.getIntExtra(EXTRA_OUTPUT_IMAGE_HEIGHT, -1); }

    public static class Options {
        static final String FORMAT = P + "CompressionFormatName", QUALITY = P + "CompressionQuality",
                TOOLBAR_COLOR = P + "ToolbarColor",
                WIDGET_COLOR = P + "UcropColorControlsWidgetActive", TOOLBAR_WIDGET_COLOR = P + "UcropToolbarWidgetColor";
        final Bundle bundle = new Bundle();

        public void setCompressionFormat(Bitmap.CompressFormat format) { bundle.putString(FORMAT, format.name()); }
        public void setCompressionQuality(int quality) { bundle.putInt(QUALITY, quality); }
        public void setFreeStyleCropEnabled(boolean enabled) { }
        public void setToolbarColor(int color) { bundle.putInt(TOOLBAR_COLOR, color); }
        public void setActiveControlsWidgetColor(int color) { bundle.putInt(WIDGET_COLOR, color); }
        public void setToolbarWidgetColor(int color) { bundle.putInt(TOOLBAR_WIDGET_COLOR, color); }
    }
}
