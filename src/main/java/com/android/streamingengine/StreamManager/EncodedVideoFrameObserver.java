/*
 * Dumps the encoded video that the RTC engine reports for local frames into one file, appending
 * each frame's buffer in arrival order with no framing between frames. A boolean flag gates
 * writing, so start and pause can be toggled freely, while stop closes the file for good.
 */
package com.android.streamingengine.StreamManager;

import com.android.cloudgame.utils.log.ALogUtil;
import com.ss.bytertc.engine.data.StreamIndex;
import com.ss.bytertc.engine.mediaio.ILocalEncodedVideoFrameObserver;
import com.ss.bytertc.engine.mediaio.RTCEncodedVideoFrame;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.channels.FileChannel;

public class EncodedVideoFrameObserver implements ILocalEncodedVideoFrameObserver {
    private static final String TAG = "EncodedVideoFrameObserver";
    private boolean mStarted = false;
    private FileChannel mEncodedFileChannel = null;

    /**
     * FileOutputStream creates or truncates the file; if opening fails the channel stays null and
     * every later frame is dropped.
     */
    public EncodedVideoFrameObserver(String filename) {
        try {
            File encodedFile = new File(filename);
            FileOutputStream fout = new FileOutputStream(encodedFile);
            mEncodedFileChannel = fout.getChannel();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void start(){
        mStarted = true;
        ALogUtil.i(TAG, "EncodedVideoFrameObserver start");
    }

    public void pause(){
        mStarted = false;
        ALogUtil.i(TAG, "EncodedVideoFrameObserver pause");
    }

    /**
     * After stop the channel is null, so a later start sets the flag again but nothing more is
     * written.
     */
    public void stop(){
        mStarted = false;
        if(mEncodedFileChannel != null){
          try {
            mEncodedFileChannel.close();
          } catch (Exception e) {
            e.printStackTrace();
          }
          mEncodedFileChannel = null;
        }
        ALogUtil.i(TAG, "EncodedVideoFrameObserver stop");
    }

    @Override
    public void onLocalEncodedVideoFrame(StreamIndex streamIndex, RTCEncodedVideoFrame encodedVideoFrame)
    {
        if (mStarted && mEncodedFileChannel != null) {
            try {
                // Writes the buffer's remaining bytes from its current position and advances that
                // position.
                mEncodedFileChannel.write(encodedVideoFrame.buffer);
            } catch (Exception e) {
                 e.printStackTrace();
            }
        }
    }
}
