/*
 * Shows full-screen, zoomable images in a swipeable pager. The "photos" extra gives the pages;
 * without it, the list is only the "url" extra, or empty when both are missing. The pager opens on
 * the page whose string equals "url". Each page is a BigImageView that is built when the pager
 * asks for the page and removed when the pager drops it.
 */
package co.alvelia.android.activity.Base

import android.net.Uri
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.app.AppCompatActivity
import androidx.viewpager.widget.PagerAdapter
import androidx.viewpager.widget.ViewPager
import co.alvelia.android.R
import com.github.piasy.biv.view.BigImageView

/**
 * Full-screen, zoomable images. Pages through the "photos" list, starting at "url"; without a
 * list only "url" is shown.
 */
class PhotoViewerActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_photo_viewer)

        val url = intent.getStringExtra("url")
        // A null "url" with no list gives an empty list, so the pager has zero pages.
        val photos: List<String> = intent.getStringArrayListExtra("photos") ?: listOfNotNull(url)

        val viewPager = findViewById<ViewPager>(R.id.viewPager)
        viewPager.adapter = object : PagerAdapter() {
            override fun getCount(): Int = photos.size

            // instantiateItem returns the view itself as the page key, so identity is the right
            // test.
            override fun isViewFromObject(view: View, obj: Any): Boolean = view === obj

            override fun instantiateItem(container: ViewGroup, position: Int): Any {
                val imageView = BigImageView(container.context)
                // Each string is parsed as a Uri, so local and remote addresses both work.
                imageView.showImage(Uri.parse(photos[position]))
                container.addView(imageView)
                return imageView
            }

            override fun destroyItem(container: ViewGroup, position: Int, obj: Any) {
                container.removeView(obj as View)
            }
        }
        // indexOf returns -1 when url is null or not in the list; coercing gives page 0, e.g. url
        // "b" in ["a","b"] gives 1, url "z" gives 0.
        viewPager.currentItem = photos.indexOf(url).coerceAtLeast(0)
    }
}
