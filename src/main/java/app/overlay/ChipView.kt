package app.overlay

import android.content.Context
import android.graphics.Color
import app.core.AppUtils
import app.theme.Dimens
import app.theme.TextStyle
import com.alsator.template.valueObjects.ContainerUser

/**
 * A rounded chip with one line of text: a user's full name, or the text given.
 */
class ChipView(context: Context, item: Any?) : BaseView(context, item) {

    lateinit var label: LabelView

    override fun setupViews() {
        super.setupViews()
        val item = pendingItem
        // A ContainerUser shows its formatted name and any other item its toString. A null item
        // leaves the text null.
        val text = if (item is ContainerUser) AppUtils.formatUserName(item) else item?.toString()
        label = LabelView(context, LabelConfig().apply {
            container = this@ChipView
            textStyle = TextStyle.copySmall
            textColor = Color.BLACK
            maxLines = 1
            this.text = text
        })
        applyBackground(this, color = Dimens.separatorColor, cornerRadius = Dimens.radiusS)
    }

    private var pendingItem: Any? = null

    override fun bind(args: Any?) {
        pendingItem = args
    }

    /**
     * Shrinks the chip to its text plus padding, within the current width, keeping the origin.
     */
    fun sizeToFit() {
        val current = frame
        val padX = Dimens.spacing
        val padY = Dimens.unit
        // The label's width is the chip width minus padding on both sides, floored at 0: a width
        // of 100 with spacing 12 gives 76. At 0 the label sizes freely.
        label.frame = FrameParams(padX, padY, Math.max(current.width - padX * 2, 0), 0)
        label.sizeToFit()
        // For example, a 60 by 20 label with spacing 12 and unit 4 gives an 84 by 28 chip.
        frame = FrameParams(current.leftMargin, current.topMargin, label.frame.width + padX * 2, label.frame.height + padY * 2)
    }
}
