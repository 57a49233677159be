package com.galravo.jewelsquest;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.StandInServer;

/**
 * Start example (not part of the default test run): starts the stand-in server on 127.0.0.1,
 * points the game's server settings at it, starts PikachuActivity with the host of GameHost and
 * prints each screen entered until the menu is up.
 * Run: mvn test -Dtest=StartGame -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
public class StartGame {
	@Test
	public void start() throws Exception {
		StandInServer server = StandInServer.start(0, new File("target/level-updates"));
		String base = "http://127.0.0.1:" + server.port() + "/";
		System.setProperty("jewelsquest.scoreoid", base + "scoreoid/");
		System.setProperty("jewelsquest.graph", base + "graph/");
		System.setProperty("jewelsquest.levels", base + "levels/");
		GameHost host = new GameHost();
		State shown = null;
		for (int i = 0; i < 600 && !(host.in("StateMenu") && host.phase().equals("Active")); i++) {
			host.frame();
			if (host.state() != shown) {
				shown = host.state();
				System.out.println("Screen: " + shown.getClass().getSimpleName());
			}
		}
		server.stop();
	}
}
