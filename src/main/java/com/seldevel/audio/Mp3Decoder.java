package com.seldevel.audio;

import android.media.MediaCodec;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;

/**
 * mp3文件解码线程类
 */
public class Mp3Decoder{
	
	/**
	 * fileTotalSize is the byte length of the compressed source file, and decodedSize adds up
	 * compressed sample sizes, so progress compares source bytes with source bytes, not PCM bytes.
	 */
	private long fileTotalSize=0;                                                //伴奏文件总大小
	private long decodedSize=0;                                                  //已经解码伴奏文件大小
	private FileOutputStream fos = null;                                                //文件输出流，用于将解码得到的PCM数据写入文件
    private BufferedOutputStream bos = null;                                                //文件输出流，用于将解码得到的PCM数据写入文件
	private String srcPath;                                                      //音源文件路径
	private String cachePath;                                                    //存放临时文件路径
	private String cacheFilePath;                                                //缓存文件路径
	private File cacheFile;                                                      //缓存文件
	private MediaExtractor mediaExtractor;                                                  //音频提取器
	private MediaCodec decoder;                                                  //解码器
	private ByteBuffer[] decodeInputBuffers;                                     //输入缓冲区
	private ByteBuffer[] decodeOutputBuffers;                                    //输出缓冲区
    private MediaCodec.BufferInfo decodeBufferInfo;
    private MediaFormat outputFormat;
    private ArrayList<byte[]> chunkPCMDataContainer;              //PCM数据块容器
	
	Handler mHandler;
	
	boolean codeOver;

	DecodeCompleteListener onCompleteListener;
	
	DecodeProgressListener onProgressListener;

    /**
     * 获取解码器实例
     * @return
     */
    public static Mp3Decoder newInstance(){
    	return new Mp3Decoder();
    }
    
    public void setmHandler(Handler mHandler){
    	this.mHandler=mHandler;
    }
    
	public void setSrcPath(String srcPath) {
		this.srcPath = srcPath;
	}
	
	public void setCachePath(String cachePath) {
		// cachePath must not be null. A trailing slash is added so that a file name can be
		// appended directly.
		if(cachePath.endsWith("/")){
			this.cachePath = cachePath;
		}else{
			this.cachePath = cachePath+"/";
		}
	}
	
	public void setOnCompleteListener(DecodeCompleteListener listener){
		this.onCompleteListener=listener;
	}
	
	public void setOnProgressListener(DecodeProgressListener listener){
		this.onProgressListener=listener;
	}
	
	/**
     * 获取解码的总大小
     * @return
     */
	public long getMaxSize(){
		return fileTotalSize;
	}
	
	/**
     * 获取当前已解码的大小
     * @return
     */
	public long getProgressSize(){
		return decodedSize;
	}
	
	/**
     * 获取缓存文件
     * @return
     */
	public File getCacheFile(){
		return this.cacheFile;
	}
	
	/**
     * 创建缓存文件，返回文件绝对路径
     * @return
     */
    public String creatCacheAccompany(){
    	// Returns null and leaves every field untouched when either path has not been set.
    	if(srcPath==null)return null;
		if(cachePath==null)return null;
		File temp=new File(srcPath);
		fileTotalSize=temp.length();
		decodedSize=0;
		// The first argument of replaceAll is a regular expression, not a literal string.
		String srcFileName=temp.getName().replaceAll(".mp3", "");
		File cacheTarget=new File(cachePath);
		cacheFilePath=null;
		try {
			// createTempFile adds a unique part between the prefix and the ".pcm" suffix, so
			// repeated calls create new files instead of overwriting an earlier cache.
			// Its prefix needs three characters at least, so a shorter name is padded.
			cacheFile=File.createTempFile(srcFileName.length()<3 ? srcFileName+"___" : srcFileName, ".pcm", cacheTarget);
			cacheFilePath=cacheFile.getAbsolutePath();
            fos = new FileOutputStream(new File(cacheFilePath));
            // All decoded PCM goes through this 100 KiB buffer, so data reaches the file only when
            // the buffer fills or when decoding ends.
            bos = new BufferedOutputStream(fos, 100*1024);
		} catch (IOException e) {
			e.printStackTrace();
		}
		// This is null if creating the file or either stream threw an IOException.
		return cacheFilePath;
    }
    
    /**
	 * 初始化解码器
	 */
	public void prepare() {
		// Checked here so that a bad path fails before any codec resources are allocated.
		if (srcPath == null) throw new IllegalArgumentException("srcPath can't be null!Please call setSrcPath First!");
		if(!new File(srcPath).exists())throw new IllegalArgumentException("Accompany file doesn't exist!");
        chunkPCMDataContainer = new ArrayList<byte[]>();        
        codeOver=false;
        initMediaDecode();
    }    
    
    /**
     * 解码站初始化
     */
    public void initMediaDecode(){
        try {
            mediaExtractor = new MediaExtractor();
            mediaExtractor.setDataSource(srcPath);
            //选择音频提取器
            for (int i = 0; i < mediaExtractor.getTrackCount(); i++) {
                MediaFormat format = mediaExtractor.getTrackFormat(i);
                String mime = format.getString(MediaFormat.KEY_MIME);
                // Only the first track with an audio MIME type is decoded, and any later audio
                // tracks are ignored.
                if (mime.startsWith("audio")) {
                    mediaExtractor.selectTrack(i);
                    decoder = MediaCodec.createDecoderByType(mime);
                    decoder.configure(format, null, null, 0);
                    decoder.getOutputFormat();
                    break;
                }
            }
        } catch (IOException e) {

            e.printStackTrace();
        }

        // decoder stays null when the file has no audio track or when creation threw.
        if(decoder == null) {
            throw new IllegalStateException("Failed to create Decoder!");
        }
        //开启解码器
        decoder.start();
        //获取输入输出缓冲区
        decodeInputBuffers = decoder.getInputBuffers();
        decodeOutputBuffers = decoder.getOutputBuffers();
        decodeBufferInfo = new MediaCodec.BufferInfo();
        codeOver=false;
    }

    /**
     * 解码音频文件总方法
     * 最终得到指定格式的pcm数据
     */
    final void srcAudioFormatToPCM(){
    	// Each call fills at most length-1 input buffers. A timeout of -1 blocks until the codec
    	// frees an input buffer.
    	for (int i = 0; i < decodeInputBuffers.length-1 ; i++) {
            int inputIndex = decoder.dequeueInputBuffer(-1);
            if (inputIndex < 0) {
            	codeOver=true;
              return;
            }
            ByteBuffer inputBuffer = decodeInputBuffers[inputIndex];
            inputBuffer.clear();
            int sampleSize = mediaExtractor.readSampleData(inputBuffer, 0);
            // A negative size means the extractor has no more samples. The end of stream is queued
            // so that the codec gives out the frames it still holds, and codeOver ends the run()
            // loop after the current pass.
            if (sampleSize < 0) {
            	decoder.queueInputBuffer(inputIndex, 0, 0, 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
            	codeOver=true;
            	break;
            } else {
                decodedSize+=sampleSize;
                decoder.queueInputBuffer(inputIndex, 0, sampleSize, 0, 0);  
                mediaExtractor.advance();
            }   
        }

        // The loop drains output until none is ready within 10 ms (10000 µs), so one call writes
        // out everything the codec currently holds. After the end of stream it drains until the
        // codec marks its last output.
        while (true) {
            //获取输出buffer index
            final int outputIndex = decoder.dequeueOutputBuffer(decodeBufferInfo, 10000);
            switch (outputIndex) {
                case MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED:
                    showLog("OutPutBuffers has been changed!");
                    // The old array is stale after this signal, and indexing it would read the
                    // wrong buffers.
                    decodeOutputBuffers = decoder.getOutputBuffers();
                    break;
                case MediaCodec.INFO_OUTPUT_FORMAT_CHANGED:
                    showLog("OutPutFormat has been changed!");
                    outputFormat = decoder.getOutputFormat();
                    break;
                case MediaCodec.INFO_TRY_AGAIN_LATER:
                    if (!codeOver) return;
                    break;
                default:
                    ByteBuffer outputBuffer =decodeOutputBuffers[outputIndex]; 

                    // The chunk is sized from the BufferInfo that this dequeue just filled in.
                    final byte[] chunk = new byte[decodeBufferInfo.size];
                    outputBuffer.get(chunk); // Read the buffer all at once
                    outputBuffer.clear(); // ** MUST DO!!! OTHERWISE THE NEXT TIME YOU GET THIS SAME BUFFER BAD THINGS WILL HAPPEN
                    try {
                    	 //将解码得到的PCM数据写入缓存文件直接池，只用于创建伴奏缓存文件，不用于播放
						bos.write(chunk, 0, chunk.length);
					} catch (IOException e) {
						e.printStackTrace();
					}
                    // Until it is released, the codec cannot reuse this buffer. If buffers are
                    // never released, output stalls.
                    decoder.releaseOutputBuffer(outputIndex, false);
                    if ((decodeBufferInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) return;
            }        
        }    
    }
    
    /**
     * 将PCM数据放到PCM数据容器里，等待被获取播放
     * @param chunk 数据
     */
    private void putPCMData(byte[] chunk){
    	// This locks on the class object, so every Mp3Decoder instance shares one lock.
    	synchronized (Mp3Decoder.class) {
    		chunkPCMDataContainer.add(chunk); 
		}
    }
    
    /**
     * 获取PCM数据块
     * @return
     */
    public byte[] getPCMData(){    
    	synchronized (Mp3Decoder.class) {
	    	if(chunkPCMDataContainer.isEmpty()){ 
	            return null;  
	        }
	    	byte[] data=chunkPCMDataContainer.get(0);                //每次取出index 0 的数据
	    	chunkPCMDataContainer.remove(data);                               //取出后将此数据remove掉 既能保证PCM数据块的取出顺序 又能及时释放内存  
	    	return data; 
    	}
    }
    
    /**
     * 释放解码器
     */
    public void release() {
    	//到这里音频已经解码并且在pcm目录下生成了pcm音频文件  
        try {
        	// The buffered stream is flushed and closed before the underlying FileOutputStream, so
        	// buffered PCM reaches the cache file first.
        	if(bos!=null){
        		bos.flush();
        	}
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
	        if(bos!=null){
	    		try {
					bos.close();
				} catch (IOException e) {
					e.printStackTrace();
				}finally{
					bos=null;
				}
	    	}
        }
        try {
        	if(fos!=null){
        		fos.close();
        	}
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
			fos=null;
        }
    	// The codec is stopped before it is released, and the extractor is released after it. Both
    	// are nulled so that a repeated release() skips them.
    	if(decoder!=null){
    		decoder.stop(); 
            decoder.release();
            decoder=null;
    	}
    	if(mediaExtractor!=null){
    		mediaExtractor.release(); 
    		mediaExtractor=null;
    	}
    	if(onCompleteListener!=null){
    		onCompleteListener=null;
    	}
    	if(onProgressListener!=null){
    		onProgressListener=null;
    	}
    	showLog("release");
    }
	
    /**
     * 开始解码
     */
	public void startDecode(){
		Log.e("decoder","decode start");
		//创建新的线程进行解码
		new Thread(new DecodeRunnable()).start(); 
	}

	/**
	 * 解码线程，循环解码并通知进度，完成后释放解码器
	 */
	private class DecodeRunnable implements Runnable{

		@Override
		public void run() {
			// Each pass feeds input, drains output and then reports progress, until the end of the
			// stream is reached.
			while(!codeOver){
				srcAudioFormatToPCM();
				if(mHandler!=null){
					Message msg=new Message();
					msg.what=VSAudioFrame.DECODER_MSG_TAG;
					Bundle bundle=new Bundle();
					// The value is in compressed source bytes. Divide it by getMaxSize() for a
					// fraction.
					bundle.putInt("progress", (int)getProgressSize());
					msg.setData(bundle);
					mHandler.sendMessage(msg);
				}
				if(onProgressListener!=null){
					onProgressListener.progress();
				}
			}				
			// This runs on the decoding thread, before release() closes the cache file, so the
			// buffered PCM is flushed to it first.
			try {
				bos.flush();
			} catch (IOException e) {
				e.printStackTrace();
			}
			if(onCompleteListener!=null){
				onCompleteListener.completed();
			}
			//如果解码完成，则释放解码器
			release();							
		}		
	}
	
	private void showLog(String msg){
		Log.e("Mp3Decoder",msg);
	}
}
