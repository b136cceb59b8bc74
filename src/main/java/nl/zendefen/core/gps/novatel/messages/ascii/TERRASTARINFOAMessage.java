/*
 * The NovAtel TerraStar subscription information log (TERRASTARINFO) in ASCII form: product
 * activation code, subscription type, permission mask (hex), end day of year and year, a reserved
 * field, region restriction, and the centre latitude/longitude and radius of a local-area
 * subscription.
 */
package nl.zendefen.core.gps.novatel.messages.ascii;

import nl.zendefen.core.gps.novatel.bitfields.TerraStarSubscriptionDetailsMask;
import nl.zendefen.core.utils.Hex;

public class TERRASTARINFOAMessage extends NovatelASCIIMessage {
    
    public static final int OFFSET_PRODUCT_ACTIVATION_CODE = 0;
    public static final int OFFSET_SUBSCRIPTION_TYPE = 1;
    public static final int OFFSET_SUBSCRIPTION_PERMISSIONS = 2;
    public static final int OFFSET_SERVICE_END_DAY_OF_YEAR = 3;
    public static final int OFFSET_SERVICE_END_YEAR = 4;
    public static final int OFFSET_REGION_RESTRICTION = 6;
    public static final int OFFSET_CENTER_LATITUDE = 7;
    public static final int OFFSET_CENTER_LONGITUDE = 8;
    public static final int OFFSET_RADIUS = 9;
    
    public TERRASTARINFOAMessage(NovatelASCIIMessage source) {
        super(source);
    }
    
    public String getSubscriptionType() { return getField(OFFSET_SUBSCRIPTION_TYPE); }
    public TerraStarSubscriptionDetailsMask getSubscriptionPermissions() { return new TerraStarSubscriptionDetailsMask(Hex.decodeHexInt(getField(OFFSET_SUBSCRIPTION_PERMISSIONS))); }
    public int getServiceEndDayOfYear() { return Integer.parseInt(getField(OFFSET_SERVICE_END_DAY_OF_YEAR)); }
    public int getServiceEndYear() { return Integer.parseInt(getField(OFFSET_SERVICE_END_YEAR)); }
    public String getRegionRestriction() { return getField(OFFSET_REGION_RESTRICTION); }
}
