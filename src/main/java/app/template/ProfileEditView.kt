/*
 * Builds and runs a scrollable page for editing a ContainerProfile: a round photo with an edit
 * button, one text field per metadata entry, questions answered by text or option buttons, a
 * gamification box with a switch, and a privacy link with save and secondary buttons. bind must
 * run before setupViews, because setupViews reads _profileContainer and fills the lookup
 * collections that bind creates. load copies profile values into the widgets, and onLoaded
 * refreshes visibility, selection and enabled states. Edits come back through onValueChanged,
 * onButtonClick and onCheckedChanged, which write into the profile and then call onLoaded.
 * onStateChanged stacks the gamification and privacy boxes and sizes the scroll content.
 */
package app.template

import android.annotation.SuppressLint
import android.content.Context
import android.content.res.ColorStateList
import android.graphics.Color
import android.net.Uri
import android.text.Spannable
import android.text.SpannableString
import android.text.TextUtils
import android.text.style.AbsoluteSizeSpan
import android.text.style.TypefaceSpan
import android.view.Gravity
import android.view.View
import android.widget.CompoundButton
import androidx.appcompat.widget.SwitchCompat
import androidx.core.graphics.drawable.DrawableCompat
import app.core.AppUtils
import app.core.ProfileField
import app.overlay.TextFieldConfig
import container.Container
import com.alsator.template.valueObjects.FieldGroup
import com.alsator.template.valueObjects.FieldType
import app.overlay.BaseView
import app.overlay.CustomButton
import app.overlay.FilePreviewView
import app.overlay.ImagePickerListener
import app.overlay.FrameParams
import app.overlay.ImagePicker
import app.overlay.LabelConfig
import app.overlay.LabelView
import app.overlay.LayoutPass
import app.overlay.Point
import app.overlay.ShapeStyle
import app.overlay.ShapeType
import app.overlay.Size
import app.overlay.StackLayoutView
import app.overlay.TextField
import app.overlay.LineMode
import app.overlay.ImageSource
import app.providers.ThemeHelpers
import app.theme.Dimens
import app.theme.Icons
import app.theme.KeyboardType
import app.theme.TextStyle
import support.ble.Frames
import com.alsator.template.R
import com.alsator.template.valueObjects.ContainerFile
import com.alsator.template.valueObjects.ContainerProfile
import java.beans.PropertyChangeEvent
import java.io.File
import java.text.NumberFormat
import java.util.Locale

@SuppressLint("ViewConstructor")
class ProfileEditView(container: Container, frame: FrameParams, context: Context) : TemplatePageView(
    container,
    frame,
    context
), ImagePickerListener {
  lateinit var _viewBoxGamification: StackLayoutView
  lateinit var _viewBoxGamificationSwitchEnabled: SwitchCompat
  lateinit var _viewBoxGamificationLabelStatus: LabelView
  lateinit var _viewBoxGamificationLabelPoints: LabelView
  /**
   * Created in bind with zero fraction digits and used only by updatePointsLabel to format the
   * score.
   */
  lateinit var _viewBoxGamificationLabelPointsFormatter: NumberFormat
  lateinit var _viewBoxPrivacy: StackLayoutView
  lateinit var _viewBoxPrivacyLabelPrivacy: LabelView
  lateinit var _buttonSave: CustomButton
  /**
   * Stays null unless closeCommand answers true when queried during setupViews; every use goes
   * through a safe call.
   */
  var secondaryButton: CustomButton? = null
  lateinit var _profileContainer: ContainerProfile
  lateinit var _viewPhoto: FilePreviewView
  lateinit var _viewPhotoViewIcon: LabelView
  lateinit var _viewPhotoButtonEdit: CustomButton
  lateinit var _viewBoxMetadatas: StackLayoutView
  /**
   * Metadata text fields in creation order; each tag holds the field's type code, which load and
   * onValueChanged use as the metadata key.
   */
  lateinit var _viewBoxMetadatasTextFields: ArrayList<TextField>
  lateinit var _viewBoxQuestions: StackLayoutView
  /**
   * Maps each question label to its field group in insertion order, so save validation checks
   * questions top to bottom and scrolls to the first one that fails.
   */
  lateinit var _viewBoxQuestionsLabels: LinkedHashMap<LabelView, FieldGroup>
  /**
   * Maps each free-text question field to the id of its question, so an edit can be stored under
   * that id.
   */
  lateinit var _viewBoxQuestionsTextFields: LinkedHashMap<TextField, String>
  /**
   * Maps each option button to its option id; toggling and selection refresh find buttons and
   * options through this map.
   */
  lateinit var _viewBoxQuestionsButtons: LinkedHashMap<CustomButton, String>
  override fun getLabelText(): String? {
      return this.getContext().getResources().getString(R.string.labelProfile)
    }

  override fun hasScrollView(): Boolean {
    return true
  }

  /**
   * Stacks the gamification box and then the privacy box below it, and makes the scroll content
   * end at the privacy box's bottom so the whole page can be scrolled.
   */
  override fun onStateChanged(pass: LayoutPass) {
    super.onStateChanged(pass)

    // Starts at the gamification box's own top, so when that box is hidden the privacy box moves
    // up into its place.
    var y = this._viewBoxGamification.frame.topMargin

    BaseView.setViewHidden(this._viewBoxGamification, !this._profileContainer.gamificationEnabled)

    if (!BaseView.isViewHidden(this._viewBoxGamification)) {
      // Any value other than "1" counts as disabled, including a missing metadata entry.
      val gamificationDisabled =
          this._profileContainer.getMetadata(ProfileField.IsGamificationEnabled) != "1"

      BaseView.setViewHidden(this._viewBoxGamificationLabelStatus, gamificationDisabled)

      BaseView.setViewHidden(this._viewBoxGamificationLabelPoints, gamificationDisabled)

      // Relayout after toggling the two labels, so the frame bottom read on the next line matches
      // what is visible.
      this._viewBoxGamification.relayout()
      y = this._viewBoxGamification.frame.bottom() + Dimens.spacing
    }

    this._viewBoxPrivacy.frame = this._viewBoxPrivacy.bounds.translate(
        this._viewBoxPrivacy.frame.leftMargin, y)

    // Width follows the scroll view and height ends at the privacy box, which sets how far the
    // page can scroll.
    this._viewScrollContent!!.frame = FrameParams(
        0,
        0,
        BaseView.getViewFrame(this._viewScroll!!).width,
        this._viewBoxPrivacy.frame.bottom())
  }

  /**
   * Re-derives UI state from the profile; every edit handler calls it at the end, so it must not
   * write to the profile itself.
   */
  override fun onLoaded() {
    // Calling removeFile with true only checks whether a photo exists and removes nothing.
    this._viewPhotoViewIcon.visibility = if (this.removeFile(true) || listOfNotNull(
            ImageSource.Camera,
            ImageSource.PhotoLibrary).isNotEmpty()) View.VISIBLE else View.GONE

    // the e-mail field (type 5) stays read-only
    for(textField in this._viewBoxMetadatasTextFields) {
      if (textField.tag == ProfileField.Mail.code) {
        textField.isEnabled = false
      }
    }

    // An answer stores the selected option ids joined by "###". For example, "a###c" selects the
    // buttons for a and c and deselects b; with no answer all of the question's buttons are
    // deselected.
    for(serverField in this._profileContainer.attachments) {
      val answer = this._profileContainer.getQuestion(serverField.id)
      val selectedIds = answer?.split("###") ?: emptyList()
      for(serverOption in serverField.options) {
        // Stops at the first button mapped to the option id, so only one button per option is
        // updated.
        for (entry in this._viewBoxQuestionsButtons.entries) {
          if (entry.value == serverOption.id) {
            entry.key.isSelected = selectedIds.contains(serverOption.id)
            break
          }
        }
      }
    }

    // execute(null, true) serves as a query here; the button is enabled only when the command
    // exists and returns true.
    this._buttonSave.isEnabled = this._profileContainer.saveCommand?.execute(null, true) == true
    this.secondaryButton?.isEnabled = this._profileContainer.closeCommand?.execute(null, true) == true
  }

  override fun onDetach() {
    super.onDetach()

    this._viewPhoto.reload()
  }

  /**
   * Puts the formatted score into the localized points template and gives the number the h2
   * typeface and size.
   */
  fun updatePointsLabel() {
    // When the profile has gamification turned off, the label text is left unchanged.
    if (!this._profileContainer.gamificationEnabled) {
      return
    }

    // The formatter keeps no fractions; for example, in an English locale a score of 1234.6
    // becomes "1,235".
    val pointsString = _viewBoxGamificationLabelPointsFormatter.format(this._profileContainer.score)
    val pointsText = java.lang.String.format(
        Locale.getDefault(), getContext().getResources().getString(R.string.labelPoints), pointsString)

    // style the points number
    val pointsSpan = SpannableString(pointsText)

    // Both spans cover the first place in the text where the formatted number occurs.
    pointsSpan.setSpan(
        TypefaceSpan(ThemeHelpers.getTypeface(TextStyle.h2)),
        pointsText.indexOf(pointsString),
        pointsText.indexOf(pointsString) + pointsString.length,
        Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)

    pointsSpan.setSpan(
        AbsoluteSizeSpan(ThemeHelpers.getFontSize(TextStyle.h2).toInt()),
        pointsText.indexOf(pointsString),
        pointsText.indexOf(pointsString) + pointsString.length,
        Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)

    _viewBoxGamificationLabelPoints.text = pointsSpan
  }

  /**
   * Metadata fields write under their tag code and question fields under their question id; text
   * fields in neither collection are not stored. onLoaded still runs, so the save button's enabled
   * state follows every keystroke.
   */
  override fun onValueChanged(textField: TextField, text: String?) {
    if (this._viewBoxMetadatasTextFields.contains(textField)) {
      _profileContainer.setMetadata(textField.getTag() as Int, text)
    } else if (_viewBoxQuestionsTextFields[textField] != null) {
      _profileContainer.setQuestion(_viewBoxQuestionsTextFields[textField]!!, text)
    }

    this.onLoaded()
  }

  /**
   * With dry true this only reports whether a photo exists; with false it also removes the photo
   * and refreshes.
   */
  override fun removeFile(dry: Boolean): Boolean {
    if (null == this._profileContainer.photo) {
      return false
    } else if (!dry) {
      this._profileContainer.photo = null
      this._viewPhoto.file = null
      this.onLoaded()
    }

    return true
  }

  /**
   * Replaces any current photo with a new ContainerFile wrapping the picked file, shows it in the
   * preview and refreshes. A null file still sets a ContainerFile whose tempFile is null.
   */
  override fun attachFile(file: File?) {
    this._profileContainer.photo = ContainerFile()
    this._profileContainer.photo!!.tempFile = file
    this._viewPhoto.file = this._profileContainer.photo
    this.onLoaded()
  }

  /**
   * Only the privacy label's link runs privacyCommand, and its href is ignored; links in all other
   * labels go to the base handler.
   */
  override fun onLinkClicked(label: LabelView, uri: Uri?) {
    if (label === this._viewBoxPrivacyLabelPrivacy) {
      this._profileContainer.privacyCommand?.execute(null, false)
    } else {
      super.onLinkClicked(label, uri)
    }
  }

  /**
   * The base handler runs first for every button; after that the button is matched by identity, or
   * through the option map for question buttons.
   */
  override fun onButtonClick(button: View) {
    super.onButtonClick(button)

    if (button === this._viewPhotoButtonEdit) {
      ImagePicker.showPicker(getContext(), this)
    } else if (button === this._buttonSave) {
      // Every mandatory label is recolored on each save attempt, but only the first invalid one
      // sets this flag and triggers scrolling.
      var invalidationDone = false

      for (entry in this._viewBoxQuestionsLabels.entries) {
        if (entry.value.isMandatory) {
          // An answer counts only if it is non-null and not empty after AppUtils.trimOrNull;
          // option answers are checked the same way through their joined id string.
          val answer = AppUtils.trimOrNull(this._profileContainer.getQuestion(entry.value.id))

          val isValid = null != answer && answer.length > 0;

          // Valid labels go back to black, so a question answered after a failed save loses its
          // error color on the next attempt.
          entry.key.setTextColor(if (isValid) Color.BLACK else Dimens.errorColor);

          if (!isValid && !invalidationDone) {
            var thisView: View? = entry.key
            val scrollContent = this._viewScrollContent!!
            val labelPosition = Point(0, 0)

            // Adds up the layout-bound origins of each ancestor up to the scroll content to get
            // the label's position in content coordinates. For example, a label at y 20 inside the
            // questions box at y 300 gives 320.
            while (null != thisView &&
                thisView !== scrollContent &&
                thisView.parent is View) {

              val origin = Frames.getLayoutBounds(thisView).topLeft()
              labelPosition.x += origin.x
              labelPosition.y += origin.y
              thisView = thisView.parent as View
            }

            val labelFrame = FrameParams(labelPosition, entry.key.frame.size())

            // Leaves one spacing above the label. The next statement clamps the value to between 0
            // and the content height minus the viewport height; for example, with content 2000,
            // viewport 800 and target 1490, the scroll stops at 1200.
            val scrollY = Math.max(0, labelFrame.topMargin - Dimens.spacing)

            // scroll to the first unanswered required question
            this._viewScroll!!.scrollY = Math.max(0, Math.min(
                this._viewScrollContent!!.frame.height - BaseView.getViewFrame(
                this._viewScroll!!).height, scrollY))

            invalidationDone = true
          }
        }
      }

      // The save command runs only when every mandatory question has an answer.
      if (invalidationDone) {
        return
      }

      // Called with false to run the command, unlike the true query in onLoaded that only decides
      // whether the button is enabled.
      this._profileContainer.saveCommand?.execute(null, false)
    } else if (button === this.secondaryButton) {
      this._profileContainer.closeCommand?.execute(null, false)
    } else if (_viewBoxQuestionsButtons[button] != null) {
      for (serverField in this._profileContainer.attachments) {
        for (serverOption in serverField.options) {
          if (serverOption.id == _viewBoxQuestionsButtons[button]) {
            val answer = this._profileContainer.getQuestion(serverField.id)
            val selectedIds = if (null != answer) answer.split("###").toMutableList() else ArrayList<String>()

            if (selectedIds.contains(serverOption.id)) { // selected, deselect
              // Removes only the first occurrence of the option id.
              selectedIds.remove(_viewBoxQuestionsButtons[button])
            } else {
              if (serverField.type == FieldType.SelectSingle) {
                selectedIds.clear()
              }

              selectedIds.add(_viewBoxQuestionsButtons[button]!!)
            }

            _profileContainer.setQuestion(serverField.id, TextUtils.join("###", selectedIds))

            this.onLoaded()
            // Stops after the first option whose id matches, so only one question is updated per
            // tap.
            return
          }
        }
      }
    }
  }

  /**
   * The switch stores "1" or "0" and re-runs the layout, so the status and points labels appear or
   * disappear and the privacy box moves; onLoaded runs for any compound button.
   */
  override fun onCheckedChanged(button: CompoundButton?, isChecked: Boolean) {
    if (button == this._viewBoxGamificationSwitchEnabled) {
      this._profileContainer.setMetadata(ProfileField.IsGamificationEnabled.code, if (isChecked) "1" else "0")
      this.onStateChanged(LayoutPass.BoundsChanged)
    }

    this.onLoaded()
  }

  /**
   * Reacts only to the profile's gamificationPoints change; a null event fails the check through
   * the safe calls.
   */
  override fun propertyChange(event: PropertyChangeEvent?) {
    if (event?.source === _profileContainer && ("gamificationPoints"
            == event?.propertyName)) {

      updatePointsLabel()
    }
  }

  /**
   * Copies current profile values into the photo, the switch and all text fields, then refreshes
   * the points label.
   */
  override fun load() {
    super.load()

    this._viewPhoto.load()

    with (this._viewBoxGamificationSwitchEnabled) {
      // The listener is removed while the switch is set from the model, so this setChecked does
      // not write the metadata back through onCheckedChanged; it is attached again afterwards.
      setOnCheckedChangeListener(null)

      setChecked(
          _profileContainer.getMetadata(ProfileField.IsGamificationEnabled) == "1")

      setOnCheckedChangeListener(this@ProfileEditView)
    }

    for (textField in this._viewBoxMetadatasTextFields) {
      // The metadata entry is looked up with the field's tag, which setupViews set to the field
      // type code.
      setTextIfChanged(textField, _profileContainer.metadatas[textField.tag as Int])
    }

    for (entry in this._viewBoxQuestionsTextFields.entries) {
      setTextIfChanged(entry.key, _profileContainer.getQuestion(entry.value))
    }

    this.updatePointsLabel()
  }

  /**
   * The as cast throws if data is not a ContainerProfile. The collections are created again on
   * each bind, so mappings from an earlier setup are dropped.
   */
  override fun bind(data: Any?) {
    super.bind(data)

    this._profileContainer = data as ContainerProfile

    this._viewBoxMetadatasTextFields = ArrayList<TextField>()
    this._viewBoxQuestionsLabels = LinkedHashMap<LabelView, FieldGroup>()
    this._viewBoxQuestionsTextFields = LinkedHashMap<TextField, String>()
    this._viewBoxQuestionsButtons = LinkedHashMap<CustomButton, String>()

    this.backgroundImageName = R.drawable.image_background

    // Uses the default locale's number format; setting maximum fraction digits to 0 makes scores
    // show as whole numbers.
    this._viewBoxGamificationLabelPointsFormatter = NumberFormat.getNumberInstance()
    _viewBoxGamificationLabelPointsFormatter.setMaximumFractionDigits(0)
  }

  /**
   * Lays out the sections from top to bottom. Each box's y comes from the bottom of the box above
   * it, so the boxes must be built and relaid out in this order.
   */
  override fun setupViews() {
    super.setupViews()

    var offset = Dimens.margin + StackLayoutView.defaultSpacing

    // The photo is a 48dp square.
    val photoViewSize = ThemeHelpers.dpToPx(this.getContext(), 48f)

    this._viewPhoto = FilePreviewView(
        this.getContext(),
        FrameParams(offset, 2 * Dimens.spacing, photoViewSize, photoViewSize),
        Icons.User)

    this._viewScrollContent!!.addView(this._viewPhoto)

    // A corner radius of half the width turns the square photo into a circle.
    BaseView.applyBackground(
        this._viewPhoto,
        strokeWidth = 0,
        cornerRadius = this._viewPhoto.frame.width / 2)

    this._viewPhoto.file = this._profileContainer.photo

    val photoViewIconBuilder = LabelConfig(this.getContext())
    photoViewIconBuilder.container = this._viewScrollContent
    photoViewIconBuilder.setIcon(Icons.Camera)
    photoViewIconBuilder.fontSize = Dimens.fontSizeL
    photoViewIconBuilder.marginTop = -1
    photoViewIconBuilder.gravity = Gravity.CENTER
    this._viewPhotoViewIcon = LabelView(this.getContext(), photoViewIconBuilder)

    // Makes the icon frame a square of its larger side, for example 30x40 becomes 40x40, so its
    // round background is a circle.
    BaseView.setViewFrame(
        this._viewPhotoViewIcon,
        FrameParams(
            0,
            0,
            Math.max(BaseView.getViewFrame(this._viewPhotoViewIcon).width, BaseView.getViewFrame(this._viewPhotoViewIcon).height),
            Math.max(BaseView.getViewFrame(this._viewPhotoViewIcon).width, BaseView.getViewFrame(this._viewPhotoViewIcon).height)))

    // Centers the icon on the photo's right edge, with its bottom matching the photo's bottom.
    BaseView.setViewCenter(
        this._viewPhotoViewIcon,
        Point(
            this._viewPhoto.frame.right(),
            this._viewPhoto.frame.bottom() - BaseView.getViewFrame(this._viewPhotoViewIcon).height / 2))

    // A negative inset grows the icon by half a spacing on every side before its round black
    // background is applied.
    BaseView.setViewFrame(
        this._viewPhotoViewIcon,
        BaseView.getViewFrame(this._viewPhotoViewIcon).inset(-Dimens.spacing / 2, -Dimens.spacing / 2))

    BaseView.applyBackground(
        this._viewPhotoViewIcon,
        Color.BLACK,
        cornerRadius = BaseView.getViewFrame(this._viewPhotoViewIcon).width / 2)

    val editButtonBuilder = ShapeStyle()
    editButtonBuilder.container = this._viewScrollContent
    editButtonBuilder.setShape(ShapeType.Empty);
    // An empty-shaped button laid over the photo and icon, enlarged by one spacing on each side,
    // acts as the tap target that opens the image picker.
    this._viewPhotoButtonEdit = this.createButton(editButtonBuilder)

    this._viewPhotoButtonEdit.frame = this._viewPhoto.frame.union(BaseView.getViewFrame(this._viewPhotoViewIcon)).inset(-Dimens.spacing, -Dimens.spacing)

    this._viewBoxMetadatas = StackLayoutView(this._viewScrollContent!!)
    // The metadata box starts three spacings below the photo.
    this._viewBoxMetadatas.frame = this._viewBoxMetadatas.frame.translate(0, 3 * Dimens.spacing + this._viewPhoto.frame.bottom())

    offset = 0

    // Creates one field per history entry. Each field's top is the previous field's bottom plus
    // two spacings, with the first at offset 0.
    for (serverField in this._profileContainer.history) {
      val textFieldBuilder = TextFieldConfig()
      textFieldBuilder.container = this._viewBoxMetadatas
      textFieldBuilder.fullWidth = true
      textFieldBuilder.title = serverField.title
      textFieldBuilder.marginLeft = StackLayoutView.defaultSpacing
      textFieldBuilder.marginTop = offset

      val textField = this.createTextField(textFieldBuilder)

      _viewBoxMetadatasTextFields.add(textField)

      textField.label?.setTextColor(Color.WHITE)

      val textFieldType = serverField.type

      // The type code is stored in the tag; onLoaded, onValueChanged and load all rely on it.
      textField.setTag(textFieldType)

      // keyboard by metadata field type
      if (textFieldType == ProfileField.FirstName.code) {
        textField.setKeyboardType(KeyboardType.NameFirst)
      } else if (textFieldType == ProfileField.LastName.code) {
        textField.setKeyboardType(KeyboardType.NameLast)
      } else if (textFieldType == ProfileField.Company.code) {
        textField.setKeyboardType(KeyboardType.Company)
      } else if (textFieldType == ProfileField.City.code) {
        textField.setKeyboardType(KeyboardType.City)
      } else if (textFieldType == ProfileField.Mail.code) {
        textField.setKeyboardType(KeyboardType.Mail)
      } else if (textFieldType == ProfileField.Phone.code) {
        textField.setKeyboardType(KeyboardType.Phone)
      } else if (textFieldType == ProfileField.Website.code) {
        textField.setKeyboardType(KeyboardType.Url)
      }

      offset = BaseView.getViewFrame(textField).bottom() + Dimens.spacing * 2
    }

    // Relayout here so the box's bottom is final before the questions box is placed below it.
    this._viewBoxMetadatas.relayout()

    // questions
    this._viewBoxQuestions = StackLayoutView(this._viewScrollContent!!)
    this._viewBoxQuestions.frame = this._viewBoxQuestions.frame.translate(0, this._viewBoxMetadatas.frame.bottom() + Dimens.spacing)

    // With no questions the box stays empty and gone, and later anchoring falls back to the
    // metadata box.
    if (this._profileContainer.attachments.isEmpty()) {
      this._viewBoxQuestions.visibility = View.GONE
    } else {
      val headerBuilder = LabelConfig(this.getContext())
      headerBuilder.container = this._viewBoxQuestions
      headerBuilder.textStyle = TextStyle.Section
      headerBuilder.lineSpacing = 1.5f
      headerBuilder.text = this.getContext().getResources().getString(R.string.labelQuestions)
      headerBuilder.marginBottom = StackLayoutView.defaultSpacing
      headerBuilder.marginRight = 0

      val headerLabel = LabelView(this.getContext(), headerBuilder)
      offset = headerLabel.frame.bottom()

      for (serverField in this._profileContainer.attachments) {
        // Each question label starts two spacings below the lowest content of the previous
        // question, or below the header for the first.
        val labelTop = 2 * Dimens.spacing + offset

        val labelBuilder = LabelConfig(this.getContext())
        labelBuilder.container = this._viewBoxQuestions
        labelBuilder.text = serverField.text
        var left = StackLayoutView.defaultSpacing
        labelBuilder.marginBottom = left
        labelBuilder.marginTop = labelTop

        val questionLabel = LabelView(this.getContext(), labelBuilder)

        this._viewBoxQuestionsLabels[questionLabel] = serverField

        offset = Dimens.spacing + questionLabel.frame.bottom()

        // Input questions get a multiline field and select questions get option buttons; any other
        // type shows only its label.
        if (serverField.type == FieldType.Input) {
          val fieldConfig = TextFieldConfig()
          fieldConfig.container = this._viewBoxQuestions
          fieldConfig.fullWidth = true
          fieldConfig.mode = LineMode.Multi
          fieldConfig.marginLeft = left
          fieldConfig.marginTop = offset

          val textField = this.createTextField(fieldConfig)

          this._viewBoxQuestionsTextFields[textField] = serverField.id

          offset = BaseView.getViewFrame(textField).bottom()
        } else if (serverField.type == FieldType.SelectSingle ||
            serverField.type == FieldType.SelectMulti) {

          // topPos is the top of the current row of buttons, while offset tracks the lowest bottom
          // reached so far.
          var topPos = offset
          for (serverOption in serverField.options) {
            val buttonBuilder = ShapeStyle()
            buttonBuilder.container = this._viewBoxQuestions
            buttonBuilder.setShape(ShapeType.Select)
            buttonBuilder.inverted = true
            buttonBuilder.label = serverOption.title
            val defaultSpacing = StackLayoutView.defaultSpacing
            buttonBuilder.marginTop = defaultSpacing
            val button = this.createButton(buttonBuilder)

            this._viewBoxQuestionsButtons[button] = serverOption.id

            // wrap to a new row when the button does not fit beside the previous one
            if (left > defaultSpacing) {
              // The first button of each question never wraps. For example, with a box width of
              // 300 and default spacing 8, a 100-wide button at left 200 needs 300 > 292, so it
              // moves to a new row one spacing below offset.
              if (button.frame.width + left > this._viewBoxQuestions.bounds.width - defaultSpacing) {
                topPos = Dimens.spacing + offset
                left = defaultSpacing
              }
            }

            button.frame = button.bounds.translate(left, topPos)

            // The next button starts one spacing right of this one.
            left = Dimens.spacing + button.frame.right()
            offset = Math.max(offset, button.frame.bottom())
          }
        }
      }

      this._viewBoxQuestions.relayout()
    }

    // gamification
    val gamificationAnchor = if (!BaseView.isViewHidden(_viewBoxQuestions)) _viewBoxQuestions else _viewBoxMetadatas

    val gamificationTop = gamificationAnchor.frame.bottom() + Dimens.spacing

    this._viewBoxGamification = StackLayoutView(this._viewScrollContent!!)
    this._viewBoxGamification.frame = this._viewBoxGamification.frame.translate(0, gamificationTop)

    val gamificationLabelBuilder = LabelConfig(this.getContext())
    gamificationLabelBuilder.container = this._viewBoxGamification
    gamificationLabelBuilder.text = this.getContext().getResources().getString(R.string.labelGamification)
    val defaultSpacing = StackLayoutView.defaultSpacing
    gamificationLabelBuilder.marginBottom = defaultSpacing
    gamificationLabelBuilder.marginTop = -1

    val gamificationLabel = LabelView(this.getContext(), gamificationLabelBuilder)

    offset = gamificationLabel.frame.bottom() + 2 * Dimens.spacing

    // The inflated switch is measured by hand, up to the box width when that is known and
    // unbounded otherwise, so its frame can be set before any layout pass.
    val gamificationSwitch = View.inflate(this.getContext(), R.layout.p_switch, null) as SwitchCompat

    this._viewBoxGamification.addView(gamificationSwitch)

    gamificationSwitch.measure(
        View.MeasureSpec.makeMeasureSpec(
            this._viewBoxGamification.width,
            if (this._viewBoxGamification.width > 0) View.MeasureSpec.AT_MOST else View.MeasureSpec.UNSPECIFIED),
        View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED))

    Frames.setLayoutRect(gamificationSwitch, FrameParams(Point(0, 0), Size(gamificationSwitch.measuredWidth, gamificationSwitch.measuredHeight)))

    // The thumb is white in both states, and the track has separate colors for checked and
    // unchecked.
    DrawableCompat.setTintList(
        gamificationSwitch.thumbDrawable,
        ColorStateList(
            arrayOf(intArrayOf(android.R.attr.state_checked), IntArray(0)), intArrayOf(Color.WHITE, Color.WHITE)))

    DrawableCompat.setTintList(
        gamificationSwitch.trackDrawable,
        ColorStateList(
            arrayOf(intArrayOf(android.R.attr.state_checked), IntArray(0)), intArrayOf(Color.argb(0xFF, 0x0D, 0xA2, 0x0D), Dimens.switchTrackColor)))

    gamificationSwitch.setOnCheckedChangeListener(this)

    // Right-aligns the switch inside the box with the default spacing as margin.
    BaseView.setViewFrame(
        gamificationSwitch,
        BaseView.getViewBounds(gamificationSwitch).translate(
            _viewBoxGamification.bounds.width - defaultSpacing - BaseView.getViewFrame(gamificationSwitch).width,
            offset))

    gamificationSwitch.tag = null

    val gamificationAwardLabelBuilder = LabelConfig(this.getContext())
    gamificationAwardLabelBuilder.container = this._viewBoxGamification
    gamificationAwardLabelBuilder.textStyle = TextStyle.copySmall
    gamificationAwardLabelBuilder.lineSpacing = 1.5f
    gamificationAwardLabelBuilder.text = this.getContext().getResources().getString(R.string.labelGamificationInfo)
    // The info label's width is limited to the space left of the switch minus one spacing.
    gamificationAwardLabelBuilder.maxFrame = FrameParams(
      defaultSpacing,
      0,
      BaseView.getViewFrame(gamificationSwitch).leftMargin - defaultSpacing - Dimens.spacing,
      99999)
    gamificationAwardLabelBuilder.marginTop = -1

    val gamificationAwardLabel = LabelView(this.getContext(), gamificationAwardLabelBuilder)

    // The row height is the taller of the switch and the label, and both are centered on it. For
    // example, a 32-high switch and a 60-high label are both centered at offset plus 30.
    val awardsHeight = Math.max(BaseView.getViewFrame(gamificationSwitch).height, gamificationAwardLabel.frame.height)

    BaseView.setViewCenter(
      gamificationSwitch,
      Point(
        BaseView.getViewCenter(gamificationSwitch).x,
        (awardsHeight / 2) + offset))

    gamificationAwardLabel.center = Point(
        gamificationAwardLabel.center.x,
        (awardsHeight / 2) + offset)

    offset += awardsHeight

    this._viewBoxGamificationSwitchEnabled = gamificationSwitch

    val gamificationStatusLabelBuilder = LabelConfig(this.getContext())
    gamificationStatusLabelBuilder.container = this._viewBoxGamification
    gamificationStatusLabelBuilder.textStyle = TextStyle.copySmall
    gamificationStatusLabelBuilder.lineSpacing = 1.5f
    gamificationStatusLabelBuilder.text = this.getContext().getResources().getString(R.string.labelGamificationEnabled)
    // The status label sits three spacings below the switch row.
    gamificationStatusLabelBuilder.marginTop = 3 * Dimens.spacing + offset
    gamificationStatusLabelBuilder.marginBottom = defaultSpacing
    this._viewBoxGamificationLabelStatus = LabelView(this.getContext(), gamificationStatusLabelBuilder)

    val gamificationPointsLabelBuilder = LabelConfig(this.getContext())
    gamificationPointsLabelBuilder.container = this._viewBoxGamification
    gamificationPointsLabelBuilder.textStyle = TextStyle.copySmall
    gamificationPointsLabelBuilder.lineSpacing = 1.5f
    gamificationPointsLabelBuilder.marginTop = -1
    this._viewBoxGamificationLabelPoints = LabelView(this.getContext(), gamificationPointsLabelBuilder)

    // The text must be filled in before sizeToFit so the height fits it; with gamification off,
    // updatePointsLabel leaves the label empty.
    updatePointsLabel()

    // Sized to the box width minus both margins, then placed one spacing below the status label.
    _viewBoxGamificationLabelPoints.frame = FrameParams(
        0, 0, _viewBoxGamification.bounds.width - (2 * defaultSpacing), 99999)
    _viewBoxGamificationLabelPoints.sizeToFit()

    _viewBoxGamificationLabelPoints.frame = FrameParams(
        defaultSpacing,
        _viewBoxGamificationLabelStatus.frame.bottom() + Dimens.spacing,
        _viewBoxGamification.bounds.width - (2 * defaultSpacing),
        _viewBoxGamificationLabelPoints.frame.height)

    this._viewBoxGamification.relayout()

    // profile privacy
    val privacyAnchor = if (!BaseView.isViewHidden(_viewBoxQuestions)) _viewBoxQuestions else _viewBoxMetadatas

    this._viewBoxPrivacy = StackLayoutView(this._viewScrollContent!!)
    this._viewBoxPrivacy.frame = this._viewBoxPrivacy.frame.translate(0, privacyAnchor.frame.bottom())

    val privacyLabelBuilder = LabelConfig(this.getContext())
    privacyLabelBuilder.container = this._viewBoxPrivacy
    privacyLabelBuilder.textStyle = TextStyle.copySmall
    privacyLabelBuilder.lineSpacing = 1.5f
    // Wrapped in an anchor so the label renders as a link; its tap is handled in onLinkClicked.
    privacyLabelBuilder.text =
        "<a href=\"#\">" + this.getContext().getResources().getString(R.string.labelProfilePrivacy) + "</a>"
    privacyLabelBuilder.isHtml = true
    privacyLabelBuilder.marginBottom = defaultSpacing
    privacyLabelBuilder.marginTop = -1

    this._viewBoxPrivacyLabelPrivacy = LabelView(this.getContext(), privacyLabelBuilder)

    val saveButtonBuilder = ShapeStyle()
    saveButtonBuilder.container = this._viewBoxPrivacy
    saveButtonBuilder.setShape(ShapeType.Solid);
    saveButtonBuilder.inverted = true
    saveButtonBuilder.label = this.getContext().getResources().getString(R.string.keywordSave)
    saveButtonBuilder.padding = defaultSpacing
    // The save button sits two spacings below the privacy link.
    saveButtonBuilder.marginTop = this._viewBoxPrivacyLabelPrivacy.frame.bottom() + 2 * Dimens.spacing
    this._buttonSave = this.createButton(saveButtonBuilder)

    // The secondary button exists only if closeCommand answers true during setup; onLoaded later
    // only toggles its enabled state.
    if (_profileContainer.closeCommand?.execute(null, true) == true) {
      val secondaryButtonBuilder = ShapeStyle()
      secondaryButtonBuilder.container = this._viewBoxPrivacy
      secondaryButtonBuilder.setShape(ShapeType.Outline);
      secondaryButtonBuilder.inverted = true
      secondaryButtonBuilder.label = this.getContext().getResources().getString(R.string.keywordDelete)
      secondaryButtonBuilder.padding = defaultSpacing
      secondaryButtonBuilder.marginTop = this._buttonSave.frame.bottom() + Dimens.spacing
      this.secondaryButton = this.createButton(secondaryButtonBuilder)
    }

    // Relayout so the privacy box's bottom is final; onStateChanged uses it to set the scroll
    // content height.
    this._viewBoxPrivacy.relayout()
  }
}
