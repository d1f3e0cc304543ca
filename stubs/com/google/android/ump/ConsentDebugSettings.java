/* Stand-in for Google User Messaging Platform consent (com.google.android.ump), which is not served here. */
package com.google.android.ump;

/** Debug geography settings for a consent request; the app passes none. */
public class ConsentDebugSettings {
}
