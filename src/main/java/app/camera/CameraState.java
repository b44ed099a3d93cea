/*
 * Mutable holder shared with CameraManager, which fills the matrix, scale and frameCount.
 */
package app.camera;

public class CameraState {
    public final float[] previewScale = new float[2];
    public final float[] transformMatrix = new float[16];
    public int frameCount;
    public int rotationDegrees;
    public int sensorOffset;
    public long timestamp;
}
