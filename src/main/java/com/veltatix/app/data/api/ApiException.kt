/*
 * IOException subclass that adds an integer code beside the message.
 */
package com.veltatix.app.data.api

import java.io.IOException

class ApiException(val code: Int, message: String) : IOException(message)
