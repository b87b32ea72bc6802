// Stand-in of the platform's kd.bos API, not the real platform: a titled list of choices offered to an AI command.
package kd.bos.ai.model;

import java.util.List;

public class SelectsModel {

    public final String title;

    public final List<SelectItem> items;

    public SelectsModel(String title, List<SelectItem> items) {
        this.title = title;
        this.items = items;
    }

    public static class SelectItem {

        public final String value;

        public final String text;

        public SelectItem(String value, String text) {
            this.value = value;
            this.text = text;
        }
    }
}
