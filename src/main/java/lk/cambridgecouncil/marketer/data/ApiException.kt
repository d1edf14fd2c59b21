/*
 * Thrown for failed API responses, carrying the HTTP status and raw response text.
 */
package lk.cambridgecouncil.marketer.data

class ApiException(val code: Int, message: String, val body: String? = null) : Exception(message)
