/*
 * Receives encoded audio chunks; VSAudioFrame registers it with its Mixer.
 */
package com.seldevel.audio;

/**
 * 返回混音器经过编码的音频数据给音频流
 */
public interface VSSoundBytesCallback {
	void outputBytes(byte[] chunk);
}
