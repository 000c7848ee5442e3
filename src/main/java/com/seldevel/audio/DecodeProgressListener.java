/*
 * Single-method interface, so a method reference such as a latch's countDown can implement it.
 */
package com.seldevel.audio;

/**
 * 伴奏解码进度监听，每解码一轮在解码线程上调用一次
 */
public interface DecodeProgressListener {
	void progress();
}
