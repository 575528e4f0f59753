package com.rentalor.zhitu.phone;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.util.concurrent.Callable;

/**
 * Starts the app as Android would, with Robolectric as its host and the course server's stand-in
 * as its server: the launcher activity of the manifest opens, its screen goes to target/start.png
 * and its visible texts are printed. Run: mvn -B -q test -Dtest=AppStart -Dsurefire.failIfNoSpecifiedTests=false
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart extends AppHost {

	@Test
	public void start() throws Exception {
		// The manifest's launcher activity, as the home screen would start it.
		Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		@SuppressWarnings("unchecked")
		Class<? extends Activity> launcher = (Class<? extends Activity>) Class.forName(launch.getComponent().getClassName());
		// setup() runs create, start and resume and makes the activity visible.
		Activity activity = Robolectric.buildActivity(launcher, launch).setup().get();
		// The first screen is ready once the app holds the subject list from the server.
		waitFor("subjects", new Callable<Boolean>() {
			public Boolean call() {
				return !app.categoryList.isEmpty();
			}
		});
		// Lets delayed messages and animations run before the screen is captured.
		pass(2000);
		System.out.println("server: " + server.base() + "\nscreen: " + activity.getClass().getSimpleName() + "\ntexts:"
				+ texts(activity.getWindow().getDecorView()) + "\npng: " + screen(activity, "start"));
	}

	/** Writes the activity's screen as target/NAME.png and returns its path. */
	public static String screen(Activity activity, String name) throws Exception {
		View root = activity.getWindow().getDecorView();
		// The decor view must already be laid out; a zero width or height makes createBitmap
		// throw.
		Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		File png = new File("target", name + ".png");
		// The target directory must already exist; FileOutputStream does not create it.
		FileOutputStream out = new FileOutputStream(png);
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		return png.getAbsolutePath();
	}

	/** The texts of the visible text views below view, one a line. */
	public static String texts(View view) {
		// A view that is not visible hides its whole subtree too.
		if (view.getVisibility() != View.VISIBLE) {
			return "";
		}
		StringBuilder texts = new StringBuilder();
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			texts.append("\n  ").append(((TextView) view).getText());
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				texts.append(texts(((ViewGroup) view).getChildAt(i)));
			}
		}
		return texts.toString();
	}
}
