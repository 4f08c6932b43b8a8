package tw.com.velvetor.ezlock.model;

/**
 * One row of the passcode table.
 */
public class Passcode {

    private String code;

    public Passcode() {
    }

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }
}
