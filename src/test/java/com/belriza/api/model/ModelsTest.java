/*
 * Builds CampaignInfo, AppInfo and TestMachinesResponse from hand-made JSON and checks how each
 * one reads it. Creatives are chosen by the device's form factor together with the requested
 * orientation. Roll types are read as enum positions, with NONE for values out of range. An app's
 * orientation in degrees decides landscape. Test machines are gathered per datacenter. The
 * creative test changes the Robolectric screen qualifiers partway through, so its later assertions
 * depend on running after the phone ones.
 */
package com.belriza.api.model;

import static org.junit.Assert.*;

import com.belriza.sdk.Config;
import com.belriza.util.JSONWrapper;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ModelsTest {

    /**
     * Only the two fields that creative lookup and asset keys read here.
     */
    static JSONObject creative(String type, String url) throws Exception {
        return new JSONObject().put("creative_type", type).put("image_url", url);
    }

    static CampaignInfo campaign(JSONObject data) {
        return new CampaignInfo(new JSONWrapper(data));
    }

    @Test
    public void creativesAreKeyedByCampaignAndMatchedByDeviceAndOrientation() throws Exception {
        // The creatives object is keyed by arbitrary ids; only the creative_type inside each entry
        // decides matching.
        CampaignInfo info = campaign(new JSONObject().put("campaign_id", 42).put("creatives", new JSONObject()
                .put("1", creative("phone_portrait", "p.png"))
                .put("2", creative("phone_landscape", "l.png"))
                .put("3", creative("tablet_landscape", "t.png"))));
        assertEquals(3, info.getCreatives().size());
        // The asset key joins campaign id and creative type: 42 with phone_landscape gives
        // "campaign_42_phone_landscape_img".
        assertEquals("campaign_42_phone_landscape_img", info.getCreativeByOrientation(Config.Orientation.LANDSCAPE).getAssetKey());
        assertEquals("p.png", info.getCreativeByOrientation(Config.Orientation.PORTRAIT).getImageURL());

        // sw600dp makes Config.getFormFactor report "tablet", so lookups now match tablet_ types;
        // there is no tablet_portrait, hence the null below.
        RuntimeEnvironment.setQualifiers("sw600dp-w900dp-h600dp");
        assertEquals("t.png", info.getCreativeByOrientation(Config.Orientation.LANDSCAPE).getImageURL());
        assertNull(info.getCreativeByOrientation(Config.Orientation.PORTRAIT));
        assertEquals("tablet", Config.getFormFactor());
    }

    @Test
    public void rollTypesAreOrdinalsWithNoneAsFallback() throws Exception {
        // 2 maps to BLURRED_APP for the preroll and BUTTON for the postroll, the enum constants at
        // position 2.
        CampaignInfo info = campaign(new JSONObject().put("preroll_type", 2).put("postroll_type", 2));
        assertEquals(CampaignInfo.PrerollType.BLURRED_APP, info.getPrerollType());
        assertEquals(CampaignInfo.PostrollType.BUTTON, info.getPostrollType());
        // 5 lies past the PrerollType constants and falls back to NONE; with no postroll_type,
        // hasPostroll is false while the tappable and store-button flags default to true.
        CampaignInfo unknown = campaign(new JSONObject().put("preroll_type", 5));
        assertEquals(CampaignInfo.PrerollType.NONE, unknown.getPrerollType());
        assertFalse(unknown.hasPostroll());
        assertTrue(unknown.isTappableCreative());
        assertTrue(unknown.shouldDisplayStoreButton());
    }

    @Test
    public void appsAndIcons() throws Exception {
        // An orientation of 90 degrees counts as landscape, and 180 does not; the icon key comes
        // from app id 7.
        AppInfo app = new AppInfo(new JSONWrapper(new JSONObject().put("id", 7).put("orientation", 90)
                .put("icon", new JSONObject().put("url", "i.png"))));
        assertTrue(app.isLandscape());
        assertEquals("app_7_icon", app.getIcon().getAssetKey());
        assertEquals("i.png", app.getIcon().getURL());
        // Without an icon object, getIcon returns null rather than an empty icon.
        AppInfo upsideDown = new AppInfo(new JSONWrapper(new JSONObject().put("orientation", 180)));
        assertFalse(upsideDown.isLandscape());
        assertNull(upsideDown.getIcon());
    }

    @Test
    public void testMachinesPerDatacenterUntilABadEntry() throws Exception {
        // Each datacenter key maps to an array of host/port objects; each becomes a machine tagged
        // with that key, in array order.
        JSONObject data = new JSONObject()
                .put("eu", new JSONArray().put(new JSONObject().put("host", "a").put("port", 1))
                        .put(new JSONObject().put("host", "b").put("port", 2)));
        TestMachinesResponse machines = new TestMachinesResponse(new ServerResponse(data));
        assertEquals(2, machines.getTestMachines().size());
        assertEquals("eu", machines.getTestMachines().get(1).getDatacenter());
        assertEquals(2, machines.getTestMachines().get(1).getPort());

        // A "us" entry with no host adds nothing, and the two "eu" machines are still returned.
        data.put("us", new JSONArray().put(new JSONObject().put("port", 3)));
        assertEquals(2, new TestMachinesResponse(new ServerResponse(data)).getTestMachines().size());
    }
}
