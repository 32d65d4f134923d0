package br.com.fendenor.mksac.helper;

import static br.com.fendenor.mksac.AppHost.runTasks;
import static br.com.fendenor.mksac.WebrunStandIn.TOKEN;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;

import br.com.fendenor.mksac.AppHost;
import br.com.fendenor.mksac.WebrunStandIn;
import br.com.fendenor.mksac.activity.MainActivity;
import br.com.fendenor.mksac.geofences.Constants;

import com.google.android.gms.location.Geofence;
import com.google.android.gms.maps.model.LatLng;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.acra.ACRA;
import org.acra.ReportField;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class WebrunConnectorTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private WebrunStandIn server;

    private WebrunConnector connector(String zonesFile, String token) throws Exception {
        server = new WebrunStandIn(zonesFile);
        AppHost.storePreferences(app, server.url + "/mk", server.url, token);
        return new WebrunConnector(app);
    }

    private WebrunConnector connector() throws Exception {
        return connector("stubs/zones.json", TOKEN);
    }

    @After
    public void stopServer() {
        server.close();
    }

    @Test
    public void associaFaceIsTrueOnlyWhenTheLinkIsRecorded() throws Exception {
        WebrunConnector connector = connector();
        assertTrue(connector.associaFace("Maria", "fb-token", "http://example.com/maria.jpg", "1001", "maria@example.com"));
        assertEquals("associacao {\"id_face\": \"1001\", \"nome_facebook\": \"Maria\", \"token_facebook\": \"fb-token\", "
                + "\"path_url_img\": \"http://example.com/maria.jpg\", \"email\": \"maria@example.com\"}", server.nextLine());
        // With an empty image path and an empty id, associaFace returns false.
        assertFalse(connector.associaFace("Maria", "fb-token", "", "", "maria@example.com"));
    }

    @Test
    public void entrouZonaIsRecorded() throws Exception {
        WebrunConnector connector = connector();
        // entrouZonaInformarMK works in a background task, so runTasks waits for it before the
        // line is read.
        runTasks(() -> connector.entrouZonaInformarMK("2", "E"));
        assertEquals("divulgado {\"cod\": \"2\", \"operacao\": \"E\"}", server.nextLine());
    }

    @Test
    public void callMeToastsTheAnswerOfTheCallMeServer() throws Exception {
        WebrunConnector connector = connector();
        Activity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // callMeExecute shows its result as a Toast over the given Activity; the success text is
        // the call-me server's answer.
        runTasks(() -> connector.callMeExecute(activity, "84999990000"));
        assertEquals("Solicitação enviada com sucesso.", ShadowToast.getTextOfLatestToast());
        assertEquals("ligacao {\"dst\": \"84999990000\", \"sys\": \"UR0\", \"ordem_solicitacao\": \"MKMOBILE\"}",
                server.nextLine());

        // An empty phone number gives the failure Toast.
        runTasks(() -> connector.callMeExecute(activity, ""));
        assertEquals("Falha ao tentar contactar a central.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void zonesRefillLandmarksTableAndGeofences() throws Exception {
        WebrunConnector connector = connector();
        // The stale entry shows that the map is cleared and refilled, not only added to.
        Constants.BAY_AREA_LANDMARKS.put("antiga", new LatLng(0, 0));
        List<Geofence> geofences = new ArrayList<>();
        runTasks(() -> connector.obterZonaWIFI(geofences));

        Set<String> ids = Set.of("loja-centro", "hotspot-praca", "hotspot-rodoviaria");
        // The ids from the zone list must replace the stale key exactly.
        assertEquals(ids, Constants.BAY_AREA_LANDMARKS.keySet());
        // A delta of 0 demands the exact double parsed from the zone list.
        assertEquals(-35.2050, Constants.BAY_AREA_LANDMARKS.get("hotspot-praca").longitude, 0);
        assertEquals(3, geofences.size());
        for (Geofence geofence : geofences) {
            assertTrue(ids.contains(geofence.getRequestId()));
        }
        try (SQLiteDatabase db = new DatabaseHelper(app).getReadableDatabase()) {
            // Rows are ordered by cod as text; zones without an ad link or ssid show those fields
            // as empty segments, as in hotspot-praca||MK-Praca|2.
            assertEquals("loja-centro|http://example.com/promocao||1;hotspot-praca||MK-Praca|2;hotspot-rodoviaria||MK-Rodoviaria|3",
                    DatabaseUtils.stringForQuery(db, "SELECT group_concat(id || '|' || link_anuncio || '|' || ssid "
                            + "|| '|' || cod, ';') FROM (SELECT * FROM zona ORDER BY cod)", null));
        }
    }

    @Test
    public void zoneWithoutAHotspotKeyIsReportedToAcra() throws Exception {
        File zones = File.createTempFile("zones", ".json");
        zones.deleteOnExit();
        // This zone lacks the hotspot keys, so parsing it throws; the exception is expected to
        // reach ACRA instead of the caller, and no geofence is added.
        Files.writeString(zones.toPath(), "[{\"ID\": \"sem-ssid\", \"cod\": \"9\", \"latitude\": 1, \"longitude\": 2}]");
        WebrunConnector connector = connector(zones.getPath(), TOKEN);
        BlockingQueue<String> reports = new LinkedBlockingQueue<>();
        // Replaces ACRA's report sender so that each report's stack trace goes into the queue for
        // the assertion.
        ACRA.getErrorReporter().setReportSender((context, report) -> reports.add(report.getProperty(ReportField.STACK_TRACE)));
        List<Geofence> geofences = new ArrayList<>();

        runTasks(() -> connector.obterZonaWIFI(geofences));
        // poll waits up to 10 s; if no report arrives, startsWith throws NullPointerException
        // instead of failing an assertion.
        assertTrue(reports.poll(10, TimeUnit.SECONDS).startsWith("org.json.JSONException"));
        assertTrue(geofences.isEmpty());
    }

    @Test
    public void tokenIsClearedByLogOutAndByA403() throws Exception {
        WebrunConnector connector = connector();
        assertTrue(connector.isLogged());
        // logOut clears the stored token, so a new connector over the same preferences is logged
        // out as well.
        connector.logOut();
        assertFalse(connector.isLogged());
        assertFalse(new WebrunConnector(app).isLogged());

        AppHost.storePreferences(app, server.url + "/mk", server.url, "token-desconhecido");
        WebrunConnector stranger = new WebrunConnector(app);
        assertFalse(stranger.associaFace("Maria", "fb-token", "", "1001", ""));
        assertFalse(stranger.isLogged());
        assertFalse(new WebrunConnector(app).isLogged());
    }

    @Test
    public void withoutAServerUrlAFlowFailsWithoutARequest() throws Exception {
        WebrunConnector connector = connector();
        // The server URL is removed after the connector was built and the flow still fails, so the
        // connector reads the URL on each call.
        AppHost.storePreferences(app, null, server.url, TOKEN);
        assertFalse(connector.associaFace("Maria", "fb-token", "", "1001", ""));
        assertNull(server.nextLine(1000));
    }
}
