/*
 * Holds a directory entry's display name and its phone numbers.
 */
package uk.solbenor.android

data class DirectoryPerson(val name: String, val numbers: List<String>)
