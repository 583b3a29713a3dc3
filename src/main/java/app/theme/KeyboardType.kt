/*
 * Maps each kind of text field to Android InputType flags, joined with bitwise or, that the field
 * hands to the soft keyboard as its input type.
 */
package app.theme

import android.text.InputType

/** What a text field asks for; each gives the soft keyboard's input type. */
enum class KeyboardType(val inputType: Int) {
    Text(InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_CAP_SENTENCES),
    Mail(InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS),
    Password(InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD),
    /**
     * NameFirst and NameLast carry identical flags and differ only as constants.
     */
    NameFirst(InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PERSON_NAME or InputType.TYPE_TEXT_FLAG_CAP_WORDS),
    NameLast(InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PERSON_NAME or InputType.TYPE_TEXT_FLAG_CAP_WORDS),
    Company(InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_CAP_WORDS),
    City(InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_POSTAL_ADDRESS or InputType.TYPE_TEXT_FLAG_CAP_WORDS),
    /**
     * Phone uses the phone class alone, with no text variation or capitalisation flag.
     */
    Phone(InputType.TYPE_CLASS_PHONE),
    Url(InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_URI)
}
