/*
 * Holds a user profile as an observable container: a few core fields, metadata keyed by numeric
 * code, answers keyed by question identifier, and an optional photo descriptor. Data arrives
 * either by copying another instance or by parsing a server response. Both paths rebuild metadata
 * and questions through the bulk setters and replace the photo with a new ContainerFile. Metadata
 * and state changes are announced through notifyChange, while question edits raise no
 * notification.
 */
package com.alsator.template.valueObjects

import app.core.Command
import app.core.AppUtils
import com.alsator.template.valueObjects.ContainerRole
import app.core.LoadState as ContainerState
import app.core.ProfileField
import container.Container
import com.alsator.template.valueObjects.FileType

open class ContainerUser: Container() {
	//<editor-fold desc="Originated properties">
	var createTime: Command? = null
	var contactCommand: Command? = null
	var confirmed = false
	@JvmField var photo: ContainerFile? = null
	//</editor-fold>
	
	//<editor-fold desc="Extended properties">
	var enabled = false
	@JvmField var state: ContainerState = ContainerState.Unknown
	var role: ContainerRole = ContainerRole.Unknown
	val metadatas = LinkedHashMap<Int, String>()
	val questions = LinkedHashMap<String, String>()
	val history = ArrayList<FieldEntry>()
	val attachments = ArrayList<FieldGroup>()
	//</editor-fold>
	
	//<editor-fold desc="Public methods">
	fun copyFrom(user: ContainerUser) {
		id = user.id
		nodeId = user.nodeId
		
		role = user.role
		confirmed = user.confirmed
		
		setMetadatas(user.metadatas)
		setQuestions(user.questions)
		
		// The photo is cleared first so that a source without a photo leaves none here. Enabled,
		// state, history and attachments are left untouched.
		photo = null
		
		val userAvatar = user.photo
		if(userAvatar != null) {
			photo = ContainerFile()
			
			photo?.source = FileType.Image
			photo?.mimeType = userAvatar.mimeType
			photo?.width = userAvatar.width
			photo?.height = userAvatar.height
		}
	}
	/**
	 * Throws if a kept metadata entry lacks an Id or a kept question lacks an Identifier, because
	 * of the !! on those reads.
	 */
	fun fromResponse(response: RequestUser.ResponseUser) {
		//<editor-fold desc="Originated properties">
		this.id = response.getInt("Id")
		this.nodeId = response.get("Identifier") as String?
		
		this.role = ContainerRole.fromCode(response.getInt("RoleId")) ?: ContainerRole.Unknown
		this.confirmed = response.getBoolean("IsConfirmed")
		
		// set new metadata
		run {
			val metadatas = LinkedHashMap<Int, String>()
			
			val nodes = response.get("Metadatas") as? List<*>
			if(nodes != null) {
				for(node in nodes) {
					val metadata = node as? RequestUser.ResponseMetadata ?: continue
					if(metadata.get("Value") as String? == null) continue // don't create fake metadata
					
					// A repeated Id overwrites the earlier value but keeps the first insertion
					// position in the LinkedHashMap.
					val code = metadata.getInt("Id")!!
					val value = (metadata.get("Value") as String?)!!
					metadatas[code] = value
				}
			}
			setMetadatas(metadatas)
		}
		
		// set new questions
		run {
			val answers = LinkedHashMap<String, String>()
			
			val nodes = response.get("Questions") as? List<*>
			if(nodes != null) {
				for(node in nodes) {
					val metadata = node as? RequestUser.ResponseQuestion ?: continue
					if(metadata.get("Answer") as String?  == null) continue // don't create fake question
					
					val identifier = (metadata.get("Identifier") as String?)!!
					val answer = (metadata.get("Answer") as String?)!!
					answers[identifier] = answer
				}
			}
			setQuestions(answers)
		}
		
		// update avatar
		photo = null
		
		val ava = response.photo()
		if(ava != null) {
			photo = ContainerFile()
			photo?.source = FileType.Image
			// join hash and extension with "." and skip empty parts
			var fileName: StringBuilder? = null
			// For example, Hash "h" and Extension "jpg" give "h.jpg", and a blank Hash gives
			// "jpg". If both are blank, mimeType stays null.
			for(part in arrayOf(ava.get("Hash") as String?, ava.get("Extension") as String?)) {
				if(!AppUtils.isBlank(part)) {
					if(fileName == null) {
						fileName = StringBuilder()
					}
					if(fileName.length > 0) {
						fileName.append(".")
					}
					fileName.append(part)
				}
			}
			photo?.mimeType = fileName?.toString()
			photo?.width = ava.getInt("PixelWidth")
			photo?.height = ava.getInt("PixelHeight")
		}
		//</editor-fold>
	}
	
	fun getMetadata(profileField: ProfileField) : String? {
		return metadatas[profileField.code]
	}
	/**
	 * A null or whitespace-only value removes the key. Otherwise the trimmed value is stored, so "
	 * x " becomes "x".
	 */
	fun setMetadata(id: Int, value: String?) {
		val copy = AppUtils.trimOrNull(value)
		if(copy.isNullOrEmpty()) {
			metadatas.remove(id)
		}
		else {
			metadatas[id] = value?.trim()!!
		}
		notifyChange("metadatas", null, null)
	}
	/**
	 * The existing map is cleared and refilled rather than replaced, so anything holding a
	 * reference to metadatas sees the new entries. Only one notification is sent for the whole
	 * batch.
	 */
	fun setMetadatas(newMetadatas: LinkedHashMap<Int, String>) {
		metadatas.clear()
		metadatas.putAll(newMetadatas)
		notifyChange("metadatas", null, null)
	}
	
	fun getQuestion(question: String) : String? {
		return questions[question]
	}
	/**
	 * Uses the same trim-or-remove rule as setMetadata, but sends no change notification.
	 */
	fun setQuestion(question: String, answer: String?) {
		val copy = AppUtils.trimOrNull(answer)
		if(copy.isNullOrEmpty()) {
			questions.remove(question)
		}
		else {
			questions[question] = answer?.trim()!!
		}
	}
	fun setQuestions(newQuestions: LinkedHashMap<String, String>) {
		questions.clear()
		questions.putAll(newQuestions)
	}
	/**
	 * Writing the public state field directly skips this notification.
	 */
	fun setState(newState: ContainerState) {
		state = newState
		notifyChange("state", null, null)
	}
	//</editor-fold>
}
