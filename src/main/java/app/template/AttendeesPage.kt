/*
 * A searchable attendee list page that groups attendees into sections by the first letter of a
 * chosen name field and lets the user change that field from a sort dialog. bind stores the
 * ContainerAttendees, setupViews creates the search field and sort button, and buildSections
 * splits the container's items into titles and sections. Typing in the search field or picking a
 * sort option writes searchText or sortMode back into the container and runs its refreshCommand,
 * so the new filtering or ordering reaches the list through that command.
 */
package app.template

import android.app.AlertDialog
import android.content.Context
import android.text.InputType
import android.view.View
import app.core.ProfileField
import app.overlay.TextFieldConfig
import container.Container
import app.overlay.CustomButton
import app.overlay.FrameParams
import app.overlay.TextField
import app.theme.Dimens
import com.alsator.template.R
import com.alsator.template.valueObjects.ContainerAttendee
import com.alsator.template.valueObjects.ContainerAttendees
import com.alsator.template.valueObjects.ContainerList
import com.alsator.template.valueObjects.NameOrder

class AttendeesPage(container: Container, frame: FrameParams, context: Context) : ContainerListView(container, frame, context) {

    lateinit var _attendeesContainer: ContainerAttendees
    lateinit var _buttonSort: CustomButton
    lateinit var _textFieldSearch: TextField

    override fun hasScrollView() = true

    /**
     * Moves the list area down below the search field plus two spacings and shrinks its height by
     * the same amount; for example, with field bottom 40, spacing 8 and topMargin 0, delta is 56.
     * Before setupViews creates the field, the parent's bounds are returned unchanged.
     */
    override fun computeBounds() = super.computeBounds().also {
        if (::_textFieldSearch.isInitialized) {
            val delta = (_textFieldSearch.frame.bottom() + Dimens.spacing * 2) - it.topMargin

            it.topMargin += delta
            it.height -= delta
        }
    }

    override fun bind(data: Any?) {
        super.bind(data)
        // Any data that is not a ContainerAttendees, null included, makes this cast throw.
        _attendeesContainer = data as ContainerAttendees
    }

    override fun load() {
        super.load()
        // Copies the container's search text into the field when the page loads.
        setTextIfChanged(_textFieldSearch, _attendeesContainer.searchText)
    }

    override fun buildSections(): Pair<ArrayList<String?>, ArrayList<ArrayList<Container>>> {
        val items = _attendeesContainer.items

        val titles = ArrayList<String?>()
        val sectionedItems = ArrayList<ArrayList<Container>>()

        // group attendees by the first letter of the sort field
        for (container in items) {
            // The section key is the lowercased first character of first name, last name or
            // company; an attendee with no such value, or an item that is not a ContainerAttendee,
            // gets a null key, so all of them share one null-titled section.
            val title = when (_attendeesContainer.sortMode) {
				NameOrder.NameFirst -> (container as? ContainerAttendee)?.getMetadata(ProfileField.FirstName)
				NameOrder.NameLast -> (container as? ContainerAttendee)?.getMetadata(ProfileField.LastName)
				else -> (container as? ContainerAttendee)?.getMetadata(ProfileField.Company)
            }?.firstOrNull()?.toString()?.lowercase()

            // Sections keep the order in which each key is first seen: items "Anna", "bob", "Alex"
            // give titles [a, b] and sections [[Anna, Alex], [bob]].
            if (titles.contains(title)) {
                sectionedItems[titles.indexOf(title)].add(container)
            }
            else {
                titles += title
                sectionedItems += arrayListOf(container)
            }
        }

        return Pair(titles, sectionedItems)
    }

    override fun setupViews() {
        super.setupViews()

        _textFieldSearch = createTextField(TextFieldConfig().apply {
            listener = this@AttendeesPage
            placeholder = context.getString(R.string.search)
            container = this@AttendeesPage
        })
		
		// Spans the search field across the page width minus a margin on each side, keeping its
		// own height.
		_textFieldSearch.frame = FrameParams(Dimens.margin, 0, bounds.width - Dimens.margin - Dimens.margin, _textFieldSearch.frame.height)
		
		_textFieldSearch.inputType = InputType.TYPE_CLASS_TEXT

        _buttonSort = createNavigationButton(this, title = context.getString(R.string.sort))

        // The sort button takes the focus for item navigation and sets its spacing from its own
        // inset.
        itemNavigation.rightView = _buttonSort
        itemNavigation.rightOffset = _buttonSort.parameters.inset
    }

    override fun onValueChanged(textField: TextField, value: String?) {
        if (textField == _textFieldSearch) {
            // Stores the query on the container; nothing is re-filtered unless a refreshCommand is
            // set.
            _attendeesContainer.searchText = value
            _attendeesContainer.refreshCommand?.execute(null, false)
        }
    }
	
	override fun onButtonClick(button: View) {
		super.onButtonClick(button)
		
		if (button == _buttonSort) {
			AlertDialog.Builder(context).let {
				// The tapped row index is used directly as an index into NameOrder.values(), so
				// these three entries must match the enum's declaration order.
				it.setItems(arrayOf(
					context.getString(R.string.sort_by_first_name),
					context.getString(R.string.sort_by_last_name),
					context.getString(R.string.sort_by_company)
				)) { _, which ->
					_attendeesContainer.sortMode = NameOrder.values()[which]
					_attendeesContainer.refreshCommand?.execute(null, false)
				}

				it.setCancelable(true)
				it.show()
			}
		}
	}
	
}
