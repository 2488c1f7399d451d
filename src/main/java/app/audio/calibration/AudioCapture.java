/*
 * Captures mono 16-bit microphone audio at 44100 Hz on its own thread and copies each block it
 * reads into the shared samples array as doubles. After each copy it calls notify() while holding
 * this object's lock, so a reader waiting on it can take the block. stopRecording() clears running
 * and releases the recorder, and the loop ends at its next check.
 */
package app.audio.calibration;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.util.Log;

public class AudioCapture extends Thread {

    /**
     * Volatile so that the clear in stopRecording(), called from another thread, is seen by the
     * loop in run().
     */
    public volatile boolean running;
    public int sampleRate=44100;
    public AudioRecord recorder;
    public double[] samples;
    public int bufferSize;

    public AudioCapture(boolean enable) {
        this.running = enable;
        bufferSize = AudioRecord.getMinBufferSize(sampleRate, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT);
        // Sets a floor of 8192 bytes, so blockSize in run() is at least 4096 16-bit samples.
        if (bufferSize < 8192) bufferSize = 8192;
    }

    public void stopRecording(){
        running=false;
        try {
            recorder.stop();
            recorder.release();
            recorder=null;

        }catch(Exception e){
            e.printStackTrace();
        }

    }

    @Override
    public void run() {
        int blockSize=bufferSize/2;
        short[]  buffer=new short[blockSize];
        samples=new double[blockSize];

        try {
            recorder=new AudioRecord(MediaRecorder.AudioSource.MIC,sampleRate,AudioFormat.CHANNEL_IN_MONO,AudioFormat.ENCODING_PCM_16BIT, bufferSize);
            try {
                recorder.startRecording();
            } catch (IllegalStateException e) {
                System.out.println("Audio Record don't start");
                recorder.release();
                return;
            }
        }catch (IllegalArgumentException e){
            System.out.println("Exception on Audio Record start");
            return;
        }

        while(running){
            try{
                // numRead can be below buffer.length, so only the first numRead entries of samples
                // are overwritten; a negative error code copies nothing.
                int numRead = recorder.read(buffer, 0, buffer.length);

                synchronized (this){
                    for(int i=0;i<numRead;i++){
                        samples[i]=buffer[i];
                    }
                    notify();
                }
            }catch (Exception e){
                e.printStackTrace();
            }

        }
        Log.d("AudioCapture", "Record_Thread stopped");

    }
}
