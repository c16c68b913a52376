// Stand-in for androidx.appcompat's AppCompatActivity, which Maven can't resolve: a plain Activity with no members.
// The plug-in uses it only as a Context, and Cordova's CordovaInterfaceImpl calls only Activity's methods on it.
package androidx.appcompat.app

import android.app.Activity

open class AppCompatActivity : Activity()
