package uk.solbenor.android

/**
 * A team directory member. status is the presence text from the dialog subscription.
 */
class TeamPerson(val name: String, val extension: String, val address: String) {
    var status = "Unknown"
}
