/*
 * Holds application-wide service objects in static fields behind one INSTANCE, so any code can
 * reach the same objects without passing them along. Each setter stores its argument in the
 * matching static field and replaces any earlier value, with no null check. The private
 * constructor keeps INSTANCE the only object.
 */
package app.usecase;

import app.analytics.Analytics;
import app.repository.RepositoryHolder;
import app.reporting.Reporter;
import kotlin.jvm.functions.Function1;
import context.ContextHolder;
import app.config.Config;
import app.session.Session;
import app.scheduler.Scheduler;
import app.network.AuthStore;
import app.network.HttpClient;
import app.network.TokenStore;
import usecases.ConfigUseCase;
import usecases.ReportUseCase;
import app.notify.Notifier;
import app.data.DataSource;

/*
 * Dependency manager of the whole application, holding a single instance of each dependency
 *
 * */
public final class AppDependencies {
    /**
     * The setters are instance methods but write static fields, so calls go through INSTANCE while
     * the stored values are shared by the whole process.
     */
    public static final AppDependencies INSTANCE = new AppDependencies();

    public void setCacheStore(ContextHolder cacheStore) {
        AppDependencies.cacheStore = cacheStore;
    }

    public void setHttpClient(HttpClient httpClient) {
        AppDependencies.httpClient = httpClient;
    }

    public void setAuthStore(AuthStore authStore) {
        AppDependencies.authStore = authStore;
    }

    public void setLogger(RepositoryHolder logger) {
        AppDependencies.logger = logger;
    }

    public void setNotifier(Notifier notifier) {
        AppDependencies.notifier = notifier;
    }

    /**
     * preferences holds a ConfigUseCase and settings a ReportUseCase; the field types, not the
     * names, decide what is stored.
     */
    public void setPreferences(ConfigUseCase preferences) {
        AppDependencies.preferences = preferences;
    }

    public void setConfig(Config config) {
        AppDependencies.config = config;
    }

    public void setDataSource(DataSource dataSource) {
        AppDependencies.dataSource = dataSource;
    }

    public void setAnalytics(Analytics analytics) {
        AppDependencies.analytics = analytics;
    }

    public void setReporter(Reporter reporter) {
        AppDependencies.reporter = reporter;
    }

    public void setScheduler(Scheduler scheduler) {
        AppDependencies.scheduler = scheduler;
    }

    public void setTokenStore(TokenStore tokenStore) {
        AppDependencies.tokenStore = tokenStore;
    }

    public void setSession(Session session) {
        AppDependencies.session = session;
    }

    public void setSettings(ReportUseCase settings) {
        AppDependencies.settings = settings;
    }

    /**
     * Each field is null until its setter is called, and nothing in this class checks that setup
     * ran before use; the order of setter calls does not matter, since each setter writes only its
     * own field.
     */
    private static ContextHolder cacheStore;
    private static HttpClient httpClient;
    private static AuthStore authStore;
    private static RepositoryHolder logger;
    private static Notifier notifier;
    private static ConfigUseCase preferences;
    private static Config config;
    private static DataSource dataSource;
    private static Analytics analytics;
    private static Reporter reporter;
    private static Scheduler scheduler;
    private static TokenStore tokenStore;
    private static Session session;
    private static ReportUseCase settings;

    /**
     * Private, so INSTANCE, created when the class is initialized, stays the only object.
     */
    private AppDependencies() {
    }



    /*
    Non null check for use case references
*/
    private final static Function1<UseCase, UseCase> nonNullCheck = NonNullCheck.INSTANCE;


}
