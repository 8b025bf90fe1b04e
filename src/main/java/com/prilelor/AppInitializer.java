/*
 * Holds process-wide service singletons and server settings, and sets them up once through
 * initApp. Class loading creates each service, and the config, preference and store objects come
 * from factories that are given the result of markContextRequired. initApp validates its
 * arguments, attaches the context to each store and initializes the config with the id, key and
 * version. It then switches to the application context, starts the session and lifecycle helpers
 * and reloads the server and mail settings from shared preferences.
 */
package com.prilelor;

import android.content.Context;
import android.content.SharedPreferences;

import com.prilelor.config.ConfigFactory;
import com.prilelor.base.ServiceBase;
import com.prilelor.http.HttpClient;
import com.prilelor.data.DiagDataManager;
import com.prilelor.session.store.LifecycleHandler;
import com.prilelor.session.store.SessionHolder;
import com.prilelor.services.cache.ApiService;
import com.prilelor.services.cache.PreferencesStore;
import com.prilelor.services.cache.ServiceFactory;
import com.prilelor.services.codes.DiagFiles;
import com.prilelor.services.codes.SessionService;
import com.prilelor.services.codes.VehiclePrefs;
import com.prilelor.services.codes.VehiclePrefsFactory;
import com.prilelor.services.feedback.SuggestionUploader;
import com.prilelor.services.logs.CrashLogService;
import com.prilelor.services.mail.MailService;
import com.prilelor.services.registration.SnListStore;
import com.prilelor.services.registration.SnManager;
import com.prilelor.services.registration.SnPreferences;
import com.prilelor.services.registration.SnPreferencesFactory;
import com.prilelor.services.registration.StoreFactory;
import com.prilelor.services.user.PrefsFactory;
import com.prilelor.services.user.UserManager;
import com.prilelor.services.user.UserPrefs;

import java.util.Map;

public final class AppInitializer {
    /**
     * Each call to markContextRequired sets this to true, and the field initializers below make
     * those calls during class loading, so it is true before initApp runs.
     */
    private static Boolean contextRequired;
    public static final HttpClient fileStore = new HttpClient();
    public static final UserManager userService = UserManager.getInstance();
    public static final SnManager sessionManager = SnManager.getInstance();
    public static final SuggestionUploader suggestionUploader = SuggestionUploader.getInstance();
    public static final MailService mailService = MailService.configure();
    public static final SessionService storageService = SessionService.getInstance();
    public static final DiagFiles networkService = DiagFiles.getInstance();
    public static final DiagDataManager diagLogService = DiagDataManager.getInstance();
    public static final UpdateHelper updateHelper = UpdateHelper.getInstance();
    public static final CrashLogService crashLogService = CrashLogService.getInstance();
    public static final ApiService apiService = ApiService.getInstance();
    private static boolean debugMode = false;
    /**
     * These are defaults; of the three URLs, initApp reloads only primaryServerUrl from saved
     * settings.
     */
    public static String primaryServerUrl = "http://203.0.113.10/webapi/";
    public static String secondaryServerUrl = "http://api-west.example/webapi/";
    public static String fallbackServerUrl = "http://api-backup.example:8080/webapi/";
    public static String appVersion = "MDX36";
    /**
     * Set only at the end of a successful initApp, so a call that throws can be repeated, while
     * calls after success do nothing.
     */
    public static boolean initialized = false;
    private static final ServiceBase appConfig = ConfigFactory.create(markContextRequired());
    public static final SnPreferences dataService = SnPreferencesFactory.create(markContextRequired());
    public static final UserPrefs userPrefs = PrefsFactory.create(markContextRequired());
    public static final SnListStore dataProvider = StoreFactory.createStore(markContextRequired());
    public static final VehiclePrefs vehiclePrefs = VehiclePrefsFactory.create(markContextRequired());
    public static final PreferencesStore cacheServiceInstance = ServiceFactory.create(markContextRequired());

    public static void initApp(Object context, String application_id, String api_key, String appVersion ) {
        if (!initialized) {
            // markContextRequired always returns true, so a null context is rejected on every call
            // made before initialization.
            if (markContextRequired() && context == null) {
                throw new IllegalArgumentException("Context cannot be null. Use Backendless.initApp( Context context, String applicationId," +
                        " String secretKey, String version ) for proper initialization.");
            }
            // Empty strings are rejected like nulls for the id, the key and the version.
            if (application_id == null || application_id.equals("")) {
                throw new IllegalArgumentException("Application id cannot be null");
            }

            if (api_key == null || api_key.equals("")) {
                throw new IllegalArgumentException("Secret key cannot be null");
            }

            if (appVersion == null || appVersion.equals("")) {
                throw new IllegalArgumentException("Version cannot be null");
            }

            // The config is attached before it is initialized, and every store receives the
            // caller's context, not the application context obtained below.
            appConfig.attach(context);
            appConfig.init(application_id, api_key, appVersion);
            dataService.attach(context);
            userPrefs.attach(context);
            dataProvider.attach(context);
            vehiclePrefs.attach(context);
            cacheServiceInstance.attach(context);

            ConfigKeys.init();

            if (contextRequired) {
                // From here on, the session and lifecycle helpers and the settings lookup use the
                // application context instead of the caller's.
                context = ((Context)context).getApplicationContext();
                SessionHolder.getInstance().init((Context) context);
                LifecycleHandler.getInstance().init((Context) context);
                SharedPreferences settings = ((Context) context).getSharedPreferences("JalbenorSettingsInfo", Context.MODE_PRIVATE);
                // Saved values replace the defaults only when present, and MailService.configure
                // is called again after the host and port may have changed.
                primaryServerUrl = settings.getString("ServerUrl", primaryServerUrl);
                MailService.smtpHost = settings.getString("SmtpHost", MailService.smtpHost);
                MailService.smtpPort = settings.getString("SmtpPort", MailService.smtpPort);
                MailService.configure();
            }

            // A non-empty stored session token is copied into config storage under the user token
            // key; the cast expects the stored value to be a String or null.
            String userToken = (String) SessionHolder.getInstance().getStore().getValue();
            if (userToken != null && !userToken.equals("")) {
                ConfigKeys.getStorage().put(ConfigKeys.ConfigKey.USER_TOKEN_KEY, userToken);
            }

            initialized = true;
        }
    }

    /**
     * Setting and returning true lets each field initializer pass the flag to its factory and
     * leaves contextRequired true.
     */
    public static boolean markContextRequired() {
        contextRequired = true;
        return contextRequired;
    }

    public static String getApplicationId() {
        // appConfig is final and set during class loading, so this check fails only if the factory
        // returned null.
        if (appConfig == null)
            throw new IllegalStateException("Backendless application was not initialized");

        return appConfig.getApplicationId();
    }

    public static String getSecretKey() {
        if (appConfig == null)
            throw new IllegalStateException("Backendless application was not initialized");

        return appConfig.getSecretKey();
    }

    protected static Map<String, String> getDefaultHeaders() {
        if (appConfig == null)
            throw new IllegalStateException("Backendless application was not initialized");

        return appConfig.getHeaders();
    }
}
