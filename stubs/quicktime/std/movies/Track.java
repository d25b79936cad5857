// Stand-in for quicktime.std.movies.Track of QuickTime for Java (no registry serves QTJava).
package quicktime.std.movies;

import quicktime.std.movies.media.Media;

public class Track {
    private final Media mMedia;

    Track(Media media) {
        mMedia = media;
    }

    public Media getMedia() {
        return mMedia;
    }
}
