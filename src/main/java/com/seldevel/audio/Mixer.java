/*
 * Records from the microphone on a thread of its own and, chunk by chunk, turns the bytes into
 * samples, optionally adds an echo, shifts the pitch and adds accompaniment read from a PCM file.
 * It then plays the result and either hands the PCM to the callback or feeds it to an AAC encoder,
 * whose output is both queued for getAACChunk and handed to the callback. Setters write volatile
 * fields that the loop reads each chunk, so changes take effect on the next one. The recorder is
 * built when the thread starts, the speaker and encoder on first use, and all are released when
 * the loop ends.
 */
package com.seldevel.audio;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.AudioTrack;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.media.MediaRecorder;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;

/**
 * 混音器线程类
 * 录音，加入音效、变调和伴奏，边录边播，输出PCM或AAC数据
 * Samples are 16-bit little-endian PCM in the format VSAudioFrame.shareInstance gives.
 */
public class Mixer {

	/**
	 * At 16-bit stereo one chunk is 1024 frames; it is also the floor for the recorder and speaker
	 * buffers and the encoder's maximum input size.
	 */
	private static final int CHUNK_SIZE = 4096;                                  //每次混音的字节数
	private static final float ECHO_DECAY = 0.5f;                                //回声衰减
	/**
	 * With 44100 Hz stereo the delay line holds 44100*100/1000*2 = 8820 samples.
	 */
	private static final int ECHO_DELAY_MS = 100;                                //回声延迟

	private int sampleRate;
	private int channels;
	private volatile boolean instancePlaying = false;                            //混音线程是否运行
	private volatile boolean playWhileEncoding = true;                           //是否边录边播
	private volatile boolean isAccompany = false;                                //是否混入伴奏
	private volatile boolean soundEffects = false;                               //是否加入音效
	private volatile int pitchTone = 0;                                          //变调的半音数
	private volatile int outputFormat = VSAudioFrame.OUTPUT_FORMAT_PCM;          //输出格式
	private volatile VSSoundBytesCallback soundBytesCallback;                   //声音回调
	/**
	 * accStream is opened lazily from accFile; null means the next read starts at the file's
	 * start, and both are touched only under the instance lock.
	 */
	private File accFile;                                                        //伴奏PCM缓存文件
	private FileInputStream accStream;
	private AudioRecord recorder;                                                //录音
	private AudioTrack track;                                                    //播放
	private MediaCodec encoder;                                                  //AAC编码器
	private ByteBuffer[] encodeInputBuffers;
	private ByteBuffer[] encodeOutputBuffers;
	private MediaCodec.BufferInfo encodeBufferInfo;
	private long encodedBytes = 0;
	private short[] echoLine;                                                    //回声延迟线
	private int echoPos = 0;
	/**
	 * Filled on the mixer thread, emptied oldest first by getAACChunk, and guarded by its own
	 * monitor rather than the instance lock.
	 */
	private final ArrayList<byte[]> chunkAACDataContainer = new ArrayList<byte[]>();  //AAC数据块容器

	/**
	 * 获取混音器实例
	 * @return
	 */
	public static Mixer newInstance(){
		return new Mixer();
	}

	public void setPlayWhileEncoding(boolean play){
		this.playWhileEncoding=play;
	}

	public void setIsAccompany(boolean isAccompany){
		this.isAccompany=isAccompany;
	}

	/**
	 * The accompaniment is read from the file's start again on the next mixed chunk.
	 */
	public synchronized void setAccFile(File file){
		// Sharing the instance lock with readAccompany lets a read in progress finish on the old
		// stream before it is closed.
		closeAccStream();
		this.accFile=file;
	}

	public void setOutputFormat(int format){
		this.outputFormat=format;
	}

	public void setSoundBytesCallback(VSSoundBytesCallback callback){
		this.soundBytesCallback=callback;
	}

	public void openSoundEffects(){
		soundEffects=true;
	}

	public void closeSoundEffects(){
		soundEffects=false;
	}

	/**
	 * @param tone semitones up (positive) or down (negative); 0 leaves the sound as it is
	 */
	public void setPitchTone(int tone){
		this.pitchTone=tone;
	}

	/**
	 * false ends the mixing thread after its current chunk.
	 */
	public void setInstancePlaying(boolean playing){
		this.instancePlaying=playing;
	}

	/**
	 * 开始混音
	 */
	public void startMix(){
		// The flag is set before the thread starts so its first check sees true; every call starts
		// another loop on the same fields.
		instancePlaying=true;
		new Thread(new MixRunnable(), "Mixer").start();
	}

	/**
	 * 获取AAC数据块，没有时返回null
	 * @return
	 */
	public byte[] getAACChunk(){
		synchronized (chunkAACDataContainer) {
			if(chunkAACDataContainer.isEmpty()){
				return null;
			}
			return chunkAACDataContainer.remove(0);
		}
	}

	private void putAACData(byte[] chunk){
		synchronized (chunkAACDataContainer) {
			chunkAACDataContainer.add(chunk);
		}
	}

	private void initRecorder(){
		VSAudioFrame frame=VSAudioFrame.shareInstance;
		sampleRate=frame.getSAMPLERATE();
		channels=frame.getCHANNELS();
		int frameBytes=channels*frame.getFORMAT_BIT()/8;
		int channelConfig=channels==2?AudioFormat.CHANNEL_IN_STEREO:AudioFormat.CHANNEL_IN_MONO;
		int minSize=AudioRecord.getMinBufferSize(sampleRate, channelConfig, AudioFormat.ENCODING_PCM_16BIT);
		// The recorder takes only whole frames.
		int bufferSize=Math.max(CHUNK_SIZE, (minSize+frameBytes-1)/frameBytes*frameBytes);
		recorder=new AudioRecord(MediaRecorder.AudioSource.MIC, sampleRate, channelConfig,
				AudioFormat.ENCODING_PCM_16BIT, bufferSize);
		recorder.startRecording();
		echoLine=new short[sampleRate*ECHO_DELAY_MS/1000*channels];
	}

	private void initTrack(){
		// Uses the sampleRate and channels that initRecorder set, so it must run after it.
		int channelConfig=channels==2?AudioFormat.CHANNEL_OUT_STEREO:AudioFormat.CHANNEL_OUT_MONO;
		int minSize=AudioTrack.getMinBufferSize(sampleRate, channelConfig, AudioFormat.ENCODING_PCM_16BIT);
		track=new AudioTrack(AudioManager.STREAM_MUSIC, sampleRate, channelConfig,
				AudioFormat.ENCODING_PCM_16BIT, Math.max(minSize, CHUNK_SIZE), AudioTrack.MODE_STREAM);
		track.play();
	}

	private void initEncoder() throws IOException {
		MediaFormat format=MediaFormat.createAudioFormat("audio/mp4a-latm", sampleRate, channels);
		format.setInteger(MediaFormat.KEY_AAC_PROFILE, MediaCodecInfo.CodecProfileLevel.AACObjectLC);
		format.setInteger(MediaFormat.KEY_BIT_RATE, 64000);
		format.setInteger(MediaFormat.KEY_MAX_INPUT_SIZE, CHUNK_SIZE);
		encoder=MediaCodec.createEncoderByType("audio/mp4a-latm");
		encoder.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
		encoder.start();
		// Input buffers stay as fetched here; output buffers are fetched again when the codec
		// reports they changed.
		encodeInputBuffers=encoder.getInputBuffers();
		encodeOutputBuffers=encoder.getOutputBuffers();
		encodeBufferInfo=new MediaCodec.BufferInfo();
	}

	/**
	 * Adds y[n-D]*ECHO_DECAY to every sample and keeps the result in the delay line, so the
	 * echo repeats and fades like a reverb.
	 */
	private void addEcho(short[] samples){
		for(int i=0;i<samples.length;i++){
			// For example 1000 plus half of a stored 2000 gives 2000; storing the output rather
			// than the input makes each echo echo again at half strength.
			short out=clip(samples[i]+(int)(echoLine[echoPos]*ECHO_DECAY));
			samples[i]=out;
			echoLine[echoPos]=out;
			echoPos=(echoPos+1)%echoLine.length;
		}
	}

	/**
	 * Reads each channel 2^(tone/12) times as fast, wrapping round the chunk so that its length
	 * stays the same.
	 */
	private short[] shiftPitch(short[] samples, int tone){
		// Tone 12 gives ratio 2, so in a 1024-frame chunk frame 600 reads frame 1200 % 1024 = 176;
		// tone 3 gives about 1.189, so frame 10 blends frames 11 and 12 at weights 0.11 and 0.89.
		double ratio=Math.pow(2, tone/12.0);
		int frames=samples.length/channels;
		short[] out=new short[samples.length];
		for(int i=0;i<frames;i++){
			double pos=(i*ratio)%frames;
			int first=(int)pos;
			int second=(first+1)%frames;
			double weight=pos-first;
			for(int c=0;c<channels;c++){
				out[i*channels+c]=(short)Math.round(samples[first*channels+c]*(1-weight)
						+samples[second*channels+c]*weight);
			}
		}
		return out;
	}

	/**
	 * Fills buffer from the accompaniment file as far as it goes; past its end the rest stays
	 * silent.
	 */
	private synchronized void readAccompany(byte[] buffer) throws IOException {
		// With no file the buffer stays as mix allocated it, all zeros.
		if(accFile==null)return;
		if(accStream==null){
			// A missing file throws here, and the IOException ends the mixing loop and releases
			// everything.
			accStream=new FileInputStream(accFile);
		}
		int read=0;
		while(read<buffer.length){
			int n=accStream.read(buffer, read, buffer.length-read);
			// At the end of file the stream stays open there, so later chunks read nothing and
			// stay silent until setAccFile resets it.
			if(n<0)break;
			read+=n;
		}
	}

	private synchronized void closeAccStream(){
		if(accStream!=null){
			try {
				accStream.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
			accStream=null;
		}
	}

	private static short clip(int sample){
		return (short)Math.max(Short.MIN_VALUE, Math.min(Short.MAX_VALUE, sample));
	}

	private static short[] toSamples(byte[] bytes, int length){
		short[] samples=new short[length/2];
		ByteBuffer.wrap(bytes, 0, length).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer().get(samples);
		return samples;
	}

	private static byte[] toBytes(short[] samples){
		ByteBuffer bytes=ByteBuffer.allocate(samples.length*2).order(ByteOrder.LITTLE_ENDIAN);
		bytes.asShortBuffer().put(samples);
		return bytes.array();
	}

	/**
	 * 混合一块录音数据：音效、变调，然后加入伴奏
	 */
	private byte[] mix(byte[] record, int length) throws IOException {
		short[] samples=toSamples(record, length);
		if(soundEffects){
			addEcho(samples);
		}
		// Read once so the zero check and the shift use the same value.
		int tone=pitchTone;
		if(tone!=0){
			// The echo runs before the shift, so the delay line holds unshifted sound.
			samples=shiftPitch(samples, tone);
		}
		if(isAccompany){
			// A fresh zeroed array, so any part the file cannot fill adds silence.
			byte[] accBytes=new byte[samples.length*2];
			readAccompany(accBytes);
			short[] acc=toSamples(accBytes, accBytes.length);
			for(int i=0;i<samples.length;i++){
				// 30000 plus 1000 gives 31000; 30000 plus 10000 would be 40000 and is clipped to
				// 32767.
				samples[i]=clip(samples[i]+acc[i]);
			}
		}
		return toBytes(samples);
	}

	/**
	 * Feeds the chunk to the encoder, each input buffer only up to its capacity, and hands on
	 * what comes out.
	 */
	private void encode(byte[] chunk) throws IOException {
		if(encoder==null){
			// Created on the first AAC chunk, so switching to AAC while running starts it then.
			initEncoder();
		}
		int offset=0;
		// Stopping mid-chunk leaves the rest of that chunk unencoded.
		while(offset<chunk.length&&instancePlaying){
			// Waits up to 10 ms for an input buffer; on a timeout it only drains and tries again.
			int inputIndex=encoder.dequeueInputBuffer(10000);
			if(inputIndex>=0){
				ByteBuffer inputBuffer=encodeInputBuffers[inputIndex];
				inputBuffer.clear();
				// With 512-byte input buffers a 4096-byte chunk goes in as eight pieces.
				int size=Math.min(inputBuffer.capacity(), chunk.length-offset);
				inputBuffer.put(chunk, offset, size);
				// Time comes from the bytes queued so far: at 44100 Hz stereo, 176400 bytes a
				// second, so after 88200 bytes the stamp is 500000 microseconds.
				long presentationUs=encodedBytes*1000000L/(sampleRate*channels*2);
				encoder.queueInputBuffer(inputIndex, 0, size, presentationUs, 0);
				offset+=size;
				encodedBytes+=size;
			}
			drainEncoder();
		}
	}

	private void drainEncoder(){
		while(true){
			int outputIndex=encoder.dequeueOutputBuffer(encodeBufferInfo, 0);
			// The two INFO codes are negative too, so they are tested before the generic negative
			// case, which means nothing is ready and ends the drain.
			if(outputIndex==MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED){
				encodeOutputBuffers=encoder.getOutputBuffers();
			}else if(outputIndex==MediaCodec.INFO_OUTPUT_FORMAT_CHANGED){
				Log.e("Mixer","OutPutFormat has been changed!");
			}else if(outputIndex<0){
				return;
			}else{
				ByteBuffer outputBuffer=encodeOutputBuffers[outputIndex];
				outputBuffer.position(encodeBufferInfo.offset);
				byte[] chunk=new byte[encodeBufferInfo.size];
				outputBuffer.get(chunk);
				outputBuffer.clear();
				encoder.releaseOutputBuffer(outputIndex, false);
				putAACData(chunk);
				VSSoundBytesCallback callback=soundBytesCallback;
				if(callback!=null){
					callback.outputBytes(chunk);
				}
			}
		}
	}

	/**
	 * 释放录音、播放、编码器和伴奏文件
	 */
	private void release(){
		// Runs on the mixer thread in run's finally, so it also follows a failed setup or an
		// IOException.
		if(recorder!=null){
			recorder.stop();
			recorder.release();
			recorder=null;
		}
		if(track!=null){
			track.stop();
			track.release();
			track=null;
		}
		if(encoder!=null){
			encoder.stop();
			encoder.release();
			encoder=null;
		}
		closeAccStream();
	}

	/**
	 * 混音线程，循环录音、混音、播放、输出，直到setInstancePlaying(false)
	 */
	private class MixRunnable implements Runnable{

		@Override
		public void run() {
			try {
				initRecorder();
				byte[] record=new byte[CHUNK_SIZE];
				while(instancePlaying){
					int length=recorder.read(record, 0, record.length);
					// Zero or an error code goes straight back to the flag check.
					if(length<=0)continue;
					// Trims to whole samples: 4095 bytes become 4094.
					byte[] chunk=mix(record, length-length%2);
					if(playWhileEncoding){
						// The speaker opens on the first chunk played, so enabling playback
						// mid-run opens it then.
						if(track==null){
							initTrack();
						}
						track.write(chunk, 0, chunk.length);
					}
					if(outputFormat==VSAudioFrame.OUTPUT_FORMAT_AAC){
						encode(chunk);
					}else{
						VSSoundBytesCallback callback=soundBytesCallback;
						if(callback!=null){
							callback.outputBytes(chunk);
						}
					}
				}
			} catch (IOException e) {
				e.printStackTrace();
			} finally {
				release();
			}
		}
	}
}
