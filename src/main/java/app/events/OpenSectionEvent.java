package app.events;

import com.solreto.ui.MainActivity;

/**
 * Asks the main screen to switch to a section.
 */
public class OpenSectionEvent {
    private final MainActivity.Section2 section;

    public OpenSectionEvent(MainActivity.Section2 section) {
        this.section = section;
    }

    public MainActivity.Section2 getSection() {
        return section;
    }
}
