/*
 * Page view whose behaviour depends on the variant number given at construction. Variant 0 puts a
 * text button in the right navigation slot and runs the feed container's newCommand when it is
 * tapped. Every non-zero variant adds a full-width icon below the navigation area. Only variant 1
 * also sets a background image and a fixed title, and pushes the scroll view below that icon in
 * computeBounds.
 */
package app.template

import android.content.Context
import android.view.View
import android.widget.ImageView
import container.Container
import app.overlay.CustomButton
import app.overlay.FrameParams
import app.overlay.StackLayoutView
import app.theme.Dimens
import com.alsator.template.R
import com.alsator.template.valueObjects.ContainerFeed
import com.alsator.template.valueObjects.ContainerProjects

class VariantPageView(container: Container, frame: FrameParams, context: Context, val variant: Int)
    : ContainerListView(container, frame, context) {

    /**
     * Holds the text button for variant 0 and the icon for all other variants; later casts rely on
     * setupViews having assigned it.
     */
    private lateinit var contentView: View

    override fun onButtonClick(button: View) {
        when (variant) {
            0 -> {
                super.onButtonClick(button)

                var textButton = contentView as CustomButton

                if (button === textButton) {
                    (container as ContainerFeed).newCommand?.execute(null, false)
                }
            }
            1 -> super.onButtonClick(button)
            else -> super.onButtonClick(button)
        }
    }

    override fun bind(data: Any?) {
        when (variant) {
            0 -> super.bind(data)
            1 -> {
                super.bind(data)

                // The cast throws ClassCastException when the bound data is not ContainerProjects.
                val projects = data as ContainerProjects

                // This is set after super.bind, so setupViews and markCreated see it when picking
                // colours.
                backgroundImageName = R.drawable.feed_image_4
            }
            else -> super.bind(data)
        }
    }

    override fun getLabelText(): String? {
        when (variant) {
            0 -> return super.getLabelText()
            1 -> return context.resources.getString(R.string.drawer_image)
            else -> return super.getLabelText()
        }
    }

    override fun setupViews() {
        when (variant) {
            0 -> {
                super.setupViews()

                contentView = TemplatePageView.createNavigationButton(this, title = context.resources.getString(R.string.launch_details))
                // markCreated adds its share button only when rightView is null, so filling the
                // slot here keeps that button out if markCreated runs afterwards.
                itemNavigation.rightView = (contentView as CustomButton)
                itemNavigation.rightOffset = (contentView as CustomButton).parameters.inset
            }
            else -> {
                super.setupViews()

                contentView = createIcon()

                addView(contentView)

                // Height is scaled by the icon's aspect ratio to the page width less both margins,
                // for example a 200x100 icon 1000 wide between the margins gets height 500.
                setViewFrame(contentView as ImageView, FrameParams(Dimens.margin, StackLayoutView.defaultSpacing, bounds.width - Dimens.margin - Dimens.margin,
                        ((bounds.width - Dimens.margin - Dimens.margin).toDouble() / getViewFrame(contentView as ImageView).width * getViewFrame(contentView as ImageView).height).toInt()))
            }
        }
    }

    override fun computeBounds(): FrameParams {
        when (variant) {
            1 -> {
                var updatedParams = super.computeBounds()

                // Example: an icon ending at 600 with topMargin 100 gives diff 500, so the top
                // moves to 600 and the height shrinks by 500, keeping the bottom edge fixed.
                val diff = getViewFrame(contentView as ImageView).bottom() - updatedParams.topMargin

                updatedParams.topMargin += diff
                updatedParams.height -= diff

                return updatedParams
            }
            else -> return super.computeBounds()
        }
    }
}
