/*
 * Stores the given campaign id in a static volatile field and does nothing else with it.
 */
package mobpartner.ad.sdk;

/**
 * Stand-in for the MobPartner ad SDK, an ad service that cannot be had here. It keeps the
 * campaign id the game's settings give, as the SDK is asked to, and shows no ads.
 */
public class MobPartnerSDK {

    private static volatile String sCampaignId;

    public static void setmCampainID(String campaignId) {
        sCampaignId = campaignId;
    }
}
