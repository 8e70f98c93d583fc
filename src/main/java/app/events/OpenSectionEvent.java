package app.events;

import com.solreto.ui.MainActivity;

/**
 * Asks the main screen to switch to a section.
 */
public class OpenSectionEvent {
    private final MainActivity.Section section;

    public OpenSectionEvent(MainActivity.Section section) {
        this.section = section;
    }

    public MainActivity.Section getSection() {
        return section;
    }
}
