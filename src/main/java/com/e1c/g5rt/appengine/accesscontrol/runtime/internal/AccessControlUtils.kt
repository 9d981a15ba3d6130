/*
 * Declares AccessControlUtils as an empty class with no members or state.
 */
package com.e1c.g5rt.appengine.accesscontrol.runtime.internal

class AccessControlUtils
