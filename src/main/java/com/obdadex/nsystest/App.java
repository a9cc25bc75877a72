/*
 * Sets up the application at start-up. onCreate first publishes this instance as a static
 * singleton, then starts logging, loads or creates the persisted Results, makes a fresh
 * Configuration, and finally builds the component graph in setupComponents and registers it in
 * AppDependencies.INSTANCE. Other code reads the shared Results, Configuration, session id,
 * running flag and lazily built MicTester through the singleton. It is usable only between
 * onCreate and onTerminate.
 */
package com.obdadex.nsystest;

import android.content.Context;
import android.content.SharedPreferences;
import android.provider.Settings;

import com.obdadex.nsystest.model.Configuration;
import com.obdadex.nsystest.model.Results;
import com.obdadex.nsystest.robo_compatible.remote_logging.data.model.DeviceInfo;

import app.analytics.Analytics;
import app.analytics.ResultRepository;
import app.base.BaseApplication;
import app.config.Config;
import context.ContextHolder;
import app.data.DataSource;
import app.hwtest.MicTester;
import logging.AppLog;
import app.logging.LogDataSource;
import app.logging.LogRepository;
import app.network.AuthStore;
import app.network.HttpClient;
import app.network.TokenStore;
import app.notify.Notifier;
import app.preferences.PreferenceRepository;
import app.preferences.PreferenceStore;
import app.repository.RepositoryHolder;
import app.reporting.Reporter;
import app.resources.AppContextSource;
import app.resources.ResourceRepository;
import app.scheduler.FileStorage;
import app.scheduler.Scheduler;
import app.scheduler.StateRepository;
import app.session.Session;
import app.session.SessionFormatter;
import app.session.SessionRecorder;
import app.session.SessionStore;
import app.session.io.CounterSource;
import app.session.io.DeviceClock;
import app.session.io.IdGenerator;
import app.session.io.TimeSource;
import app.settings.SettingsRepository;
import app.settings.SettingsSource;
import app.usecase.AppDependencies;
import usecases.ConfigUseCase;
import usecases.ReportUseCase;

import java.text.SimpleDateFormat;
import java.util.Locale;

public class App extends BaseApplication {

    /**
     * Set in onCreate and cleared in onTerminate, so getInstance returns null outside that window;
     * Results.getFile dereferences it directly.
     */
    private static App instance;

    public static App getInstance() {
        return instance;
    }

    /**
     * Built on the first getMicTester call; stopMicTester stops it but keeps the reference, so
     * later calls return the same stopped tester.
     */
    private MicTester micTester;
    /**
     * Starts true and changes only through setRunning; the field is not synchronized, unlike
     * sessionId.
     */
    private boolean running = true;
    private Results results;
    private Configuration configuration;
    private String sessionId;

    /**
     * Builds each component from ones created earlier, so the construction order matters. For
     * example, the Scheduler must exist before HttpClient, AuthStore and TokenStore, and Config
     * must exist before either FileStorage.
     */
    private void setupComponents() {
        DataSource dataSource = new DataSource(this);
        ContextHolder cache = new ContextHolder(this);
        AppDependencies dep = AppDependencies.INSTANCE;
        dep.setDataSource(dataSource);
        dep.setCacheStore(cache);
        // The ANDROID_ID string becomes the DeviceInfo that the log data source is built with.
        String deviceId = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
        DeviceInfo deviceInfo = new DeviceInfo(deviceId);
        // Day-precision format for the log data source; the session formatter below gets its own
        // millisecond-precision instance, so the two consumers never share a formatter.
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
        LogDataSource logDataSource = new LogDataSource(deviceInfo, dateFormat);
        LogRepository repository = new LogRepository(logDataSource);
        SessionStore sessionStore = new SessionStore(repository);
        SimpleDateFormat sessionFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.getDefault());
        SessionFormatter sessionFormatter = new SessionFormatter(sessionFormat);

        TimeSource timeSource = new TimeSource();
        DeviceClock deviceClock = new DeviceClock();
        CounterSource counterSource = new CounterSource();
        IdGenerator idGenerator = new IdGenerator();

        SessionRecorder sessionRecorder = new SessionRecorder(sessionFormatter, timeSource, deviceClock, counterSource, idGenerator);
        Session session = new Session(sessionRecorder, sessionStore);

        // ReportUseCase and ConfigUseCase both wrap this single PreferenceRepository, so they read
        // and write the same private preferences file.
        SharedPreferences preferences = getBaseContext().getSharedPreferences("RoboSharedPreferences", Context.MODE_PRIVATE);
        PreferenceStore preferenceStore = new PreferenceStore(preferences);
        PreferenceRepository preferenceRepository = new PreferenceRepository(preferenceStore);
        ReportUseCase reportUseCase = new ReportUseCase(preferenceRepository);
        ConfigUseCase configUseCase = new ConfigUseCase(preferenceRepository);
        AppContextSource appContextSource = new AppContextSource(this);
        ResourceRepository resourceRepository = new ResourceRepository(appContextSource);
        RepositoryHolder logger = new RepositoryHolder(resourceRepository);

        SettingsSource settingsSource = new SettingsSource(this);
        SettingsRepository settingsRepository = new SettingsRepository(settingsSource);
        Notifier notifier = new Notifier(settingsRepository);

        Config config = new Config();
        dep.setConfig(config);
        // The two FileStorage instances share one Config but write to different files: this one
        // backs the scheduler state, the one below backs the calibration results read by
        // Analytics.
        FileStorage storage = new FileStorage(config, "touchScreenTestStateStorage.json", this);
        StateRepository stateRepository = new StateRepository(storage);
        Scheduler scheduler = new Scheduler(stateRepository, null);
        dep.setScheduler(scheduler);
        HttpClient httpClient = new HttpClient(notifier, scheduler);
        AuthStore authStore = new AuthStore(scheduler);
        TokenStore tokenStore = new TokenStore(scheduler);
        FileStorage calibrationStorage = new FileStorage(config, "pointsCalibrationTestResultStorage.json", this);
        ResultRepository resultRepository = new ResultRepository(calibrationStorage);
        Analytics analytics = new Analytics(resultRepository, null);
        dep.setAnalytics(analytics);
        Reporter reporter = new Reporter(analytics);

        // setSettings receives the ReportUseCase and setPreferences receives the ConfigUseCase; a
        // maintainer swapping either must keep that pairing.
        dep.setSession(session);
        dep.setSettings(reportUseCase);
        dep.setPreferences(configUseCase);
        dep.setLogger(logger);
        dep.setNotifier(notifier);
        dep.setHttpClient(httpClient);
        dep.setAuthStore(authStore);
        dep.setTokenStore(tokenStore);
        dep.setReporter(reporter);
    }

    public Configuration getConfiguration() {
        return configuration;
    }

    /**
     * Both the getter and the setter lock the instance, so a session id written on one thread is
     * visible to readers on another.
     */
    public synchronized String getSessionId() {
        return sessionId;
    }

    public MicTester getMicTester() {
        // The check and the creation are not synchronized, so concurrent first calls from two
        // threads could each build a MicTester.
        if (micTester == null) {
            micTester = new MicTester(this);
        }
        return micTester;
    }

    public boolean isRunning() {
        return running;
    }

    public Results getResults() {
        return results;
    }

    public synchronized void setSessionId(String sessionId) {
        this.sessionId = sessionId;
    }

    public void setRunning(boolean running) {
        this.running = running;
    }

    public void stopMicTester() {
        // Reads the field once into a local, so the null check and the stop call act on the same
        // object.
        MicTester tester = micTester;
        if (tester != null)
            tester.stop();
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Must run before Results.loadOrCreate, because Results.getFile reaches the cache
        // directory through App.getInstance().
        instance = this;

        AppLog.init(this);
        results = Results.loadOrCreate();
        configuration = new Configuration();
        // Runs last, after results and configuration exist, and registers every shared component
        // before onCreate returns.
        setupComponents();
    }

    @Override
    public void onTerminate() {
        super.onTerminate();
        stopMicTester();
        // Cleared after the tester is stopped; any later getInstance call returns null.
        instance = null;
    }

}
