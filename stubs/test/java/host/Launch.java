/*
 * The host's part of a launch (the README's launch command): runs StartActivity under Robolectric
 * with the billing stand-in installed, writes a picture of its window to target/launch.png and
 * prints what the game's native side received.
 */
package host;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import com.alvivia.legionmania.AppChannel;
import com.alvivia.legionmania.StartActivity;
import com.android.vending.billing.LocalBillingService;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Launch {
	@Test
	public void launch() throws Exception {
		LocalBillingService.install();
		StartActivity activity = Robolectric.buildActivity(StartActivity.class).setup().get();
		View window = activity.getWindow().getDecorView();
		Bitmap picture = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
		window.draw(new Canvas(picture));
		try (FileOutputStream out = new FileOutputStream("target/launch.png")) {
			picture.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("StartActivity is up: channel " + AppChannel.appId + ", version " + AppChannel.versionName
				+ "; its window is in target/launch.png");
		for (String[] call : ShadowAppChannel.calls()) {
			System.out.println("the game received " + String.join(" ", call));
		}
	}
}
