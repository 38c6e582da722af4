import javax.microedition.lcdui.Canvas;

/** Plays the running game from a test: keys and frames run on the phone's event thread. */
class Play {
	/** The running MIDlet, set by Phone. */
	static Game game;

	static GameCanvas canvas() {
		return game.gameView;
	}

	/** Runs a task on the event thread, between two frames of the game, and waits for it. */
	static void now(final Runnable task) {
		// One-element arrays let the event-thread task hand back its result and failure.
		final Throwable[] failure = new Throwable[1];
		final boolean[] done = new boolean[1];
		// The calling thread blocks until the task has run. A task already on the event thread
		// must never call now, because that thread would then wait for itself.
		game.display.callSerially(new Runnable() {
			public void run() {
				try {
					task.run();
				} catch (Throwable e) {
					failure[0] = e;
				}
				synchronized (done) {
					done[0] = true;
					done.notifyAll();
				}
			}
		});
		synchronized (done) {
			while (!done[0]) {
				try {
					done.wait();
				} catch (InterruptedException e) {
					throw new RuntimeException(e);
				}
			}
		}
		// Errors such as AssertionError are rethrown wrapped, with the original kept as the cause.
		if (failure[0] instanceof RuntimeException) {
			throw (RuntimeException) failure[0];
		} else if (failure[0] != null) {
			throw new RuntimeException(failure[0]);
		}
	}

	/** Presses and releases a key: a game action (Canvas.UP...), or -6 / -7 for the soft keys. */
	static void key(final int key) {
		now(new Runnable() {
			public void run() {
				// Negative keys are raw soft key codes. Game actions are mapped to this phone's
				// key code.
				int code = key < 0 ? key : canvas().getKeyCode(key);
				canvas().keyPressed(code);
				canvas().keyReleased(code);
			}
		});
	}

	static void keys(int key, int times) {
		for (int i = 0; i < times; i++) {
			key(key);
		}
	}

	/** Runs the game's own frame, GameCanvas.run, as fast as it goes. */
	static void frames(final int count) {
		now(new Runnable() {
			public void run() {
				for (int i = 0; i < count; i++) {
					canvas().run();
				}
			}
		});
	}

	/**
	 * Counts frames the driven car has stood still. It carries over between calls.
	 */
	private static int stuck;

	/** Back to the main menu, as the end of the loading shows it. */
	static void mainMenu() {
		// gameState 2 is loading, so the menu isn't set until it ends.
		while (GameCanvas.gameState == 2) {
			frames(10);
		}
		now(new Runnable() {
			public void run() {
				canvas().showMainMenu();
				GameCanvas.setGameState((byte) 3);
			}
		});
	}

	/** A new career from the main menu, with no saved one: the first car, up to the text before the race. */
	static void newCareer() {
		mainMenu();
		// With no CRG store there is no saved career to offer.
		deleteStore("CRG");
		key(Canvas.FIRE);
		reach(4);
		key(Canvas.FIRE);
		reach(6);
	}

	/** Challenge from the main menu: picks the level and the mode, and asks to go on. */
	static void challenge(int level, int mode) {
		mainMenu();
		key(Canvas.DOWN);
		key(Canvas.FIRE);
		reach(23);
		byte[] menu = canvas().menuChallenges;
		// menu[11] holds the level, counted from 0, and menu[15] the mode. Neither loop has a
		// limit.
		while (menu[11] != level - 1) {
			key(Canvas.RIGHT);
		}
		key(Canvas.DOWN);
		while (menu[15] != mode) {
			key(Canvas.RIGHT);
		}
		key(Canvas.FIRE);
	}

	/** A career saved as the results screen saves it. */
	static void savedCareer(int level, int kind, int points, int cash, int health, int maxHealth, int range, int power) {
		// The store is dropped first so that saveGameState writes the only record.
		deleteStore("CRG");
		GameConfig.level = (byte) level;
		Racer.unlockedLevel = 1;
		Racer.savedLevel = (byte) level;
		Racer.savedKind = (byte) kind;
		Racer.savedPoints = points;
		Racer.savedCash = cash;
		Racer.savedHealth = (short) health;
		Racer.savedMaxHealth = (short) maxHealth;
		Racer.savedUpgrades[0] = (byte) range;
		Racer.savedUpgrades[1] = (byte) power;
		try {
			Resources.saveGameState();
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	/** Career from the main menu, then continue the saved one: the garage. */
	static void continueCareer() {
		mainMenu();
		key(Canvas.FIRE);
		reach(3);
		key(Canvas.DOWN);
		key(Canvas.FIRE);
		reach(16);
	}

	/** In a race, the player crosses the finish line first. */
	static void winNow() {
		now(new Runnable() {
			public void run() {
				Racer player = GameCanvas.currentActor;
				for (int i = 0; i < GameConfig.racerCount; i++) {
					// The car that was first takes the player's old rank, so no two cars share a
					// rank.
					if (GameConfig.racers[i].rank == 1) {
						GameConfig.racers[i].rank = player.rank;
					}
				}
				player.rank = 1;
				player.lapCount = (byte) (GameConfig.totalLaps + 1);
			}
		});
		finish();
	}

	static void deleteStore(String name) {
		try {
			javax.microedition.rms.RecordStore.deleteRecordStore(name);
		} catch (Exception e) {
			// there was none
		}
	}

	/**
	 * Starts the race from the screen before it and runs it, in one go, until it is
	 * over and a menu shows; the opponents' random numbers come from the seed. The
	 * player's car is driven, or left standing.
	 */
	static void race(final long seed, final boolean drive) {
		now(new Runnable() {
			public void run() {
				// Seeding the game's Random makes the opponents' moves repeat from run to run.
				Racer.random = new java.util.Random(seed);
				canvas().keyPressed(canvas().getKeyCode(Canvas.FIRE));
				// FIRE is pressed but not released here. The frame limit of 20000 ends early once
				// gameState leaves 1.
				frames(canvas(), drive, 20000);
			}
		});
	}

	/** Races from the screen before it until a race is won, retrying from the lost menu. */
	static void winRace() {
		for (int seed = 1; seed < 20 && GameCanvas.menuIndex != 13; seed++) {
			race(seed, true);
		}
		check(GameCanvas.menuIndex == 13, "won");
	}

	/** Starts the race from the screen before it and runs the countdown. */
	static void startRace() {
		key(Canvas.FIRE);
		// 45 frames are enough to run the countdown down to 0.
		frames(45);
		check(GameCanvas.gameState == 1 && GameCanvas.countdownTimer == 0, "racing");
	}

	/** Runs frames until the race's end has led to a menu. */
	static void finish() {
		// At most 200 frames.
		for (int i = 0; i < 20 && GameCanvas.gameState == 1; i++) {
			frames(10);
		}
		check(GameCanvas.gameState == 3, "the race is over");
	}

	/** Drives the player's car for some frames, or until the race is over. */
	static void drive(final int count) {
		now(new Runnable() {
			public void run() {
				frames(canvas(), true, count);
			}
		});
	}

	/** Runs frames with up held, and left or right towards the next gate, through the game's keys. */
	private static void frames(GameCanvas canvas, boolean drive, int count) {
		for (int i = 0; i < count && GameCanvas.gameState == 1; i++) {
			Racer car = GameCanvas.currentActor;
			if (drive && car != null) {
				int turn = Racer.angleDiff(car.heading, (short) Racer.angleToWaypoint(car));
				// against a wall, back away with the wheels turned the other way
				stuck = car.speed2 == 0 && GameCanvas.countdownTimer == 0 ? stuck + 1 : stuck > 20 ? stuck - 1 : 0;
				boolean back = stuck > 20;
				press(canvas, Canvas.UP, !back);
				press(canvas, Canvas.DOWN, back);
				// While reversing, the steering is flipped. Going forward, a turn of 5 or less
				// either way keeps the wheels straight.
				press(canvas, Canvas.LEFT, back ? turn > 0 : turn < -5);
				press(canvas, Canvas.RIGHT, back ? turn <= 0 : turn > 5);
			}
			canvas.run();
		}
	}

	private static void press(GameCanvas canvas, int action, boolean down) {
		int code = canvas.getKeyCode(action);
		if (down) {
			canvas.keyPressed(code);
		} else {
			canvas.keyReleased(code);
		}
	}

	/** Waits until the menu shows the given state, running frames on the way. */
	static void reach(int menu) {
		// At most 1000 frames. The right menu still waits while loading, state 2, goes on.
		for (int i = 0; i < 100 && (GameCanvas.menuIndex != menu || GameCanvas.gameState == 2); i++) {
			frames(10);
		}
		check(GameCanvas.menuIndex == menu, "menu " + GameCanvas.menuIndex + " instead of " + menu);
	}

	/** Lets the phone paint the screen, as a player sees it before pressing keys. */
	static void paint() {
		// The sleeps give the phone time to paint between frames.
		for (int i = 0; i < 10; i++) {
			frames(1);
			sleep(20);
		}
	}

	static void sleep(long millis) {
		try {
			Thread.sleep(millis);
		} catch (InterruptedException e) {
			throw new RuntimeException(e);
		}
	}

	static void check(boolean condition, String message) {
		if (!condition) {
			throw new AssertionError(message);
		}
	}
}
