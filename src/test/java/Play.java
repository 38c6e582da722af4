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
		final Throwable[] failure = new Throwable[1];
		final boolean[] done = new boolean[1];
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
	 * Drives the player's car for some frames, or until the race is over: up held,
	 * and left or right towards the next gate, through the game's keys.
	 */
	private static int stuck;

	static void drive(final int count) {
		now(new Runnable() {
			public void run() {
				GameCanvas canvas = canvas();
				for (int i = 0; i < count && GameCanvas.gameState == 1; i++) {
					Racer car = GameCanvas.currentActor;
					int turn = car == null ? 0 : Racer.angleDiff(car.heading, (short) Racer.angleToWaypoint(car));
					// against a wall, back away with the wheels turned the other way
					stuck = car != null && car.speed2 == 0 && GameCanvas.countdownTimer == 0 ? stuck + 1 : stuck > 20 ? stuck - 1 : 0;
					boolean back = stuck > 20;
					press(canvas, Canvas.UP, !back);
					press(canvas, Canvas.DOWN, back);
					press(canvas, Canvas.LEFT, back ? turn > 0 : turn < -5);
					press(canvas, Canvas.RIGHT, back ? turn <= 0 : turn > 5);
					canvas.run();
				}
			}
		});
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
		for (int i = 0; i < 400 && (GameCanvas.menuIndex != menu || GameCanvas.gameState == 2); i++) {
			frames(10);
		}
		check(GameCanvas.menuIndex == menu, "menu " + GameCanvas.menuIndex + " instead of " + menu);
	}

	static void check(boolean condition, String message) {
		if (!condition) {
			throw new AssertionError(message);
		}
	}
}
