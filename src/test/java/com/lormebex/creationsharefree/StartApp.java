package com.lormebex.creationsharefree;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

import standin.GameWorld;

/**
 * The start command (README, Start): Robolectric hosts the app as Android would. It starts the
 * server and game stand-ins, gives the device one Google account, seeds the server with creations,
 * launches MainActivity, waits for the first Browse page, then prints the screen's texts and saves
 * a screenshot. Options: -Dstart.account=EMAIL (default player@example.com), -Dstart.creations=N
 * (default 3).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h731dp-xxhdpi")
public class StartApp extends AppTestBase {
	
	private static final String SEEDER = "seeder@example.com";
	private static final String[] NAMES = { "Oak Cabin", "Stone Tower", "Lake House", "Desert Villa", "Snow Hut" };
	
	@Test
	public void start() throws Exception {
		String account = System.getProperty("start.account", EMAIL);
		int creations = Integer.parseInt(System.getProperty("start.creations", "3"));
		GameWorld.create(Environment.getExternalStorageDirectory(), "My World");
		if (creations > 0) createUser(SEEDER, "Builder");
		for (int i = 0; i < creations; i++) {
			upload(SEEDER, NAMES[i % NAMES.length] + (i < NAMES.length ? "" : " " + (i / NAMES.length + 1)), Categories.category_houses.id);
		}
		createUser(account, "Player");
		addAccount(account);
		launch();
		tab(0, Math.min(creations, 20));
		waitUntil(new Callable<Boolean>() {
			public Boolean call() {
				return activity.getUserKey() != null && !screen().contains(activity.getString(R.string.loading));
			}
		});
		settle();
		
		System.out.println("Server stand-in: " + server.url() + ", account: " + account + ", creations: " + creations);
		for (String text : screen()) System.out.println(text);
		
		View decor = activity.getWindow().getDecorView();
		Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
		decor.draw(new Canvas(bitmap));
		File png = new File(System.getProperty("buildDir", System.getProperty("user.dir") + "/target"), "start-screen.png");
		try (OutputStream out = new FileOutputStream(png)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("Screenshot: " + png.getAbsolutePath());
	}
	
	/**
	 * The texts of the TextViews shown on the screen, in reading order (by middle height, then left).
	 */
	private List<String> screen() {
		List<String> texts = new ArrayList<String>();
		texts(activity.getWindow().getDecorView(), texts);
		Collections.sort(texts);
		for (int i = 0; i < texts.size(); i++) texts.set(i, texts.get(i).substring(12));
		return texts;
	}
	
	private static void texts(View view, List<String> texts) {
		Rect shown = new Rect();
		if (!view.isShown() || !view.getGlobalVisibleRect(shown)) return;
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			texts.add(String.format("%06d%06d", shown.centerY(), shown.left) + ((TextView) view).getText());
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) texts(((ViewGroup) view).getChildAt(i), texts);
		}
	}
}
