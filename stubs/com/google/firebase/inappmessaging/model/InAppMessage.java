/* Stand-in for Firebase In-App Messaging (com.google.firebase.inappmessaging), which is not served here. */
package com.google.firebase.inappmessaging.model;

/** An in-app message of a campaign. No campaigns exist here, so none is ever made. */
public abstract class InAppMessage {
}
