/*
 * Notification kind identified by an id and an abbreviation, with an image URL that can be
 * replaced after construction. The string constants list the known codes, grouped by the prefix
 * before the dash.
 */
package co.pellavio.ontracktrackables.entities;

public class Notification {

    // Drive Errors
    public static final String AL_ACC = "AL-ACC";
    /**
     * Every code here is its group prefix, a dash and a short suffix, spelled like the constant
     * name with the underscore turned into a dash.
     */
    public static final String AL_GS = "AL-GS";
    public static final String AL_GPS = "AL-GPS";
    public static final String AL_GSM = "AL-GSM";
    public static final String AL_CH = "AL-CH";
    public static final String AL_ES = "AL-ES";
    public static final String AL_A = "AL-A";
    public static final String AL_V = "AL-V";

    // Other Events
    public static final String RE_HEA = "RE-HEA";
    /**
     * These are static final Strings set from literals, so they are compile-time constants copied
     * into the classes that use them. Changing a value means recompiling those classes.
     */
    public static final String RE_TR = "RE-TR";
    public static final String RE_BEH = "RE-BEH";
    public static final String RE_MF = "RE-MF";
    public static final String RE_ACC = "RE-ACC";
    public static final String RE_WR = "RE-WR";
    public static final String RE_OT = "RE-OT";

    //Stop Reports
    public static final String SR_SB = "SR-SB";
    public static final String SR_ANI = "SR-ANI";
    public static final String SR_LAN = "SR-LAN";
    public static final String SR_TUR = "SR-TUR";
    public static final String SR_BUS = "SR-BUS";
    public static final String SR_SIG = "SR-SIG";
    public static final String SR_REV = "SR-REV";
    public static final String SR_WAV = "SR-WAV";
    public static final String SR_CRO = "SR-CRO";
    public static final String SR_ISS = "SR-ISS";
    public static final String SR_DOW = "SR-DOW";
    public static final String SR_HAR = "SR-HAR";
    public static final String SR_TRE = "SR-TRE";
    public static final String SR_STR = "SR-STR";
    public static final String SR_STO = "SR-STO";
    public static final String SR_SLI = "SR-SLI";
    public static final String SR_CLO = "SR-CLO";
    public static final String SR_WOR = "SR-WOR";
    public static final String SR_LIG = "SR-LIG";
    public static final String SR_FAL = "SR-FAL";
    public static final String SR_WPA = "SR-WPA";
    public static final String SR_TDA = "SR-TDA";
    public static final String SR_POT = "SR-POT";
    public static final String SR_DAM = "SR-DAM";
    public static final String SR_TRA = "SR-TRA";
    public static final String SR_DRA = "SR-DRA";
    public static final String SR_HEI = "SR-HEI";
    public static final String SR_TRU = "SR-TRU";

    //Performance of the driver
    public static final String CH_M = "CH-M";

    //Entities events
    public static final String EV_TLV = "EV-TLV";
    /**
     * All constants in this class hold distinct strings, so each one names a single code.
     */
    public static final String EV_TIV = "EV-TIV";
    public static final String EV_TP = "EV-TP";
    public static final String EV_TND = "EV-TND";
    public static final String EV_EC = "EV-EC";
    public static final String EV_TD = "EV-TD";
    public static final String EV_RA = "EV-RA";
    public static final String EV_RF = "EV-RF";
    public static final String EV_RS = "EV-RS";
    public static final String EV_TNP = "EV-TNP";
    public static final String EV_TNV = "EV-TNV";

    //Additional incidents
    public static final String FA_AFO = "FA-AFO";
    public static final String FA_AFI = "FA-AFI";

    //External Notifications
    public static final String AN_GA = "AN-GA";

    private String id;
    private String abbreviation;
    private String imageURL;

    /**
     * Stores the three values as given with no checks, so any of them may be null.
     */
    public Notification(String id, String abbreviation, String imageURL) {
        this.id = id;
        this.abbreviation = abbreviation;
        this.imageURL = imageURL;
    }

    public String getId() {
        return id;
    }

    public String getAbbreviation() {
        return abbreviation;
    }

    public String getImageURL() {
        return imageURL;
    }

    /**
     * imageURL is the only field with a setter, so id and abbreviation stay fixed while the image
     * link can be swapped. On a shared instance, every holder sees the new link.
     */
    public void setImageURL(String imageURL) {
        this.imageURL = imageURL;
    }

}
