/*
 * Adapts one untyped payload to many callback roles: WebView provider factory, swipe and pager
 * handling, menu presenter callbacks, Firestore value conversion, event logging, a one-shot input
 * stream, a Recaptcha continuation and ad response callbacks. Every method casts payload to the
 * type its role needs, so a method only works on an instance built with the matching payload, and
 * any other pairing throws at the cast. The kind value is only read by canSwipe, which uses 7 to
 * choose the swipe path over the pager path. Firestore conversion runs convertValue and convertMap
 * recursively, so nested arrays and maps come back as plain lists and hash maps.
 */
package app.wrapper

import accessibility.ViewCommand
import adsupport.AdResponse
import android.content.Context
import android.net.Uri
import android.os.Bundle
import android.util.Log
import android.view.View
import android.webkit.WebView
import androidx.viewpager2.widget.ViewPager2
import boundary.BoundaryCasts
import checks.Checks
import com.google.android.gms.common.internal.I_2
import com.google.android.gms.internal.ads.zzdgp
import com.google.android.gms.internal.ads.zzgfk
import com.google.android.gms.tasks.Continuation
import com.google.android.gms.tasks.Task
import com.google.android.material.behavior.SwipeDismissBehavior
import com.google.firebase.firestore.FirebaseFirestore
import coreview.ViewHelper
import dialogs.GamingDialogAction
import dialogs.UriUtils
import enumsupport.EnumOps
import firebasecore.RecaptchaCall
import firebasecore.Timestamp
import firestoreapi.Blob
import firestoreapi.DocumentReference
import firestoreapi.GeoPoint
import firestoreapi.VectorValue
import firestoremodel.DatabaseId
import firestoremodel.DocumentKey
import firestoremodel.ResourcePath
import firestoremodel.Values
import firestoreproto.ProtoValue
import java.io.InputStream
import java.util.Arrays
import java.util.concurrent.ConcurrentHashMap
import menuview.ActionMenu
import menuview.ActionSubMenu
import menuview.MenuCallback
import org.chromium.support_lib_boundary.StaticsBoundaryInterface
import org.chromium.support_lib_boundary.WebViewProviderBoundaryInterface
import org.chromium.support_lib_boundary.WebViewProviderFactoryBoundaryInterface
import pager.PagerAccessibility
import sdkcore.SdkConfig
import sdkcore.SdkSettings
import sdksupport.Assert
import sdksupport.EventLogger
import sdksupport.Logger
import sdksupport.ServerTimestampValues
import valuenames.ValueCaseNames
import webkitcompat.ProviderFactory
import widget.ActionPresenter
import widget.PresenterListener

/**
 * Constructors fix kind and payload together, e.g. kind 1 carries an EventLogger, 14 a dialog Uri
 * and 15 an empty ConcurrentHashMap; other kinds take the payload supplied by the caller.
 */
open class ValueBridge(val kind: Int) : ProviderFactory, PresenterListener, zzgfk, Continuation<Any?, Any?>, MenuCallback, ViewCommand {
    var payload: Any? = null
    constructor(payload: Any?, kind: Int) : this(kind) {
        this.payload = payload
    }

    constructor() : this(15) {
        payload = ConcurrentHashMap<Any, Any>()
    }

    /**
     * A null parameters bundle becomes an empty Bundle, so the query part of the built Uri is
     * never built from null.
     */
    constructor(action: String?, parameters: Bundle?) : this(14) {
        val bundle = parameters ?: Bundle()
        val actions = GamingDialogAction.values()
        val names = ArrayList<Any?>(actions.size)
        for (dialogAction in actions) {
            names.add(dialogAction.action)
        }
        val uri: Uri
        // Gaming actions are served from their own host, everything else from the versioned dialog path
        if (names.contains(action)) {
            val sdk = SdkConfig.instance
            // The format call only yields "fb.gg". For a gaming action the path is "/dialog/" plus
            // the action; any other action, including null, gets the API version in front, e.g.
            // the version followed by "/dialog/share".
            uri = UriUtils.buildUri(
                String.format("%s", *Arrays.copyOf(arrayOf<Any?>("fb.gg"), 1)),
                "/dialog/" + action,
                bundle
            )
        } else {
            uri = UriUtils.buildUri(UriUtils.dialogAuthority(), SdkConfig.apiVersion() + "/dialog/" + action, bundle)
        }
        payload = uri
    }

    constructor(context: Context) : this(1) {
        payload = EventLogger(context, null)
    }

    constructor(context: Context, name: String?) : this(1) {
        payload = EventLogger(context, name)
    }

    override fun getSupportedFeatures2(): Array<String> {
        return (this.payload as WebViewProviderFactoryBoundaryInterface).supportedFeatures
    }

    override fun createWebView(webView: WebView): WebViewProviderBoundaryInterface {
        // The factory returns an untyped handler, and BoundaryCasts.castTo wraps it as the
        // requested boundary interface; getStatics does the same for the statics object.
        val dummyInvocationHandler = (this.payload as WebViewProviderFactoryBoundaryInterface).createWebView(webView)
        val invocationHandler = BoundaryCasts.castTo(WebViewProviderBoundaryInterface::class.java, dummyInvocationHandler)
                as org.chromium.support_lib_boundary.WebViewProviderBoundaryInterface
        return invocationHandler
    }

    override fun getStatics(): StaticsBoundaryInterface {
        return BoundaryCasts.castTo(
            StaticsBoundaryInterface::class.java,
            (this.payload as WebViewProviderFactoryBoundaryInterface).statics
        ) as StaticsBoundaryInterface
    }

    override fun canSwipe(view: View): Boolean {
        return if (kind == 7) {
            val behavior = payload as SwipeDismissBehavior<*>
            behavior.r(view).also { dismissible ->
                if (dismissible) { // Move the view off screen in the swipe direction and hide it
                    val isRtl = view.getLayoutDirection() == 1
                    val direction = behavior.d
                    // The offset sign depends on the value read from d and the layout direction: d
                    // 0 in right-to-left or d 1 in left-to-right gives minus the width, e.g. -300
                    // for a 300 px view, otherwise plus the width.
                    val offset = if (direction == 0 && isRtl || direction == 1 && !isRtl) -view.getWidth() else view.getWidth()
                    val viewAnimators = ViewHelper.animatorMap
                    view.offsetLeftAndRight(offset)
                    view.setAlpha(0F)
                }
            }
        } else {
            val vp = view as ViewPager2
            // The target page is one before the inner pager's current item, e.g. item 3 gives page
            // 2; this branch returns true whether or not the outer pager is moved.
            val page = vp.currentItem - 1
            val outer = (payload as PagerAccessibility).viewPager as ViewPager2
            if (outer.D) {
                outer.b(page)
            }
            true
        }
    }

    override fun onMenuClosed(menu: ActionMenu, allMenusAreClosing: Boolean) {
        // Closing a submenu closes the whole tree from its root before the presenter's callback,
        // if any, is told.
        if (menu is ActionSubMenu) {
            menu.parentMenu.rootMenu().close(false)
        }
        (payload as ActionPresenter).callback?.onMenuClosed(menu, allMenusAreClosing)
    }

    /**
     * Every key must be a String and every value a ProtoValue, otherwise the casts throw; values
     * are converted recursively.
     */
    fun convertMap(map: Map<*, *>): HashMap<String, Any?> {
        val result = HashMap<String, Any?>()
        for (entry in map.entries) {
            result[entry.key as String] = convertValue(entry.value as ProtoValue)
        }
        return result
    }

    fun convertValue(value: ProtoValue): Any? {
        return when (Values.typeOrder(value)) {
            0 -> null
            1 -> value.booleanValue()
            // A number whose value case is 3 is returned as an integer, any other number as a
            // double.
            2 -> if (EnumOps.isCase(value.valueTypeCase(), 3)) value.integerValue() else value.doubleValue()
            3 -> value.timestampValue().let {
                Timestamp(it.z(), it.y())
            }
            // Server timestamps resolve according to the configured behaviour
            4 -> when (EnumOps.ordinalOf(androidx.recyclerview.widget.r_2.a)) {
                1 -> ServerTimestampValues.localWriteTime(value).let {
                    Timestamp(it.z(), it.y())
                }
                2 -> ServerTimestampValues.previousValue(value)?.let { convertValue(it) }
                else -> null
            }
            5 -> value.stringValue()
            6 -> value.bytesValue().let {
                Checks.checkNotNull(it, "Provided ByteString must not be null.")
                Blob(it)
            }
            7 -> {
                val path = ResourcePath.fromString(value.referenceValue())
                // The name must have more than three segments of the form
                // projects/<project>/databases/<database>/..., e.g.
                // projects/p/databases/d/documents/c/x yields project p and database d.
                Assert.check(
                    path.segments.size > 3 && path.segment(0) == "projects" && path.segment(2) == "databases",
                    "Tried to parse an invalid resource name: %s",
                    path
                )
                val projectId = path.segment(1)
                val databaseName = path.segment(3)
                val dbId = DatabaseId(projectId, databaseName)
                val resourceName = DocumentKey.fromName(value.referenceValue())
                val firestore = payload as FirebaseFirestore
                val currentDatabase = firestore.c
                // A reference to another database is only logged at level 2; it is still bound to
                // the current Firestore instance.
                if (dbId != currentDatabase) {
                    Logger.log(
                        2,
                        "DocumentSnapshot",
                        "Document %s contains a document reference within a different database (%s/%s) which is not supported. It will be treated as a reference in the current database (%s/%s) instead.",
                        resourceName.path,
                        projectId,
                        databaseName,
                        currentDatabase.projectId,
                        currentDatabase.databaseId
                    )
                }
                DocumentReference(resourceName, firestore)
            }
            8 -> GeoPoint(value.geoPointValue().latitude(), value.geoPointValue().longitude())
            9 -> value.arrayValue().let { array ->
                val list = ArrayList<Any?>(array.valuesCount())
                for (element in array.valuesList()) {
                    list.add(convertValue(element as ProtoValue))
                }
                list
            }
            // A vector is stored as a map whose "value" field holds an array; each element is read
            // as a double into the VectorValue.
            10 -> (value.mapValue().fieldsMap()["value"] as ProtoValue).arrayValue().valuesList()
                .map { (it as ProtoValue).doubleValue() }.toDoubleArray().let(::VectorValue)
            11 -> convertMap(value.mapValue().fieldsMap())
            else -> {
                Assert.fail("Unknown value type: ".plus(ValueCaseNames.nameOf(value.valueTypeCase())))
                // The throw gives this branch a value for the compiler and is reached only if
                // Assert.fail returns.
                throw NullPointerException()
            }
        }
    }

    fun logEvent(parameters: Bundle?, eventName: String?) {
        val sdk = SdkConfig.instance
        // When event logging is disabled the event is dropped without reaching the logger.
        if (SdkSettings.isEventLoggingEnabled()) {
            (payload as EventLogger).logEvent(parameters, eventName)
        }
    }

    /**
     * The stream is handed over once: payload is cleared, so a second call returns null.
     */
    fun takeInputStream(): InputStream? {
        val stream = payload as InputStream?
        payload = null
        return stream
    }

    override fun then(task: Task<Any?>): Any? {
        // A failed token fetch does not fail the call: the error is logged and the wrapped call
        // runs with the literal "NO_RECAPTCHA" token.
        return if (task.isSuccessful()) {
            (payload as RecaptchaCall).callWithToken(task.getResult() as String)
        } else {
            val throwable = task.getException()
            I_2.i(throwable)

            val errorMessage = throwable?.message
            Log.e(
                "RecaptchaCallWrapper",
                "Failed to get Recaptcha token, error - $errorMessage\n\n Failing open with a fake token."
            )

            (payload as RecaptchaCall).callWithToken("NO_RECAPTCHA")
        }
    }

    /**
     * Failures pass only the message text on, which may be null; successes are cast to AdResponse
     * before being forwarded.
     */
    override fun zza(throwable: Throwable) {
        (payload as zzdgp).zzb(throwable.message)
    }

    override fun zzb(result: Any?) {
        (payload as zzdgp).zza(result as AdResponse)
    }

    override fun onOpenSubMenu(menu: ActionMenu): Boolean {
        val presenter = this.payload as ActionPresenter

        // The presenter's own root menu is not handled as a submenu, so false is returned without
        // touching openSubMenuId.
        if (menu === presenter.menu) {
            return false
        }
        val subMenu = menu as ActionSubMenu
        presenter.openSubMenuId = subMenu.menuItem.id
        // The submenu item id is recorded before the callback runs, and a missing callback counts
        // as not opened.
        val opened = presenter.callback.let { it?.onOpenSubMenu(subMenu) } ?: false
        return opened
    }

}
