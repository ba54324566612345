package com.android.streamingengine.StreamManager;

/**
 * One clarity a player can pick: its id, the stream size (and the size used for P2P rendering),
 * frame rate and bitrate.
 */
public class ClarityInfo {
    public int clarityId;
    public int width;
    public int height;
    /**
     * This can differ from the stream size. In ClarityManager's lists, a 540-wide stream uses 544
     * for P2P.
     */
    public int widthP2P;
    public int heightP2P;
    public int fps;
    public int kbps;

    public ClarityInfo(int clarityId, int width, int height, int widthP2P, int heightP2P, int fps, int kbps) {
        this.clarityId = clarityId;
        this.width = width;
        this.height = height;
        this.widthP2P = widthP2P;
        this.heightP2P = heightP2P;
        this.fps = fps;
        this.kbps = kbps;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    public int getFps() {
        return fps;
    }

    public int getKbps() {
        return kbps;
    }

    /**
     * Omits the P2P size.
     */
    @Override
    public String toString() {
        return "{" + clarityId + ":" + width + "x" + height + "@" + fps + "," + kbps + "kbps}";
    }
}
