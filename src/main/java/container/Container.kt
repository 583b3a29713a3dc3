package container

import app.project.PropertyNode
import com.alsator.template.valueObjects.ContainerFile
import com.alsator.template.valueObjects.ContainerLocationBase
import app.core.Command

abstract class Container : PropertyNode() {

    var minWidth: Int? = null
    var maxWidth: Int? = null

    var backgroundFile: ContainerFile? = null
    var watermarkFile: ContainerFile? = null

    var locked = false
    var hidden2 = false
    var printable = false
    var readOnly = false
    var tag: Any? = null

    /** Numeric database id (Users.id, Projects.id). */
    @JvmField var id: Int? = null

    /** The container this one belongs to (the list entry a preview replaces, a photobooth's link). */
    @JvmField var owner: Container? = null

    /** Lifecycle commands; the navigation handler sets them when it wraps the container. */

    @JvmField var enterCommand: Command? = null
    @JvmField var refreshCommand: Command? = null
    @JvmField var bindCommand: Command? = null
    @JvmField var removeCommand: Command? = null
    @JvmField var changeCommand: Command? = null
    @JvmField var exitCommand: Command? = null
    @JvmField var openCommand: Command? = null
    @JvmField var resetCommand: Command? = null
    @JvmField var backCommand: Command? = null

    /** Runs when the container is tapped in a list. */
    @JvmField var selectCommand: Command? = null

    /** Shares the page (the share button runs it; a check tells whether sharing is possible). */
    @JvmField var commandShare: Command? = null

    /** Media files from the data file: main (FileHash), preview, icon and active icon. */

    @JvmField var file: ContainerFile? = null
    @JvmField var previewFile: ContainerFile? = null
    @JvmField var icon: ContainerFile? = null
    @JvmField var activeIcon: ContainerFile? = null

    /** Icon glyph colours from IconCodeColor and IconCodeColorBackground. */

    @JvmField var iconColor: Int? = null
    @JvmField var iconBackgroundColor: Int? = null

    /** Flags from the data file: Shareable, LinkedOnly, HideTitle, IsHiddenUntilScanned. */

    @JvmField var shareable = false
    @JvmField var linkedOnly = false
    @JvmField var hideTitle = false
    @JvmField var hiddenUntilScanned = false

    /** The location regions of this container, taken out of its children. */
    @JvmField val locations: ArrayList<ContainerLocationBase> = ArrayList()

    /** Anchors. */

    var anchorTop: Command? = null
    var anchorBottom: Command? = null
    var anchorLeft: Command? = null
    var anchorRight: Command? = null

    /** Paddings. */

    var paddingTop: Command? = null
    var paddingBottom: Command? = null
    var paddingLeft: Command? = null
    var paddingRight: Command? = null

    /** Borders. */

    var borderTop: Command? = null
    var borderBottom: Command? = null

    /** Rendering options. */

    var navigationMode: NavigationMode = NavigationMode.NavigationFull
    var style: LayoutDirection = LayoutDirection.Standard
    var pageIndex: Int? = null

    /** Headers and footers **/

    var headerFile: ContainerFile? = null
    var footerFile: ContainerFile? = null

    val children2: ArrayList<Any?> = ArrayList()

    /**
     * Only the width limits and the four flags are reassigned here; every other field keeps
     * whatever super.clone() produced.
     */
    override fun clone(): PropertyNode {
        return (super.clone() as Container).apply {
            minWidth = this@Container.minWidth
            maxWidth = this@Container.maxWidth
            locked = this@Container.locked
            hidden2 = this@Container.hidden2
            printable = this@Container.printable
            readOnly = this@Container.readOnly
        }
    }

    /**
     * Splits on bare commas with no trimming, so "a, b" yields "a" and " b". A repeated name is
     * kept once, first-seen order is preserved, and a missing value gives an empty set.
     */
    fun getCategories(): LinkedHashSet<String> =
        LinkedHashSet<String>().apply {
            getValue("Categories")?.let {
                it.split(",").forEach { category ->
                    add(category)
                }
            }
        }

    fun setIconCode(value: String?) {
        setValue("IconCode", value)
    }

    /**
     * Falls back to the simple class name whenever nodeId is null.
     */
    override fun toString(): String = nodeId ?: javaClass.simpleName
}
