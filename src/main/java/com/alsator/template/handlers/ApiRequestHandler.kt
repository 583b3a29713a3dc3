package com.alsator.template.handlers

import app.core.Command
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import app.storage.RequestCollection
import com.alsator.template.valueObjects.Priority
import android.content.Context
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.util.Log
import app.core.AppUtils
import app.core.BuildMode
import app.storage.AppState
import app.storage.DatabaseHelper
import app.sync.SyncHandler
import app.sync.ContainerListener
import app.sync.DownloadContinuation
import app.sync.PackageFlagsHelper
import app.sync.RequestFetchContinuation
import app.sync.TaskRunnable
import app.sync.UploadFileContinuation
import com.alsator.template.R
import com.alsator.template.handlers.InterfaceHandler.RequestList
import com.alsator.template.valueObjects.RequestAttendees
import com.alsator.template.valueObjects.RequestBase
import com.alsator.template.valueObjects.RequestChatbot
import com.alsator.template.valueObjects.RequestContacts
import com.alsator.template.valueObjects.RequestContent
import com.alsator.template.valueObjects.RequestFile
import com.alsator.template.valueObjects.RequestLikes
import com.alsator.template.valueObjects.RequestMessages
import com.alsator.template.valueObjects.RequestSessions
import com.alsator.template.valueObjects.RequestTracking
import com.alsator.template.valueObjects.RequestUser
import ftcore.FTMessage
import ftcore.FTResponse
import ftcore.MessageHandler
import app.json.JsonSerializer

/**
 * The ApiRequestHandler class implements functionality related to processing of web service requests.
 */
class ApiRequestHandler(model: AppState, database: DatabaseHelper, context: Context, dataSource: ContainerListener) : SyncHandler(model, database, context, dataSource), MessageHandler {
	var handler: Handler? = null
	@JvmField
	val dispatcher: Command
	var batchRequest: RequestBase? = null
	var singleRequest: RequestBase? = null
	val deviceIdentifier: String
	val appVersion: String?
	/** The server address: the runtime override when set, otherwise the string resource server_url. */
	val serverUrl: String
		get() = serverUrlOverride ?: context.getString(R.string.server_url)

	companion object {
		/** Set by tests and the start example to the stand-in server's address. */
		@JvmField
		var serverUrlOverride: String? = null

		@JvmStatic
		fun applyResponses(handler: ApiRequestHandler, request: RequestBase, response: FTResponse) {
			/* Cast the request as a request list if possible and collect the requests */
			val requests = ArrayList<RequestBase>()
			// A batch is matched to its responses by position, so responses must come back in the
			// same order as the requests.
			if (request is RequestList) {
				for (subRequest in (request.get("Requests") as? List<*>)!!) {
					requests.add(subRequest as RequestBase)
				}
			} else {
				requests.add(request)
			}

			/* Process the requests */
			for (z in requests.indices) {
				/* Determine the request */
				val currentRequest = requests[z]

				/* Determine the response and code */
				val currentResponse: FTResponse = if (response is RequestList.ResponseList) {
					(response.get("Responses") as? List<*>)!![z] as FTResponse
				} else {
					response
				}

				currentRequest.response = currentResponse
				// A sub-response without its own status code takes the status of the outer
				// response.
				if (currentRequest.response.getInt("StatusCode") == null) {
					currentRequest.response.setStatusCode(response.getInt("StatusCode"))
				}
				/* Remove the request from the pendingRequests */
				if (handler.model.pendingRequests.contains(currentRequest)) {
					handler.model.pendingRequests.remove(currentRequest)
					handler.model.answeredRequests.add(currentRequest)
				}
			}

			/* Reset active request */
			if (request === handler.batchRequest) {
				handler.batchRequest = null
			} else if (request === handler.singleRequest) {
				handler.singleRequest = null
			}

			/* Send any pending requests */
			handler.sendPendingRequests()
		}

		fun assignRequestNames(data: FTMessage) {

			/* Assign request name */
			when (data) {
				/* Request list */
				is RequestList -> {
					// The messages are named by type before serialization. The name can depend on
					// which fields are set, for example whether a user, a message or an upload
					// file is present.
					data.setName("RequestList")
				}
				/* Users */
				is RequestUser -> {
					if (data.user() != null) {
						data.setName("RequestUserUpdate")
					}
				}
				/* Content */
				is RequestContent -> {
					data.setName("RequestProjectPackage")
				}
				/* Attendees */
				is RequestAttendees -> {
					data.setName("RequestUsers")
				}

				/* Sessions */
				is RequestSessions -> {
					if (data.get("Event") is RequestSessions.ResponseSession) {
						data.setName("RequestEvent")
					} else {
						data.setName("RequestEvents")
					}
				}

				is RequestSessions.ResponseSession -> {
					data.setName("ResponseEvent")
					data.set("ContainerSession", "Class")
				}

				/* Likes */
				is RequestLikes -> {
					if (data.get("Like") is RequestLikes.ResponseLike) {
						data.setName("RequestLike")
					}
				}

				is RequestLikes.ResponseLike -> {
					data.set("ContainerMessage", "Class")
				}

				/* Posts */
				is RequestMessages -> {
					if (data.message != null) {
						data.setName("RequestMessage")
					}
				}

				/* Resources */
				is RequestFile -> {
					if (data.file != null) {
						data.setName("RequestResourceUpload")
					} else {
						data.setName("RequestResource")

					}

				}

				is RequestContacts -> {
					val contactRequest = data.get("Contacts")
					if (contactRequest is List<*>) {
						data.setName("RequestContact")
					}
				}

				is RequestContacts.ResponseContact -> {
					data.setName("RequestContactContact")
				}

				is RequestChatbot -> {
					val sessions = data.get("Sessions")
					if (sessions is List<*>) {
						data.setName("RequestChatbotUpdate")
					} else {
						/* Single answer response */
						val answers = data.get("Answers")
						if (answers is Map<*, *>) {
							data.setName("RequestChatbotUpdate")
						}
					}
				}

				is RequestChatbot.ResponseChatbotSession -> {
					data.setName("RequestChatbotSession")
				}

				is RequestChatbot.ResponseChatbotAnswer -> {
					data.setName("RequestChatbotAnswer")
				}

				is RequestTracking -> {
					data.setName("RequestAction")
				}
			}

			/* Evaluate all properties */
			val properties = data.properties ?: return
			for (entry in properties) {
				val value = entry.value
				if (value is FTMessage) {
					assignRequestNames(value)
				} else if (value is List<*>) {
					for (item in value) {
						if (item is FTMessage) {
							assignRequestNames(item)
						}
					}
				} else if (value is Map<*, *>) {
					for (item in value.values) {
						if (item is FTMessage) {
							assignRequestNames(item)
						} else if (item is List<*>) {
							for (subItem in item) {
								if (subItem is FTMessage) {
									assignRequestNames(subItem)
								}
							}
						}
					}
				}
			}

		}

		fun hasNormalPriority(request: RequestBase): Boolean {

			// Only file requests marked low priority count as low priority. Every other request is
			// normal.
			return request !is RequestFile || request.priority != Priority.low
		}
	}

	init {
		this.dispatcher = Command(26, false)
		this.dispatcher.serializer = JsonSerializer()

		/* Determine the device identifier */
		var deviceIdentifier = context.getSharedPreferences("SharedPreferences", Context.MODE_PRIVATE).getString("IdentifierDevice", null)
		if (deviceIdentifier == null) {
			deviceIdentifier = generateUuid()
			// The identifier is created once and then stored, so it stays the same across
			// launches.
			context.getSharedPreferences("SharedPreferences", Context.MODE_PRIVATE).edit().putString("IdentifierDevice", deviceIdentifier).apply()
		}

		this.deviceIdentifier = deviceIdentifier

		val packageInfo = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			context.packageManager.getPackageInfo(context.packageName, PackageFlagsHelper.defaultPackageFlags())
		} else {
			@Suppress("DEPRECATION")
			context.packageManager.getPackageInfo(context.packageName, 0)
		}
		this.appVersion = packageInfo.versionName

		/* Listen for request success */
		this.dispatcher.callback = this
	}

	override fun unregister() {

		/* Remove from flags */
		val flags = this.model.pendingRequests.listeners as ArrayList<Any>
		if (flags.contains(this)) {
			flags.remove(this)
		}

		super.unregister()
	}

	override fun register() {
		super.register()

		/* Assign to flags so that we are notified of incoming requests */
		val flags = this.model.pendingRequests.listeners as ArrayList<Any>
		if (!flags.contains(this)) {
			flags.add(this)
		}

		/* Send pending requests */
		this.sendPendingRequests()
	}

	override fun onBeforeRequest(collection: RequestCollection, request: RequestBase) {
		/* Cancel handler */
		handler?.removeCallbacksAndMessages(null)
		handler = Handler(Looper.getMainLooper())
		// Each new request restarts a 250 ms timer, so a burst of requests is handled by a single
		// deferred task.
		handler!!.postDelayed(TaskRunnable(3, this), 250L /* ms */)
	}

	override fun onAfterRequest(collection: RequestCollection, request: RequestBase?) {

	}

	fun sendPendingRequests() {
		/* Verify if there are any pending flag */
		val pendingFlags = this.model.pendingRequests
		if (pendingFlags.isEmpty()) {
			return
		}

		/* Verify if the loading flag must be shown */
		handler?.removeCallbacksAndMessages(null)
		handler = null

		var hasBatchRequest = false
		var hasSingleRequest = false
		if (this.batchRequest == null) {
			/* Collect normal requests */
			val requests = ArrayList<RequestBase>()
			for (request in pendingFlags) {
				// Normal non-file requests are batched together. A file request is only sent in
				// the batch slot when no other normal request is waiting, and then only one at a
				// time.
				if (hasNormalPriority(request) && request !is RequestFile) {
					requests.add(request)
				}
			}
			if (requests.isEmpty()) {
				/* No normal requests, collect file requests */
				val request = pendingFlags.firstOrNull {
					hasNormalPriority(it) && it is RequestFile
				}
				if (request != null) {
					requests.add(request)
				}
			}

			if (requests.isNotEmpty()) {
				// A single request is sent as itself. Two or more are wrapped in a RequestList.
				this.batchRequest = if (requests.size == 1) {
					requests[0]
				} else {
					val batch = RequestList()
					batch.set(requests, "Requests")
					batch
				}
				hasBatchRequest = true
			}
		}

		// At most one low-priority file request is in flight at a time, separate from the batch
		// slot, so it does not hold up normal requests.
		if (this.singleRequest == null) {
			/* Collect low priority requests */
			var request: RequestBase? = null
			for (pendingRequests in pendingFlags) {
				if (!hasNormalPriority(pendingRequests)) {
					request = pendingRequests
					break
				}
			}

			if (request != null) {
				this.singleRequest = request
				hasSingleRequest = true
			}
		}
		/* Process and perform the normal priority requests */
		if (!hasBatchRequest && !hasSingleRequest) {
			return
		}

		val requests: ArrayList<RequestBase> = ArrayList()
		if (hasBatchRequest) {
			requests.add(this.batchRequest!!)
		}

		if (hasSingleRequest) {
			requests.add(this.singleRequest!!)
		}

		for (request in requests) {
			/* Append the application identifier, device identifier and language code tag */
			request.set(2, "AppId")
			request.set(this.appVersion, "ApplicationBuild")
			request.set(2, "DeviceType")
			request.set(this.deviceIdentifier, "DeviceIdentifier")
			request.set(context.resources.getString(R.string.language_code), "LanguageCode")

			/* Assign the user id, if it was not assigned yet */
			var identifier = request.getInt("UserId")
			// A user id or project id already set on the request is kept. Only a missing value is
			// filled in from the model.
			if (identifier == null) {
				identifier = this.model.user.id
			}

			request.set(identifier, "UserId")

			/* Assign the project id, if it was not assigned yet */
			identifier = request.getInt("ProjectId")
			if (identifier == null) {
				identifier = this.model.project.id
			}

			request.set(identifier, "ProjectId")

			/* Assign request names */
			assignRequestNames(request)

			/* Serialize the request */
			val requestCopy = Command.copy(request)
			val requestCopyJson = (this.dispatcher.serializer as JsonSerializer).serialize(requestCopy)
			if (AppUtils.environment == BuildMode.Debug) {
				Log.d("DEBUG", requestCopyJson)
			}

			/* Perform the request */
			if (request is RequestFile && (request.localFile != null)) {
				/* Perform the download request */
				GlobalScope.launch(Dispatchers.IO, block = DownloadContinuation(this, request, requestCopyJson, null) as suspend CoroutineScope.() -> Unit)
			} else if (request is RequestFile && (request.file != null)) {
				/* Perform the upload request */
				GlobalScope.launch(Dispatchers.IO, block = UploadFileContinuation(this, request, requestCopyJson, null) as suspend CoroutineScope.() -> Unit)
			} else {
				/* Perform regular fetch request */
				GlobalScope.launch(Dispatchers.IO, block = RequestFetchContinuation(requestCopyJson, this, request, null) as suspend CoroutineScope.() -> Unit)
			}
		}
	}
}
