/*
 * Outcomes that PermissionCallback.dispatchResult turns into granted or denied callbacks.
 */
package com.app.permission;

enum PermissionResult {

    GRANTED,

    DENIED,

    NOT_FOUND
}
