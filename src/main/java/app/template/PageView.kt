package app.template

import android.content.Context
import android.graphics.Color
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import com.alsator.template.R
import com.alsator.template.valueObjects.ContainerDashboard
import com.alsator.template.valueObjects.ContainerFile
import com.alsator.template.valueObjects.ContainerList
import com.alsator.template.valueObjects.ContainerMessages
import app.core.ImageHelper
import app.core.ProfileField
import app.providers.ThemeHelpers
import container.Container
import app.theme.Dimens
import app.theme.Icons
import app.theme.TextStyle
import app.template.DelayedAction
import app.template.SectionlessContainerListView
import app.overlay.TextFieldConfig
import app.overlay.BaseView
import app.overlay.CustomButton
import app.overlay.ImagePickerListener
import app.overlay.FrameParams
import app.overlay.ImagePicker
import app.overlay.LabelConfig
import app.overlay.LabelView
import app.overlay.LayoutPass
import app.overlay.Point
import app.overlay.LineMode
import app.overlay.ShapeStyle
import app.overlay.ShapeType
import app.overlay.StackLayoutView
import app.overlay.TextField
import app.overlay.UserCell
import app.overlay.ImageSource
import java.beans.PropertyChangeEvent
import java.io.File
import java.util.Locale

// Mode 0 shows the dashboard with the user's QR code, any other mode the message composer.
class PageView(parent: Container, frame: FrameParams, context: Context, val mode: Int) : SectionlessContainerListView(parent,frame,context), ImagePickerListener {
    /**
     * Its role depends on mode. In mode 0 it is the navigation button that runs profileCommand. In
     * any other mode it is the paper-clip button that opens the image picker and sits over the
     * right end of the text field.
     */
    lateinit var button: CustomButton
    /**
     * In mode 0 this holds the QR bitmap inside the white holder. Otherwise it is a 25dp thumbnail
     * of the attached file, drawn over the paper-clip button.
     */
    lateinit var image: ImageView
    /**
     * Set only by bind(), as a ContainerDashboard in mode 0 and a ContainerMessages otherwise.
     * setupViews() reads it, so bind() must run first or the lateinit access throws.
     */
    lateinit var dataContainer: ContainerList
    /**
     * A UserCell in mode 0, otherwise the StackLayoutView composer bar. computeBounds() checks
     * isInitialized because it can run before setupViews() has created it.
     */
    lateinit var contentView: BaseView
    /**
     * In mode 0 this is the white square QR holder. Otherwise it is the multi-line TextField whose
     * text is mirrored into ContainerMessages.newText.
     */
    lateinit var innerView: View
    /**
     * In mode 0 this is the info label, shown only when no QR bitmap could be made. Otherwise it
     * is the send button, enabled through newCommand.
     */
    lateinit var secondaryView: BaseView

    /**
     * Starts from the superclass bounds and narrows the list area so it does not overlap the views
     * this page places itself.
     */
    override fun computeBounds(): FrameParams {
        val bounds=super.computeBounds()
        when(mode){
            0 -> {
                // Moves the list top to 4 spacings below the QR holder while keeping the bottom
                // fixed. Example: holder bottom 300, spacing 8, old top 100 gives top 332 and
                // delta 232, so height also shrinks by 232.
                if (::contentView.isInitialized){
                    val holder=innerView as BaseView
                    val offset=Dimens.spacing*4
                    val top=offset+holder.frame.bottom()
                    val oldTop=bounds.topMargin
                    val delta=top-oldTop
                    bounds.topMargin+=delta
                    bounds.height-=delta
                }
                return bounds
            }
            else -> {
                // A GONE composer bar (readOnly) leaves the bounds untouched. A visible bar is
                // pinned to the bounds bottom, and the list ends one spacing above it.
                if (::contentView.isInitialized && (contentView as StackLayoutView).visibility==View.VISIBLE){
                    val newView=contentView as StackLayoutView
                    val bottom=bounds.bottom()
                    val heightSource=contentView as StackLayoutView
                    // Example: bounds bottom 800 and bar height 60 put the bar top at 740. The
                    // list height becomes 740 minus spacing minus the top margin.
                    newView.frame = newView.bounds.translate(newView.frame.leftMargin,bottom-heightSource.frame.height)
                    val frameSource=contentView as StackLayoutView
                    bounds.height=frameSource.frame.topMargin-Dimens.spacing-bounds.topMargin
                }
            }
        }
        // Only non-zero modes reach this line, because mode 0 returns inside its branch.
        return bounds
    }

    override fun setupViews() {
        super.setupViews()
        when(mode){
            0 -> {
                contentView=UserCell(getContext(), (dataContainer as ContainerDashboard).getUser())
                addView(contentView)
                innerView=BaseView(getContext())
                addView(innerView)
                (innerView as ViewGroup).setBackgroundColor(Color.WHITE)
                image= ImageView(getContext())
                (innerView as ViewGroup).addView(image)

                val labelConfig= LabelConfig()
                labelConfig.container=innerView as BaseView
                labelConfig.textStyle=TextStyle.copyMedium
                labelConfig.lineSpacing= 1.5f
                labelConfig.gravity= Gravity.CENTER
                labelConfig.isHtml=true
                // The format argument is a mailto anchor built from the email resource, which
                // renders as a link because isHtml is true.
                labelConfig.text=String.format(Locale.getDefault(),getContext().resources.getString(R.string.pageview_info),
                    "<a href=\"mailto:"+getContext().resources.getString(R.string.pageview_email)+"\">"+getContext().resources.getString(R.string.pageview_email)+"</a>")
                // The label uses innerView as its container so it overlays the QR area.
                // onStateChanged decides whether it is shown.
                secondaryView= LabelView(getContext(),labelConfig)

                button= createNavigationButton(this, title = getContext().resources.getString(R.string.pageview_new_book))
                itemNavigation.rightView=button
                itemNavigation.rightOffset=button.parameters.marginTop
            }
            else -> {
                contentView=StackLayoutView(this)
                (contentView as StackLayoutView).visibility= if ((dataContainer as ContainerMessages).readOnly) View.GONE else View.VISIBLE
                val sendStyle= ShapeStyle()
                sendStyle.container=contentView as StackLayoutView
                sendStyle.setShape(ShapeType.Icon)
                sendStyle.icon=Icons.PaperPlaneTop
                sendStyle.marginTop= Dimens.spacing
                sendStyle.color= Dimens.accentColor
                secondaryView=createButton(sendStyle)

                var sendFrame=secondaryView.bounds
                val spacing= StackLayoutView.defaultSpacing
                // Shifts the send button to the bar's right edge. The offset is the bar width
                // minus the default spacing, Dimens.spacing and the button width, plus its
                // marginTop.
                sendFrame=sendFrame.translate((contentView as StackLayoutView).bounds.width-spacing-Dimens.spacing-(secondaryView as CustomButton).frame.width+(secondaryView as CustomButton).parameters.marginTop,0)
                secondaryView.frame = sendFrame

                val fieldConfig= TextFieldConfig()
                fieldConfig.container=contentView as StackLayoutView
                fieldConfig.mode=LineMode.Multi
                fieldConfig.placeholder=(context.getString(R.string.messages_hint))
                innerView=createTextField(fieldConfig)
                // The field ends where the send button's frame begins (left plus marginTop), minus
                // two spacings and the default spacing.
                val fieldWidth=((secondaryView as CustomButton).frame.leftMargin+(secondaryView as CustomButton).parameters.marginTop)-(Dimens.spacing*2)-spacing
                BaseView.setViewFrame(innerView, FrameParams(spacing,0,fieldWidth,BaseView.getViewFrame(innerView as TextField ).height));
                (innerView as TextField ).setBackgroundColor(Dimens.backgroundColor)

                val clipStyle= ShapeStyle()
                clipStyle.container= contentView as StackLayoutView
                clipStyle.setShape(ShapeType.Icon)
                clipStyle.icon=Icons.PaperClipVertical
                clipStyle.marginTop= Dimens.spacing
                clipStyle.color= Dimens.iconColor
                button= createButton(clipStyle)
                (contentView as StackLayoutView).relayout()

                BaseView.setViewCenter(innerView,Point(BaseView.getViewCenter(innerView as TextField).x,
                    (contentView as StackLayoutView).bounds.center().y));
                (secondaryView as CustomButton).center = Point((secondaryView as CustomButton).center.x,
                    (contentView as StackLayoutView).bounds.center().y);
                // Places the clip button inside the field's right end, vertically centered on the
                // field.
                button.center = Point(BaseView.getViewFrame(innerView as TextField).right()-button.frame.width/2,BaseView.getViewCenter(
                    (innerView as TextField)).y);

                button.bringToFront()

                // The thumbnail sits centered on the clip button. It is not clickable, so it does
                // not consume taps meant for the button.
                image= ImageView(getContext())
                (contentView as StackLayoutView).addView(image)
                BaseView.setViewFrame(image, FrameParams(0,0,
                    ThemeHelpers.dpToPx(getContext(),25.0f), ThemeHelpers.dpToPx(getContext(),25.0f)));
                BaseView.setViewCenter(image,button.center)
                val imageScaleType = ImageView.ScaleType.CENTER_CROP
                image.setScaleType(imageScaleType)
                image.setClickable(false)

                val paddingLeft = (innerView as TextField ).getPaddingLeft()
                val paddingTop = (innerView as TextField ).getPaddingTop()
                // The right padding equals the overlap between the clip button and the field plus
                // marginTop, so typed text stays clear of the button.
                val paddingRight =BaseView.getViewFrame(innerView as TextField ).right() -button.frame.leftMargin+button.parameters.marginTop
                val paddingBottom = (innerView as TextField ).getPaddingBottom()
                (innerView as TextField ).setPadding(paddingLeft, paddingTop, paddingRight, paddingBottom)

                // A 1dp stroke-colored line across the top of the bar, inset by the default
                // spacing on both sides.
                val separator=BaseView(getContext());
                (contentView as StackLayoutView).addView(separator)
                separator.frame = FrameParams(spacing,0, (contentView as StackLayoutView).bounds.width-spacing*2,
                    ThemeHelpers.dpToPx(getContext(),1.0f))
                separator.setBackgroundColor(Dimens.strokeColor)
            }
        }
    }

    /**
     * The cast throws if the bound value does not match the mode.
     */
    override fun bind(value: Any?) {
        super.bind(value)
        when(mode){
            0 -> {
                dataContainer= value as ContainerDashboard
                backgroundImageName = R.drawable.book_several
            }
            else -> dataContainer= value as ContainerMessages
        }
    }

    /**
     * Mode 0 loads the user cell and forces a BoundsChanged pass so the QR bitmap is built. Other
     * modes only refresh the thumbnail, which depends on loaded.
     */
    override fun load() {
        super.load()
        when(mode){
            0 -> {
                (contentView as UserCell).load()
                onStateChanged(LayoutPass.BoundsChanged)
            }
            else -> {
                updateFileImage()
            }
        }
    }

    /**
     * Only mode 0 has custom layout here. Every mode then falls through to the superclass.
     */
    override fun onStateChanged(pass: LayoutPass) {
        when(mode){
            0 -> {
                (contentView as UserCell).frame = bounds.inset(Dimens.spacing+StackLayoutView.defaultSpacing,Dimens.spacing*4)
                val spacing= StackLayoutView.defaultSpacing
                // The side of the square QR holder. Example: width 400, spacing 8, margin 16,
                // default spacing 10 gives 400-8-16-20-64=292. left is then (400-292)/2=54.
                val side = bounds.width - Dimens.spacing - Dimens.margin -spacing*2 - Dimens.spacing*8;
                val left = (bounds.width-side)/2;
                (innerView as BaseView).frame = FrameParams(left,Dimens.spacing*4+(contentView as UserCell).frame.bottom(),side, side);
                BaseView.setViewFrame(image,(innerView as BaseView).bounds.inset(Dimens.spacing*2,Dimens.spacing*2));
                // The QR bitmap is rebuilt only on BoundsChanged and sized to the image width.
                // Other passes just reposition the views.
                if(pass==LayoutPass.BoundsChanged){
                    var bitmap= ThemeHelpers.makeQrBitmap(BaseView.getViewFrame(image).width,(dataContainer as ContainerDashboard).getUser().getMetadata(ProfileField.QrCode))
                    if (bitmap!=null){
                        image.setImageBitmap(bitmap)
                    }else{
                        image.setImageDrawable(null)
                    }
                    // The label stays hidden whenever a bitmap exists. A null bitmap clears the
                    // image and reveals the label instead.
                    BaseView.setViewHidden(secondaryView, bitmap!=null)
                }
                // The label is first given the image frame so sizeToFit wraps within that width,
                // then it is re-centered on the image.
                if (!BaseView.isViewHidden(secondaryView)){
                    secondaryView.frame = BaseView.getViewFrame(image);
                    (secondaryView as LabelView).sizeToFit();
                    secondaryView.center = BaseView.getViewCenter(image);
                }
            }
        }
        super.onStateChanged(pass)
    }

    /**
     * Only mode 1 reacts, and only to events whose source is the bound messages container.
     */
    override fun propertyChange(event: PropertyChangeEvent?) {
        super.propertyChange(event)
        when(mode){
            1-> {
                if (event?.source===(dataContainer as ContainerMessages)) {
                    // An external text change is copied into the field, and a file change
                    // refreshes the thumbnail. Both then recompute the button states.
                    if (event?.propertyName=="newText") {
                        setTextIfChanged(innerView as TextField,(dataContainer as ContainerMessages).newText)
                        onLoaded()
                    }else if (event?.propertyName=="newfile") {
                        updateFileImage()
                        onLoaded()
                    }
                }
            }
        }
    }

    /**
     * Recomputes the mode 1 controls from the container's current state.
     */
    override fun onLoaded() {
        when(mode){
            1 -> {
                // removeFile(true) only checks whether a temp file is attached and clears nothing.
                button.visibility=if (!removeFile(true) && setOf(ImageSource.Camera,ImageSource.PhotoLibrary).isEmpty()) View.GONE else View.VISIBLE
                (secondaryView as CustomButton).setEnabled((dataContainer as ContainerMessages).newCommand?.execute(null, true)==true)
                // The paper-clip icon fades out while a thumbnail is shown, so the thumbnail takes
                // its place.
                if (button._viewIcon!=null){
                    button._viewIcon?.setAlpha(if(image.drawable==null) 1.0f else 0.0f)
                }
            }
        }
    }

    override fun hasScrollView(): Boolean {
        when(mode){
            1 -> return true
        }
        return super.hasScrollView()
    }

    /**
     * In mode 1 the send button runs newCommand with false. The clip button opens the picker with
     * this page as its ImagePickerListener.
     */
    override fun onButtonClick(view: View) {
        super.onButtonClick(view)
        when(mode){
            0 -> {
                if(view===button)(dataContainer as ContainerDashboard).profileCommand?.execute(null, false)
            }
            else -> {
                if(view===(secondaryView as CustomButton)) {
                    (dataContainer as ContainerMessages).newCommand?.execute(null, false)
                }else if (view===button){
                    ImagePicker.showPicker(getContext(),this)
                }
            }
        }
    }

    override fun onDetach() {
        super.onDetach()
        when(mode){
            0 -> {
                // Marking the cell not loaded and reloading its photo, then dropping the QR
                // bitmap, releases the images while detached.
                val userCell = contentView as UserCell; userCell.loaded=false; userCell._viewPhoto.reload();
                image.setImageDrawable(null)
            }
            else -> updateFileImage()
        }
    }

    override fun refreshSections() {
        when(mode){
            1 -> {
                val items = (_containers.firstOrNull() as List<*>?)?: listOf<Any>()
                // This is decided before the refresh. The list auto-scrolls only when viewPrevious
                // is set and the list was empty or its last row was visible.
                val scrollToEnd=(dataContainer as ContainerMessages).viewPrevious && (items.isEmpty() || _viewTable.lastVisiblePosition==items.size-1)
                super.refreshSections()
                if (scrollToEnd){
                    val refreshedItems=(_containers.firstOrNull() as List<*>?)?: listOf<Any>()
                    if (!refreshedItems.isEmpty()) {
                        // The action is posted so it runs after the table has taken the refreshed
                        // items, and only when there is at least one item.
                        _viewTable.post( DelayedAction(this,refreshedItems,7))
                    }
                }
            }
            else -> super.refreshSections()
        }
    }

    override fun onValueChanged(textField: TextField, text: String?) {
        when(mode){
            1 -> {
                // The listener is removed while writing so the "newText" notification does not
                // loop back into propertyChange and reset the field during typing. It is re-added
                // afterwards.
                if (textField===innerView) {
                    (dataContainer as ContainerMessages).removeListener(this)
                    (dataContainer as ContainerMessages).newText=text
                    (dataContainer as ContainerMessages).notifyChange("newText",null,null)
                    (dataContainer as ContainerMessages).addListener(this)
                    // Re-checks whether send is enabled for the new text.
                    onLoaded()
                }
            }
            else -> super.onValueChanged(textField, text)
        }
    }

    fun updateFileImage(){
        // The file is decoded only after the page is loaded and a temp file exists, sampled to the
        // thumbnail's bounds size. Otherwise the bitmap is null.
        var bitmap = if(loaded && (dataContainer as ContainerMessages).newFile?.tempFile!=null) ImageHelper.shared.decodeSampledFile(getContext(),(dataContainer as ContainerMessages).newFile!!.tempFile!!, BaseView.getViewBounds(image).size()) else null
        if (bitmap!=null){
            image.setImageBitmap(bitmap)
            image.visibility=View.VISIBLE
        }else{
            image.setImageDrawable(null)
            // With the thumbnail GONE and no drawable, onLoaded shows the paper-clip icon again.
            image.visibility=View.GONE
        }
    }

    override fun removeFile(dry:Boolean):Boolean{
        val messages=(dataContainer as ContainerMessages)
        // Returns false when nothing is attached. With dry true it only answers the question, and
        // with dry false it clears the file and updates the UI.
        if (messages.newFile?.tempFile==null) return false
        if(!dry) {
            (dataContainer as ContainerMessages).newFile = null
            (dataContainer as ContainerMessages).notifyChange("newfile", null, null)
            updateFileImage()
            onLoaded()
        }
        return true
    }

    /**
     * Any previous attachment is replaced by a new ContainerFile. A null file leaves tempFile
     * null, so removeFile reports nothing attached and no thumbnail shows.
     */
    override fun attachFile(file:File?){
        (dataContainer as ContainerMessages).newFile=ContainerFile()
        (dataContainer as ContainerMessages).notifyChange("newfile",null,null)
        (dataContainer as ContainerMessages).newFile!!.tempFile=file
        // The notification above fires before tempFile is set, so the thumbnail and buttons are
        // refreshed explicitly here.
        updateFileImage()
        onLoaded()
    }
}
