/*
 * Wraps one object per role and exposes it through many unrelated callback interfaces. The
 * constructor picks the role by `kind` and stores the object it works on in `target`. Each method
 * casts `target` to the type its role expects, so calling a method on an instance built for a
 * different role throws `ClassCastException`. The consent-map role fills an `EnumMap` through
 * `setConsentFromCode` or `setConsent`, and `toString` serializes it. The session methods
 * `checkSessionStart`, `onSessionTick` and `beginSession` share the `startNewSession` flag: the
 * first two set it and the last clears it.
 */
package app.analytics

import adrequest.AdRequestData

import android.app.Activity
import android.app.ActivityManager
import android.content.ContentResolver
import android.content.Context
import android.content.res.AssetManager
import android.net.Uri
import android.os.Bundle
import android.os.SystemClock
import android.text.TextUtils
import android.util.Log
import android.view.MenuItem
import android.view.View
import android.view.accessibility.AccessibilityNodeInfo

import androidx.coordinatorlayout.widget.CoordinatorLayout
import androidx.viewpager2.widget.ViewPager2

import auth.AuthConfigException

import com.android.billingclient.api.BillingClient.BillingResponseCode
import com.android.billingclient.api.ProxyBillingActivityV2
import com.google.ads.mediation.admob.AdMobAdapter
import com.google.android.gms.common.internal.I_2
import com.google.android.gms.identitycredentials.GetCredentialRequest
import com.google.android.gms.internal.ads.zzaqg
import com.google.android.gms.internal.ads.zzaql
import com.google.android.gms.internal.ads.zzcas
import com.google.android.gms.internal.identity_credentials.zzc
import com.google.android.gms.internal.play_billing.zze
import com.google.android.gms.tasks.Continuation
import com.google.android.gms.tasks.OnCompleteListener
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.TaskCompletionSource
import com.google.android.gms.tasks.Tasks
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.google.android.recaptcha.RecaptchaAction
import com.google.android.recaptcha.RecaptchaTasksClient
import com.solrito.rewards.MainActivity

import coordinator.ChildLayoutParams

import credentials.CredentialCallback
import credentials.CredentialClient
import credentials.CredentialService
import credentials.CredentialServiceProxy

import events.LogEventRunnable

import listeners.PageSelectListener

import loaders.AssetFetcherFactory
import loaders.AssetUriLoader
import loaders.Loader
import loaders.LoaderFactory
import loaders.MultiLoaderFactory
import loaders.Profile
import loaders.UriFetcherFactory
import loaders.UriLoader

import menu.MenuBuilder
import menu.MenuCallback

import sdk.SdkContext

import tracking.ConsentSource
import tracking.ConsentType
import tracking.EventLogger
import tracking.Measurement
import tracking.MeasurementApi
import tracking.SessionComponent

import values.ValuesBuilder

import viewcompat.InsetsCompat
import viewcompat.InsetsListener

import java.util.Collections
import java.util.EnumMap
import java.util.HashMap
import java.util.Objects
import java.util.concurrent.CountDownLatch

/**
 * Which of the implemented interfaces an instance can serve depends only on what was stored in
 * `target` at construction or assigned later.
 */
class TypedHolder :
    InsetsListener,
    MenuCallback,
    androidx.activity.result.b_2,
    OnCompleteListener<Any?>,
    LoaderFactory,
    AssetFetcherFactory,
    UriFetcherFactory,
    com.google.android.gms.common.api.internal.u_2,
    EventLogger,
    zzaqg,
    Continuation<Any?, Any?> {
    // Selects the role this instance plays; target holds the object that role works on.
    @JvmField
    val kind: Int
    @JvmField
    var target: Any? = null

    /**
     * Sets only `kind` and leaves `target` null, so a caller must assign `target` before calling
     * any method that casts it.
     */
    constructor(kind: Int, flag: Boolean) {
        this.kind = kind
    }

    constructor(target: Any?, kind: Int) {
        this.kind = kind
        this.target = target
    }

    /**
     * Role `kind` 0 wraps the `DateUtils` instance for this context and loads its account and then
     * its options as soon as it is constructed; `getInstance` uses this constructor.
     */
    constructor(context: Context) {
        this.kind = 0
        val dateUtils = app.analytics.DateUtils.getInstance(context)
        this.target = dateUtils
        dateUtils.loadAccount()
        dateUtils.loadOptions()
    }

    /**
     * Builds the default `target` for a role. For example, `kind` 11 gives `Profile(500L)`, 15
     * gives an ad request with one test device already registered, 20 gives an empty consent map,
     * 26 gives shared preferences opened in private mode, and any other value gives an empty
     * `HashMap`.
     */
    constructor(kind: Int) {
        this.kind = kind
        when (kind) {
            11 -> {
                target = Profile(500L)
            }
            15 -> {
                val request = AdRequestData()
                target = request
                request.testDevices.add("B3EEABB8EE11C2BE770B684D95219ECB")
            }
            20 -> {
                target = EnumMap<ConsentType, ConsentSource>(ConsentType::class.java)
            }
            26 -> {
                target = SdkContext.getApplicationContext().
                getSharedPreferences("com.facebook.AuthenticationTokenManager.SharedPreferences", 0)
            }
            else -> {
                target = HashMap<Any?, Any?>()
                HashMap<Any?, Any?>()
            }
        }
    }

    /**
     * Copies the builder's values into a new map and wraps it as unmodifiable, so later changes to
     * the builder do not show here. The cast requires `builder.values` to actually be a `HashMap`.
     */
    constructor(builder: ValuesBuilder) {
        kind = 18
        target = Collections.unmodifiableMap(HashMap<String, String>(builder.values as HashMap<String, String>))
    }

    /**
     * Copies the argument into a fresh `EnumMap`, so later `setConsent` calls do not change the
     * caller's map.
     */
    constructor(map: EnumMap<ConsentType, ConsentSource>) {
        kind = 20
        target = EnumMap<ConsentType, ConsentSource>(ConsentType::class.java)
        (target as EnumMap<ConsentType, ConsentSource>).putAll(map)
    }

    /**
     * Requires a `kind` 15 instance. Stores `extras` under the adapter class name, and when
     * `extras` carries `_emulatorLiveAds` set to true, it removes the test device that the
     * constructor registered.
     */
    fun putAdMobExtras(extras: Bundle) {
        (target as AdRequestData).networkExtras.putBundle(AdMobAdapter::class.java.name, extras).also {
            if (AdMobAdapter::class.java == AdMobAdapter::class.java) {
                if (extras.getBoolean("_emulatorLiveAds")) {
                    (target as AdRequestData).testDevices.remove("B3EEABB8EE11C2BE770B684D95219ECB")
                }
            }
        }
    }

    /**
     * Writes the interface token, then the callback, then the request into the parcel in that
     * order and sends it as transaction code 1. The `TaskCompletionSource` is wrapped in the
     * callback so the reply can reach the waiting task.
     */
    override fun accept(clientObject: Any?, sourceObject: Any?) {
        val client = clientObject as CredentialClient
        val source = sourceObject as TaskCompletionSource<*>
        val request = target as GetCredentialRequest
        val callback = CredentialCallback(source)
        val service = client.service as CredentialService as CredentialServiceProxy

        val parcel = service.obtainAndWriteInterfaceToken()
        zzc.zzc(parcel, callback)
        zzc.zzb(parcel, request)
        service.transactAndReadExceptionReturnVoid(1, parcel)
    }

    /**
     * An empty or null `appId` drops the event and only logs a warning naming the event, and only
     * when measurement exists. Otherwise the event is posted to the scheduler as a
     * `LogEventRunnable` rather than logged on the caller's thread.
     */
    override fun logEvent(appId: String?, eventName: String?, bundle: Bundle?) {
        if (TextUtils.isEmpty(appId)) {
            val measurement = (target as MeasurementApi).measurement
            if (measurement != null) {
                val logger = measurement.logger
                Measurement.checkCreated(logger)
                logger.eventLog.logValue("AppId not known when logging event", eventName)
            }
            return
        }
        (target as MeasurementApi).scheduler().post(LogEventRunnable(this, appId, eventName, bundle))
    }
    /**
     * Forwards the billing response code and the result's extras to `act.d` when it is set, then
     * always finishes the activity. A log line is written unless both `result.a` is `RESULT_OK`
     * and the response code is `OK`.
     */
    override fun e(result: Any?) {
        result as androidx.activity.result.a_2
        (target as ProxyBillingActivityV2).let { act ->
            val data = result.b
            val responseCode = zze.zzf(data, "ProxyBillingActivityV2").a

            act.d?.send(responseCode, data?.extras)

            if (result.a != Activity.RESULT_OK || responseCode != BillingResponseCode.OK) {
                zze.zzl("ProxyBillingActivityV2",
                    "External offer dialog finished with resultCode: " +
                            "${result.a} and billing's responseCode: $responseCode")
            }
            act.finish()
        }
    }

    /**
     * Creates a new asset fetcher for `path` on each call.
     */
    override fun openAssetFetcher(asset: AssetManager, path: String): com.bumptech.glide.load.data.e_2 =
        com.bumptech.glide.load.data.j_2(asset, path, 1)

    /**
     * Holds both this object's monitor and the `DateUtils` lock while clearing. `apply()` updates
     * the in-memory preferences at once and writes to disk in the background.
     */
    @Synchronized
    fun clearPreferences() {
        (target as DateUtils).let { dateUtils ->
            dateUtils.lock.let { lock ->
                lock.lock()
                try {
                    dateUtils.preferences.edit().clear().apply()
                } finally {
                    lock.unlock()
                }
            }
        }
    }

    /**
     * Requires `target` to be a `ContentResolver`.
     */
    override fun openUriFetcher(uri: Uri): com.bumptech.glide.load.data.e_2 =
        com.bumptech.glide.load.data.a_2(target as ContentResolver, uri, 1)

    /**
     * Does work only when the insets differ from the stored ones. The layout draws if it has a top
     * inset or a background. For example, a top inset of 24 sets `A_3` to true and makes
     * `willNotDraw` false. A layout pass is requested only on a change, and the insets are
     * returned unchanged.
     */
    override fun onApplyWindowInsets(view: View?, insets: InsetsCompat): InsetsCompat {
        with(target as CoordinatorLayout) {
            if (!Objects.equals(z, insets)) {
                z = insets

                val hasTopInset = insets.topInset() > 0
                A_3 = hasTopInset
                setWillNotDraw(!hasTopInset && background == null)

                val impl = insets.impl
                if (!impl.isConsumed()) {
                    for (i in 0 until childCount) {
                        val child = getChildAt(i)
                        if (child.fitsSystemWindows &&
                            (child.layoutParams as ChildLayoutParams).behavior != null &&
                            impl.isConsumed()
                        ) {
                            break
                        }
                    }
                }
                requestLayout()
            }
        }
        return insets
    }

    /**
     * `multiFactory` is not read. `kind` 10 returns an asset-backed loader over `target`, and
     * every other kind returns a plain `UriLoader`; both get this instance as their fetcher
     * factory.
     */
    override fun createLoader(multiFactory: MultiLoaderFactory): Loader = when(kind) {
        10 -> AssetUriLoader(0, target as AssetManager, this)
        else -> UriLoader(this)
    }

    /**
     * Uses wall-clock time to test expiry. On expiry the new-session flag is set, but a session
     * begins here only while the process is in the foreground; otherwise the flag stays set for a
     * later `onSessionTick` or `beginSession`.
     */
    fun checkSessionStart() {
        with(target as SessionComponent) {
            checkOnWorkerThread()
            val isTimerExpired = preferences().isSessionExpired(System.currentTimeMillis())
            if (isTimerExpired) {
                preferences().startNewSession.set(true)
                val appProcessInfo = ActivityManager.RunningAppProcessInfo()
                ActivityManager.getMyMemoryState(appProcessInfo)
                if (appProcessInfo.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
                    logger().sessionLog.log("Detected application was in foreground")
                    beginSession(System.currentTimeMillis())
                }
            }
        }
    }

    /**
     * Returns true only when a listener is attached and `selectPage` returns false for this item.
     */
    override fun onNavigationItemSelected(menu: MenuBuilder, item: MenuItem): Boolean {
        val listener = (target as BottomNavigationView).e
        return listener != null &&
                !MainActivity.selectPage((listener as PageSelectListener).viewPager as ViewPager2, item)
    }

    /**
     * Reselecting the current item does nothing.
     */
    override fun onMenuItemReselected(menu: MenuBuilder) {
    }
    /**
     * On expiry it flags a new session and resets the lifecycle session. The time is recorded on
     * every tick, and a session begins whenever the flag is set, even if it was set earlier by
     * `checkSessionStart`.
     */
    fun onSessionTick(elapsedRealtime: Long, isColdStart: Boolean) {
        with(target as SessionComponent) {
            checkOnWorkerThread()
            checkInitialized()
            if (preferences().isSessionExpired(elapsedRealtime)) {
                preferences().startNewSession.set(true)
                (measurement as Measurement).lifecycle().resetSession()
            }
            preferences().lastSessionTime.update(elapsedRealtime)

            if (preferences().startNewSession.get())
                beginSession(elapsedRealtime)
        }
    }
    /**
     * Unknown codes map to `UNSET`; for example, 10 gives `UNSET`. Codes -20 and 0 both map to
     * `API`.
     */
    fun setConsentFromCode(type: ConsentType, code: Int) {
        (target as EnumMap<ConsentType, ConsentSource>).put(type, when (code) {
            -30 -> ConsentSource.TCF
            -20 -> ConsentSource.API
            -10 -> ConsentSource.MANIFEST
            0 -> ConsentSource.API
            30 -> ConsentSource.INITIALIZATION

            else -> ConsentSource.UNSET
        })
    }
    fun setConsent(type: ConsentType, consent: ConsentSource) {
        (target as EnumMap<ConsentType, ConsentSource>)[type] = consent
    }

    /**
     * Counts down once for each completed task, whether it succeeded or failed.
     */
    override fun onComplete(task: Task<Any?>) {
        (target as CountDownLatch).countDown()
    }
    /**
     * For `kind` 20, the result is "1" followed by one code per `ConsentType` in declaration
     * order, using the `UNSET` code for absent entries. An empty map therefore gives "1" followed
     * by the `UNSET` code repeated once per type.
     */
    override fun toString(): String = when(kind) {
        20 -> {
            val sb = StringBuilder("1")

            for (type in ConsentType.values()) {
                sb.append(((target as EnumMap<ConsentType, ConsentSource>)[type] ?: ConsentSource.UNSET).code)
            }
            sb.toString()
        }
        else -> super.toString()
    }
    /**
     * A non-empty `appId` always returns false; an empty one returns whether the logger accepts
     * level 3.
     */
    fun isUploadAllowed(): Boolean {
        with(target as Measurement) {
            return if (TextUtils.isEmpty(appId)) {
                Measurement.checkCreated(logger)
                logger.isLoggable(3)
            } else false
        }
    }

    /**
     * Returns early when measurement is disabled. Otherwise it records the time, sets the `_sid`
     * user property and the stored session id, and clears the flag before tracking `_s`. For
     * example, 1700000123456 gives a session id of 1700000123. `_ssr` is tracked only when a
     * referrer is stored. The logged time comes from `SystemClock`, not from the argument.
     */
    fun beginSession(elapsedRealtime_: Long) {
        with(target as SessionComponent) {
            checkOnWorkerThread()
            if (!(measurement as Measurement).isEnabled()) return
            preferences().lastSessionTime.update(elapsedRealtime_)
            val nowElapsedRealtime = SystemClock.elapsedRealtime()
            logger().sessionLog.logValue("Session started, time", nowElapsedRealtime)
            val epochRealtime = elapsedRealtime_ / 1000L // Seconds since epoch.
            events().setUserProperty(elapsedRealtime_, epochRealtime, "auto", "_sid")
            preferences().sessionId.update(epochRealtime)
            preferences().startNewSession.set(false)

            val bundle = Bundle().apply {
                putLong("_sid", epochRealtime)
            }
            events().trackEvent("auto", "_s", bundle, elapsedRealtime_)

            val referrer = preferences().referrer.read()
            if (!TextUtils.isEmpty(referrer)) {
                val referrerBundle = Bundle().apply {
                    putString("_ffr", referrer)
                }
                events().trackEvent("auto", "_ssr", referrerBundle, elapsedRealtime_)
            }
        }
    }
    /**
     * On success, runs `target` as the action on the returned client and returns that task. On
     * failure, an `AuthConfigException` is turned into a successful task holding an empty string,
     * and any other exception becomes a failed task. A failed task must carry an exception, or
     * `!!` throws.
     */
    override fun then(task: Task<Any?>): Any? =
        if (task.isSuccessful) {
            task.result.let { taskClient ->
                taskClient as RecaptchaTasksClient
                taskClient.executeTask(target as RecaptchaAction)
            }
        } else {
            task.exception!!.let { exception ->
                I_2.i(exception)
                if (exception is AuthConfigException) {
                    if (Log.isLoggable("RecaptchaHandler", 4)) {
                        Log.i("RecaptchaHandler", "Ignoring error related to fetching recaptcha config - ${exception.message}",)
                    }
                    Tasks.forResult("")
                } else Tasks.forException<Any>(exception)
            }
        }

    /**
     * Passes the argument straight to the `zzcas` target.
     */
    override fun zza(zzaql: zzaql?) = (target as zzcas).zzd(zzaql)
    companion object {
        // Shared instance created by `getInstance`; it stays null until that is first called.
        @JvmField
        var instance: TypedHolder? = null

        // Produces a `kind` 13 holder around a new collection-item info with `heading` always
        // false.
        @JvmStatic
        fun obtainCollectionItem(selected: Boolean, rowIndex: Int,
                                 rowSpan: Int, columnIndex: Int, columnSpan: Int): TypedHolder =
            TypedHolder(AccessibilityNodeInfo.CollectionItemInfo.obtain(rowIndex,
                rowSpan, columnIndex, columnSpan, false, selected), 13)

        // The first call builds the instance from the application context, so no activity is
        // retained. Every later call returns that same instance and ignores its context.
        @JvmStatic
        @Synchronized
        fun getInstance(context: Context): TypedHolder {
            val appContext = context.applicationContext
            synchronized(TypedHolder::class.java) {
                if (instance == null) return TypedHolder(appContext).also { instance = it }
                else return instance!!
            }
        }
    }
}
