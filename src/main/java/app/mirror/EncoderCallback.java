package app.mirror;

/** Told by an encoder when encoding or sending fails after start. */
public interface EncoderCallback {
    void onError(int errorCode);
}
