/*
 * Callback the host activity gets once the congress metadata update pass ends.
 */
package pl.bramevex.myconf.congressmanager;

public interface OnExtraAppMetadataFinished {

    void jobDone();
}
