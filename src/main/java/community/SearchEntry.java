/*
 * Holds one search's text, integer type and date; the constructor leaves id at its default of 0.
 */
package community;

import java.util.Date;

/**
 * A row of community.db's search_history.
 */
public class SearchEntry {
    public long id;
    public String text;
    public int type;
    public Date date;

    public SearchEntry(String text, int type, Date date) {
        this.text = text;
        this.type = type;
        this.date = date;
    }
}
