/*
 * JNA binding to a native library exposing one call, dongleVerify.
 */
package com.prinono.dentalstation.frame.clib;

import com.sun.jna.Library;

public interface MeshToolkits extends Library {

    String dongleVerify();

}
