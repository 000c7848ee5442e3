/*
 * Single-method interface, so a lambda or method reference can implement it.
 */
package com.seldevel.audio;

/**
 * 伴奏解码完成监听，在解码线程上调用
 */
public interface DecodeCompleteListener {
	void completed();
}
