/*
 * A horizontally paged image gallery row that shows each slide's image at full row width with a
 * title below, plus previous and next chevron buttons. onContainerSet rebuilds the pages from the
 * bound ContainerSlider, reusing hidden page views from pageViews and handing the visible ones to
 * a SlideAdapter. The current page is kept in the container's currentIndex through updateButtons,
 * which runs on every page change. The prev and next buttons and pageViews are shared state, so
 * setupViews must run before any container is set.
 */
package app.template

import android.content.Context
import android.view.Gravity
import android.view.View
import androidx.viewpager.widget.ViewPager
import container.Container
import app.overlay.BaseView
import support.ble.Frames
import app.overlay.CustomButton
import app.overlay.FilePreviewView
import app.overlay.FrameParams
import app.overlay.LabelConfig
import app.overlay.LabelView
import app.overlay.Point
import app.overlay.ShapeStyle
import app.overlay.ShapeType
import app.theme.Icons
import app.theme.Dimens
import com.alsator.template.valueObjects.ContainerImage
import com.alsator.template.valueObjects.ContainerSlider

class ImageSlider(context: Context) : SeparatedListRow(context), ViewPager.OnPageChangeListener {

	lateinit var _viewScroll: ViewPager
	var pageViews = ArrayList<BaseView>()
	lateinit var _buttonPrev: CustomButton
	lateinit var _buttonNext: CustomButton

	override fun layoutViewBox() {
		_viewBox.layoutStack(0, 0)
	}

	override fun onContainerSet(container: Container?) {

		// Resets every page before rebuilding: it is hidden so it can be reused, and its preview
		// is reloaded if loaded and loses its file.
		for (page in pageViews) {
			page.visibility = View.GONE
			val preview = page.getChildAt(0) as FilePreviewView
			if (preview.loaded) {
				preview.reload()
			}
			preview.file = null
		}

		_viewScroll.adapter = null

		_buttonPrev.visibility = View.GONE
		_buttonNext.visibility = View.GONE

		// Without a slider container or with no slides, the row stays empty, with no adapter and
		// both buttons hidden.
		val container = this.container as? ContainerSlider ?: return
		val slides = container.slides as List<ContainerImage>
		if (slides.isEmpty()) return
		
		// Sets the pager to the full row width with zero height; the final height is set after all
		// images are measured.
		BaseView.setViewFrame(_viewScroll, FrameParams(0, 0, _viewBox.bounds.width, 0))

		// Offsets each button by its inset so that the visible icon, not the button edge, sits at
		// the margin.
		_buttonPrev.frame = _buttonPrev.bounds.translate(Dimens.margin - _buttonPrev.parameters.inset, 0)

		_buttonNext.frame = _buttonNext.bounds.translate(_viewBox.bounds.width - Dimens.margin - _buttonNext.frame.width + _buttonNext.parameters.inset, 0)
		
		val margin = _buttonPrev.frame.right()
		// Titles fill the gap between the two buttons.
		val labelWidth = _buttonNext.frame.leftMargin - _buttonPrev.frame.right()

		var frameImages = Frames.emptyRect()
		var frameLabels = Frames.emptyRect()

		for ((index, item) in slides.withIndex()) {
			// Slides with no file, no height, or a missing or zero width get no page, which also
			// avoids dividing by zero below.
			val file = item.file ?: continue
			val fileWidth = file.width ?: 0
			val fileHeight = file.height ?: continue
			if (fileWidth == 0) {
				continue
			}

			// reuse a hidden page view, or create a new one
			val page: BaseView = (pageViews.firstOrNull { it.visibility != View.VISIBLE } ?: BaseView(context)).apply {
				if (visibility == View.VISIBLE) {
					pageViews += this

					addView(FilePreviewView(context, Frames.emptyRect(), Icons.Image))

					LabelView(context, LabelConfig().also {
						it.container = this
						it.gravity = Gravity.CENTER
					})
				}
				else {
					visibility = View.VISIBLE
				}
			}

			page.getChildAt(0).let {
				val image = it as FilePreviewView
				// Scales the image to the pager width while keeping its aspect ratio: width 360
				// and a 1200x800 file give height 360/1200*800 = 240.
				image.frame = FrameParams(0, 0, BaseView.getViewFrame(_viewScroll).width, (BaseView.getViewFrame(_viewScroll).width.toFloat() / fileWidth * fileHeight).toInt())
				image.file = item.file
				// The tag is the index in the full slides list, including skipped slides, not the
				// page position.
				image.tag = index
				frameImages = frameImages.union(image.frame)
			}

			page.getChildAt(1).let {
				val label = it as LabelView
				SeparatedListRow.fitLabelToWidth(label, item.title, labelWidth)
				label.frame = FrameParams(margin, 0, labelWidth, label.frame.height)
				frameLabels = frameLabels.union(label.frame)
			}
		}

		// The label band is as tall as the tallest title or button, so the buttons fit beside the
		// titles.
		val labelsHeight = maxOf(frameLabels.height, _buttonPrev.frame.height, _buttonNext.frame.height)

		BaseView.setViewFrame(_viewScroll, FrameParams(0, 0, BaseView.getViewFrame(_viewScroll).width, frameImages.height + labelsHeight))

		val pages = pageViews.filter { it.visibility == View.VISIBLE }

		for (page in pages) {
			page.frame = BaseView.getViewBounds(_viewScroll)
			val label = page.getChildAt(1) as LabelView
			val frame = label.frame
			// centre the label vertically in the band below the images
			frame.topMargin = (labelsHeight - label.frame.height) / 2 + frameImages.bottom()
			label.frame = frame
		}

		// Buttons appear only when there is more than one page to move between.
		if (pages.size > 1) {
			_buttonPrev.center = Point(_buttonPrev.center.x, frameImages.bottom() + labelsHeight / 2)
			_buttonPrev.visibility = View.VISIBLE

			_buttonNext.center = Point(_buttonNext.center.x, frameImages.bottom() + labelsHeight / 2)
			_buttonNext.visibility = View.VISIBLE
		}

		_viewScroll.adapter = SlideAdapter(context, pages as ArrayList<BaseView>)
		// Restores the saved page, falling back to the first page when the saved index is out of
		// range for the rebuilt pages.
		_viewScroll.currentItem = if (container.currentIndex < pages.size) container.currentIndex else 0

		updateButtons()
	}

	fun updateButtons() {
		val container = container as? ContainerSlider
		// Writes the shown page back to the container so rebinding returns to it.
		container?.currentIndex = _viewScroll.currentItem
		_buttonPrev.isEnabled = _viewScroll.currentItem > 0
		// With no adapter the page count counts as zero, which disables next.
		_buttonNext.isEnabled = _viewScroll.currentItem < ((_viewScroll.adapter as? SlideAdapter)?.pages?.size ?: 0) - 1
	}

	override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {
	}

	override fun onPageSelected(position: Int) {
		updateButtons()
	}

	override fun onPageScrollStateChanged(state: Int) {
	}

	override fun onButtonClick(button: View) {
		super.onButtonClick(button)
		
		if (button == _buttonPrev) {
			if (_viewScroll.currentItem > 0) {
				_viewScroll.setCurrentItem(_viewScroll.currentItem - 1, true)
			}
		}
		else if (button == _buttonNext) {
			val pages = (_viewScroll.adapter as? SlideAdapter)?.pages
			// The range checks stop the buttons from moving past the first or last page.
			if (pages != null && _viewScroll.currentItem < pages.size - 1) {
				_viewScroll.setCurrentItem(_viewScroll.currentItem + 1, true)
			}
		}
	}

	override fun setupViews() {
		super.setupViews()

		_viewScroll = ViewPager(context).also {
			_viewBox.addView(it)
			it.addOnPageChangeListener(this)
			// Clips page content to the pager's outline.
			it.clipToOutline = true
		}

		_buttonPrev = ShapeStyle().let {
			it.container = _viewBox
			it.setShape(ShapeType.Icon)
			it.icon = Icons.ChevronLeft
			it.inset = Dimens.spacing
			it.fontSize = Dimens.fontSizeXl
			CustomButton(context, it)
		}.also { it.setOnClickListener(this) }

		_buttonNext = ShapeStyle().let {
			it.container = _viewBox
			it.setShape(ShapeType.Icon)
			it.icon = Icons.ChevronRight
			it.inset = Dimens.spacing
			it.fontSize = Dimens.fontSizeXl
			CustomButton(context, it)
		}.also { it.setOnClickListener(this) }
	}

}
