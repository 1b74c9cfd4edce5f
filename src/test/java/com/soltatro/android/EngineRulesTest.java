/*
 * Tests the engine services through their raw Binder protocol, the EngineClient wrapper over them,
 * and the configs that Configs and ProtocolProfiles build for them. call() marshals a transaction
 * the way the engine reads it: interface token, then for START the config, a directory, an owner
 * binder, a presence flag and an optional descriptor; STATUS and START reply with an int and STOP
 * replies with none. Host.install prepares the stub engine host the services run on.
 */
package com.soltatro.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.os.Parcel;
import android.os.ParcelFileDescriptor;

import com.soltatro.android.stubs.Host;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class EngineRulesTest {
    /**
     * The smallest config the xray engine accepts: one SOCKS inbound on loopback.
     */
    static final String SOCKS = "{\"inbounds\":[{\"protocol\":\"socks\",\"listen\":\"127.0.0.1\"}]}";

    /** An owner whose death the test can cause. */
    static final class Owner extends Binder {
        final List<DeathRecipient> deaths = new ArrayList<>();
        @Override public void linkToDeath(DeathRecipient recipient, int flags) { deaths.add(recipient); }
        @Override public boolean unlinkToDeath(DeathRecipient recipient, int flags) { return deaths.remove(recipient); }
    }

    static IBinder engine(Class<? extends ProtocolEngine> type) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), type);
        // The binder returned by onBind of a Robolectric-built service in this process.
        return Robolectric.buildService(type, intent).create().get().onBind(intent);
    }

    static int call(IBinder engine, int code, String config, IBinder owner, ParcelFileDescriptor fd) throws Exception {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        data.writeInterfaceToken(ProtocolEngine.DESCRIPTOR);
        if (code == ProtocolEngine.START) {
            data.writeString(config);
            data.writeString("/tmp");
            data.writeStrongBinder(owner);
            // Presence flag written before the optional descriptor, 0 when none follows.
            data.writeInt(fd == null ? 0 : 1);
            if (fd != null) fd.writeToParcel(data, 0);
        }
        engine.transact(code, data, reply, 0);
        // Rethrows any exception the engine wrote into the reply, so protocol errors fail the
        // test.
        reply.readException();
        int value = code == ProtocolEngine.STOP ? 0 : reply.readInt();
        data.recycle();
        reply.recycle();
        return value;
    }

    @Test
    public void theEngineRefusesBadStartsAndStopsWhenItsOwnerDies() throws Exception {
        Host.install();
        IBinder xray = engine(XrayEngineService.class);
        Owner owner = new Owner();
        assertEquals(1, call(xray, ProtocolEngine.START, null, owner, null));
        // One character over 128 KiB is refused just like a null config.
        assertEquals(1, call(xray, ProtocolEngine.START, "x".repeat(131073), owner, null));
        assertEquals("no callback", 1, call(xray, ProtocolEngine.START, SOCKS, null, null));
        ParcelFileDescriptor[] pipe = ParcelFileDescriptor.createPipe();
        // The xray engine refuses a descriptor, since it serves only a SOCKS port.
        assertEquals("xray takes no TUN", 1, call(xray, ProtocolEngine.START, SOCKS, owner, pipe[0]));
        pipe[0].close();
        pipe[1].close();
        assertEquals("the engine refuses what it can't run", 1, call(xray, ProtocolEngine.START, "{}", owner, null));
        assertEquals(0, call(xray, ProtocolEngine.STATUS, null, null, null));
        assertEquals(0, call(xray, ProtocolEngine.START, SOCKS, owner, null));
        // STATUS reads 0 before a successful start and 1 after it.
        assertEquals(1, call(xray, ProtocolEngine.STATUS, null, null, null));
        // The death of the owner that started the engine stops it, as the next STATUS shows.
        owner.deaths.get(0).binderDied();
        assertEquals(0, call(xray, ProtocolEngine.STATUS, null, null, null));
        assertEquals("the box engine needs the TUN", 1, call(engine(BoxEngineService.class), ProtocolEngine.START,
            Configs.boxForSocks(1080, "u", "p"), owner, null));
    }

    @Test
    public void theClientRefusesAnEngineInItsOwnProcessAndClosesAfterAFailedStart() throws Exception {
        Host.install();
        Application app = RuntimeEnvironment.getApplication();
        EngineClient client = new EngineClient(app, XrayEngineService.class, fd -> true, () -> {});
        EngineClient.StartFailure failure = assertThrows(EngineClient.StartFailure.class,
            () -> client.start("{}", "/tmp", null));
        // A start refused with status 1 surfaces as StartFailure carrying that status.
        assertEquals(1, failure.status);
        // After a failed start the client is closed, so any further start throws.
        assertThrows(IllegalStateException.class, () -> client.start(SOCKS, "/tmp", null));

        EngineClient running = new EngineClient(app, XrayEngineService.class, fd -> true, () -> {});
        running.start(SOCKS, "/tmp", null);
        assertEquals(SOCKS, Host.engineConfig("xray"));
        running.close();
        // Closing the client stops the engine and clears the config the host holds.
        assertEquals("closing stops the engine", "", Host.engineConfig("xray"));

        Intent intent = new Intent(app, XrayEngineService.class);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent,
            new ComponentName(app, XrayEngineService.class), engine(XrayEngineService.class));
        // When binding resolves to an engine in this same process, the client refuses to be built.
        IllegalStateException shared = assertThrows(IllegalStateException.class,
            () -> new EngineClient(app, XrayEngineService.class, fd -> true, () -> {}));
        assertEquals("Engine isolation missing", shared.getMessage());
    }

    static JSONObject reality() throws Exception {
        return Configs.parse("vless://id@fr.example:443?type=tcp&security=reality&pbk=k#Paris").get(0);
    }

    @Test
    public void builtConfigsRunTheTunThroughTheOutboundOrXray() throws Exception {
        JSONObject box = new JSONObject(Configs.build(reality()));
        JSONObject tun = box.getJSONArray("inbounds").getJSONObject(0);
        assertEquals("tun", tun.getString("type"));
        assertEquals(1400, tun.getInt("mtu"));
        assertEquals("172.19.0.1/30", tun.getJSONArray("address").getString(0));
        JSONObject outbound = box.getJSONArray("outbounds").getJSONObject(0);
        assertEquals("vpn", outbound.getString("tag"));
        // Fields prefixed _kaa_ are internal and must not reach the engine config.
        assertFalse("internal fields stay out", outbound.toString().contains("_kaa_"));
        assertEquals("vpn", box.getJSONObject("route").getString("final"));

        // The box config used behind xray sends the TUN to the SOCKS port on loopback with the
        // given credentials.
        JSONObject socks = new JSONObject(Configs.boxForSocks(1080, "user", "pass")).getJSONArray("outbounds").getJSONObject(0);
        assertEquals("socks", socks.getString("type"));
        assertEquals("127.0.0.1", socks.getString("server"));
        assertEquals(1080, socks.getInt("server_port"));
        assertEquals("pass", socks.getString("password"));

        JSONObject lte = Configs.parse("vless://id@lte.example:443?type=xhttp&security=tls&path=%2Fx#LTE").get(0);
        JSONObject wrapper = new JSONObject(Configs.build(lte));
        // An XHTTP node over TLS is wrapped for the xray engine instead of being built as a box
        // config.
        assertEquals("xray", wrapper.getString("_kaa_engine"));
        JSONObject xray = new JSONObject(ProtocolProfiles.xray(wrapper.getJSONObject("node"), 1080, "user", "pass"));
        JSONObject inbound = xray.getJSONArray("inbounds").getJSONObject(0);
        assertEquals("127.0.0.1", inbound.getString("listen"));
        assertEquals("password", inbound.getJSONObject("settings").getString("auth"));
        JSONObject stream = xray.getJSONArray("outbounds").getJSONObject(0).getJSONObject("streamSettings");
        assertEquals("chrome", stream.getJSONObject("tlsSettings").getString("fingerprint"));
        assertEquals("/x", stream.getJSONObject("xhttpSettings").getString("path"));
        wrapper.getJSONObject("node").getJSONObject("tls").put("reality", new JSONObject());
        // Adding a reality block to the node makes ProtocolProfiles refuse it.
        assertThrows("XHTTP goes only over verified TLS", IllegalArgumentException.class,
            () -> ProtocolProfiles.xray(wrapper.getJSONObject("node"), 1080, "u", "p"));
        // WebSocket over TLS parses, but building it is refused.
        assertThrows(UserErrors.ArgumentFailure.class, () -> Configs.build(
            Configs.parse("vless://id@x.example:443?type=ws&security=tls#WS").get(0)));
        // Secrets are 32 characters from the URL-safe base64 alphabet.
        assertTrue(ProtocolProfiles.secret().matches("[A-Za-z0-9_-]{32}"));
    }
}
