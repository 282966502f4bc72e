package com.king.zxing.camera.open;

/** Indicates which physical camera on the device should be used.  */
public enum CameraFacing {
  /**
   * BACK is declared first, so its ordinal is 0 and FRONT's is 1.
   */
  BACK,
  FRONT
}
