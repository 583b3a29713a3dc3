/*
 * Shows a swipeable full-screen pager of files, with a close button and a share button laid over
 * it. onCreate reads the file hashes, optional titles and a start index from the launching intent
 * and builds the views in code. currentIndex follows the selected page and picks the file that
 * share hands to MainActivity's controller. When scrolling starts or stops, every page is reset to
 * zoom 1.
 */
package com.alsator.template

import androidx.appcompat.app.AppCompatActivity
import androidx.viewpager.widget.ViewPager
import app.overlay.CustomButton
import app.overlay.ShapeStyle
import app.overlay.ShapeType
import app.theme.Dimens
import app.theme.Icons
import com.otaliastudios.zoom.ZoomLayout
import com.otaliastudios.zoom.ZoomEngine
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.RelativeLayout
import com.alsator.template.valueObjects.ContainerFile

class FileViewActivity : AppCompatActivity(), View.OnClickListener, ViewPager.OnPageChangeListener {
	lateinit var viewPager: ViewPager
	lateinit var closeButton: CustomButton
	lateinit var shareButton: CustomButton
	val fileHashes = ArrayList<String>()
	val fileTitles = ArrayList<String>()
	var currentIndex: Int = 0

	override fun onPageSelected(i: Int) {
		// Share reads this index to pick the file hash and title.
		currentIndex = i
	}

	override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {
	}

	override fun onPageScrollStateChanged(state: Int) {
		// Every pager child must be a ZoomLayout, or the cast below throws.
		for (z: Int in 0 until viewPager.childCount) {
			val view: View = viewPager.getChildAt(z)
			val zoomPager = view as ZoomLayout
			val controller: ZoomEngine = zoomPager.engine
			// Resets the zoom to 1 without animation, so pages never keep a zoom level after being
			// swiped away.
			controller.zoomTo(1f, false)
		}
	}

	/** Called when a view has been clicked.
	 * @param view The view that was clicked.
	 */
	override fun onClick(view: View) {
		if (view == closeButton) {
			this.finish()
		} else if (view == shareButton) {
			val containerFile = ContainerFile()
			containerFile.mimeType = fileHashes[currentIndex]
			// Titles may be missing or shorter than the hashes. For example, with 3 hashes, 2
			// titles and index 2, the title is null.
			containerFile.setTitle(if (fileTitles.size > currentIndex) fileTitles[currentIndex] else null)
			val mainActivity = MainActivity.instance
			mainActivity?.controller?.wrapContainer(containerFile)
			val command = containerFile.downloadCommand
			// The command is read after wrapContainer, so it is only present if that call set it. Both
			// null steps are skipped silently.
			command?.execute(null, false)
		}
	}

	override fun onCreate(savedInstanceState: Bundle?) {
		super.onCreate(savedInstanceState)
		/* Read the fileHashes parameter */
		val fileHashesParam = intent.getStringExtra("fileHashes")
		// Without hashes, the activity ends before any view is built.
		if (fileHashesParam == null) {
			this.finish()
			return
		}

		// The hashes arrive as one string joined by "{#}}". For example, "a{#}}b" gives ["a",
		// "b"], and an empty string gives one empty entry.
		this.fileHashes.addAll(fileHashesParam.split("{#}}"))

		/* Read the fileTitles parameter */
		val fileTitlesParam = intent.getStringExtra("fileTitles")
		fileTitlesParam?.let {
			fileTitles.addAll(it.split("{#}}"))
		}

		/* Read the index parameter */
		val indexParam = intent.getStringExtra("index")
		indexParam?.let {
			// A value that is not a number, such as "abc", keeps the default 0.
			currentIndex = it.toIntOrNull() ?: currentIndex
		}

		/* Create the root container*/
		val rootContainer = RelativeLayout(this)
		rootContainer.layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)

		this.viewPager = ViewPager(this)
		rootContainer.addView(this.viewPager, RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT))
		this.viewPager.addOnPageChangeListener(this)
		this.viewPager.adapter = FilePagerAdapter(this, this.fileHashes)
		// Runs after the adapter is set, so the pager has pages to select from.
		this.viewPager.currentItem = currentIndex

		val buttonStyleClose = ShapeStyle()
		buttonStyleClose.container = rootContainer
		buttonStyleClose.shape = ShapeType.Icon
		buttonStyleClose.icon = Icons.Xmark
		buttonStyleClose.fontSize = Dimens.fontSizeXl
		buttonStyleClose.inset = Dimens.spacing

		this.closeButton = CustomButton(this, buttonStyleClose)
		this.closeButton.setOnClickListener(this)
		val closeButtonParams = this.closeButton.layoutParams
		// Copies the button's own size into RelativeLayout params, so the top and side alignment
		// rules can be added.
		val closeButtonParamsRelative = RelativeLayout.LayoutParams(closeButtonParams)
		closeButtonParamsRelative.addRule(RelativeLayout.ALIGN_PARENT_TOP)
		closeButtonParamsRelative.addRule(RelativeLayout.ALIGN_PARENT_LEFT)
		this.closeButton.layoutParams = closeButtonParamsRelative

		val buttonStyleShare = ShapeStyle()
		buttonStyleShare.container = rootContainer
		buttonStyleShare.shape = ShapeType.Icon
		buttonStyleShare.icon = Icons.ShareFromSquare
		buttonStyleShare.fontSize = Dimens.fontSizeXl
		buttonStyleShare.inset = Dimens.spacing

		this.shareButton = CustomButton(this, buttonStyleShare)
		this.shareButton.setOnClickListener(this)
		val shareButtonParams = this.shareButton.layoutParams
		val shareButtonParamsRelative = RelativeLayout.LayoutParams(shareButtonParams)
		shareButtonParamsRelative.addRule(RelativeLayout.ALIGN_PARENT_TOP)
		shareButtonParamsRelative.addRule(RelativeLayout.ALIGN_PARENT_RIGHT)
		this.shareButton.layoutParams = shareButtonParamsRelative

		this.setContentView(rootContainer)
	}
}
