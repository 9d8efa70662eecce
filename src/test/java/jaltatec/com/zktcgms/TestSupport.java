package jaltatec.com.zktcgms;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.IntentFilter;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.provider.DocumentsContract;

import org.robolectric.RuntimeEnvironment;

import java.util.function.BooleanSupplier;

import jaltatec.com.zktcgms.Utils.AppConfigUtil;
import jaltatec.com.zktcgms.entities.UserProfile;
import jaltatec.com.zktcgms.entities.httpEntities.ZionError;
import jaltatec.com.zktcgms.models.UserProfileModelImpl;
import stubs.backend.BackendServer;

/** The backend stand-in on 127.0.0.1 for every test, and waiting for the app's network calls. */
public final class TestSupport {
    private static BackendServer server;

    private TestSupport() {
    }

    /** Starts the stand-in once and points this test's app at it (each test has a fresh app). */
    public static synchronized BackendServer backend() {
        if (server == null) server = BackendServer.start(0);
        AppConfigUtil.setServerUrl(RuntimeEnvironment.getApplication(), server.baseUrl());
        try { // FileProvider caches the first test's file roots; each test has new ones
            java.lang.reflect.Field cache = android.support.v4.content.FileProvider.class.getDeclaredField("sCache");
            cache.setAccessible(true);
            ((java.util.Map<?, ?>) cache.get(null)).clear();
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
        return server;
    }

    /** Idles the main looper until the condition holds (callbacks of Retrofit land there). */
    public static void waitFor(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return;
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out waiting for " + what);
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** A documents provider that holds no file: opening a document fails, as for a deleted one. */
    public static class GoneDocuments extends ContentProvider {
        @Override public boolean onCreate() { return true; }
        @Override public Cursor query(Uri u, String[] p, String s, String[] a, String o) { return null; }
        @Override public String getType(Uri u) { return null; }
        @Override public Uri insert(Uri u, ContentValues v) { return null; }
        @Override public int delete(Uri u, String s, String[] a) { return 0; }
        @Override public int update(Uri u, ContentValues v, String s, String[] a) { return 0; }
    }

    /** A picture of {@link GoneDocuments}, as the gallery hands it over. */
    public static Uri goneDocument() {
        Application app = RuntimeEnvironment.getApplication();
        ProviderInfo docs = new ProviderInfo();
        docs.authority = "gone.documents";
        docs.packageName = app.getPackageName();
        docs.name = GoneDocuments.class.getName();
        shadowOf(app.getPackageManager()).addOrUpdateProvider(docs);
        shadowOf(app.getPackageManager()).addIntentFilterForProvider(new ComponentName(docs.packageName, docs.name),
                new IntentFilter(DocumentsContract.PROVIDER_INTERFACE));
        return DocumentsContract.buildDocumentUri(docs.authority, "gone.png");
    }

    /** A new account on the stand-in, logged in through the app's own model. */
    public static UserProfile loginNewUser(String phone) {
        backend().addUser(phone, "secret1");
        final ZionError[] result = new ZionError[1];
        UserProfile profile = new UserProfile(phone, "secret1");
        new UserProfileModelImpl(e -> result[0] = e).login(profile);
        waitFor("login", () -> result[0] != null);
        assertEquals(result[0].getDescription(), 0, result[0].getCode());
        return AppConfigUtil.getUSERPROFILE();
    }
}
