// Stand-in of the platform's kd.bos API, not the real platform: multilingual text, one language here.
package kd.bos.dataentity.entity;

public class LocaleString {

    private String value;

    public LocaleString(String value) {
        this.value = value;
    }

    public void setLocaleValue(String value) {
        this.value = value;
    }

    @Override
    public String toString() {
        return value;
    }
}
