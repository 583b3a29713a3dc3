/*
 * Runs the sign-in and onboarding flow as a state machine over model.user.state. advanceState
 * moves Unknown or Terms to Privacy, then Login, Projects, Welcome, Notifications, Locations,
 * Profile and Completed; Password leads back to Login. persistSession stores the step in settings,
 * and syncContainer swaps the container stack for the screen of that step. Commands made in
 * applySupportFlag route into onCommand, which queues login, password and user requests in
 * model.pendingRequests. When those requests reach model.answeredRequests, onBeforeRequest writes
 * the user response into the database tables and moves the flow on. refreshState rebuilds the
 * model from settings and tables, resetSession drops all tables, and pendingContainer carries a
 * container identifier for the home screen to open later.
 */
package app.sync

import android.content.ContentValues
import android.content.Context
import android.content.DialogInterface
import android.net.Uri
import com.alsator.template.MainActivity
import com.alsator.template.R
import com.alsator.template.valueObjects.ContainerDashboard
import com.alsator.template.valueObjects.ContainerFile
import com.alsator.template.valueObjects.ContainerHome
import com.alsator.template.valueObjects.ContainerLink
import com.alsator.template.valueObjects.ContainerLogin
import com.alsator.template.valueObjects.ContainerPassword
import com.alsator.template.valueObjects.ContainerProfile
import com.alsator.template.valueObjects.ContainerProject
import com.alsator.template.valueObjects.ContainerProjects
import com.alsator.template.valueObjects.ContainerTerms
import com.alsator.template.valueObjects.ContainerTicket
import com.alsator.template.valueObjects.ContainerUser
import com.alsator.template.valueObjects.ContainerWebsite
import com.alsator.template.valueObjects.ContainerWizardBase
import com.alsator.template.valueObjects.ContainerWizardLocations
import com.alsator.template.valueObjects.ContainerWizardNotifications
import com.alsator.template.valueObjects.ContainerWizardWelcome
import com.alsator.template.valueObjects.RequestBase
import com.alsator.template.valueObjects.RequestLogin
import com.alsator.template.valueObjects.RequestPassword
import com.alsator.template.valueObjects.RequestUser
import app.core.Command
import app.core.AnalyticsEvent
import app.core.AppBootstrap
import app.core.AppUtils
import app.core.LoadState
import app.core.ProfileField
import app.core.ProfileFields
import app.core.ProjectSetting
import app.core.PushPolicy
import app.core.SettingKey
import ftcore.FTResponse
import ftcore.valueObjects.FTResponseResource
import app.storage.BusyState
import container.Container
import com.alsator.template.valueObjects.FieldEntry
import com.alsator.template.valueObjects.FieldGroup
import com.alsator.template.valueObjects.FieldOption
import com.alsator.template.valueObjects.FieldType
import com.alsator.template.valueObjects.LinkKey
import com.alsator.template.valueObjects.LinkType
import com.alsator.template.valueObjects.TermsType
import container.LayoutDirection
import app.storage.RequestCollection
import app.storage.AppState
import app.storage.DatabaseHelper
import app.storage.ValuesBuilder
import java.util.Date
import java.util.TreeMap

/**
 * Handles authentication, project selection, the onboarding wizard and the profile.
 *
 * @param model               the app model used during presentation
 * @param database            the database which may be used to get, save, sync or delete values
 * @param context             the context which may be used to open other activities or get resources
 * @param dataSource          the container binder which provides crosslanguage data sources
 */
class OnboardingPresenter(model: AppState, database: DatabaseHelper, context: Context, dataSource: ContainerListener) : SyncHandler(model, database, context, dataSource) {

    /**
     * True only after a successful login that carried a token. From Projects, advanceState then
     * skips Welcome, Notifications and Locations and goes to Profile or Completed. A successful
     * login without a token sets it back to false.
     */
    var tokenLogin = false
    /**
     * Container identifier that the home screen opens once. It is set from a token login's
     * ContainerIdentifier or from a Project link to the current project, and bindContainer clears
     * it before navigating so it is tried only once.
     */
    var pendingContainer: String? = null

    // preference flag which is set once the profile step was completed
    val profileCompletedKey = "6f6cf27d-c6f6-45db-b554-dd95b30e24c8"

    init {
        // Loads user and project from the stored settings first, so the reset check below sees the
        // persisted step rather than whatever the model held before.
        refreshState()
        val user = model.user
        // a stored state which cannot be resumed starts over
        val reset = user.id == null || when (user.state) {
            LoadState.Unknown -> false
            LoadState.Terms, LoadState.Privacy, LoadState.Login, LoadState.Password -> true
            else -> user.state != LoadState.Projects && model.project.id == null
        }
        if (reset) {
            // Only a step other than Unknown is rewritten and persisted, so a session that is
            // already Unknown causes no settings writes.
            if (user.state != LoadState.Unknown) {
                user.state = LoadState.Unknown
                persistSession()
            }
        }
    }

    override fun onAuthenticated() {
        // Adds at most one RequestUser; a repeated call while one is still queued leaves the queue
        // unchanged.
        val pending = model.pendingRequests
        if (!pending.any { x -> x is RequestUser }) {
            pending.add(RequestUser())
        }
    }

    override fun unregister() {
        // Stops model notifications before the base class unregisters, mirroring register, which
        // adds the listener only after the base class is registered.
        model.removeListener(this)
        super.unregister()
    }

    override fun register() {
        super.register()
        // The model listener is what delivers the language changes that onStateChanged uses to
        // open a pending container.
        model.addListener(this)
    }

    /**
     * Handles the specified request after it has been completed.
     * @param collection the collection of completed requests
     * @param request the completed request
     */
    override fun onBeforeRequest(collection: RequestCollection, request: RequestBase) {
        // onRequestAdded forwards additions to every observed collection, but only requests that
        // have an answer are handled here.
        if (collection != model.answeredRequests) {
            return
        }
        val user = model.user
        if (request is RequestLogin) {
            // Removing the request from the answered collection means each answer is processed
            // once.
            collection.remove(request)
            model.setBusy(null)
            val response = request.response
            val userResponse = response as? RequestUser.ResponseUser
            // Success needs a user response with status 0 and a non-empty Projects list. For
            // example, status 0 with no projects falls through to the else branch and, since the
            // status is not 1, shows message_login.
            if (userResponse != null && userResponse.getInt("StatusCode") == 0 && !(userResponse.get("Projects") as? List<*>).isNullOrEmpty()) {
                // A token on the request marks a project switch built by handleEvent. The session
                // is wiped, but the push policy settings are read before the reset and written
                // back after it, so those values are kept across it.
                if (request.get("Token") as String? != null) {
                    val policySettings: MutableMap<SettingKey, String?> = mutableMapOf()
                    for (policy in PushPolicy.policies) {
                        policySettings[policy] = getSetting(policy)
                    }
                    resetSession()
                    // Navigation is reset before the new user's data is stored, so no screen from
                    // the previous project stays open.
                    model.navigation.resetCommand?.execute(null, false)
                    for ((key, value) in policySettings) {
                        saveSetting(key, value)
                    }
                    refreshState()
                    tokenLogin = true
                    // The container identifier from a Project link is kept so bindContainer can
                    // open it once the home screen shows.
                    pendingContainer = request.get("ContainerIdentifier") as? String
                } else {
                    tokenLogin = false
                }
                // Replaces the token, metadata, questions and projects in the database and copies
                // the response into model.user. The same happens on token and password logins.
                storeUser(userResponse)
                if (request.get("Token") as String? != null) {
                    // With a token the requested project is chosen directly. The step is forced to
                    // Projects, so handleEvent takes its selection path rather than queueing
                    // another login; it saves ProjectId and advances, and tokenLogin makes that
                    // skip the wizard.
                    user.state = LoadState.Projects
                    user.notifyChange("state", null, null)
                    val project = ContainerProject()
                    project.id = request.getInt("ProjectId")
                    handleEvent(project, null, false)
                } else {
                    // A password login moves from Login to Projects, and syncContainer then picks
                    // the project automatically when exactly one is stored.
                    advanceState()
                }
            } else {
                // Status 1 shows message_token for a token login and message_restart otherwise;
                // every other failing status shows message_login.
                if (request.response.getInt("StatusCode") != 1) {
                    showResourceDialog(null, R.string.message_login)
                } else {
                    showResourceDialog(null, if (request.get("Token") as String? != null) R.string.message_token else R.string.message_restart)
                }
            }
        } else if (request is RequestPassword) {
            collection.remove(request)
            model.setBusy(null)
            // Status 0 shows message_hint and leaves the password screen through its back command,
            // but only if that screen is on top; any other status shows message_login.
            showResourceDialog(null, if (request.response.getInt("StatusCode") == 0) R.string.message_hint else R.string.message_login)
            if (request.response.getInt("StatusCode") == 0) {
                (model.containerStack.peek() as? ContainerPassword)?.backCommand?.execute(null, false)
            }
        } else if (request is RequestUser) {
            collection.remove(request)
            // request.user() decides whether this answer clears the busy state and drives
            // navigation. onAuthenticated queues a bare RequestUser, while the profile save in
            // onCommand sets "User" on the request it queues.
            if (request.user() != null) {
                model.setBusy(null)
            }
            // status 1 and 2 invalidate the session
            if (request.response.getInt("StatusCode") != 1 && request.response.getInt("StatusCode") != 2) {
                val response = request.response
                // Only a ResponseUser can be stored. Any other response, such as the status -1
                // answers made by resetSession, stores nothing and shows message_login only when a
                // user was set.
                if (response is RequestUser.ResponseUser) {
                    storeUser(response)
                    persistSession()
                    refreshState()
                    if (request.user() != null) {
                        // A profile saved after onboarding is just popped off the stack. During
                        // onboarding advanceState moves Profile to Completed, which also sets the
                        // profile-completed preference.
                        if (user.state == LoadState.Completed) {
                            model.containerStack.pop()
                        } else {
                            advanceState()
                        }
                    }
                } else {
                    if (request.user() != null) {
                        showResourceDialog(null, R.string.message_login)
                    }
                }
            } else {
                // Statuses 1 and 2 drop all stored data and restart the flow.
                resetSession()
            }
        }
    }

    fun resetSession() {
        // Every table is dropped before refreshState, so the model is rebuilt from the emptied
        // store.
        database.dropAllTables(database.database)
        refreshState()
        // Each queued request is answered with status -1 and moved to the answered collection. The
        // loop ends because every pass removes the first pending request.
        while (!model.pendingRequests.isEmpty()) {
            val response = FTResponse()
            response.setStatusCode(-1)
            val request = model.pendingRequests.first()
            request.response = response
            model.pendingRequests.remove(request)
            model.answeredRequests.add(request)
        }
        model.setBusy(null)
        // Advances from whatever step refreshState restored; from Unknown this shows the Privacy
        // screen.
        advanceState()
    }

    fun loadProject(project: ContainerProject) {
        // Every field and setting is cleared first, so a null id or a missing row leaves an empty
        // project instead of stale values from an earlier one.
        project.nodeId = null
        project.name = null
        project.location = null
        project.startsOn = null
        project.endsOn = null
        val settings = project.settings
        settings.clear()
        val id = project.id
        if (id == null) {
            return
        }
        val filter = ValuesBuilder()
        filter.where(id, "id")
        val row = database.findFirst("Projects", filter)
        if (row != null) {
            project.id = row.getAsInteger("id")
            project.nodeId = row.getAsString("identifier")
            project.name = row.getAsString("name")
            project.location = row.getAsString("location")
            // Dates are stored in seconds and converted to milliseconds, so a stored 60 becomes
            // Date(60000).
            project.startsOn = if (row.get("startsOn") == null) null else Date(row.getAsLong("startsOn") * 1000L)
            project.endsOn = if (row.get("endsOn") == null) null else Date(row.getAsLong("endsOn") * 1000L)
        }
        // Settings are read only when the row set nodeId. ProjectSetting.fromCode returning null
        // skips codes it does not know.
        if (project.nodeId != null) {
            val settingsFilter = ValuesBuilder()
            settingsFilter.where(project.id, "projectId")
            for (setting in database.query("ProjectsSettings", settingsFilter)) {
                val key = ProjectSetting.fromCode(setting.getAsInteger("settingId")) ?: continue
                settings[key] = setting.getAsString("value")
            }
        }
    }

    fun refreshState() {
        // The order matters: ids are cleared and loaded empty first, then UserId and the stored
        // step are read, and ProjectId is read only once a user id is known. A non-numeric setting
        // makes Integer.parseInt throw.
        val user = model.user
        user.id = null
        user.nodeId = null
        var userState = LoadState.Unknown
        loadUser(user)
        val project = model.project
        project.id = null
        loadProject(project)
        val settingUserId = getSetting(SettingKey.UserId)
        if (settingUserId != null) {
            user.id = Integer.parseInt(settingUserId)
        }
        if (user.id != null) {
            val settingUserState = getSetting(SettingKey.UserState)
            if (settingUserState != null) {
                // An unknown step code leaves the step at Unknown.
                userState = LoadState.fromCode(Integer.parseInt(settingUserState)) ?: userState
            }
            loadUser(user)
        }
        if (user.id != null) {
            val settingProjectId = getSetting(SettingKey.ProjectId)
            if (settingProjectId != null) {
                project.id = Integer.parseInt(settingProjectId)
            }
            loadProject(project)
        }
        // Change notifications fire only when a value really changes, so repeated refreshes stay
        // silent.
        if (userState != user.state) {
            user.state = userState
            user.notifyChange("state", null, null)
        }
        // Authenticated needs both a user and a project. For example, UserId "7" without a
        // ProjectId setting leaves enabled false.
        val authenticated = user.id != null && project.id != null
        if (authenticated != user.enabled) {
            user.enabled = authenticated
            user.notifyChange("isAuthenticated", null, null)
        }
    }

    fun persistSession() {
        val settingUserId = getSetting(SettingKey.UserId)
        // The previous user id is read before any write, so that user's rows can be removed when
        // the model no longer has a user.
        val oldUserId = if (settingUserId == null) null else Integer.parseInt(settingUserId)
        val id = model.user.id
        if (id == null) {
            // With no user the id and step settings are cleared, and the previous user's Users and
            // UsersMetadatasRelations rows are deleted.
            saveSetting(SettingKey.UserId, null)
            saveSetting(SettingKey.UserState, null)
            if (oldUserId != null) {
                val userFilter = ValuesBuilder()
                userFilter.where(oldUserId, "id")
                database.deleteRows("Users", userFilter)
                val relationFilter = ValuesBuilder()
                relationFilter.where(oldUserId, "userId")
                database.deleteRows("UsersMetadatasRelations", relationFilter)
            }
        } else {
            // The step is stored as its numeric code, which refreshState maps back with
            // LoadState.fromCode.
            saveSetting(SettingKey.UserId, id.toString())
            saveSetting(SettingKey.UserState, model.user.state.code.toString())
            saveUser(model.user)
        }
    }

    fun storeUser(user: RequestUser.ResponseUser) {
        // The token is saved even when it is null, which removes the stored token.
        saveSetting(SettingKey.UserToken, user.get("Token") as String?)
        // Metadata, questions, answers, projects and their settings are all emptied before
        // insertion, so each response replaces the stored data rather than merging with it.
        database.deleteRows("UsersMetadatas", null)
        val metadatas = user.get("Metadatas") as? List<*>
        if (metadatas != null) {
            for (metadata in metadatas) {
                metadata as RequestUser.ResponseMetadata
                val values = ValuesBuilder()
                values.put(metadata.getInt("Id"), "id")
                values.put(metadata.get("Name") as String?, "name")
                database.upsert("UsersMetadatas", values)
            }
        }
        database.deleteRows("UsersQuestions", null)
        database.deleteRows("UsersQuestionsAnswers", null)
        val questions = user.get("Questions") as? List<*>
        if (questions != null) {
            // Questions keep the order of the response: three questions get sorting 0, 1 and 2.
            // Every answer gets sorting 0, so answers of one question have no stored order between
            // them.
            var sorting = 0
            for (question in questions) {
                question as RequestUser.ResponseQuestion
                val values = ValuesBuilder()
                values.put(question.get("Identifier") as String?, "identifier")
                values.put(question.getBoolean("IsMandatory"), "isMandatory")
                values.put(question.get("Text") as String?, "text")
                values.put(question.getInt("TypeId"), "typeId")
                values.put(sorting, "sorting")
                database.upsert("UsersQuestions", values)
                sorting++
                val answers = question.get("Answers") as? List<*>
                if (answers != null) {
                    for (answer in answers) {
                        answer as RequestUser.ResponseQuestionAnswer
                        val answerValues = ValuesBuilder()
                        answerValues.put(answer.get("Identifier") as String?, "identifier")
                        // Answers are linked by the question identifier, which applySupportFlag
                        // uses to attach them to their FieldGroup.
                        answerValues.put(question.get("Identifier") as String?, "identifierQuestion")
                        answerValues.put(answer.get("Text") as String?, "text")
                        answerValues.put(0, "sorting")
                        database.upsert("UsersQuestionsAnswers", answerValues)
                    }
                }
            }
        }
        // Read before the tables are emptied; a missing or empty list leaves both project tables
        // empty.
        val projects = user.get("Projects") as? List<*>
        database.deleteRows("Projects", null)
        database.deleteRows("ProjectsSettings", null)
        if (projects != null) {
            if (!projects.isNullOrEmpty()) {
                for (project in projects) {
                    project as RequestUser.ResponseProject
                    val values = ValuesBuilder()
                    values.put(project.getInt("Id"), "id")
                    values.put(project.get("Identifier") as String?, "identifier")
                    values.put(project.get("Name") as String?, "name")
                    values.put(project.get("Location") as String?, "location")
                    // Start and end are stored as longs, which loadProject reads as seconds.
                    values.put(project.getLong("StartsOn"), "startsOn")
                    values.put(project.getLong("EndsOn"), "endsOn")
                    database.upsert("Projects", values)
                    val settings = project.get("Settings") as? Map<*, *>
                    if (settings != null) {
                        for ((key, value) in settings) {
                            val settingValues = ValuesBuilder()
                            settingValues.put(project.getInt("Id"), "projectId")
                            // Setting keys arrive as strings and are stored as integer setting
                            // ids; a non-numeric key throws NumberFormatException.
                            settingValues.put(Integer.parseInt(key as String), "settingId")
                            settingValues.put(value, "value")
                            database.upsert("ProjectsSettings", settingValues)
                        }
                    }
                }
            }
        }
        // The model user is updated only after all tables are written.
        model.user.fromResponse(user)
    }

    fun syncContainer() {
        // Stays null when the screen on top already fits the step; the stack is then left alone.
        var container: Container? = null

        when (model.user.state) {
            LoadState.Unknown -> {
                // advanceState moves Unknown to Privacy and calls syncContainer again itself, so
                // nothing is pushed here.
                advanceState()
            }
            LoadState.Terms -> {
                // A terms screen counts only when its type matches; a Privacy ContainerTerms on
                // top does not satisfy the Terms step.
                if (!(model.containerStack.peek() is ContainerTerms && (model.containerStack.peek() as? ContainerTerms)?.type == TermsType.Terms))
                    container = ContainerTerms(TermsType.Terms)
            }
            LoadState.Privacy -> {
                if (!(model.containerStack.peek() is ContainerTerms && (model.containerStack.peek() as? ContainerTerms)?.type == TermsType.Privacy))
                    container = ContainerTerms(TermsType.Privacy)
            }
            LoadState.Login -> {
                if (!(model.containerStack.peek() is ContainerLogin))
                    container = ContainerLogin()
            }
            LoadState.Password -> {
                if (!(model.containerStack.peek() is ContainerPassword))
                    container = ContainerPassword()
            }
            LoadState.Projects -> {
                // With exactly one stored project it is selected without showing the list.
                // handleEvent returns true for every ContainerProject, so in that case the method
                // returns before the list is pushed.
                if (database.countRows("Projects", null) == 1) {
                    val project = ContainerProject()
                    val selection = ValuesBuilder()
                    selection.select("id")
                    project.id = database.findFirst("Projects", selection)!!.get("id") as? Int
                    if (handleEvent(project, null, false)) {
                        return
                    }
                }
                if (!(model.containerStack.peek() is ContainerProjects))
                    container = ContainerProjects()
            }
            LoadState.Welcome -> {
                if (!(model.containerStack.peek() is ContainerWizardWelcome))
                    container = ContainerWizardWelcome()
            }
            LoadState.Notifications -> {
                if (!(model.containerStack.peek() is ContainerWizardNotifications))
                    container = ContainerWizardNotifications()
            }
            LoadState.Locations -> {
                if (!(model.containerStack.peek() is ContainerWizardLocations))
                    container = ContainerWizardLocations()
            }
            LoadState.Profile -> {
                if (!(model.containerStack.peek() is ContainerProfile))
                    container = ContainerProfile()
            }
            LoadState.Completed -> {
                // Unlike the other steps this checks firstOrNull instead of peek, so screens such
                // as profile or ticket that were pushed over home do not cause a rebuild.
                if (!(model.containerStack.firstOrNull() is ContainerHome))
                    container = ContainerHome()
            }
        }

        if (container != null) {
            // The whole stack is cleared before the new screen is pushed, so back navigation
            // cannot return to an earlier step.
            while (!model.containerStack.isEmpty()) {
                model.containerStack.pop()
            }
            model.containerStack.push(dataSource.wrapContainer(container))
        }
    }

    fun advanceState() {
        // The same key is read when deciding between Profile and Completed and written when
        // Profile ends.
        val key = profileCompletedKey

        // Each branch sets the next step and notifies. Completed returns at once, so it neither
        // persists nor syncs.
        when (model.user.state) {
            LoadState.Unknown -> {
                // Unknown goes straight to Privacy; only a stored Terms step passes through Terms.
                model.user.state = LoadState.Privacy
                model.user.notifyChange("state", null, null)
            }
            LoadState.Terms -> {
                model.user.state = LoadState.Privacy
                model.user.notifyChange("state", null, null)
            }
            LoadState.Privacy -> {
                model.user.state = LoadState.Login
                model.user.notifyChange("state", null, null)
            }
            LoadState.Login -> {
                model.user.state = LoadState.Projects
                model.user.notifyChange("state", null, null)
            }
            LoadState.Password -> {
                model.user.state = LoadState.Login
                model.user.notifyChange("state", null, null)
            }
            LoadState.Projects -> {
                // after a login with a token the wizard is skipped
                if (tokenLogin) {
                    // If the profile-completed flag is set in the app's preferences, the Profile
                    // step is skipped as well.
                    model.user.state = if (context.getSharedPreferences("SharedPreferences", Context.MODE_PRIVATE).getBoolean(key, false)) LoadState.Completed else LoadState.Profile
                    model.user.notifyChange("state", null, null)
                } else {
                    model.user.state = LoadState.Welcome
                    model.user.notifyChange("state", null, null)
                }
            }
            LoadState.Welcome -> {
                model.user.state = LoadState.Notifications
                model.user.notifyChange("state", null, null)
            }
            LoadState.Notifications -> {
                model.user.state = LoadState.Locations
                model.user.notifyChange("state", null, null)
            }
            LoadState.Locations -> {
                // Only a device that has not finished the Profile step before shows it.
                model.user.state = if (context.getSharedPreferences("SharedPreferences", Context.MODE_PRIVATE).getBoolean(key, false)) LoadState.Completed else LoadState.Profile
                model.user.notifyChange("state", null, null)
            }
            LoadState.Profile -> {
                // The flag is written before the step becomes Completed, so later logins skip
                // Profile. apply() writes to disk asynchronously, but the value can be read at
                // once.
                context.getSharedPreferences("SharedPreferences", Context.MODE_PRIVATE).edit().putBoolean(key, true).apply()
                model.user.state = LoadState.Completed
                model.user.notifyChange("state", null, null)
            }
            LoadState.Completed -> {
                return
            }
        }
        // Every change of step is stored and then shown, in that order, so the persisted step
        // matches the screen.
        persistSession()
        syncContainer()
    }

    /**
     * Updates the commands of the specified container.
     *
     * @param container the container which must be updated
     * @param checkOnly true if the container is only checked and not changed
     */
    override fun updateContainer(container: Container, checkOnly: Boolean) {
        // Disposes the commands that applySupportFlag created for the same container type. Wizard
        // commands are disposed first, then the commands of the concrete type.
        if (container is ContainerWizardBase) {
            container.nextCommand?.dispose()
            container.backCommand?.dispose()
        }
        if (container is ContainerTerms) {
            container.command?.dispose()
        } else if (container is ContainerLogin) {
            container.forgotPasswordCommand?.dispose()
            container.submitCommand?.dispose()
            container.privacyCommand?.dispose()
        } else if (container is ContainerPassword) {
            container.submitCommand?.dispose()
        } else if (container is ContainerWizardWelcome) {
            container.handleCommand?.dispose()
        } else if (container is ContainerProfile) {
            container.privacyCommand?.dispose()
            container.saveCommand?.dispose()
            container.closeCommand?.dispose()
        } else if (container is ContainerDashboard) {
            container.profileCommand?.dispose()
        }
    }

    /**
     * Indicates whether the specified command can be executed and executes it unless it is only checked.
     *
     * @param command   the command which must be checked
     * @param payload   the data which must be used for the command
     * @param checkOnly true if the command is only checked and not executed
     * @return true if the command can be executed; otherwise false
     */
    override fun onCommand(command: Command, payload: Any?, checkOnly: Boolean): Boolean {
        // Commands that match no branch below fall through and return true.
        val container = command.target
        if (container is ContainerWizardBase) {
            val next = container.nextCommand
            if (command === next) {
                // Next works only on the wizard screen on top. Back on any wizard screen except
                // Welcome delegates to next, so it also moves forward, and back on Welcome is
                // always unavailable.
                if (model.containerStack.peek() !== container) return false
                if (!checkOnly) advanceState()
            } else if (command === container.backCommand) {
                if (container is ContainerWizardWelcome) return false
                return next != null && next.execute(payload, checkOnly)
            }
        }
        if (container is ContainerTerms) {
            if (command === container.command) {
                val type = container.type
                // The accept command is enabled only while the step matches the screen's type. A
                // privacy screen opened from login or profile, where the step is not Privacy,
                // cannot be accepted.
                if ((type == TermsType.Terms) && (model.user.state != LoadState.Terms)) return false
                if ((type == TermsType.Privacy) && (model.user.state != LoadState.Privacy)) return false
                if (!checkOnly) {
                    if ((type == TermsType.Terms) && (model.user.state != LoadState.Terms) || (type == TermsType.Privacy) && (model.user.state != LoadState.Privacy)) {
                        model.containerStack.pop()
                    } else {
                        advanceState()
                    }
                }
            }
        } else if (container is ContainerLogin) {
            if (command === container.forgotPasswordCommand) {
                if (!checkOnly) {
                    // The Password step is not persisted here; syncContainer swaps in the password
                    // screen, and leaving it through advanceState returns to Login.
                    model.user.state = LoadState.Password
                    model.user.notifyChange("state", null, null)
                    syncContainer()
                }
            } else if (command === container.submitCommand) {
                // Email and code must both be non-blank after trimming; for example "  " returns
                // false, which also disables submit when only checked.
                for (value in arrayOf(container.email, container.code)) {
                    val trimmed = AppUtils.trimOrNull(value)
                    if (trimmed == null || trimmed.isEmpty()) {
                        return false
                    }
                }
                if (!checkOnly) {
                    // This presenter owns the busy state until the login answer reaches
                    // onBeforeRequest.
                    model.setBusy(BusyState(this))
                    val requestLogin = RequestLogin()
                    requestLogin.set(container.email, "Identifier")
                    requestLogin.set(container.code, "Password")
                    model.pendingRequests.add(requestLogin)
                }
            } else if (command === container.privacyCommand) {
                // Does not stack a second terms screen over one that is already on top.
                if (model.containerStack.peek() is ContainerTerms) {
                    return false
                }
                if (!checkOnly) {
                    val item = dataSource.wrapContainer(ContainerTerms(TermsType.Privacy))
                    model.containerStack.push(item)
                }
            }
        } else if (container is ContainerPassword) {
            if (command === container.submitCommand) {
                // The password container's nodeId is sent as the mail address and must be
                // non-blank after trimming.
                val trimmed = AppUtils.trimOrNull(container.nodeId)
                if (trimmed == null || trimmed.isEmpty()) {
                    return false
                }
                if (!checkOnly) {
                    model.setBusy(BusyState(this))
                    val requestPassword = RequestPassword()
                    requestPassword.set(container.nodeId, "Mail")
                    model.pendingRequests.add(requestPassword)
                }
            }
        } else if (container is ContainerWizardWelcome) {
            if (command === container.handleCommand) {
                val next = container.nextCommand
                return next != null && next.execute(payload, checkOnly)
            }
        } else if (container is ContainerProfile) {
            if (command === container.privacyCommand) {
                if (model.containerStack.peek() is ContainerTerms) {
                    return false
                }
                if (!checkOnly) {
                    val item = dataSource.wrapContainer(ContainerTerms(TermsType.Privacy))
                    model.containerStack.push(item)
                }
            } else if (command === container.saveCommand) {
                if (!checkOnly) {
                    // The save can run twice, first from the user and then from the photo's
                    // uploaded command, so busy is taken only if another owner holds it or no one
                    // does.
                    if (model.busy?.owner !== this) {
                        model.setBusy(BusyState(this))
                    }
                    // a new photo is uploaded first, the file's command saves the profile afterwards
                    val file = container.photo
                    if (file != null && file.tempFile != null && file.response == null) {
                        // The uploaded command targets the file and is handled in this method's
                        // ContainerFile branch. It is created only once per file.
                        if (file.uploadedCommand == null) file.uploadedCommand = Command(this, file)
                        dataSource.applySupportFlag(file, true)
                        // Returns without queueing anything. When the upload ends, the uploaded
                        // command runs save again; the file then has a response, so this branch is
                        // skipped.
                        val isValid = file.uploadCommand?.execute(null, false) == true
                        dataSource.updateContainer(file, true)
                        if (!isValid) {
                            model.setBusy(null)
                            showResourceDialog(null, R.string.message_login)
                        }
                        return isValid
                    }
                    val metadatas = ArrayList<RequestUser.ResponseMetadata>()
                    // Each editable field, plus the message and gamification flags, becomes one
                    // metadata entry with the field code as Id and the container's value. Mail is
                    // never sent.
                    for (profileField in ProfileFields.editable + ProfileField.IsMessagesEnabled + ProfileField.IsGamificationEnabled) {
                        if (profileField == ProfileField.Mail) {
                            continue
                        }
                        val requestMetadata = RequestUser.ResponseMetadata()
                        metadatas.add(requestMetadata)
                        requestMetadata.set(profileField.code, "Id")
                        requestMetadata.set(container.getMetadata(profileField), "Value")
                    }
                    val questions = ArrayList<RequestUser.ResponseQuestion>()
                    // Each question group built in applySupportFlag sends its identifier and the
                    // answer held by the container.
                    for (field in container.attachments) {
                        val requestQuestion = RequestUser.ResponseQuestion()
                        questions.add(requestQuestion)
                        requestQuestion.set(field.id, "Identifier")
                        requestQuestion.set(container.getQuestion(requestQuestion.get("Identifier") as String), "Answer")
                    }
                    val user = RequestUser.ResponseUser()
                    user.set(container.confirmed, "IsConfirmed")
                    user.set(metadatas, "Metadatas")
                    user.set(questions, "Questions")
                    val photo = container.photo
                    if (photo != null) {
                        // An uploaded photo is sent as its response resource. A photo with only a
                        // mimeType gets a new resource carrying a hash.
                        if (photo.response != null) {
                            user.set(photo.response, "Photo")
                        } else {
                            if (photo.mimeType != null) {
                                user.set(FTResponseResource(), "Photo")
                                // The part of the file name before the first dot is sent as the
                                // photo hash, for example "ab12.png" gives "ab12".
                                user.photo()!!.set(container.photo!!.mimeType!!.split(".").first(), "Hash")
                            }
                        }
                    }
                    val requestUser = RequestUser()
                    requestUser.set(user, "User")
                    // The answer returns through the RequestUser branch of onBeforeRequest, which
                    // either pops the profile or advances the step.
                    model.pendingRequests.add(requestUser)
                }
            } else if (command === container.closeCommand) {
                // The profile can be closed only after onboarding and only when it is on top;
                // during the Profile step it must be saved.
                if (model.user.state != LoadState.Completed) return false
                if (model.containerStack.peek() !== container) return false
                if (!checkOnly) {
                    model.containerStack.pop()
                }
            }
        } else if (container is ContainerDashboard) {
            if (command === container.profileCommand) {
                if (!checkOnly) {
                    // A fresh profile container is wrapped and pushed over the dashboard.
                    val item = dataSource.wrapContainer(ContainerProfile())
                    model.containerStack.push(item)
                }
            }
        } else if (container is ContainerFile) {
            if (command === container.uploadedCommand) {
                val profile = model.containerStack.peek() as? ContainerProfile
                // Acts only for the photo of the profile on top; uploads from other files return
                // false.
                if (container !== profile?.photo) return false
                if (!checkOnly) {
                    if (container.response != null) {
                        // The upload succeeded, so the save runs again and now builds and queues
                        // the user request.
                        profile!!.saveCommand?.execute(null, false)
                    } else {
                        model.setBusy(null)
                        showResourceDialog(null, R.string.message_login)
                    }
                }
            }
        }
        return true
    }

    /**
     * Handles a back navigation from the password container.
     *
     * @return true if the back navigation was handled; otherwise null
     */
    override fun canEnable(checkOnly: Boolean): Boolean? {
        // Back on the password screen returns to Login: advanceState replaces the stack with a new
        // login screen, which then gets the RightToLeft style. Any other top container returns
        // null.
        val container = model.containerStack.peek()
        if (container is ContainerPassword) {
            if (!checkOnly) {
                advanceState()
                val containerLogin = model.containerStack.peek() as? ContainerLogin
                containerLogin?.style = LayoutDirection.RightToLeft
            }
            return true
        }
        return null
    }

    override fun refreshContainer(container: Container, checkOnly: Boolean) {
        if (container is ContainerProjects) {
            // The list is ordered by startsOn, then id, and each entry is filled through
            // loadProject, including its settings.
            val projects = ArrayList<ContainerProject>()
            val query = ValuesBuilder()
            query.orderBy("startsOn", true)
            query.orderBy("id", true)
            query.select("id")
            for (item in database.query("Projects", query)) {
                val project = ContainerProject()
                projects.add(project)
                project.id = item.getAsInteger("id")
                loadProject(project)
            }
            container.items = projects
            container.notifyChange("containers", null, null)
        } else if (container is ContainerDashboard) {
            // The dashboard's user is refreshed from the model on every refresh, and its photo is
            // wrapped by the data source.
            container.user.copyFrom(model.user)
            if (container.user.photo != null) {
                dataSource.wrapContainer(container.user.photo!!)
            }
            for (link in container.items) {
                if (link is ContainerLink && link.linkType == LinkType.Ticket) {
                    // Ticket links are hidden while the user's QR code metadata is missing or
                    // blank after trimming.
                    val qrCode = AppUtils.trimOrNull(model.user.getMetadata(ProfileField.QrCode))
                    link.hidden = qrCode == null || qrCode.isEmpty()
                }
            }
        } else if (container is ContainerWebsite) {
            // Only a real refresh of a personalized page with a URL rewrites it.
            if (checkOnly) {
                return
            }
            if (!container.personalized) {
                return
            }
            val url = container.url
            if (url == null) {
                return
            }
            val target = Uri.parse(url)
            // Existing query parameters are kept, but a parameter that repeats keeps only its
            // first value, because getQueryParameter returns one value.
            val entries: MutableMap<String, String?> = mutableMapOf()
            target.queryParameterNames?.forEach {
                entries[it] = target.getQueryParameter(it)
            }
            // Four parameters are added or overwritten: u gets the user nodeId, p the project
            // nodeId, l the locale string and d the text "2". For example, a page with ?a=1 keeps
            // a and gains all four.
            entries["u"] = model.user.nodeId
            entries["p"] = model.project.nodeId
            entries["l"] = context.resources.getString(R.string.locale)
            entries["d"] = 2.toString()
            // The query is cleared and rebuilt from the map, so the overwritten keys appear only
            // once.
            val builder = target.buildUpon().clearQuery()
            entries.forEach { builder.appendQueryParameter(it.key, it.value) }
            container.url = builder.build().toString()
        }
    }

    override fun bindContainer(container: Container, checkOnly: Boolean) {
        if (container is ContainerHome) {
            // Needs a pending identifier, the home screen on top and a language set; otherwise it
            // waits for a later call such as the one from onStateChanged.
            if (pendingContainer == null) {
                return
            }
            if (model.containerStack.peek() !== container) {
                return
            }
            if (model.language == null) {
                return
            }
            val identifier = pendingContainer
            // Cleared before navigating, so a failing target is not retried.
            pendingContainer = null
            val link = ContainerLink()
            link.setValue("TargetName", identifier)
            resolveLinkTarget(link, null)
            if (model.navigation.openCommand?.execute(link, false) == true) {
                return
            }
            // Shown only when the open command is missing or returns false.
            showResourceDialog(null, R.string.message_device)
        }
    }

    override fun handleEvent(container: Container?, payload: Any?, checkOnly: Boolean): Boolean {
        if (container is ContainerProject) {
            if (!checkOnly) {
                // Choosing the current project only resets navigation.
                if (container.id == model.project.id) {
                    model.navigation.resetCommand?.execute(null, false)
                    return true
                }
                val user = model.user
                // After onboarding, switching projects needs a token login. The request is placed
                // first in the queue, and its answer runs the token branch of onBeforeRequest. For
                // example, a user on project 3 choosing 5 sends ProjectId 5.
                if (user.state == LoadState.Completed) {
                    model.setBusy(BusyState(this))
                    val requestLogin = RequestLogin()
                    requestLogin.set(user.nodeId, "Identifier")
                    requestLogin.set(getSetting(SettingKey.UserToken), "Token")
                    requestLogin.set(container.id, "ProjectId")
                    model.pendingRequests.add(0, requestLogin)
                    return true
                }
                // During onboarding the choice is stored directly, then reloaded so user.enabled
                // reflects both ids before the login event is tracked.
                saveSetting(SettingKey.ProjectId, container.id!!.toString())
                persistSession()
                refreshState()
                if (user.enabled) {
                    val event = AppBootstrap()
                    event.third = AnalyticsEvent.LoginSucceeded
                    AppUtils.trackEvent(event)
                }
                advanceState()
            }
            return true
        } else if (container is ContainerLink) {
            val linkType = container.linkType
            if (linkType == LinkType.Logout) {
                if (!checkOnly) {
                    // The TreeMap orders the buttons by their resource ids. Cancel has a null
                    // listener, and the logout listener is created with 1 and this presenter.
                    val buttons = TreeMap<Int, DialogInterface.OnClickListener?>()
                    buttons[R.string.text_logout] = DialogClickListener(1, this)
                    buttons[R.string.action_cancel] = null
                    showDialog(null, context.getString(R.string.message_logout), buttons)
                }
                return true
            } else if (linkType == LinkType.Privacy) {
                if (!checkOnly) {
                    val item = dataSource.wrapContainer(ContainerTerms(TermsType.Privacy))
                    model.containerStack.push(item)
                }
                return true
            } else if (linkType == LinkType.Ticket) {
                if (!checkOnly) {
                    if (!(model.containerStack.peek() is ContainerTicket)) {
                        // When the link is a navigation tab, navigation is reset first so the
                        // ticket opens over a clean stack; a ticket already on top is not pushed
                        // again.
                        if (model.navigation.tabs.contains(container)) {
                            model.navigation.resetCommand?.execute(null, false)
                        }
                        val ticket = ContainerTicket(model.user, model.project)
                        ticket.style = container.style
                        val item = dataSource.wrapContainer(ticket)
                        model.containerStack.push(item)
                    }
                }
                return true
            } else if (linkType == LinkType.Profile) {
                if (!checkOnly) {
                    if (!(model.containerStack.peek() is ContainerProfile)) {
                        // Same as the ticket link: resets navigation for a tab link and reuses a
                        // profile already on top.
                        if (model.navigation.tabs.contains(container)) {
                            model.navigation.resetCommand?.execute(null, false)
                        }
                        val profile = ContainerProfile()
                        profile.style = container.style
                        val item = dataSource.wrapContainer(profile)
                        model.containerStack.push(item)
                    }
                }
                return true
            } else if (linkType == LinkType.Projects) {
                // The project list is offered only when at least two projects are stored.
                if (database.countRows("Projects", null) < 2) return false
                if (!checkOnly) {
                    val item = dataSource.wrapContainer(ContainerProjects())
                    model.containerStack.push(item)
                }
                return true
            } else if (linkType == LinkType.Project) {
                var id: Int? = null
                // The project can be an Int, a numeric String or an identifier. For example, "12"
                // gives 12, while "abc" is looked up in the identifier column.
                val projectIdValue = container.containers.get(LinkKey.projectId)
                if (projectIdValue is Int) id = projectIdValue
                val identifier = projectIdValue as? String
                if (id == null) if (identifier != null) id = identifier.toIntOrNull()
                if (id == null) {
                    val projectFilter = ValuesBuilder()
                    projectFilter.where(identifier, "identifier")
                    projectFilter.select("id")
                    id = database.findFirst("Projects", projectFilter)?.getAsInteger("id")
                }
                val idFilter = ValuesBuilder()
                idFilter.where(id, "id")
                // An id with no stored project disables the link, including when no id was found.
                if (database.countRows("Projects", idFilter) == 0) {
                    return false
                }
                if (!checkOnly) {
                    pendingContainer = null
                    if (model.project.id == id) {
                        // For the current project only the target container is remembered, and
                        // navigation returns to home if needed.
                        pendingContainer = container.containers.get(LinkKey.containerIdentifier) as? String
                        if (model.containerStack.peek() !is ContainerHome) {
                            model.navigation.resetCommand?.execute(null, false)
                        }
                        val activity = MainActivity.instance
                        // bindContainer runs at once only while the activity is resumed; otherwise
                        // the pending identifier stays for a later bind.
                        if (activity != null && activity.resumed) {
                            bindContainer(model.containerStack.peek() as Container, false)
                        }
                    } else {
                        val countFilter = ValuesBuilder()
                        countFilter.where(id, "id")
                        if (database.countRows("Projects", countFilter) == 0) {
                            showResourceDialog(null, R.string.message_token)
                            return true
                        }
                        model.setBusy(BusyState(this))
                        val requestLogin = RequestLogin()
                        requestLogin.set(model.user.nodeId, "Identifier")
                        requestLogin.set(getSetting(SettingKey.UserToken), "Token")
                        requestLogin.set(id, "ProjectId")
                        // The target container travels with the login, and the token branch of
                        // onBeforeRequest copies it into pendingContainer.
                        requestLogin.set(container.containers.get(LinkKey.containerIdentifier) as? String, "ContainerIdentifier")
                        model.pendingRequests.add(0, requestLogin)
                    }
                }
                return true
            }
        }
        return false
    }

    /**
     * Initializes the specified container.
     *
     * @param container the container which must be initialized
     * @param checkOnly true if the container is only checked and not changed
     */
    override fun applySupportFlag(container: Container, checkOnly: Boolean) {
        if (container is ContainerWizardBase) {
            // Each command targets its container and is handled by this presenter's onCommand.
            // updateContainer disposes them again.
            container.nextCommand = Command(this, container)
            container.backCommand = Command(this, container)
        }
        // User containers read their field labels and questions from the tables that storeUser
        // filled, but only when not just checking.
        if ((container is ContainerUser) && !checkOnly) {
            val metas: MutableMap<Int?, ContentValues> = mutableMapOf()
            for (meta in database.query("UsersMetadatas", null)) {
                metas[meta.getAsInteger("id")] = meta
            }
            container.history.clear()
            // The profile lists editable fields and other user containers list visible ones. A
            // field whose metadata row is missing gets an empty name.
            for (field in if (container is ContainerProfile) ProfileFields.editable else ProfileFields.visible) {
                val metaId = field.code
                container.history.add(FieldEntry(
                    metaId,
                    (metas[metaId]?.getAsString("name") ?: "")
                ))
            }
            container.attachments.clear()
            val groups: MutableMap<String, FieldGroup> = mutableMapOf()
            val questionOrder = ValuesBuilder()
            questionOrder.orderBy("sorting", true)
            for (question in database.query("UsersQuestions", questionOrder)) {
                val group = FieldGroup()
                container.attachments.add(group)
                group.id = question.getAsString("identifier")
                group.isMandatory = question.getAsBoolean("isMandatory")
                group.text = question.getAsString("text")
                group.type = FieldType.fromCode(question.getAsInteger("typeId")) ?: FieldType.Unknown
                // Groups are indexed by question identifier so that answers can be attached below.
                groups[group.id] = group
            }
            val answerOrder = ValuesBuilder()
            answerOrder.orderBy("sorting", true)
            for (answer in database.query("UsersQuestionsAnswers", answerOrder)) {
                // Answers whose question is not stored are skipped.
                val group = groups[answer.getAsString("identifierQuestion")]
                if (group != null) {
                    val option = FieldOption()
                    group.options.add(option)
                    option.id = answer.getAsString("identifier")
                    option.title = answer.get("text") as? String
                }
            }
        }
        if (container is ContainerTerms) {
            container.command = Command(this, container)
        } else if (container is ContainerLogin) {
            container.forgotPasswordCommand = Command(this, container)
            container.submitCommand = Command(this, container)
            container.privacyCommand = Command(this, container)
        } else if (container is ContainerPassword) {
            container.submitCommand = Command(this, container)
        } else if (container is ContainerWizardWelcome) {
            container.handleCommand = Command(this, container)
        } else if (container is ContainerProfile) {
            container.privacyCommand = Command(this, container)
            container.saveCommand = Command(this, container)
            container.closeCommand = Command(this, container)
            // The profile starts from the model's user, and its photo is wrapped so it can take
            // upload commands.
            container.copyFrom(model.user)
            val photo = container.photo
            if (photo != null) {
                dataSource.wrapContainer(photo)
            }
        } else if (container is ContainerDashboard) {
            container.profileCommand = Command(this, container)
            // The dashboard gets its own wrapped user container, filled from the model in
            // refreshContainer.
            container.user = dataSource.wrapContainer(ContainerUser()) as ContainerUser
        }
    }

    /**
     * Indicates the specified subject has changed.
     *
     * @param subject       the observable which must be observed
     * @param propertyName   the identifier of the value that was changed that caused the change
     * @param newValue      the new value, or null if the change is for multiple values
     * @param oldValue      the old value, or null if the change is for multiple values
     */
    override fun onStateChanged(subject: AppState, propertyName: String?, oldValue: Any?, newValue: Any?) {
        // When the language arrives after onboarding, with home on top and a container waiting,
        // the pending container is opened.
        if (subject === model && propertyName == "language" && pendingContainer != null) {
            if (model.user.state == LoadState.Completed) {
                if (model.language != null) {
                    if (model.containerStack.peek() is ContainerHome) {
                        bindContainer(model.containerStack.peek() as Container, false)
                    }
                }
            }
        }
    }

    override fun onRequestAdded(collection: RequestCollection, request: Any?) {
        // Every added request is passed on, and onBeforeRequest ignores those not in the answered
        // collection. The cast assumes each item is a RequestBase.
        onBeforeRequest(collection, request as RequestBase)
    }

    override fun onStart() {
        // A fresh start shows the screen for the saved state.
        syncContainer()
    }

    override fun onPause() {
        // Keeps the stack in line with the stored step whenever the screen pauses.
        syncContainer()
    }
}
