// Stand-in for carouselview's ImageListener (com.synnapps:carouselview is not served by the registry).
package com.synnapps.carouselview;

import android.widget.ImageView;

public interface ImageListener {
    void setImageForPosition(int position, ImageView imageView);
}
