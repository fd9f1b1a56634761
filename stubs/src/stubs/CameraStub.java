package stubs;

import android.hardware.Camera;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowCamera;

/**
 * Stand-in for the device's camera: Robolectric's ShadowCamera, whose pictures are the bytes of
 * the picture file that the setting camera.picture names (the camera "sees" that picture).
 * Registered for every Robolectric run in robolectric.properties.
 */
@Implements(Camera.class)
public class CameraStub extends ShadowCamera {

	@RealObject
	private Camera camera;

	@Implementation
	@Override
	protected void takePicture(Camera.ShutterCallback shutter, Camera.PictureCallback raw, Camera.PictureCallback jpeg) {
		byte[] picture;
		try {
			picture = Files.readAllBytes(Paths.get(System.getProperty("camera.picture")));
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
		if (shutter != null) {
			shutter.onShutter();
		}
		if (jpeg != null) {
			jpeg.onPictureTaken(picture, camera);
		}
	}
}
