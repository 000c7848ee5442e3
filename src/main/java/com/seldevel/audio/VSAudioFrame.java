/*
 * Coordinates the audio pipeline around a Mixer: start() builds a fresh mixer from the stored
 * output format, play-while-encoding flag and byte callback, and stop() switches its playing off.
 * Each setter stores its value and also pushes it to a live mixer, so values set before start()
 * take effect when the mixer is created. setMP3Accompany() decodes an MP3 on a background thread
 * into a PCM cache file, and startAccompany() later hands that file to the mixer. Every
 * constructed instance replaces shareInstance.
 */
package com.seldevel.audio;

import android.app.ProgressDialog;
import android.os.Handler;
import android.util.Log;

import com.obbelix.cloud.CloudClient;
import com.obbelix.cloud.TimedEvent;
import com.seldevel.Seldevel;

import java.io.File;

/**
 * 类似于VSCameraFrame 不过这里没有用到surfaceView
 * 尽量使代码更加简洁一点
 * 一个管理controler 主要起到调节音频模块各个部分的作用
 */
public class VSAudioFrame {
	
	/**
	 * Result codes returned by startAccompany().
	 */
	public static final int START_ACCOMPANY_SUCCESS=0;
	public static final int ACCOMPANY_FILE_NOT_FOUND=1;
	public static final int HAS_NOT_SET_ACCOMPANY=2;                            //未设置伴奏文件
	/**
	 * Values for setOutputFormat(); they share numbers with the result codes above (1 is both AAC
	 * and ACCOMPANY_FILE_NOT_FOUND), so the two groups must not be mixed.
	 */
	public static final int OUTPUT_FORMAT_AAC=1;
	public static final int OUTPUT_FORMAT_PCM=2;	
	/**
	 * MIXER_NOT_FOUND is returned by the sound effect calls and by startAccompany() whenever no
	 * mixer has been built yet.
	 */
	public static final int MIXER_NOT_FOUND=-1;
	public static final int SOUNDEFFECTS_SET_SUCCESS=0;	    
	/**
	 * Message.what used by the decoder thread when it posts progress, the count of compressed
	 * bytes read so far, under the bundle key "progress".
	 */
	public static final int DECODER_MSG_TAG=0x11;

	/*最近创建的实例*/
	public static VSAudioFrame shareInstance = null;
	
	protected boolean running=false;
	
	protected boolean addSoundEffects=false;
	
	/**
	 * These format values are only reported through the getters; nothing in this class passes them
	 * to the mixer.
	 */
	private int RECORDER_SAMPLERATE = 44100;
 	
 	private int FORMAT_BIT=16;
 	
 	private int CHANNELS=2;
	protected Handler mHandler;
	
	public int getSAMPLERATE() {
		return RECORDER_SAMPLERATE;
	}
	public int getFORMAT_BIT() {
		return FORMAT_BIT;
	}
	public int getCHANNELS() {
		return CHANNELS;
	}
	protected Mp3Decoder decoder;                                                       //init to decode
	protected Mixer mixer;                                                       //混音器线程 
	protected String PCMAccompanyPath;
	protected File accompany; //原mp3文件
	
	protected int outputFormat=OUTPUT_FORMAT_PCM;                                //输出格式 由两种 一个是AAC 一个是PCM
	
	protected boolean playWhileEncoding=true;                                   //是否在编码的时候播放
	
	protected TimedEvent mStat; 
	
	protected VSSoundBytesCallback soundBytesCallback;                          //声音回调

	protected ProgressDialog decodeProgressDialog;
	
 	public VSAudioFrame() {
 		shareInstance = this;	  
	}
 	
 	/**
     * 开启音频录制（记录功能暂时未开启）
     * @return
     */
    public boolean start() {		
    	// This flag is set even when the call below rejects a second start.
    	CloudClient.enabled = true;
    	// start() is rejected only when already running and Seldevel.authorization() returns true.
    	// Otherwise a new mixer and TimedEvent are created.
    	if(running && Seldevel.authorization()) {
    		Log.e(Seldevel.TAG, "Seldevel Process is Running!");
    		return false;
    	}
    	
    	running = true;
    	/* 开始统计信息 */
   		mStat = new TimedEvent("SoundLog");  
   		
   		// Each accepted start builds a new mixer and replaces the field, with accompaniment
   		// switched off.
   		startRecord();
    	return true;
    }
    
    /**
     * 停止整个音频流
     * @return
     */
    public boolean stop() {		
    	if(!running){
    		Log.e(Seldevel.TAG, "Seldevel Process isn't Running!");
    		return false;
    	}
    	running = false;
    	
    	// mStat is created only in start(), and stop() returns early unless running is true, so it
    	// is set here.
    	mStat.finish();

    	// The mixer is kept, not cleared, so the getters and setters still reach it after stop().
    	mixer.setInstancePlaying(false);
		return true;
    }
    
	private void startRecord(){   
		/* 不管是PCM格式还是AAC格式都是先转换为PCM */
		/* 因为同时只做了录制后发送功能 所以默认创建准确的混音器 */        		    
		mixer=Mixer.newInstance();                      //建立混音器实例
		mixer.setPlayWhileEncoding(playWhileEncoding);                           //是否在编码的时候播放
		mixer.setIsAccompany(false);
		mixer.setOutputFormat(outputFormat);                       //设置输出格式
		if(soundBytesCallback!=null){
			mixer.setSoundBytesCallback(soundBytesCallback);                 //返回数据给回调
		}
		mixer.startMix();           
	}
	
	/**
	 * The flag is stored even without a mixer, but startRecord() does not apply it, so effects
	 * need a call after start() to reach the mixer.
	 */
	public int openSoundEffects(){
		addSoundEffects=true;
		if(mixer!=null){       //如果已经建立混音器实例了，那么就设置混音器状态
			mixer.openSoundEffects();                       //设置添加音效
			return SOUNDEFFECTS_SET_SUCCESS;
		}
		return MIXER_NOT_FOUND;
	}
	
	public int closeSoundEffects(){
		addSoundEffects=false;
		if(mixer!=null){       //如果已经建立混音器实例了，那么就设置混音器状态
			mixer.closeSoundEffects();                         //设置不添加音效
			return SOUNDEFFECTS_SET_SUCCESS;
		}
		return MIXER_NOT_FOUND;
	}
	
	/**
	 * Size in bytes of the source MP3, narrowed to int; it is 0 until setMP3Accompany() has
	 * created a decoder.
	 */
	public int getDecodeMaxSize(){
		if(decoder!=null){
			return (int)decoder.getMaxSize();
		}
		return 0;
	}

    public String getPCMAccompanyPath(){
    	return PCMAccompanyPath;
    }
    
    public void setPCMAccompanyPath(String pcmPath){
    	this.PCMAccompanyPath=pcmPath;
    }
	
    /**
     * 设置混音器音调
     * @param pitch
     */
    public void setMixerPitch(int pitch){
    	if(mixer!=null){
    		mixer.setPitchTone(pitch);
    	}
    }
    
    /**
     * 设置输出编码格式 AAC OR PCM
     * @param format
     */
    public void setOutputFormat(int format){
    	this.outputFormat=format;
    	if(mixer!=null){
    		mixer.setOutputFormat(format);
    	}
    }
    public void setPlayWhileEncoding(boolean play){
    	this.playWhileEncoding=play;
    	if(mixer!=null){
    		mixer.setPlayWhileEncoding(play);
    	}
    }
	/**
     *  设置音源伴奏文件
     * @param accompanyPath
     * @param cachePath
     * @param listener
     */
    public void setMP3Accompany(String accompanyPath,String cachePath, DecodeCompleteListener listener){
        if(accompanyPath==null)return;
        if(cachePath==null)return;
        /* 删除之前的伴奏源文件 保留文件路径 用于接下来伴奏开关的使用 */
        if(accompany!=null&&accompany.exists()){//如果文件存在 删除之
        	accompany.delete();
        }            
        accompany=new File(accompanyPath);//创建原mp3文件
        //进行解码
        decoder=Mp3Decoder.newInstance();
        decoder.setSrcPath(accompanyPath);
        decoder.setCachePath(cachePath);
        // Null when the cache file could not be created, in which case startAccompany() answers
        // HAS_NOT_SET_ACCOMPANY.
        PCMAccompanyPath=decoder.creatCacheAccompany();
        decoder.prepare();
        decoder.initMediaDecode();
        // The handler and listener must be set before startDecode() below, because the decoding
        // thread reads them while it runs.
        if(mHandler!=null)
        decoder.setmHandler(mHandler);
        if(listener!=null){
        	decoder.setOnCompleteListener(listener);
        }
        decoder.startDecode();
    }

    /**
     * Uses decoder directly, so setMP3Accompany() must have run first; a listener set here can
     * miss progress that has already been reported.
     */
    public void setProgressDialog(ProgressDialog dialog,DecodeProgressListener progressListener){
    	decoder.setOnProgressListener(progressListener);
    	this.decodeProgressDialog = dialog;
    }
    public void setmHandler(Handler mHandler){
    	this.mHandler=mHandler;
    }
    /**
     * 设置声音数据回调接口，用于推流
     * @param scb
     */
    public void setSoundBytesCallback(VSSoundBytesCallback scb){
    	this.soundBytesCallback=scb;
    	if(mixer!=null){
    		mixer.setSoundBytesCallback(scb);
    	}
    }
    
    /**
     * 开启伴奏
     */
    public int startAccompany(){             
    	if(PCMAccompanyPath==null)return HAS_NOT_SET_ACCOMPANY;         //没有设置伴奏
        File file=new File(PCMAccompanyPath);
        // The cache file exists from the moment it is created, so this check passes even while
        // decoding is still writing into it.
        if(file!=null&&file.exists()){
        	if(mixer==null)return MIXER_NOT_FOUND;
        	mixer.setAccFile(file);
        	mixer.setIsAccompany(true);
        	return START_ACCOMPANY_SUCCESS;
        }
        return ACCOMPANY_FILE_NOT_FOUND;
    }
    
    /**
     * 关闭伴奏
     */
    public void stopAccompany(){
    	// Only switches accompaniment off; the PCM path is kept so that startAccompany() can turn
    	// it on again.
    	if(mixer!=null){
    		mixer.setIsAccompany(false);
    	}
    }
    
    /**
     * 获取由混音器产生的AAC格式的音频
     * 记录用
     * @return
     */
    public byte[] getAACChunk(){
    	// Returns null while no mixer exists, that is, before the first start().
    	if(mixer!=null){          
    		return mixer.getAACChunk();
    	}
    	return null;
    }
    
    
    /**
     * 返回解码器
     * 主要用于设置解码监听
     * @return
     */
    public Mp3Decoder getDecoder(){
    	if(decoder!=null){
    		return decoder;
    	}
    	return null;
    }
    
    /**
     * 返回混音器
     * @return
     */
    public Mixer getMixer(){
    	if(mixer!=null){
    		return mixer;
    	}
    	return null;
    }
	
}
