/*
 * Pairs two strings taken from a fetched AppInfo. Both are set once in the constructor and only
 * read afterwards.
 */
package jsk.studio.photoblender;

/**
 * One banner of the exit screen's ad dialog: name holds the banner's image link, url its store link.
 */
public class AppSummary {
    private String name;
    private String url;

    public AppSummary(String name, String url) {
        this.name = name;
        this.url = url;
    }

    public String getName() {
        return name;
    }

    public String getUrl() {
        return url;
    }
}
