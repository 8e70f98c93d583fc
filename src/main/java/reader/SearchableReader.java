package reader;

/**
 * A reader page that searches its content: MagazineReadActivity's search bar drives the current
 * one.
 */
public interface SearchableReader {

    enum SearchDirection {
        FORWARD, BACK
    }

    void search(String term, SearchDirection direction);

    void clear();
}
