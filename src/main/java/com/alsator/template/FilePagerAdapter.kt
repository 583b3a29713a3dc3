/*
 * Feeds a ViewPager one page per file hash. Each page is a ZoomLayout that fills the pager and
 * wraps an ImageView. The ImageView is decoded from the file in AppUtils.directoryFiles whose name
 * is the hash. The page view itself is the key object the pager tracks.
 */
package com.alsator.template

import android.content.Context
import android.graphics.BitmapFactory
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.viewpager.widget.PagerAdapter
import app.core.AppUtils
import com.otaliastudios.zoom.ZoomLayout
import java.io.File

/**
 * One zoomable page for each file hash; each page shows the downloaded file from the files
 * directory.
 */
class FilePagerAdapter(val context: Context, val fileHashes: ArrayList<String>) : PagerAdapter() {
	override fun getCount(): Int = fileHashes.size

	/**
	 * Holds because instantiateItem returns the page view as its key.
	 */
	override fun isViewFromObject(view: View, item: Any): Boolean = view === item

	override fun instantiateItem(container: ViewGroup, position: Int): Any {
		val image = ImageView(context)
		// BitmapFactory.decodeFile returns null for a missing or undecodable file, which leaves
		// the page blank.
		image.setImageBitmap(BitmapFactory.decodeFile(File(AppUtils.directoryFiles, fileHashes[position]).path))

		val page = ZoomLayout(context)
		page.addView(image, ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
		container.addView(page, ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
		return page
	}

	override fun destroyItem(container: ViewGroup, position: Int, item: Any) {
		// The item is the ZoomLayout that instantiateItem returned.
		container.removeView(item as View)
	}
}
