// Stand-in for quicktime.std.movies.media.SampleDescription of QuickTime for Java (no registry serves QTJava).
package quicktime.std.movies.media;

public class SampleDescription {
    private final int mDataFormat;

    protected SampleDescription(int dataFormat) {
        mDataFormat = dataFormat;
    }

    /** The four-character code of the sample data, e.g. 'sowt'. */
    public int getDataFormat() {
        return mDataFormat;
    }

    public String toString() {
        StringBuilder sb = new StringBuilder(getClass().getSimpleName()).append("['");
        for (int shift = 24; shift >= 0; shift -= 8)
            sb.append((char)((mDataFormat >> shift) & 0xFF));
        return sb.append("']").toString();
    }
}
