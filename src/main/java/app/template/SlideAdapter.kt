/*
 * A ViewPager adapter over a fixed list of page views: each page is added to the pager when first
 * needed and its preview loads lazily, and when the pager discards a page, a loaded preview is
 * reset through reload.
 */
package app.template

import android.content.Context
import android.view.View
import android.view.ViewGroup
import androidx.viewpager.widget.PagerAdapter
import app.overlay.BaseView
import app.overlay.FilePreviewView

class SlideAdapter(context: Context, val pages: ArrayList<BaseView>) : PagerAdapter() {
	
	override fun destroyItem(container: ViewGroup, position: Int, obj: Any) {
		val preview = (obj as BaseView).getChildAt(0) as FilePreviewView
		if (preview.loaded) {
			preview.reload()
		}
	}
	
	override fun getCount() = pages.size

	override fun instantiateItem(container: ViewGroup, position: Int): Any {
		val page = pages[position]
		// A page that already has a parent is not added again.
		if (page.parent == null) container.addView(page)

		val preview = page.getChildAt(0) as FilePreviewView
		if (preview.loaded == false) preview.load()

		return page
	}

	/**
	 * Each page view serves as its own key object, so identity comparison is enough.
	 */
	override fun isViewFromObject(view: View, obj: Any) = view === obj

}
