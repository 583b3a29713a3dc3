/*
 * Shows recommendation tiles as a horizontally scrolling row, each with a preview image and an
 * optional text caption below it. `onContainerSet` hides all existing tile buttons, keeps only
 * tiles that have preview dimensions and whose time window includes now, reuses hidden buttons or
 * creates new ones, then lays the tiles out left to right. `updateTileVisibility` loads the
 * previews that intersect the visible scroll area and calls `reload` on loaded ones outside it.
 * Each tile button keeps its caption as child 0 and its preview as child 1; the layout, scroll and
 * reset code all depend on that order.
 */
package app.template

import container.Container
import app.theme.Dimens
import app.theme.Icons
import android.content.Context
import android.view.View
import app.overlay.BaseView
import app.overlay.HorizontalScrollListener
import app.overlay.CustomButton
import app.overlay.FilePreviewView
import app.overlay.LabelView
import app.overlay.FrameParams
import app.overlay.LabelConfig
import app.overlay.ObservableHorizontalScrollView
import app.overlay.ShapeStyle
import app.overlay.ShapeType
import app.overlay.StackLayoutView
import support.ble.Frames
import com.alsator.template.valueObjects.ContainerRecommendations
import java.util.ArrayList
import java.util.Date
import kotlin.math.max

class RecommendationsView(context: Context) : SeparatedListRow(context), HorizontalScrollListener {
    lateinit var scrollView: ObservableHorizontalScrollView
    private lateinit var scrollContent: BaseView
    /**
     * Pool of tile buttons reused across containers; the visible ones always form a prefix,
     * because reuse takes the first hidden button and new buttons are appended.
     */
    private val tileViews = ArrayList<CustomButton>()

    override fun onContainerSet(oldContainer: Container?) {
        // Every pooled tile is hidden and its preview file cleared, so tiles from the previous
        // container never linger.
        tileViews.forEach {
            ((it.getChildAt(1) as FilePreviewView).apply {
                if (loaded) {
                    reload()
                }
            }).file = null
            it.visibility = View.GONE
        }
        val recommendations = container as? ContainerRecommendations ?: return
        BaseView.setViewFrame(scrollView, FrameParams(0, 0, _viewBox.bounds.width, 0))
        scrollContent.frame = BaseView.getViewBounds(scrollView)

        val now = Date()
        var frame = Frames.emptyRect()
        for (tile in recommendations.tiles as List<ContainerRecommendations.Tile>) {
            // Tiles without preview dimensions are skipped, because the image height below is
            // derived from their aspect ratio.
            if (tile.previewFile?.width == null || tile.previewFile?.height == null) continue
            if (tile.startTime?.let { it.value as Date > now } == true) continue
            if (tile.endTime?.let { it.value as Date <= now } == true) continue

            // Reuse a hidden tile if there is one, otherwise build a new one
            val view = tileViews.firstOrNull { item -> item.visibility == View.GONE }
                ?: (ShapeStyle(
                    context
                ).apply {
                    container = scrollContent
                    shape = ShapeType.Empty
                }.let { style -> CustomButton(context, style) })
            // A reused button is still GONE at this point, so a visible one is new: it is pooled,
            // wired for clicks and given its caption and preview children in that order.
            if (view.visibility == View.VISIBLE) {
                tileViews.add(view)
                view.setOnClickListener(this)

                LabelView(context, LabelConfig(context).apply {
                    container = view
                    maxLines = 2
                })

                view.addView(
                    FilePreviewView(
                        context,
                        scrollContent.frame,
                        Icons.Image
                    )
                )
            }

            (view.getChildAt(1) as? FilePreviewView)?.file = tile.previewFile
            // Each tile is sized so that about two fit across the scroll view. For example, a
            // scroll width of 360, spacing of 8 and default spacing of 16 gives (360 − 8 − 16) / 2
            // + 16 = 184.
            val width = (((BaseView.getViewFrame(scrollView).width - Dimens.spacing) -
                    StackLayoutView.defaultSpacing) / 2) + Dimens.spacing * 2
            view.frame = FrameParams(0, 0, width, 0)
            view.item = tile
            view.visibility = View.VISIBLE
            val imageHeight = tile.previewFile!!.height!!.toFloat() * (view.bounds.width.toFloat() / tile.previewFile!!.width!!.toInt())
            // All tiles sit at the origin here, so the union ends up as the widest tile by the
            // tallest scaled image. Every preview then gets this same frame, which keeps the row
            // aligned.
            frame = frame.union(FrameParams(0, 0, view.frame.width, imageHeight.toInt()))
        }

        var nextLeft = StackLayoutView.defaultSpacing
        var maxHeight = 0
        for (view in tileViews) {
            // Visible tiles form a prefix of the pool, so the first hidden one marks the end of
            // this layout.
            if (view.visibility == View.GONE) break
            // The gap is added only between tiles, not before the first one.
            if (nextLeft > StackLayoutView.defaultSpacing) {
                nextLeft += Dimens.spacing
            }
            var tile = view.item as ContainerRecommendations.Tile
            val label = view.getChildAt(0) as LabelView
            val image = view.getChildAt(1) as FilePreviewView
            image.frame = frame
            var height = image.frame.bottom()
            label.visibility = View.GONE
            // A tile without a "Text" value keeps its caption hidden and ends at the bottom of its
            // image.
            tile.getValue("Text")?.also {
                SeparatedListRow.fitLabelToWidth(label, it, image.frame.width)
                label.frame = FrameParams(0, height + Dimens.spacing / 2, image.frame.width, label.frame.height)
                label.visibility = View.VISIBLE
                height = label.frame.bottom()
            }
            view.frame = FrameParams(nextLeft, 0, view.frame.width, height)
            nextLeft = view.frame.right()
            maxHeight = max(maxHeight, view.frame.bottom())
        }
        // The scroll view takes the height of the tallest tile, and the content gets a trailing
        // margin that mirrors the leading one.
        BaseView.setViewFrame(scrollView, FrameParams(0, 0, BaseView.getViewFrame(scrollView).width, maxHeight))
        scrollContent.frame = FrameParams(0, 0, nextLeft + StackLayoutView.defaultSpacing, BaseView.getViewFrame(scrollView).height)
        updateTileVisibility()
    }

    override fun updateTileVisibility() {
        // The visible window is the scroll view's bounds shifted by the current horizontal offset.
        BaseView.getViewBounds(scrollView).translate(scrollView.scrollX, 0).let { frame ->
            for (i in 0 until scrollContent.childCount) {
                (scrollContent.getChildAt(i) as? CustomButton)?.let { button ->
                    (button.getChildAt(1) as FilePreviewView).let { file ->
                        when {
                            frame.intersects(button.frame) -> { if (!file.loaded) file.load() }
                            file.loaded -> file.reload()
                        }
                    }
                }
            }
        }
    }

    /**
     * A click on a tile runs the container's open command with that tile.
     */
    override fun onButtonClick(button: View) {
        super.onButtonClick(button)
        ((button as? CustomButton)?.item as? ContainerRecommendations.Tile)?.let { tile ->
            container?.openCommand?.execute(tile, false)
        }
    }

    override fun setupViews() {
        super.setupViews()
        scrollView = ObservableHorizontalScrollView(context)
        // The content view is the scroll view's only child, and every tile button is placed inside
        // it.
        _viewBox.addView(scrollView)
        scrollView.setListener(this)
        scrollView.setHorizontalScrollBarEnabled(false)
        scrollView.clipToOutline = true
        scrollContent = BaseView(context)
        scrollView.addView(scrollContent)
    }
}
