/*
 * Holds process-wide VPN state, passes state changes to registered listeners, and starts Koin when
 * the process starts. Callers reach the single instance through the companion's static accessors.
 * A change goes from setState to onStateChangedReceiver, which stores it and posts a notification
 * to the main thread. Each listener can then read the stored value with getCurrentState. The
 * listener set and the lazily built settings share one lock, mutex.
 */
package com.selbevio.android

import android.app.Application
import android.os.Build
import android.os.Handler
import android.os.Looper
import com.selbevio.android.backend.GoBackend
import com.selbevio.android.di.appModule
import com.selbevio.android.di.viewModelModule
import com.selbevio.android.util.Foreground
import com.selbevio.android.util.GlideApp
import org.koin.android.ext.koin.androidContext
import org.koin.android.ext.koin.androidFileProperties
import org.koin.android.ext.koin.androidLogger
import org.koin.core.context.startKoin
import org.koin.core.logger.Level
import java.lang.ref.WeakReference
import java.util.HashSet
import java.util.Locale
import java.util.concurrent.Callable

class MainApplication : Application(), Foreground.Listener {
    companion object {

        private const val TAG = "MainApplication"
        private lateinit var sInstance: MainApplication
        private lateinit var weakSelf: WeakReference<MainApplication>
        /**
         * Built once from device build properties; the ABI slot falls back to fixed text when the
         * device reports no supported ABIs.
         */
        val USER_AGENT = java.lang.String.format(
            Locale.ENGLISH,
            "WireGuard/%s (Android %d; %s; %s; %s %s; %s)",
            "2.0.11",
            Build.VERSION.SDK_INT,
            if (Build.SUPPORTED_ABIS.isNotEmpty()) Build.SUPPORTED_ABIS[0] else "unknown ABI",
            Build.BOARD,
            Build.MANUFACTURER,
            Build.MODEL,
            Build.FINGERPRINT
        )

        @JvmStatic
        fun get(): MainApplication {
            // The constructor sets the reference, so it stays valid while the application object
            // lives; a cleared reference makes this throw.
            return weakSelf.get()!!
        }

        @JvmStatic
        fun getCurrentState(): GoBackend.StateError {
            return get().current_state;
        }

        @JvmStatic
        fun setState(state: GoBackend.StateError) {
            get().onStateChangedReceiver(state);
        }

        /*
         * Return the Context of this instance
         *
         * @return Application context
         */
        val context: MainApplication
            get() {
                // Reading this before onCreate runs throws, since the lateinit field is still
                // unset.
                return sInstance
            }

        fun quitApp() {
            System.exit(0)
        }

        fun getDefaultSharedPreferences(): CustomSettings {
            val app = get()
            // The lock ensures that concurrent first calls build only one CustomSettings; later
            // calls return the cached one.
            synchronized(app.mutex) {
                if (app.pref == null) {
                    app.pref = CustomSettings(app.applicationContext)
                }
                return app.pref!!
            }
        }
    }

    var mutex: Any = Any();
    private var pref: CustomSettings? = null
    private var current_state: GoBackend.StateError = GoBackend.StateError(GoBackend.State.DISABLED, -1, -1)

    init {
        // Set in the constructor, so get() works even before onCreate, unlike context.
        weakSelf = WeakReference(this)

    }

    private var mHandler: Handler? = null;

    /**
     * Needs onCreate to have run, because mHandler is null until then. The check runs on the main
     * thread, and listeners are notified only when it returns true. Any exception is printed and
     * dropped, so it never reaches the looper.
     */
    fun notifyListeners(change: Callable<Boolean>) {
        mHandler!!.post {
            try {
                val changed: Boolean = change.call()
                if (changed) {
                    GoBackend.logCurrentThread("notifyListener")
                    synchronized(mutex) {
                        // Iterating under mutex stops register and unregister calls on other
                        // threads from changing the set mid-loop.
                        for (listener in mListeners) {
                            listener.stateChanged()
                        }
                    }
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }

    private class RetryHandler(service: MainApplication) : Handler(Looper.getMainLooper()) {
        var mService: WeakReference<MainApplication> = WeakReference(service)
    }

    interface VpnStateChangedListener {
        fun stateChanged()
    }

    override fun onBecameBackground() {
        GoBackend.Log(TAG, "onBecameBackground")
    }

    override fun onBecameForeground() {
        GoBackend.Log(TAG, "onBecameForeground")
    }

    override fun onCreate() {
        super.onCreate()
        sInstance = this
        // The handler is bound to the main looper, so notifications run there whatever thread the
        // caller is on.
        mHandler = RetryHandler(this);

        startKoin {
            androidLogger(Level.DEBUG)
            androidContext(this@MainApplication)
            androidFileProperties()
            modules(listOf(appModule, viewModelModule))
        }
    }

    override fun onLowMemory() {
        GlideApp.get(this).onLowMemory();
        super.onLowMemory()
    }

    fun onStateChangedReceiver(state: GoBackend.StateError) {
        // The state is stored before notifying, so listeners see the new value when they read
        // getCurrentState.
        current_state = state;
        notifyListeners(Callable { true });
    }

    override fun onTrimMemory(level: Int) {
        GlideApp.get(this).onTrimMemory(level);
        super.onTrimMemory(level)
    }

    private val mListeners = HashSet<VpnStateChangedListener>()

    fun registerListener(listener: VpnStateChangedListener?) {
        GoBackend.logCurrentThread("registerListener")
        // Called once right away on the caller's thread, so the new listener syncs with the
        // current state. The HashSet keeps a single entry if the same listener is added twice.
        listener?.stateChanged()
        synchronized(mutex) {
            mListeners.add(listener!!)
        }
    }

    fun unregisterListener(listener: VpnStateChangedListener?) {
        GoBackend.logCurrentThread("unregisterListener")
        synchronized(mutex) {
            (mListeners as MutableCollection<VpnStateChangedListener?>).remove(listener)
        }
    }
}
