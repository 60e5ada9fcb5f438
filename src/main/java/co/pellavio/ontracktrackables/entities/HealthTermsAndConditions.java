/*
 * Builds a read-only terms-and-conditions record from a JSON object, with all parsing done in the
 * constructor. It reads id and version as ints and the text through Operations.getString, taking
 * every key from KeyParameters.
 */
package co.pellavio.ontracktrackables.entities;

import global.ontrack.utilsmodule.Operations;
import global.ontrack.utilsmodule.exceptions.WrongEntityFormatException;
import global.ontrack.utilsmodule.parameters.KeyParameters;

import org.json.JSONException;
import org.json.JSONObject;

public class HealthTermsAndConditions {

    private int id;
    private String text;
    private int version;

    public HealthTermsAndConditions(JSONObject json) throws WrongEntityFormatException {
        try {
            this.id = json.getInt(KeyParameters.General.ID_KEY.getValue());
            this.text = Operations.getString(json, KeyParameters.TermsAndConditions.TEXT_KEY.getValue());
            this.version = json.getInt(KeyParameters.Version.KEY.getValue());
        } catch (JSONException e) {
            throw new WrongEntityFormatException(e, WrongEntityFormatException.WrongEntityFormatExceptionTypes.TERMS_AND_CONDITIONS.getValue());

        }

    }

    public int getId() {
        return id;
    }

    public String getText() {
        return text;
    }

    public int getVersion() {
        return version;
    }
}
