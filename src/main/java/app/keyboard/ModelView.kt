/*
 * Base for clickable views bound to an AppState: the final bind casts the owner into _model, and
 * setupViews adds clickability and the theme background colour.
 */
package app.keyboard

import android.content.Context
import app.overlay.BaseView
import app.overlay.FrameParams
import app.storage.AppState
import app.theme.Dimens

abstract class ModelView(
    context: Context,
    frame: FrameParams?,
    model: AppState
) : BaseView(context, frame, model) {

    lateinit var _model: AppState

    final override fun bind(model: Any?) {
        _model = model as AppState
    }

    override fun setupViews() {
        super.setupViews()
        isClickable = true
        setBackgroundColor(Dimens.backgroundColor)
    }
}
