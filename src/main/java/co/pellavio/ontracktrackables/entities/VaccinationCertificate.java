package co.pellavio.ontracktrackables.entities;

/**
 * The user's vaccination certificate: up to two uploaded files. An empty certificate has url ""
 * (nothing attached yet) and url2 null (no second attachment), which the vaccination screen
 * relies on.
 */
public class VaccinationCertificate {

    private int id;
    private String url;
    private String url2;

    public VaccinationCertificate() {
        this.url = "";
    }

    public VaccinationCertificate(int id, String url, String url2) {
        this.id = id;
        this.url = url;
        this.url2 = url2;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getUrl2() {
        return url2;
    }

    public void setUrl2(String url2) {
        this.url2 = url2;
    }
}
