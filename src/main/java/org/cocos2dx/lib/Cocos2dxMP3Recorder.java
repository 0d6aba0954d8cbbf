/*
 * Records mono 16-bit PCM from the microphone on its own thread and feeds each chunk straight into
 * a jump3r LAME encoder, writing the MP3 bytes to a file as they come out. resetConfig sets the
 * path and sample rate that the next start() captures. start() first stops any running recording,
 * and stop() clears the volatile flag and joins the thread, so once it returns the recording
 * thread has finished and closed the file.
 */
package org.cocos2dx.lib;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.util.Log;

import java.io.FileOutputStream;
import java.io.IOException;

import de.sciss.jump3r.mp3.BitStream;
import de.sciss.jump3r.mp3.GainAnalysis;
import de.sciss.jump3r.mp3.ID3Tag;
import de.sciss.jump3r.mp3.Lame;
import de.sciss.jump3r.mp3.LameGlobalFlags;
import de.sciss.jump3r.mp3.MPEGMode;
import de.sciss.jump3r.mp3.Presets;
import de.sciss.jump3r.mp3.Quantize;
import de.sciss.jump3r.mp3.QuantizePVT;
import de.sciss.jump3r.mp3.Reservoir;
import de.sciss.jump3r.mp3.Takehiro;
import de.sciss.jump3r.mp3.VBRTag;
import de.sciss.jump3r.mp3.Version;
import de.sciss.jump3r.mpg.Common;
import de.sciss.jump3r.mpg.Interface;
import de.sciss.jump3r.mpg.MPGLib;

/**
 * 录制麦克风（单声道16位PCM），在自己的线程里边录边用jump3r编码成MP3写入文件。
 */
public class Cocos2dxMP3Recorder {

    private static final String TAG = Cocos2dxMP3Recorder.class.getSimpleName();
    // 单声道MP3码率(kbps)和编码质量(0最好，9最差)
    private static final int MP3_BITRATE = 32;
    private static final int MP3_QUALITY = 7;

    private String mPath;
    private int mSampleRate;
    private volatile boolean mIsRecording = false;
    private Thread mRecordThread = null;

    public void resetConfig(String path, int sampleRate) {
        mPath = path;
        mSampleRate = sampleRate;
    }

    public void start() {
        // 上一次录音还没停就先停掉
        stop();
        mIsRecording = true;
        // Copied into finals so a resetConfig call during recording does not change the running
        // thread's path or rate.
        final String path = mPath;
        final int sampleRate = mSampleRate;
        mRecordThread = new Thread(new Runnable() {
            @Override
            public void run() {
                record(path, sampleRate);
            }
        });
        mRecordThread.start();
    }

    /**
     * 返回时文件已写完并关闭。
     */
    public void stop() {
        mIsRecording = false;
        if (mRecordThread != null) {
            try {
                // Joining waits for record() to leave its loop, flush the encoder and close the
                // file; if the wait is interrupted, the thread reference is still dropped.
                mRecordThread.join();
            } catch (InterruptedException e) {
                Log.e(TAG, "stop interrupted");
            }
            mRecordThread = null;
        }
    }

    private void record(String path, int sampleRate) {
        Lame lame = new Lame();
        LameGlobalFlags gfp = null;
        AudioRecord audioRecord = null;
        FileOutputStream out = null;
        try {
            gfp = initLame(lame, sampleRate);
            int bufferBytes = AudioRecord.getMinBufferSize(sampleRate, AudioFormat.CHANNEL_IN_MONO,
                    AudioFormat.ENCODING_PCM_16BIT);
            // getMinBufferSize returns a negative error code for an unsupported rate or format,
            // which ends the recording here.
            if (bufferBytes <= 0) {
                throw new IllegalArgumentException("getMinBufferSize failed: " + bufferBytes);
            }
            // 每次读半个录音缓冲区
            short[] pcm = new short[bufferBytes / 2];
            int[] samples = new int[pcm.length];
            // LAME's worst-case output is 1.25 times the sample count plus 7200 bytes; e.g. 1792
            // samples per read gives 7200 + 2240 = 9440 bytes.
            byte[] mp3 = new byte[7200 + pcm.length * 5 / 4];

            out = new FileOutputStream(path);
            audioRecord = new AudioRecord(MediaRecorder.AudioSource.MIC, sampleRate,
                    AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, bufferBytes * 2);
            audioRecord.startRecording();
            while (mIsRecording) {
                int read = audioRecord.read(pcm, 0, pcm.length);
                if (read > 0) {
                    // lame_encode_buffer_int要满幅度的int采样
                    for (int i = 0; i < read; i++) {
                        // Shifting left by 16 puts the 16-bit value in the top half of the int and
                        // keeps the sign, e.g. 1000 becomes 65,536,000 and -1 becomes -65,536.
                        samples[i] = pcm[i] << 16;
                    }
                    // The same array is passed as both channel buffers; the result is the count of
                    // MP3 bytes ready, which can be 0 while the encoder still holds frames.
                    int len = lame.lame_encode_buffer_int(gfp, samples, samples, read, mp3, 0, mp3.length);
                    if (len > 0) {
                        out.write(mp3, 0, len);
                    }
                }
            }
            // Flushing after the loop emits the frames still held by the encoder; without it the
            // end of the recording would be lost.
            int len = lame.lame_encode_flush(gfp, mp3, 0, mp3.length);
            if (len > 0) {
                out.write(mp3, 0, len);
            }
        } catch (Exception e) {
            Log.e(TAG, "record failed: " + e.getMessage());
        } finally {
            if (audioRecord != null) {
                // startRecording may not have run when an earlier step threw, so the microphone is
                // stopped only if it is recording, then released; after that the file and the
                // encoder are closed.
                if (audioRecord.getRecordingState() == AudioRecord.RECORDSTATE_RECORDING) {
                    audioRecord.stop();
                }
                audioRecord.release();
            }
            if (out != null) {
                try {
                    out.close();
                } catch (IOException e) {
                    Log.e(TAG, "close failed: " + e.getMessage());
                }
            }
            // gfp stays null when initLame throws, and initLame closes its own flags in that case,
            // so they are never closed twice.
            if (gfp != null) {
                lame.lame_close(gfp);
            }
        }
    }

    // 照LameEncoder的接法装好编码器各模块，再设置参数
    private static LameGlobalFlags initLame(Lame lame, int sampleRate) {
        GainAnalysis ga = new GainAnalysis();
        BitStream bs = new BitStream();
        Presets p = new Presets();
        QuantizePVT qupvt = new QuantizePVT();
        Quantize qu = new Quantize();
        VBRTag vbr = new VBRTag();
        Version ver = new Version();
        ID3Tag id3 = new ID3Tag();
        Reservoir rv = new Reservoir();
        Takehiro tak = new Takehiro();
        MPGLib mpg = new MPGLib();
        Interface intf = new Interface();
        Common common = new Common();

        lame.setModules(ga, bs, p, qupvt, qu, vbr, ver, id3, mpg);
        bs.setModules(ga, mpg, ver, vbr);
        id3.setModules(bs, ver);
        p.setModules(lame);
        qu.setModules(bs, rv, qupvt, tak);
        qupvt.setModules(tak, rv, lame.enc.psy);
        rv.setModules(bs);
        tak.setModules(qupvt);
        vbr.setModules(lame, bs, ver);
        mpg.setModules(intf, common);
        intf.setModules(vbr, common);

        LameGlobalFlags gfp = lame.lame_init();
        gfp.num_channels = 1;
        gfp.in_samplerate = sampleRate;
        gfp.out_samplerate = sampleRate;
        gfp.mode = MPEGMode.MONO;
        gfp.brate = MP3_BITRATE;
        gfp.quality = MP3_QUALITY;
        // 边录边写，不回头补写VBR/Info帧和ID3标签
        gfp.bWriteVbrTag = false;
        gfp.write_id3tag_automatic = false;
        // A negative result means the settings were rejected; the flags are closed here because
        // the caller never receives them.
        if (lame.lame_init_params(gfp) < 0) {
            lame.lame_close(gfp);
            throw new IllegalArgumentException("lame_init_params failed, sampleRate " + sampleRate);
        }
        return gfp;
    }
}
