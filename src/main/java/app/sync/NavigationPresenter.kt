/*
 * Drives screen navigation: it attaches command objects to containers, answers those commands in
 * onCommand, and keeps the navigation tab highlight in step with the container stack. register
 * wraps the model's navigation container and subscribes to stack and property changes, and
 * unregister undoes this in reverse order. Opening goes through openCommand, which asks
 * handleEvent first as a check and then for real, and pushes onto the stack or shows a dialog only
 * when the real call declines. Enter and exit calls are counted per container in entryCounts, so
 * the data source hears about a container's update only after its last exit.
 */
package app.sync

import android.content.Context
import android.net.Uri
import app.core.Command
import app.core.AppUtils
import app.core.LoadState
import app.storage.AppState
import app.storage.DatabaseHelper
import container.Container
import app.storage.ContainerStack
import com.alsator.template.valueObjects.LinkKey
import com.alsator.template.valueObjects.LinkType
import app.storage.NavigationListener
import com.alsator.template.valueObjects.ScannerMode
import com.alsator.template.R
import com.alsator.template.valueObjects.ContainerChat
import com.alsator.template.valueObjects.ContainerDashboard
import com.alsator.template.valueObjects.ContainerFeed
import com.alsator.template.valueObjects.ContainerFolder
import com.alsator.template.valueObjects.ContainerHome
import com.alsator.template.valueObjects.ContainerInbox
import com.alsator.template.valueObjects.ContainerLink
import com.alsator.template.valueObjects.ContainerPhone
import com.alsator.template.valueObjects.ContainerProfile
import com.alsator.template.valueObjects.ContainerScanner
import com.alsator.template.valueObjects.ContainerSlider
import com.alsator.template.valueObjects.ContainerTicket
import com.alsator.template.valueObjects.ContainerWebsite
import com.alsator.template.valueObjects.DialogBase
import java.beans.PropertyChangeEvent

class NavigationPresenter(
    model: AppState,
    database: DatabaseHelper,
    context: Context,
    dataSource: ContainerListener
) : SyncHandler(model, database, context, dataSource),
    NavigationListener {
    /**
     * Counts how many enter commands each container has received without a matching exit; an entry
     * is removed as soon as its count drops back to zero.
     */
    @JvmField
    val entryCounts = LinkedHashMap<Container, Int>()

    /**
     * The base registration runs first, then navigation gets its commands before its enter command
     * runs, since enterCommand is null until wrapContainer sets it.
     */
    override fun register() {
        super.register()
        model.apply {
            navigation.apply {
                dataSource.wrapContainer(this)
                enterCommand?.execute(null, false)
                containerStack.listeners.apply {
                    // The contains check keeps the presenter from being listed twice if register
                    // is called again, which would make every stack change refresh the tab
                    // selection twice.
                    if (!contains(this@NavigationPresenter)) add(
                        this@NavigationPresenter
                    )
                }
                addListener(this@NavigationPresenter)
                // The tab highlight is computed once here because the stack and property listeners
                // only fire on later changes.
                updateTabSelection()
            }
        }
    }

    /**
     * Mirrors register in reverse: exit runs while the commands still exist, then they are
     * disposed, the listeners are dropped, and the base class unregisters last.
     */
    override fun unregister() {
        model.apply {
            navigation.also {
                it.exitCommand?.execute(null, false)
                dataSource.removeContainer(it)
                containerStack.listeners.also { listeners ->
                    if (listeners.contains(this@NavigationPresenter)) listeners.remove(
                        this@NavigationPresenter
                    )
                }
                it.removeListener(this@NavigationPresenter)
            }
        }
        super.unregister()
    }

    /**
     * Picks the tab that matches what is on the container stack; a matching Home tab is kept only
     * until a later tab also matches. Example: with tabs [Home, Feed] and a stack holding both a
     * ContainerHome and a ContainerFeed, Home is matched first, the loop goes on, and Feed wins.
     */
    fun updateTabSelection() {
        model.apply {
            var highlight: Container? = null
            loop@ for (tab in navigation.tabs) {
                // Tabs that are not links can never be highlighted and are skipped.
                val link = tab as? ContainerLink ?: continue
                val selected = when (link.linkType) {
                    LinkType.Home -> containerStack.any { it is ContainerHome }
                    // A category tab matches by identity with its own linked container, not by
                    // type.
                    LinkType.Category -> containerStack.any { it === link.container }
                    LinkType.Feed -> containerStack.any { it is ContainerFeed }
                    LinkType.Ticket -> containerStack.any { it is ContainerTicket }
                    LinkType.Inbox -> containerStack.any { it is ContainerInbox || it is ContainerChat }
                    // Only a scanner in regular mode lights the Scan tab, so scanners opened in
                    // any other mode leave it unlit.
                    LinkType.Scan -> containerStack.any { it is ContainerScanner && (it.mode == ScannerMode.Regular) }
                    LinkType.Profile -> containerStack.any { it is ContainerProfile }
                    else -> false
                }
                if (selected)
                    highlight = tab
                // Nothing matched yet, so the search goes on with the next tab.
                if (highlight == null) continue@loop
                // A non-Home match ends the search; a Home match lets the loop keep looking for a
                // more specific tab.
                if (highlight.let { it as? ContainerLink }?.linkType != LinkType.Home) break@loop
            }
            navigation.apply {
                // highlight stays null when no tab matches, which clears the selection.
                selectedTab = highlight
                notifyChange("tabSelected", null, null)
            }
        }
    }

    /**
     * Undoes applySupportFlag: outside check mode the reset and back commands are disposed, and a
     * dialog's close command is disposed in either mode.
     */
    override fun updateContainer(container: Container, checkOnly: Boolean) {
        if (!checkOnly) {
            container.resetCommand?.dispose()
            container.backCommand?.dispose()
        }
        (container as? DialogBase)?.apply {
            closeCommand?.dispose()
        }
    }

    override fun onCommand(command: Command, parameter: Any?, checkOnly: Boolean): Boolean {
        model.apply {
            (command.target as? Container)?.also { container ->
                when (command) {
                    container.enterCommand -> {
                        if (!checkOnly) {
                            if (!entryCounts.containsKey(container))
                                entryCounts[container] = 0
                            // Counting lets nested enters balance: two enters give a count of 2,
                            // so two exits are needed before the container is released.
                            entryCounts[container] = entryCounts[container]!! + 1
                            dataSource.applySupportFlag(container, parameter == true)
                        }
                    }

                    container.refreshCommand -> {
                        if (!checkOnly) {
                            dataSource.refreshContainer(container, parameter == true)
                        }
                    }

                    container.bindCommand -> {
                        if (!checkOnly)
                            dataSource.bindContainer(container, parameter == true)
                    }

                    container.removeCommand -> {
                        if (!checkOnly)
                            dataSource.onContainerRemoved(container.also { parameter as? Boolean })
                    }

                    container.changeCommand -> {
                        if (!checkOnly)
                            dataSource.onContainerChanged(container, parameter == true)
                    }

                    // An exit for a container with no recorded enter is refused, even as a check.
                    container.exitCommand -> {
                        if (!entryCounts.containsKey(container))
                            return false
                        if (!checkOnly) {
                            // The count never goes below zero; after enter, enter, exit the count
                            // is 1 and nothing more happens, and the next exit reaches 0, drops
                            // the entry and calls updateContainer on the data source.
                            if (entryCounts[container]!! > 0)
                                entryCounts[container] = entryCounts[container]!! - 1
                            if (entryCounts[container] == 0) {
                                entryCounts.remove(container)
                                dataSource.updateContainer(container, parameter == true)
                            }
                        }
                    }

                    container.resetCommand -> {
                        // Reset is allowed only if a back step is possible right now; the real
                        // reset then steps back until the check fails.
                        if (container.backCommand?.execute(true, true) != true)
                            return false
                        if (!checkOnly) {
                            while (container.backCommand?.execute(null, true) == true) {
                                container.backCommand?.execute(null, false)
                            }
                        }
                    }

                    container.backCommand -> {
                        // A non-null answer from canEnable decides the back command outright,
                        // skipping the stack test.
                        dataSource.canEnable(checkOnly)?.also { return it }
                        val index = containerStack.indexOf(container).let {
                            // A container not found on the stack is treated as if it were the top
                            // element.
                            if (it == -1) containerStack.size - 1 else it
                        }
                        // The bottom element can never be popped, so with a stack of one the index
                        // is 0 and back is refused.
                        if (index < 1) return false
                        if (!checkOnly) {
                            // The top of the stack is popped, which is not necessarily the
                            // container that owns this command.
                            containerStack.pop()
                        }
                    }

                    container.openCommand -> {
                        // Opening with another container as parameter opens that one; otherwise
                        // the command's own container is opened.
                        val targetContainer = if (parameter is Container) parameter else container
                        // handleEvent is asked twice: once as a check, then for real. A true
                        // on the real call means the data source has opened the target itself, so
                        // nothing is pushed.
                        if (!dataSource.handleEvent(targetContainer, parameter, true))
                            return false
                        if (!checkOnly) {
                            if (dataSource.handleEvent(targetContainer, parameter, false))
                                return true
                            // A Uri that handleEvent did not consume is never pushed, because it
                            // is not a container.
                            if (parameter is Uri)
                                return false
                            if (targetContainer.enterCommand == null)
                                // A container that has no commands yet gets them before it reaches
                                // the stack.
                                dataSource.wrapContainer(targetContainer)
                            if (targetContainer !is DialogBase) {
                                // Opening a container that one of the tabs links to first resets
                                // navigation, so the tab's screen starts from a fresh stack.
                                if (navigation.tabs.any { (it as? ContainerLink)?.container === targetContainer }) {
                                    navigation.resetCommand?.execute(null, false)
                                }
                                containerStack.push(targetContainer)
                            } else {
                                // Dialogs are not stacked; they replace the model's single dialog
                                // slot, and listeners are told through the "dialog" property.
                                dialog = targetContainer
                                AppState.notifyListeners(this@apply, "dialog")
                            }
                        }
                    }
                }
            }

            (command.target as? DialogBase)?.apply {
                when (command) {
                    closeCommand -> {
                        // Only the dialog currently shown may close itself; a stale dialog's close
                        // is refused.
                        if (this@NavigationPresenter.model.dialog !== this@apply) return false
                        if (!checkOnly) {
                            this@NavigationPresenter.model.dialog = null
                            AppState.notifyListeners(this@NavigationPresenter.model, "dialog")
                        }
                    }
                }
            }
        }
        // Commands not matched above, and targets that are neither containers nor dialogs, report
        // success.
        return true
    }

    override fun propertyChange(event: PropertyChangeEvent?) {
        super.propertyChange(event)
        model.also {
            // Only a change to the navigation's "tabs" property can alter the highlight, so other
            // property events are ignored here.
            if (event?.source === it.navigation && event?.propertyName == "tabs") {
                updateTabSelection()
            }
        }
    }

    override fun onStackElementAdded(stack: ContainerStack, element: Container) {
        updateTabSelection()
    }

    override fun onStackElementRemoved(stack: ContainerStack, element: Container?) {
        updateTabSelection()
    }

    /**
     * Outside check mode this gives the container its reset and back commands; a dialog gets its
     * close command whatever the flag.
     */
    override fun applySupportFlag(container: Container, checkOnly: Boolean) {
        if (!checkOnly) {
            container.resetCommand = Command(this@NavigationPresenter, container)
            container.backCommand = Command(this@NavigationPresenter, container)
        }
        (container as? DialogBase)?.apply {
            closeCommand = Command(this@NavigationPresenter, container)
        }
    }

    /**
     * Attaches the seven commands that onCommand matches by identity, each created with this
     * presenter and the container.
     */
    override fun wrapContainer(container: Container): Container {
        container.apply {
            enterCommand = Command(this@NavigationPresenter, container)
            refreshCommand = Command(this@NavigationPresenter, container)
            bindCommand = Command(this@NavigationPresenter, container)
            removeCommand = Command(this@NavigationPresenter, container)
            changeCommand = Command(this@NavigationPresenter, container)
            exitCommand = Command(this@NavigationPresenter, container)
            openCommand = Command(this@NavigationPresenter, container)
        }
        return container
    }

    /**
     * In check mode this answers whether the target can be handled; on the real call, true means
     * it was fully handled here, so openCommand does not push it.
     */
    override fun handleEvent(container: Container?, args: Any?, checkOnly: Boolean): Boolean {
        when (args) {
            is Uri -> {
                model.also {
                    // No link is followed until the user has finished loading.
                    if (it.user.state != LoadState.Completed) return false
                    var urlString = args.toString()
                    if (urlString.startsWith("tel://")) {
                        // A phone link is routed through the ContainerPhone case below; on the
                        // real call this returns true even if opening fails.
                        return ContainerPhone().also { phoneContainer ->
                            phoneContainer.setValue("PhoneNumber", urlString)
                        }.let { phoneContainer ->
                            handleEvent(phoneContainer, null, checkOnly) || !checkOnly
                        }
                    }
                    if (urlString.startsWith("mailto:")) {
                        // Mail links go straight to openUrl, and the real call always reports
                        // success.
                        return openUrl(urlString, false, checkOnly) || !checkOnly
                    }
                    // A "qrcode" segment, matched case-insensitively, turns the link into a QR
                    // code link opened through navigation; a failed real open shows the
                    // promoCodeFailed dialog.
                    args.pathSegments.let { segments ->
                        segments.indexOfFirst { segment ->
                            segment.lowercase() == "qrcode"
                        }.also { index ->
                            if (index >= 0) {
                                // The segments after "qrcode", joined by "/", form the code
                                var qrCode = ""
                                args.pathSegments.apply {
                                    for (item in drop(index + 1)) {
                                        qrCode = arrayOf(qrCode, item)
                                            .filterNot { part -> AppUtils.isBlank(part) }
                                            .ifEmpty { null }
                                            ?.joinToString("/")!!
                                    }
                                }
                                return ContainerLink().apply {
                                    linkType = LinkType.QRCode
                                    containers[LinkKey.qrCode] = qrCode
                                }.let { link ->
                                    if (it.navigation.openCommand?.execute(link, checkOnly) == true || checkOnly) {
                                        true
                                    } else {
                                        showResourceDialog(
                                            null,
                                            R.string.promoCodeFailed
                                        )
                                        false
                                    }
                                }
                            }
                        }
                    }

                    if (!urlString.startsWith("http")) {
                        // Links without a scheme get one; strings that already start with https
                        // are left alone because they also begin with http.
                        urlString = "http://$urlString"
                    }
                    if (!checkOnly) {
                        // Any other link opens in an in-app website container pushed directly onto
                        // the stack.
                        it.containerStack.push(ContainerWebsite().apply {
                            url = urlString
                        }.let { website ->
                            dataSource.wrapContainer(website)
                        })
                    }
                    return true
                }
            }

            else -> Unit
        }

        if (container is ContainerFolder) {
            if (container is ContainerSlider) return false
            // A non-empty folder passes the check; in real mode it falls through to the type
            // dispatch below.
            if (checkOnly) return container.items.isNotEmpty()
        }

        return when (container) {
            is ContainerLink -> {
                when (container.linkType) {
                    LinkType.Category -> {
                        // If the category's container is already on the stack, the stack is popped
                        // until that container is on top instead of opening a new copy.
                        if (model.containerStack.contains(container.container!!)) {
                            return if (!checkOnly) {
                                while (model.containerStack.peek() !== container.container) {
                                    model.containerStack.pop()
                                }
                                true
                            } else true
                        }
                        model.navigation.openCommand?.execute(container.container, checkOnly) == true
                    }

                    LinkType.Home -> {
                        // The Home link resets navigation rather than pushing anything.
                        model.navigation.resetCommand?.execute(null, checkOnly) == true
                    }

                    else -> {
                        return false
                    }
                }
            }

            is ContainerPhone -> {
                // A blank or missing number can't be dialled and is refused in both modes.
                if (AppUtils.trimOrNull(container.getValue("PhoneNumber")).isNullOrEmpty()) {
                    return false
                }
                container.getValue("PhoneNumber")!!.let {
                    // Spaces are removed and the tel scheme added, so a stored number with spaces
                    // becomes one unbroken tel URL.
                    var phone = it.replace(" ", "")
                    if (!phone.startsWith("tel://"))
                        phone = "tel://$phone"
                    openUrl(phone, false, checkOnly)
                }
            }

            is ContainerWebsite -> {
                // A website backed by a file returns true only as a check, so openCommand pushes
                // it on the real call.
                if (container.file != null) return checkOnly
                container.url?.let {
                    // Only externally opened sites are handed to openUrl; in-app sites return
                    // checkOnly so that openCommand pushes them.
                    if (container.opensExternally) openUrl(
                        it,
                        false,
                        checkOnly
                    ) else checkOnly
                } ?: return false
            }

            is ContainerDashboard, is DialogBase -> {
                // true for the check and false for the real call, so openCommand goes on to push
                // the dashboard or show the dialog itself.
                checkOnly
            }

            else -> {
                false
            }
        }
    }

    /**
     * Disposes the seven commands that wrapContainer creates, leaving the reset, back and close
     * commands to updateContainer.
     */
    override fun removeContainer(container: Container) {
        container.enterCommand?.dispose()
        container.refreshCommand?.dispose()
        container.bindCommand?.dispose()
        container.removeCommand?.dispose()
        container.changeCommand?.dispose()
        container.exitCommand?.dispose()
        container.openCommand?.dispose()
    }
}
