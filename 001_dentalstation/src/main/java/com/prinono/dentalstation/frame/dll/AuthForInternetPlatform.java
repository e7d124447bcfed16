/*
 * JNA binding to a native library, where each method maps to an exported function of the same
 * name. JNA marshals Java arguments such as Pointer, byte[] and WString into native arguments.
 */
package com.prinono.dentalstation.frame.dll;

import com.sun.jna.Library;
import com.sun.jna.Pointer;
import com.sun.jna.WString;

/**
 * @description: dll
 */
public interface AuthForInternetPlatform extends Library {
    void ClearBuffer();

    long BufferData();

    int ImportData(Pointer data, long len, Pointer message, long length);

    int TestFunc(byte[] data, long len, byte[] result, long resultLen);

    long GetBufferBytes(int idx);

    Long GetBufferPtr(int idx);

    boolean ClearBuffer(int idx);

    int GetBufferIndex(int inUse);

    void ClearAllBuffers();

    int GetBufferNum();

    Boolean WriteData(int flag, WString data);

    void SetDev(Boolean devMode);
}
