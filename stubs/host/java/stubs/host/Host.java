package stubs.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteException;
import android.view.View;

import com.selbevio.android.IGuiInterface;
import com.selbevio.android.ISelbevioServiceInterface;
import com.selbevio.android.MainApplication;
import com.selbevio.android.backend.GoBackend;
import com.selbevio.android.screen.home.HomeActivity;
import com.selbevio.android.screen.splash.SplashActivity;
import com.selbevio.android.ui.GuiReceiver;
import com.selbevio.android.ui.GuiService;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;
import java.util.function.Supplier;

import org.koin.core.context.GlobalContext;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowVpnService;

import stubs.server.ApiServer;

/**
 * The host's part, which Android itself does on a device and Robolectric does not: starts the web
 * API stand-in, creates the two services, registers their binders for the intents the app binds,
 * launches the launcher activity and each activity the app starts, hands service starts to the
 * service (creating it first when it is not running), and runs the main looper while the app's
 * background threads wait on it. Shared by the start command (StartApp) and the tests.
 * One thing it does not do as a device would: a request to quit the app (the GUI binder's quitApp,
 * or a QUIT_APP intent to GuiReceiver) would end this JVM, so it is counted in quitRequests.
 */
public final class Host implements AutoCloseable {
    public final ApiServer server;
    public final ServiceController<GuiService> gui;
    public ServiceController<GoBackend.VpnService> vpn;
    /** Intents for activities outside the app (browser, settings, system dialogs), in order. */
    public final List<Intent> outside = new ArrayList<>();
    /** Intents of the app's own activities that the app started and the host launched, in order. */
    public final List<Intent> started = new ArrayList<>();
    public int quitRequests = 0;
    private final List<ActivityController<? extends Activity>> activities = new ArrayList<>();
    private final Application app = RuntimeEnvironment.getApplication();

    private Host() throws Exception {
        server = ApiServer.start();
        server.reset();
        gui = Robolectric.buildService(GuiService.class);
        vpn = Robolectric.buildService(GoBackend.VpnService.class);
        IGuiInterface guiBinder = IGuiInterface.Stub.asInterface(gui.get().onBind(null));
        register(IGuiInterface.class, GuiService.class, new IGuiInterface.Stub() {
            @Override
            public void stateChanged(String state) throws RemoteException {
                guiBinder.stateChanged(state);
            }

            @Override
            public void quitApp() {
                quitRequests++;
            }

            @Override
            public void restorePurchasesResult(int result) throws RemoteException {
                guiBinder.restorePurchasesResult(result);
            }

            @Override
            public void setPremium(boolean premium, Map map) throws RemoteException {
                guiBinder.setPremium(premium, map);
            }
        });
        register(ISelbevioServiceInterface.class, GoBackend.VpnService.class, vpn.get().onBind(null));
        gui.create();
        vpn.create();
        pump();
    }

    public static Host start() throws Exception {
        return new Host();
    }

    private void register(Class<?> binderInterface, Class<? extends Service> service, IBinder binder) {
        ComponentName name = new ComponentName(app, service);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
                new Intent(binderInterface.getName()).setComponent(name), name, binder);
    }

    /** Starts the app as the launcher does. */
    public SplashActivity startApp() {
        return launch(SplashActivity.class, new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClass(app, SplashActivity.class));
    }

    /** Starts the app and waits until Home shows. */
    public HomeActivity openHome() throws Exception {
        SplashActivity splash = startApp();
        if (!waitFor(splash::isFinishing, 60000)) {
            throw new AssertionError("Home did not open");
        }
        return activity(HomeActivity.class);
    }

    /** A user's tap: taps come seconds apart, so the clock moves on first. */
    public void tap(View view) throws Exception {
        ShadowSystemClock.advanceBy(Duration.ofSeconds(2));
        view.performClick();
        pump();
    }

    /** The user grants the system's VPN consent that the activity asked for; the system remembers it. */
    public void grantVpnConsent(Activity activity) throws Exception {
        ShadowActivity.IntentForResult request;
        do {
            request = shadowOf(activity).getNextStartedActivityForResult();
        } while (request.requestCode < 0);
        ShadowVpnService.setPrepareResult(null);
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, null);
        pump();
    }

    public boolean waitForState(GoBackend.State state, long timeoutMillis) throws Exception {
        return waitFor(() -> MainApplication.getCurrentState().getState() == state, timeoutMillis);
    }

    public <T extends Activity> T launch(Class<T> activity, Intent intent) {
        ActivityController<T> controller = Robolectric.buildActivity(activity, intent);
        activities.add(controller);
        return controller.setup().get();
    }

    /** A configuration change, such as a rotation: the activity is recreated; gives the new instance. */
    @SuppressWarnings("unchecked")
    public <T extends Activity> T recreate(T activity) throws Exception {
        for (ActivityController<? extends Activity> controller : activities) {
            if (controller.get() == activity) {
                controller.recreate();
                pump();
                return (T) controller.get();
            }
        }
        throw new IllegalArgumentException("not launched by the host: " + activity);
    }

    /** The last launched activity of this class that is not finishing, or null. */
    public <T extends Activity> T activity(Class<T> type) {
        for (int i = activities.size() - 1; i >= 0; i--) {
            Activity activity = activities.get(i).get();
            if (type.isInstance(activity) && !activity.isFinishing()) {
                return type.cast(activity);
            }
        }
        return null;
    }

    /** Runs what is due on the main looper, then launches the activities and services the app started. */
    @SuppressWarnings("unchecked")
    public void pump() throws ClassNotFoundException {
        shadowOf(Looper.getMainLooper()).idle();
        for (List<Intent> batch; !(batch = pending(() -> shadowOf(app).getNextStartedActivity())).isEmpty(); ) {
            for (Intent next : batch) {
                ComponentName component = next.getComponent();
                if (GuiReceiver.QUIT_APP.equals(next.getAction())) {
                    quitRequests++;
                } else if (component != null && component.getPackageName().equals(app.getPackageName())) {
                    started.add(next);
                    launch((Class<? extends Activity>) Class.forName(component.getClassName()), next);
                } else {
                    outside.add(next);
                }
                shadowOf(Looper.getMainLooper()).idle();
            }
        }
        for (Intent next : pending(() -> shadowOf(app).getNextStartedService())) {
            String service = next.getComponent() == null ? "" : next.getComponent().getClassName();
            if (service.equals(GoBackend.VpnService.class.getName()) && GoBackend.VpnService.getVpnService() == null) {
                vpn = Robolectric.buildService(GoBackend.VpnService.class).create();
            }
            ServiceController<? extends Service> target = service.equals(GuiService.class.getName()) ? gui
                    : service.equals(GoBackend.VpnService.class.getName()) ? vpn : null;
            if (target != null) {
                target.withIntent(next).startCommand(0, 1);
            }
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** Robolectric hands out the latest start first: this gives them in the order the app made them. */
    private static List<Intent> pending(Supplier<Intent> next) {
        List<Intent> intents = new ArrayList<>();
        for (Intent intent; (intent = next.get()) != null; ) {
            intents.add(0, intent);
        }
        return intents;
    }

    /** Runs the main looper until the condition holds; false when the time runs out first. */
    public boolean waitFor(BooleanSupplier condition, long timeoutMillis) throws Exception {
        long end = System.currentTimeMillis() + timeoutMillis;
        while (true) {
            pump();
            if (condition.getAsBoolean()) {
                return true;
            }
            if (System.currentTimeMillis() > end) {
                return false;
            }
            Thread.sleep(20);
        }
    }

    @Override
    public void close() throws Exception {
        for (int i = activities.size() - 1; i >= 0; i--) {
            if (!activities.get(i).get().isDestroyed()) {
                activities.get(i).pause().stop().destroy();
            }
        }
        if (GoBackend.VpnService.getVpnService() != null) {
            vpn.destroy();
        }
        gui.destroy();
        shadowOf(Looper.getMainLooper()).idle();
        GlobalContext.INSTANCE.stopKoin();
    }
}
